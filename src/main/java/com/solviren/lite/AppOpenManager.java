package com.solviren.lite;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Prefetches App Open Ads.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
  /**
   * Static, so the showing flag is shared by every instance. It is set when the full-screen
   * callback's onAdShowedFullScreenContent() fires and cleared in onAdDismissedFullScreenContent().
   */
  private static boolean showingAd = false;
  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private final MyApplication myApplication;
  private Activity currentActivity;
  /**
   * Epoch milliseconds of the last successful load. It stays 0 until then, and isAdAvailable also
   * requires a non-null ad.
   */
  private long loadTime = 0;

  public AppOpenManager(MyApplication myApplication) {
    this.myApplication = myApplication;
    this.myApplication.registerActivityLifecycleCallbacks(this);
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    showAdIfAvailable();
    Log.d("AppOpenManager", "onStart");
  }

  /** Request an ad. */
  public void loadAd() {
    // Do not load ad if there is an unused ad.
    if (isAdAvailable()) {
      return;
    }

    // A new callback is built for each request. On success it stores the ad and stamps loadTime;
    // on failure it only logs, so the next foreground start retries.
    loadCallback =
        new AppOpenAd.AppOpenAdLoadCallback() {
          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d("AppOpenManager", "failed to load");
          }

          @Override
          public void onAdLoaded(AppOpenAd ad) {
            AppOpenManager.this.appOpenAd = ad;
            AppOpenManager.this.loadTime = (new Date()).getTime();
          }
        };
    AdRequest request = createAdRequest();
    // currentActivity is used for the string lookup, so an activity must have been started or
    // resumed, and not destroyed since, before this runs.
    AppOpenAd.load(
            myApplication, currentActivity.getString(R.string.app_open_ad), request,
            1, loadCallback);
  }

  /** Creates and returns ad request. */
  private AdRequest createAdRequest() {
    return new AdRequest.Builder().build();
  }

  /** Utility method to check if ad was loaded less than n hours ago. */
  private boolean isLoadTimeWithin(long numHours) {
    long dateDifference = (new Date()).getTime() - this.loadTime;
    // 60 × 60 × 1000 ms. With numHours = 4 the limit is 14,400,000 ms.
    long numMilliSecondsPerHour = 3600000;
    return (dateDifference < (numMilliSecondsPerHour * numHours));
  }

  /** Check if ad exists and can be shown. */
  public boolean isAdAvailable() {
    // An ad held for four hours or more counts as absent, so loadAd will request a replacement.
    return appOpenAd != null && isLoadTimeWithin(4);
  }

  /**
   * Show the ad if one isn't already showing.
   */
  public void showAdIfAvailable() {
    // Only show ad if there is not already an app open ad currently showing
    // and an ad is available.
    if (!showingAd && isAdAvailable()) {
      Log.d("AppOpenManager", "Will show ad.");

      FullScreenContentCallback fullScreenContentCallback =
          new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              // Set the reference to null so isAdAvailable() returns false.
              AppOpenManager.this.appOpenAd = null;
              // The flag is cleared before loadAd so that the next onStart can show the
              // replacement ad.
              AppOpenManager.showingAd = false;
              loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {}

            @Override
            public void onAdShowedFullScreenContent() {
              AppOpenManager.showingAd = true;
            }
          };
      appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
      appOpenAd.show(currentActivity);

    } else {
      Log.d("AppOpenManager", "Can not show ad.");
      // loadAd returns early while an unexpired ad is held, so this does nothing while an ad is on
      // screen.
      loadAd();
    }
  }

  /** ActivityLifecycleCallback methods. */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityStarted(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityStopped(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Only the stored activity is forgotten; another one's end leaves it in place.
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }
}
