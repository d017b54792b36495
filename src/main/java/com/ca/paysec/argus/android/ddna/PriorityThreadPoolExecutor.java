/*
 * Thread pool whose work queue is a PriorityBlockingQueue, so waiting tasks are taken by
 * ThreadPriority rather than in arrival order. submit wraps each task in a comparable
 * PriorityFutureTask before handing it to execute, because the queue must compare its elements.
 */
package com.ca.paysec.argus.android.ddna;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class PriorityThreadPoolExecutor extends ThreadPoolExecutor {
    public PriorityThreadPoolExecutor(final int corePoolSize,
                                      final int maximumPoolSize,
                                      final long keepAliveTime,
                                      final TimeUnit unit,
                                      final ThreadFactory threadFactory) {
        // The queue is unbounded, so ThreadPoolExecutor never starts more than corePoolSize
        // threads. Only tasks that wait in the queue are reordered.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new PriorityBlockingQueue<Runnable>(),
                threadFactory);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Future<?> submit(Runnable runnable) {
        // Any Runnable that is not a PriorityRunnable fails this cast with a ClassCastException.
        final PriorityFutureTask priorityFutureTask = new PriorityFutureTask((PriorityRunnable) runnable);
        execute(priorityFutureTask);
        return priorityFutureTask;
    }

    private static final class PriorityFutureTask extends FutureTask<PriorityRunnable>
            implements Comparable<PriorityFutureTask> {
        private final PriorityRunnable priorityRunnable;

        public PriorityFutureTask(final PriorityRunnable priorityRunnable) {
            // With a null result, get() returns null once the task completes.
            super(priorityRunnable, null);
            this.priorityRunnable = priorityRunnable;
        }

        // Tasks with a higher priority ordinal are taken from the queue first
        @Override
        public int compareTo(final PriorityFutureTask priorityFutureTask) {
            final ThreadPriority priority = priorityRunnable.getPriority();
            final ThreadPriority otherPriority = priorityFutureTask.priorityRunnable.getPriority();
            // A higher ordinal gives a negative result, so that task sorts first. For ordinals 2
            // and 0 the result is 0 - 2 = -2. Equal priorities return 0, and PriorityBlockingQueue
            // does not order tasks that compare as equal.
            return otherPriority.ordinal() - priority.ordinal();
        }
    }
}
