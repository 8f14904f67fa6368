package com.draterel.common.concurrent;

/**
 * Object which makes its own versions (copies).
 */
public interface Versionable<T> {

	T createVersion();

}
