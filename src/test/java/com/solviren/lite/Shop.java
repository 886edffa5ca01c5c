package com.solviren.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the scan, PDF and XLS tests: rows in the app database, screens started as the app starts them. */
abstract class Shop {
    /**
     * ProcessLifecycleOwner is a static singleton that outlives each test's application: it is set
     * back to a new process's state (no observers, nothing started), or the next MyApplication's
     * AppOpenManager gets ON_START before any activity exists.
     */
    @After
    public void endProcess() {
        freshProcess();
    }

    @BeforeClass
    public static void freshProcess() {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
        ReflectionHelpers.setField(ProcessLifecycleOwner.class, owner, "mStopSent", true);
        ReflectionHelpers.setField(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry(owner));
    }

    /** The first column of the first row of a query of the app database. */
    static String sql(String query) {
        try (PriceListDatabase helper = new PriceListDatabase(RuntimeEnvironment.getApplication())) {
            return DatabaseUtils.stringForQuery(helper.getReadableDatabase(), query, null);
        }
    }

    static void insert(String table, ContentValues row) {
        try (PriceListDatabase helper = new PriceListDatabase(RuntimeEnvironment.getApplication())) {
            helper.getWritableDatabase().insert(table, null, row);
        }
    }

    static void category(String name, int catid) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("catid", catid);
        v.put("colorid", "ff0000");
        insert(PriceListDatabase.categoryTable, v);
    }

    /** An item of quantity 5, cost 1.5, sale 2.5, size 1kg, description "Fresh". */
    static void item(String name, int catid, String catname, String upc) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("quantity", "5");
        v.put("cost", 1.5);
        v.put("sale", 2.5);
        v.put("sizeweight", "1kg");
        v.put("catid", catid);
        v.put("catname", catname);
        v.put("upc", upc);
        v.put("description", "Fresh");
        insert(PriceListDatabase.itemTable, v);
    }

    /** The launcher list screen, started and shown. */
    static ActivityController<DisplayActivity> list() {
        ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class).setup();
        idle();
        return controller;
    }

    /** The names the list screen shows, in order. */
    static List<String> names(DisplayActivity list) {
        ListView view = list.findViewById(R.id.productList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) names.add(((Map<?, ?>) view.getAdapter().getItem(i)).get("name").toString());
        return names;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the activity's last permission request as the system does: all granted. */
    static void grant(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** The intent offered by the chooser the activity started last (the share button of an open/share dialog). */
    static Intent shared(Activity activity) {
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
