/*
 * Forwards each acquire and release to a master lock. After every successful acquire it raises a
 * counter kept by the subclass, and after every release it lowers it. unlock refuses while the
 * counter is not positive, so releases through this wrapper never outnumber its acquires.
 */
package com.draterel.store;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Delegates to a master lock and counts the holds taken through it, so a holder can only release
 * what it holds through this lock.
 */
public abstract class AbstractTrackingLock implements Lock {

	private Lock master;

	protected AbstractTrackingLock(Lock master) {
		this.master = master;
	}

	protected abstract void incCounter();

	protected abstract void decCounter();

	protected abstract int getCounter();

	@Override
	public void lock() {
		master.lock();
		// The count rises only after the master returns, so an interrupted or failed acquire
		// leaves it unchanged.
		incCounter();
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		master.lockInterruptibly();
		incCounter();
	}

	@Override
	public boolean tryLock() {
		if (master.tryLock()) {
			incCounter();
			return true;
		}
		return false;
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		if (master.tryLock(time, unit)) {
			incCounter();
			return true;
		}
		return false;
	}

	@Override
	public void unlock() {
		// The check runs before the master is touched, so a caller with no tracked hold gets
		// IllegalMonitorStateException and the master lock is left as it was.
		if (getCounter() <= 0) {
			throw new IllegalMonitorStateException("Not held through this lock");
		}
		master.unlock();
		decCounter();
	}

	@Override
	public Condition newCondition() {
		// Conditions come from the master, so awaiting on them releases and retakes the master
		// without changing the count.
		return master.newCondition();
	}

}
