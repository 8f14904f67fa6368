/*
 * Mutable holder of an invocation's arguments, property set and context, filled by a constructor
 * or by the setters.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;

import java.util.Arrays;

public class InvocationImpl<K> implements Invocation<K>, Cloneable {
	
	private Object[] arguments;
	private PropertySet<K> propertySet;
	private Context context;
	
	public InvocationImpl() {
	}
	
	public InvocationImpl(Invocation<K> source) {
		// The argument array is copied, so setting slots in the copy leaves the source's array
		// unchanged; the property set and context are shared with the source.
		this.arguments = source.getArguments()==null ? null : Arrays.copyOf(source.getArguments(), source.getArguments().length);
		this.propertySet = source.getPropertySet();
		this.context = source.getContext();
	}

	public InvocationImpl(Object[] arguments, PropertySet<K> propertySet, Context context) {
		this.arguments = arguments;
		this.propertySet = propertySet;
		this.context = context;
	}

	@Override
	public Object[] getArguments() {
		return arguments;
	}

	@Override
	public PropertySet<K> getPropertySet() {
		return propertySet;
	}
	
	@Override
	public Context getContext() {
		return context;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		@SuppressWarnings("unchecked")
		InvocationImpl<K> ret = (InvocationImpl<K>) super.clone();
		// super.clone shares the argument array, so it is copied here; a null array stays null and
		// the other fields remain shared.
		if (arguments!=null) {
			ret.setArguments(Arrays.copyOf(arguments, arguments.length));
		}
		return ret;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	public void setPropertySet(PropertySet<K> propertySet) {
		this.propertySet = propertySet;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
}
