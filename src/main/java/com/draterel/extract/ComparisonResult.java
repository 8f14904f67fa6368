package com.draterel.extract;

import java.util.HashSet;
import java.util.Set;

/**
 * Result of a comparison of two extractors: what the first is relative to the second.
 */
public class ComparisonResult {

	public enum Type {
		EQUAL,
		NOT_EQUAL,
		/**
		 * The first is the negation of the second.
		 */
		OPPOSITE,
		/**
		 * The first accepts all that the second accepts, and more.
		 */
		LESS_RESTRICTIVE,
		/**
		 * The first accepts only part of what the second accepts.
		 */
		MORE_RESTRICTIVE,
		/**
		 * The first accepts all that the negation of the second accepts, and more.
		 */
		OPPOSITE_LESS_RESTRICTIVE,
		/**
		 * The first accepts only part of what the negation of the second accepts.
		 */
		OPPOSITE_MORE_RESTRICTIVE
	}

	// No mapping: parameters of both sides line up as they are.
	public static final ComparisonResult EQUAL_NM = new ComparisonResult(Type.EQUAL, null);
	public static final ComparisonResult NOT_EQUAL_NM = new ComparisonResult(Type.NOT_EQUAL, null);
	public static final ComparisonResult OPPOSITE_NM = new ComparisonResult(Type.OPPOSITE, null);
	public static final ComparisonResult LESS_RESTRICTIVE_NM = new ComparisonResult(Type.LESS_RESTRICTIVE, null);
	public static final ComparisonResult MORE_RESTRICTIVE_NM = new ComparisonResult(Type.MORE_RESTRICTIVE, null);
	public static final ComparisonResult OPPOSITE_LESS_RESTRICTIVE_NM = new ComparisonResult(Type.OPPOSITE_LESS_RESTRICTIVE, null);
	public static final ComparisonResult OPPOSITE_MORE_RESTRICTIVE_NM = new ComparisonResult(Type.OPPOSITE_MORE_RESTRICTIVE, null);

	private final Type type;
	private final int[] parameterMapping;

	/**
	 * @param parameterMapping Parameter i of the first side is parameter parameterMapping[i] of the
	 * second, or null for no mapping.
	 */
	public ComparisonResult(Type type, int[] parameterMapping) {
		this.type = type;
		this.parameterMapping = parameterMapping;
	}

	public Type getType() {
		return type;
	}

	/**
	 * True when no two parameters map to the same index.
	 */
	public boolean isOneToOneMapping() {
		if (parameterMapping == null) {
			return true;
		}
		Set<Integer> indices = new HashSet<>();
		for (int idx: parameterMapping) {
			if (!indices.add(idx)) {
				return false;
			}
		}
		return true;
	}

}
