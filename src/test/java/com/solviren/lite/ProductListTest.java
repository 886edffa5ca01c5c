package com.solviren.lite;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    /** J2: with no rows the empty image shows; rows come back sorted by name, whatever the case. */
    @Test
    public void rowsSortedByNameEmptyImageWithoutRows() {
        ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class).setup();
        Activity display = controller.get();
        assertEquals(View.VISIBLE, display.findViewById(R.id.iv_empty).getVisibility());
        assertEquals(0, ((ListView) display.findViewById(R.id.productList)).getCount());

        Screens.addItem("pear", "3", "", "");
        Screens.addItem("Apple", "1", "", "");
        Screens.addItem("banana", "2", "", "");
        controller.pause().resume();
        assertEquals(View.GONE, display.findViewById(R.id.iv_empty).getVisibility());
        assertEquals(3, ((ListView) display.findViewById(R.id.productList)).getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Apple", "banana", "pear"}[i], Screens.text(Screens.row(display, i), R.id.txt_product_lv));
        }
    }

    /** J2 list settings: size/weight, sale price and label colour off, quantity and date on. */
    @Test
    public void rowsFollowListSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sizeweight_lst", false).putBoolean("quantity_lst", true).putBoolean("date_lst", true)
                .putBoolean("saleprice_lst", false).putBoolean("labelcolor_list", false).commit();
        Screens.addItem("Rice", "4", "1 kg", "12");
        View row = Screens.row(Screens.start(DisplayActivity.class, null), 0);

        assertEquals("12", Screens.text(row, R.id.txt_quantity_lv));
        int[] shown = {R.id.txt_quantity_lv, R.id.txt_date_lv};
        int[] hidden = {R.id.txt_sizeweight_lv, R.id.txt_sale_lv, R.id.txt_rs_symbol, R.id.labelcolor_lv};
        for (int id : shown) assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        for (int id : hidden) assertEquals(View.GONE, row.findViewById(id).getVisibility());
    }
}
