/*
 * Constant predicate that always yields true, shared as one singleton. compareTo answers directly
 * for True, False, null and Boolean Constant values; for any other predicate it asks that
 * predicate to compare itself with True and mirrors the direction of the answer. It reads no
 * parameters, does not depend on context, and costs nothing.
 */
package com.draterel.extract;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Extractor of constant true.
 *
 * @param <T>
 * @param <C>
 */
public class True<T, C> implements Predicate<T, C> {
	
	private True() {
		// Singleton private constructor
	}
	
	/**
	 * One shared instance serves every T and C, as it holds no typed state.
	 */
	private static True<?,?> INSTANCE = new True<>();
		
	/**
	 * Returns singleton instance.
	 * @param <T>
	 * @param <C>
	 * @return singleton instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T, C> True<T, C> getInstance() {
		return (True<T, C>) INSTANCE;
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, Boolean, C> otherPredicate) {
		if (otherPredicate instanceof True) {
			return ComparisonResult.EQUAL_NM;
		}
		if (otherPredicate instanceof False) {
			return ComparisonResult.OPPOSITE_NM;
		}
		if (otherPredicate == null) {
			return ComparisonResult.NOT_EQUAL_NM;
		}
		// A Constant whose value is not a Boolean falls through to the delegated comparison below.
		if (otherPredicate instanceof Constant) {
			if (Boolean.TRUE.equals(((Constant) otherPredicate).getValue())) {
				return ComparisonResult.EQUAL_NM;
			}
			if (Boolean.FALSE.equals(((Constant) otherPredicate).getValue())) {
				return ComparisonResult.OPPOSITE_NM;
			}
		}
		// The other predicate's answer is reversed in direction, e.g. if it is LESS_RESTRICTIVE
		// than True, True is MORE_RESTRICTIVE than it.
		ComparisonResult cr = otherPredicate.compareTo(this);
		switch (cr.getType()) {
        case EQUAL:
        case NOT_EQUAL: // True -> ? <-> False
        case OPPOSITE:
            return cr;
        case LESS_RESTRICTIVE:
            return ComparisonResult.MORE_RESTRICTIVE_NM;
        case MORE_RESTRICTIVE:
            return ComparisonResult.LESS_RESTRICTIVE_NM;
        case OPPOSITE_LESS_RESTRICTIVE:
            return ComparisonResult.OPPOSITE_MORE_RESTRICTIVE_NM;
        case OPPOSITE_MORE_RESTRICTIVE:
            return ComparisonResult.OPPOSITE_LESS_RESTRICTIVE_NM;
        default:
            // Any comparison type not listed above is rejected with an exception.
            throw new IllegalArgumentException("Unexpected comparison type: " + cr.getType());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Boolean extract(C context, Map<C, Map<Extractor<T, ?super Boolean, C>, ?super Boolean>> cache, T... obj) {
		// The context, cache and objects are ignored.
		return true;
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
		return getClass().getName();
	}

	@Override
	public double getCost() {
		return 0;
	}

	
}
