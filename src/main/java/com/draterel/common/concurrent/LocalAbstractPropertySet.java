/*
 * Backs the abstract property set with three in-memory hash maps, for plain values, nested
 * sub-sets and mounted property sets, each keyed by a path element and created per instance.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.Converter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public abstract class LocalAbstractPropertySet<KP, KE> extends	AbstractPropertySet<KP, KE> {
	
	private Map<KE, Object> valueStore = new HashMap<>();
	private Map<KE, AbstractPropertySet<KP, KE>> subSetStore = new HashMap<>();
	private Map<KE, PropertySet<KP>> mounts = new HashMap<>();

	/**
	 * Shadows are passed straight to the superclass; this class adds only the storage maps.
	 */
	protected LocalAbstractPropertySet(ExecutorService executorService, Converter converter, Context context, PropertySet<KP>... shadows) {
		super(executorService, converter, context, shadows);
	}
	
	@Override
	protected Map<KE, Object> getValueStore() {
		return valueStore;
	}

	@Override
	protected Map<KE, AbstractPropertySet<KP, KE>> getSubSetStore() {
		return subSetStore;
	}
	
	@Override
	protected Map<KE, PropertySet<KP>> getMounts() {
		return mounts;
	}
}
