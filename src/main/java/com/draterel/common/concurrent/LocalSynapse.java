/*
 * Drives an Invocable: collect scans the arguments, then either expands ArgumentIterator slots
 * recursively through _invoke into one call per combination, converts mismatched arguments once,
 * or passes the invocation through. When not async and given an executor, the whole collection
 * runs as an executor task, optionally delayed or repeated on a ScheduledExecutorService;
 * otherwise it runs on the caller's thread and any exception is kept in a completed Future.
 * setInvocable must be called before invoke, since collect relies on the cached invocable and
 * parameter types.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.ConversionException;
import com.draterel.convert.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Adapts an Invocable. ArgumentIterator arguments expand into one invocation per combination of
 * values, and the results are collected into an already completed Future, or, for a synapse that
 * is not async and is given an executor, into the executor's Future.
 */
public class LocalSynapse<C,R> implements Synapse<C,R,String> {	
	
	/**
	 * Together with period and timeUnit this selects scheduling: a null timeUnit, or delay and
	 * period both zero or less, means run at once.
	 */
	private long delay;
	private long period;
	private TimeUnit timeUnit;
	private Invocable<C,R,String> invocable;
	private ClassLoader classLoader;
	private Class<?>[] parameterTypes;
	/**
	 * When true, invoke never hands the work to the executor and runs collect on the calling
	 * thread.
	 */
	private boolean async;
	/**
	 * When true, the invocation's property set, or a new empty one if it has none, is wrapped in a
	 * LocalStringPropertySet chained to it.
	 */
	private boolean chainPropertySet;
	/**
	 * Subset path the invocation's property set is narrowed to before any chaining.
	 */
	private String psPrefix;
	private Converter converter;
	private Context context;

	

	public LocalSynapse(
			boolean async,
			ClassLoader classLoader,
			Converter converter, 
			Context context,
			long delay,
			long period, 
			TimeUnit timeUnit, 
			
			boolean chainPropertySet,
			String psPrefix) {
		
		this.async = async;
		this.classLoader = classLoader;
		if (this.classLoader==null) {
			this.classLoader = getClass().getClassLoader();
		}
		this.delay = delay;
		this.period = period;
		this.timeUnit = timeUnit;
		this.chainPropertySet = chainPropertySet;
		this.psPrefix = psPrefix;
		this.converter = converter;
		this.context = context;
	}

	@Override
	public void setInvocable(Invocable<C, R, String> invocable) {
		this.invocable = invocable;
		// Parameter types are cached once; collect, _invoke and convert index them by argument
		// position.
		this.parameterTypes = invocable.getParameterTypes();
	}

	@Override
	public Future<Iterable<R>> invoke(C ctx, final Invocation<String> invocation, ExecutorService executorService) {
		if (!async && executorService!=null) {
			// The executor's Future gives the results collected on it.
			Callable<Iterable<R>> call = () -> {
				Collection<R> ret = new ArrayList<>();
				collect(ctx, invocation, executorService, ret);
				return ret;
			};
			// Example: delay 0 and period 0 submit at once even with a timeUnit set; delay 5 in
			// SECONDS with period 0 needs a scheduler and runs once after five seconds.
			if (timeUnit==null || (delay<=0 && period<=0)) {
				return executorService.submit(call);
			}
			if (!(executorService instanceof ScheduledExecutorService)) {
				throw new InvocationException("Cannot schedule invocations - executor service is not a ScheduledExecutorService");
			}
			
			ScheduledExecutorService scheduler = (ScheduledExecutorService) executorService;
			if (period>0) {
				// Repeats until the returned Future is cancelled or a run fails. The results of each
				// run are dropped.
				@SuppressWarnings("unchecked")
				Future<Iterable<R>> ret = (Future<Iterable<R>>) scheduler.scheduleAtFixedRate(() -> collect(ctx, invocation, executorService, new ArrayList<R>()), delay, period, timeUnit);
				return ret;
			}
			return scheduler.schedule(call, delay, timeUnit);
		} else {
			// Here collect runs on the caller's thread, so a delay or period cannot be honoured
			// and is refused.
			if (timeUnit!=null && (delay>0 || period>0)) {
				throw new InvocationException("Cannot schedule invocations");
			}
			
			// ret is filled before the Future is created, so the Future is already done when
			// returned.
			final Collection<R> ret = new ArrayList<>();
			try {
				collect(ctx, invocation, executorService, ret);
				
				// cancel always reports false and get ignores the timeout, since the work has
				// already finished.
				return new Future<Iterable<R>>() {

					@Override
					public boolean cancel(boolean mayInterruptIfRunning) {
						return false;
					}

					@Override
					public boolean isCancelled() {
						return false;
					}

					@Override
					public boolean isDone() {
						return true;
					}

					@Override
					public Iterable<R> get() {
						return ret;
					}

					@Override
					public Iterable<R> get(long timeout, TimeUnit unit) {
						return ret;
					}
				};
			} catch (Exception e) {
				// Any Exception from collect, including conversion failures, reaches the caller
				// through get as an ExecutionException rather than being thrown from invoke.
				return new Future<Iterable<R>>() {

					@Override
					public boolean cancel(boolean mayInterruptIfRunning) {
						return false;
					}

					@Override
					public boolean isCancelled() {
						return false;
					}

					@Override
					public boolean isDone() {
						return true;
					}

					@Override
					public Iterable<R> get() throws ExecutionException {
						throw new ExecutionException(e);
					}

					@Override
					public Iterable<R> get(long timeout, TimeUnit unit) throws ExecutionException {
						throw new ExecutionException(e);
					}
				};
			}
		}		
	}

