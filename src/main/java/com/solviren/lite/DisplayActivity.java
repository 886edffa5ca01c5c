/*
 * Runs the main price-list screen. Products are read through PriceListDatabase into a sorted,
 * filterable list, a navigation drawer of categories narrows that list, and dialogs handle
 * details, deletion, PDF options and spreadsheet export. onCreate applies the saved theme, wires
 * the views and the banner, then hands off to setupUi, which seeds default rows, installs
 * listeners and starts the ad-consent request. onResume reloads the lists unless a barcode result
 * or a typed search query should be kept. Fields carry state between callbacks: selectedCategory
 * feeds the PDF print, sharedBarcode and barScanInProgress protect scan results, and the include
 * flags gather checkbox choices for both exports.
 */
package com.solviren.lite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity is both the list screen and the callback target for its dialogs, so most widgets
 * and row values live in fields that later clicks read at click time rather than at creation time.
 */
public class DisplayActivity extends AppCompatActivity {

    /**
     * Its adapter is replaced on every load, so filters, counts and the empty-state image always
     * refer to the most recent load.
     */
    ListView productList;
    ListView drawerCategoryList;
    FloatingActionButton addProductFab;
    ImageView emptyView;
    ImageView appLogo;

    TextInputLayout clearAllInputLayout;

    /**
     * Reassigned by each method that opens the helper's writable database; some paths close it and
     * others leave it open.
     */
    SQLiteDatabase database;
    PriceListDatabase dbHelper;
    Cursor cursor;
    MyApplication app;
    private AdView adView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds the last scanned barcode parcel so onActivityResult can read its displayValue.
     */
    Barcode result;
    SimpleAdapter adapter_category;
    /**
     * Stays null until loadProductList or loadProductListByBarcode runs; the search listener
     * filters whatever adapter is current.
     */
    PriceListAdapter adapter_product = null;
    Button clearAllButton;
    EditText pinEditText;
    /**
     * Rows are maps keyed by column names such as "name" and "id"; the sort comparators require
     * each row to have a "name" entry.
     */
    ArrayList< HashMap< String, String > > listCategory, listProduct;

    /**
     * Text views of the most recently opened detail dialog; the share action reads the formatted
     * cost and sale strings back from detailCost and detailSale.
     */
    TextView detailCategory, detailName, detailSizeWeight, detailQuantity, detailCost, detailSale, detailDescription, detailDate;
    RoundedImageView detailImage;
    ImageButton detailDeleteButton, detailEditButton, detailShareButton;

    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    Button manageButton;
    TextView allItemsText;
    RelativeLayout headerContainer, accountInfoContainer;
    TextView accountName, accountEmail;
    CircleImageView accountImage;
    Uri accountUri;
    /**
     * The detail dialog currently on screen; its button listeners dismiss it through this field,
     * which is assigned just before the dialog is shown.
     */
    AlertDialog dialog;
    NavigationView navigationView;

    /**
     * Assigned in onPrepareOptionsMenu; onBackPressed reads it, so it depends on the menu having
     * been prepared first.
     */
    SearchView searchView;

    MenuItem deleteAllMenuItem;
    MenuItem generatePdfMenuItem;
    MenuItem generateXlsMenuItem;

    /**
     * Point at the hidden and visible text views of the last row clicked or long-clicked; the
     * dialog buttons read them when pressed, not when the dialog opens.
     */
    TextView listName, listSizeWeight, listCategoryName, listCategoryId, listColorId, listUpc, listSale, listCost, listQuantity, listDescription, listId, listDate;

    String sharedOriginalTitle, sharedCurrencySymbol, sharedThemeName;
    /**
     * Empty means all categories; otherwise it holds the category id shown, which the PDF dialog
     * passes on as "print_category".
     */
    String selectedCategory = "";
    /**
     * Non-empty while the user has typed a search, so onResume keeps the filtered list instead of
     * reloading it.
     */
    String queryText = "";
    /**
     * Non-null only while barcode results are shown; the Back key uses it to return to the full
     * list, and loadProductList clears it.
     */
    String sharedBarcode = null;

    /**
     * Only the value 0 hides the search menu item; nothing in this class changes it from 1.
     */
    int searchbarVisible = 1;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * unreferenced listener could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    GoogleSignInAccount account;

    private FrameLayout adContainerView;

    /**
     * Set by the drawer toggle callbacks; onPrepareOptionsMenu returns its negation so the action
     * items are hidden while the drawer is open.
     */
    boolean drawerOpen = false;
    /**
     * Set when a scan result arrives, which happens before onResume, so that onResume skips the
     * full reload that would replace the barcode matches.
     */
    boolean barScanInProgress = false;
    boolean themeChanged = false;
    /**
     * Column choices for the PDF and spreadsheet exports. Both checkbox handlers write these same
     * flags, and they start as true.
     */
    boolean includeCategory_boolean = true;
    boolean includeSizeWeight_boolean = true;
    boolean includeQuantity_boolean = true;
    boolean includeCostPrice_boolean = true;
    boolean includeSalePrice_boolean = true;
    boolean includeDescription_boolean = true;
    /**
     * Read from preferences in each onResume; false hides the matching section of the product
     * detail dialog.
     */
    boolean show_costPrice = true;
    boolean show_description = true;

