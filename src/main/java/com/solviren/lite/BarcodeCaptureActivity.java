package com.solviren.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.oaklagcs.mypricelist.camera.GraphicOverlay;

import java.io.IOException;

/**
 * Runs the camera into a barcode detector whose trackers draw on the overlay. The first barcode
 * detected goes back to the caller as the parcelable extra "Barcode" with RESULT_OK.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeGraphicTracker.BarcodeUpdateListener {

    CameraSource cameraSource;
    GraphicOverlay<BarcodeGraphic> graphicOverlay;
    SharedPreferences preferences;
    String themeName;
    /**
     * Set by the first detection, so later detections do not answer again.
     */
    boolean barcodeReturned = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        themeName = preferences.getString("theme_info", getString(R.string.lbl_dark));

        setTheme(themeName.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.barcode_capture);

        graphicOverlay = findViewById(R.id.graphicOverlay);

        // Vision's CameraSource has no flash setting, so the UseFlash extra (always false from
        // DisplayActivity) is not applied.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        createCameraSource(autoFocus);
    }

    /**
     * Each barcode the detector finds gets its own tracker and graphic from OverlayTrackerFactory.
     */
    private void createCameraSource(boolean autoFocus) {
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        OverlayTrackerFactory trackerFactory = new OverlayTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(trackerFactory).build());

        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(autoFocus)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraSource == null) return;
        try {
            cameraSource.start();
        } catch (IOException e) {
            Log.e("SCAN", "Unable to start camera source.", e);
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (barcodeReturned) return;
        barcodeReturned = true;
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        setResult(RESULT_OK, data);
        finish();
    }
}
