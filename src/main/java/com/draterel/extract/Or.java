/*
 * Represents a logical OR over a list of predicates, which extractInternal checks in list order
 * until one yields true. The constructors and map fill the list through addPart, which flattens
 * nested Or parts into one level. compareTo checks each part against True to spot a result that is
 * always true or always false, and normalize builds on that to drop parts subsumed by others.
 * remove and add build new instances, so an existing Or keeps its parts.
 */
package com.draterel.extract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Disjunction ("||") of multiple predicates. If any of the parts evaluates to true then the total result is true,
 * otherwise it's false.
 *
 * @param <T> Type of extracted objects.
 * @param <C> Type of context parameter.
 */
public class Or<T, C> extends ExtractorBase<T, Boolean, C> implements CompositePredicate<T, List<Predicate<T, C>>, C, Or<T, C>>, Serializable {
    /**
     * Parts in evaluation order, already flattened when filled through addPart; a clone gets its
     * own copy of this list.
     */
    private List<Predicate<T, C>> parts = new ArrayList<>();

    public Or(double initialCost, TimeUnit costUnit) {
        super(initialCost, costUnit);
    }

    /**
     * Each given part goes through addPart, so nested Or arguments are spread into this one's
     * list.
     */
    public Or(double initialCost, TimeUnit costUnit, Predicate<T, C>... parts) {
        super(initialCost, costUnit);
        for (Predicate<T, C> part: parts) {
            addPart(part);
        }
    }

    /**
     * Same flattening as the varargs constructor, for any Iterable source.
     */
    public Or(double initialCost, TimeUnit costUnit, Iterable<Predicate<T, C>> parts) {
        super(initialCost, costUnit);
        for (Predicate<T, C> part: parts) {
            addPart(part);
        }
    }

    /**
     * Recurses into nested Or parts, so Or(a, Or(b, c)) ends up with parts [a, b, c] rather than
     * [a, Or(b, c)].
     */
    private void addPart(Predicate<T, C> part) {
        if (part instanceof Or) {
            for (Predicate<T, C> pp: ((Or<T, C>) part).getParts()) {
                addPart(pp);
            }
        } else {
            parts.add(part);
        }
    }

    @Override
    public List<Predicate<T, C>> getParts() {
        // Callers get a read-only view; changes go through add or remove, which return new
        // predicates.
        return Collections.unmodifiableList(parts);
    }

    @SuppressWarnings("null")
    @Override
    public ComparisonResult compareTo(Extractor<T, Boolean, C> otherPredicate) {
        // An empty disjunction is treated as False here and in normalize(), as extractInternal
        // returns false for it.
        if (getParts().isEmpty()) {
            return False.<T, C> getInstance().compareTo(otherPredicate);
        }

        // Lists compare element by element in order, so [a, b] against [b, a] is not caught here
        // and falls through to the checks below.
        if (otherPredicate instanceof Or && parts.equals(((Or<?, ?>) otherPredicate).parts)) {
            return ComparisonResult.EQUAL_NM;
        }

        // isTrue becomes true once any part equals True; isFalse stays true only if every part is
        // the opposite of True.
        boolean isTrue = false;
        boolean isFalse = true;
        for (Predicate<T, C> part: getParts()) {
            ComparisonResult pcr = part.compareTo(True.<T, C> getInstance());
            if (pcr.getType().equals(ComparisonResult.Type.EQUAL)) {
                isTrue = true;
                isFalse = false;
                break;
            }
            if (!pcr.getType().equals(ComparisonResult.Type.OPPOSITE)) {
                isFalse = false;
            }
        }
        if (isTrue) {
            // One always-true part makes the whole disjunction always true, so the answer is how
            // True relates to otherPredicate, taken from its side.
            return otherPredicate.compareTo(True.<T, C> getInstance());
        }

        if (isFalse) {
            return otherPredicate.compareTo(False.<T, C> getInstance());
        }

        // A single-part Or behaves like that part, so its comparison is used directly.
        if (getParts().size() == 1) {
            return getParts().iterator().next().compareTo(otherPredicate);
        }

        // If any definite part equals or is looser than otherPredicate, the whole disjunction,
        // which accepts at least what that part accepts, is looser too.
        for (Predicate<T, C> part: getParts()) {
            ComparisonResult pcr = part.compareTo(otherPredicate);
            if (pcr.isOneToOneMapping()) {
                switch(pcr.getType()) {
                case EQUAL:
                case LESS_RESTRICTIVE:
                    // This -> otherPredicate <- part -> True
                    return ComparisonResult.LESS_RESTRICTIVE_NM;

                default:
                }
            }
        }

        // No part gave a definite answer, so the base class comparison decides.
        return super.compareTo(otherPredicate);
    }

