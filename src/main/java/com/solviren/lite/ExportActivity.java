/*
 * Copies every price-list item into a separate export table and writes that table to an .xls file
 * in the public Downloads folder, then offers to open or share it. onCreate sets the saved theme,
 * reads the saved export time and currency symbol, and starts loading an interstitial ad; the
 * export button becomes visible only once that load succeeds or fails. A click goes through the
 * storage-permission check to saveRowsToDatabase, which refills the table and calls exportToExcel.
 * On success, exportToExcel records the export time, relabels the button so the next click closes
 * the screen, and shows the result dialog.
 */
package com.solviren.lite;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ajts.androidmads.library.SQLiteToExcel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/*
 * This class contains methods that allow and controls
 * exporting single table to Excel sheet
 */

public class ExportActivity extends AppCompatActivity{

    /**
     * Loading indicator; both interstitial load callbacks hide it and show the export button in
     * its place.
     */
    LinearLayout progressView;
    /**
     * Not cancelable; saveRowsToDatabase shows it, and both the error and completion callbacks of
     * the export dismiss it.
     */
    ProgressDialog progressDialog;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    String themeName;
    TextView lastExportView;
    /**
     * The button's label also serves as state: once it reads lbl_back after a successful export, a
     * click finishes the activity instead of exporting again.
     */
    Button exportButton;
    /**
     * Formatted time of the last completed export, or lbl_never if no export has been saved.
     */
    String lastExport,lastExportTime;
    PriceListDatabase dbHelper;
    SQLiteDatabase database;
    /**
     * Inserted into the cost and sale column headers; it defaults to "$" when no symbol has been
     * saved.
     */
    String currencySymbol;

    // Export options
    boolean includeCategory;
    /**
     * Filled from intent extras in setupViews; each flag stays false when the extras are absent,
     * so its column is left out of the sheet.
     */
    boolean includeSizeWeight;
    boolean includeQuantity;
    boolean includeCostPrice;
    boolean includeSalePrice;
    boolean includeDescription;

    /**
     * Created afresh on every export, with the database name and the public Downloads path as its
     * output location.
     */
    SQLiteToExcel xlsExporter;

    /**
     * Google Mobile Ads Dialog
     */
    private InterstitialAd interstitialAd;

