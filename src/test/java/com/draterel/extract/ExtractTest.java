/*
 * Exercises the extractor algebra: Or disjunctions of predicates (evaluation, flattening, cost,
 * argument remapping, per-context caching and normalization), the True and False constants and how
 * they compare, a predicate limited to a time window, and Subtract over mixed numeric types.
 * Predicates come from Fn.Pred, which counts its calls. The reporting helper builds a predicate
 * whose compareTo gives a fixed answer for one chosen predicate, so normalization can be driven
 * from either side of a pair.
 */
package com.draterel.extract;

import static org.junit.Assert.*;

import com.draterel.extract.ComparisonResult.Type;
import com.draterel.extract.Fn.Pred;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

@SuppressWarnings("unchecked")
public class ExtractTest {

	/**
	 * Built per test instance, so each test sees calls start at 0.
	 */
	private final Pred<Integer, Object> small = new Pred<>(i -> i < 5);
	private final Pred<Integer, Object> even = new Pred<>(i -> i % 2 == 0);

	/**
	 * Predicate reporting a fixed result against one other predicate.
	 */
	private Pred<Integer, Object> reporting(final Extractor<Integer, Boolean, Object> other, final ComparisonResult result) {
		return new Pred<Integer, Object>(i -> i < 5) {
			@Override
			public ComparisonResult compareTo(Extractor<Integer, Boolean, Object> o) {
				// Matches by identity, and any other predicate gets the default comparison.
				return o == other ? result : super.compareTo(o);
			}
		};
	}

	@Test
	public void orEvaluatesFlattensAndComposes() {
		Or<Integer, Object> or = new Or<>(0, null, small, new Or<>(0, null, even));
		// The nested Or is flattened into the outer one's parts.
		assertEquals(Arrays.asList(small, even), or.getParts());
		// 3 passes through small (3 < 5), 8 through even, and 9 passes neither.
		assertTrue(or.extract(null, null, 3));
		assertTrue(or.extract(null, null, 8));
		assertFalse(or.extract(null, null, 9));
		// Removing one of two parts returns the remaining part itself rather than a one-part Or.
		assertSame(small, or.remove(even));
		// Zero cost and no unit make the cost the sum of the parts at 1 ns each, so 2.0; an
		// explicit 3 microseconds gives 3000.0 ns with no part cost added.
		assertEquals(2.0, or.getCost(), 0);
		assertEquals(3000.0, new Or<>(3, TimeUnit.MICROSECONDS, small).getCost(), 0);
		assertEquals(Type.LESS_RESTRICTIVE, or.compareTo(small).getType());
		// Mapped to read the second object
		Extractor<Integer, Boolean, Object> mapped = or.map(new int[] { 1 });
		// map {1} moves parameter 0 to position 1, so the mapped Or reads the second argument: (9,
		// 3) passes through 3 < 5, and (3, 9) fails.
		assertEquals(Arrays.asList(1), Arrays.asList(mapped.parameterIndices().toArray()));
		assertTrue(mapped.extract(null, null, 9, 3));
		assertFalse(mapped.extract(null, null, 3, 9));
		// A part written for Integer that is not an ExtractorBase is wrapped; it takes an Integer[].
		Predicate<Integer, Object> odd = new Predicate<Integer, Object>() {
			@Override
			public Boolean extract(Object context, Map<Object, Map<Extractor<Integer, ? super Boolean, Object>, ? super Boolean>> cache, Integer... obj) {
				return obj[0] % 2 != 0;
			}

			@Override
			public Set<Integer> parameterIndices() {
				return Collections.singleton(0);
			}

			@Override
			public boolean isContextDependent() {
				return false;
			}

			@Override
			public ComparisonResult compareTo(Extractor<Integer, Boolean, Object> other) {
				return ComparisonResult.NOT_EQUAL_NM;
			}

			@Override
			public double getCost() {
				return 1;
			}
		};
		// The wrapped part is remapped too, so it reads 3 from (4, 3), which is odd.
		assertTrue(new Or<>(0, null, odd).map(new int[] { 1 }).extract(null, null, 4, 3));
	}

	@Test
	public void orCachesPartsByContext() {
		Or<Integer, Object> or = new Or<>(0, null, small, even);
		Map<Object, Map<Extractor<Integer, ? super Boolean, Object>, ? super Boolean>> cache = new HashMap<>();
		// The second call with the same context and cache reuses small's stored result, so calls
		// stays 1; without a cache the third call evaluates small again.
		or.extract("ctx", cache, 9);
		or.extract("ctx", cache, 9);
		assertEquals(1, small.calls);
		or.extract(null, null, 9);
		assertEquals(2, small.calls);
	}

