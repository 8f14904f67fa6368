/*
 * Supplies the factory methods that the generic store bases call to build related stores, so a
 * local store, its deputies, its read-only facades and its filtered live views all implement
 * LocalStore and can be chained. Each factory wraps the object it is called on, so a deputy of a
 * deputy or a facade over a live view is layered on that wrapper rather than on the underlying
 * store.
 */
package com.draterel.store.local;

import com.draterel.extract.Predicate;
import com.draterel.store.AbstractStore;
import com.draterel.store.DeputyStore;
import com.draterel.store.LiveView;
import com.draterel.store.UnmodifiableStore;

import java.util.concurrent.locks.ReadWriteLock;

public class LocalStoreImpl<T,PK> extends LocalStoreBase<T, PK, LocalStore<T, PK>> implements LocalStore<T, PK> {
	
	public LocalStoreImpl(Config<T, PK, LocalStore<T, PK>> config) {
		super(config);
	}
	
	/**
	 * Built from a master store and a lock; it overrides the same three factories so stores
	 * derived from a deputy keep the LocalStore type.
	 */
	protected static class LocalDeputyStore<T,PK> extends DeputyStore<T, PK, LocalStore<T, PK>> implements LocalStore<T, PK> {

		public LocalDeputyStore(AbstractStore<T, PK, LocalStore<T, PK>> master, ReadWriteLock masterLock) {
			super(master, masterLock);			
		}

		@Override
		protected LocalStore<T, PK> createDeputy() {
			// Passes this deputy as master, so nested deputies form a chain.
			return new LocalDeputyStore<>(this, createMasterLock());
		}

		@Override
		public LocalStore<T, PK> createUnmodifiableFacade() {
			return new LocalUnmodifiableStore<>(this);
		}
		
		@Override
		protected LocalStore<T, PK> createLiveView(Predicate<T, LocalStore<T, PK>> selector) {
			return new LocalLiveView<>(this, selector);
		}		

	}
	
	/**
	 * Adds no behaviour of its own; it lets the UnmodifiableStore wrapper also be typed as
	 * LocalStore.
	 */
	protected static class LocalUnmodifiableStore<T,PK> extends UnmodifiableStore<T, PK, LocalStore<T, PK>> implements LocalStore<T, PK> {

		public LocalUnmodifiableStore(LocalStore<T, PK> master) {
			super(master);
		}
		
	}
	
	protected static class LocalLiveView<T, PK> extends LiveView<T, PK, LocalStore<T, PK>> implements LocalStore<T, PK> {

		public LocalLiveView(LocalStore<T, PK> master, Predicate<T, LocalStore<T, PK>> selector) {
			super(master, selector);
		}

		/**
		 * Gives a read-only LocalStore over this filtered view.
		 */
		@Override
		public LocalStore<T, PK> createUnmodifiableFacade() {
			return new LocalUnmodifiableStore<>(this);
		}
		
	}

	@Override
	protected LocalStore<T, PK> createDeputy() {
		return new LocalDeputyStore<>(this, createMasterLock());
	}

	@Override
	public LocalStore<T, PK> createUnmodifiableFacade() {
		return new LocalUnmodifiableStore<>(this);
	}
	
	@Override
	protected LocalStore<T, PK> createLiveView(Predicate<T, LocalStore<T, PK>> selector) {
		return new LocalLiveView<>(this, selector);
	}
	
}