    @SuppressWarnings("null")
    @Override
    protected Boolean extractInternal(C context, Map<C, Map<Extractor<T, ?super Boolean, C>, ?super Boolean>> cache, T... obj) {
        // Short-circuits on the first true part, so later parts are not extracted; an empty list
        // returns false.
        for (Predicate<T, C> part: parts) {
            if (part.extract(context, cache, obj)) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("null")
    @Override
    public Set<Integer> parameterIndices() {
        // TreeSet gives the union of all parts' indices in ascending order, with duplicates
        // merged.
        Set<Integer> ret = new TreeSet<>();
        for (Predicate<T, C> part: parts) {
            ret.addAll(part.parameterIndices());
        }
        return ret;
    }

    @Override
    public Predicate<T, C> remove(Predicate<T, C> part) {
        // Returns this same instance when the part is absent, so callers can compare identity to
        // detect no change.
        if (!parts.contains(part)) {
            return this;
        }
        try {
            // The clone has its own list, so removing from it leaves this Or untouched;
            // List.remove drops only the first equal entry.
            @SuppressWarnings("unchecked")
            Or<T, C> ret = (Or<T, C>) clone();
            ret.parts.remove(part);
            // A single remaining part is returned by itself; removing the only part leaves an
            // empty Or, which extracts false.
            return ret.parts.size()==1 ? ret.parts.get(0) : ret;
        } catch (CloneNotSupportedException e) {
            throw new ExtractorException(e);
        }
    }

    @SuppressWarnings({ "null", "unchecked" })
    @Override
    public Predicate<T, C> normalize() {
        // Matches extractInternal, where an empty disjunction yields false.
        if (getParts().isEmpty()) {
            return False.<T, C> getInstance();
        }

        if (getParts().size()==1) {
            Predicate<T, C> ret = getParts().get(0);
            if (ret instanceof CompositePredicate) {
                ((CompositePredicate<?, ?, ?, ?>) ret).normalize();
            }
            return ret;
        }

        // With two or more parts, compareTo applies the per-part True check, so any always-true
        // part collapses the whole to True and all always-false parts collapse it to False.
        ComparisonResult cr = compareTo(True.<T, C> getInstance());
        if (cr.getType().equals(ComparisonResult.Type.EQUAL)) {
            return True.<T, C> getInstance();
        }
        if (cr.getType().equals(ComparisonResult.Type.OPPOSITE)) {
            return False.<T, C> getInstance();
        }

        // An array copy lets subsumed parts be nulled out in place while the list stays intact;
        // null slots are skipped from then on.
        Predicate<T, C>[] pa = getParts().toArray(new Predicate[getParts().size()]);
        for (int i=0; i<pa.length; ++i) {
            // Each ordered pair is checked both ways; e.g. with parts [A, B] where A is more
            // restrictive than B, pa[0] is nulled and only B remains.
            for (int j=0; j<pa.length; ++j) {
                if (j!=i && pa[i]!=null && pa[j]!=null) {
                    ComparisonResult pcr1 = pa[i].compareTo(pa[j]);
                    if (pcr1.isOneToOneMapping()) {
                        switch (pcr1.getType()) {
                        case EQUAL:
                        case MORE_RESTRICTIVE:
                            // pa[i] accepts nothing that pa[j] does not, so the narrower pa[i] goes.
                            pa[i] = null;
                            // pa[i] is gone, so move on without the reverse comparison.
                            continue;

                        case OPPOSITE:
                        case OPPOSITE_LESS_RESTRICTIVE:
                            // A part with its opposite, or with what covers its opposite, always yields true.
                            return True.<T, C> getInstance();

                        default:
                            // Non-definite, doing nothing.
                        }
                    }
                    ComparisonResult pcr2 = pa[j].compareTo(pa[i]);
                    if (pcr2.isOneToOneMapping()) {
                        switch (pcr2.getType()) {
                        case EQUAL:
                        case MORE_RESTRICTIVE:
                            // break leaves only the switch; the j loop goes on with pa[j] cleared.
                            pa[j] = null;
                            break;

                        case OPPOSITE:
                        case OPPOSITE_LESS_RESTRICTIVE:
                            return True.<T, C> getInstance();

                        default:
                            // Non-definite, doing nothing.
                        }
                    }
                }
            }
        }
        int pc = 0;
        for (Predicate<T, C> part: pa) {
            if (part != null) {
                ++pc;
            }
        }
        // Every slot was cleared, and True is returned.
        if (pc == 0) {
            return True.<T, C> getInstance();
        }
        // A single survivor is returned alone instead of a one-part Or.
        if (pc == 1) {
            for (Predicate<T, C> part: pa) {
                if (part != null) {
                    if (part instanceof CompositePredicate<?, ?, ?, ?>) {
                        ((CompositePredicate<?, ?, ?, ?>) part).normalize();
                    }
                    return part;
                }
            }
        }
        // Some parts were dropped, so a new Or with the same cost settings is built from the
        // survivors; if none were dropped, this instance is returned as is.
        if (pc != pa.length) {
            Or<T, C> ret = new Or<>(cost, costUnit);
            for (Predicate<T, C> part: pa) {
                if (part != null) {
                    ret.addPart(part);
                }
            }
            return ret;
        }
        return this;
    }

    @Override
    public boolean isContextDependent() {
        // The disjunction depends on context if any one part does.
        for (Predicate<T, C> part: getParts()) {
            if (part.isContextDependent()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Class name followed by the list's bracketed form, e.g. "com.draterel.extract.Or[p1,
        // p2]".
        return getClass().getName() + getParts();
    }

    @Override
    public double getCost() {
        // With no cost set, the cost is the sum over parts, e.g. parts costing 2 and 3 give 5;
        // otherwise the base class value applies.
        if (cost == 0 && costUnit == null) {
            double ret = 0;
            for (Predicate<T, C> part: parts) {
                ret += part.getCost();
            }
            return ret;
        }
        return super.getCost();
    }

    @Override
    public Extractor<T, Boolean, C> map(int[] map) {
        // Each part is remapped through MappedPredicate.mapPredicate, and addPart flattens any
        // mapped result that is itself an Or.
        Or<T, C> ret = new Or<>(initialCost, costUnit);
        for (Predicate<T, C> part: parts) {
            ret.addPart(MappedPredicate.mapPredicate(part, map));
        }
        return ret;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the list is replaced by a fresh ArrayList; the
        // part objects stay shared.
        Or<T, C> ret = (Or<T, C>) super.clone();
        ret.parts = new ArrayList<>(parts);
        return ret;
    }

    @Override
    public Or<T, C> add(Predicate<T, C> part) {
        // The constructor copies the current parts into a new list, then the new part is appended
        // to that copy as given, without addPart.
        Or<T, C> ret = new Or<T, C>(initialCost, costUnit, parts);
        ret.parts.add(part);
        return ret;
    }
}
