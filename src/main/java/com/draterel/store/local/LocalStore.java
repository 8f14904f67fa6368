package com.draterel.store.local;

import com.draterel.store.Store;

/**
 * Store for single JVM.
 */
public interface LocalStore<T, PK> extends Store<T, PK, LocalStore<T, PK>> {

}
