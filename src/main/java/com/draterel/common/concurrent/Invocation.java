/*
 * Read access to an invocation's arguments, property set and context.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;

public interface Invocation<K> {

	Object[] getArguments();

	PropertySet<K> getPropertySet();

	Context getContext();
	
}