    private ConsentInformation consentInformation;
    /**
     * Guards MobileAds.initialize so it runs once, even though both the immediate consent check
     * and the consent-form callback can reach it.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Back first collapses an open search, then leaves barcode results for the full list, and only
     * then falls through to the default behaviour of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // If the search view is expanded, collapse it
        if( !searchView.isIconified() ) searchView.setIconified( true );
        else if( sharedBarcode != null ) {
            // loadProductList also sets sharedBarcode to null, so the assignment below repeats
            // that reset.
            loadProductList( "" );
            sharedBarcode = null;
        } else super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged( newConfig );
    }

    /**
     * The theme must be set before setContentView or the layout would inflate with the manifest
     * theme. After that the views are looked up, the banner is created and loaded, messaging and
     * analytics are set up, and setupUi finishes the wiring.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Get app shared preferences and get whether the theme is light or dark
        // and apply the theme style to this activity
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
        sharedThemeName = sharedPreferences.getString( "theme_info", getString( R.string.lbl_dark ) );
        // Any stored theme name other than the dark label, including an unknown one, selects the
        // light style.
        setTheme( sharedThemeName.equals( getString( R.string.lbl_dark ) ) ? R.style.AppTheme : R.style.AppThemeLight );

        setContentView( R.layout.display_activity );

        // Set up action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeButtonEnabled( true );

        // Initiate all views for this parent activity
        sharedCurrencySymbol = sharedPreferences.getString( "currency_symbol", "$" );
        // A true value left by the settings screen makes onResume restart this activity so the new
        // theme applies.
        themeChanged = sharedPreferences.getBoolean( "theme_changed", false );
        // Kept so the default title can be restored, although the code below resets the title with
        // the app name string instead.
        sharedOriginalTitle = getTitle().toString();
        productList = findViewById( R.id.productList );
        addProductFab = findViewById( R.id.fab_product );
        emptyView = findViewById( R.id.iv_empty );
        dbHelper = new PriceListDatabase( this );
        app = ( MyApplication ) getApplicationContext();
        drawerLayout = findViewById( R.id.drawer_layout );
        drawerCategoryList = findViewById( R.id.drawer_list );
        navigationView = findViewById( R.id.nav_drawer_container );
        manageButton = findViewById( R.id.manage_btn );
        allItemsText = findViewById( R.id.tv_item_all );
        headerContainer = findViewById( R.id.header_container );
        appLogo = findViewById( R.id.app_logo );
        accountInfoContainer = findViewById( R.id.account_info_container );
        accountImage = findViewById( R.id.account_pic );
        accountName = findViewById( R.id.account_name );
        accountEmail = findViewById( R.id.account_email );
        adContainerView = findViewById( R.id.adView_container );

        // Create and load a banner ad
        adView = new AdView( this );
        // The AdView is built in code and placed into the layout's container, and it needs its ad
        // unit id before loadBanner calls loadAd.
        adContainerView.addView( adView );
        adView.setAdUnitId( getString( R.string.banner_ad_id ) );
        loadBanner();

        // Configure Firebase
        FirebaseMessaging.getInstance().subscribeToTopic( "general" );
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( this );
        // Only logs the registration id when one was stored earlier; it never requests a new one.
        logFirebaseRegistrationId();

        // Continue setting up the UI
        setupUi();
    }

    /**
     * The menu resource is chosen by theme name: the dark theme inflates the resource named
     * main_menu_light and any other theme inflates main_menu_dark.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu to correspond to the application theme
        if( sharedThemeName.equals( getString( R.string.lbl_dark ) ) ) getMenuInflater().inflate( R.menu.main_menu_light, menu );
        else getMenuInflater().inflate( R.menu.main_menu_dark, menu );

        // Hide the search item when the search bar is turned off
        MenuItem searchItem = menu.findItem( R.id.action_search );
        if( searchbarVisible == 0 ) searchItem.setVisible( false );
        else searchItem.setVisible( true );

        // Get the search manager and connect main menu activity with search activity
        SearchManager searchManager = ( SearchManager ) getSystemService( SEARCH_SERVICE );
        // Gives the search action view its searchable info, hint and query listener each time the
        // menu is created.
        setupSearchView( searchItem, searchManager );

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( adView != null ) adView.destroy();
    }

    /**
     * Each recognised action returns true to consume the event; the home button and any unmatched
     * item go to the drawer toggle first, then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        // Deleting every product is gated by a PIN dialog. Empty input shows a prompt, the single
        // fixed PIN in the case label below performs the delete, and any other input clears the
        // field for another try.
        if( id == R.id.action_deleteall ) {
            // Show the clear all dialog for user password before deleting all of the products
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder( this );
            LayoutInflater inflater = getLayoutInflater();
            View alertView = inflater.inflate( R.layout.clearall_dialog, null );
            clearAllButton = alertView.findViewById( R.id.clearOK );
            pinEditText = alertView.findViewById( R.id.pass_editTxt );
            clearAllInputLayout = alertView.findViewById( R.id.text_input_clearall );
            clearAllInputLayout.setHintAnimationEnabled( false );
            alertBuilder.setView( alertView );
            final AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();

            clearAllButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    String passwordCheck = pinEditText.getText().toString();
                    switch( passwordCheck ) {
                        case "":
                            Toast.makeText( DisplayActivity.this.getApplicationContext(), "Please enter PIN", Toast.LENGTH_SHORT ).show();
                            break;
                        case "1234":
                            // Runs an unconditional delete on the item table, so categories and
                            // the other default rows are left in place.
                            database = dbHelper.getWritableDatabase();
                            database.execSQL( "delete from " + PriceListDatabase.itemTable );
                            loadProductList( "" );
                            setTitle( getString( R.string.app_name ) );
                            alertDialog.dismiss();
                            Toast.makeText( getApplicationContext(), "All products deleted", Toast.LENGTH_SHORT ).show();
                            // The menu items are disabled directly, since an empty table leaves
                            // nothing to delete, print or export; onPrepareOptionsMenu applies the
                            // same rule from the adapter count on the next menu refresh.
                            deleteAllMenuItem.setEnabled( false );
                            generatePdfMenuItem.setEnabled( false );
                            generateXlsMenuItem.setEnabled( false );
                            // Reset the category check to prevent showing an empty list of uncategorized products
                            selectedCategory = "";
                            break;
                        default:
                            Toast.makeText( getApplicationContext(), "Wrong PIN", Toast.LENGTH_SHORT ).show();
                            pinEditText.setText( "" );
                            break;
                    }
                }
            } );
            return true;
        } else if( id == R.id.action_settings ) {
            // Open the settings or preferences activity
            Intent intent = new Intent( this, SettingsActivity.class );
            startActivity( intent );
            return true;
        } else if( id == R.id.action_scan ) {
            // Open the barcode scanning activity
            // From Android 6 on, the camera permission is asked for first when it is not granted.
            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !hasCameraPermission() ) {
                requestCameraPermission();
            } else {
                Intent intent = new Intent( this, BarcodeCaptureActivity.class );
                intent.putExtra( "AutoFocus", true );
                intent.putExtra( "UseFlash", false );
                // The request code 9001 must match the check in onActivityResult, which is where
                // the barcode is read back.
                startActivityForResult( intent, 9001 );
            }
            return true;
        } else if( id == R.id.action_genpdf ) {
            // Show pdf print options dialog
            showPdfOptionsDialog();
            return true;
        } else if( id == R.id.action_genxls ) {
            // Open the spreadsheet export
            exportXls();
            return true;
        } else if( id == android.R.id.home ) {
            View currentFocus = getCurrentFocus();
            if( currentFocus != null ) hideKeyboard( currentFocus );
            // Hides the soft keyboard before the drawer opens so it does not cover the drawer; the
            // toggle then opens or closes the drawer.
            return drawerToggle.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item );
        }

        return drawerToggle.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause() {
        super.onPause();
        if( adView != null ) adView.pause();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        // Matches the hamburger or arrow indicator to the drawer state restored by the framework,
        // which is available only after onCreate.
        drawerToggle.syncState();  // Sync the toggle state after onRestoreInstanceState has occurred
    }

    /**
     * Called each time the menu is shown or invalidated. It stores the search view, themes its
     * icon, hooks its close button and enables or disables the list actions from the current item
     * count.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        // Setup the graphic search bar and close button and on click event
        MenuItem searchMenuItem = menu.findItem( R.id.action_search );
        // Both this method and setupSearchView read the action view of the same menu item, and
        // this one keeps it in the field used by onBackPressed.
        searchView = ( SearchView ) MenuItemCompat.getActionView( searchMenuItem );

        ImageView searchViewIcon = searchView.findViewById( R.id.search_button );
        ImageView searchViewCloseIcon = searchView.findViewById( R.id.search_close_btn );

        // If statement to change the graphics of icons to match the application theme
        if( sharedThemeName.equals( getString( R.string.lbl_dark ) ) ) {
            searchViewIcon.setImageResource( R.drawable.ic_search_white );
        } else {
            searchViewIcon.setImageResource( R.drawable.ic_search );
        }

        searchViewCloseIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Collapse the search view
                if( !searchView.isIconified() ) searchView.setIconified( true );
                Log.e( "Searchview ", "Closed" );
                // Clearing the query lets the next onResume reload the full list again.
                queryText = "";
            }
        } );

        deleteAllMenuItem = menu.findItem( R.id.action_deleteall );
        generatePdfMenuItem = menu.findItem( R.id.action_genpdf );
        generateXlsMenuItem = menu.findItem( R.id.action_genxls );

        // Grey out the deleteAll, generate pdf and xls actionbar menu icon if no items are present
        if( productList.getAdapter().getCount() > 0 ) {
            deleteAllMenuItem.setEnabled( true );
            generatePdfMenuItem.setEnabled( true );
            generateXlsMenuItem.setEnabled( true );
        } else {
            deleteAllMenuItem.setEnabled( false );
            generatePdfMenuItem.setEnabled( false );
            generateXlsMenuItem.setEnabled( false );
        }
        // If the nav drawer is open, hide action items related to the content view
        return !drawerOpen;
    }

    /**
     * Handles only request code 101, the one requestCameraPermission uses. A grant launches the
     * scanner with the same extras as the menu path, and a denial or an empty result array shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch( requestCode ) {
            case 101:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    Intent intent = new Intent( this, BarcodeCaptureActivity.class );
                    intent.putExtra( "AutoFocus", true );
                    intent.putExtra( "UseFlash", false );
                    startActivityForResult( intent, 9001 );
                } else {
                    Toast.makeText( this, "Please allow this app to access camera on your device", Toast.LENGTH_SHORT ).show();
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    /**
     * Runs on every return to this screen, including after the scanner, settings, the editor and
     * theme changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Check if we're just refreshing the list because we're coming back from the scanner
        if( !barScanInProgress ) {
            // Reload the product list unless a search query is active
            if( queryText.equals( "" ) ) loadProductList( "" );
            setTitle( getString( R.string.app_name ) );
            loadCategoryList();
            // Reloading without a category shows all products, so the selected category goes back
            // to empty to match, and a later PDF prints everything.
            selectedCategory = "";
        }

        // Cleared unconditionally so only the first resume after a scan is skipped.
        barScanInProgress = false;

        // Load the account image
        Picasso.get().load( accountUri ).placeholder( R.drawable.ic_account ).error( R.drawable.ic_account ).into( accountImage );

        // Listen to changes in preferences
        sharedPreferences.registerOnSharedPreferenceChangeListener( changeListener );

        // Read which fields the product detail dialog shows
        show_costPrice = sharedPreferences.getBoolean( "costprice_list", true );
        show_description = sharedPreferences.getBoolean( "description_list", true );

        // Restart the activity to apply a changed theme
        if( themeChanged ) {
            editor = sharedPreferences.edit();
            editor.putBoolean( "theme_changed", false );
            editor.apply();
            Intent i = new Intent( this, DisplayActivity.class );
            finish();
            overridePendingTransition( 0, 0 );
            startActivity( i );
            overridePendingTransition( 0, 0 );
        }

        if( adView != null ) adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Display the account name and email in nav menu header
        account = GoogleSignIn.getLastSignedInAccount( this );
        // A signed-in account replaces the logo in the drawer header with the name, email and
        // photo; with no account the logo is shown instead.
        if( account != null ) {
            appLogo.setVisibility( View.GONE );
            accountName.setText( account.getDisplayName() );
            accountEmail.setText( account.getEmail() );
            accountUri = account.getPhotoUrl();
            accountInfoContainer.setVisibility( View.VISIBLE );
        } else {
            accountInfoContainer.setVisibility( View.GONE );
            appLogo.setVisibility( View.VISIBLE );
        }
    }

    private boolean hasCameraPermission() {
        return ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED );
    }

    /**
     * The id is concatenated into the WHERE clause, so it must be the numeric text held in the
     * row's hidden id view. After the delete the full list reloads and the title and category
     * reset.
     */
    private void deleteProduct( String deleteId ) {
        database = dbHelper.getWritableDatabase();
        database.delete( PriceListDatabase.itemTable, "id=" + deleteId, null );
        database.close();
        loadProductList( "" );
        setTitle( getString( R.string.app_name ) );
        Toast.makeText( this, "Product deleted", Toast.LENGTH_SHORT ).show();
        // this is to prevent showing an empty list of uncategorized item after deleting
        selectedCategory = "";
    }

