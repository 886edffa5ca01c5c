/*
 * Sets up app-wide services once at process start: it starts Mobile Ads with a completion handler
 * that does nothing, creates the AppOpenManager, runs StartupInitializer, and turns on Firebase
 * Realtime Database disk persistence only when AccountStore holds at least one account.
 */
package com.solviren.lite;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.database.FirebaseDatabase;

import accounts.AccountStore;
import startup.StartupInitializer;

public class MyApplication extends Application {

    AppOpenManager appOpenManager;
    private static void onMobileAdsInitialized(InitializationStatus initializationStatus)
    {
    }

    public boolean showAppOpenAd = true;

    @Override
    public void onCreate(){
        super.onCreate();
        MobileAds.initialize(this,new OnInitializationCompleteListener(){
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                onMobileAdsInitialized(initializationStatus);
            }
        });
        appOpenManager = new AppOpenManager(this);
        StartupInitializer.initialize(MyApplication.this);

        if(!AccountStore.getAccounts(this).isEmpty()) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            // Firebase allows setPersistenceEnabled only before the database instance is used for
            // anything else, so it belongs here in Application.onCreate.
            database.setPersistenceEnabled(true);
        }

    }

}
