package com.draterel.store;

import com.draterel.extract.Extractor;
import com.draterel.extract.Predicate;

import java.lang.reflect.Array;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Super class of stores which compute primary keys from their config.
 */
public abstract class AbstractStore<T, PK, S extends Store<T, PK, S>> implements Store<T, PK, S> {

	public static class Config<T, PK, S extends Store<T, PK, S>> {

		private Extractor<T, PK, S> primaryKeyExtractor;

		/**
		 * @param primaryKeyExtractor Extracts the primary key of an object, with the store as context.
		 */
		public Config(Extractor<T, PK, S> primaryKeyExtractor) {
			this.primaryKeyExtractor = primaryKeyExtractor;
		}

		public Extractor<T, PK, S> getPrimaryKeyExtractor() {
			return primaryKeyExtractor;
		}
	}

	protected Config<T, PK, S> config;

	protected AbstractStore(Config<T, PK, S> config) {
		this.config = config;
	}

	@SuppressWarnings("unchecked")
	protected PK primaryKey(T value) {
		return config.getPrimaryKeyExtractor().extract((S) this, null, arguments(value));
	}

	/**
	 * @return The value in an array of its own class, which an extractor written for that class can take.
	 */
	@SuppressWarnings("unchecked")
	static <T> T[] arguments(T value) {
		T[] ret = (T[]) Array.newInstance(value.getClass(), 1);
		ret[0] = value;
		return ret;
	}

	protected abstract S createDeputy();

	protected abstract S createLiveView(Predicate<T, S> selector);

	/**
	 * @return Lock of this store for a deputy to read and commit under.
	 */
	protected abstract ReadWriteLock createMasterLock();

	@Override
	public S deputy() {
		return createDeputy();
	}

	@Override
	public S liveView(Predicate<T, S> selector) {
		return createLiveView(selector);
	}

}
