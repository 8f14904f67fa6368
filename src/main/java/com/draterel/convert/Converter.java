package com.draterel.convert;

import com.draterel.common.Context;

/**
 * Converts values between types.
 */
public interface Converter {

	/**
	 * @return Converted value, or null when the source cannot be converted to the target type.
	 */
	<T> T convert(Object source, Class<T> targetType, Context context);

}
