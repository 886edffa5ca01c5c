/*
 * Builds the app's settings screen from a preference XML and wires each row to its action.
 * onCreate loads the layout and reads stored currency, theme and date values from the fragment's
 * shared preferences. It then looks up each row by key, creates the database helper and calls
 * setupPreferences, which hides categories and attaches click listeners. Picking a currency or
 * theme writes back to the same preferences. Backup and restore open a backup screen or the
 * sign-in screen, depending on the Google account found in onResume, which also refreshes the
 * account row and the last-action summaries.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The rows and values are kept as fields so the listeners created in setupPreferences can still
 * reach them after onCreate returns.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Display strings loaded from preferences; each falls back to a string resource when its key
     * has never been written.
     */
    String currencyInfo, lastBackup,lastRestore;
    String currencySymbol, backupDataTime, lastImport,lastBackupOther,lastRestoreOther;
    String importDataTime, importDataTimeDisplay, restoreDataTime, lastExport,theme;
    /**
     * Set in onCreate before any listener can run; the currency and theme dialogs both reuse the
     * editor field to write here.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    PreferenceScreen versionScreen,currencyScreen,importScreen,exportScreen,backupScreen,backupOtherScreen,themeScreen;
    PreferenceScreen restoreScreen,accountScreen,privacyPolicyScreen,restoreOtherScreen;
    PreferenceCategory accountCategory,backupRestoreCategory,importExportCategory;
    PreferenceScreen mainScreen;
    MyApplication app;
    /**
     * Null when no one is signed in; refreshed on every onResume, so the backup and restore rows
     * act on the sign-in state as of the last return to this screen.
     */
    GoogleSignInAccount account;

    // DB Classes
    PriceListDatabase databaseHelper;
    /**
     * Reassigned each time the backup row is tapped rather than opened once.
     */
    SQLiteDatabase database;
    Cursor cursor;

    boolean initialized = false;


    /**
     * Opens the export screen; called only from the export row's listener.
     */
    public void exportData(){
        Intent intent = new Intent(getActivity(),ExportActivity.class);
        startActivity(intent);
    }

    public void importData(){
        Intent intent = new Intent(getActivity(),ImportActivity.class);
        startActivity(intent);

    }

    /**
     * Must run after onCreate has filled app and every row field, since it dereferences them all;
     * a key missing from the XML leaves its field null and fails here.
     */
    public void setupPreferences(){

        // remove account & backup sections when the app flag is not set

        if(!app.showAppOpenAd){
            mainScreen.removePreference(accountCategory);
            mainScreen.removePreference(backupRestoreCategory);
        }

        // Removed whatever the flag is, so the import and export rows are not shown even though
        // listeners are still attached to them below.
        mainScreen.removePreference(importExportCategory);


        currencyScreen.setSummary(currencyInfo);
        versionScreen.setSummary("2.5.1 (15)");

        themeScreen.setSummary(theme);

        privacyPolicyScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The title and message are both saved under the ah_firebase preferences and
                // passed as intent extras, so WebViewActivity receives them by either route.
                SharedPreferences welcomePreferences  = getActivity().getSharedPreferences("ah_firebase",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = welcomePreferences.edit();
                editor.putString("title", getString(R.string.privacypolicy_title));
                editor.putString("message", getString(R.string.privacy_policy));
                editor.apply();

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title",  getString(R.string.privacypolicy_title));
                intent.putExtra("message", getString(R.string.privacy_policy));
                startActivity(intent);

                return true;
            }
        });


        currencyScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose Currency");

                // The array is read again inside onClick because which is an index into the same
                // resource the dialog lists.
                builder.setItems(getResources().getStringArray(R.array.currency_list), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String c = getResources().getStringArray(R.array.currency_list)[which];

                        // Takes the text inside the parentheses as the symbol: an entry such as
                        // Dollar ($) splits on the opening parenthesis into "Dollar " and "$)",
                        // and dropping the closing one leaves $. Each entry needs an opening
                        // parenthesis, otherwise index 1 is out of bounds.
                        String symbol = c.split("\\(")[1].replace(")","");

                        Log.e("Currency Symbol: ", symbol);

                        // The summary shows the full entry, while both the full entry and the bare
                        // symbol are stored for the rest of the app.
                        currencyScreen.setSummary(c);
                        editor = preferences.edit();
                        editor.putString("currency_info", c);
                        editor.putString("currency_symbol", symbol);
                        editor.apply();

                    }
                });

                builder.show();

                return true;
            }
        });

        backupScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Counts the rows in the item table so an empty list never reaches the backup
                // flow; a count of zero shows only an explanatory dialog.
                database = databaseHelper.getWritableDatabase();
                cursor = database.rawQuery("SELECT COUNT(*) FROM " + PriceListDatabase.itemTable, null);
                cursor.moveToFirst();
                int icount = cursor.getInt(0);
                cursor.close();

                if(icount <= 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("You have no data to backup.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog noDataDialog = builder.create();
                    noDataDialog.show();

                }else{

                    Intent intent;

                    // With data present, a signed-in user goes straight to BackupActivity and
                    // anyone else to AccountActivity to sign in first.
                    if(account != null){
                        intent = new Intent(getActivity(), BackupActivity.class);
                    }else{
                        intent = new Intent(getActivity(), AccountActivity.class);
                    }

                    startActivity(intent);
                }

                return true;
            }
        });

        restoreScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent;

                // Restore checks no row count, only sign-in, opening the backup list or the
                // sign-in screen.
                if(account != null){
                    intent = new Intent(getActivity(), BackupListActivity.class);
                }else{
                    intent = new Intent(getActivity(), AccountActivity.class);
                }

                startActivity(intent);

                return true;
            }
        });

        importScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                importData();
                return true;
            }
        });

        exportScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                exportData();
                return true;
            }
        });

        accountScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);
                return true;
            }
        });

        themeScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Theme");

                builder.setItems(getResources().getStringArray(R.array.theme_list), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen name goes to both the summary and theme_info, and the
                        // theme_changed flag is set to true before the restart below.
                        themeScreen.setSummary(getResources().getStringArray(R.array.theme_list)[which]);


                        editor = preferences.edit();
                        editor.putString("theme_info", getResources().getStringArray(R.array.theme_list)[which]);
                        editor.putBoolean("theme_changed", true);
                        editor.apply();


                        // The settings activity is finished and started again so the new theme
                        // takes effect; the two overridePendingTransition(0, 0) calls suppress the
                        // close and open animations so the restart looks instant. The intent is
                        // built before finish, while getActivity() still returns the host.
                        Intent intent = new Intent(getActivity(), com.solviren.lite.SettingsActivity.class);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    }
                });

                builder.show();

                return true;
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.appsettings_preferences);

        // The preference manager's store is the same one the XML rows are bound to, so values
        // written by the dialogs and by other screens land in one place.
        preferences = getPreferenceManager().getSharedPreferences();
        currencyInfo = preferences.getString("currency_info",getResources().getString(R.string.DefaultPriceLabel));

        currencySymbol = preferences.getString("currency_symbol","$");
        backupDataTime = preferences.getString("backup_data_time", getString(R.string.lbl_never));
        restoreDataTime = preferences.getString("restore_data_time", getString(R.string.lbl_never));
        importDataTime = preferences.getString("import_data_time", getString(R.string.lbl_never));
        importDataTimeDisplay = preferences.getString("import_data_time", getString(R.string.lbl_never));

        // Each cast assumes the key names a PreferenceScreen in appsettings_preferences; a key of
        // another type would throw ClassCastException here.
        currencyScreen = (PreferenceScreen) findPreference("currency_info");
        versionScreen = (PreferenceScreen)findPreference("version_info");
        privacyPolicyScreen = (PreferenceScreen)findPreference("ppolicy_info");
        importScreen = (PreferenceScreen) findPreference("import_data");
        exportScreen = (PreferenceScreen) findPreference("export_data");
        backupScreen = (PreferenceScreen) findPreference("backup_data");
        backupOtherScreen = (PreferenceScreen) findPreference("backup_data_other");
        restoreScreen = (PreferenceScreen) findPreference("restore_data");
        restoreOtherScreen = (PreferenceScreen) findPreference("restore_data_other");
        accountScreen = (PreferenceScreen) findPreference("account_info");
        themeScreen = (PreferenceScreen) findPreference("theme_info");

        mainScreen = (PreferenceScreen) findPreference("prefscreen_main");

        // The three categories are looked up only so setupPreferences can remove them from
        // mainScreen.
        accountCategory = (PreferenceCategory) findPreference("account");
        backupRestoreCategory = (PreferenceCategory) findPreference("backup_restore");
        importExportCategory = (PreferenceCategory) findPreference("import_export_data");

        // The theme falls back to the dark label when none has been chosen.
        theme = preferences.getString("theme_info", getString(R.string.lbl_dark));
        preferences.getBoolean("theme_changed", false);

        databaseHelper = new PriceListDatabase(getActivity());

        // app must be assigned before setupPreferences runs, because that method reads its
        // showAppOpenAd flag.
        app = (MyApplication)getActivity().getApplication();

        setupPreferences();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The database opened by the backup row is released with the fragment.
        databaseHelper.close();
    }

    @Override
    public void onResume() {
        super.onResume();

            // Read again on every resume so the account row and the backup and restore routing
            // reflect a sign-in or sign-out done in another activity.
            account = GoogleSignIn.getLastSignedInAccount(getActivity());

            if (account != null) {
                // A signed-in account replaces the row's title and summary with its display name
                // and email; otherwise the sign-in prompt labels are restored.
                accountScreen.setTitle(account.getDisplayName());
                accountScreen.setSummary(account.getEmail());
            }else{
                accountScreen.setTitle(getString(R.string.lbl_signin));
                accountScreen.setSummary(getString(R.string.lbl_signin_smmry));
            }

            // Summaries are stored under the same keys as the rows themselves, and each default is
            // a never label until another screen writes the key.
            lastBackup = preferences.getString("backup_data", getString(R.string.lbl_lastbackup_never));
            lastBackupOther = preferences.getString("backup_data_other", getString(R.string.lbl_lastbackup_never));
            lastRestore = preferences.getString("restore_data", getString(R.string.lbl_lastrestore_never));
            lastRestoreOther = preferences.getString("restore_data_other", getString(R.string.lbl_lastrestore_never));
            lastImport = preferences.getString("import_data", getString(R.string.lbl_lastimport_never));
            lastExport = preferences.getString("export_data", getString(R.string.lbl_lastexport_never));
            backupScreen.setSummary(lastBackup);
            restoreScreen.setSummary(lastRestore);
            importScreen.setSummary(lastImport);
            exportScreen.setSummary(lastExport);

        }
}
