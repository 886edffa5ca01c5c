package pdfprint;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Prints a document adapter (such as a WebView's) straight into a PDF file, without the system
 * print dialog: the adapter is laid out for the given attributes and then writes all its pages.
 */
public class PdfPrinter {

    private static final String TAG = "PdfPrinter";

    private final PrintAttributes printAttributes;

    public PdfPrinter(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Creates dir when needed. The file is opened only once the layout has finished, and closed
     * when the write ends; a WebView's adapter writes asynchronously, so the file may still be
     * growing when this returns. A missing adapter (a WebView without a rendering engine gives
     * none) or a failed layout leaves no file behind; failures are logged.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File dir, final String fileName) {
        if (printAdapter == null) {
            Log.e(TAG, "No print adapter, " + fileName + " not written");
            return;
        }
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output = openOutputFile(dir, fileName);
                if (output == null) {
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(output);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Log.e(TAG, "Write failed: " + error);
                        close(output);
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(output);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "Layout failed: " + error);
            }
        }, null);
    }

    private ParcelFileDescriptor openOutputFile(File dir, String fileName) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + file, e);
            return null;
        }
    }

    private void close(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close output", e);
        }
    }
}
