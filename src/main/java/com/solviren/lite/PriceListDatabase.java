/*
 * Opens the current price list database, file pricelistdata.db at schema version 2, a separate
 * file from the legacy helper's pricelistdata because the open helper keys the file by name. On
 * creation it builds ten tables: items, categories, import rows, notifications, invoices, taxes,
 * invoice line items, businesses, clients and signatures. Each read method opens the database,
 * runs a SELECT with the filter bound as a parameter, copies every row into a string map keyed by
 * column name and closes the database again. The item maps carry the name and sale keys that the
 * list adapter's filter searches. The only upgrade step adds a description column to the import
 * table.
 */
package com.solviren.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PriceListDatabase extends SQLiteOpenHelper {

    /**
     * lastQuery keeps the latest category query and itemQuery the latest item query; each call of
     * the matching read method overwrites them.
     */
    String lastQuery, itemQuery;
    /**
     * These are spliced into DEFAULT clauses as quoted text such as DEFAULT '1'; a column declared
     * INTEGER stores that default as the integer 1. defaultZeroDate, defaultUnread and
     * defaultStatus alias 0, 1 and 0.
     */
    final static Integer defaultOne = 1, defaultZero = 0,
            defaultZeroDate=defaultZero,defaultUnread=defaultOne;
    final static Integer defaultStatus=defaultZeroDate;
    /**
     * Some names hold single quotes inside the string, so every statement built from them carries
     * the quotes around the identifier; names without quotes go in bare.
     */
    static String databaseName = "pricelistdata.db", itemTable = "tbl_itemlist",
            categoryTable = "tbl_categorylist",excelTable="tbl_excel",
            notificationTable="'tbl_notifications'",invoiceTable="'tbl_invoicelist'"
            ,taxTable="'tbl_taxlist'", invoiceItemTable="'tbl_itemlistinvoice'",businessTable="'tbl_businesslist'",
            clientTable="'tbl_clientlist'",signatureTable="'tbl_signaturelist'";

    PriceListDatabase(Context ctx) {
        // Version 2; raising it makes the next open pass existing files to onUpgrade.
        super(ctx, databaseName, null, 2);
    }

    /**
     * A null cat returns all categories, otherwise only rows whose catid equals cat; returns an
     * empty list when none match and null if any step throws.
     */
    ArrayList<HashMap<String, String>> getCategories(String cat) {

        try {
            ArrayList<HashMap<String, String>> answer = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            String query;
            // The value is bound through ? instead of being pasted into the SQL, so quotes in cat
            // cannot change the statement; with no filter the args stay null to match a query
            // without a placeholder.
            String[] args = cat == null ? null : new String[]{cat};
            if (cat == null)
                lastQuery = query = "SELECT * FROM " + categoryTable;
            else
                lastQuery = query = "SELECT * FROM " + categoryTable
                        + " WHERE catid = ?";
            Cursor c = db.rawQuery(query, args);
            if (c != null && c.moveToFirst()) {
                do {
                    HashMap<String, String> row = new HashMap<>();
                    // Indexes follow the category table's column order id, name, catid, colorid.
                    // Example: row (2, Snacks, 2, 868686) gives id "2", name "Snacks", catid "2",
                    // colorid "868686".
                    row.put("id", c.getString(0));
                    row.put("name", c.getString(1));
                    row.put("catid", c.getString(2));
                    row.put("colorid", c.getString(3));
                    answer.add(row);
                } while (c.moveToNext());
            }
            c.close();
            db.close();
            return answer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same filter pattern as getCategories but on the item table; each map has 14 keys taken from
     * columns 0 to 13, leaving out image.
     */
    ArrayList<HashMap<String, String>> getItemsByCategory(String cat) {

        try {
            ArrayList<HashMap<String, String>> answer = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            String[] args = cat == null ? null : new String[]{cat};
            if (cat == null)
                itemQuery = "SELECT * FROM " + itemTable;
            else
                itemQuery = "SELECT * FROM " + itemTable + " WHERE catid = ?";
            Cursor c = db.rawQuery(itemQuery, args);
            if (c != null && c.moveToFirst()) {
                do {
                    HashMap<String, String> row = new HashMap<>();
                    // Indexes follow the item table's declared column order; getString on a REAL
                    // column such as cost returns its text form, so 2.5 gives "2.5".
                    row.put("id", c.getString(0));
                    row.put("name", c.getString(1));
                    row.put("quantity", c.getString(2));
                    row.put("cost", c.getString(3));
                    row.put("sale", c.getString(4));
                    row.put("sizeweight", c.getString(5));
                    row.put("catid", c.getString(6));
                    row.put("catname", c.getString(7));
                    row.put("upc", c.getString(8));
                    row.put("date", c.getString(9));
                    row.put("colorid", c.getString(10));
                    row.put("dateadded", c.getString(11));
                    row.put("dateupdated", c.getString(12));
                    row.put("description", c.getString(13));
                    answer.add(row);
                } while (c.moveToNext());
            }
            c.close();
            db.close();
            return answer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns items whose upc matches exactly, or every item when upc is null; unlike
     * getItemsByCategory it also reads column 14, image, so each map has 15 keys.
     */
    ArrayList<HashMap<String, String>> getItemsByUpc(String upc) {

        try {
            ArrayList<HashMap<String, String>> answer = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            String[] args = upc == null ? null : new String[]{upc};
            if (upc == null)
                itemQuery = "SELECT * FROM " + itemTable;
            else
                itemQuery = "SELECT * FROM " + itemTable + " WHERE upc = ?";
            Cursor c = db.rawQuery(itemQuery, args);
            if (c != null && c.moveToFirst()) {
                do {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("id", c.getString(0));
                    row.put("name", c.getString(1));
                    row.put("quantity", c.getString(2));
                    row.put("cost", c.getString(3));
                    row.put("sale", c.getString(4));
                    row.put("sizeweight", c.getString(5));
                    row.put("catid", c.getString(6));
                    row.put("catname", c.getString(7));
                    row.put("upc", c.getString(8));
                    row.put("date", c.getString(9));
                    row.put("colorid", c.getString(10));
                    row.put("dateadded", c.getString(11));
                    row.put("dateupdated", c.getString(12));
                    row.put("description", c.getString(13));
                    row.put("image", c.getString(14));
                    answer.add(row);
                } while (c.moveToNext());
            }
            c.close();
            db.close();
            return answer;
        } catch (Exception e) {
            return null;
        }
    }

    // Method to create database for first time
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the cursor indexes used by getItemsByCategory and getItemsByUpc,
        // so a column added anywhere but the end shifts them. colorid defaults to the text 868686,
        // which the list adapter draws as #868686.
        String itemTableQuery = "CREATE TABLE IF NOT EXISTS " + itemTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(255), "
                + "quantity VARCHAR(20), "
                + "cost REAL, "
                + "sale REAL, "
                + "sizeweight VARCHAR(30), "
                + "catid INTEGER DEFAULT '" + defaultOne + "', "
                + "catname TEXT DEFAULT 'Uncategorized', "
                + "upc VARCHAR(255), "
                + "date TEXT DEFAULT 'Created Date: NA', "
                + "colorid VARCHAR(20) DEFAULT '868686', "
                + "dateadded INTEGER DEFAULT '" + defaultZero + "', "
                + "dateupdated INTEGER DEFAULT '" + defaultZeroDate + "', "
                + "description TEXT, "
                + "image TEXT)";
        // getCategories reads these columns by index in the order id, name, catid, colorid; catid
        // defaults to 1 and is separate from the autoincrement id.
        String categoryTableQuery = "CREATE TABLE IF NOT EXISTS " + categoryTable + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " name TEXT DEFAULT 'Uncategorized'," +
                " catid INTEGER DEFAULT '" + defaultOne + "'," +
                " colorid VARCHAR(20) DEFAULT '868686')";
        // Every import value is TEXT; description is also added by onUpgrade to files whose import
        // table was created without it.
        String excelTableQuery = "CREATE TABLE IF NOT EXISTS " + excelTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "catname TEXT, "
                + "sizeweight TEXT, "
                + "quantity TEXT, "
                + "cost TEXT, "
                + "sale TEXT, "
                + "description TEXT)";
        // UNIQUE (date) rejects a second notification with the same date value, and unread starts
        // at 1 unless the insert sets it.
        String notificationTableQuery = "CREATE TABLE IF NOT EXISTS " + notificationTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT, "
                + "msg TEXT, "
                + "msgtype VARCHAR(20), "
                + "unread INTEGER DEFAULT '" + defaultUnread + "', "
                + "date VARCHAR(30), "
                + "UNIQUE (date))";

        // status defaults to 0; dateadded and dateupdated have no default, so inserts that omit
        // them leave NULL.
        String invoiceTableQuery = "CREATE TABLE IF NOT EXISTS " + invoiceTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(255), "
                + "date VARCHAR(255), "
                + "billfrom TEXT, "
                + "billto TEXT, "
                + "itemid INTEGER, "
                + "discount REAL, "
                + "discounttype VARCHAR(20), "
                + "tax TEXT, "
                + "shipping REAL, "
                + "signature TEXT, "
                + "notes TEXT, "
                + "status INTEGER DEFAULT '" + defaultStatus + "', "
                + "dateadded INTEGER, "
                + "dateupdated INTEGER)";

        String invoiceItemTableQuery = "CREATE TABLE IF NOT EXISTS " + invoiceItemTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "itemid INTEGER, "
                + "name VARCHAR(255), "
                + "price REAL, "
                + "quantity REAL, "
                + "discount REAL, "
                + "discounttype VARCHAR(20), "
                + "tax REAL, "
                + "dateadded INTEGER, "
                + "dateupdated INTEGER)";

        // The business, client and signature tables each keep an image column as TEXT and declare
        // no defaults, so omitted fields are NULL.
        String businessTableQuery = "CREATE TABLE IF NOT EXISTS " + businessTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(255), "
                + "address TEXT, "
                + "phone VARCHAR(15), "
                + "email VARCHAR(255), "
                + "website VARCHAR(255), "
                + "info TEXT, "
                + "dateadded INTEGER, "
                + "dateupdated INTEGER, "
                + "image TEXT)";
        String clientTableQuery = "CREATE TABLE IF NOT EXISTS " + clientTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(255), "
                + "companyname VARCHAR(255), "
                + "address TEXT, "
                + "phone VARCHAR(15), "
                + "email VARCHAR(255), "
                + "info TEXT, "
                + "dateadded INTEGER, "
                + "dateupdated INTEGER, "
                + "image TEXT)";
        String taxTableQuery = "CREATE TABLE IF NOT EXISTS " + taxTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "dateadded INTEGER, "
                + "dateupdated INTEGER, "
                + "value REAL)";

        String signatureTableQuery = "CREATE TABLE IF NOT EXISTS " + signatureTable + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(255), "
                + "dateadded INTEGER, "
                + "dateupdated INTEGER, "
                + "image TEXT)";

        // Every statement uses IF NOT EXISTS, so running onCreate on a file that already has some
        // of these tables only adds the missing ones.
        db.execSQL(itemTableQuery);
        db.execSQL(categoryTableQuery);
        db.execSQL(excelTableQuery);
        db.execSQL(notificationTableQuery);
        db.execSQL(invoiceTableQuery);
        db.execSQL(taxTableQuery);
        db.execSQL(invoiceItemTableQuery);
        db.execSQL(businessTableQuery);
        db.execSQL(clientTableQuery);
        db.execSQL(signatureTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
        // onUpgrade runs only on a version raise, so this guard holds whenever it is reached; the
        // column check lets the step run more than once.
        if (newv > oldv) {
            // The cursor is used only for getColumnIndex, which gives -1 when the import table
            // lacks description; the ALTER then adds it with NULL in existing rows.
            Cursor cursor = db.rawQuery("SELECT * FROM " + excelTable, null);
            if (cursor.getColumnIndex("description") < 0) {
                db.execSQL("ALTER TABLE " + excelTable + " ADD COLUMN description TEXT");
            }
            cursor.close();

        }
    }
}
