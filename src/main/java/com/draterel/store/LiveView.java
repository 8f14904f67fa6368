/*
 * Filtered window onto a master store. Reads pass each object through the selector, with the
 * master as context, and keep only those it maps to TRUE. Writes, removals and commit go straight
 * to the master.
 */
package com.draterel.store;

import com.draterel.extract.Predicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shows, at each call, the master's objects which the selector accepts. Writes and commit go to the
 * master.
 */
public abstract class LiveView<T, PK, S extends Store<T, PK, S>> implements Store<T, PK, S> {

	private S master;
	private Predicate<T, S> selector;

	protected LiveView(S master, Predicate<T, S> selector) {
		this.master = master;
		this.selector = selector;
	}

	private boolean accepts(T value) {
		// A null value is rejected before the selector runs, and a selector answer of null or
		// FALSE also rejects.
		return value != null && Boolean.TRUE.equals(selector.extract(master, null, AbstractStore.arguments(value)));
	}

	@Override
	public T get(PK key) {
		T ret = master.get(key);
		// An object present in the master but rejected by the selector reads as null, the same as
		// an absent key.
		return accepts(ret) ? ret : null;
	}

	@Override
	public void put(T value) {
		master.put(value);
	}

	@Override
	public void remove(PK key) {
		master.remove(key);
	}

	@Override
	public Collection<T> values() {
		// Filters into a new list on every call, so later master changes show up on the next call.
		Collection<T> ret = new ArrayList<>();
		for (T value: master.values()) {
			if (accepts(value)) {
				ret.add(value);
			}
		}
		return ret;
	}

	@Override
	public S deputy() {
		// Changes are staged in a deputy of the master, and the same selector filters that deputy.
		return master.deputy().liveView(selector);
	}

	@Override
	public S liveView(Predicate<T, S> selector) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void commit() {
		master.commit();
	}

}
