/*
 * Checks the spreadsheet round trip: exporting the list writes an .xls to the downloads folder,
 * and importing an .xls replaces the stored products and categories. The export takes its columns
 * from the PDF options dialog, even when that dialog is cancelled. The import is driven through a
 * storage permission request, an overwrite confirmation and a picked file; pick repeats that
 * sequence for a good workbook and then for a bad one. Both screens show the time of their last
 * run and store the same text in shared preferences.
 */
package com.solviren.lite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 and J16: the list exported to an .xls, and an .xls imported. */
@RunWith(RobolectricTestRunner.class)
public class XlsTest {
    /**
     * Two-digit day, a month word, a four-digit year, then a 12-hour time with AM or PM.
     */
    private static final String TIME = "\\d\\d \\w+ \\d{4}, \\d\\d:\\d\\d [AP]M";

    @Test
    public void exportWritesTheRowsWithTheChosenColumnsAndHeaders() throws Exception {
        Screens.insertItemInCategory("Apple", 1, "Uncategorized", "1");
        Screens.insertItemInCategory("Pear", 1, "Uncategorized", "2");
        DisplayActivity list = Screens.list().get();
        // The columns are chosen in the PDF options; closed without generating, they stay for the export.
        shadowOf(list).clickMenuItem(R.id.action_genpdf);
        // The options dialog shown for the PDF menu entry holds the column check boxes.
        Dialog options = ShadowDialog.getLatestDialog();
        // Each tap toggles a box; the header expected below has neither a cost nor a description
        // column.
        options.findViewById(R.id.cb_costprice).performClick();
        options.findViewById(R.id.cb_description).performClick();
        // Cancelling instead of generating still keeps the chosen columns for the export.
        options.cancel();
        shadowOf(list).clickMenuItem(R.id.action_genxls);
        ExportActivity export = Screens.next(list, ExportActivity.class);
        export.findViewById(R.id.export_btn).performClick();
        Screens.idle();

        // The export fills tbl_excel with one row per product, so two rows here.
        assertEquals("2", Screens.query("select count(*) from tbl_excel"));
        // The first .xls found in the downloads folder is the export.
        File[] files = Screens.downloads().listFiles((dir, name) -> name.endsWith(".xls"));
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(files[0]))) {
            Sheet sheet = book.getSheetAt(0);
            // Five header cells; cells reads string values, so quantity and sale must also be
            // written as text, "5" and "2.5".
            assertEquals(Arrays.asList("Item Name", "Category", "Size/Weight", "Quantity", "Sale Price ($)"), cells(sheet.getRow(0)));
            assertEquals(Arrays.asList("Apple", "Uncategorized", "1kg", "5", "2.5"), cells(sheet.getRow(1)));
            // Data rows follow the header in name order: Apple on row 1, Pear on row 2.
            assertEquals("Pear", sheet.getRow(2).getCell(0).getStringCellValue());
        }
        String time = Screens.text(export, R.id.tv_last_export);
        assertTrue(time, time.matches(TIME));
        // The shown time and the stored export_data_time must be the same string.
        assertEquals(time, PreferenceManager.getDefaultSharedPreferences(export).getString("export_data_time", null));

        // The dialog's Open offers the file to a viewer of the Excel type, and Share sends it.
        Screens.openThenShare(export, "application/vnd.ms-excel", R.id.export_btn);
    }

    @Test
    public void importReplacesTheDataWithTheFileAndReportsABadFile() throws Exception {
        // Old does not appear in the result below, so an import deletes the existing rows.
        Screens.insertItemInCategory("Old", 1, "Uncategorized", "9");
        ImportActivity screen = Screens.start(ImportActivity.class, new Intent());
        File xls = File.createTempFile("prices", ".xls");
        // Each sheet is named after a table, and its first row names the columns.
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            sheet(book, "tbl_itemlist", "name,quantity,cost,sale,sizeweight,catid,catname,upc,description",
                    "Apple,5,1.5,2.5,1kg,2,Fruit,111,Fresh", "Pear,3,1,2,,2,Fruit,,");
            sheet(book, "tbl_categorylist", "name,catid,colorid", "Fruit,2,ff0000");
            book.write(out);
        }
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // Opening this content URI through the resolver yields the workbook's bytes.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new FileInputStream(xls));
        pick(screen, picked);

        assertEquals("Excel file imported.", ShadowToast.getTextOfLatestToast());
        // Names are sorted before being joined, so the check does not depend on insert order.
        assertEquals("Apple,Pear", Screens.query("select group_concat(name) from (select name from tbl_itemlist order by name)"));
        assertEquals("Fruit", Screens.query("select group_concat(name) from tbl_categorylist"));
        // The import also fills tbl_excel, where Pear's empty size is stored as NA.
        assertEquals("Apple 1kg,Pear NA", Screens.query("select group_concat(name || ' ' || sizeweight) from (select * from tbl_excel order by name)"));
        String time = Screens.text(screen, R.id.tv_last_import);
        assertTrue(time, time.matches(TIME));
        assertEquals(time, PreferenceManager.getDefaultSharedPreferences(screen).getString("import_data_time", null));

        File bad = File.createTempFile("bad", ".xls");
        Files.write(bad.toPath(), "not a workbook".getBytes("US-ASCII"));
        // A file URI to bytes that are not a workbook makes the import fail with an error toast.
        pick(screen, Uri.fromFile(bad));
        assertEquals("Error importing Excel file.", ShadowToast.getTextOfLatestToast());

        // With storage access already granted, the button asks to overwrite at once.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dialogs are compared by identity, so a new one must appear without any permission
        // request.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.import_btn).performClick();
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Existing data will be lost. Do you want to continue?", Screens.dialogMessage());
    }

    /** Import button, storage permission granted, overwrite confirmed, the file picked. */
    private static void pick(ImportActivity screen, Uri file) {
        // The order matters: the button asks for storage, the answer brings up the overwrite
        // dialog, and confirming it starts the file picker, which is answered with the file.
        screen.findViewById(R.id.import_btn).performClick();
        Screens.grant(screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        Screens.idle();
    }

    private static void sheet(HSSFWorkbook book, String name, String... rows) {
        Sheet sheet = book.createSheet(name);
        for (int r = 0; r < rows.length; r++) {
            // Limit -1 keeps trailing empty fields, so "Pear,3,1,2,,2,Fruit,," gives 9 cells,
            // matching the 9 columns of the header.
            String[] values = rows[r].split(",", -1);
            Row row = sheet.createRow(r);
            for (int c = 0; c < values.length; c++) row.createCell(c).setCellValue(values[c]);
        }
    }

    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        // Only cells that exist are visited, and each must hold text, because getStringCellValue
        // fails on a numeric cell.
        for (Cell cell : row) cells.add(cell.getStringCellValue());
        return cells;
    }
}
