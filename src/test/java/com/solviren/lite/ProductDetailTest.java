/*
 * Robolectric tests that open the product detail dialog by tapping a row of DisplayActivity's
 * list, then check what the dialog shows, its photo viewer, the delete confirmation and the share
 * intent. Each test builds the list through the static Screens helpers and adds products. It then
 * reads the newest dialog from ShadowAlertDialog, so each assertion depends on the dialog opened
 * by the step just before it. detail() turns one tap into a list of texts and visibility flags in
 * DETAIL order and is used three times by the first test.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static com.solviren.lite.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J5 product detail, J6 delete and J7 share, from a row tap on the list screen. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
    /**
     * The first seven ids are text views read as strings; the last two are the wrapper rows for
     * cost and description, which detail() reads as visibility flags, so their positions 7 and 8
     * must not move.
     */
    static final int[] DETAIL = {R.id.txt_product_dlog, R.id.txt_category_dlog, R.id.txt_sizeweight_dlog, R.id.txt_quantity_dlog,
            R.id.txt_cost_dlog, R.id.txt_sale_dlog, R.id.txt_description_dlog, R.id.dlog_costprice_wrapper, R.id.dlog_description_wrapper};

    /** Taps the row and returns the detail dialog's texts in DETAIL order, then the visibility of the cost and description rows. */
    static ArrayList<Object> detail(ListView products, int position) {
        // A short tap (false) opens the detail dialog rather than the edit form that a long press
        // opens.
        click(products, position, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<Object> shown = new ArrayList<>();
        // Ids at positions 7 and 8 give isShown() booleans and the rest give their text, so the
        // result mixes strings and booleans; for Apple it is the names and prices followed by
        // true, true.
        for (int id : DETAIL) shown.add(id == DETAIL[7] || id == DETAIL[8] ? dialog.findViewById(id).isShown() : ((TextView) dialog.findViewById(id)).getText().toString());
        return shown;
    }

    @Test
    public void detailShowsTheRowWithNaForEmptyFieldsAndThePhotoAndHidesCostAndDescriptionBySettings() throws Exception {
        ActivityController<DisplayActivity> list = list();
        // Apple gets a photo and an empty sixth field, Banana only a name and the last value;
        // neither is given a category.
        addWithPhoto(list, "Apple", "1kg", "5", "2.5", "3.75", "", "Red");
        add(list, null, "Banana", "", "", "", "1");
        ListView products = list.get().productList;

        // A product with no category picked shows Uncategorized, and prices get a "$ " prefix, so
        // 2.5 shows as "$ 2.5".
        assertEquals(Arrays.asList("Apple", "Uncategorized", "1kg", "5", "$ 2.5", "$ 3.75", "Red", true, true), detail(products, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txt_date_dlog)).getText().toString().startsWith("Created: "));
        ImageView image = dialog.findViewById(R.id.iv_product);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // Tapping the thumbnail opens a second dialog that holds the very same drawable instance,
        // not a reloaded copy.
        image.performClick();
        AlertDialog photo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, photo);
        assertSame(image.getDrawable(), ((ImageView) photo.findViewById(R.id.iv_photo_dlog)).getDrawable());

        // Banana's empty size, quantity and description show N/A, while its empty cost shows "$ 0"
        // and its sale of 1 shows "$ 1".
        assertEquals(Arrays.asList("Banana", "Uncategorized", "N/A", "N/A", "$ 0", "$ 1", "N/A", true, true), detail(products, 1));
        // Without a photo the thumbnail is disabled, so it cannot open the photo dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iv_product).isEnabled());

        // Turning both settings off and then pausing and resuming the list must hide both rows on
        // the next tap; commit() writes the values before the pause and resume.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("costprice_list", false).putBoolean("description_list", false).commit();
        list.pause().resume();
        // Only the two visibility flags at positions 7 and 8 are compared.
        assertEquals(Arrays.asList(false, false), detail(products, 0).subList(7, 9));
    }

    @Test
    public void deleteAfterYesRemovesTheRowAndNoKeepsIt() {
        ActivityController<DisplayActivity> list = list();
        add(list, null, "Apple");
        add(list, null, "Pear");
        ListView products = list.get().productList;

        // No comes first, so Apple is still at position 0 when Yes is tried on the same row; the
        // expected counts are 2, then 1.
        for (int answer : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            click(products, 0, false);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ib_delete_dlog).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Delete Apple?", shadowOf(confirm).getMessage().toString());
            confirm.getButton(answer).performClick();
            // idle() runs the queued main-looper work before the table is counted.
            idle();
            assertEquals(answer == AlertDialog.BUTTON_NEGATIVE ? 2 : 1, rows().size());
        }
        // Checked after the loop, so the toast is the one left by the Yes answer.
        assertEquals("Product deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Pear", rows().get(0).get("name"));
        // The stored rows and the list on screen must both show that only Pear remains.
        assertEquals(Arrays.asList("Pear"), names(products));
    }

    @Test
    public void shareSendsTheProductAsText() {
        ActivityController<DisplayActivity> list = list();
        add(list, null, "Apple", "1kg", "5", "2.5", "3.75", "", "Red");
        click(list.get().productList, 0, false);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ib_share_dlog).performClick();

        // Share leaves the app through a started activity, whose intent is read back from the
        // shadow of the list screen.
        Intent send = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The header is name and category; the UPC and the description Red are not part of the
        // shared text.
        assertEquals("Apple - Uncategorized\nSize/Weight : 1kg\nQuantity : 5\nCost Price : $ 2.5\nSale Price : $ 3.75",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
