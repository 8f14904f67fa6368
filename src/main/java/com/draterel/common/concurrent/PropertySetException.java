/*
 * Unchecked exception built from a message, a cause or both, each passed straight to
 * RuntimeException.
 */
package com.draterel.common.concurrent;

public class PropertySetException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PropertySetException(String message) {
		super(message);
	}

	public PropertySetException(Throwable cause) {
		super(cause);
	}

	public PropertySetException(String message, Throwable cause) {
		super(message, cause);
	}

}