    /**
     * Takes seconds, not milliseconds, so callers divide currentTimeMillis by 1000 and the value
     * is scaled back here. The pattern gives a 12-hour clock with an AM/PM marker, so 14:30 shows
     * as "02:30 PM".
     */
    private String formatTimestamp(long timestamp){
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timestamp * 1000L);
        return DateFormat.format("dd MMMM yyyy, hh:mm aa", calendar).toString();
    }

    // Function to request storage permission
    private void requestStoragePermission() {
        // On Android 11 and later, all-files access is granted from a system settings screen
        // rather than a runtime dialog. Older versions ask for WRITE_EXTERNAL_STORAGE directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            //Android is 11 (R) or above
            try
            {
                // Opens the app-specific all-files-access page, identified by a package: URI built
                // from this app's package name.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s",getApplicationContext().getPackageName())));
                // Request code 102 is matched in both onActivityResult and
                // onRequestPermissionsResult, so it must stay the same in all three places.
                startActivityForResult(intent, 102);
            }
            catch (Exception e)
            {
                // If the app-specific settings page cannot be started, this falls back to the
                // general all-files-access list.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 102);
            }
        }
        else
        {
            //Below android 11
            ActivityCompat.requestPermissions(ExportActivity.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
        }
    }

    // Function to check if storage permission is granted or not
    private boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//Android is 11 (R) or above
            // On Android 11 and later, only all-files access counts here; WRITE_EXTERNAL_STORAGE
            // is not checked.
            return Environment.isExternalStorageManager();
        } else {
            //Below android 11
            int write = ContextCompat.checkSelfPermission(ExportActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return write == PackageManager.PERMISSION_GRANTED;
        }
    }

    /*
     * This method exports the table to an Excel file
     */
    public void exportToExcel() {

        // The file name comes from the current local time, so a run at 14:03:09 gets a name ending
        // in _140309.xls. Two exports within the same second would share one name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String formattedDateTime = sdf.format(date);
        String xlsFileName = formattedDateTime + ".xls";

        File xlsDir = new File( getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_xls_dir));
        if (!xlsDir.exists()) {
            xlsDir.mkdirs();
        }
        // The sheet is written here, and showExportResultDialog rebuilds the same path from this
        // folder and the file name.
        String destination =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        xlsExporter = new SQLiteToExcel(this, PriceListDatabase.databaseName, destination);

        ArrayList<String> ignoreColumnList=new ArrayList<String>();

        // The id column is always excluded; each other optional column is excluded only when its
        // include flag is false.
        ignoreColumnList.add("id");
        if(!includeCategory) ignoreColumnList.add("catname");
        if(!includeSizeWeight) ignoreColumnList.add("sizeweight");
        if(!includeQuantity) ignoreColumnList.add("quantity");
        if(!includeCostPrice) ignoreColumnList.add("cost");
        if(!includeSalePrice) ignoreColumnList.add("sale");
        if(!includeDescription) ignoreColumnList.add("description");

        // Only included columns get a header; the name column is always labeled Item Name.
        HashMap<String,String> customHeaders=new HashMap<>();
        customHeaders.put("name","Item Name");
        if(includeCategory)
            customHeaders.put("catname","Category");
        if(includeSizeWeight)
            customHeaders.put("sizeweight","Size/Weight");
        if(includeQuantity)
            customHeaders.put("quantity","Quantity");
        // With the default symbol, this header reads "Cost Price ($)".
        if(includeCostPrice)
        customHeaders.put("cost","Cost Price ("+currencySymbol+")");
        if(includeSalePrice)
            customHeaders.put("sale","Sale Price ("+currencySymbol+")");
        if(includeDescription)
            customHeaders.put("description","Description");
        xlsExporter.setExcludeColumns(ignoreColumnList);
        xlsExporter.setCustomHeaders(customHeaders);

        // The listener methods run when the library reports the result. The text field,
        // preferences and button are updated only on success.
        xlsExporter.exportSingleTable(PriceListDatabase.excelTable, xlsFileName, new SQLiteToExcel.ExportListener() {
            // Export failed
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(ExportActivity.this, "Error exporting Excel file.", Toast.LENGTH_SHORT).show();
            }

            // Export started
            @Override
            public void onStart() {
            }

            // Export finished
            @Override
            public void onCompleted(String outputPath) {

                // The new export time appears on screen at once, without reloading the activity.
                lastExportView.setText(formatTimestamp(System.currentTimeMillis()/1000));
                // Save values in shared preferences
                prefsEditor = prefs.edit();
                // onCreate reads back both keys on the next launch: export_data holds the prefixed
                // sentence and export_data_time holds the bare time.
                prefsEditor.putString("export_data","Last export: "+formatTimestamp(System.currentTimeMillis()/1000));
                prefsEditor.putString("export_data_time",formatTimestamp(System.currentTimeMillis()/1000));
                prefsEditor.apply();

                progressDialog.dismiss();

                // After this, the next click on the button finishes the activity instead of
                // exporting again.
                exportButton.setText(getString(R.string.lbl_back));

               showExportResultDialog(xlsFileName);
            }

        });
    }

    /**
     * This method copies the rows from regular table
     * to Excel table prior to exporting
     */
    public void saveRowsToDatabase(){

        // The dialog is shown before the database work starts, and the export callbacks dismiss
        // it.
        progressDialog.show();

        // The export table is emptied first, so each export holds only the current items and no
        // rows from an earlier run.
        database = dbHelper.getWritableDatabase();

        // First, delete any existing records from the table
        database.execSQL("delete from "+ PriceListDatabase.excelTable);

        // Fetch all rows from selected table into an ArrayList variable
        for(int j=0;j < dbHelper.getItemsByCategory(null).size();j++){

            // A null category fetches all items, so every item is copied into the export table.
            HashMap<String, String> fetchMap = dbHelper.getItemsByCategory(null).get(j);

            String name =fetchMap.get("name");
            String category =fetchMap.get("catname");
            String size_weight =fetchMap.get("sizeweight");
            String quantity =fetchMap.get("quantity");
            String cost =fetchMap.get("cost");
            String sale =fetchMap.get("sale");
            String description =fetchMap.get("description");

            // Empty size, quantity or description values become "NA", so the sheet shows a marker
            // instead of a blank cell. Only the description is also checked for null.
            if(size_weight.equals("")) size_weight = "NA";
            if(quantity.equals("")) quantity = "NA";
            if(description ==null || description.equals("")) description = "NA";

            // Insert value to Excel table
            database = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("name", name);
            values.put("catname", category);
            values.put("sizeweight", size_weight);
            values.put("quantity", quantity);
            values.put("cost", cost);
            values.put("sale", sale);
            values.put("description", description);

            // Each row goes into the export table, not the source table, so the price list itself
            // is unchanged.
            database.insert(PriceListDatabase.excelTable, null, values);

        }
        // The export starts only after all rows have been copied, so the sheet reflects the
        // refilled table.
        exportToExcel();
    }

    public void setupViews() {

        try{
            // Without extras, the include flags keep their default false and only the item name
            // column is exported. Any exception while reading the extras is swallowed, so setup
            // continues.
            if(getIntent().getExtras()!=null) {
                includeCategory = getIntent().getExtras().getBoolean("isCategory");
                includeSizeWeight = getIntent().getExtras().getBoolean("isSizeWeight");
                includeQuantity = getIntent().getExtras().getBoolean("isQuantity");
                includeCostPrice = getIntent().getExtras().getBoolean("isCostPrice");
                includeSalePrice = getIntent().getExtras().getBoolean("isSalePrice");
                includeDescription = getIntent().getExtras().getBoolean("isDescription");
            }
        }
        catch(Exception ex){}

        // Shows the saved export time, or lbl_never if nothing has been exported yet.
        lastExportView.setText(lastExportTime);

        exportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String buttonLabel = exportButton.getText().toString();

                // The label lbl_back is set only after a successful export.
                if (buttonLabel.equals(getString(R.string.lbl_back))){
                    finish();
                }else{

                    // For Android 6 to Android 10
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Applies only to Android 6 through 10, where runtime permission is
                        // needed. If it is missing, the export resumes from
                        // onRequestPermissionsResult once granted.
                        if (!hasStoragePermission()) {
                            requestStoragePermission();
                        } else {
                            saveRowsToDatabase();
                        }
                    } else {
                        // Android 5.1 and below, or Android 11 and above
                        saveRowsToDatabase();
                    }

                }

            }
        });

    }

    /**
     * Receives the return from the settings screen that requestStoragePermission opens on Android
     * 11 and later.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // For Android 11 and above
        if (requestCode == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // The export runs only if all-files access is granted at return time; otherwise a
                // toast asks for access.
                if (Environment.isExternalStorageManager())
                {
                    saveRowsToDatabase();
                }
                else
                {
                    Toast.makeText(this, "Please allow this app to access photos, media and files on your device", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This method will finish this activity and
     * make the current activity finishes
     */
    @Override
    public void onBackPressed() {
        // Leaves the activity the same way a click on the relabeled button does.
        super.onBackPressed();
        finish();
    }

    /**
     * This method is called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved choice, the dark label is used, so the dark AppTheme is the default.
        themeName = prefs.getString("theme_info", getString(R.string.lbl_dark));
        // The theme must be set before setContentView for the inflated layout to use it.
        setTheme(themeName.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.export_activity);
        lastExportView = findViewById(R.id.tv_last_export);
        exportButton = findViewById(R.id.export_btn);

        progressView = findViewById(R.id.progressView);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Before the first export, these fall back to the "never" labels.
        lastExport = prefs.getString("export_data", getString(R.string.lbl_lastexport_never));
        lastExportTime = prefs.getString("export_data_time", getString(R.string.lbl_never));
        currencySymbol = prefs.getString("currency_symbol","$");

        dbHelper = new PriceListDatabase(this);

        // The dialog is configured here and shown by saveRowsToDatabase; setCancelable(false)
        // keeps the user from closing it mid-export.
        progressDialog =new ProgressDialog(this);
        progressDialog.setMessage("Exporting..");
        progressDialog.setCancelable(false);

        AdRequest adRequest = new AdRequest.Builder().build();

        // The export button appears only when one of these callbacks runs, so no export can start
        // before the ad load finishes either way.
        InterstitialAd.load(this,getString(R.string.interstitial_ad_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        progressView.setVisibility(LinearLayout.GONE);
                        exportButton.setVisibility(View.VISIBLE);
                        Log.i("ExportActivity", "onAdLoaded");


                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("ExportActivity", loadAdError.toString());
                        // A null ad makes showExportResultDialog skip the ad and go straight to
                        // the dialog.
                        interstitialAd = null;

                        progressView.setVisibility(LinearLayout.GONE);
                        exportButton.setVisibility(View.VISIBLE);
                    }
                });

        // Needs lastExportView, exportButton and lastExportTime, which are set above.
        setupViews();

    }



    /**
     * This method is called when activity is destroyed
     */
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This method is called when activity is paused
     */
    public void onPause() {
        super.onPause();
    }

    /**
     * This method is called when activity is permission is accepted / denied
     * @param requestCode - request code
     * @param permissions - user permissions
     * @param grantResults - flag for results
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102:
                // An empty result array counts as a denial, the same as a refused permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRowsToDatabase();
                } else {
                    Toast.makeText(this, "Please allow this app to access photos, media and files on your device", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**  Shows the interstitial ad, then the open / share dialog for the exported file **/
   public void showExportResultDialog(final String fileName){

       // The ad is shown over the screen while the result dialog below is still built and shown.
       if (interstitialAd != null) {
           interstitialAd.show(ExportActivity.this);
       } else {
           Log.d("TAG", "The interstitial ad wasn't ready yet.");
       }

       final android.app.AlertDialog.Builder xlsSaveDialog=new android.app.AlertDialog.Builder(ExportActivity.this);

       LayoutInflater xlsInflater = getLayoutInflater();
       View xlsSaveView = xlsInflater.inflate(R.layout.xlssave_dialog, null);

       // Set you layout for dialog
       xlsSaveDialog.setView(xlsSaveView);

       // Set Positive button
       xlsSaveDialog.setPositiveButton("Open XLS", new DialogInterface.OnClickListener() {

           @Override
           public void onClick(DialogInterface dialog, int which) {

               // Rebuilt from the same public Downloads folder that exportToExcel used as the
               // destination, so it points at the file just written.
               String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
               String filePath = downloadsPath + "/" + fileName;

               File xlsFile = new File(filePath);

               // A FileProvider content URI is passed instead of a file path; its authority string
               // must match the provider declared for the app.
               Uri xlsUri =  FileProvider.getUriForFile(ExportActivity.this, getString(R.string.fileprovider_authority),xlsFile);
               Intent xlsIntent = new Intent(Intent.ACTION_VIEW);
               // The data and type go in before the lookup, so that XLS viewers match.
               xlsIntent.setDataAndType(xlsUri,  "application/vnd.ms-excel");

               // Check whether XLS viewer app is installed
               PackageManager pm = getPackageManager();
               // The lookup uses the data and MIME type set above; an empty list means no app can
               // display .xls files.
               List<ResolveInfo> viewAppsList = pm.queryIntentActivities(xlsIntent, PackageManager.MATCH_DEFAULT_ONLY);

               boolean isAppInstalled = viewAppsList.size() > 0;

               if(isAppInstalled) {
                   // Grants the chosen viewer temporary read access to the content URI.
                   xlsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   Intent xlsViewer=Intent.createChooser(xlsIntent, "Choose XLS Viewer");
                   startActivity(xlsViewer);
               }else{
                   Toast.makeText(ExportActivity.this,"No XLS viewer installed.",Toast.LENGTH_SHORT).show();
               }
           }
       });

       // Set Negative button
       xlsSaveDialog.setNegativeButton("Share XLS", new DialogInterface.OnClickListener() {

           @Override
           public void onClick(DialogInterface dialog, int which) {

               // Initialize the Intent
               String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
               String filePath = downloadsPath + "/" + fileName;

               File xlsFile = new File(filePath);

               Uri xlsUri =  FileProvider.getUriForFile(ExportActivity.this, getString(R.string.fileprovider_authority),xlsFile);

               Intent xlsIntent = new Intent(Intent.ACTION_SEND);

               xlsIntent.setType("application/vnd.ms-excel");
               xlsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
               // The file travels as a stream extra with read permission, and the subject and text
               // go along as message fields.
               xlsIntent.putExtra(Intent.EXTRA_STREAM, xlsUri);
               xlsIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing XLS file");
               xlsIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nPlease find the attached XLS file shared via "+getString(R.string.app_name)+" Android App.");
               startActivity(Intent.createChooser(xlsIntent, "Share XLS"));

           }
       });

       // Create calling the dialog
       final android.app.AlertDialog xlsSaveAlert = xlsSaveDialog.create();
       // The dialog's two buttons open or share the file; neither changes the export state.
       xlsSaveAlert.show();

   }



    @Override
    public void onResume() {
        super.onResume();
    }

}
