/*
 * Extractor that ignores context, cache and objects and returns the value fixed at construction,
 * at zero cost and reading no parameter.
 */
package com.draterel.extract;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Extractor of a fixed value.
 */
public class Constant<T,R,C> implements Extractor<T,R,C> {

	private final R value;

	public Constant(R value) {
		this.value = value;
	}

	public R getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public R extract(C context, Map<C, Map<Extractor<T, ? super R, C>, ? super R>> cache, T... obj) {
		return value;
	}

	@Override
	public Set<Integer> parameterIndices() {
		return Collections.emptySet();
	}

	@Override
	public boolean isContextDependent() {
		return false;
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, R, C> other) {
		// Only another Constant whose value is equal by Objects.equals counts as equal, so two
		// null constants match; all else is not equal, with no parameter mapping.
		if (other instanceof Constant && Objects.equals(value, ((Constant<?, ?, ?>) other).value)) {
			return ComparisonResult.EQUAL_NM;
		}
		return ComparisonResult.NOT_EQUAL_NM;
	}

	@Override
	public double getCost() {
		return 0;
	}

}
