// Stand-in for the SQLite-to-Excel exporter library (com.ajts.androidmads.library.SQLiteToExcel),
// which no registry serves: writes one table of the app's database into an .xls with Apache POI HSSF.
package com.ajts.androidmads.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLiteToExcel {
    private final Context context;
    private final String dbName;
    private final String exportPath;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> excludeColumns = new ArrayList<>();
    private HashMap<String, String> customHeaders = new HashMap<>();

    public SQLiteToExcel(Context context, String dbName, String exportPath) {
        this.context = context;
        this.dbName = dbName;
        this.exportPath = exportPath;
    }

    public void setExcludeColumns(List<String> excludeColumns) {
        this.excludeColumns = excludeColumns;
    }

    public void setCustomHeaders(HashMap<String, String> customHeaders) {
        this.customHeaders = customHeaders;
    }

    public void exportSingleTable(String table, String fileName, ExportListener listener) {
        listener.onStart();
        try {
            // The export runs here on the caller's thread, so the query and the file write finish
            // before this returns, and only the result is posted to the main thread. The library
            // instead starts a new thread for the export.
            String filePath = exportTable(table, fileName);
            handler.post(() -> listener.onCompleted(filePath));
        } catch (Exception e) {
            handler.post(() -> listener.onError(e));
        }
    }

    private String exportTable(String table, String fileName) throws Exception {
        File file = new File(exportPath, fileName);
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                context.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery("select * from " + table, null);
             HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet(table);
            List<Integer> columns = new ArrayList<>();
            HSSFRow header = sheet.createRow(0);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String name = cursor.getColumnName(i);
                if (!excludeColumns.contains(name)) {
                    String title = customHeaders.get(name);
                    header.createCell(columns.size()).setCellValue(title != null ? title : name);
                    columns.add(i);
                }
            }
            while (cursor.moveToNext()) {
                HSSFRow row = sheet.createRow(cursor.getPosition() + 1);
                for (int c = 0; c < columns.size(); c++) {
                    row.createCell(c).setCellValue(cursor.getString(columns.get(c)));
                }
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        }
        return file.getPath();
    }

    public interface ExportListener {
        void onStart();

        void onCompleted(String filePath);

        void onError(Exception e);
    }
}
