/*
 * Subtracts the right operand from the left: each doOp overload returns n1 minus n2 in its
 * primitive type, and newInstance rebuilds the operation over new operands with this instance's
 * cost settings.
 */
package com.draterel.extract;

import java.util.concurrent.TimeUnit;

public class Subtract<T,C> extends ArithmeticExtractor<T, Number, C> {

	public Subtract(double initialCost, TimeUnit costUnit, Extractor<T, Number, C> leftExtractor, Extractor<T, Number, C> rightExtractor) {
		super(initialCost, costUnit, leftExtractor, rightExtractor, true);
	}

	@Override
	protected Object doOp(int n1, int n2) {
		// Java int subtraction wraps on overflow, e.g. Integer.MIN_VALUE - 1 gives
		// Integer.MAX_VALUE.
		return n1-n2;
	}

	@Override
	protected Object doOp(long n1, long n2) {
		return n1-n2;
	}

	@Override
	protected Object doOp(float n1, float n2) {
		return n1-n2;
	}

	@Override
	protected Object doOp(double n1, double n2) {
		return n1-n2;
	}

	@Override
	protected Extractor<T, Number, C> newInstance(Extractor<T, Number, C> leftExtractor, Extractor<T, Number, C> rightExtractor) {
		return new Subtract<>(initialCost, costUnit, leftExtractor, rightExtractor);
	}

}
