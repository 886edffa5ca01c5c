package com.solviren.lite;

import android.content.Context;

import com.oaklagcs.mypricelist.camera.GraphicOverlay;

public class BarcodeGraphicTracker extends d6.e_2<e6.a_2> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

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
    public void a() { overlay.remove(graphic); }

    @Override
    public void b(d6.a_2.a_3<e6.a_2> detections) { overlay.remove(graphic); }

    @Override
    public void c(int id, e6.a_2 item) {
        graphic.setBarcodeId(id);
        listener.onBarcodeDetected(item);
    }

    @Override
    public void d(d6.a_2.a_3<e6.a_2> detections, e6.a_2 item) {
        overlay.add(graphic);
        graphic.updateBarcode(item);
    }

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(e6.a_2 barcode);
    }
}
