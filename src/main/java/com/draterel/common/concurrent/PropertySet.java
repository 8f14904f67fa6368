package com.draterel.common.concurrent;

import com.draterel.common.Context;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Hierarchical set of properties. Keys are paths; values can be cooked, lazy or invocable.
 *
 * @param <K> Key (path) type.
 */
public interface PropertySet<K> {

	/**
	 * Adapts this set to an interface: getters and setters read and write properties, other
	 * methods are invoked.
	 */
	<T> T getAdapter(Class<T> type, Context context);

	Set<K> keySet();

	PropertySet<K> subset(K prefix);

	void remove(K key);

	void clear();

	void mount(K prefix, PropertySet<K> source);

	void unmount(K prefix);

	void setAll(PropertySet<K> source);

	Object get(K key);

	Object get(K key, Object defaultValue);

	<T> T get(K key, Class<T> type);

	<T> T get(K key, Class<T> type, T defaultValue);

	void set(K key, Object value);

	void setInvocable(K key, Invocable<PropertySet<K>, ?, K> invocable);

	void cook(K key, Callable<?> callable);

	void cook(K key, Callable<?> callable, long delay, TimeUnit timeUnit);

	void cooking(K key, Future<?> future);

	void lazy(K key, Callable<?> callable);

	void cancel(K key);

	void cancelAll();

	Object invoke(K key, Object... args);

	Object shadowInvoke(K key, Object... args);

	Object shadowGet(K key);

	Object shadowGet(K key, Object defaultValue);

	<T> T shadowGet(K key, Class<T> type);

	<T> T shadowGet(K key, Class<T> type, T defaultValue);

}
