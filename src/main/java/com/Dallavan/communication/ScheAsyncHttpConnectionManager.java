/*
 * The first getInstance call creates the single manager, and synchronized stops two threads from
 * each creating one. Submitted connections run on a cached pool that adds threads as needed and
 * reuses idle ones.
 */
package com.Dallavan.communication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs every ScheAsyncHttpConnection on one shared executor.
 */
public class ScheAsyncHttpConnectionManager {
	private static ScheAsyncHttpConnectionManager instance = null;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized ScheAsyncHttpConnectionManager getInstance() {
		if (instance == null) {
			instance = new ScheAsyncHttpConnectionManager();
		}
		return instance;
	}

	public void submit(Runnable connection) {
		executor.submit(connection);
	}
}
