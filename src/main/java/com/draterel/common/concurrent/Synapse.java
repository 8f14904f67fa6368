package com.draterel.common.concurrent;

import java.util.concurrent.Future;

/**
 * Invocable which delegates to another invocable and returns the results of its invocations as a
 * future.
 */
public interface Synapse<C,R,K> extends Invocable<C, Future<Iterable<R>>, K>, Invoker<C,R,K> {

}
