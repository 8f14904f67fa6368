package com.draterel.common.concurrent;

import java.util.Iterator;

/**
 * Interface for iterator of method call arguments.
 *
 * @param <E>
 */
public interface ArgumentIterator<E> extends Iterator<E> {

}
