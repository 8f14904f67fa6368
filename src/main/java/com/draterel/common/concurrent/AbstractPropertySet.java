/*
 * Stores values in a tree addressed by tokenized paths. Each level holds a value store, child
 * subsets created on demand, and mounted property sets that take over the rest of a path. Public
 * methods tokenize the key under the read or write lock and pass the segment array and an index to
 * a recursive twin. At the last segment the twin acts on the value store; otherwise it forwards to
 * a mount with the rest of the path rebuilt, or descends into a child subset. Stored values may be
 * invocables run on read, or cook entries whose result get() writes back under the key. Failed
 * reads fall back to the shadow sets in array order.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.Converter;
import com.draterel.convert.ConvertingService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Super class for various implementations of PropertySet.
 * Locking is done through readLock()/writeLock() supplied by subclasses.
 */
public abstract class AbstractPropertySet<KP,KE> implements PropertySet<KP>, ReadWriteLock {
	
	/**
	 * Never null after construction; used by the typed get and by invoke to convert arguments.
	 */
	protected Converter converter;
	/**
	 * May be null, in which case cook stores an entry holding only the callable, which runs in the
	 * thread of the first get.
	 */
	protected ExecutorService executorService;

	/**
	 * Searched in array order by shadowPropertySet, with null slots skipped; clear() writes null
	 * into every slot of this same array.
	 */
	protected PropertySet<KP>[] shadows;
	protected Context context;
	
	/**
	 * Leaf entries keyed by one path segment; an entry may be a plain value, an Invocable or a
	 * CookEntry.
	 */
	protected abstract Map<KE,Object> getValueStore();
	
	/**
	 * Child sets keyed by segment; a segment may also be a mount key, and get, set and remove then
	 * consult the mount first.
	 */
	protected abstract Map<KE,AbstractPropertySet<KP,KE>> getSubSetStore();
	
	/**
	 * Creates new instance of the same class for a nested subset.
	 * @param entry Path element of the subset.
	 */
	protected abstract AbstractPropertySet<KP,KE> newInstance(KE entry);

	/**
	 * This method must return instance of the store of mounted subsets.
	 */
	protected abstract Map<KE,PropertySet<KP>> getMounts();
	
	/**
	 * Constructor.
	 * @param executorService For running async and scheduled logic.
	 * @param converter Converter for conversions. If null, {@link ConvertingService#CONVERTER} will be used. 
	 * @param context Context to make available for contextual conversion and adaptation. 
	 * Can be null.
	 * @param shadows Property sets consulted when a key is not found in this set.
	 */
	@SuppressWarnings("unchecked")
	protected AbstractPropertySet(
			ExecutorService executorService, 
			Converter converter, 
			Context context,
			PropertySet<KP>... shadows) {
		
		this.executorService = executorService;
		// Replacing null here lets later convert calls skip any null check.
		this.converter = converter == null ? ConvertingService.CONVERTER : converter;
		this.context = context;
		this.shadows = shadows;
	}
	
	/**
	 * Builds path starting with an element of array
	 * at index idx.
	 */
	protected abstract KP buildPath(int idx, Object... elements);
	
	/**
	 * Builds path out of elements.
	 */
	protected KP buildPath(Object ... elements){
		// Index 0 makes the whole element array the path.
		return buildPath(0, elements);
	}
	
	/**
	 * Resolves path relative to this path which can be null or 
	 * non-resolved.
	 */
	protected abstract KP buildPath(KP path, Object... segments);
	
	/**
	 * Builds a path.
	 */
	protected abstract KP buildPath(KE head, KP tail);
	
	/**
	 * Splits path into array of segments.
	 */
	protected abstract KE[] tokenize(KP path);
	
	/**
	 * Versions (copies) value if required.
	 */
	protected abstract <T> T version(T value);

