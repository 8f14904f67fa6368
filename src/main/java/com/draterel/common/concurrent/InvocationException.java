/*
 * Unchecked exception that carries a message and no cause.
 */
package com.draterel.common.concurrent;

public class InvocationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvocationException(String message) {
		super(message);
	}

}
