package com.draterel.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Working copy of a master store. Puts and removes stay here, reads see them over the master's
 * content, and commit() applies them to the master.
 */
public abstract class DeputyStore<T, PK, S extends Store<T, PK, S>> extends AbstractStore<T, PK, S> {

	private AbstractStore<T, PK, S> master;
	private ReadWriteLock masterLock;
	/**
	 * Changes by key: the put object, or null for a removal. The monitor is never held while
	 * waiting for the master lock.
	 */
	private Map<PK, T> changes = Collections.synchronizedMap(new LinkedHashMap<PK, T>());

	protected DeputyStore(AbstractStore<T, PK, S> master, ReadWriteLock masterLock) {
		super(master.config);
		this.master = master;
		this.masterLock = masterLock;
	}

	@Override
	public T get(PK key) {
		synchronized (changes) {
			if (changes.containsKey(key)) {
				return changes.get(key);
			}
		}
		masterLock.readLock().lock();
		try {
			return master.get(key);
		} finally {
			masterLock.readLock().unlock();
		}
	}

	@Override
	public void put(T value) {
		changes.put(primaryKey(value), value);
	}

	@Override
	public void remove(PK key) {
		changes.put(key, null);
	}

	@Override
	public Collection<T> values() {
		Map<PK, T> ret = new LinkedHashMap<>();
		masterLock.readLock().lock();
		try {
			for (T value: master.values()) {
				ret.put(primaryKey(value), value);
			}
		} finally {
			masterLock.readLock().unlock();
		}
		synchronized (changes) {
			for (Map.Entry<PK, T> change: changes.entrySet()) {
				if (change.getValue() == null) {
					ret.remove(change.getKey());
				} else {
					ret.put(change.getKey(), change.getValue());
				}
			}
		}
		return new ArrayList<>(ret.values());
	}

	@Override
	public void commit() {
		masterLock.writeLock().lock();
		try {
			synchronized (changes) {
				for (Map.Entry<PK, T> change: changes.entrySet()) {
					if (change.getValue() == null) {
						master.remove(change.getKey());
					} else {
						master.put(change.getValue());
					}
				}
				changes.clear();
			}
		} finally {
			masterLock.writeLock().unlock();
		}
	}

	@Override
	protected ReadWriteLock createMasterLock() {
		return master.createMasterLock();
	}

}
