package com.solviren.lite;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * J1: MyApplication starts with and without a stored account (Firebase persistence only with
     * one, and only when GET_ACCOUNTS lets the app see it); the launcher then shows the list and
     * ensures each default row once.
     */
    @Test
    public void appStartsAndShowsListWithDefaultRows() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        Field persistence = FirebaseDatabase.class.getDeclaredField("persistenceEnabled");
        persistence.setAccessible(true);
        persistence.set(FirebaseDatabase.getInstance(), false);

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        app.onCreate();
        assertFalse((Boolean) persistence.get(FirebaseDatabase.getInstance()));
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        app.onCreate();
        assertFalse((Boolean) persistence.get(FirebaseDatabase.getInstance()));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        app.onCreate();
        assertTrue((Boolean) persistence.get(FirebaseDatabase.getInstance()));

        DisplayActivity display = Screens.start(DisplayActivity.class, null);
        Screens.start(DisplayActivity.class, null);  // a second start must not add the defaults again
        assertEquals(app.getString(R.string.app_name), display.getTitle().toString());
        assertEquals(View.VISIBLE, display.findViewById(R.id.productList).getVisibility());
        String[][] defaults = {{PriceListDatabase.categoryTable, "Uncategorized"}, {PriceListDatabase.businessTable, "No Business"},
                {PriceListDatabase.clientTable, "No Client"}, {PriceListDatabase.taxTable, "No Tax"}, {PriceListDatabase.signatureTable, "No Signature"}};
        for (String[] table : defaults) {
            assertEquals(table[1], Screens.query("SELECT group_concat(name) FROM " + table[0]));
        }
    }
}
