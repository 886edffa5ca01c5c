/*
 * Lets the user replace the stored price list with the contents of a chosen Excel file. The button
 * checks storage permission, or requests it and lets onRequestPermissionsResult carry on, then
 * confirmOverwrite asks for consent and openFilePicker starts a chooser. onActivityResult turns
 * the returned URI into a path, empties three tables and hands the file to ExcelImporter. The
 * importer's callback copies the items into the excel table through saveProductsToDb, shows the
 * import time and saves it to default preferences, where onCreate reads it back on the next
 * launch. The prefs, dbHelper and progressDialog fields are set up in onCreate before any of these
 * callbacks can run.
 */
package com.solviren.lite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import utils.FileUtils;
import excel.ExcelImporter;

public class ImportActivity extends AppCompatActivity {

    Button importButton;
    TextView lastImportView;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String lastImport,lastImportTime,excelPath,theme;
    /**
     * Request code for the file chooser; onActivityResult acts only on results that carry this
     * code.
     */
    int pickRequestCode = 0;
    PriceListDatabase dbHelper;
    SQLiteDatabase database;

    /**
     * Takes whole seconds, not milliseconds: callers pass System.currentTimeMillis() / 1000, which
     * drops the sub-second part, and the value is multiplied back by 1000 here. The pattern gives
     * a 12-hour clock with an AM/PM marker.
     */
    private String formatTime(long timeInSeconds) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeInSeconds * 1000);
        return DateFormat.format("dd MMMM yyyy, hh:mm aa", cal).toString();
    }

    private void requestStoragePermission(){
        // Request code 100 is the one handled in onRequestPermissionsResult; both read and write
        // access are asked for in a single request.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},100);
    }

    /**
     * Only the write permission is checked here, so the button goes straight to the prompt once
     * write access is granted.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies every row from getItemsByCategory(null) into the excel table, all under category
     * "Uncategorized" (that table has no catid column). An empty product name becomes "Untitled"
     * and any other empty field becomes "NA". Each map must hold all five keys with non-null
     * values, since length() is called on them directly.
     */
    public void saveProductsToDb() {
        database = dbHelper.getWritableDatabase();
        // getItemsByCategory(null) is called again for every loop test and for every row, so each
        // step asks dbHelper afresh rather than walking one fetched list.
        for (int i = 0; i < dbHelper.getItemsByCategory(null).size(); i++) {
            HashMap<String, String> hashMap = dbHelper.getItemsByCategory(null).get(i);
            ContentValues cv = new ContentValues();
            if(hashMap.get("name").length()<1){
                cv.put("name", "Untitled");
            }else{
                cv.put("name", hashMap.get("name"));
            }
            if(hashMap.get("sizeweight").length()<1){
                cv.put("sizeweight", "NA");
            }else{
                cv.put("sizeweight", hashMap.get("sizeweight"));
            }
            if(hashMap.get("quantity").length()<1){
                cv.put("quantity", "NA");
            }else{
                cv.put("quantity", hashMap.get("quantity"));
            }
            if(hashMap.get("cost").length()<1){
                cv.put("cost","NA");
            }else{
                cv.put("cost", hashMap.get("cost"));
            }
            if(hashMap.get("sale").length()<1){
                cv.put("sale","NA");
            }else{
                cv.put("sale",hashMap.get("sale"));
            }
            // Every copied row gets the same fixed category name.
            cv.put("catname", "Uncategorized");
            database = dbHelper.getWritableDatabase();
            database.insert(PriceListDatabase.excelTable, null, cv);
        }
    }

    /**
     * From API 23 on, the button requests storage permission when it is not yet granted, and the
     * overwrite prompt then comes from the permission callback; once granted, it goes straight to
     * the prompt. Below API 23 permissions are granted at install, so it always does.
     */
    public void setupView(){
        lastImportView.setText(lastImportTime);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (!hasStoragePermission()) {
                        requestStoragePermission();
                    } else {
                        confirmOverwrite();
                    }
                } else {
                    confirmOverwrite();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a result for another request code returns here, before anything
        // is deleted, so the stored data stays intact.
        if(resultCode == RESULT_OK && requestCode == pickRequestCode) {
            if (data == null) {
                return;
            }
            else {
                // A null or empty path stops the import at this point, again before any table is
                // cleared.
                excelPath = FileUtils.getFilePath(this,data.getData());

                if (excelPath != null && !excelPath.equals("")) {
                    // The three tables are cleared before ExcelImporter runs, and onError does not
                    // refill them, so a failed import leaves them empty.
                    database= dbHelper.getWritableDatabase();
                    database.execSQL("delete from " + PriceListDatabase.itemTable);
                    database.execSQL("delete from " + PriceListDatabase.categoryTable);
                    database.execSQL("delete from " + PriceListDatabase.excelTable);

                    // onStart shows the dialog that onSuccess and onError both dismiss, because
                    // the dialog was made non-cancelable in onCreate.
                    ExcelImporter.ImportCallback callback = new ExcelImporter.ImportCallback() {
                        @Override
                        public void onStart() {
                            progressDialog.show();
                        }

                        @Override
                        public void onSuccess(String filePath) {
                            // Runs only after the importer reports success, so the rows it copies
                            // come from the freshly imported data.
                            saveProductsToDb();
                            lastImportView.setText(formatTime(System.currentTimeMillis() / 1000));
                            prefsEditor = prefs.edit();
                            // "import_data" keeps a labelled form of the time, and
                            // "import_data_time" keeps the bare time that onCreate loads into
                            // lastImportTime and shows in lastImportView.
                            prefsEditor.putString("import_data", "Last import: " + formatTime(System.currentTimeMillis() / 1000));
                            prefsEditor.putString("import_data_time", formatTime(System.currentTimeMillis() / 1000));
                            prefsEditor.apply();
                            progressDialog.dismiss();
                            Toast.makeText(ImportActivity.this, "Excel file imported.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(ImportActivity.this, "Error importing Excel file.", Toast.LENGTH_SHORT).show();
                        }
                    };

                    // The importer receives the database name rather than dbHelper, so it opens
                    // the database on its own.
                    ExcelImporter importer = new ExcelImporter(getApplicationContext(), PriceListDatabase.databaseName);
                    importer.importFromFile(excelPath, callback);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        theme = prefs.getString("theme_info", getString(R.string.lbl_dark));
        // The theme must be set before setContentView to apply to the inflated layout; any stored
        // value other than the dark label selects the light theme.
        this.setTheme(theme.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.import_activity);
        lastImportView = findViewById(R.id.tv_last_import);
        importButton = findViewById(R.id.import_btn);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lastImport = prefs.getString("import_data",getString(R.string.lbl_lastimport_never));
        // When no import has happened yet, the "never" string resources are used instead.
        lastImportTime = prefs.getString("import_data_time",getString(R.string.lbl_never));
        dbHelper = new PriceListDatabase(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Exporting..");
        // Non-cancelable, so the user can't close the dialog during an import; only the import
        // callback dismisses it.
        progressDialog.setCancelable(false);
        setupView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array (an interrupted request) counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    confirmOverwrite();
                } else {
                    Toast.makeText(this, "Please allow this app to access photos, media and files on your device.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts the chooser for the legacy Excel MIME type; the result comes back to onActivityResult
     * under pickRequestCode.
     */
    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.ms-excel");

        startActivityForResult(Intent.createChooser(intent,"Select Excel File"), pickRequestCode);
    }

    /**
     * Only "Yes" goes on to the file picker; "No", or closing the dialog, leaves the data alone.
     */
    public void confirmOverwrite() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        openFilePicker();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ImportActivity.this);
        builder.setMessage("Existing data will be lost. Do you want to continue?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

}
