/*
 * Implements a string-keyed property set whose paths join elements with a separator, "/" by
 * default. Construction reads the class names listed in META-INF/services resources for Immutable,
 * and version uses that list, the Immutable annotation, a Versionable conversion or a public clone
 * to decide whether and how to copy a value. getAdapter wraps the set in a dynamic proxy that maps
 * getters and setters onto get and set and sends other calls to invoke. Sub-sets made by
 * newInstance share this set's lock and wrap each shadow as a sub-set under the key.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.Converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Property set implementation for single JVM.
 * This implementation supports method invocations using get<UC-name> interface .
 */
public class LocalStringPropertySet extends LocalAbstractPropertySet<String, String> {

	private static final String SETTER_PREFIX = "set";
	private static final int SETTER_PREFIX_LENGTH = SETTER_PREFIX.length();

	private static final String GETTER_PREFIX = "get";
	private static final int GETTER_PREFIX_LENGTH = GETTER_PREFIX.length();

	private String separator;
	private ClassLoader classLoader;
	/**
	 * Lock handed on to every sub-set created by newInstance, so a set and its sub-sets lock
	 * through the same read and write locks.
	 */
	private ReadWriteLock lock;
	/**
	 * Fully qualified names of classes that version returns as is, read from every matching
	 * resource on the class loader.
	 */
	private Set<String> immutableClasses = new HashSet<>();

	public LocalStringPropertySet(ExecutorService executorService, Converter converter, Context context, ClassLoader classLoader, PropertySet<String>... chain) {
		this(executorService, converter, context, "/", classLoader, chain);
	}
	
	public LocalStringPropertySet(ExecutorService executorService, Converter converter, Context context, String separator, ClassLoader classLoader, PropertySet<String>... chain) {		
		// A fresh ReentrantReadWriteLock is created here, so a set built through this constructor
		// shares no lock with other sets.
		this(executorService, converter, context, separator, classLoader, new ReentrantReadWriteLock(), chain);
		this.separator = separator;
		this.classLoader = classLoader==null ? getClass().getClassLoader() : classLoader;
	}

