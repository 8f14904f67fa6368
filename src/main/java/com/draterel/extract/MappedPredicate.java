package com.draterel.extract;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Predicate which reads parameter map[i] where the wrapped predicate reads parameter i.
 */
public class MappedPredicate<T, C> extends ExtractorBase<T, Boolean, C> implements Predicate<T, C> {

	private final Predicate<T, C> master;
	private final int[] map;

	private MappedPredicate(Predicate<T, C> master, int[] map) {
		super(master.getCost(), null);
		this.master = master;
		this.map = map;
	}

	/**
	 * An ExtractorBase maps itself; any other predicate is wrapped.
	 */
	@SuppressWarnings("unchecked")
	public static <T, C> Predicate<T, C> mapPredicate(Predicate<T, C> predicate, int[] map) {
		if (predicate instanceof ExtractorBase) {
			return (Predicate<T, C>) ((ExtractorBase<T, Boolean, C>) predicate).map(map);
		}
		return new MappedPredicate<>(predicate, map);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Boolean extractInternal(C context, Map<C, Map<Extractor<T, ? super Boolean, C>, ? super Boolean>> cache, T... obj) {
		T[] mapped = (T[]) Array.newInstance(obj.getClass().getComponentType(), map.length);
		for (int i = 0; i < map.length; ++i) {
			mapped[i] = obj[map[i]];
		}
		// The master is cached under its own identity for unmapped parameters, so no cache here.
		return master.extract(context, null, mapped);
	}

	@Override
	public Set<Integer> parameterIndices() {
		Set<Integer> ret = new TreeSet<>();
		for (int idx: master.parameterIndices()) {
			ret.add(map[idx]);
		}
		return ret;
	}

	@Override
	public boolean isContextDependent() {
		return master.isContextDependent();
	}

	@Override
	public Extractor<T, Boolean, C> map(int[] map) {
		int[] combined = new int[this.map.length];
		for (int i = 0; i < combined.length; ++i) {
			combined[i] = map[this.map[i]];
		}
		return new MappedPredicate<>(master, combined);
	}

}
