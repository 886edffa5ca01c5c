/*
 * Draws one tracked barcode on a camera overlay as an outlined box, with its raw value written
 * from the box's bottom-left corner. The tracker passes each new detection to updateBarcode, which
 * stores it and asks the overlay to redraw. draw then reads the stored barcode, maps each edge of
 * its bounding box through translateX and translateY into view coordinates, and paints the box and
 * text with this graphic's color.
 */
package com.solviren.lite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.oaklagcs.mypricelist.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {
    /**
     * Palette shared by all graphics; each new graphic takes the next entry.
     */
    private static final int[] colors = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };
    /**
     * Static, so the color cycle runs across every graphic created, not per overlay.
     */
    private static int colorIndex = 0;
    private int barcodeId;

    private Paint boxPaint;
    private Paint textPaint;
    /**
     * Written by updateBarcode and read by draw; volatile makes the latest write visible when the
     * two run on different threads.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        // The index advances before it is used, so from 0 the first graphic gets cyan (1), the
        // next green (2), then blue (0), and so on.
        colorIndex = ++colorIndex % colors.length;
        final int selectedColor = colors[colorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    public void setBarcodeId(int id) { barcodeId = id; }

    public Barcode getBarcode() { return barcode; }

    @Override
    public void draw(Canvas canvas) {
        // Reads the field once so an update arriving mid-draw cannot swap the barcode between the
        // null check and its use.
        Barcode b = barcode;
        // Nothing is drawn until the first updateBarcode call.
        if (b == null) { return; }
        RectF rect = new RectF(b.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, boxPaint);
        canvas.drawText(b.rawValue, rect.left, rect.bottom, textPaint);
    }

    void updateBarcode(Barcode b) {
        barcode = b;
        postInvalidate();
    }
}
