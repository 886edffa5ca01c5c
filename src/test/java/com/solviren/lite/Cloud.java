package com.solviren.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the cloud tests (J18-J23): storage folder, backend, app data path, Settings rows, sign-in. */
abstract class Cloud {
    static final String ID = "g1";
    Context app;
    File storage;
    File dataDir = Environment.getDataDirectory();

    @Before
    public void cloudUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = Files.createTempDirectory("storage").toFile();
        System.setProperty("firebase.storage.dir", storage.getPath());
        // The app builds "/data/data/<package>/databases/..." from Environment.getDataDirectory().
        File root = Files.createTempDirectory("android").toFile();
        new File(root, "data").mkdirs();
        Files.createSymbolicLink(new File(root, "data/" + app.getPackageName()).toPath(), app.getDataDir().toPath());
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", root);
        BackendServer.start(8765);
        BackendServer.clear();
    }

    @After
    public void cloudDown() {
        BackendServer.stop();
        System.clearProperty("firebase.storage.dir");
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDir);
        // A new process starts ProcessLifecycleOwner at CREATED; it outlives this test's application.
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
    }

    /** The list screen, then its menu's Settings. */
    static ActivityController<SettingsActivity> settings() {
        DisplayActivity list = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        idle();
        return s;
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

    /** Signs in on the account screen: the sign-in intent is answered with the account. */
    static AccountActivity signIn(Intent accountScreen, Uri photo) {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, accountScreen).setup().get();
        a.findViewById(R.id.sign_in_button).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount(ID, "ann@example.com", "Ann Lee", photo)));
        idle();
        return a;
    }

    long addItem(String name, String size, String quantity, String sale, String description) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("sizeweight", size);
        v.put("quantity", quantity);
        v.put("sale", sale);
        v.put("description", description);
        PriceListDatabase db = new PriceListDatabase(app);
        long id = db.getWritableDatabase().insert(PriceListDatabase.itemTable, null, v);
        db.close();
        return id;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void idle() {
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
}
