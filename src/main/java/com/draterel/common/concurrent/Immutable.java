package com.draterel.common.concurrent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation to mark an immutable class. Immutable classes and primitives are assigned "as is".
 * Immutable classes can be listed in META-INF/services/com.draterel.common.concurrent.Immutable resource.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Immutable {

}
