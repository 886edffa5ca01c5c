package com.solviren.lite;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric plugin (named in META-INF/services): before each test creates its application, the
 * process-wide ProcessLifecycleOwner, a static singleton that outlives the test, is set back to the
 * state of a new process (no observers, nothing started), so that StartupInitializer attaches it to
 * that test's application and AppOpenManager sees a fresh process, as on a device.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry(owner));
    }

    private static void set(Object owner, String name, Object value) {
        try {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
