/*
 * Shows the page from a pushed message. It reads the title and message saved in the "ah_firebase"
 * preferences, sets the title, and if the message contains "http" loads everything from that point
 * in a WebView. A new intent to the running activity replaces the title and page in the same way.
 * It also hosts a banner ad sized to the screen width and passes pause, resume and destroy on to
 * it. The share menu item sends the title and message as plain text.
 */
package com.solviren.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class WebViewActivity extends AppCompatActivity {

    WebView webView;
    String title;
    String message;
    String url;

    private FirebaseAnalytics firebaseAnalytics;
    private AdView adView;
    private FrameLayout adContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Both values default to empty, so with nothing saved the title is blank and no page
        // loads.
        SharedPreferences pref = getSharedPreferences("ah_firebase", MODE_PRIVATE);
        title = pref.getString("title", "");
        message = pref.getString("message", "");
        Log.e("Saved Title: ", title);
        Log.e("Saved Msg: ", message);

        setTitle(title);

        // The initialization callback is empty and the ad below is requested without waiting for
        // it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });

        adContainer = this.findViewById(R.id.adView_container);
        // The AdView is built in code and put in the layout's container. The ad unit is set before
        // loadAd, because a request needs both a unit and a size.
        adView = new AdView(this);
        adContainer.addView(adView);
        adView.setAdUnitId(getString(R.string.banner_ad_id));

        loadAd();

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());

        if (message.contains("http")) {
            // The URL runs from the first "http" to the end of the message, so any text before it
            // is dropped and any text after it stays in the URL.
            url = message.substring(message.indexOf("http"));
            webView.loadUrl(url);
        }
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.625 gives 411.4, truncated to 411.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The size has to be set on the AdView before loadAd is called.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webivew, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares the subject "<title> - <app name>" with the full message as the body.
        if (item.getItemId() == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title + " - " + getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sendIntent, "Share via"));

            return true;
        }

        // Every other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before the activity's own teardown; the null check covers the case
        // where onCreate never created it.
        if (adView != null)
            adView.destroy();
        super.onDestroy();

        title = null;
        message = null;
        Log.e("Webview clear", "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // launched the activity.
        setIntent(intent);

        Log.e("New Intent: ", intent.getStringExtra("title"));
        Log.e("New Intent: ", intent.getStringExtra("message"));

        // The new message's title and page replace the ones shown.
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("message");
        setTitle(title);
        // With no message, or one without "http", the title changes but the previously loaded page
        // stays.
        if (message != null && message.contains("http")) {
            url = message.substring(message.indexOf("http"));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen name to Analytics on every resume.
        firebaseAnalytics.setCurrentScreen(this, "Webview Activity", null);
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, which mirrors resume, where it comes after
        // super.onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }
}
