/*
 * Read-only facade over a master store. get and values read through, and the collection from
 * values rejects changes. put, remove, deputy and commit throw UnsupportedOperationException.
 */
package com.draterel.store;

import com.draterel.extract.Predicate;

import java.util.Collection;
import java.util.Collections;

/**
 * Reads through to the master and refuses changes.
 */
public class UnmodifiableStore<T, PK, S extends Store<T, PK, S>> implements Store<T, PK, S> {

	private S master;

	public UnmodifiableStore(S master) {
		this.master = master;
	}

	@Override
	public T get(PK key) {
		return master.get(key);
	}

	@Override
	public void put(T value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(PK key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<T> values() {
		return Collections.unmodifiableCollection(master.values());
	}

	@Override
	public S deputy() {
		throw new UnsupportedOperationException();
	}

	@Override
	public S liveView(Predicate<T, S> selector) {
		// The view is built on the master and then wrapped, so it stays read-only.
		return master.liveView(selector).createUnmodifiableFacade();
	}

	@Override
	public S createUnmodifiableFacade() {
		// Delegates to the master rather than returning this, so the facade comes from the
		// master's implementation.
		return master.createUnmodifiableFacade();
	}

	@Override
	public void commit() {
		throw new UnsupportedOperationException();
	}

}
