/*
 * Screen that restores the app's data from Firebase Storage, from a folder named by the Google ID
 * typed in, in one of two ways. The restore button downloads a whole database file into a temp
 * file and copies it over the app's database file. The iOS button downloads an item-list JSON and
 * imports it; only after that import commits does it download and import a category-list JSON, and
 * each import replaces its table's rows. Both paths swap the cloud and progress icons for a
 * success or failure icon and relabel their button as Back. On success they save the restore time
 * to shared preferences. The click handlers tell the start state from the finished state by
 * reading the button's label.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class RestoreActivityOther extends AppCompatActivity {
    ImageView progressImage;
    ImageView cloudImage;
    ImageView successImage;
    ImageView failedImage;
    TextView headerText;
    TextView lastRestoreText;

    Button restoreButton;
    Button restoreIosButton;
    AutoCompleteTextView googleIdInput;

    Animation zoomInScaleAlphaAnim;
    Animation zoomInAlphaAnim;
    Animation zoomOutScaleAnim;
    Animation alphaZoomOutScaleAnim;
    Animation alphaZoomOutAnim;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Source of the writable database used by the JSON imports.
     */
    PriceListDatabase dbHelper;
    /**
     * Set from the input field before any download starts; it becomes the first segment of every
     * storage path.
     */
    String googleId;
    FirebaseStorage storage;
    GoogleSignInAccount signInAccount;

    /**
     * Reassigned on each import and shared between the transaction calls of one import.
     */
    SQLiteDatabase database;

    /**
     * Loaded in onCreate; lastRestoreTime is what initListeners shows in lastRestoreText.
     */
    String lastRestoreOther, lastRestoreTime;
    String theme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        theme = prefs.getString("theme_info", getString(R.string.lbl_dark));

        // The theme has to be set before setContentView so the inflated views pick it up.
        setTheme(theme.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);

        setContentView(R.layout.restore_activity_other);

        progressImage = findViewById(R.id.iv_progress);
        cloudImage = findViewById(R.id.iv_cloud_restore);
        successImage = findViewById(R.id.iv_success);
        failedImage = findViewById(R.id.iv_failed);
        headerText = findViewById(R.id.tv_header);
        lastRestoreText = findViewById(R.id.tv_last_restore);
        restoreButton = findViewById(R.id.restore_btn);
        restoreIosButton = findViewById(R.id.restore_btn_ios);
        googleIdInput = findViewById(R.id.tv_googleid);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The defaults are the "never" strings, used when no restore has been recorded yet.
        lastRestoreOther = prefs.getString("restore_data_other", getString(R.string.lbl_lastrestore_never));
        lastRestoreTime = prefs.getString("restore_data_time_other", getString(R.string.lbl_never));

        dbHelper = new PriceListDatabase(this);

        zoomInScaleAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_in_scale_alpha);
        zoomInAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_in_alpha);
        zoomOutScaleAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_out_scale);
        alphaZoomOutScaleAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_zoom_out_scale);
        // Each animation is loaded once here and reused by the start, success and failure steps.
        alphaZoomOutAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_zoom_out);

        storage = FirebaseStorage.getInstance();
        signInAccount = GoogleSignIn.getLastSignedInAccount(this);

        // Runs last because it needs the views found above and lastRestoreTime read from
        // preferences.
        initListeners();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Takes seconds, not milliseconds, and multiplies them back by 1000, so callers pass
     * currentTimeMillis divided by 1000 and the sub-second part is dropped. The output is the day,
     * the full month name, the year and a 12-hour time with an AM/PM marker.
     */
    private String formatDate(long timestamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp * 1000);
        return DateFormat.format("dd MMMM yyyy, hh:mm aa", cal).toString();
    }

    /**
     * Entry point of the database restore. A blank ID only shows a dialog. Otherwise it locks the
     * button, starts the progress animation and hands off to downloadDatabase.
     */
    public void startRestore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        googleId = googleIdInput.getText().toString().trim();
        // The input is trimmed first, so an ID made only of spaces counts as empty.
        if (googleId.length() < 1) {
            builder.setMessage("Please enter Google ID");
            builder.setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which));
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The new label also guards the button: onRestoreClick starts a restore only while the
            // label is the restore-now text.
            restoreButton.setEnabled(false);
            restoreButton.setText(getString(R.string.lbl_pleasewait));
            restoreButton.setTextColor(Color.parseColor("#64ffffff"));

            cloudImage.startAnimation(zoomOutScaleAnim);
            progressImage.setVisibility(View.VISIBLE);
            progressImage.startAnimation(zoomInScaleAlphaAnim);

            headerText.setText(getString(R.string.lbl_downloading));

            downloadDatabase(PriceListDatabase.databaseName);
        }
    }

    /**
     * Downloads the remote copy of fileName and, on success, has restoreDatabase write it over the
     * app's own database file. Failure goes to showDatabaseError.
     */
    public void downloadDatabase(String fileName) {
        File dataDir = Environment.getDataDirectory();
        // File collapses the doubled slashes, so with the data directory at /data this resolves to
        // /data/data/<package>/databases/<fileName>.
        String currentDBPath = "//data//" + getPackageName() + "//databases//" + fileName;
        File currentDB = new File(dataDir, currentDBPath);

        StorageReference storageRef = storage.getReference();
        // The remote path is "<googleId>/<fileName>"; with the ID "abc" it becomes "abc/" followed
        // by the database name.
        StorageReference pathReference = storageRef.child(googleId.trim() + "/" + fileName);

        File localFile = null;
        try {
            // The temp file goes in the default temp directory. If it cannot be created, localFile
            // stays null and no download starts.
            localFile = File.createTempFile(PriceListDatabase.databaseName, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (localFile != null) {
            final File file = localFile;
            // Task listeners added without an executor run on the main thread, which lets both
            // callbacks update views directly.
            pathReference.getFile(localFile)
                    .addOnSuccessListener(taskSnapshot -> { restoreDatabase(file, currentDB, taskSnapshot); })
                    .addOnFailureListener(e -> { showDatabaseError(e); });
        }
    }

    /**
     * Copies the downloaded file byte for byte over the live database file, then shows success and
     * records the restore time. Any exception along the way logs, shows a toast and closes the
     * screen.
     */
    private void restoreDatabase(File file, File currentDB, FileDownloadTask.TaskSnapshot taskSnapshot) {
        try {
            // try-with-resources closes both channels before the temp file is deleted. Opening the
            // output stream truncates the old database file before the copy.
            try (FileChannel src = new FileInputStream(file).getChannel();
                 FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                // Copies the whole file, from position 0 for src.size() bytes.
                dst.transferFrom(src, 0, src.size());
            }
            // The downloaded copy is not needed once it is in place.
            file.delete();

            progressImage.startAnimation(alphaZoomOutScaleAnim);
            cloudImage.startAnimation(alphaZoomOutAnim);

            successImage.setVisibility(View.VISIBLE);
            successImage.startAnimation(zoomInAlphaAnim);

            headerText.setText(getString(R.string.lbl_restore_completed));
            restoreButton.setEnabled(true);
            restoreButton.setText(getString(R.string.lbl_back));
            restoreButton.setTextColor(Color.parseColor("#ffffff"));

            // The on-screen label shows only the time, while the saved "restore_data_other" value
            // carries a "Last restore: " prefix.
            lastRestoreText.setText(formatDate(System.currentTimeMillis() / 1000));

            prefsEditor = prefs.edit();
            // These keys are the ones onCreate reads, so the next visit shows this restore.
            prefsEditor.putString("restore_data_other", "Last restore: " + formatDate(System.currentTimeMillis() / 1000));
            prefsEditor.putString("restore_data_time_other", formatDate(System.currentTimeMillis() / 1000));
            prefsEditor.apply();

        } catch (Exception e) {
            Log.e("Error", "DB is not downloaded");
            Toast.makeText(RestoreActivityOther.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows failure for the database download. Relabelling the button as Back makes the next click
     * close the screen through onRestoreClick.
     */
    private void showDatabaseError(Exception e) {
        progressImage.startAnimation(alphaZoomOutScaleAnim);
        cloudImage.startAnimation(alphaZoomOutAnim);

        failedImage.setVisibility(View.VISIBLE);
        failedImage.startAnimation(zoomInAlphaAnim);

        headerText.setText(getString(R.string.lbl_restore_failed));
        restoreButton.setEnabled(true);
        restoreButton.setText(getString(R.string.lbl_back));
        restoreButton.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Downloads "<googleId>/<fileName><fileExtension>", for example "abc/itemlist_mpl_ios.json",
     * into a temp file in the cache directory. tableType then picks the import branch in
     * importJson.
     */
    public void downloadFile(String fileName, String fileExtension, String tableType) {
        StorageReference storageRef = storage.getReference();
        StorageReference pathReference = storageRef.child(googleId.trim() + "/" + fileName + fileExtension);

        File localFile = null;
        try {
            localFile = File.createTempFile(fileName, fileExtension, getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (localFile != null) {
            final File file = localFile;
            pathReference.getFile(localFile)
                    .addOnSuccessListener(taskSnapshot -> { importJson(file, tableType, taskSnapshot); })
                    .addOnFailureListener(e -> { showJsonError(e); });
        }
    }

    /**
     * Reads the downloaded JSON array and replaces one table with it. "itemlist" fills the item
     * table and then starts the category download. Every other value fills the category table and
     * ends the restore with the success screen.
     */
    private void importJson(File file, String tableType, FileDownloadTask.TaskSnapshot taskSnapshot) {
        String jsonData = null;
        try {
            InputStream is = new FileInputStream(file);
            // The whole file is read into one buffer sized by available() and decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonData = new String(buffer, StandardCharsets.UTF_8);

            Log.e("jsonData: ", jsonData);

            switch (tableType) {
                case "itemlist":
                    try {
                        database = dbHelper.getWritableDatabase();
                        // The delete and the inserts are one transaction, committed only when the
                        // whole file has been read, so a bad file leaves the table as it was.
                        // VACUUM runs after it, since SQLite refuses it inside a transaction.
                        database.beginTransaction();
                        // Every existing item row is removed before the file's rows go in.
                        database.execSQL("delete from " + PriceListDatabase.itemTable);

                        JSONArray jArray;
                        try {
                            jArray = new JSONArray(jsonData);

                            // Each element must hold every key read below; a missing one makes
                            // getString or getLong throw JSONException, which lands in the
                            // rollback branch.
                            for (int i = 0; i < jArray.length(); i++) {
                                String jName = jArray.getJSONObject(i).getString("name");
                                System.out.println(jName);
                                String jColorId = jArray.getJSONObject(i).getString("colorid");
                                String jImage = jArray.getJSONObject(i).getString("image");
                                String jDate = jArray.getJSONObject(i).getString("date");

                                String jDateUpdated = null;
                                // dateupdated is in seconds and is rewritten as "dd/MM/yy hh:mm a"
                                // text.
                                long jDateUpdatedLong = jArray.getJSONObject(i).getLong("dateupdated");

                                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                                cal.setTimeInMillis(jDateUpdatedLong * 1000);
                                jDateUpdated = DateFormat.format("dd/MM/yy hh:mm a", cal).toString();

                                database = dbHelper.getWritableDatabase();
                                ContentValues insertValues = new ContentValues();
                                insertValues.put("name", jArray.getJSONObject(i).getString("name"));
                                insertValues.put("sizeweight", jArray.getJSONObject(i).getString("sizeweight"));
                                insertValues.put("quantity", jArray.getJSONObject(i).getString("quantity"));
                                insertValues.put("cost", jArray.getJSONObject(i).getString("cost"));
                                insertValues.put("sale", jArray.getJSONObject(i).getString("sale"));

                                insertValues.put("catname", jArray.getJSONObject(i).getString("catname"));
                                insertValues.put("catid", jArray.getJSONObject(i).getString("catid"));
                                insertValues.put("colorid", jColorId);

                                insertValues.put("upc", jArray.getJSONObject(i).getString("upc"));
                                insertValues.put("description", jArray.getJSONObject(i).getString("description"));
                                // Only whether the source date contains "Created" is kept. Such a
                                // row gets "Created: " and any other gets "Updated: ", each
                                // followed by the formatted dateupdated.
                                insertValues.put("date", jDate.contains("Created") ? "Created: " + jDateUpdated : "Updated: " + jDateUpdated);
                                // An image string of 10 characters or fewer is left out of the
                                // insert, so the column gets whatever the table's default is.
                                if (jImage.length() > 10) {
                                    insertValues.put("image", jImage);
                                }

                                database.insert(PriceListDatabase.itemTable, null, insertValues);
                            }
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            database.execSQL("VACUUM");

                            // Categories are fetched only after the items have committed. The item
                            // branch shows no success UI itself; the category branch does that at
                            // the end of the chain.
                            downloadFile("catlist_mpl_ios", ".json", "catlist");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            database.endTransaction();

                            Toast.makeText(RestoreActivityOther.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e) {
                        Log.e("Error", "Json is not downloaded");
                        Toast.makeText(RestoreActivityOther.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;

                // Handles "catlist" and any other tableType.
                default:
                    try {
                        database = dbHelper.getWritableDatabase();
                        // One transaction, as for the items.
                        database.beginTransaction();
                        // Removes every category row before the file's rows go in.
                        database.execSQL("delete from " + PriceListDatabase.categoryTable);

                        JSONArray jArray;
                        try {
                            jArray = new JSONArray(jsonData);

                            for (int i = 0; i < jArray.length(); i++) {
                                String jName = jArray.getJSONObject(i).getString("name");
                                System.out.println(jName);
                                String jColorId = jArray.getJSONObject(i).getString("colorid");
                                String jCatId = jArray.getJSONObject(i).getString("catid");

                                database = dbHelper.getWritableDatabase();
                                ContentValues insertValues = new ContentValues();
                                insertValues.put("name", jName);
                                insertValues.put("colorid", jColorId);
                                insertValues.put("catid", jCatId);
                                database.insert(PriceListDatabase.categoryTable, null, insertValues);
                            }
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            database.execSQL("VACUUM");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            database.endTransaction();

                            Toast.makeText(RestoreActivityOther.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                            finish();
                            // Returns so the success steps below are skipped after a rollback.
                            return;
                        }
                        // Success is shown on the iOS button, which ran this chain.
                        progressImage.startAnimation(alphaZoomOutScaleAnim);
                        cloudImage.startAnimation(alphaZoomOutAnim);

                        successImage.setVisibility(View.VISIBLE);
                        successImage.startAnimation(zoomInAlphaAnim);

                        headerText.setText(getString(R.string.lbl_restore_completed));
                        restoreIosButton.setEnabled(true);
                        restoreIosButton.setText(getString(R.string.lbl_back));
                        restoreIosButton.setTextColor(Color.parseColor("#ffffff"));

                        lastRestoreText.setText(formatDate(System.currentTimeMillis() / 1000));

                        // Same keys as the database restore, so the saved time reflects whichever
                        // kind of restore finished last.
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("restore_data_other", "Last restore: " + formatDate(System.currentTimeMillis() / 1000));
                        prefsEditor.putString("restore_data_time_other", formatDate(System.currentTimeMillis() / 1000));
                        prefsEditor.apply();
                    } catch (Exception e) {
                        Log.e("Error", "Json is not downloaded");
                        Toast.makeText(RestoreActivityOther.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("Error", "Json is not downloaded");
            Toast.makeText(RestoreActivityOther.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Failure screen for either JSON download, shown on the iOS button, which then acts as Back.
     */
    private void showJsonError(Exception e) {
        progressImage.startAnimation(alphaZoomOutScaleAnim);
        cloudImage.startAnimation(alphaZoomOutAnim);

        failedImage.setVisibility(View.VISIBLE);
        failedImage.startAnimation(zoomInAlphaAnim);

        headerText.setText(getString(R.string.lbl_restore_failed));
        restoreIosButton.setEnabled(true);
        restoreIosButton.setText(getString(R.string.lbl_back));
        restoreIosButton.setTextColor(Color.parseColor("#ffffff"));
    }

    public void initListeners() {
        // Shows the saved time from the last restore, or the "never" default.
        lastRestoreText.setText(lastRestoreTime);
        restoreButton.setOnClickListener(view -> onRestoreClick(view));
        restoreIosButton.setOnClickListener(view -> onRestoreIosClick(view));
    }

    /**
     * The button starts a restore only while its label equals the lbl_restore_now string; with any
     * other label, such as Back after a finished restore, it closes the screen.
     */
    private void onRestoreClick(View view) {
        if (restoreButton.getText().equals(getString(R.string.lbl_restore_now)))
            startRestore();
        else
            finish();
    }

    private void onRestoreIosClick(View view) {
        // Compared with a literal, so the button's starting text must be exactly "Restore from
        // iOS" for this to start the import.
        if (restoreIosButton.getText().equals("Restore from iOS")) {
            // Disabling and relabelling the button blocks a second chain from starting while this
            // one runs.
            restoreIosButton.setEnabled(false);
            restoreIosButton.setText(getString(R.string.lbl_pleasewait));
            restoreIosButton.setTextColor(Color.parseColor("#64ffffff"));

            cloudImage.startAnimation(zoomOutScaleAnim);
            progressImage.setVisibility(View.VISIBLE);
            progressImage.startAnimation(zoomInScaleAlphaAnim);

            headerText.setText(getString(R.string.lbl_downloading));

            // The iOS files are read from the folder of the ID entered here, as for the database.
            googleId = googleIdInput.getText().toString().trim();
            // The chain starts with the item list; importJson then requests the category list.
            downloadFile("itemlist_mpl_ios", ".json", "itemlist");
        } else
            finish();
    }

    /**
     * Used by the blank-ID dialog's OK button to close it.
     */
    private static void dismissDialog(DialogInterface dialog, int which) { dialog.cancel(); }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
