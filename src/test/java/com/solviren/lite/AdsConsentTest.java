package com.solviren.lite;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsConsentTest.CountedMobileAds.class)
public class AdsConsentTest {

    /** Counts the calls into the ads stand-in's initialize. */
    @Implements(MobileAds.class)
    public static class CountedMobileAds {
        static int calls;

        @Implementation
        protected static void initialize(Context context, OnInitializationCompleteListener listener) {
            calls++;
        }
    }

    /** J27: when the app comes to the foreground, AppOpenManager asks for an ad; none comes, it logs. */
    @Test
    public void appForegroundAsksForAppOpenAd() {
        Screens.start(DisplayActivity.class, null);
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppOpenManager")) logs.add(item.msg);
        assertEquals(List.of("Can not show ad.", "onStart", "failed to load"), logs);
    }

    /** J28: the list screen requests consent and, allowed, initialises the ads SDK exactly once. */
    @Test
    public void consentAllowsAdsInitialisedOnce() {
        CountedMobileAds.calls = 0;
        Screens.start(DisplayActivity.class, null);
        assertEquals(1, CountedMobileAds.calls);
    }
}
