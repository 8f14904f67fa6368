/*
 * In-memory store keeping a HashMap from primary key to object behind a ReentrantReadWriteLock.
 * Reads take the read lock and put and remove take the write lock. Each write shows at once, so
 * commit has nothing to do. Deputies reach the same lock through the tracking wrappers made in
 * createMasterLock.
 */
package com.draterel.store.local;

import com.draterel.store.AbstractStore;
import com.draterel.store.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps the objects in a map under its own read/write lock. There is nothing to commit.
 */
public abstract class LocalStoreBase<T, PK, S extends Store<T, PK, S>> extends AbstractStore<T, PK, S> {

	/**
	 * Only one object per key: a second put with an equal key replaces the first.
	 */
	private Map<PK, T> objects = new HashMap<>();
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	protected LocalStoreBase(Config<T, PK, S> config) {
		super(config);
	}

	@Override
	public T get(PK key) {
		lock.readLock().lock();
		try {
			return objects.get(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void put(T value) {
		lock.writeLock().lock();
		try {
			// With the example's first-character key, putting "avocado" after "apple" replaces
			// "apple" under 'a'.
			objects.put(primaryKey(value), value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void remove(PK key) {
		lock.writeLock().lock();
		try {
			objects.remove(key);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public Collection<T> values() {
		lock.readLock().lock();
		try {
			// Copying under the read lock lets callers iterate without the lock, and later writes
			// do not show in the copy.
			return new ArrayList<>(objects.values());
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void commit() {
		// Changes are applied at once
	}

	/**
	 * Each deputy gets its own tracking locks over this store's lock.
	 */
	@Override
	protected ReadWriteLock createMasterLock() {
		// Every call makes new wrappers over the one shared lock, so a deputy's commit still
		// excludes this store's direct writes and other deputies' commits.
		final Lock readLock = new LocalTrackingLock(lock.readLock());
		final Lock writeLock = new LocalTrackingLock(lock.writeLock());
		return new ReadWriteLock() {

			@Override
			public Lock readLock() {
				return readLock;
			}

			@Override
			public Lock writeLock() {
				return writeLock;
			}
		};
	}

}
