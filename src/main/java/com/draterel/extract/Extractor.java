package com.draterel.extract;

import java.util.Map;
import java.util.Set;

/**
 * Extracts a value from objects.
 *
 * @param <T> Type of objects.
 * @param <R> Type of extracted value.
 * @param <C> Type of context parameter.
 */
public interface Extractor<T,R,C> {

	/**
	 * @param cache Results by context and extractor, or null for no caching.
	 */
	R extract(C context, Map<C, Map<Extractor<T, ? super R, C>, ? super R>> cache, T... obj);

	/**
	 * Indices of the objects which this extractor reads.
	 */
	Set<Integer> parameterIndices();

	boolean isContextDependent();

	/**
	 * Tells what this extractor is relative to the other one.
	 */
	ComparisonResult compareTo(Extractor<T,R,C> other);

	/**
	 * Cost of extraction, in one unit for all extractors.
	 */
	double getCost();

}
