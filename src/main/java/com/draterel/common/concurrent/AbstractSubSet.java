/*
 * Presents a prefixed view of a master property set and holds no data itself. Keyed operations
 * join the prefix and the key with the subclass's buildPath and call the matching master method.
 * Whole-set operations such as clear, cancelAll, keySet, setAll and getAdapter instead go through
 * master.subset(prefix). Shadow calls pass the key to the master unprefixed.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Prefixes all operations with a prefix.
 */
public abstract class AbstractSubSet<KP> implements PropertySet<KP> {

	/**
	 * Receives every call; this view only rewrites keys.
	 */
	private PropertySet<KP> master;
	/**
	 * Prepended to every key passed to keyed operations.
	 */
	private KP prefix;


	/**
	 * Resolves key relative to the path.
	 * @param path Prefix path
	 * @param key Key relative to the prefix
	 * @return Combined path
	 */
	protected abstract KP buildPath(KP path, KP key);

	/**
	 * Constructor
	 * @param master Property set to delegate to
	 * @param prefix Prefix of all keys
	 */
	protected AbstractSubSet(PropertySet<KP> master, KP prefix){
		this.master = master;
		this.prefix = prefix;
	}

	@Override
	public void clear() {
		master.subset(prefix).clear();
	}

	@Override
	public Object get(KP key) {
		return master.get(buildPath(prefix, key));
	}

	@Override
	public Object get(KP key, Object defaultValue) {
		return master.get(buildPath(prefix, key), defaultValue);
	}

	@Override
	public <T> T get(KP key, Class<T> type) {
		return master.get(buildPath(prefix, key), type);
	}

	@Override
	public <T> T get(KP key, Class<T> type, T defaultValue) {
		return master.get(buildPath(prefix, key), type, defaultValue);
	}

	@Override
	public void cook(KP key, Callable<?> callable) {
		master.cook(buildPath(prefix, key), callable);
	}

	@Override
	public void cook(KP key, Callable<?> callable, long delay, TimeUnit timeUnit) {
		master.cook(buildPath(prefix, key), callable, delay, timeUnit);
	}
	
	@Override
	public void cooking(KP key, Future<?> future) {
		master.cooking(buildPath(prefix, key), future);
	}

	@Override
	public void cancel(KP key) {
		master.cancel(buildPath(prefix, key));
	}
	
	@Override
	public void cancelAll() {
		master.subset(prefix).cancelAll();		
	}

	@Override
	public <T> T getAdapter(Class<T> targetType, Context context) {
		return master.subset(prefix).getAdapter(targetType, context);
	}	

	@Override
	public Set<KP> keySet() {
		return master.subset(prefix).keySet();
	}

	/**
	 * The master builds the nested view from the joined prefix, so views do not stack.
	 */
	@Override
	public PropertySet<KP> subset(KP prefix) {
		return master.subset(buildPath(this.prefix, prefix));
	}

	@Override
	public void remove(KP key) {
		master.remove(buildPath(prefix, key));
	}

	@Override
	public void mount(KP prefix, PropertySet<KP> source) {
		master.mount(buildPath(this.prefix, prefix), source);
	}

	@Override
	public void unmount(KP prefix) {
		master.unmount(buildPath(this.prefix, prefix));
	}

	@Override
	public void setAll(PropertySet<KP> source) {
		master.subset(prefix).setAll(source);
	}

	@Override
	public void set(KP key, Object value) {
		master.set(buildPath(prefix, key), value);
	}

	@Override
	public void setInvocable(KP key, Invocable<PropertySet<KP>, ?, KP> invocable) {
		master.setInvocable(buildPath(prefix, key), invocable);
	}

	@Override
	public void lazy(KP key, Callable<?> callable) {
		master.lazy(buildPath(prefix, key), callable);
	}

	@Override
	public Object invoke(KP key, Object... args) {
		return master.invoke(buildPath(prefix, key), args);
	}

	/**
	 * The key is not prefixed here, unlike the keyed get and invoke methods.
	 */
	@Override
	public Object shadowInvoke(KP key, Object... args) {
		return master.shadowInvoke(key, args);
	}

	@Override
	public Object shadowGet(KP key) {
		return master.shadowGet(key);
	}

	@Override
	public Object shadowGet(KP key, Object defaultValue) {
		return master.shadowGet(key, defaultValue);
	}

	@Override
	public <T> T shadowGet(KP key, Class<T> type) {
		return master.shadowGet(key, type);
	}

	@Override
	public <T> T shadowGet(KP key, Class<T> type, T defaultValue) {
		return master.shadowGet(key, type, defaultValue);
	}

}
