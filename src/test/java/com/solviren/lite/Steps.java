package com.solviren.lite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The user's steps shared by the product and category tests. */
abstract class Steps {

    /**
     * ProcessLifecycleOwner outlives each test's application; a new process has it at CREATED (else
     * MyApplication's AppOpenManager gets ON_START before any activity). Before the class's first
     * test there is no main looper yet, so the registry's main-thread check is turned off.
     */
    @org.junit.BeforeClass
    public static void newProcess() {
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        ReflectionHelpers.setField(registry, "mEnforceMainThread", false);
        registry.setCurrentState(Lifecycle.State.CREATED);
    }

    @org.junit.After
    public void endProcess() {
        newProcess();
    }

    /** A 1x1 PNG. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    static final int[] FORM = {R.id.et_name, R.id.et_sizeweight, R.id.et_quantity, R.id.et_cost, R.id.et_sale, R.id.et_upc, R.id.et_description};

    /** The launcher list screen, started and resumed. */
    static ActivityController<DisplayActivity> list() {
        ActivityController<DisplayActivity> list = Robolectric.buildActivity(DisplayActivity.class).setup();
        idle();
        return list;
    }

    /** Runs the main looper and any background looper (list filters) until both are idle. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the activity started last by from. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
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

    /** The product form opened by the list FAB. */
    static AddEditActivity form(ActivityController<DisplayActivity> list) {
        list.get().findViewById(R.id.fab_product).performClick();
        return next(list.get(), AddEditActivity.class);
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

    /** Clicks (or long-presses) the row at position of a list as shown. */
    static void click(ListView list, int position, boolean longPress) {
        View row = list.getAdapter().getView(position, null, list);
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else list.performItemClick(row, position, position);
        idle();
    }

    /** The names shown by a list, top to bottom. */
    static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("name").toString());
        return names;
    }

    /** Every product row as stored. */
    static ArrayList<HashMap<String, String>> rows() {
        return new PriceListDatabase(RuntimeEnvironment.getApplication()).getItemsByUpc(null);
    }

    static void sql(String statement) {
        new PriceListDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(statement);
    }
}
