package com.draderen.library.mmm;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's application is set up, waits for the MMM and Lottusse work that the last
 * test's AppContext queued, so that none of it posts to the main looper while the next
 * environment is half built; what it has posted is dropped with the looper's reset.
 */
public class BackgroundWorkDrain implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		final CountDownLatch done = new CountDownLatch(2);
		Runnable mark = new Runnable() {
			public void run() {
				done.countDown();
			}
		};
		BackgroundExecutor.execute(mark);
		com.draderen.library.lottusse.BackgroundExecutor.execute(mark);
		try {
			done.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
