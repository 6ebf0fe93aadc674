/*
 * Lazily builds one shared pool for image loading; getInstance is synchronized, so concurrent
 * first calls still create a single instance, and callers submit work through getThreadPool.
 */
package com.milatia.core.operation;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one pool of worker threads that load images off the UI thread.
 */
public class ImageThreadPoolExecutor {

	private static ImageThreadPoolExecutor instance;
	private final ThreadPoolExecutor threadPool;

	private ImageThreadPoolExecutor() {
		// Core and maximum size are both 2, so with the unbounded queue extra tasks wait instead
		// of adding threads; allowCoreThreadTimeOut lets idle workers end after 30 seconds.
		threadPool = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		threadPool.allowCoreThreadTimeOut(true);
	}

	public static synchronized ImageThreadPoolExecutor getInstance() {
		if (instance == null) {
			instance = new ImageThreadPoolExecutor();
		}
		return instance;
	}

	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}
}
