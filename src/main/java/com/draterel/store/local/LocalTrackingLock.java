/*
 * Keeps a separate lock-tracking count for each thread, so increments and decrements by one thread
 * never change the count that another thread reads.
 */
package com.draterel.store.local;

import com.draterel.store.AbstractTrackingLock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

public class LocalTrackingLock extends AbstractTrackingLock {

	public LocalTrackingLock(Lock master) {
		super(master);
	}
	
	/**
	 * The first get on a thread creates a counter at zero, so getCounter returns 0 before any
	 * increment.
	 */
	private ThreadLocal<AtomicInteger> counter = new ThreadLocal<AtomicInteger>() {
		@Override
		protected AtomicInteger initialValue() {
			return new AtomicInteger();
		}		
	};
	
	@Override
	protected void incCounter() {
		counter.get().incrementAndGet();		
	}

	@Override
	protected void decCounter() {
		counter.get().decrementAndGet();		
	}

	@Override
	protected int getCounter() {
		return counter.get().get();
	}
	
}