	@Test
	public void orNormalizes() {
		True<Integer, Object> t = True.getInstance();
		False<Integer, Object> f = False.getInstance();
		// Adding True to a disjunction makes the whole of it True.
		assertSame(t, new Or<>(0, null, small, even).add(t).normalize());
		assertSame(f, new Or<>(0, null, f, f).normalize());
		// An empty disjunction is false, also as a part added as it is.
		assertSame(f, new Or<Integer, Object>(0, null).normalize());
		// The empty Or added as a part is false, so the result is not True.
		assertNotSame(t, new Or<>(0, null, small).add(new Or<Integer, Object>(0, null)).normalize());
		// A disjunction of a narrower and a wider part is the wider one, whichever side reports.
		Pred<Integer, Object> wide = new Pred<>(i -> i < 10);
		Pred<Integer, Object> narrow = reporting(wide, ComparisonResult.MORE_RESTRICTIVE_NM);
		// narrow reports itself as more restrictive than wide, and either order of the parts
		// leaves only wide.
		assertSame(wide, new Or<>(0, null, narrow, wide).normalize());
		assertSame(wide, new Or<>(0, null, wide, narrow).normalize());
		// Two parts covering everything
		assertSame(t, new Or<>(0, null, reporting(wide, ComparisonResult.OPPOSITE_LESS_RESTRICTIVE_NM), wide).normalize());
		// Disjoint parts, and a result whose mapping is not one-to-one, prune nothing
		Or<Integer, Object> disjoint = new Or<>(0, null, reporting(wide, ComparisonResult.OPPOSITE_MORE_RESTRICTIVE_NM), wide);
		// When nothing is pruned, normalize returns the same instance.
		assertSame(disjoint, disjoint.normalize());
		// The mapping {0, 0} sends both parameters to 0, so it is not one-to-one.
		Or<Integer, Object> unmapped = new Or<>(0, null, reporting(wide, new ComparisonResult(Type.MORE_RESTRICTIVE, new int[] { 0, 0 })), wide);
		assertSame(unmapped, unmapped.normalize());
	}

	@Test
	public void trueAndFalseCompare() {
		True<Integer, Object> t = True.getInstance();
		False<Integer, Object> f = False.getInstance();
		assertTrue(t.extract(null, null));
		assertFalse(f.extract(null, null));
		assertEquals(Type.OPPOSITE, t.compareTo(f).getType());
		assertEquals(Type.OPPOSITE, f.compareTo(t).getType());
		assertEquals(Type.EQUAL, t.compareTo(new Constant<Integer, Boolean, Object>(true)).getType());
		assertEquals(Type.OPPOSITE, t.compareTo(new Constant<Integer, Boolean, Object>(false)).getType());
		assertEquals(Type.EQUAL, f.compareTo(new Constant<Integer, Boolean, Object>(false)).getType());
		// True has no rule for small and answers NOT_EQUAL; below, reporting(t, LESS_RESTRICTIVE)
		// claims to be less restrictive than t, so t answers MORE_RESTRICTIVE.
		assertEquals(Type.NOT_EQUAL, t.compareTo(small).getType());
		// The other side's answer, inverted
		assertEquals(Type.MORE_RESTRICTIVE, t.compareTo(reporting(t, ComparisonResult.LESS_RESTRICTIVE_NM)).getType());
		assertEquals(Type.LESS_RESTRICTIVE, f.compareTo(reporting(f, ComparisonResult.MORE_RESTRICTIVE_NM)).getType());
	}

	@Test
	public void timeIntervalPredicateTurnsFalse() throws InterruptedException {
		// The 50 ms window has passed after the 80 ms sleep, with a margin for timing.
		TimeIntervalPredicate<Object, Object> p = new TimeIntervalPredicate<>(TimeUnit.MILLISECONDS, 50);
		assertTrue(p.extract(null, null));
		Thread.sleep(80);
		assertFalse(p.extract(null, null));
	}

	@Test
	public void subtractInWidestType() {
		Subtract<Number, Object> s = new Subtract<>(0, null, new Fn<Number, Number, Object>(0, n -> n), new Fn<Number, Number, Object>(1, n -> n));
		// Two ints subtract in int arithmetic, so Integer.MIN_VALUE - 1 wraps around to
		// Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, s.extract(null, null, Integer.MIN_VALUE, 1));
		// The widest operand type sets the result type: long with int gives 2L, int with double
		// gives 1.5, and int with float gives 0.5f.
		assertEquals(2L, s.extract(null, null, 5L, 3));
		assertEquals(1.5, s.extract(null, null, 3, 1.5));
		assertEquals(0.5f, s.extract(null, null, 1, 0.5f));
		// A null operand gives null rather than an exception.
		assertNull(s.extract(null, null, null, 1));
		// map {1, 0} swaps the two parameters, so (1, 5) computes 5 - 1 = 4.
		assertEquals(4, s.map(new int[] { 1, 0 }).extract(null, null, 1, 5));
	}
}
