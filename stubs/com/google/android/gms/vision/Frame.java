// Stand-in for Google Vision's Frame (play-services-vision), which no registry serves.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    private Frame() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * Builds even when no bitmap was set, whereas the library's Builder throws
         * IllegalStateException without image data.
         */
        public Frame build() {
            return frame;
        }
    }
}