	protected LocalStringPropertySet(ExecutorService executorService, Converter converter, Context context, String separator, ClassLoader classLoader, ReadWriteLock lock, PropertySet<String>... chain) {		
		super(executorService, converter, context, chain);
		this.separator = separator;
		this.classLoader = classLoader==null ? getClass().getClassLoader() : classLoader;
		
		try {
			// getResources returns every resource of that name visible to the loader, so lists
			// from several jars are merged; each line is trimmed and added, blank lines included.
			Enumeration<URL> immutableResources = this.classLoader.getResources("META-INF/services/"+Immutable.class.getName());
			while (immutableResources.hasMoreElements()) {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(immutableResources.nextElement().openStream()))) {
					String l;
					while ((l=br.readLine())!=null) {
						immutableClasses.add(l.trim());
					}
				}
			}
		} catch (IOException e) {
			// An unreadable resource makes the constructor fail rather than run with a partial
			// list.
			throw new PropertySetException("Cannot load list of immutable classes: "+e, e);
		}
		
		this.lock = lock;
	}

	@Override
	protected String buildPath(int startIdx, Object... elements) {
		StringBuilder sb = new StringBuilder();
		for (int i = startIdx; i < elements.length; ++i) {
			if (i > startIdx) {
				sb.append(separator);
			}
			sb.append(elements[i]);
		}
		return sb.toString();
	}
	
	@Override
	protected String buildPath(String prefix, Object... elements) {
		// The separator goes before every element, so prefix "p" with ("a","b") gives "p/a/b", and
		// no elements give just "p".
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < elements.length; ++i) {
			sb.append(separator).append(elements[i]);
		}
		return sb.toString();
	}	

	@Override
	protected String buildPath(String prefix, String suffix) {
		return prefix + separator + suffix;
	}	

	@Override
	protected String[] tokenize(String path) {
		// Splits at each separator; empty segments between separators are kept but a trailing
		// empty segment is dropped: "a//b/" gives ["a", "", "b"], and "" gives an empty array.
		List<String> ret = new ArrayList<>();
		int idx = path.indexOf(separator);
		while (idx != -1) {
			ret.add(path.substring(0, idx));
			path = path.substring(idx + separator.length());
			idx = path.indexOf(separator);
		}

		if (!path.isEmpty()) {
			ret.add(path);
		}

		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public <T> T getAdapter(Class<T> targetType, Context context) {
		// Only interfaces can be proxied; for any class type the method returns null.
		if (targetType.isInterface()) {
			InvocationHandler invocationHandler = new InvocationHandler() {
				
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					// Only methods declared directly by targetType are mapped; methods of
					// superinterfaces and of Object go to the final line.
					if (method.getDeclaringClass().equals(targetType)) {
						Class<?>[] parameterTypes = method.getParameterTypes();
						Class<?> returnType = method.getReturnType();
						String pName = null;
						String name = method.getName();
						
						if (name.startsWith(GETTER_PREFIX) && name.length()>GETTER_PREFIX.length() && parameterTypes.length==0 && !void.class.equals(returnType)) {
							// Lower-cases the first letter after the prefix: getUserName reads
							// property "userName", and getX reads "x".
							String firstChar = name.substring(GETTER_PREFIX_LENGTH, GETTER_PREFIX_LENGTH+1).toLowerCase();
							pName = name.length()>GETTER_PREFIX.length()+1 ? firstChar+name.substring(GETTER_PREFIX.length()+1) : firstChar;
							Object ret = get(pName, returnType);
							// A null from get is returned unconverted; a non-null value of another
							// type goes through the converter, and a null conversion result is an
							// error.
							if (ret!=null && !returnType.isInstance(ret)) {								
								Object cRet = converter.convert(ret, returnType, context);
								if (cRet==null) {
									throw new PropertySetException("Cannot convert from "+ret+" to "+returnType);
								}
								return cRet;
							}
							return ret;
						}

						// A setter needs exactly one parameter and a void return; setUserName(v)
						// stores v under "userName".
						if (name.startsWith(SETTER_PREFIX) && name.length()>SETTER_PREFIX.length() && parameterTypes.length==1 && void.class.equals(returnType)) {
							String firstChar = name.substring(SETTER_PREFIX_LENGTH, SETTER_PREFIX_LENGTH+1).toLowerCase();
							pName = name.length()>SETTER_PREFIX.length()+1 ? firstChar+name.substring(SETTER_PREFIX.length()+1) : firstChar;
							set(pName, args[0]);
							return null;
						}
						
						// Any other method is dispatched by name to this set's invoke with the
						// call's arguments, and its result is converted like a getter's.
						Object ret = LocalStringPropertySet.this.invoke(name, args);
						if (ret!=null && !returnType.isInstance(ret)) {								
							Object cRet = converter.convert(ret, returnType, context);
							if (cRet==null) {
								throw new PropertySetException("Cannot convert from "+ret+" to "+returnType);
							}
							return cRet;
						}
						return ret;
					}
					// Object's methods are answered by this handler, for which the proxy stands.
					return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
				}				
			};
			
			@SuppressWarnings("unchecked")
			Class<T>[] classes = new Class[] { targetType };			
			// The proxy is defined in this set's class loader, which has to see targetType for
			// Proxy to accept it.
			return (T) Proxy.newProxyInstance(classLoader, classes, invocationHandler);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T> T version(T source) {
		if (source==null) {
			return source;
		}
		
		// The annotation is looked up on the runtime class, and since Immutable is not marked
		// @Inherited, a subclass of an annotated class is not matched by it.
		Class<? extends Object> sourceClass = source.getClass();
		if (immutableClasses.contains(sourceClass.getName())) {
			// Immutable, keep the original
			return source;
		}
		if (sourceClass.getAnnotation(Immutable.class) != null) {
			return source;
		}
		
		// The converter is tried first, so a type with a Versionable form is versioned by
		// createVersion even when it is also Cloneable.
		Versionable<T> v = converter.convert(source , Versionable.class, context);
		if (v!=null) {
			return v.createVersion();
		}
		if (source instanceof Cloneable) {
			try {
				// getMethod finds only a public clone, so a Cloneable class that keeps Object's
				// protected clone ends in PropertySetException.
				return (T) sourceClass.getMethod("clone").invoke(source);
			} catch (Exception e) {
				throw new PropertySetException("Cannot version "+source+" by cloning");
			}
		}
		
		// Not versionable
		return source;
	}

	/**
	 * Each call returns a new set over copies of the shadow slots; the protected constructor
	 * passes this set's lock on and reads the immutable class list again.
	 */
	@Override
	protected AbstractPropertySet<String, String> newInstance(String key) {
		PropertySet<String>[] subChain = Arrays.copyOf(shadows, shadows.length);
		for (int i=0; i<subChain.length; ++i) {
			// Each non-null shadow is wrapped in a StringSubSet for key at the same position; null
			// shadows stay null.
			subChain[i] = shadows[i]==null ? null : new StringSubSet(shadows[i], key, separator);
		}
		return new LocalStringPropertySet(executorService, converter, context, separator, classLoader, lock, subChain);
	}

	@Override
	public Lock readLock() {
		return lock.readLock();
	}

	@Override
	public Lock writeLock() {
		return lock.writeLock();
	}
}
