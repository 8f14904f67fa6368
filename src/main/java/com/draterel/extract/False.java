/*
 * Predicate that always yields false, shared through a single instance. Its comparison answers
 * False, True and Boolean constants itself. For any other predicate it asks that predicate to
 * compare against False and reverses the restrictiveness in the answer.
 */
package com.draterel.extract;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Extractor of constant false.
 *
 * @param <T>
 * @param <C>
 */
public class False<T, C> implements Predicate<T, C> {

	private False() {
		// Singleton private constructor
	}

	/**
	 * Holds no state, so one instance serves every type argument; getInstance casts it.
	 */
	private static False<?,?> INSTANCE = new False<>();

	/**
	 * Returns singleton instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T, C> False<T, C> getInstance() {
		return (False<T, C>) INSTANCE;
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, Boolean, C> otherPredicate) {
		if (otherPredicate instanceof False) {
			return ComparisonResult.EQUAL_NM;
		}
		if (otherPredicate instanceof True) {
			return ComparisonResult.OPPOSITE_NM;
		}
		// Without this check, the delegation below would call compareTo on null.
		if (otherPredicate == null) {
			return ComparisonResult.NOT_EQUAL_NM;
		}
		if (otherPredicate instanceof Constant) {
			if (Boolean.FALSE.equals(((Constant<?, ?, ?>) otherPredicate).getValue())) {
				return ComparisonResult.EQUAL_NM;
			}
			if (Boolean.TRUE.equals(((Constant<?, ?, ?>) otherPredicate).getValue())) {
				return ComparisonResult.OPPOSITE_NM;
			}
		}
		// Delegates to the other side and inverts the direction, as True does.
		ComparisonResult cr = otherPredicate.compareTo(this);
		// If the other predicate reports itself LESS_RESTRICTIVE than False, then False is
		// MORE_RESTRICTIVE than it. EQUAL, NOT_EQUAL and OPPOSITE read the same both ways and pass
		// through.
		switch (cr.getType()) {
		case LESS_RESTRICTIVE:
			return ComparisonResult.MORE_RESTRICTIVE_NM;
		case MORE_RESTRICTIVE:
			return ComparisonResult.LESS_RESTRICTIVE_NM;
		case OPPOSITE_LESS_RESTRICTIVE:
			return ComparisonResult.OPPOSITE_MORE_RESTRICTIVE_NM;
		case OPPOSITE_MORE_RESTRICTIVE:
			return ComparisonResult.OPPOSITE_LESS_RESTRICTIVE_NM;
		default:
			return cr;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Boolean extract(C context, Map<C, Map<Extractor<T, ?super Boolean, C>, ?super Boolean>> cache, T... obj) {
		return false;
	}

	@Override
	public boolean isContextDependent() {
		return false;
	}

	@Override
	public Set<Integer> parameterIndices() {
		return Collections.emptySet();
	}

	@Override
	public String toString() {
		// With no state, the class name is the whole description.
		return getClass().getName();
	}

	@Override
	public double getCost() {
		return 0;
	}

}
