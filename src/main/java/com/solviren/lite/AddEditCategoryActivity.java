/*
 * Lists the categories stored in PriceListDatabase, sorted by name, in a filterable list with a
 * search action, and adds new categories through a dialog. refreshCategoryList rebuilds the
 * adapter from the database on resume and after each insert. searchQuery holds the current search
 * text, so a resume skips the rebuild while a filter is active. The search view is captured in
 * onPrepareOptionsMenu so that back presses collapse it first. An anchored banner ad sized to the
 * screen width is loaded in onCreate and paused, resumed and destroyed along with the activity.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AddEditCategoryActivity extends AppCompatActivity {

    SQLiteDatabase database;
    PriceListDatabase dbHelper;
    /**
     * Both cursors are opened in addCategory and closed there on every branch before it returns.
     */
    Cursor maxIdCursor, existsCursor;
    ArrayList<HashMap<String, String>> categories;
    EditText categoryInput;
    ListView categoryList;
    ImageView emptyView;
    FloatingActionButton addButton;
    SearchView searchView;
    /**
     * Stays null until refreshCategoryList first runs in onResume; both search callbacks filter
     * through it.
     */
    CategoryAdapter adapter = null;
    SharedPreferences preferences;
    /**
     * An empty searchQuery means no filter is active; onQueryTextChange sets it and the close
     * button clears it.
     */
    String themeName, searchQuery = "";
    TextInputLayout inputLayout;
    /**
     * onCreateOptionsMenu hides the search item when this is 0 and shows it for any other value.
     */
    int searchVisible = 1;

    //###################### ADS #######################################
    private FrameLayout adContainer;
    private AdView adView;
    //###################### ADS #######################################


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        themeName = preferences.getString("theme_info", getString(R.string.lbl_dark));

        // The theme is applied before setContentView so that the inflated layout uses it.
        setTheme(themeName.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.addeditcategory_activity);

        setTitle(getString(R.string.lbl_manage_cat));
        //Create Database Connection
        dbHelper = new PriceListDatabase(this);
        categoryList = findViewById(R.id.categoryList);
        emptyView = findViewById(R.id.iv_empty);
        addButton = findViewById(R.id.fab_category);

        // The completion callback is empty, so loading the ad below does not wait for
        // initialisation to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adContainer = findViewById(R.id.adView_container);

        // Create an AdView and set the ad unit ID on it.
        adView = new AdView(this);
        adContainer.addView(adView);
        // The ad unit ID is set before loadAd, which needs it in order to request an ad.
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        loadAd();

        // Besides colouring the list, applyTheme wires up the add button and its dialog.
        applyTheme();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The rebuild is skipped while search text is held, because a new adapter would throw away
        // the filtered list.
        if (searchQuery.equals("")) {
            refreshCategoryList();
        }
        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (themeName.equals(getString(R.string.lbl_dark))) {
            getMenuInflater().inflate(R.menu.menu_category_light, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_category_dark, menu);
        }

        MenuItem item = menu.findItem(R.id.action_search);

        if (searchVisible == 0) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        setupSearchView(item, searchManager);

        return true;
    }

    private void setupSearchView(MenuItem item, SearchManager searchManager) {

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Links the view to this activity's searchable configuration from the system search
        // service.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setQueryHint("Search Product");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // The filter is applied on every keystroke, and the text is recorded so that
                // onResume leaves the filtered list alone.
                adapter.getFilter().filter(newText);
                searchQuery = newText;
                Log.i("on text chnge text: ", newText);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting re-applies the same text; searchQuery was already updated by
                // onQueryTextChange.
                adapter.getFilter().filter(query);
                System.out.println("on query submit: " + query);

                return true;
            }

        });

    }

    @Override
    public void onBackPressed() {
        // A back press with search open only collapses it; the next back press leaves the
        // activity.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_search);
        // This assigns the field that onBackPressed reads. setupSearchView works on a local
        // variable of the same name, taken from the same menu item.
        searchView = (SearchView) MenuItemCompat.getActionView(item);

        // search_button and search_close_btn are the ids of the icon views inside the AppCompat
        // SearchView.
        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);

        // Search icon drawable matching the theme
        if (themeName.equals(getString(R.string.lbl_dark))) {
            searchIcon.setImageResource(R.drawable.ic_search_white);
        } else {
            searchIcon.setImageResource(R.drawable.ic_search);
        }

        // This takes the place of the SearchView's own handler for the close button. It collapses
        // the view and clears searchQuery so that the next onResume reloads the full list.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                Log.e("Searchview ", "Closed");
                searchQuery = "";
            }
        });

        return true;
    }

    public void refreshCategoryList() {
        // Each map's keys include name, catid and colorid, which are the keys the adapter binds
        // below.
        categories = dbHelper.getCategories(null);
        Log.e("CATLIST", categories.toString());

        //sort categories alphabetically
        Collections.sort(categories, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                // Both names are lower-cased first, so "apple" sorts before "Banana"; a plain
                // compareTo would put "Banana" first because uppercase letters sort before
                // lowercase.
                return first.get("name").toLowerCase().compareTo(second.get("name").toLowerCase());
            }
        });
        // Keys and view ids pair up by position: name goes to txt_category_lv, catid to txt_id_lv
        // and colorid to txt_colorid_lv. The same cell layout is used for both themes.
        adapter = new CategoryAdapter(this, categories,
                R.layout.category_listcell_noedit_dark, new String[]{"name", "catid", "colorid"}, new int[]
                {R.id.txt_category_lv, R.id.txt_id_lv, R.id.txt_colorid_lv});

        categoryList.setAdapter(adapter);
        categoryList.setTextFilterEnabled(true);

        // The empty-state image is shown only when the list has no categories.
        if (categoryList.getAdapter().getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    private void loadAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private AdSize buildAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Dividing pixels by density gives the width in dp; for example, 1080 px at density 2.625
        // gives 411 dp after the int cast.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void addCategory(String catName){
        database = dbHelper.getWritableDatabase();
        // LIKE without wildcards matches case-insensitively for ASCII in SQLite, so "fruit" counts
        // as a duplicate of an existing "Fruit".
        existsCursor = database.rawQuery("SELECT * FROM " + PriceListDatabase.categoryTable + " WHERE name LIKE ?",
                new String[]{catName});

        if (existsCursor.getCount() <= 0) {
            existsCursor.close();
            // The new catid is MAX(id) + 1; for example, a largest id of 7 gives catid 8. On an
            // empty table MAX returns NULL, getInt reads that as 0, and the new catid is 1.
            maxIdCursor = database.rawQuery("SELECT MAX(id) FROM " +
                    PriceListDatabase.categoryTable, null);

            int maxId = 1;
            if (maxIdCursor != null) {
                if (maxIdCursor.moveToFirst()) {
                    maxId = maxIdCursor.getInt(0);
                    Log.e("MAXID: ", String.valueOf(maxId));
                }
                maxId = maxId + 1;
                maxIdCursor.close();
            }

            // Set input values to database
            ContentValues catValues = new ContentValues();
            catValues.put("name", catName);
            catValues.put("catid", maxId);

            // The list is rebuilt after the insert, which also replaces any filtered adapter with
            // the full sorted list.
            database.insert(PriceListDatabase.categoryTable, null, catValues);
            refreshCategoryList();
        }else{
            existsCursor.close();
            //show alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Category '"+catName+"' already exists.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void applyTheme(){
        if (themeName.equals(getString(R.string.lbl_dark))) {
            categoryList.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            categoryList.setBackgroundColor(getResources().getColor(R.color.list_divider_light));
        }

        // One-element arrays let the click listener assign these values, since captured locals
        // must stay effectively final; the TextWatcher later reads dialog[0] through the same
        // array.
        final AlertDialog.Builder[] builder = new AlertDialog.Builder[1];
        final LayoutInflater[] inflater = new LayoutInflater[1];
        final View[] dialogView = new View[1];
        final AlertDialog[] dialog = new AlertDialog[1];

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                builder[0] = new AlertDialog.Builder(AddEditCategoryActivity.this);
                inflater[0] = getLayoutInflater();
                dialogView[0] = inflater[0].inflate(R.layout.addcategory_dialog, null);
                categoryInput = dialogView[0].findViewById(R.id.addcat_editTxt);
                inputLayout = dialogView[0].findViewById(R.id.text_input_addcat);
                inputLayout.setHintAnimationEnabled(false);

                builder[0].setView(dialogView[0]);
                builder[0].setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button, add new category to database
                                addCategory(categoryInput.getText().toString());
                            }
                        });
                builder[0].setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                dialog[0] = builder[0].create();
                dialog[0].show();

                //disbale button when input is empty
                dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                //Add text changed listener to enable or disable button
                categoryInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Input is trimmed only for this check, so text made only of spaces keeps
                        // OK disabled.
                        if (editable.toString().trim().length() < 1) {
                            dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
            }
        });
    }
}
