package com.draterel.common.concurrent;

/**
 * Fork/join and producer flow control and termination detection.
 *
 */
public interface AsynchronousProcessor {

	/**
	 * Joins the fork with the main flow blocking until all forks finished their work.
	 * @throws InterruptedException
	 */
	void join() throws InterruptedException;

	/**
	 * Join with the main flow with a timeout. Returns when all forks finished or after timeout, whichever comes first.
	 * @param timeout
	 * @return True if all forks finished their work.
	 * @throws InterruptedException
	 */
	boolean join(long timeout) throws InterruptedException;

}
