/*
 * Yields true until a deadline fixed at construction, using the object arguments and context not
 * at all. The constructor picks System.nanoTime for units finer than milliseconds and
 * System.currentTimeMillis otherwise, and stores the deadline in that clock's units; extract reads
 * the same clock on each call. Equality and hashing use only the deadline and clock choice.
 */
package com.draterel.extract;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Evaluates to true until the given interval since construction has elapsed.
 * @param <T>
 * @param <C>
 */
public class TimeIntervalPredicate<T, C> implements Predicate<T, C> {
	
	private boolean nanos;
	
	public TimeIntervalPredicate(TimeUnit timeUnit, long interval) {
		// TimeUnit constants are ordered from finest to coarsest, so compareTo is positive only
		// for NANOSECONDS and MICROSECONDS, which select the nanosecond clock.
		nanos = TimeUnit.MILLISECONDS.compareTo(timeUnit)>0; // Nanos - true, millis - false
		long start = nanos ? System.nanoTime() : System.currentTimeMillis();
		// E.g. SECONDS with interval 2 selects the millisecond clock, so end is start plus 2000.
		end = start + (nanos ? TimeUnit.NANOSECONDS : TimeUnit.MILLISECONDS).convert(interval, timeUnit);
	}
	
	long end;

	@SuppressWarnings("unchecked")
	@Override
	public Boolean extract(C context, Map<C, Map<Extractor<T, ?super Boolean, C>, ?super Boolean>> cache, T... obj) {
		// Reads the clock on every call, so the same instance returns true and later false.
		return (nanos ? System.nanoTime() : System.currentTimeMillis()) < end;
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
	public ComparisonResult compareTo(Extractor<T, Boolean, C> other) {
		// Equality rests on end and nanos, so two instances built at different moments normally
		// compare as not equal.
		if (equals(other)) {
			return ComparisonResult.EQUAL_NM;
		}
		
		return ComparisonResult.NOT_EQUAL_NM;
	}

	@Override
	public double getCost() {
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit deadline into an int by XOR of its high and low halves.
		result = prime * result + (int) (end ^ (end >>> 32));
		result = prime * result + (nanos ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeIntervalPredicate other = (TimeIntervalPredicate) obj;
		if (end != other.end)
			return false;
		if (nanos != other.nanos)
			return false;
		return true;
	}
}
