package com.solviren.lite;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static com.solviren.lite.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Cloud {

    /** J18: Settings account -> sign in shows the account and posts it; sign out after confirm forgets it. */
    @Test
    public void signInShowsAndPostsAccountSignOutForgetsIt() throws Exception {
        File photo = new File(storage, "me.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        AccountActivity a = signIn(tap(settings().get(), "account_info"), Uri.fromFile(photo));

        assertEquals("Ann Lee", text(a, R.id.account_name));
        assertEquals("ann@example.com", text(a, R.id.account_email));
        ImageView pic = a.findViewById(R.id.account_pic);
        await(() -> pic.getDrawable() instanceof BitmapDrawable);
        await(() -> !BackendServer.received("store_user").isEmpty());
        JSONObject user = new JSONObject(BackendServer.received("store_user").get(0)).getJSONObject("user");
        assertEquals("Ann Lee|ann@example.com|" + ACCOUNT_ID + "|" + Uri.fromFile(photo), user.getString("name") + "|"
                + user.getString("email") + "|" + user.getString("googleid") + "|" + user.getString("photo"));

        a.findViewById(R.id.sign_out_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.account_name).getVisibility());
        assertEquals("You have successfully signed out.", ShadowToast.getTextOfLatestToast());
    }
}
