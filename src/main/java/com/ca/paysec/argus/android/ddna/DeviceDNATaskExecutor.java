package com.ca.paysec.argus.android.ddna;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to create different pools of executor objects. 
 */
class DeviceDNATaskExecutor {

	/**
	 * Lazy singleton with double-checked creation. The lock is taken only while sInstance is still
	 * null.
	 */
	public static DeviceDNATaskExecutor getInstance() {
		if (null == sInstance) {
			synchronized (DeviceDNATaskExecutor.class) {
				if (null == sInstance) {
					sInstance = new DeviceDNATaskExecutor();
				}
			}
		}
		return sInstance;
	}

	private final Executor mainThreadExecutor;
	private final ThreadPoolExecutor backgroundTasksExecutor;
	private final ThreadPoolExecutor lightWeightBackgroundTasksExecutor;

	private final PriorityThreadPoolExecutor priorityBackgroundTasks;

	/**
	 * Read once at class load. Each pool gets twice this many threads, e.g. 8 on a 4-core device.
	 */
	public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	static private DeviceDNATaskExecutor sInstance;

	private DeviceDNATaskExecutor() {

		// Every pool uses twice the number of available cores for both core
		// and max pool size, with a keep-alive time of 60 seconds.

		PriorityThreadFactory priorityThreadFactory = new PriorityThreadFactory(Thread.MAX_PRIORITY);

		// The executor for priority background tasks.
		priorityBackgroundTasks = new PriorityThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, 60L,
				TimeUnit.SECONDS, priorityThreadFactory);

		// The executor for background tasks.
		backgroundTasksExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, 60L,
				TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), priorityThreadFactory);

		// Like the background pool, this one uses an unbounded queue. Threads never exceed the
		// core size, and extra tasks wait in the queue instead of being rejected.
		lightWeightBackgroundTasksExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, 60L,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), priorityThreadFactory);

		// The executor for the main thread.
		mainThreadExecutor = new MainThreadExecutor();
	}

	/**
	 * Executor for the main thread.
	 */
	public Executor mainThreadTasksExecutor() {
		return mainThreadExecutor;
	}

	/**
	 * Executor for background tasks
	 */
	public ThreadPoolExecutor backgroundTasksExecutor() {
		return backgroundTasksExecutor;
	}

	public PriorityThreadPoolExecutor priorityBackgroundTasksExecutor() {
		return priorityBackgroundTasks;
	}

	public ThreadPoolExecutor lightWeightBackgroundTasksExecutor() {
		return lightWeightBackgroundTasksExecutor;
	}
}
