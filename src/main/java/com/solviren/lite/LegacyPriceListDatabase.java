/*
 * Opens the older on-device price list database, file pricelistdata at schema version 10, and
 * keeps its three tables in shape: products, categories and an import table named exceldata. On a
 * fresh install onCreate builds all three with their full column sets. On a version bump onUpgrade
 * creates any missing category or import table, then adds each product or category column the
 * existing file lacks, one ALTER at a time. getCategories is the only read path and turns each
 * category row into a map keyed CategoryID, CategoryName and ColorID.
 */
package com.solviren.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class LegacyPriceListDatabase extends SQLiteOpenHelper {

    /**
     * Holds the text of the latest query this helper built; getCategories overwrites it on each
     * call.
     */
    String query;
    /**
     * These names feed the CREATE statements and every query and ALTER, so renaming one here
     * renames the table for all of them; databaseName is the file name handed to the open helper.
     */
    static String databaseName = "pricelistdata", productTable = "pricelist",
            categoryTable = "categorylist",excelTable="exceldata";

    LegacyPriceListDatabase(Context ctx) {
        // Version 10: the open helper passes an existing file with a lower version to onUpgrade
        // before first use, and a missing file to onCreate.
        super(ctx, databaseName, null, 10);
    }

    /**
     * Returns one map per category row, an empty list when the table has no rows, and null if
     * opening, querying or reading throws, so callers must treat null apart from empty.
     */
    ArrayList<HashMap<String, String>> getCategories() {

        try {
            ArrayList<HashMap<String, String>> answer = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            query = "SELECT  * FROM " + categoryTable;

            Cursor c = db.rawQuery(query, null);
            // moveToFirst is false on an empty result, which skips the loop and leaves the list
            // empty.
            if (c != null && c.moveToFirst()) {
                do {
                    HashMap<String, String> row = new HashMap<>();
                    // Columns are read by position in the category table's order catid,
                    // categoryname, colorid, so adding or reordering columns there shifts these
                    // indexes. Example: row (3, Drinks, 5) gives CategoryID "3", CategoryName
                    // "Drinks", ColorID "5".
                    row.put("CategoryName", c.getString(1));
                    row.put("CategoryID", c.getString(0));
                    // colorid is read as an int and converted back, so the map holds a decimal
                    // string.
                    row.put("ColorID", String.valueOf(c.getInt(2)));
                    answer.add(row);
                } while (c.moveToNext());
            }
            c.close();
            db.close();
            return answer;
        } catch (Exception e) {
            // Any failure, a missing table included, is reported to the caller only as null.
            return null;
        }
    }

    // Method to create database for first time
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Defaults fill any insert that omits these columns: catid 1, categoryname Uncategorized,
        // date 'Created Date: NA', colorid 999. id is INTEGER PRIMARY KEY, so an insert without id
        // gets the next row number.
        String productTableQuery = "CREATE TABLE " + productTable + " ("
                + "id INTEGER PRIMARY KEY, " + "product TEXT, "
                + "sizeweight TEXT, " + "cost TEXT, " + "sale TEXT, "
                + "quantity TEXT, " + "catid INTEGER DEFAULT 1, " + "categoryname TEXT DEFAULT 'Uncategorized', "
                + "upc TEXT, " + "date TEXT DEFAULT 'Created Date: NA', " + "image BLOB, " + "colorid INTEGER DEFAULT 999, "
                + "Description TEXT"+")";
        // AUTOINCREMENT means SQLite never reuses a catid, even after rows are deleted.
        String categoryTableQuery = "CREATE TABLE " + categoryTable + " (" +
                "catid INTEGER PRIMARY KEY AUTOINCREMENT," +
                " categoryname TEXT DEFAULT 'Uncategorized'," +
                " colorid INTEGER DEFAULT 999)";
        // Every import column is TEXT and the table has no key, so duplicate rows are stored as
        // given.
        String excelTableQuery = "CREATE TABLE " + excelTable + " ("
                + "ProductName TEXT, "
                + "Category TEXT, "
                + "SizeWeight TEXT, "
                + "Quantity TEXT, "
                + "CostPrice TEXT, "
                + "SalePrice TEXT"+")";
        // onCreate runs only when the file does not exist yet; existing installs get these tables
        // through onUpgrade instead.
        db.execSQL(productTableQuery);
        db.execSQL(categoryTableQuery);
        db.execSQL(excelTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
        // IF NOT EXISTS turns this into a no-op on installs that already have the table, so it can
        // run before the version check.
        String categoryTableQuery = "CREATE TABLE IF NOT EXISTS " + categoryTable + " (" +
                "catid INTEGER PRIMARY KEY AUTOINCREMENT," +
                " categoryname TEXT DEFAULT 'Uncategorized'," +
                " colorid INTEGER DEFAULT 999)";
        String excelTableQuery = "CREATE TABLE IF NOT EXISTS " + excelTable + " ("
                + "ProductName TEXT, "
                + "Category TEXT, "
                + "SizeWeight TEXT, "
                + "Quantity TEXT, "
                + "CostPrice TEXT, "
                + "SalePrice TEXT"+")";

        // Both tables are created before the column checks below, because those checks query the
        // category table.
        db.execSQL(categoryTableQuery);
        db.execSQL(excelTableQuery);

        // The open helper calls onUpgrade only for a higher requested version, so this test holds
        // whenever the method runs.
        if (newv > oldv) {
            // The cursor's column list shows the product table as it stood before any ALTER below;
            // it is used only for getColumnIndex, which returns -1 for a column the table lacks.
            Cursor cursor = db.rawQuery("SELECT * FROM " + productTable, null);
            if (cursor.getColumnIndex("quantity") < 0) {
                // ADD COLUMN with a DEFAULT fills that column in every existing row; one without a
                // default starts as NULL.
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN quantity TEXT");
            }
            if (cursor.getColumnIndex("catid") < 0)
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN catid INTEGER DEFAULT 1");
            if (cursor.getColumnIndex("categoryname") < 0)
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN categoryname TEXT DEFAULT 'Uncategorized'");
            if (cursor.getColumnIndex("upc") < 0)
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN upc TEXT");
            if (cursor.getColumnIndex("date") < 0)
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN date TEXT DEFAULT 'Created Date: NA'");
            if (cursor.getColumnIndex("image") < 0) db
                    .execSQL("ALTER TABLE " + productTable + " ADD COLUMN image BLOB");
            // The category table may have just been created above, colorid included, so its
            // columns are checked on their own.
            if (cursor.getColumnIndex("colorid") < 0) {
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN colorid INTEGER DEFAULT 999");
            }
            Cursor categoryCursor = db.rawQuery("SELECT * FROM " + categoryTable, null);
            if (categoryCursor.getColumnIndex("colorid") < 0) {
                db.execSQL("ALTER TABLE " + categoryTable + " ADD COLUMN colorid INTEGER DEFAULT 999");
            }
            categoryCursor.close();
            if (cursor.getColumnIndex("Description") < 0)
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN Description TEXT");

            // The product cursor stays open until every check, the Description one included, has
            // used it.
            cursor.close();
        }
    }
}
