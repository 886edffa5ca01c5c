package startup;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.picasso.PicassoProvider;

import com.solviren.lite.R;

/**
 * Runs at app start what the libraries' own manifest entries would otherwise start: the default
 * Firebase app, the process lifecycle that AppOpenManager observes and Picasso's context.
 */
public class StartupInitializer {

    /**
     * Safe to call more than once: the Firebase app is created only when none exists yet, and the
     * process lifecycle only when nothing has moved it past INITIALIZED (on a device its content
     * provider has already done so before Application.onCreate).
     */
    public static void initialize(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(context.getString(R.string.google_app_id))
                    .setApiKey(context.getString(R.string.google_api_key))
                    .setProjectId(context.getString(R.string.project_id))
                    .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
                    .build();
            FirebaseApp.initializeApp(context, options);
        }

        // ProcessLifecycleOwnerInitializer's onCreate, run through attachInfo, registers the
        // activity callbacks that drive ProcessLifecycleOwner and moves it to CREATED.
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED) {
            new ProcessLifecycleOwnerInitializer().attachInfo(context.getApplicationContext(), null);
        }

        // PicassoProvider's onCreate hands Picasso.get() the context it builds its instance with.
        new PicassoProvider().attachInfo(context.getApplicationContext(), null);
    }
}
