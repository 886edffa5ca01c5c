// Stands in for Google sign-in's GoogleSignIn: no sign-in service; the account that the sign-in
// intent's result carries (parcelable extra "googleSignInAccount") becomes the signed-in account,
// kept on the device in SharedPreferences "google_sign_in" until signOut or revokeAccess.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String PREFS = "google_sign_in";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED: a result that carries no account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The application context of the last client, where a sign-in result is kept. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) return null;
        String photo = prefs.getString("photo", null);
        return new GoogleSignInAccount(id, prefs.getString("email", null),
                prefs.getString("name", null), photo == null ? null : Uri.parse(photo));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : data.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null || account.getId() == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        if (appContext != null) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("id", account.getId())
                    .putString("email", account.getEmail())
                    .putString("name", account.getDisplayName())
                    .putString("photo", account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString())
                    .apply();
        }
        return Tasks.forResult(account);
    }

    static void forget(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
