/*
 * Suggests contacts for the compose box as the user types, feeding a Filter-driven dropdown.
 * Android's Filter calls performFiltering off the UI thread, and that is where query reads the
 * contacts provider into a list of matches. publishResults then swaps that list in on the UI
 * thread, where getView renders it and convertResultToString puts the picked name into the field.
 * The list is always replaced whole between filter passes and never edited in place.
 */
package nl.norlavo.wisp.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.R;

/**
 * A live contacts search for the compose box: type a name or number and pick a match.
 *
 * <p>The query runs on the filter's worker thread, never the UI thread, and degrades to
 * empty results without READ_CONTACTS. One phone-data row per name and number, starred
 * first then most-contacted.</p>
 */
final class ContactSearchAdapter extends BaseAdapter implements Filterable {

    /**
     * One suggestion row; name falls back to the number when the contact has no display name, and
     * label is empty when no type label exists.
     */
    static final class Match {
        final String name, number, label;

        Match(String name, String number, String label) {
            this.name = name;
            this.number = number;
            this.label = label;
        }

        /**
         * Returns the name so that adapter views and accessibility text show it.
         */
        @Override public String toString() { return name; }
    }

    /**
     * Caps the rows read per query, so a short term matching many contacts does not fill a huge
     * dropdown.
     */
    private static final int MAX_RESULTS = 25;

    private final Context context;
    private List<Match> matches = new ArrayList<>();

    ContactSearchAdapter(Context context) { this.context = context; }

    /** True iff the app holds READ_CONTACTS. */
    static boolean canSearch(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override public int getCount() { return matches.size(); }

    @Override public Match getItem(int position) { return matches.get(position); }

    /**
     * Positions serve as ids because the list is rebuilt whole on every filter pass.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one, inflating only when it does not.
        View row = convertView != null
                ? convertView
                : LayoutInflater.from(context)
                        .inflate(R.layout.item_contact_suggestion, parent, false);
        Match m = matches.get(position);
        ((TextView) row.findViewById(R.id.name)).setText(m.name);
        ((TextView) row.findViewById(R.id.number))
                .setText(m.label.isEmpty() ? m.number : m.number + " · " + m.label);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                // A blank or null term yields no suggestions without touching the provider.
                List<Match> found = constraint == null || constraint.toString().trim().isEmpty()
                        ? new ArrayList<>()
                        : query(constraint.toString().trim());
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                matches = results.values == null ? new ArrayList<>()
                        : (List<Match>) results.values;
                // An empty result invalidates the data so the dropdown closes; otherwise the list
                // refreshes in place.
                if (matches.isEmpty()) notifyDataSetInvalidated();
                else notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object value) {
                return ((Match) value).name;
            }
        };
    }

    /**
     * Finds contacts matching {@code term} by name or number. Must run off the UI
     * thread (the Filter guarantees that). A provider error gives the rows read so far,
     * the same degradation as a missing permission.
     */
    private List<Match> query(String term) {
        List<Match> results = new ArrayList<>();
        if (!canSearch(context)) return results;
        // The term is URL-encoded into the phone filter URI, and the provider matches it against
        // names and numbers.
        Uri lookup = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(term));
        String[] columns = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
        };
        String order = ContactsContract.Contacts.STARRED + " DESC, "
                + ContactsContract.Contacts.TIMES_CONTACTED + " DESC, "
                + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        Set<String> seen = new HashSet<>();
        try (Cursor cursor = context.getContentResolver()
                .query(lookup, columns, null, null, order)) {
            // Stops once 25 matches are collected; a null cursor simply ends with no results.
            while (cursor != null && cursor.moveToNext() && results.size() < MAX_RESULTS) {
                String number = cursor.getString(1);
                // Rows without a number cannot be dialled, so they are skipped.
                if (number == null) continue;
                String normalized = cursor.getString(2);
                String name = cursor.getString(0);
                // Dedupes on name plus normalized number, falling back to the raw number, so two
                // rows for the same name whose normalized numbers are equal count once even when
                // formatted differently.
                if (!seen.add((name == null ? "" : name) + "|"
                        + (normalized == null ? number : normalized))) continue;
                // Turns the numeric type and any custom label into display text, for example a
                // mobile type without a custom label.
                CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(context.getResources(), cursor.getInt(3), cursor.getString(4));
                results.add(new Match(name == null ? number : name, number,
                        typeLabel == null ? "" : typeLabel.toString()));
            }
        } catch (Exception ignored) {
            // Provider errors degrade to fewer suggestions, like a missing permission.
        }
        return results;
    }
}
