package com.oaklagcs.mypricelist.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view laid over the camera that holds graphics and draws each of them. The camera's frames
 * are not scaled for display, so a frame pixel is a pixel of this view.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private Set<T> graphics = new HashSet<>();

    /**
     * Base class for a graphic drawn on the overlay. Subclasses implement draw.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the graphic on the canvas, in view coordinates.
         */
        public abstract void draw(Canvas canvas);

        /**
         * Maps a horizontal frame coordinate to the view.
         */
        public float translateX(float x) {
            return x;
        }

        /**
         * Maps a vertical frame coordinate to the view.
         */
        public float translateY(float y) {
            return y;
        }

        /**
         * Redraws the overlay; callable from any thread.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a graphic; adding one already held changes nothing. Trackers call this from the
     * detector's thread.
     */
    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
