package com.solviren.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps the tests share: start screens as Android does, follow them, fill and save forms, add rows, read rows. */
final class Screens {

    /** A 1x1 PNG. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private static final int[] FORM = {R.id.et_name, R.id.et_sizeweight, R.id.et_quantity, R.id.et_cost, R.id.et_sale, R.id.et_upc, R.id.et_description};
    /** The Google account id that signIn answers with. */
    static final String ACCOUNT_ID = "g1";

    private Screens() {
    }

    /** Runs the main looper and any background looper (list filters) until both are idle. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and the clock) until the condition holds, at most 10 s: Volley, Picasso and threads answer there. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A screen started and resumed as Android does, its pending work run. */
    private static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    /** The launcher list screen, started and resumed. */
    static ActivityController<DisplayActivity> list() {
        return launch(DisplayActivity.class, null);
    }

    /** Starts the screen that `from` asked for last, after checking that it is of `type`. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The list screen, then its menu's Settings. */
    static ActivityController<SettingsActivity> settings() {
        DisplayActivity list = list().get();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        return launch(SettingsActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** Taps the Settings row of this key; the activity it started, or null. */
    static Intent tap(Activity settings, String key) {
        ListView rows = settings.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItemAtPosition(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) rows.performItemClick(null, i, i);
        }
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Signs in on the account screen: the sign-in intent is answered with the account ACCOUNT_ID. */
    static AccountActivity signIn(Intent accountScreen, Uri photo) {
        AccountActivity account = start(AccountActivity.class, accountScreen);
        account.findViewById(R.id.sign_in_button).performClick();
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount(ACCOUNT_ID, "ann@example.com", "Ann Lee", photo)));
        idle();
        return account;
    }

    /** Answers the activity's last permission request as the system does: all granted. */
    static void grant(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** Taps the share action of a screen and returns the intent inside the chooser. */
    static Intent share(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        return shared(activity);
    }

    /** The intent offered by the chooser the activity started last (a share action or the share button of an open/share dialog). */
    static Intent shared(Activity activity) {
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Installs an app that views files of this type, as a PDF or spreadsheet viewer would. */
    private static void installViewer(String type) {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * On the open/share dialog of a written file: Open offers the file to an installed viewer of
     * its type; the file is written again (the button `write`) and Share offers it to send.
     */
    static void openThenShare(Activity screen, String type, int write) {
        installViewer(type);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(type, shared(screen).getType());
        screen.findViewById(write).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent share = shared(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The view a list shows at `position`, made by the list's own adapter. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks (or long-presses) the row at position of a list as shown. */
    static void click(ListView list, int position, boolean longPress) {
        View row = row(list, position);
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else list.performItemClick(row, position, position);
        idle();
    }

    /** The names shown by a list, top to bottom. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString());
        return names;
    }

    /** The product form opened by the list FAB. */
    static AddEditActivity form(ActivityController<DisplayActivity> list) {
        list.get().findViewById(R.id.fab_product).performClick();
        return next(list.get(), AddEditActivity.class);
    }

    /** Types values into the form fields in the order of FORM; null leaves a field as it is. */
    static void fill(Activity form, String... values) {
        for (int i = 0; i < values.length; i++) if (values[i] != null) ((EditText) form.findViewById(FORM[i])).setText(values[i]);
    }

    /** Picks a photo file in the form as the image picker would return it. */
    static void pickPhoto(AddEditActivity form) throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), java.util.Base64.getDecoder().decode(PNG));
        form.findViewById(R.id.iv_photo).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Saves the form and comes back to the list as the user does. */
    static void save(ActivityController<DisplayActivity> list, AddEditActivity form) {
        form.findViewById(R.id.btn_save).performClick();
        list.pause().resume();
        idle();
    }

    /** Adds a product with a photo through the form. */
    static void addWithPhoto(ActivityController<DisplayActivity> list, String... values) throws Exception {
        AddEditActivity form = form(list);
        fill(form, values);
        pickPhoto(form);
        save(list, form);
    }

    /** Adds a product through the form in the named category (null: the default one). */
    static void add(ActivityController<DisplayActivity> list, String category, String... values) {
        AddEditActivity form = form(list);
        fill(form, values);
        Spinner spinner = form.findViewById(R.id.spinner_category);
        for (int i = 0; i < spinner.getCount(); i++)
            if (((HashMap<?, ?>) spinner.getItemAtPosition(i)).get("name").equals(category)) spinner.setSelection(i);
        save(list, form);
    }

    /** Inserts a row of column, value pairs into a table of the app database; a null value, like a column left out, takes its default. */
    private static void insert(String table, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) if (columnsAndValues[i + 1] != null) row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        try (PriceListDatabase database = new PriceListDatabase(RuntimeEnvironment.getApplication())) {
            database.getWritableDatabase().insert(table, null, row);
        }
    }

    /** A product row as the add screen leaves it (description null: none); the other columns take their defaults. */
    static void insertItem(String name, String sizeWeight, String quantity, String sale, String description) {
        insert(PriceListDatabase.itemTable, "name", name, "sizeweight", sizeWeight, "quantity", quantity, "sale", sale, "description", description);
    }

    /** An item of this category and code, with quantity 5, cost 1.5, sale 2.5, size 1kg, description "Fresh". */
    static void insertItemInCategory(String name, int catid, String catname, String upc) {
        insert(PriceListDatabase.itemTable, "name", name, "quantity", "5", "cost", "1.5", "sale", "2.5", "sizeweight", "1kg",
                "catid", String.valueOf(catid), "catname", catname, "upc", upc, "description", "Fresh");
    }

    /** A category row (colorid null: the default colour). */
    static void insertCategory(String name, int catid, String colorid) {
        insert(PriceListDatabase.categoryTable, "name", name, "catid", String.valueOf(catid), "colorid", colorid);
    }

    /** The first column of the first row of a query of the app database. */
    static String query(String query) {
        try (PriceListDatabase database = new PriceListDatabase(RuntimeEnvironment.getApplication())) {
            return DatabaseUtils.stringForQuery(database.getReadableDatabase(), query, null);
        }
    }

    /** Every product row as stored. */
    static ArrayList<HashMap<String, String>> rows() {
        return new PriceListDatabase(RuntimeEnvironment.getApplication()).getItemsByUpc(null);
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
