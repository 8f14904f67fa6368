/*
 * Unchecked exception that wraps another throwable as its cause, so extract signatures need no
 * throws clause.
 */
package com.draterel.extract;

public class ExtractorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExtractorException(Throwable cause) {
		super(cause);
	}

}