    /**
     * Loads products for one category, or all of them when categoryId is empty, sorts them by name
     * without regard to case, and installs a new adapter. Because it clears sharedBarcode, any
     * earlier barcode view ends here.
     */
    private void loadProductList( String categoryId ) {
        // get list of products and add them to the shared adapter
        database = dbHelper.getWritableDatabase();

        // An empty id is passed to the helper as null, which this class uses to mean all
        // categories.
        if( categoryId.equals( "" ) ) listProduct = dbHelper.getItemsByCategory( null );
        else listProduct = dbHelper.getItemsByCategory( categoryId );

        // Case-insensitive ordering places "apple", "Banana" and "cherry" in that order, where a
        // plain comparison would put "Banana" first. Collections.sort is stable, so names that
        // differ only in case keep their database order.
        Collections.sort( listProduct, new Comparator< HashMap< String, String > >() {
            @Override
            public int compare( HashMap< String, String > a, HashMap< String, String > b ) {
                return a.get( "name" ).toLowerCase().compareTo( b.get( "name" ).toLowerCase() );
            }
        } );

        // The from and to arrays pair up by position: "name" goes to txt_product_lv, "id" to
        // txt_id_lv, and so on. The row click handlers later read these same views back as the
        // product data.
        adapter_product = new PriceListAdapter( this, listProduct, R.layout.product_listcell_dark,
                new String[] { "name", "sizeweight", "quantity", "catid", "catname", "upc", "cost", "sale", "id", "date", "colorid", "description" },
                new int[] { R.id.txt_product_lv, R.id.txt_sizeweight_lv, R.id.txt_quantity_lv, R.id.txt_categoryid_lv, R.id.txt_categoryname_lv, R.id.txt_upc_lv, R.id.txt_cost_lv, R.id.txt_sale_lv, R.id.txt_id_lv, R.id.txt_date_lv, R.id.txt_colorid_lv, R.id.txt_description_lv } );

        productList.setAdapter( adapter_product );
        productList.setTextFilterEnabled( true );
        // The empty-state image is shown only when the new adapter has no rows.
        if( productList.getAdapter().getCount() > 0 ) emptyView.setVisibility( View.GONE );
        else emptyView.setVisibility( View.VISIBLE );

        // Reset the barcode value to null once it's used to retrieve the items
        sharedBarcode = null;
    }

