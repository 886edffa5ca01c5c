package com.solviren.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The steps the tests share: start screens as Android does, follow them, add rows, read rows. */
final class Screens {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that `from` asked for last, after checking that it is of `type`. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** A product row as the add screen leaves it; the other columns take their defaults. */
    static void addItem(String name, String sale, String sizeWeight, String quantity) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("sale", sale);
        row.put("sizeweight", sizeWeight);
        row.put("quantity", quantity);
        try (SQLiteDatabase db = new PriceListDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            db.insert(PriceListDatabase.itemTable, null, row);
        }
    }

    /** The view the product list shows at `position`, made by the list's own adapter. */
    static View row(Activity display, int position) {
        ListView list = display.findViewById(R.id.productList);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the share action of a screen and returns the ACTION_SEND intent inside the chooser. */
    static Intent share(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