	/**
	 * Invokes the invocable and adds the results to the collector.
	 */
	private void collect(C ctx, Invocation<String> invocation, ExecutorService executorService, Collection<R> ret) {
		// One pass chooses the path: the first ArgumentIterator stops the scan, because _invoke
		// then converts every slot itself; otherwise any non-null argument that is not an instance
		// of its parameter type marks conversion.
		boolean hasArgumentIterators = false;
		boolean needsConversion = false;
		int idx = 0;
		// getArguments is dereferenced directly, so an invocation with a null argument array fails
		// here.
		for (Object arg: invocation.getArguments()) {				
			if (arg instanceof ArgumentIterator) {
				hasArgumentIterators = true;
				break;
			}
			
			if (arg!=null && !parameterTypes[idx].isInstance(arg)) {
				needsConversion = true;
			}
			++idx;
		}
		
		if (hasArgumentIterators) {					
			// The array is copied because _invoke overwrites slots in place, which would otherwise
			// change the caller's arguments.
			Object[] args = Arrays.copyOf(invocation.getArguments(), invocation.getArguments().length);
			_invoke(ctx, invocation, executorService, args, 0, ret);
		} else if (needsConversion) {					
			Object[] args = Arrays.copyOf(invocation.getArguments(), invocation.getArguments().length);
			for (int i=0; i<args.length; ++i) {						
				args[i] = convert(args[i], i);
			}
			// Only a converted or expanded call gets a new InvocationImpl with a prepared property
			// set; the pass-through branch below hands over the original invocation, property set
			// included.
			InvocationImpl<String> iv = new InvocationImpl<>(invocation);
			iv.setArguments(args);
			iv.setPropertySet(preparePropertySet(executorService, invocation.getPropertySet()));
			ret.add(invocable.invoke(ctx, iv, executorService));					
		} else {
			ret.add(invocable.invoke(ctx, invocation, executorService));
		}
	}

	/**
	 * Example: with psPrefix "db" and chaining on, the result is a new LocalStringPropertySet
	 * chained to propertySet.subset("db"); without chaining it is that subset; with no property
	 * set and no chaining it is null.
	 */
	private PropertySet<String> preparePropertySet(ExecutorService executorService, PropertySet<String> propertySet) {
		if (propertySet==null) {
			if (chainPropertySet) {
				// Each call creates a new set, so each combination produced by _invoke gets its
				// own.
				return new LocalStringPropertySet(executorService, converter, context, classLoader);
			}
			return null;
		}
		
		if (psPrefix!=null) {
			if (chainPropertySet) {
				return new LocalStringPropertySet(executorService, converter, context, classLoader, propertySet.subset(psPrefix));
			}
			return propertySet.subset(psPrefix);
		}
		
		if (chainPropertySet) {
			return new LocalStringPropertySet(executorService, converter, context, classLoader, propertySet);
		}
		
		return propertySet;
	}

	/**
	 * Walks the slots left to right, recursing once per slot; at an ArgumentIterator it recurses
	 * once per value, so iterators of 2 and 3 values give 6 calls, with the later iterator varying
	 * fastest.
	 */
	private void _invoke(C ctx, Invocation<String> invocation, ExecutorService executorService, Object[] args, int idx, Collection<R> collector) {
		if (idx == args.length) {
			InvocationImpl<String> iv = new InvocationImpl<>(invocation);
			// setArguments stores the shared args array without copying, and later combinations
			// overwrite its slots.
			iv.setArguments(args);
			iv.setPropertySet(preparePropertySet(executorService, invocation.getPropertySet()));
			collector.add(invocable.invoke(ctx, iv, executorService));
		} else if (args[idx] instanceof ArgumentIterator) {
			@SuppressWarnings("unchecked")
			ArgumentIterator<Object> ai = (ArgumentIterator<Object>) args[idx];
			// The values are recorded as the iterator is consumed, since it can be walked only
			// once.
			List<Object> values = new ArrayList<>();
			while (ai.hasNext()) {
				Object value = ai.next();
				values.add(value);
				// Each value is converted for its own slot before recursing.
				args[idx] = convert(value, idx);
				_invoke(ctx, invocation, executorService, args, idx+1, collector);
			}
			// The slot is put back over the same values, which the next value of an earlier
			// argument iterates again.
			args[idx] = new ArgumentIteratorAdapter<>(values.iterator());
		} else {
			// Once converted, the slot holds an instance of its type, so later passes from an
			// earlier iterator leave it as it is.
			if (args[idx]!=null && !parameterTypes[idx].isInstance(args[idx])) {
				args[idx] = convert(args[idx], idx);
			}
			_invoke(ctx, invocation, executorService, args, idx+1, collector);					
		}		
	}

	private Object convert(Object arg, int idx) {
		// null and instances of the parameter type pass unchanged; a null from the converter means
		// no conversion exists and ends in ConversionException.
		if (arg!=null && !parameterTypes[idx].isInstance(arg)) {
			Object ret = converter.convert(arg, parameterTypes[idx], context);
			if (ret==null) {
				throw new ConversionException("Cannot convert "+arg+" to "+parameterTypes[idx]);
			}
			return ret;
		}
		return arg;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Class<Future<Iterable<R>>> getReturnType() {
		// The raw Future class is cast to the generic type, since class literals carry no type
		// arguments.
		return (Class) Future.class;
	}

	@Override
	public Class<?>[] getParameterTypes() {
		// Read from the invocable on each call, unlike the cached parameterTypes used for
		// conversion.
		return invocable.getParameterTypes();
	}
	
}
