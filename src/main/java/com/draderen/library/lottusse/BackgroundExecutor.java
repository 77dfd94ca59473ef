package com.draderen.library.lottusse;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread, so content syncs run one after the other.
 */
public class BackgroundExecutor {

	public static final Executor executor = Executors.newSingleThreadExecutor();

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
