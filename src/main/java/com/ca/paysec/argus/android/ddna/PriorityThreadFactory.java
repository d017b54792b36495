package com.ca.paysec.argus.android.ddna;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the pool threads of DeviceDNATaskExecutor, each with the given Java thread priority.
 */
class PriorityThreadFactory implements ThreadFactory {

    private final int threadPriority;

    PriorityThreadFactory(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setPriority(threadPriority);
        return thread;
    }
}
