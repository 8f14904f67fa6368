package com.draterel.common.concurrent;

/**
 * An annotation to mark an immutable class. Immutable classes and primitives are assigned "as is".
 * Immutable classes can be listed in META-INF/services/com.draterel.common.concurrent.Immutable resource.
 */
public @interface Immutable {

}
