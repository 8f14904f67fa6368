package com.draterel.store;

import com.draterel.extract.Predicate;

import java.util.Collection;

/**
 * Store of objects under their primary keys.
 *
 * @param <T> Type of stored objects.
 * @param <PK> Type of primary key.
 * @param <S> The store's own interface type.
 */
public interface Store<T, PK, S extends Store<T, PK, S>> {

	T get(PK key);

	void put(T value);

	void remove(PK key);

	Collection<T> values();

	/**
	 * @return Working copy whose changes reach this store on commit().
	 */
	S deputy();

	/**
	 * @return View of the objects which the selector accepts, at each call.
	 */
	S liveView(Predicate<T, S> selector);

	S createUnmodifiableFacade();

	void commit();

}
