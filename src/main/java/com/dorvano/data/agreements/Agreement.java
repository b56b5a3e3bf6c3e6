/*
 * Models a consent form as a tree of entries and tracks which entries the user has ticked. Ticks
 * live in a set owned by the agreement and keyed by entry equality, while the entries themselves
 * are immutable. A child-to-parent map, built lazily from the tree on first use, lets the ancestor
 * operations walk upward, and the recursive operations walk downward through children. Acceptance
 * is decided from the ticks of mandatory entries at every depth.
 */
package com.dorvano.data.agreements;

import android.text.Spanned;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.HTML;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Agreement extends AppObject {
    /**
     * An immutable node of the tree: the child list is copied into an unmodifiable list, so later
     * changes to the caller's list do not reach it.
     */
    public static class Entry extends AppObject implements Copying<Entry> {
        public final boolean isMandatory;
        public final List<Entry> subEntries;

        public final Spanned text;

        public Entry(final String text, final boolean isMandatory) {
            this(text, isMandatory, Collections.emptyList());
        }

        public Entry(final String text, final boolean isMandatory, final List<Entry> subEntries) {
            super(false);

            this.isMandatory = isMandatory;

            this.subEntries = Collections.unmodifiableList(new ArrayList<>(subEntries));

            this.text = HTML.newHTMLText(text);
        }

        @Override
        public int hashCode() {
            // Sums the hashes of the same three fields that equals compares, so value-equal
            // entries hash alike and act as one key in the tick set and the ancestor map.
            return Utilities.hashCode(isMandatory) + Utilities.hashCode(subEntries) + Utilities.hashCode(text);
        }

        @SuppressWarnings({"SimplifiableIfStatement", "ConstantConditions"})
        @Override
        public boolean equals(final Object object) {
            final Entry instance = Utilities.filterByType(object, Entry.class);

            if (instance == null) {
                return false;
            }

            if (this == object) {
                return true;
            }

            if (isMandatory != instance.isMandatory) {
                return false;
            }

            if (!Utilities.areObjectsEqual(text, instance.text)) {
                return false;
            }

            // Child lists are compared element by element through each child's equals, so equality
            // is deep over the whole subtree.
            return (Utilities.areObjectsEqual(subEntries, instance.subEntries));
        }

        @Override
        public Entry copy() {
            // Returns the receiver itself: every field is final and the child list is
            // unmodifiable.
            return this;
        }
    }

    /**
     * Holds ticked entries by value, so two separate entries with equal text, flag and children
     * count as one tick.
     */
    private final Set<Entry> tickedEntries = new HashSet<>();

    public final List<Entry> entries;

    /**
     * Built once per agreement on the first lookup. Top-level entries get no key, so looking them
     * up returns null, which ends the upward walks. If equal entries sit under different parents,
     * the parent put last in depth-first order wins.
     */
    private final ParameterizedLazy<Map<Entry, Entry>, Agreement> ancestors = ParameterizedLazy.newSynchronizedInstance(agreement -> {
        final Map<Entry, Entry> ancestors = new HashMap<>();

        for (Entry entry : agreement.entries) {
            setUpAncestors(entry.subEntries, entry, ancestors);
        }

        return ancestors;
    });

    public Agreement(final List<? extends Entry> entries) {
        super(false);

        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public boolean isAcceptable() {
        return areMandatoryEntriesTicked(entries);
    }

    public boolean isRefusable() {
        return true;
    }

    private boolean areEntriesTicked(final List<Entry> entries) {
        for (Entry entry : entries) {
            if (!isEntryTicked(entry)) {
                return false;
            }
        }

        return true;
    }

    private boolean areMandatoryEntriesTicked(final List<Entry> entries) {
        for (Entry entry : entries) {
            // Recurses into children even when the parent is optional, so a mandatory child under
            // an optional parent must still be ticked; ServiceAgreement's mandatory terms detail
            // under the optional marketing title is such a case.
            if ((entry.isMandatory && !isEntryTicked(entry)) || !areMandatoryEntriesTicked(entry.subEntries)) {
                return false;
            }
        }

        return true;
    }

    public boolean isEntryTicked(final Entry entry) {
        return tickedEntries.contains(entry);
    }

    /**
     * Ticks the parent once all its children are ticked, then repeats from that parent, stopping
     * at the first parent with an unticked child or at a top-level entry.
     */
    public void tickAncestorsOfEntryIfAllSubEntriesAreTicked(final Entry entry) {
        final Entry ancestor = ancestors.get(this).get(entry);

        if (ancestor == null) {
            return;
        }

        if (areEntriesTicked(ancestor.subEntries)) {
            tickEntry(ancestor);

            tickAncestorsOfEntryIfAllSubEntriesAreTicked(ancestor);
        }
    }

    public void tickEntry(final Entry entry) {
        // Entries found nowhere in this tree by equality are ignored, so foreign entries never
        // enter the tick set; each call scans the tree depth first.
        if (isEntryInsideList(entry, entries)) {
            tickedEntries.add(entry);
        }
    }

    public void tickEntryRecursively(final Entry entry) {
        tickEntry(entry);

        for (Entry subEntry : entry.subEntries) {
            tickEntryRecursively(subEntry);
        }
    }

    /**
     * Unticks every ancestor up to the top level unconditionally, so no ancestor of an unticked
     * entry stays ticked.
     */
    public void untickAncestorsOfEntry(final Entry entry) {
        final Entry ancestor = ancestors.get(this).get(entry);

        if (ancestor == null) {
            return;
        }

        untickEntry(ancestor);

        untickAncestorsOfEntry(ancestor);
    }

    public void untickEntry(final Entry entry) {
        // Has no membership check, unlike tickEntry; removing an entry that is not ticked does
        // nothing.
        tickedEntries.remove(entry);
    }

    public void untickEntryRecursively(final Entry entry) {
        untickEntry(entry);

        for (Entry subEntry : entry.subEntries) {
            untickEntryRecursively(subEntry);
        }
    }

    public static boolean isEntryInsideList(final Entry entry, final List<Entry> entries) {
        for (final Entry candidate : entries) {
            // Depth-first search matching by equals, so a value-equal copy of a tree entry counts
            // as inside.
            if (candidate.equals(entry) || isEntryInsideList(entry, candidate.subEntries)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps each entry below the given parent to that parent, descending through all levels.
     */
    private static void setUpAncestors(final List<Entry> entries, final Entry parent, final Map<Entry, Entry> ancestors) {
        for (Entry entry : entries) {
            ancestors.put(entry, parent);

            setUpAncestors(entry.subEntries, entry, ancestors);
        }
    }
}
