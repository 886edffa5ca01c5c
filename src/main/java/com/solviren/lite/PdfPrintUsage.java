/*
 * Shows the price list as an HTML table in a WebView and saves it as a PDF in Downloads. onCreate
 * sets the theme, loads an interstitial ad and calls loadPrintTable. loadPrintTable reads column
 * choices from the intent, builds table rows from the item database and loads a bundled page. When
 * that page finishes, PrintWebViewClient pushes the rows and the header settings into it through
 * javascript: URLs. The generate button asks for storage permission where needed, then savePdf
 * prints the WebView to a file named from the shared timestamp, and showPdfDialog offers to open
 * or share that same file.
 */
package com.solviren.lite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pdfprint.PdfPrinter;

public class PdfPrintUsage extends AppCompatActivity {

    /**
     * Set on printWebView before the asset page loads, so onPageFinished runs for that page and
     * fills it.
     */
    public class PrintWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
        }

        @Override
        public void onReceivedError(WebView view, int error_code, String description, String failing_url) {
            super.onReceivedError(view, error_code, description, failing_url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            String actualTitle = view.getTitle()  ;
            if(actualTitle.equals("404 Not Found"))
            {
                //PageNotFound
            }
            super.onPageFinished(view, url);
            // Dismisses the dialog that loadPrintTable showed before the load began, so the wait
            // ends once the page is ready.
            progressDialog.dismiss();
            // Removing single quotes keeps the markup from closing the JS string early. This also
            // strips the quotes around class values, leaving for example class=hidden. Apostrophes
            // in cell text survive because encodeCell has already turned them into &#39;.
            tableHtml = tableHtml.replace("'", "");
            // showContent is called on the loaded page with the whole table markup as one
            // single-quoted argument.
            printWebView.loadUrl("javascript:showContent('" + tableHtml + "')");
            // The badge is hidden only when the application's showAppOpenAd flag is false.
            if(!app.showAppOpenAd) {
                printWebView.loadUrl("javascript:hideBadge()");
            }
            // Runs after the table is filled, so every page load reapplies the saved header
            // settings.
            applyCustomHeader();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled, so tapping a link inside the
            // page never navigates away from the table.
            return true;
        }
    }

    ProgressDialog progressDialog;
    WebView printWebView;
    /**
     * Header row plus one row per item. It is built in loadPrintTable and handed to the page only
     * in onPageFinished.
     */
    String tableHtml;
    /**
     * Decimal form of timeMillis, set once per loadPrintTable. savePdf and both dialog buttons
     * build the same file name from it.
     */
    String timestamp;
    WebSettings webSettings;
    PriceListDatabase itemRepository;
    ArrayList<HashMap<String, String>> tableRows;
    Long timeMillis;
    String printCategory;
    /**
     * Column switches read from intent extras. A false value gives that column the class hidden in
     * both the header and every row.
     */
    boolean showCategory;
    boolean showSizeWeight;
    boolean showQuantity;
    boolean showCostPrice;
    boolean showSalePrice;
    boolean showDescription;
    String currencySymbol;
    Button generateButton;
    ProgressBar progressBar;
    MyApplication app;
    SharedPreferences prefs;
    /**
     * Null until the ad loads, and set back to null if loading fails. savePdf shows the ad only
     * when this is set.
     */
    private InterstitialAd interstitialAd;
    /**
     * Read in onCreate and consulted again in onCreateOptionsMenu, so the menu follows the same
     * theme.
     */
    String themeName;
    /**
     * Refreshed from preferences on each applyCustomHeader call.
     */
    String pdfHeader, pdfLogo, pdfTitle, pdfSubtitle;

    private void savePdf(WebView printWebView) {
        // The code below runs as soon as show returns, so the PDF is written whether or not an ad
        // appeared.
        if (interstitialAd != null) {
            interstitialAd.show(PdfPrintUsage.this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }

        File pdfFolder = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + getString(R.string.app_pdf_dir));
        if (!pdfFolder.exists()) {
            pdfFolder.mkdirs();
        }
        File outputDir = null;
        String dirPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // A4 at 600 dpi in both directions, with the minimum margins set to none.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        outputDir = new File(dirPath);
        PdfPrinter pdfPrinter = new PdfPrinter(attributes);
        // The file name must match the one showPdfDialog rebuilds from the same timestamp in
        // Downloads. For example, timeMillis 1234 gives SolviRen_1234.pdf.
        pdfPrinter.print(printWebView.createPrintDocumentAdapter(), outputDir, "SolviRen_" + timestamp + ".pdf");
        // Opens the open/share dialog with the same timestamp that was used for the file name.
        showPdfDialog(timestamp);
    }

    private void requestStoragePermission() {
        // Android 11 and later use the all-files-access settings screen instead of a runtime
        // permission, and the result returns to onActivityResult with code 102.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 102);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 102);
            }
        } else {
            // Older versions show the runtime dialog, and the answer comes back in
            // onRequestPermissionsResult under the same code 102.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    102);
        }
    }

    private boolean hasStoragePermission() {
        // On Android 11 and later this checks all-files access. Otherwise it checks that
        // WRITE_EXTERNAL_STORAGE is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Each button rebuilds the Downloads path from timestamp and turns it into a content Uri. This
     * requires the fileprovider_authority provider to cover that folder.
     */
    public void showPdfDialog(final String timestamp) {

        // The single-element arrays only hold the builder and the view, and each is used only
        // through index 0.
        final AlertDialog.Builder[] builder = {new AlertDialog.Builder(PdfPrintUsage.this)};
        // Get the layout inflater
        final LayoutInflater inflater = getLayoutInflater();

        final View[] pdfSaveView = {inflater.inflate(R.layout.pdfsave_dialog, null)};
        builder[0].setView(pdfSaveView[0]);

        builder[0].setPositiveButton("Open PDF", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dirPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                File pdfFile = new File(dirPath + "/" + "SolviRen_" + timestamp + ".pdf");
                Uri pdfUri = FileProvider.getUriForFile(PdfPrintUsage.this, getString(R.string.fileprovider_authority), pdfFile);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                // The data and type go in before the lookup, so that PDF viewers match.
                pdfIntent.setDataAndType(pdfUri, "application/pdf");
                PackageManager packageManager = getPackageManager();
                // MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category, which
                // are the ones startActivity can resolve for this implicit intent.
                List activities = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
                int activitySize = activities.size();
                if (activitySize > 0) {
                    // The read grant lets the chosen viewer open the content Uri served by the
                    // provider.
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent intent = Intent.createChooser(pdfIntent, "Choose PDF Viewer");
                    startActivity(intent);
                } else {
                    Toast.makeText(PdfPrintUsage.this, "No PDF viewer installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Sends the same content Uri as a stream attachment with read permission, through a
        // chooser titled Share PDF.
        builder[0].setNegativeButton("Share PDF", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dirPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                File pdfFile = new File(dirPath + "/" + "SolviRen_" + timestamp + ".pdf");
                Uri uri = FileProvider.getUriForFile(PdfPrintUsage.this, getString(R.string.fileprovider_authority), pdfFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing PDF file");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nPlease find the attached PDF file shared via " +
                        getString(R.string.app_name) + " Android App.");
                startActivity(Intent.createChooser(shareIntent, "Share PDF"));
            }
        });

        AlertDialog pdfDialog = builder[0].create();
        pdfDialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadPrintTable() {
        // With no extras, the flags keep their field defaults of false, so every optional column
        // is hidden and printCategory stays null. Any exception while reading the extras is
        // ignored.
        try {
            if (getIntent().getExtras() != null) {
                printCategory = getIntent().getExtras().getString("print_category");
                showCategory = getIntent().getExtras().getBoolean("isCategory");
                showSizeWeight = getIntent().getExtras().getBoolean("isSizeWeight");
                showQuantity = getIntent().getExtras().getBoolean("isQuantity");
                showCostPrice = getIntent().getExtras().getBoolean("isCostPrice");
                showSalePrice = getIntent().getExtras().getBoolean("isSalePrice");
                showDescription = getIntent().getExtras().getBoolean("isDescription");
            }
        } catch (Exception e) {

        }
        // Taken once per load, so repeated saves from this screen reuse the same file name.
        timeMillis = System.currentTimeMillis();
        timestamp = timeMillis.toString();
        // Shown before the database read and the page load. It cannot be cancelled, and only
        // onPageFinished dismisses it.
        progressDialog.show();
        // An empty category is passed as null rather than as an empty string, and a null category
        // passes through as null.
        tableRows = itemRepository.getItemsByCategory("".equals(printCategory) ? null : printCategory);

        String hiddenCategory = "", hiddenSizeWeight = "", hiddenQuantity = "",
                hiddenCostPrice = "", hiddenSalePrice = "", hiddenDescription = "";


        // A hidden column's header and cells stay in the markup and only carry the class hidden.
        if (!showCategory)
            hiddenCategory = "hidden";
        if (!showSizeWeight)
            hiddenSizeWeight = "hidden";
        if (!showQuantity)
            hiddenQuantity = "hidden";
        if (!showCostPrice)
            hiddenCostPrice = "hidden";
        if (!showSalePrice)
            hiddenSalePrice = "hidden";
        if (!showDescription)
            hiddenDescription = "hidden";

        // Header text is not encoded, so the currencySymbol from preferences goes in as is. For
        // example, $ gives Cost Price ($).
        String header = "<tr>" +
                "<th>Item Name</th>" +
                "<th class='" + hiddenCategory + "'>Category</th>" +
                "<th class='" + hiddenSizeWeight + "'>Size/Weight</th>" +
                "<th class='" + hiddenQuantity + "'>Quantity</th>" +
                "<th class='" + hiddenCostPrice + "'>Cost Price (" + currencySymbol + ")</th>" +
                "<th class='" + hiddenSalePrice + "'>Sale Price (" + currencySymbol + ")</th>" +
                "<th class='" + hiddenDescription + "'>Description</th>" +
                "</tr>";

        StringBuilder  contentBuilder = new StringBuilder();

        // With no rows, tableHtml holds only the header row.
        if(tableRows.size() > 0 ) {
            for (int i = 0; i < tableRows.size(); i++) {
                String sizeWeight = tableRows.get(i).get("sizeweight");
                String quantity = tableRows.get(i).get("quantity");
                String description = tableRows.get(i).get("description");

                // An empty size or quantity prints as NA. A description prints as NA when it is
                // empty, absent or null.
                if (sizeWeight.equals(""))
                    sizeWeight = "NA";
                if (quantity.equals(""))
                    quantity = "NA";
                if (description == null || description.equals(""))
                    description = "NA";

                // Every value passes through encodeCell, so text such as <b> shows as literal
                // characters and adds no markup.
                contentBuilder.append("<tr>" +
                        "<td>" + encodeCell(tableRows.get(i).get("name")) + "</td>" +
                        "<td class='" + hiddenCategory + "'>" + encodeCell(tableRows.get(i).get("catname")) + "</td>" +
                        "<td class='" + hiddenSizeWeight + "'>" + encodeCell(sizeWeight) + "</td>" +
                        "<td class='" + hiddenQuantity + "'>" + encodeCell(quantity) + "</td>" +
                        "<td class='" + hiddenCostPrice + "'>" + encodeCell(tableRows.get(i).get("cost")) + "</td>" +
                        "<td class='" + hiddenSalePrice + "'>" + encodeCell(tableRows.get(i).get("sale")) + "</td>" +
                        "<td class='" + hiddenDescription + "'>" + encodeCell(description) + "</td>" +
                        "</tr>");

            }
        }

        // Must be set before the loadUrl below, since onPageFinished reads it.
        tableHtml = header + contentBuilder.toString();
        webSettings = printWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        printWebView.setWebViewClient(new PrintWebViewClient());
        // Initial scale 1 with a wide viewport and overview mode starts the page zoomed out to its
        // full width. Built-in zoom lets the user zoom in.
        printWebView.setInitialScale(1);
        printWebView.getSettings().setUseWideViewPort(true);
        printWebView.getSettings().setLoadWithOverviewMode(true);
        printWebView.getSettings().setBuiltInZoomControls(true);
        printWebView.loadUrl("file:///android_asset/print_table.html");

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A runtime permission is requested only on Android 6 through 10. Older versions
                // and Android 11 or later go straight to savePdf.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (!hasStoragePermission()) {
                        //requests permissions to be granted to this application at runtime
                        requestStoragePermission();
                    } else {
                        // After a fresh grant, the save happens from onRequestPermissionsResult
                        // instead of here.
                        savePdf(printWebView);
                    }
                } else {
                    savePdf(printWebView);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Code 102 comes back from the all-files-access screen. The result code is ignored; only
        // whether access is now granted matters.
        if (requestCode == 102) {
            // Before Android 11 this branch does nothing, because those answers arrive in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    savePdf(printWebView);
                } else {
                    Toast.makeText(this, "Please allow this app to access photos, media and files on your device", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 103) {
            // Code 103 returns from PdfPrintSettings. On OK, the newly saved header is pushed into
            // the page that is already loaded.
            if (resultCode == Activity.RESULT_OK) {
                applyCustomHeader();
            }
        } else if (requestCode == 43) {
            // Code 43 with OK forwards the returned Uri to a share chooser, built the same way as
            // the dialog's Share button.
            if (resultCode == Activity.RESULT_OK) {
                Log.e("requestCode: ", String.valueOf(requestCode));
                Log.e("resultCode: ", String.valueOf(resultCode));
                Log.e("data: ", String.valueOf(data));
                if (data != null) {
                    Uri uri = data.getData();
                    Log.i("PdfPreviewActivity", "Uri: " + uri.toString());

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("application/pdf");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing PDF file");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nPlease find the attached PDF file shared via " +
                            getString(R.string.app_name) + " Android App.");
                    startActivity(Intent.createChooser(shareIntent, "Share PDF"));

                }


            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to dark when no theme is saved. setTheme runs before setContentView so the
        // layout inflates with the chosen theme.
        themeName = prefs.getString("theme_info", getString(R.string.lbl_dark));
        if (themeName.equals(getString(R.string.lbl_dark)))
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.AppThemeLight);

        setContentView(R.layout.activity_pdfprintusage);

        currencySymbol = prefs.getString("currency_symbol", "$");
        printWebView = findViewById(R.id.print_webview);
        generateButton = findViewById(R.id.btnGenPDF);
        progressBar = findViewById(R.id.progressBar);
        itemRepository = new PriceListDatabase(this);
        // The application object carries the showAppOpenAd flag that onPageFinished reads.
        app = (MyApplication) getApplicationContext();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");
        progressDialog.setCancelable(false);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Both callbacks hide the progress bar and reveal the button, so saving becomes possible
        // once loading ends, with or without an ad.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.d("PdfPreviewActivity", loadAdError.toString());
                        interstitialAd = null;
                        progressBar.setVisibility(View.GONE);
                        generateButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        progressBar.setVisibility(View.GONE);
                        generateButton.setVisibility(View.VISIBLE);
                        Log.i("PdfPreviewActivity", "onAdLoaded");
                    }
                });

        // Runs last because it uses printWebView, progressDialog, itemRepository, currencySymbol
        // and generateButton, all set above.
        loadPrintTable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The dark theme gets the light menu resource, and the light theme gets the dark one.
        if (themeName.equals(getString(R.string.lbl_dark)))
            getMenuInflater().inflate(R.menu.menu_pdfprint_light, menu);
        else
            getMenuInflater().inflate(R.menu.menu_pdfprint_dark, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, PdfPrintSettings.class);
                // The result comes back under code 103, where a successful return reapplies the
                // header.
                startActivityForResult(intent, 103);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 102:
                // Only the first grant result is checked because one permission was requested. An
                // empty array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission granted
                    savePdf(printWebView);
                } else {
                    Toast.makeText(this, "Please allow this app to access photos, media and files on your device", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void applyCustomHeader() {
        // The header style defaults to default and the others to null, which jsLiteral sends as
        // the text null.
        pdfHeader = prefs.getString("pdf_header", "default");
        pdfLogo = prefs.getString("pdf_logo", null);
        pdfTitle = prefs.getString("pdf_title", null);
        pdfSubtitle = prefs.getString("pdf_subtitle", null);

        // Arguments go in the order logo, title, subtitle, header, unlike the read order above.
        // setCustomHeader lives on the loaded page, so this must run after the page finishes.
        printWebView.loadUrl("javascript:setCustomHeader('" + jsLiteral(pdfLogo) + "','" + jsLiteral(pdfTitle) + "','" + jsLiteral(pdfSubtitle) + "','" + jsLiteral(pdfHeader) + "')");
    }

    /**
     * Builds text for one table cell. A null value becomes the text "null", because String.valueOf
     * runs before encoding. Backslash and % become numeric entities because the whole table is
     * sent inside a javascript: URL. There a backslash would act as a JS escape and a % could be
     * read as a percent-escape. For example, 50%\off becomes 50&#37;&#92;off.
     */
    private static String encodeCell(String value) {
        // htmlEncode runs first, so the & in the entities added afterwards is not escaped again.
        // htmlEncode's own entities contain neither a backslash nor a %.
        return TextUtils.htmlEncode(String.valueOf(value))
                .replace("\\", "&#92;")
                .replace("%", "&#37;");
    }

    /**
     * Backslashes must be doubled before quotes are escaped. In the other order, the backslash
     * added before each quote would be doubled too. For example, a'b\c becomes a\'b\\c. % becomes
     * %25, since the javascript: URL is percent-decoded before it runs, so 5%41 reaches the page
     * as 5%41. A null value is passed to the page as the text null.
     */
    private static String jsLiteral(String value) {
        // The result is meant to sit between single quotes in the call that applyCustomHeader
        // builds.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
    }

}
