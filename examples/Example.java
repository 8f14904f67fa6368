/*
 * Runs three demos in turn. The first is a string property set with a subset and a typed read. The
 * second evaluates an Or of two integer predicates on three numbers. The third is a local store
 * whose deputy holds a put and a removal until commit. Fn adapts a lambda into an extractor that
 * reads only the first object, and Condition turns that extractor into a predicate. The store uses
 * an Fn to key each string by its first character.
 */
import com.draterel.common.concurrent.LocalStringPropertySet;
import com.draterel.common.concurrent.PropertySet;
import com.draterel.extract.Extractor;
import com.draterel.extract.ExtractorBase;
import com.draterel.extract.Or;
import com.draterel.extract.Predicate;
import com.draterel.store.AbstractStore;
import com.draterel.store.local.LocalStore;
import com.draterel.store.local.LocalStoreImpl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Property set, predicates and store. Run against the built classes:
 * java -cp target/classes examples/Example.java
 */
public class Example {

	/**
	 * Extractor computing a function of the first object.
	 */
	static class Fn<T, R, C> extends ExtractorBase<T, R, C> {
		final Function<T, R> f;

		Fn(Function<T, R> f) {
			// The cost is one nanosecond, and getCost multiplies it by NANOSECONDS.toNanos(1), so
			// it reports 1.
			super(1, TimeUnit.NANOSECONDS);
			this.f = f;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected R extractInternal(C context, Map<C, Map<Extractor<T, ? super R, C>, ? super R>> cache, T... obj) {
			// Only the first object is read, which matches parameterIndices {0}; an empty argument
			// array throws ArrayIndexOutOfBoundsException.
			return f.apply(obj[0]);
		}

		@Override
		public Set<Integer> parameterIndices() {
			return Collections.singleton(0);
		}

		@Override
		public boolean isContextDependent() {
			return false;
		}

		@Override
		public Extractor<T, R, C> map(int[] map) {
			// Because this is an ExtractorBase, MappedPredicate.mapPredicate and
			// ArithmeticExtractor.map call this method and get the exception.
			throw new UnsupportedOperationException();
		}
	}

	static class Condition<T, C> extends Fn<T, Boolean, C> implements Predicate<T, C> {
		Condition(Function<T, Boolean> f) {
			super(f);
		}
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		// Property set: a value, a subset and a typed read
		LocalStringPropertySet ps = new LocalStringPropertySet(null, null, null, null);
		ps.set("server/port", "8080");
		PropertySet<String> server = ps.subset("server");
		System.out.println("server/port = " + ps.get("server/port"));
		System.out.println("port in subset server = " + server.get("port"));
		// The parentheses make this Integer plus 1 an arithmetic sum; without them the 1 would be
		// appended to the string.
		System.out.println("server/port as Integer + 1 = " + (ps.get("server/port", Integer.class) + 1));

		// Or of two predicates
		Or<Integer, Object> smallOrEven = new Or<>(0, null, new Condition<Integer, Object>(i -> i < 10), new Condition<Integer, Object>(i -> i % 2 == 0));
		for (int i : new int[] { 3, 12, 15 }) {
			// 3 meets the first condition, 12 meets the second, and 15 meets neither.
			System.out.println(i + " < 10 || even: " + smallOrEven.extract(null, null, i));
		}

		// Store with a deputy
		LocalStore<String, Character> store = new LocalStoreImpl<>(new AbstractStore.Config<String, Character, LocalStore<String, Character>>(new Fn<>(s -> s.charAt(0))));
		// Fn keys "apple" by its first character, 'a'.
		store.put("apple");
		LocalStore<String, Character> deputy = store.deputy();
		deputy.put("banana");
		// 'a' is the primary key under which "apple" was put in the store.
		deputy.remove('a');
		System.out.println("before commit: store " + store.values() + ", deputy " + deputy.values());
		deputy.commit();
		System.out.println("after commit: store " + store.values());
	}

}
