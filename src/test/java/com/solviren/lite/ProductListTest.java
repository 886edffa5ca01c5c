/*
 * Robolectric tests for the product list on DisplayActivity: the empty-state image, the order of
 * rows, and which row fields show under the list settings. Rows are put straight into the database
 * with Screens.insertItem, so the screen shows them only after it is built or resumed.
 */
package com.solviren.lite;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    /** J2: with no rows the empty image shows; rows come back sorted by name, whatever the case. */
    @Test
    public void rowsSortedByNameEmptyImageWithoutRows() {
        // The list starts with no rows, so the empty image shows and the adapter holds none.
        ActivityController<DisplayActivity> controller = Screens.list();
        DisplayActivity display = controller.get();
        assertEquals(View.VISIBLE, display.findViewById(R.id.iv_empty).getVisibility());
        assertEquals(0, display.productList.getCount());

        // The rows are inserted out of order, so the list cannot pass by showing them in insertion
        // order.
        Screens.insertItem("pear", "", "", "3", null);
        Screens.insertItem("Apple", "", "", "1", null);
        Screens.insertItem("banana", "", "", "2", null);
        // Pausing and resuming makes the already open list pick up the three rows inserted behind
        // its back.
        controller.pause().resume();
        assertEquals(View.GONE, display.findViewById(R.id.iv_empty).getVisibility());
        assertEquals(3, display.productList.getCount());
        for (int i = 0; i < 3; i++) {
            // The expected order is Apple, banana, pear, read from each row's name view.
            assertEquals(new String[] {"Apple", "banana", "pear"}[i], Screens.text(Screens.row(display.productList, i), R.id.txt_product_lv));
        }
    }

    /** J2 list settings: size/weight, sale price and label colour off, quantity and date on. */
    @Test
    public void rowsFollowListSettings() {
        // Settings are committed before Screens.list() builds the screen, so the first rows
        // already follow them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sizeweight_lst", false).putBoolean("quantity_lst", true).putBoolean("date_lst", true)
                .putBoolean("saleprice_lst", false).putBoolean("labelcolor_list", false).commit();
        // The third value, 12, is what the quantity view must show.
        Screens.insertItem("Rice", "1 kg", "12", "4", null);
        View row = Screens.row(Screens.list().get().productList, 0);

        assertEquals("12", Screens.text(row, R.id.txt_quantity_lv));
        int[] shown = {R.id.txt_quantity_lv, R.id.txt_date_lv};
        // The currency symbol view goes with the sale price, so it is hidden together with it.
        int[] hidden = {R.id.txt_sizeweight_lv, R.id.txt_sale_lv, R.id.txt_rs_symbol, R.id.labelcolor_lv};
        for (int id : shown) assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        for (int id : hidden) assertEquals(View.GONE, row.findViewById(id).getVisibility());
    }
}
