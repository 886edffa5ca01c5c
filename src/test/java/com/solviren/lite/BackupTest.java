package com.solviren.lite;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import backend.BackendServer;

import static com.solviren.lite.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends Cloud {

    /** J19: no data -> dialog; no account -> sign-in; then the database is uploaded under the account id. */
    @Test
    public void backupUploadsDatabaseUnderAccountId() throws Exception {
        ActivityController<SettingsActivity> settings = settings();
        // Opened without an account, the backup button leads to the sign-in screen.
        BackupActivity signedOut = start(BackupActivity.class, new Intent());
        signedOut.findViewById(R.id.backup_btn).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertNull(tap(settings.get(), "backup_data"));
        assertEquals("You have no data to backup.", dialogMessage());
        insertItem("Milk", "1 l", "2", "0.9", "fresh");
        Intent signInScreen = tap(settings.get(), "backup_data");
        assertEquals(AccountActivity.class.getName(), signInScreen.getComponent().getClassName());
        signIn(signInScreen, null);
        settings.pause().resume();
        Intent backupScreen = tap(settings.get(), "backup_data");

        BackupActivity backup = start(BackupActivity.class, backupScreen);
        assertEquals("Never", text(backup, R.id.tv_last_backup));
        backup.findViewById(R.id.backup_btn).performClick();
        idle();
        assertEquals("Backup completed", text(backup, R.id.tv_header));
        assertEquals(View.VISIBLE, backup.findViewById(R.id.iv_success).getVisibility());
        SQLiteDatabase uploaded = SQLiteDatabase.openDatabase(new File(storage, ACCOUNT_ID + "/pricelistdata.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("Milk", DatabaseUtils.stringForQuery(uploaded, "SELECT name FROM tbl_itemlist", null));
        uploaded.close();
        assertTrue(text(backup, R.id.tv_last_backup).matches("\\d\\d \\w+ \\d{4}, \\d\\d:\\d\\d [AP]M"));
        assertEquals("Last backup: " + text(backup, R.id.tv_last_backup),
                PreferenceManager.getDefaultSharedPreferences(app).getString("backup_data", null));

        backup.findViewById(R.id.backup_btn_ios).performClick();
        await(() -> !BackendServer.received("store_item").isEmpty());
        assertEquals("Sample Name", new JSONObject(BackendServer.received("store_item").get(0)).getString("name"));

        // Upload failure: the storage folder cannot be written (a plain file stands where it should be).
        System.setProperty("firebase.storage.dir", new File(storage, ACCOUNT_ID + "/pricelistdata.db").getPath());
        BackupActivity failing = start(BackupActivity.class, backupScreen);
        failing.findViewById(R.id.backup_btn).performClick();
        idle();
        assertEquals("Backup failed", text(failing, R.id.tv_header));
        assertEquals(View.VISIBLE, failing.findViewById(R.id.iv_failed).getVisibility());
    }

    /** J22: empty Google ID refused; items, then categories, posted one by one; success view. */
    @Test
    public void backupByGoogleIdPostsItemsThenCategories() throws Exception {
        BackupActivityOther b = start(BackupActivityOther.class, tap(settings().get(), "backup_data_other"));
        b.findViewById(R.id.backup_btn).performClick();
        assertEquals("Please enter Google ID", dialogMessage());
        // No items: the categories are posted all the same.
        ((TextView) b.findViewById(R.id.tv_googleid)).setText("g42");
        b.findViewById(R.id.backup_btn).performClick();
        await(() -> b.findViewById(R.id.iv_success).getVisibility() == View.VISIBLE);
        assertEquals(1, BackendServer.received("store_category").size());
        BackendServer.clear();

        BackupActivityOther b2 = start(BackupActivityOther.class, new Intent());
        insertItem("Milk", "1 l", "2", "0.9", "fresh");
        insertItem("Eggs", "M", "12", "3.5", "free range");
        try (PriceListDatabase db = new PriceListDatabase(app)) {
            db.getWritableDatabase().execSQL("UPDATE " + PriceListDatabase.itemTable + " SET catid = 5, colorid = '59bc10', image = ? WHERE name = 'Eggs'", new Object[] {PNG});
        }
        insertCategory("Dairy", 5, "8c47fb");
        ((TextView) b2.findViewById(R.id.tv_googleid)).setText(" g42 ");
        b2.findViewById(R.id.backup_btn).performClick();
        await(() -> b2.findViewById(R.id.iv_success).getVisibility() == View.VISIBLE);

        assertEquals("Backup completed", text(b2, R.id.tv_header));
        List<String> items = BackendServer.received("store_item");
        assertEquals(2, items.size());
        JSONObject eggs = new JSONObject(items.get(1));
        assertEquals("g42|Eggs|M|12|3.5|free range", eggs.getString("googleid") + "|" + eggs.getString("name") + "|"
                + eggs.getString("sizeweight") + "|" + eggs.getString("quantity") + "|" + eggs.getString("sale") + "|"
                + eggs.getString("description"));
        assertEquals("59bc10|" + PNG, eggs.getString("colorid") + "|" + eggs.getString("image"));
        List<String> categories = BackendServer.received("store_category");
        assertEquals(2, categories.size());
        JSONObject cat = new JSONObject(categories.get(1));
        assertEquals("Dairy|5|8c47fb", cat.getString("name") + "|" + cat.getInt("catid") + "|" + cat.getString("colorid"));
    }
}
