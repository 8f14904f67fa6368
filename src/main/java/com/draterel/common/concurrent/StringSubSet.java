package com.draterel.common.concurrent;

/**
 * Subset of a property set with string keys joined by a separator.
 */
public class StringSubSet extends AbstractSubSet<String> {

	private String separator;

	public StringSubSet(PropertySet<String> master, String prefix, String separator) {
		super(master, prefix);
		this.separator = separator;
	}

	@Override
	protected String buildPath(String path, String key) {
		return path + separator + key;
	}

}