    /**
     * Shows only the products whose UPC matches the scanned value, sorted and bound the same way
     * as loadProductList. Unlike loadProductList it leaves sharedBarcode untouched, because
     * onActivityResult sets it right after this call.
     */
    private void loadProductListByBarcode( String barcode ) {

        database = dbHelper.getWritableDatabase();

        listProduct = dbHelper.getItemsByUpc( barcode );

        Collections.sort( listProduct, new Comparator< HashMap< String, String > >() {
            @Override
            public int compare( HashMap< String, String > a, HashMap< String, String > b ) {
                return a.get( "name" ).toLowerCase().compareTo( b.get( "name" ).toLowerCase() );
            }
        } );

        adapter_product = new PriceListAdapter( this, listProduct, R.layout.product_listcell_dark,
                new String[] { "name", "sizeweight", "quantity", "catid", "catname", "upc", "cost", "sale", "id", "date", "colorid", "description" },
                new int[] { R.id.txt_product_lv, R.id.txt_sizeweight_lv, R.id.txt_quantity_lv, R.id.txt_categoryid_lv, R.id.txt_categoryname_lv, R.id.txt_upc_lv, R.id.txt_cost_lv, R.id.txt_sale_lv, R.id.txt_id_lv, R.id.txt_date_lv, R.id.txt_colorid_lv, R.id.txt_description_lv } );

        productList.setAdapter( adapter_product );
        productList.setTextFilterEnabled( true );
        if( productList.getAdapter().getCount() > 0 ) emptyView.setVisibility( View.GONE );
        else emptyView.setVisibility( View.VISIBLE );
    }

    private void logFirebaseRegistrationId() {
        // Reads the private preferences file "ah_firebase"; a missing "regId" key produces no log
        // line.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                "ah_firebase", MODE_PRIVATE );
        String regId = pref.getString( "regId", null );
        if( regId != null ) Log.e( "Firebase reg id: ", regId );
    }

    /**
     * Fills the drawer with categories sorted by name without regard to case, binding the name, id
     * and color columns, and makes each entry reload the product list for that category.
     */
    private void loadCategoryList() {
        database = dbHelper.getWritableDatabase();

        listCategory = dbHelper.getCategories( null );

        Collections.sort( listCategory, new Comparator< HashMap< String, String > >() {
            @Override
            public int compare( HashMap< String, String > a, HashMap< String, String > b ) {
                return a.get( "name" ).toLowerCase().compareTo( b.get( "name" ).toLowerCase() );
            }
        } );

        adapter_category = new SimpleAdapter( this, listCategory, R.layout.nav_listcell,
                new String[] { "name", "catid", "colorid" },
                new int[] { R.id.nav_category_lv, R.id.nav_id_lv, R.id.nav_cat_indicator } );

        // Returning true for every view tells SimpleAdapter that this binder handled all the
        // bindings, so it skips its own default binding.
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
            public boolean setViewValue( View aView, Object aData, String aTextRepresentation ) {
                if( aView.getId() == R.id.nav_category_lv ) {
                    ( ( TextView ) aView ).setText( aTextRepresentation );
                }
                if( aView.getId() == R.id.nav_id_lv ) {
                    ( ( TextView ) aView ).setText( aTextRepresentation );
                }
                if( aView.getId() == R.id.nav_cat_indicator ) {
                    // The stored color id has no leading hash, so one is prepended: "336699"
                    // becomes "#336699". Color.parseColor throws IllegalArgumentException on text
                    // it cannot parse.
                    aView.setBackgroundColor( Color.parseColor( "#" + aTextRepresentation ) );
                }
                return true;
            }

        };

