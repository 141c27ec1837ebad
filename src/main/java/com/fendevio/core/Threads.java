package com.fendevio.core;

/**
 * Thread helpers.
 */
public class Threads {

	/**
	 * Interrupts the thread and waits up to millis for it to end. Returns whether it has ended;
	 * a null thread counts as ended.
	 */
	public static boolean kill(Thread thread, long millis) {
		if(thread == null) {
			return true;
		}
		thread.interrupt();
		try {
			thread.join(millis);
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return !thread.isAlive();
	}
}
