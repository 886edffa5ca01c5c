/*
 * Stores three products, two sharing one EAN-13 code, renders that code to a PNG and puts its path
 * in the camera.frame.file property before any screen starts. The scan is then followed from the
 * list's menu through the camera permission request, the capture screen and the result handed back
 * to the list. The list should narrow to the two matching products, and back should restore all
 * three. The finally block removes the property whatever the outcome.
 */
package com.solviren.lite;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J12: a picture of an EAN-13 code goes through the camera, the detector and the trackers back to the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    @Test
    public void scannedCodeShowsItsProductsAndBackRestoresTheList() throws Exception {
        // Pear and Apple carry this code and Soap carries another, so a correct scan must leave
        // Soap out.
        String code = "4006381333931";
        Screens.insertItemInCategory("Pear", 1, "Uncategorized", code);
        Screens.insertItemInCategory("Soap", 1, "Uncategorized", "5901234123457");
        Screens.insertItemInCategory("Apple", 1, "Uncategorized", code);
        System.setProperty("camera.frame.file", picture(code).getPath());
        try {
            ActivityController<DisplayActivity> controller = Screens.list();
            DisplayActivity list = controller.get();
            shadowOf(list).clickMenuItem(R.id.action_scan);
            // The first tap only asks for the camera; nothing is started until the request is
            // answered.
            assertEquals(Manifest.permission.CAMERA, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
            Screens.grant(list);
            // Once granted, the list starts the scanner for a result.
            ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
            // The list is paused while the capture screen is in front, as Android would do, and
            // resumed only after the result is delivered.
            controller.pause();

            BarcodeCaptureActivity capture = Screens.start(BarcodeCaptureActivity.class, scan.intent);
            assertEquals(BarcodeCaptureActivity.RESULT_OK, shadowOf(capture).getResultCode());
            // The capture screen's code and intent go back to the list as the answer to its own
            // request.
            shadowOf(list).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
            controller.resume();
            // Idle also runs the background loopers, where the list's filter works.
            Screens.idle();
            // Apple comes before Pear although Pear was stored first, so the list sorts by name.
            assertEquals(Arrays.asList("Apple", "Pear"), Screens.names(list.productList));

            // Back on a filtered list clears the filter instead of closing the screen.
            list.onBackPressed();
            assertEquals(Arrays.asList("Apple", "Pear", "Soap"), Screens.names(list.productList));
            assertFalse(list.isFinishing());

            // With the camera already allowed, scan opens the scanner at once.
            shadowOf(list.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            shadowOf(list).clickMenuItem(R.id.action_scan);
            assertEquals(BarcodeCaptureActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            System.clearProperty("camera.frame.file");
        }
    }

    /**
     * Each pixel is set black where the matrix has a bar and white elsewhere, on a bitmap of the
     * matrix's own size.
     */
    private static File picture(String code) throws Exception {
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 600, 300);
        Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bars.getWidth(); x++)
            for (int y = 0; y < bars.getHeight(); y++) bitmap.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = File.createTempFile("ean13", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
