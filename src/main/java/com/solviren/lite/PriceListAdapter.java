/*
 * Shows product rows, each a string map, in a list and lets a text query narrow them. Display
 * settings are read from shared preferences once in the constructor: currency symbol, theme, and
 * whether size/weight, quantity, date, label color and sale price are shown. getItemViewType turns
 * three of those flags into a layout number, and createView inflates the matching dark or light
 * row. bindView copies each value named in fromKeys into the view at the same index in toViewIds,
 * giving a ViewBinder first refusal, then colors the label strip from the row's colorid. getFilter
 * swaps the shown list for the matches and keeps the full list in originalItems.
 */
package com.solviren.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PriceListAdapter extends BaseAdapter implements Filterable {
    /**
     * items is the list currently shown and may be a filtered subset; originalItems is captured on
     * the first filter run and is then the full list every query searches.
     */
    private ArrayList<HashMap<String, String>> items, originalItems;
    private Context context;
    private int pendingViewType, defaultViewType = 0;
    private int dropDownResource, itemResource;
    private String[] fromKeys;
    private int[] toViewIds;
    private PriceListAdapter.ViewBinder viewBinder;
    private LayoutInflater inflater;
    SharedPreferences preferences;
    String currencySymbol,theme;
    boolean showSizeWeight,showQuantity,showDate
    ,showLabelColor,showSalePrice;

    /**
     * from and to are parallel arrays: the key from[i] is shown in the view whose id is to[i], and
     * from needs at least as many entries as to because the loop runs over to.length.
     */
    PriceListAdapter(Context ctx, ArrayList<HashMap<String, String>> data,
                            int resource, String[] from, int[] to) {
        items = data;
        context = ctx;
        pendingViewType = defaultViewType;
        dropDownResource = itemResource = resource;
        fromKeys = from;
        toViewIds = to;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Preferences are read once here, so a setting changed later shows only in a newly built
        // adapter. Defaults: symbol $, size/weight, label color and sale price on, quantity and
        // date off.
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        currencySymbol = preferences.getString("currency_symbol", "$");
        showSizeWeight=preferences.getBoolean("sizeweight_lst",true);
        showQuantity=preferences.getBoolean("quantity_lst", false);
        showDate=preferences.getBoolean("date_lst",false);
        showLabelColor=preferences.getBoolean("labelcolor_list", true);
        showSalePrice=preferences.getBoolean("saleprice_lst", true);
        theme=preferences.getString("theme_info", ctx.getString(R.string.lbl_dark));

    }


    /**
     * Fills one row view from the map at position; a null map returns early and leaves the view as
     * it was.
     */
    private void bindView(int position, View view) {
        final Map dataSet = items.get(position);
        View v;
        if (dataSet == null) {
            return;
        }
        final ViewBinder binder = viewBinder;
        final int[] to = toViewIds;
        final String[] from = fromKeys;
        // Each pass binds one key-to-view pair; an id not found in the inflated layout is skipped.
        final int count = to.length;
        for (int i = 0; i < count; i++) {
            v = view.findViewById(to[i]);
            if (v != null) {
                Object data = dataSet.get(from[i]);
                // A missing key becomes empty text, which keeps the never-null promise made to
                // ViewBinder.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }
                boolean bound = false;
                // A binder returning true takes over this view entirely; false falls back to the
                // type rules below.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);
                }
                if (!bound) {
                    // Checkable is tested before TextView, so a checkable text view takes a
                    // Boolean as its check state and anything else as text, while a Checkable that
                    // is not a TextView throws unless it gets a Boolean.
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView) {
                            setTextValue((TextView) v, text);
                        } else {
                            throw new IllegalStateException(v.getClass().getName() +
                                    " should be bound to a Boolean, not a " +
                                    (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        setTextValue((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        // An Integer is taken as a drawable resource id; any other value goes
                        // through setImageFromString.
                        if (data instanceof Integer) {
                            setImageById((ImageView) v, (Integer) data);
                        } else {
                            setImageFromString((ImageView) v, text);
                        }
                    } else {
                        // Any other view type named in to throws, so to must list only text,
                        // checkable or image views.
                        throw new IllegalStateException(
                                v.getClass().getName() +
                                        " is not a "
                                        + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
        View labelColorView = view.findViewById(R.id.labelcolor_lv);
        TextView txtSale=view.findViewById(R.id.txt_sale_lv);

        // The label strip and sale price are hidden after the key loop, so they stay hidden
        // whatever was bound into them.
        if(!showLabelColor)
        {
            labelColorView.setVisibility(View.GONE);
        }

        //colorID


        String colorid = items.get(position).get("colorid");
        // A missing or empty colorid is treated as 999, the value that selects the plain
        // background below.
        if (colorid == null || colorid.length() <= 0) colorid
                = "999";
        int[] colors = context.getResources().getIntArray(R.array.label_color);
        // Any other value is read as hex digits after a #: 868686 becomes #868686. A value
        // Color.parseColor cannot read makes it throw IllegalArgumentException during getView.
        if(!colorid.equals("999"))
            labelColorView.setBackgroundColor( Color.parseColor("#"+(colorid)) );
        else
            labelColorView.setBackgroundResource(R.color.colorPrimaryLightDark);
        TextView txtSymbol=view.findViewById(R.id.txt_rs_symbol);

        if(!showSalePrice)
        {
            txtSale.setVisibility(View.GONE);
            txtSymbol.setVisibility(View.GONE);
        }

        // The symbol text is set on every bind through the SymPrice format string, with the
        // currency symbol and a space as its arguments.
        txtSymbol.setText(context.getString(R.string.SymPrice,currencySymbol," "));
    }

    private View createView(int position, View convertView, ViewGroup parent, int resource) {
        // Row layout depends on the theme and on which optional columns are shown
        int layout;
        // The dark set is used only when the stored theme equals the dark label string; any other
        // value picks the light set. Example: view type 2 with the dark theme inflates
        // product_listcell_noquantity_dark.
        if(theme.equals(context.getString(R.string.lbl_dark)))
            layout=getItemViewType(position)==1?R.layout.product_listcell_nosizeweight_dark
                :getItemViewType(position)==2?R.layout.product_listcell_noquantity_dark
                :getItemViewType(position)==3?R.layout.product_listcell_nodate_dark
                :getItemViewType(position)==4?R.layout.product_listcell_onlydate_dark
                :getItemViewType(position)==5?R.layout.product_listcell_onlysizeweight_dark
                :getItemViewType(position)==6?R.layout.product_listcell_onlyquantity_dark
                :getItemViewType(position)==7?R.layout.product_listcell_noextra_dark
                :R.layout.product_listcell_dark;

        else
            layout=getItemViewType(position)==1?R.layout.product_listcell_nosizeweight_light
                :getItemViewType(position)==2?R.layout.product_listcell_noquantity_light
                :getItemViewType(position)==3?R.layout.product_listcell_nodate_light
                :getItemViewType(position)==4?R.layout.product_listcell_onlydate_light
                :getItemViewType(position)==5?R.layout.product_listcell_onlysizeweight_light
                :getItemViewType(position)==6?R.layout.product_listcell_onlyquantity_light
                :getItemViewType(position)==7?R.layout.product_listcell_noextra_light
                :R.layout.product_listcell_light;

        // The view type depends only on flags fixed in the constructor, so every row of one
        // adapter uses the same layout and a recycled convertView already matches it.
        View view=convertView;
        if (view==null) view = inflater.inflate(layout, parent, false);
        bindView(position, view);
        return view;
    }

    /**
     * Sets the value of a view to an image resource.
     *
     * @param v     ImageView to receive a drawable
     * @param value the value retrieved from the data set
     */
    private void setImageById(ImageView v, int value) {
        v.setImageResource(value);
    }

    public int getCount() {
        // items is null when no data was given, or after a filter run with a null constraint, so
        // the count falls back to 0.
        return items != null ? items.size() : 0;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, dropDownResource);
    }

    public Filter getFilter() {

        // A new Filter is built on each call; per the Filter contract performFiltering runs on a
        // worker thread and publishResults on the UI thread.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();

                ArrayList<HashMap<String, String>> results = new ArrayList<>();
                // Captured only once, so later queries search the full list rather than the
                // previous result.
                if (originalItems == null)
                    originalItems = items;
                // With a null constraint values stays null, so publishing it sets items to null
                // and the list shows no rows.
                if (constraint != null) {
                    if (originalItems != null && originalItems.size() > 0) {
                        for (HashMap<String, String> g : originalItems) {
                            // Match is a case-insensitive substring test on name or sale. Example:
                            // query Tea keeps a row named Green tea, and 2.5 keeps a row whose
                            // sale is 12.50.
                            if (g.get("name").toLowerCase()
                                    .contains(constraint.toString().toLowerCase()) ||
                                    g.get("sale").toLowerCase()
                                            .contains(constraint.toString().toLowerCase()))
                                results.add(g);
                        }
                    }
                    oReturn.values = results;
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing items instead of editing it leaves originalItems intact for the next
                // query.
                items = (ArrayList<HashMap<String, String>>) results.values;
                notifyDataSetChanged();
            }

        };

    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so the same product can have a different id after filtering.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Three flags give eight cases: each combination with at least one flag off maps to 1 to
        // 7, and all three on falls through to 0, the full layout. Example: size/weight on,
        // quantity off, date on gives 2.
        if(!showSizeWeight&&showQuantity&&showDate)
            return 1;
        if (showSizeWeight&&!showQuantity&&showDate)
            return 2;
        if (showSizeWeight&&showQuantity&&!showDate)
            return 3;
        if(!showSizeWeight&&!showQuantity&&showDate)
            return 4;
        if (showSizeWeight&&!showQuantity&&!showDate)
            return 5;
        if (!showSizeWeight&&showQuantity&&!showDate)
            return 6;
        if (!showSizeWeight&&!showQuantity&&!showDate)
            return 7;

        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, itemResource);
    }

    /**
     * Binds an image to the specified {@link ImageView}, either from a resource ID
     * given as a string or, failing that, from a URI.
     *
     * @param imageView ImageView to receive an image
     * @param value     the value retrieved from the data set
     */
    public void setImageFromString(ImageView imageView, String value) {
        try {
            // A string of digits such as 2131 is used as a resource id; anything Integer.parseInt
            // rejects is parsed as a URI instead.
            int id = Integer.parseInt(value);
            imageView.setImageResource(id);
        } catch (NumberFormatException nfe) {
            imageView.setImageURI(Uri.parse(value));
        }
    }

    public void setTextValue(TextView v, String text) {
        v.setText(text);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Callback that can take over binding data to a row's views.
     */
    public interface ViewBinder {
        /**
         * Binds the specified data to the specified view.
         * <p>
         * Returns true when the binding was handled here; otherwise the adapter
         * binds the view itself.
         *
         * @param view               the view to bind the data to
         * @param data               the data to bind to the view
         * @param textRepresentation either the result of data.toString() or an empty String,
         *                           never null
         * @return true if the data was bound to the view, false otherwise
         */
        boolean setViewValue(View view, Object data, String textRepresentation);
    }
}
