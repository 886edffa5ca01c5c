package com.solviren.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * This class shows the saved title and message
 * together with a banner ad
 */

public class ContentActivity extends AppCompatActivity {

    /**
     * Filled from saved preferences in onCreate; both values feed the text views and the share
     * intent.
     */
    TextView titleView,messageView;
    String title,message;

    private AdView adView;
    private FrameLayout adContainer;

    private FirebaseAnalytics analytics;

    /**
     * The banner width is the screen width in dp, truncated to an int. For example, 1080 px at
     * density 2.75 gives 392 dp.
     */
    private AdSize createAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        // Ad size for the screen width in dp
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * adView must already exist and carry its ad unit ID, because only the size is set here before
     * the request starts.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Set the adaptive ad size on the ad view.
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        titleView = findViewById(R.id.txt_title);
        messageView = findViewById(R.id.txt_msg);

       // analytics with firebase
        analytics = FirebaseAnalytics.getInstance(this);

        // Both values are empty when nothing has been saved under these keys.
        SharedPreferences pref = getSharedPreferences("ah_firebase", MODE_PRIVATE);
        title = pref.getString("title","");
        message = pref.getString("message","");

        Log.e("Saved Title: ",title);
        Log.e("Saved Msg: ",message);

        /**
         * Ads Initialization
         */
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    // Nothing waits for this callback; the banner request below is issued right
                    // away.
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }

                });

        // The banner view is created in code and placed in the layout's container. Its unit ID is
        // set before loadBannerAd requests an ad.
        adContainer = findViewById(R.id.adView_container);
        adView = new AdView(this);
        // Add banner ad to container
        adContainer.addView(adView);
        // Specify the ad unit ID.
        adView.setAdUnitId(getString(R.string.banner_ad_id));

        loadBannerAd();

        // Set text value to view
        titleView.setText(title);
        messageView.setText(message);
        // Links are detected in the text already in the view, so Linkify must stay after setText.
        messageView.setLinkTextColor(Color.parseColor("#fffc47"));
        Linkify.addLinks(messageView,Linkify.ALL);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webivew, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            // Only the message is shared; the subject is the title followed by " - " and the app
            // name.
            case R.id.action_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + " - " + getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The null check covers pause or destroy reached before onCreate created the banner.
        if (adView != null) {
            // Forward the lifecycle event to the banner
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity's own pause, and resumed only after
        // super.onResume.
        if (adView != null) {
            // Forward the lifecycle event to the banner
            adView.pause();
        }
        super.onPause();
    }

    /**
     * The screen is reported on every resume, so returning to this activity logs it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // analytics in each screen
        analytics.setCurrentScreen(this, "Content Activity", null);
        if (adView != null) {
            // Forward the lifecycle event to the banner
            adView.resume();
        }
    }

}
