/*
 * Reads the argument at idx, applies the function and adds one to calls on each evaluation.
 * Remapping rebuilds the extractor at the new index, and Pred repeats that for boolean results so
 * a remapped predicate is still a Predicate.
 */
package com.draterel.extract;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Test extractor applying a function to one parameter. Costs 1 ns and counts its evaluations.
 */
public class Fn<T, R, C> extends ExtractorBase<T, R, C> {

	/**
	 * Index into the argument array that this extractor reads.
	 */
	final int idx;
	final Function<T, R> f;
	public int calls;

	public Fn(Function<T, R> f) {
		this(0, f);
	}

	public Fn(int idx, Function<T, R> f) {
		super(1, TimeUnit.NANOSECONDS);
		this.idx = idx;
		this.f = f;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected R extractInternal(C context, Map<C, Map<Extractor<T, ? super R, C>, ? super R>> cache, T... obj) {
		// Counted in extractInternal, so results served from the cache are not counted, as
		// ExtractTest relies on.
		++calls;
		return f.apply(obj[idx]);
	}

	@Override
	public Set<Integer> parameterIndices() {
		return Collections.singleton(idx);
	}

	@Override
	public boolean isContextDependent() {
		return false;
	}

	@Override
	public Extractor<T, R, C> map(int[] map) {
		// map[idx] is the new position of this extractor's parameter, so map must be longer than
		// idx.
		return new Fn<>(map[idx], f);
	}

	public static class Pred<T, C> extends Fn<T, Boolean, C> implements Predicate<T, C> {

		public Pred(Function<T, Boolean> f) {
			super(f);
		}

		public Pred(int idx, Function<T, Boolean> f) {
			super(idx, f);
		}

		@Override
		public Extractor<T, Boolean, C> map(int[] map) {
			return new Pred<>(map[idx], f);
		}
	}
}
