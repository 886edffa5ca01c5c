/*
 * Restores the app's price list data from cloud storage into the local SQLite database, in one of
 * two ways. One button downloads a whole database file from the signed-in account's folder and
 * copies it over the local database file. The other downloads an item JSON file and then a
 * category JSON file, and rewrites the item and category tables from them. Both paths are
 * asynchronous: a click disables its button and starts the download animation, and the success or
 * failure callback swaps that animation for a result image and re-enables the button as a back
 * button. On success the restore time is saved in shared preferences; the database path also shows
 * an interstitial ad when one has loaded.
 */
package com.solviren.lite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Views, animations, preferences and the database helper are looked up once in onCreate and kept
 * in fields so the download callbacks can reuse them later; the buttons get their listeners only
 * at the end of onCreate, after every field they touch has been set.
 */
public class RestoreActivity extends AppCompatActivity {

    ImageView progressImage;
    ImageView cloudImage;
    ImageView successImage;
    ImageView failedImage;

    TextView headerText;
    TextView lastRestoreText;

    Animation zoomInScaleAlphaAnim;
    Animation zoomInAlphaAnim;
    Animation zoomOutScaleAnim;
    Animation alphaZoomOutScaleAnim;
    Animation alphaZoomOutAnim;

    Button restoreButton;
    Button restoreIosButton;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Read from the same two preference keys that both success paths write, so the label shows the
     * time of the last completed restore, or the never text before the first one.
     */
    String lastRestoreData;
    String lastRestoreTime;
    String themeName;

    //firebase storage
    FirebaseStorage storage;
    /**
     * Null when no Google account is signed in; userFolder is then never set.
     */
    GoogleSignInAccount signInAccount;

    //Database
    PriceListDatabase databaseHelper;
    /**
     * Shared writable handle, fetched again at the start of each import pass and inside the loops;
     * every fetch is for the same open transaction.
     */
    SQLiteDatabase database;

    /**
     * Account id used as the top-level folder in the storage bucket. Both download methods call
     * trim() on it, so a restore needs a signed-in account.
     */
    String userFolder;

    /**
     * Set asynchronously by the load callback in onCreate and reset to null if loading fails, so
     * it stays null until an ad has actually arrived.
     */
    private InterstitialAd interstitialAd;

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Works out the banner size from the screen width in density-independent pixels, which is the
     * unit the adaptive banner size call expects.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp, truncated by the cast; for example 1080 pixels at
        // density 2.75 is 392.7, which becomes 392.
        int adWidth = (int) (widthPixels / density);

        // Get ad size for this width and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        prefs = PreferenceManager.getDefaultSharedPreferences(RestoreActivity.this);
        // With no saved value the dark theme is the default.
        themeName = prefs.getString("theme_info", getString(R.string.lbl_dark));
        // setTheme has to run before setContentView, because the theme only applies to views
        // inflated after it is set.
        if (themeName.equals(getString(R.string.lbl_dark))) {
            setTheme(R.style.AppTheme);

        } else {
            setTheme(R.style.AppThemeLight);

        }

        setContentView(R.layout.restore_activity);

        progressImage = findViewById(R.id.iv_progress);
        cloudImage = findViewById(R.id.iv_cloud_restore);
        successImage = findViewById(R.id.iv_success);
        failedImage = findViewById(R.id.iv_failed);

        headerText = findViewById(R.id.tv_header);
        lastRestoreText = findViewById(R.id.tv_last_restore);
        restoreButton = findViewById(R.id.restore_btn);
        restoreIosButton = findViewById(R.id.restore_btn_ios);
        prefs = PreferenceManager.getDefaultSharedPreferences(RestoreActivity.this);
        // These defaults are used until a restore has succeeded at least once.
        lastRestoreData = prefs.getString("restore_data", getString(R.string.lbl_lastrestore_never));
        lastRestoreTime = prefs.getString("restore_data_time", getString(R.string.lbl_never));

