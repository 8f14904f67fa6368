/*
 * Counts outstanding runnables on a shared Counter: each wrapper increments it when constructed
 * and decrements it after its task finishes, even on failure, so Counter.join blocks until the
 * count returns to zero.
 */
package com.draterel.common.concurrent;

public class CountedRunnable implements Runnable {	
	
	public static class Counter {
		private int counter;
		
		synchronized void inc() {
			++counter;
		}
		
		synchronized void dec() {
			if (--counter<=0) {
				notifyAll();
			}
		}
		
		public synchronized void join() throws InterruptedException {
			while (counter > 0) {
				wait();
			}
		}
	}
	
	private Counter counter;
	private Runnable master;
	
	public CountedRunnable(final Counter counter, final Runnable master) {
		this.counter = counter;
		counter.inc();
		this.master = master;
	}

	@Override
	public final void run() {
		try {
			master.run();
		} finally {
			counter.dec();
		}
	}

}
