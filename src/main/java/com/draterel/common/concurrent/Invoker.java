package com.draterel.common.concurrent;

/**
 * Receives the Invocable it delegates to.
 */
public interface Invoker<C,R,K> {

	/**
	 * Invoker may have invocable or not (depending on invocable type).
	 * Most common case for invocable is stateful invocable, e.g. transaction.
	 */
	void setInvocable(Invocable<C,R,K> invocable);

}
