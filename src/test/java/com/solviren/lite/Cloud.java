/*
 * Sets up, before each cloud test, a temporary storage folder named by a system property, a
 * swapped Android data root and a local backend on port 8765 emptied of earlier data. After the
 * test it stops the backend, drops the property and puts the saved data root back.
 */
package com.solviren.lite;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

/** Fixture of the cloud tests (J18-J23): storage folder, backend, app data path; their steps are in Screens. */
abstract class Cloud {
    Context app;
    File storage;
    /**
     * Read when the fixture is built, before cloudUp swaps the static field, so that cloudDown can
     * restore the real directory.
     */
    File dataDir = Environment.getDataDirectory();

    @Before
    public void cloudUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = Files.createTempDirectory("storage").toFile();
        System.setProperty("firebase.storage.dir", storage.getPath());
        // The app builds "/data/data/<package>/databases/..." from Environment.getDataDirectory().
        File root = Files.createTempDirectory("android").toFile();
        new File(root, "data").mkdirs();
        // Makes root/data/<package> point at the app's real data folder, so paths the app builds
        // under the swapped root reach its own files.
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
    }
}
