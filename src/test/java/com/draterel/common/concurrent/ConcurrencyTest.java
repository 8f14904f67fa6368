/*
 * Exercises the concurrency helpers under JUnit. One part is LocalSynapse, which expands iterator
 * arguments into every combination, converts them to the invocable's parameter types and runs it
 * at once, after a delay or repeatedly. The others are a tracking executor whose join also waits
 * for tasks submitted from inside its own tasks, and a counter that joins counted runnables. The
 * synapse and combinations helpers pair a fixed invocable with an invocation holding two iterator
 * arguments and a property set containing "p/x". Every test shares one two-thread scheduled pool,
 * which the @After method shuts down.
 */
package com.draterel.common.concurrent;

import static org.junit.Assert.*;

import com.draterel.convert.ConversionException;
import com.draterel.convert.ConvertingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class ConcurrencyTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own pool.
	 */
	private ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);

	@After
	public void shutdown() {
		pool.shutdownNow();
	}

	/**
	 * Copies the result into a List so that assertEquals compares it by content and order with the
	 * expected list.
	 */
	private static List<Object> list(Iterable<?> values) {
		List<Object> ret = new ArrayList<>();
		for (Object value: values) {
			ret.add(value);
		}
		return ret;
	}

	private static LocalSynapse<Object, String> synapse(long delay, long period, TimeUnit timeUnit) {
		// The trailing "p" matches the prefix of the "p/x" key in combinations(), so the invocable
		// finds "x". With arguments "1" and 3, the declared Integer and String parameter types
		// turn them into 1 and "3", giving 1 * 10 + "3" + "!" = "103!".
		LocalSynapse<Object, String> ret = new LocalSynapse<>(false, null, ConvertingService.CONVERTER, null, delay, period, timeUnit, true, "p");
		// Reads the prefixed subset of the invocation's property set.
		ret.setInvocable(PropertySetTest.<Object, String> invocable(
				i -> (Integer) i.getArguments()[0] * 10 + (String) i.getArguments()[1] + i.getPropertySet().get("x"), Integer.class, String.class));
		return ret;
	}

	/**
	 * Two iterators of two values each give 2 × 2 = 4 invocations; the expected list shows the
	 * first argument varying slowest.
	 */
	private static Invocation<String> combinations() {
		LocalStringPropertySet ps = new LocalStringPropertySet(null, null, null, null);
		ps.set("p/x", "!");
		return new InvocationImpl<>(new Object[] {
				new ArgumentIteratorAdapter<>(Arrays.asList("1", "2").iterator()),
				new ArgumentIteratorAdapter<>(Arrays.asList(3, 4).iterator()) }, ps, null);
	}

	@Test
	public void synapseExpandsConvertsAndSchedules() throws Exception {
		List<Object> expected = Arrays.<Object> asList("103!", "104!", "203!", "204!");
		// With a null executor, invoke still returns a Future whose get yields all four results.
		assertEquals(expected, list(synapse(0, 0, null).invoke(null, combinations(), null).get()));
		long start = System.nanoTime();
		Future<Iterable<String>> delayed = synapse(100, 0, TimeUnit.MILLISECONDS).invoke(null, combinations(), pool);
		assertEquals(expected, list(delayed.get()));
		// The elapsed time proves that the 100 ms delay passed before the results were produced.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
		ExecutorService plain = Executors.newSingleThreadExecutor();
		try {
			// A plain executor that cannot schedule is accepted when delay and period are both
			// zero.
			assertEquals(expected, list(synapse(0, 0, null).invoke(null, combinations(), plain).get()));
		} finally {
			plain.shutdown();
		}
		try {
			// "x" cannot be converted to Integer, and the failure comes out of get() as the cause
			// of an ExecutionException, not from invoke itself.
			synapse(0, 0, null).invoke(null, new InvocationImpl<String>(new Object[] { "x", "y" }, null, null), null).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof ConversionException);
		}
	}

	@Test
	public void synapseRepeatsUntilCancelled() throws Exception {
		final CountDownLatch runs = new CountDownLatch(3);
		// A period of 10 ms makes the invocable repeat, with no converter and no prefix.
		LocalSynapse<Object, Object> synapse = new LocalSynapse<>(false, null, null, null, 0, 10, TimeUnit.MILLISECONDS, false, null);
		synapse.setInvocable(PropertySetTest.invocable(i -> {
			runs.countDown();
			return null;
		}));
		Future<Iterable<Object>> future = synapse.invoke(null, new InvocationImpl<String>(new Object[0], null, null), pool);
		// Waiting for three countdowns proves the call repeated; the five-second bound turns a
		// hang into a failed assertion.
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		assertTrue(future.cancel(false));
		try {
			// A repeating synapse needs a scheduled executor, and invoke rejects a plain one at
			// once.
			synapse.invoke(null, new InvocationImpl<String>(new Object[0], null, null), Executors.newSingleThreadExecutor());
			fail();
		} catch (InvocationException e) {
			// A plain executor cannot repeat
		}
	}

	@Test
	public void trackingExecutorJoinsNestedTasks() throws Exception {
		final LocalTrackingExecutorService tracking = new LocalTrackingExecutorService(pool, true, "test");
		final AtomicInteger done = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The outer task blocks on release, so the service still has unfinished work when the
		// timed join runs.
		tracking.execute(() -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				return;
			}
			for (int i = 0; i < 3; ++i) {
				tracking.execute(() -> done.incrementAndGet());
			}
			done.incrementAndGet();
		});
		started.await();
		// The timed join gives false because the outer task has not finished.
		assertFalse(tracking.join(30));
		release.countDown();
		// The untimed join also waits for the three tasks the outer task submitted, so done
		// reaches 3 + 1 = 4.
		tracking.join();
		assertEquals(4, done.get());
		try {
			tracking.execute(() -> done.incrementAndGet());
			fail();
		} catch (IllegalStateException e) {
			// One-off service after its join
		}
	}

	@Test
	public void countedRunnablesAreJoined() throws InterruptedException {
		CountedRunnable.Counter counter = new CountedRunnable.Counter();
		final AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < 3; ++i) {
			// Each runnable registers with the shared counter and runs 20 ms later; join returns
			// only after all three have run, as the count of 3 shows.
			pool.schedule(new CountedRunnable(counter, () -> done.incrementAndGet()), 20, TimeUnit.MILLISECONDS);
		}
		counter.join();
		assertEquals(3, done.get());
	}
}
