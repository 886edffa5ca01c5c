/*
 * Shows the device's Google sign-in state and lets the user sign in or out. onStart reads the
 * cached account and switches between two view sets: intro, logo and sign-in button, or name,
 * email, photo and sign-out button. The sign-in button starts the Google sign-in screen under
 * request code 101, and onActivityResult passes its task to handleSignInResult. On success that
 * method fills the profile views, loads the photo with Picasso and posts account and device
 * details as JSON through Volley. Sign-out asks for confirmation in a dialog, then revokes access,
 * signs out and restores the signed-out views.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class AccountActivity extends AppCompatActivity  {

    /**
     * Set from the cached sign-in in onStart and from the sign-in result in handleSignInResult;
     * null means no one is signed in.
     */
    GoogleSignInAccount account;
    GoogleSignInClient signInClient;
    Button signInButton,signOutButton;
    SharedPreferences preferences;
    /**
     * logTag is used only for the warning written when sign-in fails; themeName is read once in
     * onCreate.
     */
    String themeName,logTag = "Google Sign In";
    CircleImageView accountPic;
    TextView accountNameView,accountEmailView,introView;
    ImageView logoView;
    /**
     * Address that loadProfilePhoto hands to Picasso, so it must be assigned before that method is
     * called; accounts without a picture leave it null.
     */
    Uri photoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored choice the theme falls back to the dark label, and the check below
        // compares that label text.
        themeName = preferences.getString("theme_info",getString(R.string.lbl_dark));

        // setTheme has to come before setContentView so that the inflated views pick up the chosen
        // theme's attributes.
        setTheme(themeName.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.activity_account);

        // Find the views from the layout.
        signInButton = findViewById(R.id.sign_in_button);
        signOutButton = findViewById(R.id.sign_out_button);
        accountPic = findViewById(R.id.account_pic);
        logoView = findViewById(R.id.app_logo);
        accountNameView = findViewById(R.id.account_name);
        accountEmailView = findViewById(R.id.account_email);
        introView = findViewById(R.id.lbl_tv_intro);
        // Email and profile are requested so that the account returned carries the email, display
        // name and photo URL read in onStart and handleSignInResult.
        signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .build());

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSignIn();
            }
        });

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both dialog buttons and tells them apart by `which`. Only
                // the positive button goes on to revokeAccess; Cancel, or dismissing the dialog,
                // leaves the sign-in untouched.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                revokeAccess();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
                builder.setMessage("Are you sure you want to sign out?").setPositiveButton("Sign Out", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // Returns the account cached by an earlier sign-in, or null, without showing any UI. It
        // runs on every start, so the views match the sign-in state whenever the screen comes back
        // into view.
        account = GoogleSignIn.getLastSignedInAccount(this);
        if(account != null){
            accountNameView.setText(account.getDisplayName());
            accountEmailView.setText(account.getEmail());
            introView.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            accountNameView.setVisibility(View.VISIBLE);
            accountEmailView.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.VISIBLE);
            accountPic.setVisibility(View.VISIBLE);
            photoUri = account.getPhotoUrl();
            // Unlike handleSignInResult, this path does not call sendAccountDetails, so restoring
            // a cached account sends nothing to the server.
            loadProfilePhoto();
        }else{
            signOutButton.setVisibility(View.GONE);
            accountNameView.setVisibility(View.GONE);
            accountEmailView.setVisibility(View.GONE);
            accountPic.setVisibility(View.GONE);
            introView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void startSignIn(){
        Intent signInIntent = signInClient.getSignInIntent();
        // The 101 here must match the check in onActivityResult, or the sign-in result is ignored.
        startActivityForResult(signInIntent, 101);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes are left to the superclass and are not treated as
        // sign-in results.
        if (requestCode == 101) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, for example when the user
            // cancels, which sends control to the catch block with the views unchanged.
            account = completedTask.getResult(ApiException.class);
            if(account != null){
                Log.e("handleSignInResult","Login Data Received");
                accountNameView.setText(account.getDisplayName());
                accountEmailView.setText(account.getEmail());
                //hide login view and show user details
                introView.setVisibility(View.GONE);
                logoView.setVisibility(View.GONE);
                signInButton.setVisibility(View.GONE);
                accountNameView.setVisibility(View.VISIBLE);
                accountEmailView.setVisibility(View.VISIBLE);
                signOutButton.setVisibility(View.VISIBLE);
                accountPic.setVisibility(View.VISIBLE);
                photoUri = account.getPhotoUrl();
                loadProfilePhoto();
                //send data to server
                sendAccountDetails(account.getDisplayName(),account.getEmail(),account.getId(),account.getPhotoUrl());
            }else{
                Log.e("handleSignInResult","Login Data Not Received");
                //hide user details and show login view
                signOutButton.setVisibility(View.GONE);
                accountNameView.setVisibility(View.GONE);
                accountEmailView.setVisibility(View.GONE);
                accountPic.setVisibility(View.GONE);
                introView.setVisibility(View.VISIBLE);
                logoView.setVisibility(View.VISIBLE);
                signInButton.setVisibility(View.VISIBLE);
            }

        } catch (ApiException e) {
            Log.e("handleSignInResult","Error");
            Log.w(logTag, "signInResult:failed code=" + e.getStatusCode());
            // photoUri keeps whatever it held before, so after a first failed attempt it is still
            // null.
            loadProfilePhoto();
        }
    }


    private void revokeAccess() {
        // The completion listener runs whether the revoke succeeded or failed, so sign-out and the
        // view reset always follow. Registering it with the activity drops the callback if the
        // activity stops first.
        signInClient.revokeAccess()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // signOut starts a second task; the views are switched here straight away,
                        // before that task reports back.
                        signOut();
                        signOutButton.setVisibility(View.GONE);
                        accountNameView.setVisibility(View.GONE);
                        accountEmailView.setVisibility(View.GONE);
                        accountPic.setVisibility(View.GONE);
                        logoView.setVisibility(View.VISIBLE);
                        introView.setVisibility(View.VISIBLE);
                        signInButton.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void signOut(){
        // Sign out the current user
        signInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        Toast.makeText(AccountActivity.this,"You have successfully signed out.", Toast.LENGTH_SHORT).show();
                        // Puts the default icon back so the old profile picture is not shown
                        // during a later sign-in before Picasso finishes.
                        accountPic.setImageResource(R.drawable.ic_account);
                    }
                });
    }

    /**
     * Builds a JSON body with two objects and hands it to postAccountJson. "auth" holds the
     * username and password from string resources. "user" holds the account fields, the device
     * details, the stored push token and a login time stamp.
     */
    public void sendAccountDetails(String name,String email,String googleId,Uri photo){
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // Looks up this app's own package with no extra flags, only to read firstInstallTime
            // below.
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Get all required details of device
        long firstInstallTime= packageInfo.firstInstallTime;
        TimeZone tz = TimeZone.getDefault();
        // Combines the short standard-time name with the zone ID, for example "CET |
        // Europe/Berlin". The first argument is false, so the standard-time name is used even
        // while daylight time is in effect.
        String timezone = tz.getDisplayName(false, TimeZone.SHORT) +" | "+ tz.getID();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        // Null when no token is stored under "regId". Android's JSONObject.put removes the key for
        // a null value, so "fcmtoken" is then left out of the body; a null email drops "email" the
        // same way.
        String deviceToken = prefs.getString("regId",null); // This will get the FCM ID of the device
        // Formatted in the device's default zone with no offset in the string; the zone is sent
        // separately as "timeZone" inside deviceinfo.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStampString = dateFormat.format(new Date());

        //Build json objects for post
        JSONObject deviceInfoJson = new JSONObject();
        try {
            deviceInfoJson.put("appName",getString(R.string.app_name));
            deviceInfoJson.put("appBundleId",this.getPackageName());
            // Version name and build number are fixed literals here, not values read from
            // packageInfo.
            deviceInfoJson.put("appVersion","2.5.1");
            deviceInfoJson.put("appBuildNumber",15);
            deviceInfoJson.put("osName","android");
            // Sends the API level as a string, for example "33", not the release name.
            deviceInfoJson.put("osVersion",String.valueOf(Build.VERSION.SDK_INT));
            deviceInfoJson.put("deviceId", Build.ID);
            deviceInfoJson.put("deviceBrand", Build.BRAND);
            deviceInfoJson.put("deviceType", Build.DEVICE);
            deviceInfoJson.put("deviceManufacturer", Build.MANUFACTURER);
            deviceInfoJson.put("firstInstall",firstInstallTime);
            deviceInfoJson.put("appRNVersion","NA");
            // getCountry returns an empty string when the locale has no region.
            deviceInfoJson.put("country",getResources().getConfiguration().locale.getCountry());
            deviceInfoJson.put("timeZone",timezone);

            JSONObject authJson = new JSONObject();
            authJson.put("username",getString(R.string.api_username));
            authJson.put("password",getString(R.string.api_password));

            JSONObject userInfoJson = new JSONObject();
            userInfoJson.put("name",name);
            userInfoJson.put("email",email);
            userInfoJson.put("googleid",googleId);
            // Accounts without a profile picture have no photo URL
            userInfoJson.put("photo",photo != null ? photo.toString() : "");
            // deviceinfo is stored as a JSON string rather than a nested object, so a reader must
            // parse it a second time.
            userInfoJson.put("deviceinfo",deviceInfoJson.toString());
            userInfoJson.put("fcmtoken",deviceToken);
            userInfoJson.put("lastlogin",timeStampString);
            userInfoJson.put("platform","android-lite");

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("auth",authJson);
            jsonBody.put("user",userInfoJson);

            // Posting happens inside the try, so any JSONException while building the body means
            // nothing is sent.
            postAccountJson(jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void postAccountJson(final JSONObject jsonBody){

        // Serialised once and captured as final so that getBody below can encode it.
        final String requestBody = jsonBody.toString();
        // A new queue is made for each post and stopped in both listeners after its single reply,
        // which ends its worker threads.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // The endpoint is the host resource followed by the path resource, joined as plain
        // strings.
        String url = getString(R.string.host)+getString(R.string.store_user);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "response = " + response);
                        // One post a queue: its worker threads end with the answer.
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "Error = "+error);
                        requestQueue.stop();
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The response body is replaced with the HTTP status code, so onResponse logs, for
                // example, "200" rather than the server's reply.
                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public byte[] getBody() {
                try {
                    // Encodes the JSON as UTF-8, matching the charset stated in
                    // getBodyContentType.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("Cache-Control", "no-cache");
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    public void loadProfilePhoto(){
        // The account icon is shown while the photo loads and also if loading fails.
        Picasso
                .get().load(photoUri).placeholder(R.drawable.ic_account)
                .error(R.drawable.ic_account)
                .into(accountPic);
    }
}
