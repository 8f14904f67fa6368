/*
 * Exercises LocalStringPropertySet: slash-separated keys and subsets, mounting other sets, shadow
 * sets that answer missing keys, typed reads with conversion and interface adapters, cooked values
 * computed lazily or on an executor, invocables stored under keys, and versioning of values. The
 * static invocable helper turns a lambda over the Invocation into an Invocable with given
 * parameter types, and ConcurrencyTest uses it too. Each test starts from the empty set in the ps
 * field, and JUnit creates a new one per test.
 */
package com.draterel.common.concurrent;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.junit.Test;

public class PropertySetTest {

	private LocalStringPropertySet ps = new LocalStringPropertySet(null, null, null, null);

	/**
	 * getReturnType is null, and the parameter types are what the set uses to convert and count
	 * arguments; in invocables() they turn "42" into 42 and reject two arguments.
	 */
	static <C, R> Invocable<C, R, String> invocable(final Function<Invocation<String>, R> f, final Class<?>... parameterTypes) {
		return new Invocable<C, R, String>() {
			@Override
			public R invoke(C ctx, Invocation<String> invocation, ExecutorService executorService) {
				return f.apply(invocation);
			}

			@Override
			public Class<R> getReturnType() {
				return null;
			}

			@Override
			public Class<?>[] getParameterTypes() {
				return parameterTypes;
			}
		};
	}

	/**
	 * Adapter target for ps.get("srv", Server.class): getPort reads "srv/port" as an int, setHost
	 * writes "srv/host", and greet calls the invocable at "srv/greet".
	 */
	public interface Server {
		int getPort();
		void setHost(String host);
		String greet(String name);
	}

	/**
	 * Makes clone public, so versioning a Copyable returns a copy.
	 */
	public static class Copyable implements Cloneable {
		@Override
		public Copyable clone() throws CloneNotSupportedException {
			return (Copyable) super.clone();
		}
	}

	/**
	 * The annotation marks the class immutable, so version returns the same instance.
	 */
	@Immutable
	public static class Frozen extends Copyable {
	}

	/**
	 * Listed in META-INF/services/com.draterel.common.concurrent.Immutable.
	 */
	public static class Listed extends Copyable {
	}

	/**
	 * Versioning a Versionable goes through createVersion, which here always returns a new Doc.
	 */
	public static class Doc implements Versionable<Doc> {
		@Override
		public Doc createVersion() {
			return new Doc();
		}
	}

	@Test
	public void hierarchicalValues() {
		ps.set("a/b/c", 1);
		ps.set("a/d", 2);
		assertEquals(1, ps.get("a/b/c"));
		// Keys split on "/", so a subset of "a/b" sees "a/b/c" as "c".
		assertEquals(1, ps.subset("a/b").get("c"));
		ps.subset("a").set("e", 3);
		// keySet lists full paths, including "a/e", which was written through a subset.
		assertEquals(new HashSet<>(Arrays.asList("a/b/c", "a/d", "a/e")), ps.keySet());
		ps.remove("a/d");
		assertNull(ps.get("a/d"));
		ps.clear();
		assertTrue(ps.keySet().isEmpty());
	}

	@Test
	public void mounts() {
		LocalStringPropertySet other = new LocalStringPropertySet(null, null, null, null);
		other.set("x", "1");
		ps.mount("m/n", other);
		assertEquals("1", ps.get("m/n/x"));
		// A write below the mount point lands in the mounted set under the relative key, so
		// "m/n/y" becomes "y" in other.
		ps.set("m/n/y", 2);
		assertEquals(2, other.get("y"));
		assertTrue(ps.keySet().contains("m/n/y"));
		ps.unmount("m/n");
		assertNull(ps.get("m/n/x"));
	}

	@Test
	public void shadowsAnswerMissingKeys() {
		LocalStringPropertySet shadow = new LocalStringPropertySet(null, null, null, null);
		shadow.set("k", "v");
		shadow.set("a/b", "s");
		// The fifth constructor argument is the shadow set consulted for missing keys.
		LocalStringPropertySet set = new LocalStringPropertySet(null, null, null, null, shadow);
		assertEquals("v", set.get("k"));
		assertEquals("s", set.subset("a").get("b"));
		shadow.set("k", "w");
		// The first read kept "v" in this set, so the shadow's later "w" is seen only through
		// shadowGet.
		assertEquals("v", set.get("k"));
		assertEquals("w", set.shadowGet("k"));
		set.clear();
		// After clear, "k" reads as null even though the shadow still holds "w".
		assertNull(set.get("k"));
		assertNull(set.subset("c").get("d"));
	}

