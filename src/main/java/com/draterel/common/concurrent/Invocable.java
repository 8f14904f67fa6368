package com.draterel.common.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * References method, func and ws so it can be invoked. Can be stateless or statefull. 
 *
 * @param <C> Context type - provides invocation context.
 * @param <R> Return value type.
 * @param <K> Property set key type.
 */
public interface Invocable<C,R,K> {
	
	/**
	 * Invokes method using invocation context and arguments. 
	 * Conversion of return type is deferred to synapse.
	 * @return Return value or a future of a return value.
	 */
	R invoke(C ctx, Invocation<K> invocation, ExecutorService executorService);

	/**
	 * The declared return type, which may be a Future type when the result comes back as a future.
	 */
	Class<R> getReturnType();

	/**
	 * Method, function and service parameter types.
	 */
	Class<?>[] getParameterTypes();
	
}
