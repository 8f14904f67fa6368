package com.draterel.extract;

/**
 * Predicate composed of parts.
 *
 * @param <P> Type of the parts collection.
 * @param <CP> Type of the composite itself.
 */
public interface CompositePredicate<T, P, C, CP> extends Predicate<T,C> {

	P getParts();

	/**
	 * @return Predicate without the part. This instance is not modified.
	 */
	Predicate<T,C> remove(Predicate<T,C> part);

	/**
	 * @return Simplified equivalent predicate.
	 */
	Predicate<T,C> normalize();

	/**
	 * @return Composite with the part added. This instance is not modified.
	 */
	CP add(Predicate<T,C> part);

}
