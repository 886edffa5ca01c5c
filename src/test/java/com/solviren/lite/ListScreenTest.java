/*
 * Drives the list screen through the shared Screens steps: products go in through the add form,
 * and categories go in straight into the database. The tests then search, tap drawer rows, delete
 * everything behind the PIN dialog and open the category manager. Each test checks both the names
 * the screen's adapters show and, where it matters, the rows stored in the database. Every step
 * that triggers filtering or reloading ends with Screens.idle, so background filters and
 * main-thread work finish before the assertions.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.solviren.lite.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J8 search, J9 browse by category, J10 delete all with PIN and J11 manage categories, from the list screen. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    static void search(SearchView view, String text) {
        // Expands the search view first, as a user tap would. Passing false types the query
        // without submitting it, so only the text-change path filters.
        view.setIconified(false);
        view.setQuery(text, false);
        // List filtering runs on a background looper, so both loopers must drain before the rows
        // are read.
        idle();
    }

    /** Manage screen FAB, then the name typed in the dialog (OK disabled while blank), then OK; returns the dialog shown last. */
    static AlertDialog addCategory(AddEditCategoryActivity manage, String name) {
        manage.findViewById(R.id.fab_category).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText input = dialog.findViewById(R.id.addcat_editTxt);
        // OK stays disabled for an empty name and for a name of only spaces, so a blank name can
        // never be submitted.
        assertFalse(ok.isEnabled());
        input.setText("  ");
        assertFalse(ok.isEnabled());
        input.setText(name);
        ok.performClick();
        idle();
        // After a refused name this is the error dialog that reports the duplicate; otherwise it
        // is the dialog that was just used.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void searchFiltersByNameOrSalePrice() {
        ActivityController<DisplayActivity> list = list();
        // Values follow the form order name, size, quantity, cost, sale, so "3.75" is the sale
        // price and the nulls leave the other fields untouched.
        add(list, null, "Apple", null, null, null, "3.75");
        add(list, null, "Pear", null, null, null, "12.5");
        ListView products = list.get().productList;

        // "EAR" matches "Pear" but not "Apple", so the match ignores case and looks for the text
        // anywhere in the name.
        search(list.get().searchView, "EAR");
        assertEquals(Arrays.asList("Pear"), names(products));
        // "3.7" is found inside Apple's sale price 3.75 and not in 12.5, so the search covers the
        // sale price too.
        search(list.get().searchView, "3.7");
        assertEquals(Arrays.asList("Apple"), names(products));
        search(list.get().searchView, "");
        assertEquals(Arrays.asList("Apple", "Pear"), names(products));
    }

    @Test
    public void drawerCategoryShowsItsProductsAndAllItemsShowsAll() {
        ActivityController<DisplayActivity> list = list();
        insertCategory("Fruit", 2, "ff0000");
        add(list, "Fruit", "Apple");
        add(list, null, "Soap");
        ListView drawer = list.get().findViewById(R.id.drawer_list), products = list.get().productList;
        // "Uncategorized" appears without being inserted here, so the database holds it as a
        // built-in category listed after the user's ones.
        assertEquals(Arrays.asList("Fruit", "Uncategorized"), names(drawer));

        click(drawer, 0, false);
        assertEquals(Arrays.asList("Apple"), names(products));
        // Picking a category also sets the screen title to its name.
        assertEquals("Fruit", list.get().getTitle().toString());
        click(drawer, 1, false);
        assertEquals(Arrays.asList("Soap"), names(products));
        assertEquals("Uncategorized", list.get().getTitle().toString());
        list.get().findViewById(R.id.tv_item_all).performClick();
        assertEquals(Arrays.asList("Apple", "Soap"), names(products));
        // "All items" clears the filter and puts the app name back as the title.
        assertEquals("SolviRen Lite", list.get().getTitle().toString());
    }

    @Test
    public void deleteAllAsksForThePin() {
        ActivityController<DisplayActivity> list = list();
        add(list, null, "Apple");
        add(list, null, "Pear");
        shadowOf(list.get()).clickMenuItem(R.id.action_deleteall);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText pin = dialog.findViewById(R.id.pass_editTxt);
        View ok = dialog.findViewById(R.id.clearOK);

        // An empty PIN only shows the toast and keeps everything as it is.
        ok.performClick();
        assertEquals("Please enter PIN", ShadowToast.getTextOfLatestToast());
        pin.setText("4321");
        ok.performClick();
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        // A wrong PIN empties the field and deletes nothing, and the dialog stays open for another
        // try.
        assertEquals("", pin.getText().toString());
        assertEquals(2, rows().size());
        assertTrue(dialog.isShowing());

        // The test never sets a PIN, so "1234" is the one accepted here.
        pin.setText("1234");
        ok.performClick();
        // Lets the list reload, so its adapter count drops to zero.
        idle();
        assertTrue(rows().isEmpty());
        assertEquals(0, list.get().productList.getAdapter().getCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void manageCategoriesListsSortedFiltersAndAddsNewNamesOnly() {
        ActivityController<DisplayActivity> list = list();
        insertCategory("Drinks", 2, "00ff00");
        insertCategory("bakery", 3, "0000ff");
        list.get().findViewById(R.id.manage_btn).performClick();
        AddEditCategoryActivity manage = next(list.get(), AddEditCategoryActivity.class);
        ListView categories = manage.findViewById(R.id.categoryList);
        // Sorting ignores case, which puts "bakery" before "Drinks".
        assertEquals(Arrays.asList("bakery", "Drinks", "Uncategorized"), names(categories));
        search(manage.searchView, "dRI");
        assertEquals(Arrays.asList("Drinks"), names(categories));
        search(manage.searchView, "");

        // "drinks" differs from "Drinks" only in case and is still refused; the message quotes the
        // name as typed, and the list keeps its three rows.
        assertEquals("Category 'drinks' already exists.", shadowOf(addCategory(manage, "drinks")).getMessage().toString());
        assertEquals(3, names(categories).size());
        addCategory(manage, "Snacks");
        assertEquals(Arrays.asList("bakery", "Drinks", "Snacks", "Uncategorized"), names(categories));
        // The new category is stored with catid 4, one past the 3 given to bakery.
        assertEquals("Snacks", new PriceListDatabase(RuntimeEnvironment.getApplication()).getCategories("4").get(0).get("name"));
    }
}
