/*
 * Robolectric tests for MyFirebaseMessagingService that pass bundles built from key/value pairs to
 * onMessageReceived and onNewToken. They read the effects back from shared preferences, the shadow
 * NotificationManager, started activities and local broadcasts. A data message (title, message,
 * image) is stored and posted as a notification. A notification message (gcm.n.e) is broadcast as
 * pushNotification only while the process list says the app is in the background, and a token is
 * stored and broadcast as registrationComplete. Whether a picture is attached depends on whether
 * the image URL can be fetched, which the second test checks against a local HTTP server.
 */
package com.solviren.lite;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * JUnit creates a new instance for each test, so the service and the broadcasts list start
     * fresh per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Every intent delivered for the action is appended to broadcasts in arrival order, so the
     * tests read them by index.
     */
    private void listen(String action) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /**
     * The arguments are key, value pairs; an odd count runs past the array end on the last key.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Expects exactly one notification, so in the second test each new message must replace the
     * previous notification rather than add one.
     */
    private Notification posted() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * J24: a data message is saved to "ah_firebase" and posted as a notification whose tap opens
     * the message screen on it, over the list; a notification message is broadcast while the app
     * is not in front; a new token is saved as regId and broadcast.
     */
    @Test
    public void pushMessagesReachTheApp() throws Exception {
        service.onMessageReceived(message("title", "Sale", "message", "Half price today", "image", "none"));
        SharedPreferences saved = app.getSharedPreferences("ah_firebase", 0);
        // All three stored values are joined with spaces; the image value is kept as the text it
        // was sent as.
        assertEquals("Sale Half price today none", saved.getString("title", "") + " " + saved.getString("message", "") + " " + saved.getString("image", ""));
        Notification notification = posted();
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();  // the tap: the list first, the message screen on top
        // Started activities come back newest first, so the first intent read is the screen on top
        // and the second is the list beneath it.
        Intent top = shadowOf(app).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ContentActivity.class.getName(), top.getComponent().getClassName());
        // Starting ContentActivity with that intent must show the saved title and message.
        ContentActivity content = Screens.start(ContentActivity.class, top);
        assertEquals("Sale Half price today", Screens.text(content, R.id.txt_title) + " " + Screens.text(content, R.id.txt_msg));

        listen("pushNotification");
        listen("registrationComplete");
        // A process entry with this app's package and cached importance makes the service treat
        // the app as not in front.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        // gcm.n.e set to 1 turns the bundle into a notification message whose body is gcm.n.body.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "Back soon"));
        service.onNewToken("token-1");
        // idle() runs the main looper so the local broadcasts reach the receivers before they are
        // read.
        Screens.idle();
        // The message broadcast arrives before the token one, matching the call order above.
        assertEquals("Back soon", broadcasts.get(0).getStringExtra("message"));
        assertEquals("token-1", broadcasts.get(1).getStringExtra("token"));
        assertEquals("token-1", saved.getString("regId", null));
    }

    /**
     * J24 branches: no broadcast while the app is in front; a data message with a picture that
     * can be fetched gets the big-picture notification, one without falls back to text.
     */
    @Test
    public void foregroundAndPictureBranches() throws Exception {
        listen("pushNotification");
        // This test sets no background process entry, and the notification message must then
        // produce no broadcast.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "Hello"));
        Screens.idle();
        assertTrue(broadcasts.isEmpty());

        // The bytes served by the local server are the Base64 text from Screens.PNG, decoded.
        byte[] png = Base64.decode(Screens.PNG, 0);
        // Port 0 asks for any free port; the real one is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // The server stops as soon as onMessageReceived returns, so the picture must be fetched
        // within that call for the assertion below to pass.
        try {
            service.onMessageReceived(message("title", "New", "message", "Look", "image", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png"));
        } finally {
            server.stop(0);
        }
        // A fetched picture gives a big-picture notification with EXTRA_PICTURE set.
        assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));
        // With no image key at all there is no picture, and the message text becomes the big text
        // instead.
        service.onMessageReceived(message("title", "Plain", "message", "Words"));
        assertNull(posted().extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Words", posted().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
