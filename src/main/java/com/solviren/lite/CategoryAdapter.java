/*
 * Shows category rows, each a map of strings, in an AdapterView and narrows them with a name
 * search. getView copies the value under each from key into the TextView at the same index in to.
 * The Filter builds a new list from the full set, and publishResults installs it as items, which
 * every other method reads.
 */
package com.solviren.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that binds category rows to text views, key i to view id i, and filters them by name.
 */
public class CategoryAdapter extends BaseAdapter implements Filterable {
    /**
     * items may be a filtered subset of the rows. originalItems stays null until the first filter
     * runs.
     */
    private ArrayList<HashMap<String, String>> items, originalItems;
    private int itemResource;
    /**
     * from and to are paired by index, and from must be at least as long as to, since getView
     * walks the length of to.
     */
    private String[] fromKeys;
    private int[] toViewIds;
    private LayoutInflater inflater;

    CategoryAdapter(Context ctx, ArrayList<HashMap<String, String>> data,
                    int resource, String[] from, int[] to) {
        items = data;
        itemResource = resource;
        fromKeys = from;
        toViewIds = to;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null data list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so they change after filtering.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view has every mapped text set again, so no text from its previous row is
        // left showing.
        if (view == null) view = inflater.inflate(itemResource, parent, false);
        HashMap<String, String> row = items.get(position);
        for (int i = 0; i < toViewIds.length; i++) {
            View v = view.findViewById(toViewIds[i]);
            // Ids whose views are not TextViews are skipped.
            if (v instanceof TextView) {
                String text = row.get(fromKeys[i]);
                ((TextView) v).setText(text == null ? "" : text);
            }
        }
        return view;
    }

    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                // The full list is kept from the first filter, so each filter searches all rows.
                if (originalItems == null)
                    originalItems = items;
                ArrayList<HashMap<String, String>> results = new ArrayList<>();
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                for (HashMap<String, String> g : originalItems) {
                    // Case-insensitive substring match on the name; an empty text keeps every row.
                    if (g.get("name") != null && g.get("name").toLowerCase().contains(text))
                        results.add(g);
                }
                oReturn.values = results;
                oReturn.count = results.size();
                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering. Swapping the list in changes which
                // row each position, and so each id, refers to.
                items = (ArrayList<HashMap<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