        adapter_category.setViewBinder( viewBinder );
        drawerCategoryList.setAdapter( adapter_category );
        drawerCategoryList.setTextFilterEnabled( true );
        drawerCategoryList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
                hideKeyboard( view );
                // The category id comes from the row's nav_id_lv text view, not from the click
                // position, so it always matches the row that was tapped.
                TextView categoryID = view.findViewById( R.id.nav_id_lv );
                TextView categoryName = view.findViewById( R.id.nav_category_lv );
                loadProductList( categoryID.getText().toString() );
                setTitle( categoryName.getText() );
                drawerLayout.closeDrawer( navigationView );
                // Remembered so the PDF dialog prints only this category.
                selectedCategory = categoryID.getText().toString();
            }
        } );
    }

    /**
     * Converts the screen width from pixels to density-independent pixels for the adaptive banner.
     * For example, 1080 px at density 2.625 gives 411.43, and the int cast truncates it to a width
     * of 411.
     */
    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics( outMetrics );

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = ( int ) ( widthPixels / density );

        // Get an adaptive banner AdSize for this width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize( this, adWidth );
    }

    private void hideKeyboard( View view ) {
        InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    private void initializeMobileAdsSDK() {
        // getAndSet returns the previous value, so only the first caller gets past this check and
        // every later call returns at once.
        if( isMobileAdsInitializeCalled.getAndSet( true ) ) return;

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize( this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete( InitializationStatus initializationStatus ) {
            }
        } );
    }

    /**
     * Runs after the consent form is dismissed, or right away when no form is needed. An error is
     * only logged, and ads start only if consent now allows requesting them.
     */
    private void onConsentUpdate( FormError formError ) {
        if( formError != null ) {
            Log.w( "ContentValues", String.format( "%s: %s", formError.getErrorCode(), formError.getMessage() ) );
        }

        // Initialize the Google Mobile Ads SDK if we can request ads.
        if( consentInformation.canRequestAds() ) {
            initializeMobileAdsSDK();
        }
    }

    private void onConsentReady() {
        // Loads and shows the consent form only if the consent information requires one, and
        // passes the outcome to onConsentUpdate.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired( this, this::onConsentUpdate );
    }

    private static void logConsentError( FormError consentError ) {
        Log.w( "ContentValues", String.format( "%s: %s", consentError.getErrorCode(), consentError.getMessage() ) );
    }

    /**
     * Uses the adaptive size from computeAdSize and loads in the background. This runs from
     * onCreate before setupUi starts the consent request.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = computeAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize( adSize );

        // Start loading the ad in the background.
        adView.loadAd( adRequest );
    }

    /**
     * The request code 101 must match the case in onRequestPermissionsResult, or the grant would
     * never start the scanner.
     */
    private void requestCameraPermission() {
        String[] permissions = { Manifest.permission.CAMERA };

        ActivityCompat.requestPermissions( this, permissions, 101 );
    }

    private void setupSearchView( MenuItem searchMenuItem, SearchManager searchManager ) {
        SearchView searchView = ( SearchView ) MenuItemCompat.getActionView( searchMenuItem );
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
        searchView.setQueryHint( "Search Product" );
        // Each keystroke filters the current product adapter and records the text, so onResume
        // knows a search is active. Submitting filters again but does not update queryText.
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange( String newText ) {
                DisplayActivity.this.adapter_product.getFilter().filter( newText );
                queryText = newText;
                Log.i( "on text chnge text: ", newText );
                return true;
            }

            @Override
            public boolean onQueryTextSubmit( String query ) {
                DisplayActivity.this.adapter_product.getFilter().filter( query );
                Log.i( "on query submit: ", query );
                return true;
            }
        } );
    }

    /**
     * Makes sure each lookup table has its default row: the category with catid 1, and rows with
     * id 1 in the business, client, tax and signature tables. Missing rows are inserted by name
     * only, apart from the tax row, which also stores a value, and existing rows are left alone.
     */
    public void ensureDefaultRows() {
        // Check the default rows.
        database = dbHelper.getWritableDatabase();
        cursor = database.rawQuery( "SELECT * FROM " + PriceListDatabase.categoryTable + " WHERE catid= 1", null );
        // If none exist, then insert the "Uncategorized" row.
        if( cursor.getCount() <= 0 ) {
            // Create the Uncategorized category.
            ContentValues cv = new ContentValues();
            cv.put( "name", "Uncategorized" );
            database.insert( PriceListDatabase.categoryTable, null, cv );
        }
        // The cursor field is reused for each table, so each query's cursor is closed before the
        // next one is opened.
        cursor.close();
        cursor = database.rawQuery( "SELECT * FROM " + PriceListDatabase.businessTable + " WHERE id= 1", null );
        // If none exist, then insert the "No Business" row.
        if( cursor.getCount() <= 0 ) {
            // Create the default business.
            ContentValues cv = new ContentValues();
            cv.put( "name", "No Business" );
            database.insert( PriceListDatabase.businessTable, null, cv );
        }
        cursor.close();
        cursor = database.rawQuery( "SELECT * FROM " + PriceListDatabase.clientTable + " WHERE id= 1", null );
        // If none exist, then insert the "No Client" row.
        if( cursor.getCount() <= 0 ) {
            // Create the default client.
            ContentValues cv = new ContentValues();
            cv.put( "name", "No Client" );
            database.insert( PriceListDatabase.clientTable, null, cv );
        }
        cursor.close();
        cursor = database.rawQuery( "SELECT * FROM " + PriceListDatabase.taxTable + " WHERE id= 1", null );
        // If none exist, then insert the "No Tax" row.
        if( cursor.getCount() <= 0 ) {
            // Create the default tax.
            ContentValues cv = new ContentValues();
            cv.put( "name", "No Tax" );
            // The tax row also needs a value column, filled from the helper's defaultStatus
            // constant.
            cv.put( "value", PriceListDatabase.defaultStatus );
            database.insert( PriceListDatabase.taxTable, null, cv );
        }
        cursor.close();
        cursor = database.rawQuery( "SELECT * FROM " + PriceListDatabase.signatureTable + " WHERE id= 1", null );
        // If none exist, then insert the "No Signature" row.
        if( cursor.getCount() <= 0 ) {
            // Create the default signature.
            ContentValues cv = new ContentValues();
            cv.put( "name", "No Signature" );
            database.insert( PriceListDatabase.signatureTable, null, cv );
        }
        cursor.close();
    }

    /**
     * Asks for a consent status update with the under-age flag off. The update finishes
     * asynchronously through onConsentReady, or logConsentError on failure.
     */
    public void requestConsentInfo() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent( false ).build();

        consentInformation = UserMessagingPlatform.getConsentInformation( this );
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                this::onConsentReady,
                formError -> logConsentError( formError ) );

        // canRequestAds reflects consent stored by earlier sessions, so ads can start now without
        // waiting for the update; the AtomicBoolean keeps this call and the callback path from
        // both initializing.
        if( consentInformation.canRequestAds() ) initializeMobileAdsSDK();
    }

    /**
     * Shows the detail image at full size in its own dialog. The photo dialog's delete button is
     * relabelled Close and only cancels the dialog.
     */
    public void showPhotoDialog() {
        // Build the full-size photo dialog
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        View view_other_dialog = getLayoutInflater().inflate( R.layout.photo_dialog, null );
        Button cancel = view_other_dialog.findViewById( R.id.btn_deletephoto );
        ImageView fullphoto = view_other_dialog.findViewById( R.id.iv_photo_dlog );
        // The drawable is copied from the detail dialog's image view, so this depends on a detail
        // dialog having been opened first.
        fullphoto.setImageDrawable( detailImage.getDrawable() );
        cancel.setText( "Close" );
        builder.setView( view_other_dialog );
        final AlertDialog dialog = builder.create();
        dialog.show();
        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dialog.cancel();
            }
        } );
    }

    /**
     * The dialog's checkboxes update the include flags through pdfCheckboxClicked; Generate sends
     * those flags and the selected category to PdfPrintUsage.
     */
    public void showPdfOptionsDialog() {
        // Build the pdf options dialog
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        View view_pdf_dialog = getLayoutInflater().inflate( R.layout.pdfoptions_dialog, null );
        Button generatePdf = view_pdf_dialog.findViewById( R.id.btn_generate );

        builder.setView( view_pdf_dialog );
        final AlertDialog dialog = builder.create();
        dialog.show();

        generatePdf.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Print the product list of the selected category
                Intent intent = new Intent( DisplayActivity.this, PdfPrintUsage.class );
                intent.putExtra( "print_category", selectedCategory );
                intent.putExtra( "isCategory", includeCategory_boolean );
                intent.putExtra( "isSizeWeight", includeSizeWeight_boolean );
                intent.putExtra( "isQuantity", includeQuantity_boolean );
                intent.putExtra( "isCostPrice", includeCostPrice_boolean );
                intent.putExtra( "isSalePrice", includeSalePrice_boolean );
                intent.putExtra( "isDescription", includeDescription_boolean );
                startActivity( intent );
                dialog.cancel();
                // Reset the boolean after user clicks generate pdf option
                includeCategory_boolean = true;
                includeSizeWeight_boolean = true;
                includeQuantity_boolean = true;
                includeCostPrice_boolean = true;
                includeSalePrice_boolean = true;
                includeDescription_boolean = true;
            }
        } );
    }

    /**
     * Unlike the PDF path, there is no options dialog here; the flags as they are now go straight
     * to the export screen and are not reset.
     */
    public void exportXls() {
        openExportActivity();
    }

    /**
     * Called once from onCreate, after views and preferences are ready. It seeds default rows,
     * builds the drawer toggle, installs every click and long-click handler, defines the
     * preference listener that onResume registers, and finally starts the consent request.
     */
    public void setupUi() {
        // Set the listview background color according to light/dark theme
        if( sharedThemeName.equals( getString( R.string.lbl_dark ) ) )
            productList.setBackgroundColor( getResources().getColor( R.color.colorPrimaryDark ) );
        else
            productList.setBackgroundColor( getResources().getColor( R.color.list_divider_light ) );

        // Runs before any list load, so the default category row exists before products are shown.
        ensureDefaultRows();

        drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, R.string.drawer_open, R.string.drawer_close ) {
            @Override
            public void onDrawerOpened( View view ) {
                super.onDrawerOpened( view );
                hideKeyboard( view );
                drawerOpen = true;
                // Invalidating makes onPrepareOptionsMenu run again, which hides or shows the
                // action items from the updated drawerOpen value.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed( View view ) {
                super.onDrawerClosed( view );
                drawerOpen = false;
                invalidateOptionsMenu();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled( true );
        drawerLayout.setDrawerListener( drawerToggle );

        headerContainer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The header opens the account screen only while the application object's
                // showAppOpenAd flag is true; otherwise the tap does nothing.
                if( app.showAppOpenAd ) {
                    drawerLayout.closeDrawer( navigationView );
                    Intent intent = new Intent( DisplayActivity.this, AccountActivity.class );
                    startActivity( intent );
                }
            }
        } );

        allItemsText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                loadProductList( "" );
                setTitle( getString( R.string.app_name ) );
                drawerLayout.closeDrawer( navigationView );
                // Resets the category so a later PDF prints every product, matching the full list
                // now on screen.
                selectedCategory = "";
            }
        } );

        manageButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                drawerLayout.closeDrawer( navigationView );
                Intent addCategoryIntent = new Intent( DisplayActivity.this, AddEditCategoryActivity.class );
                startActivity( addCategoryIntent );
            }
        } );

        // Opens a detail dialog built from the tapped row. The text comes from the row's hidden
        // text views, and the image is read from the database by the row's id. Delete, edit, share
        // and image taps are wired before the dialog is created.
        productList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView< ? > a, View v, int position, long id ) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( DisplayActivity.this );
                LayoutInflater layoutInflater = getLayoutInflater();

                View detailDialog = layoutInflater.inflate( R.layout.details_prod_dialog, null );
                RelativeLayout costWrapper = detailDialog.findViewById( R.id.dlog_costprice_wrapper );
                RelativeLayout descWrapper = detailDialog.findViewById( R.id.dlog_description_wrapper );

                // The cost and description sections are hidden according to flags read from
                // preferences in onResume.
                if( !show_costPrice ) costWrapper.setVisibility( View.GONE );
                if( !show_description ) descWrapper.setVisibility( View.GONE );

                detailName = detailDialog.findViewById( R.id.txt_product_dlog );
                detailSizeWeight = detailDialog.findViewById( R.id.txt_sizeweight_dlog );
                detailCost = detailDialog.findViewById( R.id.txt_cost_dlog );
                detailSale = detailDialog.findViewById( R.id.txt_sale_dlog );
                detailQuantity = detailDialog.findViewById( R.id.txt_quantity_dlog );
                detailCategory = detailDialog.findViewById( R.id.txt_category_dlog );
                detailDescription = detailDialog.findViewById( R.id.txt_description_dlog );
                detailDate = detailDialog.findViewById( R.id.txt_date_dlog );
                detailDeleteButton = detailDialog.findViewById( R.id.ib_delete_dlog );
                detailEditButton = detailDialog.findViewById( R.id.ib_edit_dlog );
                detailShareButton = detailDialog.findViewById( R.id.ib_share_dlog );
                detailImage = detailDialog.findViewById( R.id.iv_product );

                listName = v.findViewById( R.id.txt_product_lv );
                listSizeWeight = v.findViewById( R.id.txt_sizeweight_lv );
                listCost = v.findViewById( R.id.txt_cost_lv );
                listSale = v.findViewById( R.id.txt_sale_lv );
                listQuantity = v.findViewById( R.id.txt_quantity_lv );
                listCategoryName = v.findViewById( R.id.txt_categoryname_lv );
                listCategoryId = v.findViewById( R.id.txt_categoryid_lv );
                listColorId = v.findViewById( R.id.txt_colorid_lv );
                listUpc = v.findViewById( R.id.txt_upc_lv );
                listDescription = v.findViewById( R.id.txt_description_lv );
                listId = v.findViewById( R.id.txt_id_lv );
                listDate = v.findViewById( R.id.txt_date_lv );

                Cursor cursor = null;

                database = dbHelper.getWritableDatabase();
                try {
                    // The id from the row's hidden view is placed directly into the query, so it
                    // must be numeric.
                    cursor = database.rawQuery( "SELECT image FROM " + PriceListDatabase.itemTable + " WHERE id = " + listId.getText().toString(), null );
                    if( cursor.getCount() > 0 ) {
                        cursor.moveToFirst();
                        String base64;
                        base64 = cursor.getString( cursor.getColumnIndex( "image" ) );
                        // A value that is null, empty, or no longer than 10 characters counts as
                        // no image; disabling the view then keeps its click from opening the photo
                        // dialog.
                        if( base64 != null && !base64.equals( "" ) && base64.length() > 10 ) {
                            // Base64.decode throws IllegalArgumentException on malformed text, and
                            // decodeByteArray returns null for bytes it cannot decode.
                            byte[] imageAsBytes = Base64.decode( base64, Base64.DEFAULT );
                            Bitmap photoBitmap = BitmapFactory.decodeByteArray( imageAsBytes, 0, imageAsBytes.length );
                            detailImage.setImageBitmap( photoBitmap );
                        } else {
                            detailImage.setEnabled( false );
                        }
                    }
                } finally {
                    cursor.close();
                }

                database.close();

                detailName.setText( listName.getText() );
                detailCategory.setText( listCategoryName.getText() );
                // An empty size, quantity or description is shown as the na_value string instead
                // of a blank.
                if( listSizeWeight.getText().length() < 1 ) detailSizeWeight.setText( getString( R.string.na_value ) );
                else detailSizeWeight.setText( listSizeWeight.getText() );

                if( listQuantity.getText().length() < 1 ) detailQuantity.setText( getString( R.string.na_value ) );
                else detailQuantity.setText( listQuantity.getText() );

                if( listDescription.getText().length() < 1 ) detailDescription.setText( getString( R.string.na_value ) );
                else detailDescription.setText( listDescription.getText() );

                // SymPrice is formatted with the currency symbol and the raw number; the share
                // text below reuses these formatted strings.
                detailCost.setText( getString( R.string.SymPrice, sharedCurrencySymbol, listCost.getText().toString() ) );
                detailSale.setText( getString( R.string.SymPrice, sharedCurrencySymbol, listSale.getText().toString() ) );

                detailDate.setText( listDate.getText() );

                detailDeleteButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        // The dialog field refers to the dialog created at the end of this
                        // handler, which already exists by the time any button can be pressed.
                        dialog.dismiss();
                        final DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // Both buttons share one listener, and only the positive button
                                // deletes; the negative button and any other choice do nothing.
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        deleteProduct( listId.getText().toString() );
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder( DisplayActivity.this ).setMessage( "Delete " + listName.getText().toString() + "?" ).setPositiveButton( "Yes", delete ).setNegativeButton( "No", delete );
                        builder.show();
                    }
                } );

                detailEditButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        dialog.dismiss();
                        // Opens the editor in update mode with every field of the row, keyed by
                        // the same names used for list binding; the id extra selects the product
                        // to update.
                        Intent intent = new Intent( getApplicationContext(), AddEditActivity.class );

                        intent.putExtra( "name", listName.getText().toString() );
                        intent.putExtra( "sizeweight", listSizeWeight.getText().toString() );
                        intent.putExtra( "cost", listCost.getText().toString() );
                        intent.putExtra( "sale", listSale.getText().toString() );
                        intent.putExtra( "quantity", listQuantity.getText().toString() );
                        intent.putExtra( "catname", listCategoryName.getText().toString() );
                        intent.putExtra( "catid", listCategoryId.getText().toString() );
                        intent.putExtra( "colorid", listColorId.getText().toString() );
                        intent.putExtra( "upc", listUpc.getText().toString() );
                        intent.putExtra( "description", listDescription.getText().toString() );
                        intent.putExtra( "id", listId.getText().toString() );
                        intent.putExtra( "update", true );

                        startActivity( intent );
                    }
                } );

                detailShareButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        dialog.dismiss();
                        // Builds a plain-text summary of name, category, size, quantity and both
                        // prices for the system share sheet.
                        String shareText = listName.getText().toString() + " - " + listCategoryName.getText().toString() + "\n" +
                                getString( R.string.lbl_sizeweight ) + " : " + listSizeWeight.getText().toString() + "\n" +
                                getString( R.string.lbl_quantity ) + " : " + listQuantity.getText().toString() + "\n" +
                                getString( R.string.lbl_form_cost_nors ) + " : " + detailCost.getText().toString() + "\n" +
                                getString( R.string.lbl_form_sale_nors ) + " : " + detailSale.getText().toString();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction( Intent.ACTION_SEND );
                        sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        sendIntent.setType( "text/plain" );
                        startActivity( sendIntent );
                    }
                } );

                detailImage.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        showPhotoDialog();
                    }
                } );

                alertDialogBuilder.setView( detailDialog );
                // Assigned to the field, not a local, so the delete, edit and share handlers above
                // can dismiss this same dialog.
                dialog = alertDialogBuilder.create();
                dialog.show();
            }
        } );

        // A long press skips the detail dialog and opens the editor directly with the same extras,
        // apart from the date. Returning true consumes the event so the short-click handler does
        // not also run.
        productList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick( AdapterView< ? > parent, View v, int position, long id ) {
                listName = v.findViewById( R.id.txt_product_lv );
                listSizeWeight = v.findViewById( R.id.txt_sizeweight_lv );
                listCost = v.findViewById( R.id.txt_cost_lv );
                listSale = v.findViewById( R.id.txt_sale_lv );
                listQuantity = v.findViewById( R.id.txt_quantity_lv );
                listCategoryName = v.findViewById( R.id.txt_categoryname_lv );
                listCategoryId = v.findViewById( R.id.txt_categoryid_lv );
                listColorId = v.findViewById( R.id.txt_colorid_lv );
                listUpc = v.findViewById( R.id.txt_upc_lv );
                listDescription = v.findViewById( R.id.txt_description_lv );
                listId = v.findViewById( R.id.txt_id_lv );

                Intent editItemIntent = new Intent( getApplicationContext(), AddEditActivity.class );

                editItemIntent.putExtra( "name", listName.getText().toString() );
                editItemIntent.putExtra( "sizeweight", listSizeWeight.getText().toString() );
                editItemIntent.putExtra( "cost", listCost.getText().toString() );
                editItemIntent.putExtra( "sale", listSale.getText().toString() );
                editItemIntent.putExtra( "quantity", listQuantity.getText().toString() );
                editItemIntent.putExtra( "catname", listCategoryName.getText().toString() );
                editItemIntent.putExtra( "catid", listCategoryId.getText().toString() );
                editItemIntent.putExtra( "colorid", listColorId.getText().toString() );
                editItemIntent.putExtra( "upc", listUpc.getText().toString() );
                editItemIntent.putExtra( "description", listDescription.getText().toString() );
                editItemIntent.putExtra( "id", listId.getText().toString() );
                editItemIntent.putExtra( "update", true );

                startActivity( editItemIntent );
                return true;
            }
        } );

        // A new product starts in update=false mode with the default category preset: name
        // "Uncategorized", the helper's defaultOne id and a fixed color id.
        addProductFab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Intent addItemIntent = new Intent( DisplayActivity.this, AddEditActivity.class );
                addItemIntent.putExtra( "update", false );
                addItemIntent.putExtra( "catname", "Uncategorized" );
                addItemIntent.putExtra( "catid", String.valueOf( PriceListDatabase.defaultOne ) );
                addItemIntent.putExtra( "colorid", "868686" );
                startActivity( addItemIntent );
            }
        } );

        // Keeps the cached currency symbol and the theme-restart flag in step with settings
        // changes; other keys are ignored.
        changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
                if( key.equals( "currency_symbol" ) ) {
                    sharedCurrencySymbol = sharedPreferences.getString( "currency_symbol", "$" );
                } else if( key.equals( "theme_changed" ) ) {
                    themeChanged = sharedPreferences.getBoolean( "theme_changed", false );
                }
            }
        };
        // Show the form to update user consent
        requestConsentInfo();
    }

    /**
     * Handles only successful results with request code 9001, which come from the scanner.
     * Cancelled or failed results go to the superclass, and other request codes are ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( resultCode != RESULT_OK ) {
            super.onActivityResult( requestCode, resultCode, data );
        } else {
            if( requestCode == 9001 ) {
                selectedCategory = "";
                // Set before onResume runs, so onResume keeps the barcode matches instead of
                // reloading all products.
                barScanInProgress = true;
                if( data != null ) {
                    result = data.getParcelableExtra( "Barcode" );
                    loadProductListByBarcode( result.displayValue );
                    // Recorded after the load, because loadProductListByBarcode leaves it alone
                    // and the Back key uses it to leave barcode results.
                    sharedBarcode = result.displayValue;
                } else {
                    // With no data there is nothing to protect, so the flag is cleared and
                    // onResume reloads as usual.
                    barScanInProgress = false;
                    Log.e( "SCAN", "No barcode captured, intent data is null" );
                }
            }
        }
    }

    /**
     * Copies each checkbox's new state into the include flag that matches its view id; ids not
     * listed leave every flag unchanged.
     */
    public void pdfCheckboxClicked( View view ) {
        // Is the view now checked?
        boolean checked = ( ( CheckBox ) view ).isChecked();

        // Check which checkbox was clicked
        switch( view.getId() ) {
            case R.id.cb_category:
                if( checked ) includeCategory_boolean = true;
                else includeCategory_boolean = false;
                break;
            case R.id.cb_sizeweight:
                if( checked ) includeSizeWeight_boolean = true;
                else includeSizeWeight_boolean = false;
                break;
            case R.id.cb_quantity:
                if( checked ) includeQuantity_boolean = true;
                else includeQuantity_boolean = false;
                break;
            case R.id.cb_costprice:
                if( checked ) includeCostPrice_boolean = true;
                else includeCostPrice_boolean = false;
                break;
            case R.id.cb_saleprice:
                if( checked ) includeSalePrice_boolean = true;
                else includeSalePrice_boolean = false;
                break;
            case R.id.cb_description:
                if( checked ) includeDescription_boolean = true;
                else includeDescription_boolean = false;
                break;
        }
    }

    /**
     * Sends the six include flags to ExportActivity under the same extra keys the PDF path uses;
     * unlike the PDF path, no category is passed.
     */
    public void openExportActivity() {
        Intent intent = new Intent( DisplayActivity.this, ExportActivity.class );
        intent.putExtra( "isCategory", includeCategory_boolean );
        intent.putExtra( "isSizeWeight", includeSizeWeight_boolean );
        intent.putExtra( "isQuantity", includeQuantity_boolean );
        intent.putExtra( "isCostPrice", includeCostPrice_boolean );
        intent.putExtra( "isSalePrice", includeSalePrice_boolean );
        intent.putExtra( "isDescription", includeDescription_boolean );
        startActivity( intent );
    }

    /**
     * Writes the same include flags as pdfCheckboxClicked, so choices made in one export's
     * checkboxes carry over to the other until the PDF path resets them.
     */
    public void xlsCheckboxClicked( View view ) {
        // Is the view now checked?
        boolean checked = ( ( CheckBox ) view ).isChecked();

        // Check which checkbox was clicked
        switch( view.getId() ) {
            case R.id.cb_category:
                if( checked ) includeCategory_boolean = true;
                else includeCategory_boolean = false;
                break;
            case R.id.cb_sizeweight:
                if( checked ) includeSizeWeight_boolean = true;
                else includeSizeWeight_boolean = false;
                break;
            case R.id.cb_quantity:
                if( checked ) includeQuantity_boolean = true;
                else includeQuantity_boolean = false;
                break;
            case R.id.cb_costprice:
                if( checked ) includeCostPrice_boolean = true;
                else includeCostPrice_boolean = false;
                break;
            case R.id.cb_saleprice:
                if( checked ) includeSalePrice_boolean = true;
                else includeSalePrice_boolean = false;
                break;
            case R.id.cb_description:
                if( checked ) includeDescription_boolean = true;
                else includeDescription_boolean = false;
                break;
        }
    }
}
