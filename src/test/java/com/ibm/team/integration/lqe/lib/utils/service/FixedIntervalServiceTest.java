/*
 * Checks that a task run by a FixedIntervalService reports isStopping() as true when a shutdown
 * ends its loop. Latches order the steps: the test waits until the task is running, starts the
 * shutdown on another thread, and then waits until the task's exception handler has recorded what
 * it saw.
 */
package com.ibm.team.integration.lqe.lib.utils.service;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;

public class FixedIntervalServiceTest {

	@Test
	public void runningTaskSeesStoppingDuringShutdown() throws Exception {
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch checked = new CountDownLatch(1);
		final AtomicBoolean sawStopping = new AtomicBoolean();
		// The anonymous subclass supplies the task; its run loop only ends through an exception
		// from checkpoint or sleep.
		final FixedIntervalService service = new FixedIntervalService("test", 1, TimeUnit.HOURS) {
			@Override
			protected Runnable createNewRunnable(final ITaskController controller) {
				return new Runnable() {
					@Override
					public void run() {
						running.countDown();
						try {
							// The loop never exits normally, so reaching the catch block is the
							// only way checked is counted down.
							while (true) {
								controller.checkpoint();
								Thread.sleep(10);
							}
						} catch (Exception e) {
							// aborted by the shutdown, as a task that checks isStopping when it fails
							sawStopping.set(isStopping());
							checked.countDown();
						}
					}
				};
			}
		};
		service.start();
		assertTrue(running.await(10, TimeUnit.SECONDS));
		// Shutdown is called from another thread so the test thread stays free to wait on the
		// checked latch even if shutdown blocks.
		Thread shutdown = new Thread(new Runnable() {
			@Override
			public void run() {
				service.shutdown();
			}
		});
		// As a daemon thread, a shutdown that never returns cannot keep the JVM alive; the join at
		// the end waits at most 10 seconds.
		shutdown.setDaemon(true);
		shutdown.start();

		assertTrue("the task could not check isStopping", checked.await(10, TimeUnit.SECONDS));
		assertTrue(sawStopping.get());
		shutdown.join(10000);
	}
}
