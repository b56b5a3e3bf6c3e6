/*
 * Builds a fixed two-level agreement for terms and marketing consent and saves its ticks as JSON.
 * The top level holds a mandatory terms entry and an optional marketing entry, whose two children
 * are a mandatory terms detail and an optional marketing detail. The code reaches entries by fixed
 * index, so that layout and order must stay as built.
 */
package com.dorvano.data.agreements;

import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceAgreement extends Agreement {
    private static final String PERSISTENCE_DETAIL = "Detail";
    private static final String PERSISTENCE_SUMMARY = "Summary";

    /**
     * Index 1 of the top level is the marketing entry and index 1 of its children is the marketing
     * detail; every index lookup in this class depends on this order.
     */
    private static List<Entry> newDefaultEntries(final String termsTitle, final String marketingTitle, final String termsDetail, final String marketingDetail) {
        final List<Entry> marketingSubEntries = new ArrayList<>();
        marketingSubEntries.add(new Entry(termsDetail, true));
        marketingSubEntries.add(new Entry(marketingDetail, false));

        final List<Entry> entries = new ArrayList<>();
        entries.add(new Entry(termsTitle, true));
        entries.add(new Entry(marketingTitle, false, marketingSubEntries));

        return entries;
    }

    public ServiceAgreement(final String termsTitle, final String marketingTitle, final String termsDetail, final String marketingDetail) {
        super(newDefaultEntries(termsTitle, marketingTitle, termsDetail, marketingDetail));
    }

    public boolean isMarketingAccepted() {
        // Reads the optional marketing detail, not the marketing title, so the title's own tick
        // does not affect the result.
        return isEntryTicked(entries.get(1).subEntries.get(1));
    }

    public static ServiceAgreement decodePersistenceData(final JSONObject object, final String termsTitle, final String marketingTitle, final String termsDetail, final String marketingDetail) {
        if (object == null) {
            return null;
        }

        // Decoding starts from a fresh agreement with nothing ticked, so an array missing from the
        // JSON leaves that level unticked.
        final ServiceAgreement agreement = new ServiceAgreement(termsTitle, marketingTitle, termsDetail, marketingDetail);

        final List<Entry> entries = agreement.entries;

        agreement.decodePersistenceDataEntries(entries, JSON.optJSONArray(object, PERSISTENCE_SUMMARY));
        agreement.decodePersistenceDataEntries(entries.get(1).subEntries, JSON.optJSONArray(object, PERSISTENCE_DETAIL));

        return agreement;
    }

    private void decodePersistenceDataEntries(final List<Entry> entries, final JSONArray array) {
        if (array == null) {
            return;
        }

        // Position i of the array sets entry i of the list; the array must be no longer than the
        // list, since entries.get(i) would throw.
        for (int i = 0; i < array.length(); i++) {
            if (JSON.getBoolean(array, i)) {
                tickEntry(entries.get(i));
            } else {
                untickEntry(entries.get(i));
            }
        }
    }

    public static JSONObject encodePersistenceData(final ServiceAgreement agreement) {
        if (agreement == null) {
            return null;
        }

        return agreement.encodePersistenceData();
    }

    public JSONObject encodePersistenceData() {
        // If building the object yields null, an empty JSONObject is returned instead.
        return Utilities.replaceIfNull(JSON.newJSONObject(object -> {
            final List<Entry> entries = this.entries;

            // With only the terms title and terms detail ticked, the saved object is
            // {"Summary":[true,false],"Detail":[true,false]}.
            object.put(PERSISTENCE_SUMMARY, encodePersistenceDataEntries(entries));
            object.put(PERSISTENCE_DETAIL, encodePersistenceDataEntries(entries.get(1).subEntries));
        }), JSONObject::new);
    }

    private JSONArray encodePersistenceDataEntries(final List<Entry> entries) {
        final JSONArray array = new JSONArray();

        for (Entry entry : entries) {
            // One boolean per entry in list order, the same order decodePersistenceDataEntries
            // reads back by index.
            array.put(isEntryTicked(entry));
        }

        return array;
    }
}
