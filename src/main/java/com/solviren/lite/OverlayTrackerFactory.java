/*
 * For each barcode the vision multiprocessor starts tracking, creates a fresh BarcodeGraphic on
 * the shared overlay and returns a BarcodeGraphicTracker built from the overlay, that graphic and
 * the stored context.
 */
package com.solviren.lite;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.oaklagcs.mypricelist.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic for a new barcode.
 */
class OverlayTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;

    public OverlayTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode argument is not passed on; every tracker gets its own graphic but the same
        // overlay and context.
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeGraphicTracker(overlay, graphic, context);
    }
}
