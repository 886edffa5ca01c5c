/*
 * Ties the lifecycle of one detected barcode to a single BarcodeGraphic. A new item stores its id
 * on the graphic and reports the barcode to the hosting activity. Each update puts the graphic on
 * the overlay and hands it the latest barcode. A missing or finished item takes the graphic off
 * the overlay.
 */
package com.solviren.lite;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.oaklagcs.mypricelist.camera.GraphicOverlay;

public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    /**
     * The context must be an activity that implements BarcodeUpdateListener; anything else makes
     * construction throw a RuntimeException.
     */
    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;

        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onDone() { overlay.remove(graphic); }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) { overlay.remove(graphic); }

    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setBarcodeId(id);
        // The listener hears about a barcode once, when it is first seen, not on every update.
        listener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // The graphic is added on each update, not only the first, because onMissing may have
        // removed it in between.
        overlay.add(graphic);
        graphic.updateBarcode(item);
    }

    /**
     * Callback the hosting activity implements to receive each newly detected barcode.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