        databaseHelper = new PriceListDatabase(RestoreActivity.this);

        zoomInScaleAlphaAnim = AnimationUtils.loadAnimation(RestoreActivity.this, R.anim.zoom_in_scale_alpha);
        zoomInAlphaAnim = AnimationUtils.loadAnimation(RestoreActivity.this, R.anim.zoom_in_alpha);
        zoomOutScaleAnim = AnimationUtils.loadAnimation(RestoreActivity.this, R.anim.zoom_out_scale);
        alphaZoomOutScaleAnim = AnimationUtils.loadAnimation(RestoreActivity.this, R.anim.alpha_zoom_out_scale);
        alphaZoomOutAnim = AnimationUtils.loadAnimation(RestoreActivity.this, R.anim.alpha_zoom_out);

        // Get the firebase storage instance
        storage = FirebaseStorage.getInstance();
        // Returns null when no account is signed in, which leaves userFolder null.
        signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null) {
            userFolder = signInAccount.getId();
        }

        //Admob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
        });

        // Gets a reference to the ad container.
        adContainer = findViewById(R.id.adView_container);

        // Create the ad view.
        adView = new AdView(this);
        // The view is added to the container first; loadBannerAd sets its size before loading,
        // since an AdView needs both a size and an ad unit id before loadAd.
        adContainer.addView(adView);
        adView.setAdUnitId(getString(R.string.banner_ad_id));

        // Start loading the ad.
        loadBannerAd();
//Interstitial Ad
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        // Loads in the background; the result may arrive before or after a restore finishes, and
        // the database success path only shows the ad if it has arrived by then.
        InterstitialAd.load(
                this,
                getString(R.string.interstitial_ad_id),
                interstitialAdRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.d("RestoreActivity", loadAdError.toString());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("RestoreActivity", "onAdLoaded");
                    }
                });


