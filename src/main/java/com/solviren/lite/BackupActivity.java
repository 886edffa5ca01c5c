/*
 * Backs up the app's database file to Firebase Storage and shows the result with icon animations
 * and a saved last-backup time. onCreate applies the saved theme, binds views, loads animations,
 * reads the last-backup text from default shared preferences, looks up the signed-in Google
 * account and starts banner and interstitial ad loads before wiring the buttons. The main button's
 * label doubles as its state: while it reads the "backup now" text a tap uploads, and once an
 * upload finishes it reads "back" and a tap closes the screen. A second button posts a JSON item
 * to a web endpoint through Volley.
 */
package com.solviren.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class BackupActivity extends AppCompatActivity {
    Button backupButton, iosBackupButton;
    PriceListDatabase databaseHelper;
    Animation zoomInScaleAlphaAnimation, zoomInAlphaAnimation, zoomOutScaleAnimation, alphaZoomOutScaleAnimation, alphaZoomOutAnimation;
    ImageView progressIcon, cloudIcon, successIcon, failedIcon;
    TextView lastBackupTextView, headerText;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    private FrameLayout adContainer;
    private AdView bannerAdView;
    /**
     * theme holds the saved theme label that picks the style, and userId, once set, becomes the
     * top-level folder of the uploaded file.
     */
    String lastBackupData, lastBackupTime, theme, userId;
    FirebaseStorage storage;
    GoogleSignInAccount account;
    private InterstitialAd interstitialAd;

    /**
     * Bound by method reference in setupClickListeners; the clicked view is ignored.
     */
    private void onIosBackupClick(View view) {
        sendStoreItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // setTheme must run before setContentView so the inflated views take the style; the
        // default is the dark label, so a missing preference gives AppTheme.
        theme = preferences.getString("theme_info", getString(R.string.lbl_dark));
        setTheme(theme.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.backup_activity);

        // Initialize views
        progressIcon = findViewById(R.id.iv_progress);
        cloudIcon = findViewById(R.id.iv_cloud_backup);
        successIcon = findViewById(R.id.iv_success);
        failedIcon = findViewById(R.id.iv_failed);
        headerText = findViewById(R.id.tv_header);
        lastBackupTextView = findViewById(R.id.tv_last_backup);
        backupButton = findViewById(R.id.backup_btn);
        iosBackupButton = findViewById(R.id.backup_btn_ios);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both keys are written only by the upload success listener, so until a backup succeeds
        // the "never" string resources are used.
        lastBackupData = preferences.getString("backup_data", getString(R.string.lbl_lastbackup_never));
        lastBackupTime = preferences.getString("backup_data_time", getString(R.string.lbl_never));
        databaseHelper = new PriceListDatabase(this);
        // The five animations are loaded once and reused by the click handler and both upload
        // listeners.
        zoomInScaleAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_scale_alpha);
        zoomInAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_alpha);
        zoomOutScaleAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out_scale);
        alphaZoomOutScaleAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_zoom_out_scale);
        alphaZoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_zoom_out);
        storage = FirebaseStorage.getInstance();
        account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            // userId stays null when no account is signed in; the backup button then opens the
            // sign-in screen.
            userId = account.getId();
        }
        // The completion listener is empty, and the ad loads below are issued without waiting for
        // it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Create a banner ad. The ad size and ad unit ID must be set before calling
        // loadAd.
        adContainer = findViewById(R.id.adView_container);
        bannerAdView = new AdView(this);
        adContainer.addView(bannerAdView);
        bannerAdView.setAdUnitId(getString(R.string.banner_ad_id));
        loadBannerAd();

        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        // The interstitial is requested once per creation of this activity; the reference stays
        // null until onAdLoaded, and the upload success listener checks it before showing.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_id), interstitialAdRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError interstitialAdLoadError) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        Log.d("BackupActivity", interstitialAdLoadError.toString());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("BackupActivity", "onAdLoaded");
                    }
                });

        setupClickListeners();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner;
     * for example 1080 px at density 2.625 gives 411.43, truncated by the int cast to 411.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Takes seconds, not milliseconds, hence the multiply by 1000; callers pass
     * System.currentTimeMillis() / 1000, so sub-second precision is dropped. The pattern gives a
     * 12-hour clock with an AM/PM marker.
     */
    private String formatTimestamp(long timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timestamp * 1000);
        return DateFormat.format("dd MMMM yyyy, hh:mm aa", calendar).toString();
    }

    /**
     * Builds a JSON object of fixed field values and posts it to the host string resource joined
     * with the store_item path; the outcome is only logged.
     */
    public void sendStoreItem() {
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("googleid", "100000000000000000000");
            paramObject.put("name", "Sample Name");
            paramObject.put("sizeweight", "NA");
            paramObject.put("catname", "Uncategorized");
            paramObject.put("description", "");
            paramObject.put("itemid", "2");
            paramObject.put("quantity", "1");
            paramObject.put("cost", "5");
            paramObject.put("sale", "10");
            paramObject.put("catid", "1");
            paramObject.put("upc", "000");
            paramObject.put("date", "Created: 12/11/22 11:49 AM");
            paramObject.put("colorid", "868686");
            paramObject.put("dateadded", "0");
            paramObject.put("dateupdated", "0");
            paramObject.put("image", "base64");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured as a final local so the anonymous request's getBody can read it.
        final String requestBody = paramObject.toString();
        // A new request queue is created on each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        String URL = getString(R.string.host) + getString(R.string.store_item);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "response = " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "Error = " + error);
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    // The catch exists because getBytes(String) declares a checked exception;
                    // returning null sends no body.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Cache-Control", "no-cache");
                params.put("Content-Type", "application/json");

                return params;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * File collapses the doubled slashes, so with package P and database name N the file is
     * /data/data/P/databases/N under the data directory.
     */
    public void uploadDatabase(String databaseName) {
        File dataDir = Environment.getDataDirectory();
        String dbPath = "//data//" + getPackageName() + "//databases//" + databaseName;
        File dbFile = new File(dataDir, dbPath);
        Uri dbUri = Uri.fromFile(dbFile);
        // The object path is the trimmed userId, a slash, then the file name, so a given account
        // and database name always map to the same object. userId must be non-null here, which the
        // click handler ensures by sending users without an account to sign in first.
        UploadTask uploadTask = storage.getReference().child(userId.trim() + "/" + dbUri.getLastPathSegment()).putFile(dbUri);

        // Report upload progress and pauses
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percentage of bytes sent, for example 512 of 2048 bytes gives 25.0; it is only
                // printed to standard output.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                System.out.println("Upload is " + progress + "% done");
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                System.out.println("Upload is paused");
            }
        });

        // On failure the button is re-enabled with the "back" label, so the next tap closes the
        // screen rather than retrying.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Animates the progress and cloud icons out before revealing the failed icon.
                progressIcon.startAnimation(alphaZoomOutScaleAnimation);
                cloudIcon.startAnimation(alphaZoomOutAnimation);
                failedIcon.setVisibility(View.VISIBLE);
                failedIcon.startAnimation(zoomInAlphaAnimation);
                headerText.setText(getString(R.string.lbl_backup_failed));
                backupButton.setEnabled(true);
                backupButton.setText(getString(R.string.lbl_back));
                // Opaque white undoes the translucent text color set while the upload runs.
                backupButton.setTextColor(Color.parseColor("#ffffff"));
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                progressIcon.startAnimation(alphaZoomOutScaleAnimation);
                cloudIcon.startAnimation(alphaZoomOutAnimation);
                successIcon.setVisibility(View.VISIBLE);
                successIcon.startAnimation(zoomInAlphaAnimation);
                headerText.setText(getString(R.string.lbl_backup_completed));
                backupButton.setEnabled(true);
                backupButton.setText(getString(R.string.lbl_back));
                backupButton.setTextColor(Color.parseColor("#ffffff"));
                // The same moment is formatted three times: once for the label, once with a "Last
                // backup: " prefix under backup_data, and once plain under backup_data_time, which
                // onCreate reads back into lastBackupTime for this label on the next visit.
                lastBackupTextView.setText(formatTimestamp(System.currentTimeMillis() / 1000));
                preferencesEditor = preferences.edit();
                preferencesEditor.putString("backup_data", "Last backup: " + formatTimestamp(System.currentTimeMillis() / 1000));
                preferencesEditor.putString("backup_data_time", formatTimestamp(System.currentTimeMillis() / 1000));
                preferencesEditor.apply();

                // Shown only if the load callback has delivered an ad; otherwise the success path
                // just logs.
                if (interstitialAd != null) {
                    interstitialAd.show(BackupActivity.this);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
            }
        });
    }

    public void setupClickListeners() {
        // Shows the plain time stored under backup_data_time, or the "never" default.
        lastBackupTextView.setText(lastBackupTime);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is chosen by comparing the button text with a string resource, so
                // changing either label changes what a tap does; any other label closes the
                // screen.
                if (backupButton.getText().equals(getString(R.string.lbl_backup_now))) {
                    // Without an account, the user goes to sign in instead, as from Settings.
                    if (userId == null) {
                        startActivity(new Intent(BackupActivity.this, AccountActivity.class));
                        finish();
                        return;
                    }
                    // Disabling the button keeps a second tap from starting another upload until a
                    // listener re-enables it; the text is drawn translucent meanwhile.
                    backupButton.setEnabled(false);
                    backupButton.setText(getString(R.string.lbl_pleasewait));
                    backupButton.setTextColor(Color.parseColor("#64ffffff"));
                    cloudIcon.startAnimation(zoomOutScaleAnimation);
                    progressIcon.setVisibility(View.VISIBLE);
                    progressIcon.startAnimation(zoomInScaleAlphaAnimation);
                    headerText.setText(getString(R.string.lbl_uploading));
                    uploadDatabase(PriceListDatabase.databaseName);
                } else {
                    finish();
                }
            }
        });
        iosBackupButton.setOnClickListener(this::onIosBackupClick);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bannerAdView is assigned in onCreate, so the null checks here and below only matter if a
        // lifecycle callback runs before that assignment.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the banner view so it follows the activity's
        // visibility.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }
}
