/*
 * Tries the conversion paths in a fixed order: the value as it is, rendering to text, parsing
 * text, and converting between number types. The first path that applies gives the result, and
 * null means none applied. A primitive target is first replaced by its wrapper from WRAPPERS, so
 * int.class behaves like Integer.class.
 */
package com.draterel.convert;

import com.draterel.common.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between strings, numbers, booleans and characters. Primitive target types are served
 * as their wrappers.
 */
public class ConvertingService implements Converter {

	/**
	 * Default converter.
	 */
	public static final Converter CONVERTER = new ConvertingService();

	/**
	 * Filled once in the static block and only read afterwards; fromString also uses containsValue
	 * on it to recognise wrapper targets.
	 */
	private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<>();

	static {
		WRAPPERS.put(boolean.class, Boolean.class);
		WRAPPERS.put(char.class, Character.class);
		WRAPPERS.put(byte.class, Byte.class);
		WRAPPERS.put(short.class, Short.class);
		WRAPPERS.put(int.class, Integer.class);
		WRAPPERS.put(long.class, Long.class);
		WRAPPERS.put(float.class, Float.class);
		WRAPPERS.put(double.class, Double.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T convert(Object source, Class<T> targetType, Context context) {
		// A null source or target gives null, the same answer as a value that cannot be converted.
		if (source == null || targetType == null) {
			return null;
		}
		Class<?> type = targetType.isPrimitive() ? WRAPPERS.get(targetType) : targetType;
		// Runs first, so an Integer asked for as Number or Object comes back unchanged.
		if (type.isInstance(source)) {
			return (T) source;
		}
		// Any source can become text through toString, e.g. 42 becomes "42".
		if (type == String.class) {
			return (T) source.toString();
		}
		if (source instanceof String) {
			// Trimming lets " 8080 " parse to 8080.
			return (T) fromString(((String) source).trim(), type);
		}
		if (source instanceof Number) {
			return (T) toNumber((Number) source, type);
		}
		return null;
	}

	private static Object fromString(String source, Class<?> type) {
		if (type == Boolean.class) {
			// Only "true" and "false" convert; any other text is no boolean.
			return "true".equalsIgnoreCase(source) ? Boolean.TRUE : "false".equalsIgnoreCase(source) ? Boolean.FALSE : null;
		}
		if (type == Character.class) {
			// Only a one-character string converts; "ab" gives null.
			return source.length() == 1 ? source.charAt(0) : null;
		}
		// Boolean and Character returned above, so only number wrappers get here. Reflection wraps
		// a NumberFormatException in InvocationTargetException, so "abc" as Integer, or "300" as
		// Byte, ends in the catch and gives null.
		if (WRAPPERS.containsValue(type)) {
			// Each number wrapper parses its own text with valueOf(String).
			try {
				return type.getMethod("valueOf", String.class).invoke(null, source);
			} catch (ReflectiveOperationException e) {
				// Not a number of that type
			}
		}
		return null;
	}

	/**
	 * These calls narrow without range checks, e.g. Double 3.9 to Integer gives 3 and Integer 300
	 * to Byte gives 44. A Character target falls through to null.
	 */
	private static Object toNumber(Number source, Class<?> type) {
		if (type == Byte.class) {
			return source.byteValue();
		}
		if (type == Short.class) {
			return source.shortValue();
		}
		if (type == Integer.class) {
			return source.intValue();
		}
		if (type == Long.class) {
			return source.longValue();
		}
		if (type == Float.class) {
			return source.floatValue();
		}
		if (type == Double.class) {
			return source.doubleValue();
		}
		return null;
	}

}
