/*
 * Receives Firebase Cloud Messaging traffic. onMessageReceived handles the notification part and
 * the data part of a message separately, so a single message can trigger both paths. A
 * notification body is passed on as a local "pushNotification" broadcast, but only while the app
 * is not in the foreground. A data payload is saved to the private "ah_firebase" preferences and
 * shown through NotificationHelper. onNewToken stores the token under "regId" in that same file
 * and announces it with a local "registrationComplete" broadcast.
 */
package com.solviren.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import utils.AppForegroundHelper;
import utils.NotificationHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    boolean chatNotificationsEnabled;
    SharedPreferences prefs;

    private void showNotification(String body) {
        // While the app is in the foreground nothing is broadcast and the body is dropped.
        if(!AppForegroundHelper.isAppInForeground(getApplicationContext())){
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", body);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            new AppForegroundHelper(getApplicationContext());
        }
    }

    /**
     * Overwrites the previous title, message and image stored in "ah_firebase". It then shows a
     * text notification when imageUrl is null and an image notification otherwise. Tapping either
     * one opens ContentActivity on the saved message, with DisplayActivity below it.
     */
    private void showRichNotification(String title, String message, String imageUrl, String action, String actionDestination) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("title", title);
        editor.putString("message", message);
        editor.putString("image", imageUrl);

        // commit changes
        editor.apply();

        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        // The same back intent is passed to both the text variant and the image variant.
        Intent backIntent = new Intent(getApplicationContext(), DisplayActivity.class);

        if(imageUrl == null) {
            notificationHelper.showTextNotification(title, message, backIntent);
        } else {
            notificationHelper.showImageNotification(title, message, imageUrl, backIntent);
        }
    }

    private void logRegistrationToken(String refreshedToken) {
        Log.e("token", "sendRegistrationToServer: " + refreshedToken);
    }

    /**
     * Uses the same "ah_firebase" file as showRichNotification, but under its own key, so the two
     * never overwrite each other.
     */
    private void saveRegistrationId(String refreshedToken) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("regId", refreshedToken);

        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("Message", "From: " + remoteMessage.getFrom());

        // Preferences are read again for each message, so a change to the switch takes effect on
        // the next one.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        chatNotificationsEnabled = prefs.getBoolean("sw_notif_chat", true);

        // Not an else-branch: a message that has both a notification and a data payload goes
        // through both blocks.
        if (remoteMessage.getNotification() != null) {
            Log.e("Message", "Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData().size() > 0) {
            Log.e("Message", "Data Payload: " + remoteMessage.getData());

            // A missing key yields null, which is passed on unchanged; "type" and "datetime"
            // become the action and its destination.
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String action = remoteMessage.getData().get("type");
            String actionDestination = remoteMessage.getData().get("datetime");

            String imageUrl = null;
            // Only a missing "image" key leaves imageUrl null and picks the text notification; a
            // key that is present but empty still takes the image path.
            if (remoteMessage.getData().containsKey("image")) {
                imageUrl = remoteMessage.getData().get("image");
            }

            showRichNotification(title, message, imageUrl, action, actionDestination);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.e("token", "sendRegistrationToServer: " + token);

        // save new FCM registration id
        saveRegistrationId(token);

        // log the token
        logRegistrationToken(token);

        // A local broadcast reaches only receivers registered with LocalBroadcastManager inside
        // this app's process.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
