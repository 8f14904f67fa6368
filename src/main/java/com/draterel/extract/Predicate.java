/*
 * Marks an extractor whose extracted value is a Boolean.
 */
package com.draterel.extract;

public interface Predicate<T,C> extends Extractor<T,Boolean,C> {

}
