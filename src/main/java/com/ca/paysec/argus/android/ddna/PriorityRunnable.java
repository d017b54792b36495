/*
 * Runnable carrying a fixed ThreadPriority, which PriorityThreadPoolExecutor reads to order queued
 * work. Its own run does nothing.
 */
package com.ca.paysec.argus.android.ddna;

class PriorityRunnable implements Runnable {
    private final ThreadPriority priority;

    public PriorityRunnable(final ThreadPriority priority) {
        this.priority = priority;
    }

    public ThreadPriority getPriority() {
        return priority;
    }

    @Override
    public void run() {
        // Subclasses supply the work
    }
}
