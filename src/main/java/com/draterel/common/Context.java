package com.draterel.common;

/**
 * Context of contextual conversion, adaptation and invocation. Passed through as is.
 */
public interface Context {

}
