package com.solviren.lite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Lists the user's cloud backups and restores the old-format backup into the current database,
 * replacing local items and categories.
 */
public class BackupListActivity extends AppCompatActivity
{
    LinearLayout mainContentLayout;
    LinearLayout loadingLayout;
    LinearLayout successLayout;
    RelativeLayout newBackupLayout;
    RelativeLayout oldBackupLayout;
    TextView newBackupDateView;
    TextView oldBackupDateView;
    TextView loadingMessageView;
    private FirebaseAnalytics analytics;
    FirebaseStorage storage;
    GoogleSignInAccount signedInAccount;
    String userId;
    PriceListDatabase dbHelper;
    LegacyPriceListDatabase backupDbHelper;
    String themeName;
    SharedPreferences preferences;
    ArrayList<HashMap<String, String>> categoryList;
    SQLiteDatabase database;
    String oldBackupReference;
    String oldBackupFileName="pricelistdata";
    String backupDbFileName="pricelistdata.db";
    // Banner ad
    private AdView adView;
    private FrameLayout adContainer;

    private AdSize computeAdSize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent width, truncated. For example, 1080 px at density
        // 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Formats in the device's default time zone and locale. With "dd/MM/yy hh:mm a", 'hh' is the
     * 12-hour clock and 'a' adds the AM/PM marker.
     */
    public static String formatDate(long milliSeconds, String dateFormat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }


    private void onRestoreConfirmed(DialogInterface dialog, int which)
    {
        downloadOldBackup();
    }


    private static void onRestoreCancelled(DialogInterface dialog, int which)
    {
        Log.e("Confirmation", "Restore cancelled");
    }


    private void showRestoringMessage()
    {
        loadingMessageView.setText("Restoring backup");
    }