//Set click listeners here
        setupClickListeners();

    }

    /**
     * Size has to be set before the request is made; getAdSize reads the current display, so the
     * banner fits the orientation the activity is in when this runs.
     */
    private void loadBannerAd() {
        AdSize adSize = getAdSize();
        // Set the ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

// Database ===========================================================================
    //format date
    private String formatDate(long timestampInSeconds){
        // Takes a time in seconds and multiplies it back to milliseconds. Callers pass
        // currentTimeMillis divided by 1000, so anything under a second is dropped: 1500 ms
        // becomes 1 s, then 1000 ms. The pattern gives a 12-hour time with an AM/PM marker.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestampInSeconds * 1000L);
        return DateFormat.format("dd MMMM yyyy, hh:mm aa", cal)
                .toString();
    }

    //Download Database
    public void downloadDatabase(String filename) {
        // local database path
        final File dataDir = Environment.getDataDirectory();
        // Joined under the data directory, java.io.File collapses the doubled slashes, so this
        // becomes the app's own databases folder, ending in the given file name.
        final String  databasePath = "//data//"+ getPackageName()+"//databases//" + filename;
        final File databaseFile = new File(dataDir, databasePath);
        //get the database file from firebase storage with the account folder
        StorageReference storageRef = storage.getReference().child(userFolder.trim() + "/" + filename);

        // The download goes to a temporary file first, so a failed or partial download never
        // touches the live database file.
        File localFile = null;
        try {
            localFile = File.createTempFile(PriceListDatabase.databaseName, "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the temporary file could not be created, no download starts and neither callback
        // runs, so the screen stays in its waiting state with the button disabled.
        if(localFile != null) {
            File finalLocalFile = localFile;
            // Firebase task listeners added without an executor run on the main thread, which is
            // why both callbacks can update views directly.
            storageRef.getFile(localFile)
                    .addOnSuccessListener(taskSnapshot -> onDatabaseDownloaded(finalLocalFile, databaseFile, taskSnapshot))
                    .addOnFailureListener(exception -> showDatabaseRestoreFailed(exception));

        }
    }

    /**
     * Called when the download succeeds. It copies the downloaded bytes over the local database
     * file, then switches the screen to its completed state and records the restore time.
     */
    private void onDatabaseDownloaded(File localFile, File databaseFile, FileDownloadTask.TaskSnapshot taskSnapshot) {
        try {

            // Opening the FileOutputStream truncates the existing database file. transferFrom then
            // writes src.size() bytes starting at position 0, and try-with-resources closes both
            // channels before the temporary file is deleted.
            try (FileChannel src = new FileInputStream(localFile).getChannel();
                 FileChannel dst = new FileOutputStream(databaseFile).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            // The downloaded copy is not needed once it is in place.
            localFile.delete();

            // The same three animations as the failure path, but here the success image is shown
            // instead of the failed one.
            progressImage.startAnimation(alphaZoomOutScaleAnim);
            cloudImage.startAnimation(alphaZoomOutAnim);
            successImage.setVisibility(View.VISIBLE);
            successImage.startAnimation(zoomInAlphaAnim);
            headerText.setText(getString(R.string.lbl_restore_completed));
            restoreButton.setEnabled(true);
            // Once the text is the back label, onRestoreNowClicked takes its finish branch, so the
            // next click closes the screen instead of restoring again.
            restoreButton.setText(getString(R.string.lbl_back));
            restoreButton.setTextColor(Color.parseColor("#ffffff"));
            // Every timestamp here is the current time in seconds. restore_data keeps a "Last
            // restore: " prefix, restore_data_time is the bare time, and only the latter is shown
            // by setupClickListeners when the screen is next opened.
            lastRestoreText.setText(formatDate(System.currentTimeMillis() / 1000L));
            prefsEditor = prefs.edit();
            prefsEditor.putString("restore_data", "Last restore: "+formatDate(System.currentTimeMillis() / 1000L));
            prefsEditor.putString("restore_data_time", formatDate(System.currentTimeMillis() / 1000L));
            prefsEditor.apply();

            //Show Interstitial Ad
            if (interstitialAd != null) {
                interstitialAd.show(RestoreActivity.this);
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }

        } catch (Exception e) {
            // Any exception from the copy or the UI update lands here: the user sees a short toast
            // and the activity closes without showing the failed image.
            Log.e("Error", "DB is not downloaded");
            Toast.makeText(this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Runs when the storage download fails. The local database file has not been opened at this
     * point, so it is left as it was; only the screen changes, to the failed state with a back
     * button.
     */
    private void showDatabaseRestoreFailed(Exception exception) {
        progressImage.startAnimation(alphaZoomOutScaleAnim);
        cloudImage.startAnimation(alphaZoomOutAnim);
        failedImage.setVisibility(View.VISIBLE);
        failedImage.startAnimation(zoomInAlphaAnim);
        headerText.setText(getString(R.string.lbl_restore_failed));
        restoreButton.setEnabled(true);
        restoreButton.setText(getString(R.string.lbl_back));
        restoreButton.setTextColor(Color.parseColor("#ffffff"));
    }


// Json from iOS ======================================================================
            //Download Json files
            public void downloadJson(String filename, String extension, String tableType) {

                //get the json file from firebase storage with the account folder
                StorageReference storageRef = storage.getReference().child(userFolder.trim() + "/" + filename + extension);

                // The remote object is <userFolder>/<filename><extension>, for example
                // "itemlist_mpl_ios.json". tableType picks the table: "itemlist" writes items, and any
                // other value writes categories.
                File localFile = null;
                // If this throws, localFile stays null and the download below is skipped.
                try {
                    // Placed in the app cache directory, with filename as prefix and extension as
                    // suffix.
                    localFile = File.createTempFile(filename, extension, getCacheDir());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (localFile != null) {
                    File finalLocalFile = localFile;
                    // Both listeners run on the main thread; the success listener also starts the
                    // second download when it finishes the item pass.
                    storageRef.getFile(localFile)
                            .addOnSuccessListener(taskSnapshot -> importJsonData(finalLocalFile, tableType, taskSnapshot))
                            .addOnFailureListener(exception -> showJsonRestoreFailed(exception));

                }
            }

            //Import json to db
            private void importJsonData(File localFile, String tableType, FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Runs in two chained passes. The item pass starts the category download itself,
                // and only the category pass shows the success view and saves the restore time.
                // Each pass empties its table and inserts in one transaction, so a failure partway
                // through leaves that table as it was.
                try {

                    // A FileNotFoundException here is caught by the outermost catch, which shows
                    // the toast and closes the activity.
                    FileInputStream stream = new FileInputStream(localFile);
                    String jsonStr;
                    try {
                        // For a local file, available() gives the remaining byte count, and the
                        // buffer is filled in one read; the bytes are then decoded as UTF-8.
                        byte[] buffer = new byte[stream.available()];
                        stream.read(buffer);
                        stream.close();
                        jsonStr = new String(buffer, StandardCharsets.UTF_8);
                        Log.e("jsonData: ", jsonStr);

                        // Only the exact string "itemlist" takes the item branch; anything else,
                        // including null-free typos, is treated as the category file.
                        if (tableType.equals("itemlist")) {
                            database = databaseHelper.getWritableDatabase();
                            // Delete then insert, so the restore replaces the table rather than
                            // merging with it. Both are one transaction, committed only when the
                            // whole file has been read, so a bad file leaves the table as it was.
                            // VACUUM then rebuilds the database file to release the space the
                            // delete freed. SQLite refuses VACUUM inside an open transaction.
                            database.beginTransaction();
                            // Deleting inside the open transaction means the old rows come back if
                            // the transaction ends without being marked successful.
                            database.execSQL("delete from " + PriceListDatabase.itemTable);

                            try {

                                // Each element must carry the string keys name, colorid, image,
                                // date, sizeweight, quantity, cost, sale, catname, catid, upc and
                                // description, plus dateupdated as a number of seconds. A missing
                                // key throws JSONException, which stops the loop and rolls the
                                // table back.
                                JSONArray jArray = new JSONArray(jsonStr);
                                // An empty array still commits, leaving the item table empty.
                                for (int i=0; i < jArray.length(); i++)
                                {
                                    String name = jArray.getJSONObject(i).getString("name");
                                    System.out.println(name);

                                    String colorid = jArray.getJSONObject(i).getString("colorid");
                                    String image = jArray.getJSONObject(i).getString("image");
                                    String date = jArray.getJSONObject(i).getString("date");
                                    long dateUpdatedSeconds = jArray.getJSONObject(i).getLong("dateupdated");

                                    //format date
                                    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                                    cal.setTimeInMillis(dateUpdatedSeconds * 1000L);
                                    String formattedDate = DateFormat.format("dd/MM/yy hh:mm a", cal)
                                            .toString();

                                    database = databaseHelper.getWritableDatabase();
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("name", jArray.getJSONObject(i).getString("name"));
                                    contentValues.put("sizeweight", jArray.getJSONObject(i).getString("sizeweight"));
                                    contentValues.put("quantity", jArray.getJSONObject(i).getString("quantity"));
                                    contentValues.put("cost", jArray.getJSONObject(i).getString("cost"));
                                    contentValues.put("sale", jArray.getJSONObject(i).getString("sale"));
                                    contentValues.put("catname", jArray.getJSONObject(i).getString("catname"));
                                    contentValues.put("catid", jArray.getJSONObject(i).getString("catid"));
                                    contentValues.put("colorid", colorid);
                                    contentValues.put("upc", jArray.getJSONObject(i).getString("upc"));
                                    contentValues.put("description", jArray.getJSONObject(i).getString("description"));
                                    // The source date text only decides the label; the time shown
                                    // always comes from dateupdated, so an item whose date says
                                    // Created keeps that word but takes its time from dateupdated.
                                    if(date.contains("Created")) {
                                        contentValues.put("date", "Created: "+formattedDate);
                                    }
                                    else{
                                        contentValues.put("date", "Updated: "+formattedDate);
                                    }

                                    // Strings of 10 characters or fewer count as no image, and the
                                    // column is left unset. Longer strings are stored as the Base64
                                    // text received, the way the list and the form read the photo.
                                    if (image.length() > 10) {
                                        contentValues.put("image", image);
                                    }

                                    // SQLiteDatabase.insert returns -1 instead of throwing when a
                                    // row cannot be inserted, so the loop goes on to the next
                                    // element.
                                    database.insert(PriceListDatabase.itemTable, null, contentValues);
                                }
                                // Marking the transaction successful before endTransaction is what
                                // commits the delete and the inserts; VACUUM then runs after the
                                // transaction has closed.
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                database.execSQL("VACUUM");

                                // Only starts the category download after the item table has been
                                // committed; the category pass shows the final result.
                                downloadJson("catlist_mpl_ios", ".json", "catlist");

                            } catch (JSONException err) {
                                err.printStackTrace();
                                // Ending without setTransactionSuccessful rolls back the delete,
                                // so the item table keeps its old rows and the category download
                                // never starts.
                                database.endTransaction();
                                Toast.makeText(this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        } else {
                            //get and import catlist_mpl_ios.json

                            database = databaseHelper.getWritableDatabase();

                            // Categories are also replaced wholesale, not merged, in one
                            // transaction in the same way.
                            database.beginTransaction();
                            // The category table is emptied and refilled in the same way as the
                            // item table.
                            database.execSQL("delete from " + PriceListDatabase.categoryTable);

                            try {
                                // Each category object must have string keys name, colorid and
                                // catid. Any missing key throws, ends the loop and rolls back.
                                JSONArray jCatArray = new JSONArray(jsonStr);
                                // Only name, colorid and catid are copied from each category
                                // object; other keys are ignored.
                                for (int i=0; i < jCatArray.length(); i++) {
                                    String categoryname = jCatArray.getJSONObject(i).getString("name");
                                    System.out.println(categoryname);

                                    String catColorid = jCatArray.getJSONObject(i).getString("colorid");

                                    String categoryId = jCatArray.getJSONObject(i).getString("catid");

                                    database = databaseHelper.getWritableDatabase();
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("name", categoryname);
                                    contentValues.put("colorid", catColorid);
                                    contentValues.put("catid", categoryId);
                                    database.insert(PriceListDatabase.categoryTable, null, contentValues);
                                }
                                // Commits the category rows, then VACUUM runs outside the
                                // transaction.
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                database.execSQL("VACUUM");

                            } catch (JSONException err) {
                                err.printStackTrace();
                                // Rolls back the category delete. The item table has already been
                                // committed by the earlier pass, so after this only the categories
                                // are back to their old rows.
                                database.endTransaction();

                                Toast.makeText(this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                                finish();
                                // Returning here stops the success view below from being shown
                                // over the error toast.
                                return;
                            }

                            // Reached only after both passes have committed, so the success state
                            // and the saved restore time mean both tables were replaced.
                            progressImage.startAnimation(alphaZoomOutScaleAnim);
                            cloudImage.startAnimation(alphaZoomOutAnim);
                            successImage.setVisibility(View.VISIBLE);
                            successImage.startAnimation(zoomInAlphaAnim);
                            headerText.setText(getString(R.string.lbl_restore_completed));
                            // The iOS button, not the main restore button, becomes the back button
                            // here, matching the button that started this restore.
                            restoreIosButton.setEnabled(true);
                            restoreIosButton.setText(getString(R.string.lbl_back));
                            restoreIosButton.setTextColor(Color.parseColor("#ffffff"));
                            lastRestoreText.setText(formatDate(System.currentTimeMillis() / 1000L));
                            prefsEditor = prefs.edit();
                            prefsEditor.putString("restore_data", "Last restore: " + formatDate(System.currentTimeMillis() / 1000L));
                            prefsEditor.putString("restore_data_time", formatDate(System.currentTimeMillis() / 1000L));
                            prefsEditor.apply();

                        }

                    }
                    catch (Exception e) {
                        // Catches anything other than a JSONException thrown while reading or
                        // importing, such as an I/O error on read or a failure in the UI calls.
                        Log.e("Error", "Json is not downloaded");
                        Toast.makeText(this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (Exception e) {
                    // Outer catch, reached mainly when the file cannot be opened before the inner
                    // try starts.
                    Log.e("Error", "Json is not downloaded");
                    Toast.makeText(this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

    /**
     * Same failed state as the database path, except that it re-enables and relabels the iOS
     * button, which is the one disabled while the JSON download ran.
     */
    private void showJsonRestoreFailed(Exception exception) {
        progressImage.startAnimation(alphaZoomOutScaleAnim);
        cloudImage.startAnimation(alphaZoomOutAnim);
        failedImage.setVisibility(View.VISIBLE);
        failedImage.startAnimation(zoomInAlphaAnim);
        headerText.setText(getString(R.string.lbl_restore_failed));
        restoreIosButton.setEnabled(true);
        restoreIosButton.setText(getString(R.string.lbl_back));
        restoreIosButton.setTextColor(Color.parseColor("#ffffff"));
    }

    //= On Back pressed set feature =====================================================
    @Override
    public void onBackPressed() {
        // Calls finish after the default back handling.
        super.onBackPressed();
        finish();
    }

    /**
     * Shows the last saved restore time before wiring the two buttons.
     */
    public void setupClickListeners() {
        lastRestoreText.setText(lastRestoreTime);

        restoreButton.setOnClickListener(this::onRestoreNowClicked);
        restoreIosButton.setOnClickListener(this::onRestoreIosClicked);
    }

    private void onRestoreNowClicked(View v) {
        // The button text doubles as its state: the restore-now label starts a download, and any
        // other label, such as the back label set by both result paths, closes the screen.
        if (restoreButton.getText().equals(getString(R.string.lbl_restore_now))) {
            // Disabling the button keeps a second click from starting another download while one
            // is running.
            restoreButton.setEnabled(false);
            restoreButton.setText(getString(R.string.lbl_pleasewait));
            restoreButton.setTextColor(Color.parseColor("#64ffffff"));
            cloudImage.startAnimation(zoomOutScaleAnim);
            progressImage.setVisibility(View.VISIBLE);
            progressImage.startAnimation(zoomInScaleAlphaAnim);
            headerText.setText(getString(R.string.lbl_downloading));
            // The remote file has the same name as the local database file.
            downloadDatabase(PriceListDatabase.databaseName);
        } else {
            finish();
        }
    }

    private void onRestoreIosClicked(View v) {
        // Compared with a fixed string rather than a string resource, so the button's starting
        // text in the layout must match it exactly for a restore to begin.
        if (restoreIosButton.getText().equals("Restore from iOS")) {
            restoreIosButton.setEnabled(false);
            restoreIosButton.setText(getString(R.string.lbl_pleasewait));
            restoreIosButton.setTextColor(Color.parseColor("#64ffffff"));
            cloudImage.startAnimation(zoomOutScaleAnim);
            progressImage.setVisibility(View.VISIBLE);
            progressImage.startAnimation(zoomInScaleAlphaAnim);
            headerText.setText(getString(R.string.lbl_downloading));
            // Starts the item pass; the category download is chained from importJsonData once the
            // items have been committed.
            downloadJson("itemlist_mpl_ios", ".json", "itemlist");
        } else {
            finish();
        }
    }

    // Called when leaving the activity
    @Override
    public void onPause() {
        // The null check covers a pause before onCreate has created the banner view.
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    // Called when returning to the activity
    @Override
    public void onResume() {
        // Resumes the banner that onPause paused.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    // Called before the activity is destroyed
    @Override
    public void onDestroy() {
        // Releases the banner view when the activity is destroyed.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

}
