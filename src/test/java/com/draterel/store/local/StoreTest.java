/*
 * Exercises LocalStoreImpl, keyed by an extractor that reads Item.id. It covers put, get, remove
 * and values; deputies that hold changes until commit, including nested deputies; live views
 * filtered by a predicate that write through to their master; and unmodifiable facades over
 * stores, deputies and views. A last test checks that LocalTrackingLock releases only what it
 * acquired itself. Each test gets a new empty store and the same three items.
 */
package com.draterel.store.local;

import static org.junit.Assert.*;

import com.draterel.extract.Extractor;
import com.draterel.extract.Fn;
import com.draterel.store.AbstractStore.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class StoreTest {

	static class Item {
		final int id;
		final String color;

		Item(int id, String color) {
			this.id = id;
			this.color = color;
		}
	}

	/**
	 * The Config's extractor supplies the primary key, here the item's id.
	 */
	private final LocalStore<Item, Integer> store = new LocalStoreImpl<>(new Config<Item, Integer, LocalStore<Item, Integer>>(new Fn<>(i -> i.id)));
	private final Item red1 = new Item(1, "red");
	private final Item blue2 = new Item(2, "blue");
	private final Item red3 = new Item(3, "red");

	@Test
	public void keepsObjectsUnderPrimaryKey() {
		store.put(red1);
		store.put(blue2);
		assertSame(red1, store.get(1));
		assertEquals(new HashSet<>(Arrays.asList(red1, blue2)), new HashSet<>(store.values()));
		Item red2 = new Item(2, "red");
		// A put with an existing key replaces the stored object.
		store.put(red2);
		assertSame(red2, store.get(2));
		store.remove(1);
		assertNull(store.get(1));
		assertEquals(Arrays.asList(red2), store.values());
	}

	@Test
	public void deputyHoldsChangesUntilCommit() {
		store.put(red1);
		LocalStore<Item, Integer> deputy = store.deputy();
		deputy.put(blue2);
		// The deputy sees its own changes layered on the master, while the master stays unchanged
		// until commit.
		deputy.remove(1);
		assertSame(red1, store.get(1));
		assertNull(store.get(2));
		assertNull(deputy.get(1));
		assertEquals(Arrays.asList(blue2), deputy.values());
		LocalStore<Item, Integer> nested = deputy.deputy();
		nested.put(red3);
		// Committing a nested deputy moves its changes into the parent deputy only.
		nested.commit();
		assertSame(red3, deputy.get(3));
		assertNull(store.get(3));
		// The parent's commit carries its own changes and those committed from the nested deputy,
		// so 1 is removed and 2 and 3 appear.
		deputy.commit();
		assertNull(store.get(1));
		assertEquals(new HashSet<>(Arrays.asList(blue2, red3)), new HashSet<>(store.values()));
	}

	@Test
	public void liveViewFollowsMaster() {
		// Created before any put, the view still follows later puts to the master.
		LocalStore<Item, Integer> reds = store.liveView(new Fn.Pred<>(i -> "red".equals(i.color)));
		store.put(red1);
		store.put(blue2);
		assertEquals(Arrays.asList(red1), reds.values());
		assertNull(reds.get(2));
		// A put through the view lands in the master.
		reds.put(red3);
		assertSame(red3, store.get(3));
		LocalStore<Item, Integer> deputy = reds.deputy();
		deputy.remove(1);
		assertEquals(Arrays.asList(red3), deputy.values());
		// The deputy's removal of 1 is not committed, so the view still holds red1 and red3.
		assertEquals(2, reds.values().size());
		try {
			reds.liveView(new Fn.Pred<>(i -> true));
			fail();
		} catch (UnsupportedOperationException e) {
			// A live view of a live view
		}
	}

	@Test
	public void extractorsWrittenForTheStoredType() {
		// Overriding with Item... makes the compiler cast the arguments to Item[].
		LocalStore<Item, Integer> typed = new LocalStoreImpl<>(new Config<>(new Fn<Item, Integer, LocalStore<Item, Integer>>(null) {
			@Override
			protected Integer extractInternal(LocalStore<Item, Integer> context, Map<LocalStore<Item, Integer>, Map<Extractor<Item, ? super Integer, LocalStore<Item, Integer>>, ? super Integer>> cache, Item... obj) {
				return obj[0].id;
			}
		}));
		typed.put(red1);
		LocalStore<Item, Integer> deputy = typed.deputy();
		deputy.put(blue2);
		deputy.commit();
		assertSame(blue2, typed.get(2));
		LocalStore<Item, Integer> blues = typed.liveView(new Fn.Pred<Item, LocalStore<Item, Integer>>(null) {
			@Override
			protected Boolean extractInternal(LocalStore<Item, Integer> context, Map<LocalStore<Item, Integer>, Map<Extractor<Item, ? super Boolean, LocalStore<Item, Integer>>, ? super Boolean>> cache, Item... obj) {
				return "blue".equals(obj[0].color);
			}
		});
		assertEquals(Arrays.asList(blue2), blues.values());
	}

	@Test
	public void facadesReadThroughAndRefuseChanges() {
		// Created before the put, the facade still reads the later value.
		LocalStore<Item, Integer> facade = store.createUnmodifiableFacade();
		store.put(red1);
		assertSame(red1, facade.get(1));
		try {
			facade.put(blue2);
			fail();
		} catch (UnsupportedOperationException e) {
			// Refused
		}
		LocalStore<Item, Integer> deputy = store.deputy();
		deputy.put(blue2);
		// A facade over a deputy reads the deputy's uncommitted change.
		assertSame(blue2, deputy.createUnmodifiableFacade().get(2));
		// A live view of a facade also refuses changes.
		LocalStore<Item, Integer> blues = facade.liveView(new Fn.Pred<>(i -> "blue".equals(i.color)));
		assertTrue(blues.values().isEmpty());
		try {
			blues.remove(1);
			fail();
		} catch (UnsupportedOperationException e) {
			// Refused
		}
	}

	@Test
	public void trackingLockReleasesOnlyWhatItHolds() {
		ReentrantLock master = new ReentrantLock();
		Lock holder = new LocalTrackingLock(master);
		// Both tracking locks wrap the same master lock, but only holder acquired it.
		Lock other = new LocalTrackingLock(master);
		holder.lock();
		try {
			other.unlock();
			fail();
		} catch (IllegalMonitorStateException e) {
			// Not held through this lock
		}
		// The refused unlock left the master held.
		assertTrue(master.isHeldByCurrentThread());
		holder.unlock();
		assertFalse(master.isLocked());
	}
}
