package excel;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads an .xls workbook into the app database: each sheet goes into the table of the same name,
 * its first row naming the columns and every later row becoming one record.
 */
public class ExcelImporter {

    public interface ImportCallback {
        void onStart();

        void onSuccess(String filePath);

        void onError(Exception e);
    }

    private final Context context;
    private final String dbName;

    public ExcelImporter(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * Runs on the calling thread, so the callbacks can touch views. Cells are read as the sheet
     * shows them (12 rather than 12.0); a missing cell under a named column is stored as "". Rows
     * with nothing in them are skipped. All sheets go in one transaction: a file that is not an
     * .xls, or a sheet or column the database does not have, calls onError and leaves the tables
     * as they were before the import.
     */
    public void importFromFile(String filePath, ImportCallback callback) {
        callback.onStart();
        SQLiteDatabase database = null;
        try {
            HSSFWorkbook workbook;
            try (InputStream input = new FileInputStream(filePath)) {
                workbook = new HSSFWorkbook(input);
            }
            DataFormatter formatter = new DataFormatter();

            database = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            database.beginTransaction();
            try {
                for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                    Sheet sheet = workbook.getSheetAt(s);
                    Row header = sheet.getRow(0);
                    if (header == null) {
                        continue;
                    }
                    String[] columns = new String[header.getLastCellNum()];
                    for (int c = 0; c < columns.length; c++) {
                        Cell cell = header.getCell(c);
                        columns[c] = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    }
                    for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                        Row row = sheet.getRow(r);
                        if (row == null) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        boolean hasData = false;
                        for (int c = 0; c < columns.length; c++) {
                            if (columns[c].length() < 1) {
                                continue;
                            }
                            Cell cell = row.getCell(c);
                            String value = cell == null ? "" : formatter.formatCellValue(cell);
                            if (value.length() > 0) {
                                hasData = true;
                            }
                            values.put(columns[c], value);
                        }
                        if (hasData) {
                            database.insertOrThrow(sheet.getSheetName(), null, values);
                        }
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            workbook.close();
        } catch (Exception e) {
            callback.onError(e);
            return;
        } finally {
            if (database != null) {
                database.close();
            }
        }
        callback.onSuccess(filePath);
    }
}