	@Test
	public void typedReadsAndAdapter() {
		ps.set("n", "42");
		assertEquals(Integer.valueOf(42), ps.get("n", Integer.class));
		assertEquals(Integer.valueOf(7), ps.get("missing", Integer.class, 7));
		ps.set("d", 2.5);
		// A double read as Integer is truncated, so 2.5 becomes 2.
		assertEquals(Integer.valueOf(2), ps.get("d", Integer.class));
		assertEquals("2.5", ps.get("d", String.class));
		ps.set("b", "true");
		assertTrue(ps.get("b", boolean.class));
		ps.set("s", "x");
		try {
			// A value that cannot be converted fails with PropertySetException.
			ps.get("s", Integer.class);
			fail();
		} catch (PropertySetException e) {
			// Not a number
		}
		ps.set("srv/port", "8080");
		ps.setInvocable("srv/greet", invocable(i -> "hi " + i.getArguments()[0], String.class));
		Server server = ps.get("srv", Server.class);
		assertEquals(8080, server.getPort());
		server.setHost("h");
		assertEquals("h", ps.get("srv/host"));
		assertEquals("hi bob", server.greet("bob"));
		// toString and equals on the adapter work without any matching key.
		assertNotNull(server.toString());
		assertEquals(server, server);
	}

	@Test
	public void cookedValues() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		ps.cook("lazy", () -> calls.incrementAndGet());
		assertEquals(0, calls.get());
		// The callable first runs on this read, and the second read returning 1 shows its result
		// was kept rather than computed again.
		assertEquals(1, ps.get("lazy"));
		assertEquals(1, ps.get("lazy"));
		ps.cooking("f", java.util.concurrent.CompletableFuture.completedFuture(3));
		assertEquals(3, ps.get("f"));

		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			LocalStringPropertySet cooked = new LocalStringPropertySet(executor, null, null, null);
			cooked.cook("now", () -> Thread.currentThread());
			// With an executor, an undelayed cook runs the callable on the executor's thread, not
			// on the reader's.
			assertNotSame(Thread.currentThread(), cooked.get("now"));
			// Cancelled before the delay has passed, the callable runs on the reading thread.
			cooked.cook("later", () -> Thread.currentThread(), 1, TimeUnit.HOURS);
			cooked.cook("a/later", () -> Thread.currentThread(), 1, TimeUnit.HOURS);
			cooked.cancel("later");
			assertSame(Thread.currentThread(), cooked.get("later"));
			// cancelAll also reaches the nested key "a/later".
			cooked.cancelAll();
			assertSame(Thread.currentThread(), cooked.get("a/later"));
			// Cooked under a mount, which has no executor, so it runs once, on the read.
			cooked.mount("m", new LocalStringPropertySet(null, null, null, null));
			cooked.cook("m/x", () -> calls.incrementAndGet());
			// Waiting on the single-thread executor lets anything queued before run, so the value
			// 2 proves the callable ran exactly once (calls went from 1 to 2).
			executor.submit(() -> null).get();
			assertEquals(2, cooked.get("m/x"));
		} finally {
			executor.shutdownNow();
		}

		// A value set between the read of a cooked value and its store is kept.
		final AtomicBoolean between = new AtomicBoolean();
		// The one-element array lets the anonymous lock refer to the set that is still being
		// built.
		final LocalStringPropertySet[] raced = { null };
		raced[0] = new LocalStringPropertySet(null, null, null, "/", null, new ReentrantReadWriteLock() {
			private final ReadLock read = new ReadLock(this) {
				@Override
				public void unlock() {
					super.unlock();
					// Right after the first read releases its read lock, "k" is set to "new" once,
					// between computing the cooked value and storing it.
					if (between.getAndSet(false)) {
						raced[0].set("k", "new");
					}
				}
			};

			@Override
			public ReadLock readLock() {
				return read;
			}
		});
		raced[0].cook("k", () -> "old");
		between.set(true);
		assertEquals("old", raced[0].get("k"));
		// Storing "old" did not overwrite the value set in between.
		assertEquals("new", raced[0].get("k"));
	}

	@Test
	public void invocables() {
		ps.setInvocable("twice", invocable(i -> (Integer) i.getArguments()[0] * 2, Integer.class));
		// The Integer parameter type converts "42" before the call, so the result is 42 × 2 = 84.
		assertEquals(84, ps.invoke("twice", "42"));
		try {
			ps.invoke("twice", 1, 2);
			fail();
		} catch (PropertySetException e) {
			// Wrong number of arguments
		}
		final AtomicInteger calls = new AtomicInteger();
		ps.setInvocable("count", invocable(i -> calls.incrementAndGet()));
		// A parameterless invocable runs on every get, so reads give 1 and then 2.
		assertEquals(1, ps.get("count"));
		assertEquals(2, ps.get("count"));
		LocalStringPropertySet set = new LocalStringPropertySet(null, null, null, null, ps);
		// shadowInvoke calls the invocable held by the shadow ps, so 2 × 2 = 4.
		assertEquals(4, set.shadowInvoke("twice", 2));
	}

	@Test
	public void versioning() {
		Frozen frozen = new Frozen();
		assertSame(frozen, ps.version(frozen));
		Listed listed = new Listed();
		assertSame(listed, ps.version(listed));
		Copyable copyable = new Copyable();
		Object copy = ps.version(copyable);
		assertTrue(copy instanceof Copyable && copy != copyable);
		Doc doc = new Doc();
		assertNotSame(doc, ps.version(doc));
		Object plain = new Object();
		// A value with none of these traits comes back as it is.
		assertSame(plain, ps.version(plain));
	}
}
