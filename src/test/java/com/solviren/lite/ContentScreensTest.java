package com.solviren.lite;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    private static final String MESSAGE = "New prices are out, see https://example.com/prices";

    private static void save(String title) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).edit()
                .putString("title", title).putString("message", MESSAGE).commit();
    }

    private static void assertShared(Intent send, String title) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MESSAGE, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(title + " - SolviRen Lite", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** J25: the saved title and message show, the link in the message is live, share sends it. */
    @Test
    public void contentScreenShowsSavedMessage() {
        save("Price update");
        ContentActivity content = Screens.start(ContentActivity.class, null);
        assertEquals("Price update", Screens.text(content, R.id.txt_title));
        TextView message = content.findViewById(R.id.txt_msg);
        assertEquals(MESSAGE, message.getText().toString());
        assertEquals("https://example.com/prices", message.getUrls()[0].getURL());
        assertShared(Screens.share(content), "Price update");
    }

    /** J26: the web screen takes the saved title, loads the URL found in the message, shares it. */
    @Test
    public void webScreenLoadsUrlOfSavedMessage() {
        save("Prices");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity web = controller.get();
        assertEquals("Prices", web.getTitle().toString());
        assertEquals("https://example.com/prices", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertShared(Screens.share(web), "Prices");

        // A new message handed to the running screen replaces its title and page.
        controller.newIntent(new Intent().putExtra("title", "Offers").putExtra("message", "See https://example.com/offers"));
        assertEquals("Offers", web.getTitle().toString());
        assertEquals("https://example.com/offers", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // Opened before any message was saved: no page, no crash.
        RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).edit().clear().commit();
        assertNull(shadowOf((WebView) Screens.start(WebViewActivity.class, null).findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