	/**
	 * Collects own value keys as one-segment paths, each mount's keys prefixed with its segment,
	 * and each subset's keys prefixed likewise, then adds all shadow keys after the read lock is
	 * released; the HashSet collapses keys found in several sources.
	 */
	@Override
	public Set<KP> keySet() {
		readLock().lock();
		HashSet<KP> ret=new HashSet<KP>();
		try {
			for (KE key: getValueStore().keySet()) {
				ret.add(buildPath(key));
			}
			for (Map.Entry<KE, PropertySet<KP>> entry: getMounts().entrySet()) {
				for (KP path: entry.getValue().keySet()) {
					ret.add(buildPath(entry.getKey(), path));
				}
			}
			for (Map.Entry<KE, AbstractPropertySet<KP, KE>> entry: getSubSetStore().entrySet()) {
				// A subset under a mounted segment is skipped, matching get(), which asks the
				// mount before the subset.
				if (!getMounts().containsKey(entry.getKey())) {
					for (KP path: entry.getValue().keySet()) {
						ret.add(buildPath(entry.getKey(), path));
					}					
				}
			}
		} finally {
			readLock().unlock();
		}
		ret.addAll(shadowPropertySet.keySet());
		return ret;
	}
	
	/**
	 * The write lock is needed because the walk runs with create=true and may add subsets.
	 */
	@Override
	public PropertySet<KP> subset(KP prefix) {
		writeLock().lock();
		try {
			return subset(tokenize(prefix), 0, true);
		} finally {
			writeLock().unlock();
		}
	}
	
	/**
	 * Returns a mount, or defers the remaining path to it, before looking at subsets; with create
	 * false it returns null at the first missing segment. Example: for [a,b] with nothing stored,
	 * subset a is created, then b inside it, and b is returned.
	 */
	protected PropertySet<KP> subset(final KE[] prefix, final int idx, final boolean create) {
		PropertySet<KP> mount = getMounts().get(prefix[idx]);
		if (mount!=null) {
			if (prefix.length==idx+1) { // Direct hit
				return mount;
			} 
			
			// The mount gets only the rest of the path; for [a,b,c] at idx 0 it receives the path
			// built from b and c.
			return mount.subset(buildPath(idx+1, prefix)); // Nested
		}
		
		AbstractPropertySet<KP,KE> ret = getSubSetStore().get(prefix[idx]);
		if (ret==null) {
			if (!create) {
				return null;
			}
			ret = newInstance(prefix[idx]);
			getSubSetStore().put(prefix[idx], ret);
		}
		
		if (prefix.length==idx+1) { // Direct hit
			return ret;
		}
		
		// Nested
		return ret.subset(prefix, idx+1, create);
	}	

	@Override
	public void remove(KP key) {
		writeLock().lock();
		try {
			remove(tokenize(key), 0);
		} finally {
			writeLock().unlock();
		}
	}
	
