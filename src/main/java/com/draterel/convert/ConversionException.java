/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.draterel.convert;

public class ConversionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}

}
