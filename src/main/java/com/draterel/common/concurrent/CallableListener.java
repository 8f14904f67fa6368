package com.draterel.common.concurrent;

/**
 * Listener for callable completion or failure
 *
 * @param <V>
 */
public interface CallableListener<V> {
	
	/**
	 * Called when Callable completes execution.
	 * @param val Call result
	 */
	void onCall(V val);
	
	/**
	 * Called when execution of Callable fails.
	 * @param x
	 */
	void onException(Exception x);

}
