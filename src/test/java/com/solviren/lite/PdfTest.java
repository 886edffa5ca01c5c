/*
 * Checks the PDF screen opened from the list and the settings screen for its header. The first
 * test seeds a Fruit item and an uncategorized one and selects Fruit. It turns off two columns,
 * generates, and reads the table HTML the screen built. It then swaps in a WebView whose print
 * adapter writes a tiny PDF into Downloads, and finishes with the open/share dialog. The second
 * test walks the header types through their checks, saves each one and feeds the result back to
 * the PDF screen.
 */
package com.solviren.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 and J14: the PDF of the list and its header settings. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    @Test
    public void pdfOfTheSelectedCategoryHasTheChosenColumnsAndIsWritten() throws Exception {
        Screens.insertCategory("Fruit", 2, "ff0000");
        Screens.insertItemInCategory("Apple", 2, "Fruit", "1");
        Screens.insertItemInCategory("Soap", 1, "Uncategorized", "2");
        DisplayActivity list = Screens.list().get();
        ListView drawer = list.findViewById(R.id.drawer_list);
        Screens.click(drawer, 0, false); // "Fruit", first by name
        shadowOf(list).clickMenuItem(R.id.action_genpdf);
        Dialog options = ShadowDialog.getLatestDialog();
        // Clicking these boxes turns the cost and description columns off; their cells stay in the
        // HTML but get class 'hidden'.
        options.findViewById(R.id.cb_costprice).performClick();
        options.findViewById(R.id.cb_description).performClick();
        options.findViewById(R.id.btn_generate).performClick();

        PdfPrintUsage pdf = Screens.next(list, PdfPrintUsage.class);
        // The cells come from insertItemInCategory in the order name, category, size 1kg, quantity
        // 5, cost 1.5, sale 2.5, description Fresh; cost and description are the hidden ones.
        assertTrue(pdf.tableHtml, pdf.tableHtml.contains("<tr><td>Apple</td><td class=''>Fruit</td><td class=''>1kg</td>"
                + "<td class=''>5</td><td class='hidden'>1.5</td><td class=''>2.5</td><td class='hidden'>Fresh</td></tr>"));
        // Soap is in Uncategorized, so only the selected category reaches the table.
        assertFalse(pdf.tableHtml.contains("Soap"));

        // Robolectric's WebView gives no print adapter: this one stands in for it and writes a PDF.
        OnePage adapter = new OnePage();
        // Set before the button is clicked, so the screen prints through this view and the stub
        // adapter.
        pdf.printWebView = new WebView(pdf) {
            @Override
            public PrintDocumentAdapter createPrintDocumentAdapter() {
                // The same instance is returned so the test can read the attributes the print was
                // laid out with.
                return adapter;
            }
        };
        pdf.findViewById(R.id.btnGenPDF).performClick();
        Screens.idle();
        assertEquals(PrintAttributes.MediaSize.ISO_A4, adapter.attributes.getMediaSize());
        // The file is written to public Downloads under a name built from the screen's timestamp
        // field.
        byte[] written = Files.readAllBytes(new File(Screens.downloads(), "SolviRen_" + pdf.timestamp + ".pdf").toPath());
        // The first four bytes match what OnePage writes, which shows that onWrite's output
        // reached this file.
        assertEquals("%PDF", new String(written, 0, 4, "US-ASCII"));

        // btnGenPDF is passed as the write button, so the file is written again before Share is
        // tried.
        Screens.openThenShare(pdf, "application/pdf", R.id.btnGenPDF);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked logo is decoded, scaled and encoded as PNG
    public void headerTypesAreCheckedSavedAndReturned() throws Exception {
        // Started with an empty intent instead of from the list, so only the header settings are
        // exercised.
        PdfPrintUsage pdf = Screens.start(PdfPrintUsage.class, new Intent());
        // With no logo or title saved yet, logoonly needs a logo, textonly needs a title, and
        // custom checks the logo first.
        PdfPrintSettings settings = settings(pdf, "logoonly");
        assertEquals("Please choose logo", ShadowToast.getTextOfLatestToast());
        save(settings, "textonly");
        assertEquals("Please enter title", ShadowToast.getTextOfLatestToast());
        save(settings, "custom");
        assertEquals("Please choose logo", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.rl_logo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is answered with a file URI pointing at a 40x20 PNG.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo())));
        save(settings, "custom");
        // With the logo in place, custom now asks only for the title.
        assertEquals("Please enter title", ShadowToast.getTextOfLatestToast());
        ((TextView) settings.findViewById(R.id.et_title)).setText("My Shop");
        save(settings, "custom");
        returned(pdf, settings, "custom");
        // The page is reloaded with a URL that carries the title as a quoted argument.
        assertTrue(shadowOf(pdf.printWebView).getLastLoadedUrl().contains("'My Shop'"));

        // The saved logo and title let every other type save at once.
        for (String type : new String[]{"logoonly", "textonly", "default", "none"}) returned(pdf, settings(pdf, type), type);
    }

    /** Opens the settings from the PDF screen's menu, then chooses the header type and saves. */
    private static PdfPrintSettings settings(PdfPrintUsage pdf, String type) {
        shadowOf(pdf).clickMenuItem(R.id.action_settings);
        // peekNext leaves the request queued, so returned() can still take it with getNext when it
        // delivers the result.
        PdfPrintSettings settings = Screens.start(PdfPrintSettings.class, shadowOf(pdf).peekNextStartedActivityForResult().intent);
        save(settings, type);
        return settings;
    }

    private static void save(PdfPrintSettings settings, String type) {
        // The radio button is found by the name "rb_" + type, for example rb_custom, so the type
        // strings must match the layout ids.
        settings.findViewById(settings.getResources().getIdentifier("rb_" + type, "id", settings.getPackageName())).performClick();
        settings.findViewById(R.id.btnSave).performClick();
    }

    private static void returned(PdfPrintUsage pdf, PdfPrintSettings settings, String type) {
        // The screen finishes only when the chosen type passes its checks.
        assertTrue(settings.isFinishing());
        assertEquals(type, shadowOf(settings).getResultIntent().getStringExtra("header"));
        // The type is both returned in the "header" extra and kept under "pdf_header" in the
        // default preferences.
        assertEquals(type, PreferenceManager.getDefaultSharedPreferences(pdf).getString("pdf_header", null));
        // The settings result is handed to the PDF screen, which then reloads its page.
        shadowOf(pdf).receiveResult(shadowOf(pdf).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // The reloaded URL ends with the type as its last quoted argument, for example ",'none')".
        assertTrue(shadowOf(pdf.printWebView).getLastLoadedUrl().endsWith(",'" + type + "')"));
    }

    private static File logo() throws IOException {
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40x20 bitmap; PNG is lossless, so the quality value of 100 does not change
            // the output.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Lays out for the printer's attributes and writes a PDF. */
    private static final class OnePage extends PrintDocumentAdapter {
        /**
         * Saved in onLayout so the test can check the page size that was asked for.
         */
        PrintAttributes attributes;

        @Override
        public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
            this.attributes = attributes;
            // true reports that the layout changed, which lets printing go on to onWrite.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("list.pdf").build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor output, CancellationSignal signal, WriteResultCallback callback) {
            try { // PdfDocument has no native part under Robolectric, so the page is plain bytes.
                // Only a PDF header and an EOF marker are written, which is enough for the "%PDF"
                // check.
                new FileOutputStream(output.getFileDescriptor()).write("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
                // Reports the requested pages as written.
                callback.onWriteFinished(pages);
            } catch (IOException e) {
                // Passes the error text on as the failure message.
                callback.onWriteFailed(e.toString());
            }
        }
    }
}
