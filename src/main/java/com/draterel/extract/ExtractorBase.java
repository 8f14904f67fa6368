package com.draterel.extract;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Base class of extractors: caches results and keeps the cost.
 */
public abstract class ExtractorBase<T,R,C> implements Extractor<T,R,C>, Cloneable {

	protected double initialCost;
	protected double cost;
	/**
	 * Unit of the cost. Null means the cost is already in nanoseconds.
	 */
	protected TimeUnit costUnit;

	protected ExtractorBase(double initialCost, TimeUnit costUnit) {
		this.initialCost = initialCost;
		this.cost = initialCost;
		this.costUnit = costUnit;
	}

	/**
	 * Serves a result cached under the context and this extractor, or extracts and caches it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public R extract(C context, Map<C, Map<Extractor<T, ? super R, C>, ? super R>> cache, T... obj) {
		if (cache == null) {
			return extractInternal(context, cache, obj);
		}
		Map<Extractor<T, ? super R, C>, ? super R> results = cache.get(context);
		if (results == null) {
			results = new HashMap<>();
			cache.put(context, results);
		}
		if (results.containsKey(this)) {
			return (R) results.get(this);
		}
		R ret = extractInternal(context, cache, obj);
		results.put(this, ret);
		return ret;
	}

	protected abstract R extractInternal(C context, Map<C, Map<Extractor<T, ? super R, C>, ? super R>> cache, T... obj);

	@Override
	public ComparisonResult compareTo(Extractor<T, R, C> other) {
		return equals(other) ? ComparisonResult.EQUAL_NM : ComparisonResult.NOT_EQUAL_NM;
	}

	@Override
	public double getCost() {
		return costUnit == null ? cost : cost * costUnit.toNanos(1);
	}

	/**
	 * @return The same extractor reading parameter map[i] where this one reads parameter i.
	 */
	public abstract Extractor<T,R,C> map(int[] map);

}
