package com.solviren.lite;

import android.content.Context;

import com.oaklagcs.mypricelist.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic for a new barcode.
 */
class OverlayTrackerFactory implements d6.d_2.b_2<e6.a_2> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;

    public OverlayTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    /**
     * Each call builds a fresh graphic on the shared overlay and a tracker for it. The barcode
     * argument itself is not read here.
     */
    @Override
    public d6.e_2<e6.a_2> a(e6.a_2 barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeGraphicTracker(overlay, graphic, context);
    }
}
