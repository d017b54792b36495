package com.quateren.aotp.lib;

/**
 * A task that produces a result and may fail
 */
abstract class Job {
    /**
     * Returns the job's result, whose type depends on the subclass and may be null. Failures are
     * reported by throwing.
     */
    public abstract Object run() throws Exception;

}
