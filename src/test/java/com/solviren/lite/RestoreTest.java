/*
 * Robolectric tests for the restore screens reached from Settings: the backup list with its old
 * and new backups, RestoreActivity for the signed-in account, and RestoreActivityOther for a typed
 * Google ID. Backups are plain files in the Cloud base class's storage folder under an id. Each
 * test seeds a backup there, changes the local database, restores, and compares the local tables
 * with rows() or itemNames(). The iOS import reads itemlist_mpl_ios.json and catlist_mpl_ios.json
 * from the same folder: putIosJson writes good files, and badIosJsonChangesNothing checks that
 * broken files leave the tables and the saved restore time as they were.
 */
package com.solviren.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import static com.solviren.lite.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest extends Cloud {

    /** Settings after signing in through the sign-in screen that Settings restore opens without an account. */
    static ActivityController<SettingsActivity> signedInSettings() {
        // Without an account, restore_data opens AccountActivity instead of the backup list;
        // signing in there and then pausing and resuming Settings leaves the next tap on the
        // signed-in path.
        ActivityController<SettingsActivity> settings = settings();
        Intent signInScreen = tap(settings.get(), "restore_data");
        assertEquals(AccountActivity.class.getName(), signInScreen.getComponent().getClassName());
        signIn(signInScreen, null);
        settings.pause().resume();
        return settings;
    }

    /** Stores the current local database as the new-style backup of this id, then makes the local one differ. */
    File backupMilkThenLocalTea(String id) throws Exception {
        // Milk is inserted and the database file is copied while it holds Milk, so the backup
        // differs from the local data that follows.
        insertItem("Milk", "1 l", "2", "0.9", "fresh");
        File backup = new File(storage, id + "/" + PriceListDatabase.databaseName);
        backup.getParentFile().mkdirs();
        Files.copy(app.getDatabasePath(PriceListDatabase.databaseName).toPath(), backup.toPath());
        PriceListDatabase db = new PriceListDatabase(app);
        // Items are deleted rather than the file replaced, so the local database keeps its schema
        // and only Tea is left.
        db.getWritableDatabase().delete(PriceListDatabase.itemTable, null, null);
        db.close();
        insertItem("Tea", "", "", "", "");
        assertEquals(Arrays.asList("Tea"), itemNames());
        return backup;
    }

    List<String> itemNames() {
        List<String> names = new ArrayList<>();
        // Called with a null category; the tests expect it to return the items across categories,
        // such as Tea alone after the reset above.
        for (HashMap<String, String> row : new PriceListDatabase(app).getItemsByCategory(null)) names.add(row.get("name"));
        return names;
    }

    /**
     * The item carries its own colorid, 59bc10, separate from the category's 8c47fb, plus a
     * numeric dateupdated; both colours must survive the import, as IOS_ROWS shows.
     */
    void putIosJson(String id) throws Exception {
        Files.write(new File(storage, id + "/itemlist_mpl_ios.json").toPath(), ("[{\"name\":\"Apple\",\"colorid\":\"59bc10\","
                + "\"image\":\"" + PNG + "\",\"date\":\"Created: x\",\"dateupdated\":1700000000,\"sizeweight\":\"1 kg\",\"quantity\":\"3\","
                + "\"cost\":\"1.5\",\"sale\":\"2.5\",\"catname\":\"Fruit\",\"catid\":\"2\",\"upc\":\"123\",\"description\":\"red\"}]")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage, id + "/catlist_mpl_ios.json").toPath(),
                "[{\"name\":\"Fruit\",\"colorid\":\"8c47fb\",\"catid\":\"2\"}]".getBytes(StandardCharsets.UTF_8));
    }

    /** Items as name|sizeweight|quantity|sale|catname|catid|colorid|description, then categories as name|catid|colorid. */
    String rows() {
        // One string compares whole tables at once: items first, each ended by "; ", then
        // categories in the same style.
        StringBuilder s = new StringBuilder();
        for (HashMap<String, String> i : new PriceListDatabase(app).getItemsByCategory(null)) s.append(i.get("name")).append('|')
                .append(i.get("sizeweight")).append('|').append(i.get("quantity")).append('|').append(i.get("sale")).append('|')
                .append(i.get("catname")).append('|').append(i.get("catid")).append('|').append(i.get("colorid")).append('|')
                .append(i.get("description")).append("; ");
        for (HashMap<String, String> c : new PriceListDatabase(app).getCategories(null))
            s.append(c.get("name")).append('|').append(c.get("catid")).append('|').append(c.get("colorid")).append("; ");
        return s.toString();
    }

    /**
     * A bad item file, then a good item file with a bad category file: each ends in the error toast with
     * the tables as they were, and neither shows success or saves a restore time.
     */
    void badIosJsonChangesNothing(String id, Supplier<Activity> restoreFromIos, String timeKey) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The key is removed first, so a null value at the end shows that neither bad import saved
        // a restore time.
        prefs.edit().remove(timeKey).commit();
        String before = rows();
        // The first bad case is an item with only a name; the category file written earlier is
        // left in place.
        Files.write(new File(storage, id + "/itemlist_mpl_ios.json").toPath(), "[{\"name\":\"Pear\"}]".getBytes(StandardCharsets.UTF_8));
        restoreFromIos.get();
        assertEquals("Error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows());

        putIosJson(id);
        // A good item file with a category missing its id and colour: the import must fail as a
        // whole and not keep the items.
        Files.write(new File(storage, id + "/catlist_mpl_ios.json").toPath(), "[{\"name\":\"Veg\"}]".getBytes(StandardCharsets.UTF_8));
        // Clears the first toast so the next check is about the second import alone.
        ShadowToast.reset();
        Activity screen = restoreFromIos.get();
        assertEquals("Error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows());
        assertNotEquals("Restore completed", text(screen, R.id.tv_header));
        assertNull(prefs.getString(timeKey, null));
    }

    /**
     * What rows() gives after importing putIosJson's files: the Apple item, then the Fruit
     * category.
     */
    static final String IOS_ROWS = "Apple|1 kg|3|2.5|Fruit|2|59bc10|red; Fruit|2|8c47fb; ";

    /** After an iOS import: the photo kept as its Base64 text, and the list opens on it (rows, detail, drawer colours). */
    void listOpensOnIosRows() {
        // The iOS photo is stored as the same Base64 text, not decoded to bytes.
        assertEquals(PNG, query("SELECT image FROM " + PriceListDatabase.itemTable));
        DisplayActivity list = list().get();
        assertEquals(Arrays.asList("Apple"), names(list.productList));
        click(list.productList, 0, false);
        // Building the first drawer row checks that the imported category and its colour can be
        // shown.
        row(list.findViewById(R.id.drawer_list), 0);
    }

    /** J20: the account's backups listed with dates; old -> confirm -> legacy items and categories; new -> RestoreActivity. */
    @Test
    public void backupListRestoresOldBackupAndOpensNewOne() throws Exception {
        ActivityController<SettingsActivity> settings = signedInSettings();
        // Before any backup exists, the list finishes loading and shows its content rather than
        // staying on the loading view.
        BackupListActivity none = start(BackupListActivity.class, tap(settings.get(), "restore_data"));
        assertEquals(View.GONE, none.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.ll_maincontent).getVisibility());
        File newBackup = backupMilkThenLocalTea(ACCOUNT_ID);
        // Fixed modification times give known dates for the two backup rows; the expected texts
        // use the same format as the screen.
        newBackup.setLastModified(1700000000000L);
        LegacyPriceListDatabase legacy = new LegacyPriceListDatabase(app);
        SQLiteDatabase old = legacy.getWritableDatabase();
        // In the legacy schema the colour is an integer and the image a blob; the restore must
        // turn colour 3 into the hex text dd3e48 in both tables.
        old.execSQL("INSERT INTO pricelist (product, sizeweight, cost, sale, quantity, catid, categoryname, image, colorid, Description)"
                + " VALUES ('Bread', '500 g', '1', '2', '4', 3, 'Bakery', x'00', 3, 'rye')");
        old.execSQL("INSERT INTO categorylist (catid, categoryname, colorid) VALUES (3, 'Bakery', 3)");
        legacy.close();
        File oldBackup = new File(storage, ACCOUNT_ID + "/" + LegacyPriceListDatabase.databaseName);
        // The legacy database built locally is moved into the account folder to act as the old
        // backup, replacing any earlier one.
        Files.move(app.getDatabasePath(LegacyPriceListDatabase.databaseName).toPath(), oldBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        oldBackup.setLastModified(1600000000000L);

        BackupListActivity list = start(BackupListActivity.class, tap(settings.get(), "restore_data"));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy hh:mm a");
        assertEquals(format.format(1700000000000L), text(list, R.id.tv_date_newbackup));
        assertEquals(format.format(1600000000000L), text(list, R.id.tv_date_oldbackup));

        list.findViewById(R.id.rl_oldbackup).performClick();
        // An old backup needs a Yes in the confirm dialog; the test then waits until the success
        // view is visible before reading the tables.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.findViewById(R.id.ll_success).getVisibility() == View.VISIBLE);
        // Tea and Milk are gone: the old backup replaces both tables.
        assertEquals("Bread|500 g|4|2|Bakery|3|dd3e48|rye; Bakery|3|dd3e48; ", rows());

        list.findViewById(R.id.rl_newbackup).performClick();
        // The new backup is not restored here; tapping it only opens RestoreActivity.
        assertEquals(RestoreActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // An old backup of an earlier version, without the category table and the colour column, is upgraded first.
        SQLiteDatabase earlier = SQLiteDatabase.openOrCreateDatabase(oldBackup.getPath() + "9", null);
        earlier.execSQL("CREATE TABLE pricelist (id INTEGER PRIMARY KEY, product TEXT, sizeweight TEXT, cost TEXT, sale TEXT, quantity TEXT,"
                + " catid INTEGER DEFAULT 1, categoryname TEXT DEFAULT 'Uncategorized', upc TEXT, date TEXT, image BLOB)");
        earlier.execSQL("INSERT INTO pricelist (product, sizeweight, cost, sale, quantity, catid, categoryname, image)"
                + " VALUES ('Rolls', '6', '1', '2', '4', 3, 'Bakery', x'00')");
        // Version 9 marks the file as the earlier schema that has to be upgraded before its rows
        // are read.
        earlier.setVersion(9);
        earlier.close();
        Files.move(new File(oldBackup.getPath() + "9").toPath(), oldBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        BackupListActivity again = start(BackupListActivity.class, tap(settings.get(), "restore_data"));
        again.findViewById(R.id.rl_oldbackup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> again.findViewById(R.id.ll_success).getVisibility() == View.VISIBLE);
        // The upgraded row gets colour 868686 and a null description, and no category row is
        // created for Bakery.
        assertEquals("Rolls|6|4|2|Bakery|3|868686|null; ", rows());
    }

    /** J21: the account's database downloaded over the local one; "Restore from iOS" imports itemlist/catlist JSON. */
    @Test
    public void restoreReplacesDatabaseThenImportsIosJson() throws Exception {
        ActivityController<SettingsActivity> settings = signedInSettings();
        backupMilkThenLocalTea(ACCOUNT_ID);
        BackupListActivity list = start(BackupListActivity.class, tap(settings.get(), "restore_data"));
        // Tapping the new backup opens RestoreActivity, which is taken from the started intents.
        list.findViewById(R.id.rl_newbackup).performClick();
        RestoreActivity restore = next(list, RestoreActivity.class);

        restore.findViewById(R.id.restore_btn).performClick();
        idle();
        assertEquals("Restore completed", text(restore, R.id.tv_header));
        // The download replaced the local database, so Tea is gone and Milk is back.
        assertEquals(Arrays.asList("Milk"), itemNames());

        putIosJson(ACCOUNT_ID);
        restore.findViewById(R.id.restore_btn_ios).performClick();
        idle();
        assertEquals("Restore completed", text(restore, R.id.tv_header));
        // The iOS import replaces items and categories, so Milk is gone too.
        assertEquals(IOS_ROWS, rows());
        listOpensOnIosRows();

        // Each call starts a new RestoreActivity, runs the iOS import on it and returns the screen
        // so its header can be checked.
        badIosJsonChangesNothing(ACCOUNT_ID, () -> {
            RestoreActivity again = start(RestoreActivity.class, new Intent());
            again.findViewById(R.id.restore_btn_ios).performClick();
            idle();
            return again;
        }, "restore_data_time");
    }

    /** J23: empty ID refused; the database of the entered ID downloaded; iOS JSON of that ID imported. */
    @Test
    public void restoreByGoogleIdDownloadsThatDatabaseAndImportsIosJson() throws Exception {
        Intent screen = tap(settings().get(), "restore_data_other");
        RestoreActivityOther r = start(RestoreActivityOther.class, screen);
        r.findViewById(R.id.restore_btn).performClick();
        // An empty ID is refused with a dialog before any download.
        assertEquals("Please enter Google ID", dialogMessage());

        // The backup is stored under g42, the ID typed next.
        backupMilkThenLocalTea("g42");
        ((TextView) r.findViewById(R.id.tv_googleid)).setText("g42");
        r.findViewById(R.id.restore_btn).performClick();
        idle();
        assertEquals("Restore completed", text(r, R.id.tv_header));
        assertEquals(Arrays.asList("Milk"), itemNames());

        putIosJson("g42");
        // A new screen is started for the iOS import, so the typed ID has to be set again.
        RestoreActivityOther ios = start(RestoreActivityOther.class, screen);
        ((TextView) ios.findViewById(R.id.tv_googleid)).setText("g42");
        ios.findViewById(R.id.restore_btn_ios).performClick();
        idle();
        assertEquals("Restore completed", text(ios, R.id.tv_header));
        assertEquals(IOS_ROWS, rows());
        listOpensOnIosRows();

        // The same bad-file checks as the account restore, but with the typed ID and its own
        // restore time key.
        badIosJsonChangesNothing("g42", () -> {
            RestoreActivityOther again = start(RestoreActivityOther.class, screen);
            ((TextView) again.findViewById(R.id.tv_googleid)).setText("g42");
            again.findViewById(R.id.restore_btn_ios).performClick();
            idle();
            return again;
        }, "restore_data_time_other");
    }
}
