/*
 * Robolectric tests for the add/edit form, driven from the product list: they fill the
 * AddEditActivity fields through the Screens helpers, save, and then compare the stored rows and
 * the list. The add test first proves a blank name is refused and nothing stored, then saves a
 * full form with a category and a photo. The edit test changes the same row twice, once through
 * the detail dialog's edit button and once by a long press, and checks that the row keeps its id
 * and photo.
 */
package com.solviren.lite;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

import static com.solviren.lite.Screens.*;
import static org.junit.Assert.*;

/** J3 add product and J4 edit product, from the list screen through AddEditActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProductFormTest {

    @Test
    public void addFromFabStoresTheFormValuesAndRefusesAnEmptyName() throws Exception {
        ActivityController<DisplayActivity> list = list();
        // Category Fruit with id 2 and colour ff0000; those three values must reappear on the
        // saved product row.
        insertCategory("Fruit", 2, "ff0000");
        AddEditActivity form = form(list);

        // A name of only spaces counts as empty: the form shows a toast, stays open and writes no
        // row.
        fill(form, "  ", "1kg");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter product name", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(rows().isEmpty());

        fill(form, "Apple", "1kg", "5", "2.5", "3.75", "0123", "Red");
        ((Spinner) form.findViewById(R.id.spinner_category)).setSelection(0); // Fruit, before Uncategorized
        pickPhoto(form);
        save(list, form);

        assertTrue(form.isFinishing());
        HashMap<String, String> row = rows().get(0);
        // All fields come back as strings, including quantity and the category id, and the UPC
        // keeps its leading zero.
        assertEquals(Arrays.asList("Apple", "1kg", "5", "2.5", "3.75", "0123", "Red", "2", "Fruit", "ff0000"),
                Arrays.asList(row.get("name"), row.get("sizeweight"), row.get("quantity"), row.get("cost"), row.get("sale"),
                        row.get("upc"), row.get("description"), row.get("catid"), row.get("catname"), row.get("colorid")));
        // The date text starts with Created: and uses two-digit day, month and year and a 12-hour
        // time with AM or PM.
        assertTrue(row.get("date").matches("Created: \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d [AP]M"));
        // dateadded is stored as a number in text form and must be larger than 1,600,000,000.
        assertTrue(Long.parseLong(row.get("dateadded")) > 1_600_000_000L);
        // The picked photo is kept as a string of more than ten characters.
        assertTrue(row.get("image").length() > 10);
        assertEquals(Arrays.asList("Apple"), names(list.get().productList));
    }

    @Test
    public void editFromDetailOrLongPressUpdatesTheSameRow() throws Exception {
        ActivityController<DisplayActivity> list = list();
        addWithPhoto(list, "Apple", "1kg", "5", "2.5", "3.75", "0123", "Red");
        // Zucchini sorts after both Apple and Pear, so position 0 stays the edited product and
        // position 1 stays Zucchini.
        add(list, null, "Zucchini");
        HashMap<String, String> before = rows().get(0);
        ListView products = list.get().productList;

        click(products, 0, false);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ib_edit_dlog).performClick();
        // The edit button leaves the dialog for AddEditActivity, whose fields arrive already
        // filled from the row.
        AddEditActivity form = next(list.get(), AddEditActivity.class);
        assertEquals("Red", text(form, R.id.et_description));
        // null leaves a field as it is: only the name and the fifth value, the sale price, change
        // here, as the later row check shows.
        fill(form, "Pear", null, null, null, "4");
        save(list, form);

        // A long press (true) opens the form straight away, without the detail dialog.
        click(products, 0, true);
        form = next(list.get(), AddEditActivity.class);
        assertEquals("Pear", text(form, R.id.et_name));
        fill(form, null, "2kg");
        save(list, form);

        HashMap<String, String> after = rows().get(0);
        assertEquals(2, rows().size());
        // The unchanged id and image show that both edits updated the row in place instead of
        // adding one; the size changed and the rest were kept.
        assertEquals(Arrays.asList(before.get("id"), "Pear", "2kg", "5", "2.5", "4", "0123", "Red", before.get("image"), "Zucchini"),
                Arrays.asList(after.get("id"), after.get("name"), after.get("sizeweight"), after.get("quantity"), after.get("cost"),
                        after.get("sale"), after.get("upc"), after.get("description"), after.get("image"), rows().get(1).get("name")));
        // After an edit the date text switches its prefix from Created: to Updated:.
        assertTrue(after.get("date").startsWith("Updated: "));
        assertEquals(Arrays.asList("Pear", "Zucchini"), names(products));
    }
}