	/**
	 * Only a value entry is removed; subsets and mounts named by the last segment stay, and a
	 * missing subset along the way makes this a no-op.
	 */
	protected void remove(KE[] path, int idx) {
		if (path.length==idx+1) {
			getValueStore().remove(path[idx]);
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);			
			if (mount!=null) {
				mount.remove(buildPath(idx+1, path));
			} else {
				AbstractPropertySet<KP, KE> ss = getSubSetStore().get(path[idx]);
				if (ss!=null) {
					ss.remove(path, idx+1);
				}
			}
		}
	}	
	
	/**
	 * Empties values recursively and clears the mounted sets themselves, but keeps the subset and
	 * mount structure in place.
	 */
	@Override
	public void clear() {
		writeLock().lock();
		try {
			getValueStore().clear();
			for (PropertySet<KP> m: getMounts().values()) {
				m.clear();
			}
			for (Map.Entry<KE, AbstractPropertySet<KP, KE>> e: getSubSetStore().entrySet()) {
				// Subsets under a mounted segment are skipped because the mount was already
				// cleared above.
				if (!getMounts().containsKey(e.getKey())) {
					e.getValue().clear();		
				}
			}
			// After this, shadow lookups find nothing, though the array keeps its length.
			for (int i=0; i<shadows.length; ++i) {
				shadows[i]=null;
			}
		} finally {
			writeLock().unlock();
		}
	}
		
	@Override
	public void mount(KP prefix, PropertySet<KP> source) {
		writeLock().lock();
		try {
			mount(tokenize(prefix), 0, source);
		} finally {
			writeLock().unlock();
		}
	}

	/**
	 * The last segment binds the source, replacing any earlier mount there; intermediate segments
	 * always go through subsets, created as needed, not through existing mounts.
	 */
	protected void mount(KE[] path, int idx, PropertySet<KP> source) {
		if (path.length==idx+1) {
			getMounts().put(path[idx], source);
		} else {
			AbstractPropertySet<KP, KE> ss = getSubSetStore().get(path[idx]);
			if (ss==null) {
				ss = newInstance(path[idx]);
				getSubSetStore().put(path[idx], ss);
			}
			ss.mount(path, idx+1, source);
		}		
	}

	@Override
	public void unmount(KP prefix) {
		writeLock().lock();
		try {
			unmount(tokenize(prefix), 0);
		} finally {
			writeLock().unlock();
		}
	}
	
	/**
	 * Removes only the binding; the mounted set and its contents are left as they are, and a
	 * missing subset makes this a no-op.
	 */
	protected void unmount(KE[] path, int idx) {
		if (path.length==idx+1) {
			getMounts().remove(path[idx]);
		} else {
			AbstractPropertySet<KP, KE> ss = getSubSetStore().get(path[idx]);
			if (ss!=null) {
				ss.unmount(path, idx+1);
			}
		}		
	}


	/**
	 * Copies what source.get returns for each key, so the values stored are the source's resolved
	 * results rather than its raw entries.
	 */
	@Override
	public void setAll(PropertySet<KP> source) {
		writeLock().lock();
		try {
			for (KP path: source.keySet()) {
				set(path, source.get(path));
			}
		} finally {
			writeLock().unlock();
		}
	}

	/**
	 * va[1] is the cook entry, or null for a shadow hit; either way the value is written only if
	 * the local entry is still that same object.
	 */
	@Override
	public Object get(final KP key) {
		// Holder for a value to cache: a resolved cooked value, or a value found in a shadow; then
		// the entry it was read from: the cook entry, or null.
		final Object[] va = { null, null };
		readLock().lock();
		Object ret;
		try {			
			ret = get(tokenize(key), 0, va);
		} finally {
			readLock().unlock();
		}
		// The read lock is released before set() takes the write lock. The value is then stored
		// under the full key, so later reads skip the cook entry or the shadow, unless the key was
		// set or cooked again in between.
		if (va[0] != null) {
			writeLock().lock();
			try {
				// entry() walks only subsets, so a value served by a mount never reaches this
				// point; va[0] stays null in that case.
				if (entry(tokenize(key), 0) == va[1]) {
					set(key, va[0]);
				}
			} finally {
				writeLock().unlock();
			}
		}
		return ret;		
	}
	
	/**
	 * Class for use as an entry value to indicate cooking which is in-progress.
	 *
	 */
	private static class CookEntry {
		/**
		 * Awaited once by get(), then set to null.
		 */
		Future<?> future;
		/**
		 * Run by get() when no future is pending, then set to null.
		 */
		Callable<?> callable;
		/**
		 * The last result handed out by get().
		 */
		Object value;
		
		
		CookEntry(Future<?> future, Callable<?> callable) {
			this.future = future;
			this.callable = callable;			
		}
		
		/**
		 * Synchronized because the outer get() holds only the shared read lock, so several readers
		 * can reach one entry; exceptions from the future or callable propagate and are wrapped by
		 * the caller in PropertySetException.
		 */
		synchronized Object get() throws Exception {
			if (future != null) {
				value = future.get();
				future = null;
			} else if (callable != null) {
				value = callable.call();
				callable = null;
			}
			return value;
		}
		
		/**
		 * Acts only on entries holding both a future and a callable, as cook() creates;
		 * cancel(false) does not interrupt a running task, and with the future cleared a later
		 * get() runs the callable in the calling thread.
		 */
		synchronized void cancel() {
			if (future != null && callable != null && !future.isDone()) {
				future.cancel(false);
				future = null;
			}
		}
				
	}
	
	/**
	 * Runs parameterless invocables on every read, resolves cook entries and records them in va,
	 * and returns a mount's answer as is. On a miss each level tries its own shadows with the path
	 * relative to itself. Example: for [a,b] where subset a lacks b, subset a's shadows get "b";
	 * if that is null, this set's shadows get the path built from a and b.
	 */
	protected Object get(KE[] path, int idx, Object[] va) {
		if (path.length==idx+1) {
			if (getValueStore().containsKey(path[idx])) {
				Object ret = getValueStore().get(path[idx]);
				if (ret instanceof Invocable<?,?,?>) {
					Invocable<PropertySet<KP>,?,KP> i = (Invocable<PropertySet<KP>,?,KP>) ret;
					// Invocables that declare parameters are returned unrun, for use with
					// invoke().
					if (i.getParameterTypes()==null || i.getParameterTypes().length==0) {
						InvocationImpl<KP> invocation = new InvocationImpl<>();
						invocation.setPropertySet(this);
						return i.invoke(this, invocation, executorService);
					}
					return i;
				} else if (ret instanceof CookEntry) {
					try {
						// The entry is recorded before resolving so get() can check that the same
						// entry is still stored before writing the value back.
						va[1] = ret;
						ret = ((CookEntry) ret).get();
						va[0] = ret;
						return ret;
					} catch (Exception e) {
						throw new PropertySetException(e);
					}
				} 
				return ret;
			}
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);
			if (mount!=null) {
				// Even a null answer is returned here, so this set's shadows are not tried for
				// paths under a mount.
				return mount.get(buildPath(idx+1, path));
			}
			
			AbstractPropertySet<KP, KE> ss = getSubSetStore().get(path[idx]);
			if (ss!=null) {
				Object ret = ss.get(path, idx+1, va);
				// Null means neither the subset nor its shadows had the value, so this level's
				// shadows are tried next.
				if (ret!=null) {
					return ret;
				}
			}		
		}
		
		va[0] = shadowGet(buildPath(idx, path));
		return va[0];
	}

	/**
	 * The entry that the value store holds under the path, through subsets, or null.
	 */
	private Object entry(KE[] path, int idx) {
		// Walks subsets only and returns the raw stored object without resolving it, for the
		// identity check in get().
		if (path.length==idx+1) {
			return getValueStore().get(path[idx]);
		}
		AbstractPropertySet<KP, KE> ss = getSubSetStore().get(path[idx]);
		return ss==null ? null : ss.entry(path, idx+1);
	}

	/**
	 * A stored null and a missing key both yield the default.
	 */
	@Override
	public Object get(KP key, Object defaultValue) {
		Object ret = get(key);
		return ret == null ? defaultValue : ret;
	}

	@Override
	public <T> T get(KP key, Class<T> type) {
		return get(key, type, null);
	}

	/**
	 * On null with an interface type, an existing subset at the key is adapted to that type;
	 * otherwise a value that is not already an instance goes through the converter, and a null
	 * conversion result throws PropertySetException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(KP key, Class<T> type, T defaultValue) {
		Object ret = get(key);
		if (ret == null) {
			if (type!=null && type.isInterface()) {
				// create=false means a lookup never adds empty subsets.
				PropertySet<KP> toWrap = subset(tokenize(key), 0, false); 
				if (toWrap!=null) {
					return (T) toWrap.getAdapter(type, null);
				}
			}
			return defaultValue;
		}
		
		if (type.isInstance(ret)) {
			return (T) ret;
		}
		
		// Conversion
		T converted = converter.convert(ret, type, context);
		if (converted == null) {
			throw new PropertySetException("Cannot convert " + ret + " to " + type);
		}
		return converted;
	}

	@Override
	public void set(KP key, Object value) {
		writeLock().lock();
		try {
			set(tokenize(key), 0, value);
		} finally {
			writeLock().unlock();
		}
	}
	
	/**
	 * The last segment overwrites the stored entry, including a pending CookEntry, which is
	 * dropped without being cancelled; missing subsets are created and mounts receive the rest of
	 * the path.
	 */
	protected void set(KE[] path, int idx, Object value) {
		if (path.length==idx+1) {
			getValueStore().put(path[idx], value);
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);
			if (mount!=null) {
				mount.set(buildPath(idx+1, path), value);
			} else {
				AbstractPropertySet<KP, KE> ret = getSubSetStore().get(path[idx]);
				if (ret == null) {
					ret = newInstance(path[idx]);
					getSubSetStore().put(path[idx], ret);
				}				
				ret.set(path, idx+1, value);
			}
		}
	}


	/**
	 * Stored like any value; get() runs it when it declares no parameters.
	 */
	@Override
	public void setInvocable(KP key, Invocable<PropertySet<KP>, ?, KP> invocable) {
		set(key, invocable);		
	}

	/**
	 * Cooking means that callable is invoked asynchronously or lazily upon
	 * any get() operation and the results are stored in that key. 
	 * Getter may block until the value is ready. 
	 */
	@Override
	public void cook(final KP key, final Callable<?> callable) {
		// Zero delay and a null unit mean immediate submission, or a lazy entry when there is no
		// executor.
		cook(key, callable, 0, null);
	}

	/**
	 * Scheduling happens only with a positive delay, a unit and a ScheduledExecutorService;
	 * otherwise the callable is submitted at once. Example: a 5-second delay on a plain
	 * ExecutorService is ignored and the task starts immediately.
	 */
	protected void cook(KE[] path, int idx, final Callable<?> callable, long delay, TimeUnit timeUnit) {
		if (path.length==idx+1) {
			Future<?> future = null;
			if (delay>0 && timeUnit!=null && executorService instanceof ScheduledExecutorService) {
				future = ((ScheduledExecutorService) executorService).schedule(callable, delay, timeUnit);
			} else if (executorService != null) {
				future = executorService.submit(callable);
			}
			getValueStore().put(path[idx], new CookEntry(future, callable));
		} else {
			// A mount on the way cooks the rest of the path instead, as set() hands it on.
			PropertySet<KP> mount = getMounts().get(path[idx]);
			
			if (mount!=null) {
				mount.cook(buildPath(idx+1, path), callable, delay, timeUnit);
				return;
			}
			
			AbstractPropertySet<KP, KE> ret = getSubSetStore().get(path[idx]);
			if (ret == null) {
				ret = newInstance(path[idx]);
				getSubSetStore().put(path[idx], ret);
			}
			ret.cook(path, idx+1, callable, delay, timeUnit);
		}
	}	
	
	@Override
	public void cook(final KP key, final Callable<?> callable, long delay, TimeUnit timeUnit) {
		writeLock().lock();
		try {
			cook(tokenize(key), 0, callable, delay, timeUnit);
		} finally {
			writeLock().unlock();
		}
	}
		
	/**
	 * The entry has no callable, so cancel() leaves this future running.
	 */
	@Override
	public void cooking(KP key, Future<?> future) {
		set(key, new CookEntry(future, null));
	}

	/**
	 * With no future, the callable runs in the thread of the first get.
	 */
	@Override
	public void lazy(KP key, Callable<?> callable) {
		set(key, new CookEntry(null, callable));
	}

	/**
	 * The read lock is enough because no entry is replaced; each CookEntry synchronizes its own
	 * cancel.
	 */
	@Override
	public void cancel(final KP key) {
		readLock().lock();
		try {
			cancel(tokenize(key), 0);
		} finally {
			readLock().unlock();
		}
	}

	/**
	 * Unlike get and set, both the mount and the subset for the segment are visited.
	 */
	protected void cancel(KE[] path, int idx) {
		if (path.length==idx+1) {
			Object v = getValueStore().get(path[idx]);
			if (v instanceof CookEntry) {
				((CookEntry) v).cancel();
			}
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);			
			if (mount!=null) {
				mount.cancel(buildPath(idx+1, path));					
			}
			AbstractPropertySet<KP, KE> ret = getSubSetStore().get(path[idx]);
			if (ret!=null) {
				ret.cancel(path, idx+1);					
			}			
		}
	}

	/**
	 * Recurses into every mount and every subset, including subsets under a mounted segment, then
	 * cancels local cook entries.
	 */
	@Override
	public void cancelAll() {
		readLock().lock();
		try {
			for (PropertySet<KP> mount: getMounts().values()) {
				mount.cancelAll();
			}
			for (AbstractPropertySet<KP, KE> ss: getSubSetStore().values()) {
				ss.cancelAll();
			}
			for (Object v: getValueStore().values()) {
				if (v instanceof CookEntry) {
					((CookEntry) v).cancel();
				}
			}					
		} finally {
			readLock().unlock();			
		}
	}

	@Override
	public Object invoke(KP key, Object... args) {
		return invoke(this, key, args);
	}

	/**
	 * A parameterless invocable is already run by get(), so what is checked here is its result.
	 * Argument conversion is skipped when either args or the parameter types are null. Example:
	 * types [Integer] with args ["7"] convert "7" through the converter, and a null result throws.
	 */
	private Object invoke(PropertySet<KP> contextPropertySet, KP key, Object... args) {
		writeLock().lock();
		try {
			Object i = contextPropertySet.get(key);
			if (!(i instanceof Invocable)) {
				throw new PropertySetException("Not invocable: " + i);
			}
			
			Invocable invocable = (Invocable) i;
			
			// Converting arguments
			Class[] parameterTypes = invocable.getParameterTypes();
			if (args == null || parameterTypes == null) {
				// Nothing to do 
			} else if (parameterTypes.length != args.length) {
				throw new PropertySetException("Cannot invoke " + key + " - invalid number of arguments");
			} else {
				// Conversion works on a copy, so the caller's array is not altered.
				args = Arrays.copyOf(args, args.length);
				for (int j=0; j<args.length; ++j) {
					if (args[j] != null && !parameterTypes[j].isInstance(args[j])) {
						Object newVal = converter.convert(args[j], parameterTypes[j], context);
						if (newVal == null) {
							throw new PropertySetException("Cannot covert " + args[j] + " to " + parameterTypes[j]);
						}
						args[j] = newVal;
					}
				}
			}
			
			// The invocation carries the converted arguments and the set used for the lookup.
			InvocationImpl<KP> invocation = new InvocationImpl<>(args, contextPropertySet, null);
			return invocable.invoke(contextPropertySet, invocation, executorService);
		} finally {
			writeLock().unlock();
		}
	}
	
	/**
	 * Both lookup and invocation context are the shadow view.
	 */
	@Override
	public Object shadowInvoke(KP key, Object... args) {
		return invoke(shadowPropertySet, key, args);
	}	
	
	@Override
	public Object shadowGet(KP key) {
		return shadowPropertySet.get(key);
	}

	@Override
	public Object shadowGet(KP key, Object defaultValue) {
		return shadowPropertySet.get(key, defaultValue);
	}

	@Override
	public <T> T shadowGet(KP key, Class<T> type) {
		return shadowPropertySet.get(key, type);
	}

	@Override
	public <T> T shadowGet(KP key, Class<T> type, T defaultValue) {
		return shadowPropertySet.get(key, type, defaultValue);
	}
	
	// ---Shadow Set---
	private PropertySet<KP> shadowPropertySet = new PropertySet<KP>() {

		@Override
		public <T> T getAdapter(Class<T> type, Context context) {
			throw new UnsupportedOperationException();
		}

		// Union of keys of the non-null shadows.
		@Override
		public Set<KP> keySet() {
			HashSet<KP> ret=new HashSet<KP>();
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					ret.addAll(ch.keySet());
				}
			}
			return ret;
		}

		// A prefixing view whose calls come back to this shadow view, so it resolves only against
		// shadows.
		@Override
		public PropertySet<KP> subset(final KP prefix) {
			return new AbstractSubSet<KP>(this, prefix) {

				@Override
				protected KP buildPath(KP prefix, KP key) {
					return AbstractPropertySet.this.buildPath(prefix, new Object[] { key });
				}				
			};
		}

		// This and the other mutators throw, so the view is read-only.
		@Override
		public void remove(KP key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void mount(KP prefix, PropertySet<KP> source) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void unmount(KP prefix) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setAll(PropertySet<KP> source) {
			throw new UnsupportedOperationException();
		}

		// The first non-null value in array order wins; a shadow returning null is passed over.
		@Override
		public Object get(KP key) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					Object ret = ch.get(key);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return null;
		}

		@Override
		public Object get(KP key, Object defaultValue) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					Object ret = ch.get(key);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return defaultValue;
		}

		@Override
		public <T> T get(KP key, Class<T> type) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					T ret = ch.get(key, type);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return null;
		}

		// Each shadow is asked without a default, so the given default is used only when every
		// shadow returns null.
		@Override
		public <T> T get(KP key, Class<T> type, T defaultValue) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					T ret = ch.get(key, type);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return defaultValue;
		}

		@Override
		public void set(KP key, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setInvocable(KP key, Invocable<PropertySet<KP>, ?, KP> invocable) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void cook(KP key, Callable<?> callable) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void cook(KP key, Callable<?> callable, long delay, TimeUnit timeUnit) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void cooking(KP key, Future<?> future) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void lazy(KP key, Callable<?> callable) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void cancel(KP key) {
			throw new UnsupportedOperationException();		
		}

		@Override
		public void cancelAll() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object invoke(KP key, Object... args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object shadowInvoke(KP key, Object... args) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Object shadowGet(KP key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object shadowGet(KP key, Object defaultValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> T shadowGet(KP key, Class<T> type) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> T shadowGet(KP key, Class<T> type, T defaultValue) {
			throw new UnsupportedOperationException();
		}
		
	};
	
}
