/*
 * Drives the settings screen from the list's menu and checks what each choice changes: the
 * currency symbol shown on a list row, a theme that recreates both screens, and the privacy policy
 * opening a web screen. Preferences are found by key in the settings fragment, and list dialogs
 * are answered by item index.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * J17: from the list's menu, the chosen currency's symbol shows in the list; a theme choice
     * restarts settings and then the list in the light theme; the privacy policy opens the web
     * screen on its URL.
     */
    @Test
    public void currencyThemeAndPrivacyPolicy() {
        // Tea has a sale price, so the list has one row whose price carries the symbol.
        Screens.insertItem("Tea", "", "", "2", null);
        ActivityController<DisplayActivity> controller = Screens.list();
        DisplayActivity display = controller.get();
        shadowOf(display).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Screens.next(display, SettingsActivity.class);
        // The list stays paused while settings is in front; resuming it is what makes it show the
        // new choice.
        controller.pause();

        choose(settings, "currency_info", 1);  // Euro (€)
        controller.resume();
        assertTrue(Screens.text(Screens.row(display.productList, 0), R.id.txt_rs_symbol).startsWith("€"));

        controller.pause();
        choose(settings, "theme_info", 1);  // Light
        // A theme choice finishes this settings screen and starts a new one, which is read back
        // with next.
        assertTrue(settings.isFinishing());
        SettingsActivity lightSettings = Screens.next(settings, SettingsActivity.class);
        assertEquals(R.style.AppThemeLight, lightSettings.getThemeResId());
        controller.resume();
        // Resuming the list after a theme change finishes it and starts a new list in the new
        // theme.
        assertTrue(display.isFinishing());
        assertEquals(R.style.AppThemeLight, Screens.next(display, DisplayActivity.class).getThemeResId());

        // The new light settings screen is used from here on, since the first one has finished.
        click(lightSettings, "ppolicy_info");
        WebViewActivity web = Screens.next(lightSettings, WebViewActivity.class);
        assertEquals(settings.getString(R.string.privacypolicy_title), web.getTitle().toString());
        assertEquals("https://www.example.com/privacy-policy", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Calls the preference's click listener directly rather than tapping its row; a preference
     * without a listener would fail here.
     */
    private static void click(SettingsActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Opens the preference's choice dialog, taps the item at the index given, and then runs the
     * work this posts.
     */
    private static void choose(SettingsActivity settings, String key, int item) {
        click(settings, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        Screens.idle();
    }
}
