/*
 * Exposes any Iterator as an ArgumentIterator by forwarding hasNext, next and remove unchanged to
 * the wrapped iterator.
 */
package com.draterel.common.concurrent;

import java.util.Iterator;

/**
 * ArgumentIterator wrapper for Iterator
 *
 * @param <E>
 */
public class ArgumentIteratorAdapter<E> implements ArgumentIterator<E> {
	
	private Iterator<E> master;

	public ArgumentIteratorAdapter(Iterator<E> master) {
		this.master = master;
	}

	@Override
	public boolean hasNext() {
		return master.hasNext();
	}

	@Override
	public E next() {
		return master.next();
	}

	@Override
	public void remove() {
		master.remove();
	}

}