    /**
     * Runs when the download succeeds. The temp file holds the backup and dbFile is the local
     * database it replaces.
     */
    private void onBackupDownloaded(File backupTempFile, File dbFile, FileDownloadTask.TaskSnapshot taskSnapshot)
    {
        // Backup file downloaded. Copy it over the local database file
        // Show the restoring message
        runOnUiThread(this::showRestoringMessage);
        try
        {
            // FileOutputStream truncates dbFile, and transferFrom copies src.size() bytes from
            // position 0, so the local file becomes a byte-for-byte copy of the backup.
            try (FileChannel src = new FileInputStream(backupTempFile).getChannel();
                 FileChannel dst = new FileOutputStream(dbFile).getChannel())
            {
                dst.transferFrom(src, 0, src.size());
            }
            // The downloaded copy is not needed once it is in place.
            backupTempFile.delete();
            // DB file copied, restore its records in the background
            new Thread(this::restoreProducts).start();
        }
        catch (Exception ex)
        {
            // Something went wrong while copying the backup
            loadingLayout.setVisibility(View.GONE);
            mainContentLayout.setVisibility(View.VISIBLE);
            Log.e("Error", "DB is not downloaded", ex);
            Toast.makeText(BackupListActivity.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Brings back the backup list so the user can try again.
     */
    private void onDownloadFailed(Exception exception)
    {
        // Something went wrong while downloading the backup
        loadingLayout.setVisibility(View.GONE);
        mainContentLayout.setVisibility(View.VISIBLE);
        Toast.makeText(BackupListActivity.this, "Failed. Please try again.", Toast.LENGTH_SHORT).show();
    }


    private void onBackupMetadataLoaded(StorageMetadata storageMetadata)
    {
        // Called when the metadata of a file is fetched from the server
        System.out.println("FileCreated: " + storageMetadata.getCreationTimeMillis());
        System.out.println("FileUpdated: " + storageMetadata.getUpdatedTimeMillis());
        System.out.println("FileName: " + storageMetadata.getName());
        System.out.println("FilePath: " + storageMetadata.getPath());
        System.out.println("FileReference: " + storageMetadata.getReference());
        // A file named oldBackupFileName is treated as the old backup, and one named
        // backupDbFileName as the new backup. Files with any other name show no button.
        if (storageMetadata.getName().equals(oldBackupFileName))
        {
            // Create a date from milliseconds
            oldBackupDateView.setText(formatDate(storageMetadata.getUpdatedTimeMillis(), "dd/MM/yy hh:mm a"));
            oldBackupLayout.setVisibility(View.VISIBLE);
            oldBackupReference = String.valueOf(storageMetadata.getReference());
        }
        if (storageMetadata.getName().equals(backupDbFileName))
        {
            // Create a date from milliseconds
            newBackupDateView.setText(formatDate(storageMetadata.getUpdatedTimeMillis(), "dd/MM/yy hh:mm a"));
            newBackupLayout.setVisibility(View.VISIBLE);
        }
        // This runs once for each file in the user's folder. The loading view is already hidden
        // when the list arrives, so these lines change nothing then.
        loadingLayout.setVisibility(View.GONE);
        mainContentLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Metadata is requested separately for each listed file, and each result reaches
     * onBackupMetadataLoaded independently.
     */
    private void onBackupListLoaded(ListResult firebaseStorageListResult)
    {
        // Called when the list of backups is successfully fetched from the server. The list is
        // shown at once, so an empty folder or a failed metadata request does not leave the
        // loading view up; each backup's row appears when its metadata arrives.
        loadingLayout.setVisibility(View.GONE);
        mainContentLayout.setVisibility(View.VISIBLE);
        Iterator<StorageReference> iterator = firebaseStorageListResult.getItems().iterator();
        while (iterator.hasNext())
        {
            StorageReference storageReference = iterator.next();
            storageReference.getMetadata().addOnSuccessListener(this::onBackupMetadataLoaded);
        }
    }


    /**
     * The screen closes because without a list there is nothing to choose.
     */
    private void onBackupListFailed(Exception exception)
    {
        // Failed to fetch the backups
        Toast.makeText(BackupListActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        finish();
    }


    /**
     * The new backup is restored by RestoreActivity. Finishing here keeps Back from returning to
     * this list.
     */
    private void onNewBackupClicked(View view)
    {
        Intent intent = new Intent(BackupListActivity.this, RestoreActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * The old backup replaces local data, so it only downloads after the user confirms.
     */
    private void onOldBackupClicked(View view)
    {
        showRestoreConfirmation();
    }


    private void showSuccess()
    {
        loadingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
    }


    private void loadBannerAd()
    {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }


    public void showRestoreConfirmation()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the alert dialog title
        builder.setTitle("Restore Data");
        // Display a message on alert dialog
        builder.setMessage("This will replace all your existing data on this device with the old backup. Do you want to continue?");
        // Set the positive button
        builder.setPositiveButton("Yes", this::onRestoreConfirmed);
        // Set the Negative button
        builder.setNegativeButton("No", BackupListActivity::onRestoreCancelled);
        // Finally, make the alert dialog using builder
        AlertDialog dialog = builder.create();
        // Display the alert dialog on the interface
        dialog.show();
    }


    public void downloadOldBackup()
    {
        // Start displaying the loading animation
        loadingMessageView.setText("Downloading backup");
        loadingLayout.setVisibility(View.VISIBLE);
        mainContentLayout.setVisibility(View.GONE);
        // Path of the local database file that the backup replaces
        File dataDir = Environment.getDataDirectory();
        // The downloaded backup overwrites the file named after oldBackupFileName in this app's
        // databases directory, under the system data directory.
        String dbFilePath = "//data//" + getPackageName() + "//databases//" + oldBackupFileName;
        File dbFile = new File(dataDir,dbFilePath);
        // Remote path is the trimmed user id, a slash, then oldBackupFileName.
        StorageReference backupStorageRef = storage.getReference().child(userId.trim() + "/"+oldBackupFileName);
        File backupTempFile = null;
        try
        {
            // An empty suffix gives the temp file no extension. If it cannot be created, no
            // download starts and the list comes back.
            backupTempFile = File.createTempFile(oldBackupFileName, "");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            onDownloadFailed(e);
        }
        if (backupTempFile != null)
        {
            final File finalBackupTempFile = backupTempFile;
            backupStorageRef.getFile(backupTempFile).addOnSuccessListener(task->onBackupDownloaded(finalBackupTempFile,dbFile,task)).addOnFailureListener(this::onDownloadFailed);
        }

    }


    public void listBackups()
    {
        // Check which backup files we have and enable the appropriate button for the backups
        StorageReference listRef = storage.getReference().child(userId.trim()+ "/");
        listRef.listAll().addOnSuccessListener(this::onBackupListLoaded).addOnFailureListener(this::onBackupListFailed);
    }


    public void restoreCategories()
    {
        database =dbHelper.getWritableDatabase();
        // Categories are cleared the same way, so after a restore only the backup's categories
        // remain.
        database.execSQL("delete from "+ PriceListDatabase.categoryTable);
        //Reclaim the unused space
        database.execSQL("VACUUM");
        String categoryName,colorId,categoryId;
        //Read the categories from the legacy database
        categoryList=backupDbHelper.getCategories();
        //loop through the category names received from the database
        for(int i=0; i<categoryList.size();i++){
            categoryName=categoryList.get(i).get("CategoryName");
            colorId=categoryList.get(i).get("ColorID");
            categoryId=categoryList.get(i).get("CategoryID");
            Log.e("CatName "+i+": ",categoryName);
            //COlOR CODE CONVERSION SWITCH
            if (colorId.equals("999")) {colorId = "868686";} else if (colorId.equals("0")){
                colorId = "51c1ee";}else if (colorId.equals("1")){
                colorId = "4799a2";} else if (colorId.equals("2")){
                colorId = "f4b528";} else if (colorId.equals("3")){
                colorId = "dd3e48";} else if (colorId.equals("4")){
                colorId = "b968a0";} else if (colorId.equals("5")){
                colorId = "59bc10";} else if (colorId.equals("6")){
                colorId = "ff843a";} else if (colorId.equals("7")){
                colorId = "ff8d88";} else if (colorId.equals("8")){
                colorId = "8c47fb";} else if (colorId.equals("9")){
                colorId = "c2987d";}
            //INSERT the category in the new database
            database = dbHelper.getWritableDatabase();
            //We are storing the category name, category id and colorID
            ContentValues category_contentValues=new ContentValues();
            category_contentValues.put("name",categoryName);
            category_contentValues.put("colorid",colorId);
            category_contentValues.put("catid",categoryId);
            database.insert(PriceListDatabase.categoryTable,null,category_contentValues);
        }
        //success will close the loading animation and show success;
        runOnUiThread(this::showSuccess);
    }


    public void restoreProducts()
    {
        database = dbHelper.getWritableDatabase();
        //Delete the existing records
        database.execSQL("delete from "+ PriceListDatabase.itemTable);
        //Reclaim the unused space
        database.execSQL("VACUUM");
        //Read the products from the restored legacy database

        SQLiteDatabase oldDb=backupDbHelper.getReadableDatabase();
        //Get all the records from the table
        Cursor dataCursor=oldDb.rawQuery("SELECT  * FROM " + LegacyPriceListDatabase.productTable,null);
        //Skip the loop if no data found
        if(dataCursor!=null && dataCursor.moveToFirst())
        {
            do
            {
                //Loop through all the records
                String productId=String.valueOf(dataCursor.getInt(0));
                String productName=dataCursor.getString(1);
                String productSize=dataCursor.getString(2);
                String productCost=dataCursor.getString(3);
                String productPrice=dataCursor.getString(4);
                String productQuantity=dataCursor.getString(5);
                String productCategoryId=String.valueOf(dataCursor.getInt(6));
                String productCategory=dataCursor.getString(7);
                String productBarcode=dataCursor.getString(8);
                String productDate=dataCursor.getString(9);
                byte[] productImageBytes=dataCursor.getBlob(10);
                String productColorCode=String.valueOf(dataCursor.getInt(11));
                String productDescription=dataCursor.getString(12);
                String productImage=Base64.encodeToString(productImageBytes,Base64.DEFAULT);
                // Base64.DEFAULT ends its output with a line break. A blob of up to 6 bytes gives
                // at most 8 characters plus that break, so it is under 10 and stored as an empty
                // image.
                if(productImage.length()<10)
                {
                    productImage="";
                }

                //COlOR CODE CONVERSION SWITCH
                if (productColorCode.equals("999")) {
                    productColorCode = "868686";
                } else if (productColorCode.equals("0")) {
                    productColorCode = "51c1ee";
                } else if (productColorCode.equals("1")) {
                    productColorCode = "4799a2";
                } else if (productColorCode.equals("2")) {
                    productColorCode = "f4b528";
                } else if (productColorCode.equals("3")) {
                    productColorCode = "dd3e48";
                } else if (productColorCode.equals("4")) {
                    productColorCode = "b968a0";
                } else if (productColorCode.equals("5")) {
                    productColorCode = "59bc10";
                } else if (productColorCode.equals("6")) {
                    productColorCode = "ff843a";
                } else if (productColorCode.equals("7")) {
                    productColorCode = "ff8d88";
                } else if (productColorCode.equals("8")) {
                    productColorCode = "8c47fb";
                } else if (productColorCode.equals("9")) {
                    productColorCode = "c2987d";
                }
                Log.e("ProductName: ",productName);
                Log.e("ProductDate: ",productDate);

                //INSERT the product in the new database
                database = dbHelper.getWritableDatabase();
                //We are storing the product details with its category and colorID
                ContentValues item_contentValues=new ContentValues();
                item_contentValues.put("name",productName);
                item_contentValues.put("sizeweight",productSize);
                item_contentValues.put("quantity",productQuantity);
                item_contentValues.put("cost",productCost);
                item_contentValues.put("sale",productPrice);
                item_contentValues.put("catname",productCategory);
                item_contentValues.put("catid",productCategoryId);
                item_contentValues.put("colorid",productColorCode);
                item_contentValues.put("upc",productBarcode);
                item_contentValues.put("description",productDescription);
                item_contentValues.put("image",productImage);
                database.insert(PriceListDatabase.itemTable,null,item_contentValues);
            } while (dataCursor.moveToNext());
        }
        dataCursor.close();
        oldDb.close();
        restoreCategories();
    }

    public void setupButtons()
    {
        // Reset the UI
        newBackupLayout.setVisibility(View.GONE);
        oldBackupLayout.setVisibility(View.GONE);
        // Setup onClickListeners for the backup buttons
        newBackupLayout.setOnClickListener(this::onNewBackupClicked);
        oldBackupLayout.setOnClickListener(this::onOldBackupClicked);
        // Get the backups list
        listBackups();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Get the app theme from settings
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "theme_info" value falls back to the dark label, so the default is the dark
        // theme.
        themeName = preferences.getString("theme_info",getString(R.string.lbl_dark));
        // Set the selected theme
        if(themeName.equals(getString(R.string.lbl_dark)))
        {
            setTheme(R.style.AppTheme);
        }
        else
        {
            setTheme(R.style.AppThemeLight);
        }
        // Initialize the databases
        dbHelper=new PriceListDatabase(this);
        backupDbHelper=new LegacyPriceListDatabase(this);
        // Set the backup list layout
        setContentView(R.layout.activity_backuplist);
        // Capture layout childs
        mainContentLayout = findViewById(R.id.ll_maincontent);
        loadingLayout = findViewById(R.id.ll_loading);
        successLayout = findViewById(R.id.ll_success);
        newBackupLayout = findViewById(R.id.rl_newbackup);
        oldBackupLayout = findViewById(R.id.rl_oldbackup);
        newBackupDateView = findViewById(R.id.tv_date_newbackup);
        oldBackupDateView = findViewById(R.id.tv_date_oldbackup);
        loadingMessageView = findViewById(R.id.tv_loadingMsg);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        // Get the Firebase Storage instance
        storage = FirebaseStorage.getInstance();
        // Get the signed in Google account
        signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // userId stays null when no Google account is signed in.
        if(signedInAccount != null)
        {
            userId=signedInAccount.getId();
        }
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
            }
        });
        adContainer = findViewById(R.id.adView_container);
        // Set the ad size and ad unit ID for the AdView.
        adView = new AdView(this);
        adContainer.addView(adView);
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        // Initialize a request to load an ad on the AdView;
        loadBannerAd();
        // Set onClickListeners and check if previous backups can be featured
        setupButtons();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (adView != null)
        {
            adView.destroy();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if (adView != null)
        {
            adView.pause();
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
        analytics.setCurrentScreen(this, "Backup List Activity", null);
    }
}
