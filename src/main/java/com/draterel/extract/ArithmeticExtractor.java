package com.draterel.extract;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Applies an arithmetic operation to the values of two extractors, in the widest type of the two.
 * A null operand gives null.
 */
public abstract class ArithmeticExtractor<T, N extends Number, C> extends ExtractorBase<T, N, C> {

	protected Extractor<T, N, C> leftExtractor;
	protected Extractor<T, N, C> rightExtractor;
	/**
	 * True keeps int and long operands in int and long arithmetic, false computes them in double.
	 */
	private boolean integerArithmetic;

	protected ArithmeticExtractor(double initialCost, TimeUnit costUnit, Extractor<T, N, C> leftExtractor, Extractor<T, N, C> rightExtractor, boolean integerArithmetic) {
		super(initialCost, costUnit);
		this.leftExtractor = leftExtractor;
		this.rightExtractor = rightExtractor;
		this.integerArithmetic = integerArithmetic;
	}

	protected abstract Object doOp(int n1, int n2);

	protected abstract Object doOp(long n1, long n2);

	protected abstract Object doOp(float n1, float n2);

	protected abstract Object doOp(double n1, double n2);

	/**
	 * Rebuilds this extractor with other operands.
	 */
	protected abstract Extractor<T, N, C> newInstance(Extractor<T, N, C> leftExtractor, Extractor<T, N, C> rightExtractor);

	/**
	 * 0 - int, 1 - long, 2 - float, 3 - double.
	 */
	private static int width(Number n) {
		if (n instanceof Integer || n instanceof Short || n instanceof Byte) {
			return 0;
		}
		if (n instanceof Long) {
			return 1;
		}
		return n instanceof Float ? 2 : 3;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected N extractInternal(C context, Map<C, Map<Extractor<T, ? super N, C>, ? super N>> cache, T... obj) {
		N n1 = leftExtractor.extract(context, cache, obj);
		N n2 = rightExtractor.extract(context, cache, obj);
		if (n1 == null || n2 == null) {
			return null;
		}
		int width = Math.max(width(n1), width(n2));
		if (width < 2 && !integerArithmetic) {
			width = 3;
		}
		switch (width) {
		case 0:
			return (N) doOp(n1.intValue(), n2.intValue());
		case 1:
			return (N) doOp(n1.longValue(), n2.longValue());
		case 2:
			return (N) doOp(n1.floatValue(), n2.floatValue());
		default:
			return (N) doOp(n1.doubleValue(), n2.doubleValue());
		}
	}

	@Override
	public Set<Integer> parameterIndices() {
		Set<Integer> ret = new TreeSet<>(leftExtractor.parameterIndices());
		ret.addAll(rightExtractor.parameterIndices());
		return ret;
	}

	@Override
	public boolean isContextDependent() {
		return leftExtractor.isContextDependent() || rightExtractor.isContextDependent();
	}

	@Override
	public Extractor<T, N, C> map(int[] map) {
		return newInstance(map(leftExtractor, map), map(rightExtractor, map));
	}

	/**
	 * An operand which reads no parameter stays as it is.
	 */
	private Extractor<T, N, C> map(Extractor<T, N, C> operand, int[] map) {
		if (operand instanceof ExtractorBase) {
			return ((ExtractorBase<T, N, C>) operand).map(map);
		}
		if (operand.parameterIndices().isEmpty()) {
			return operand;
		}
		throw new UnsupportedOperationException("Cannot map " + operand);
	}

}
