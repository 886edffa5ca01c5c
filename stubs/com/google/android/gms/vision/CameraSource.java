// Stand-in for Google Vision's CameraSource: the camera is a device, so each start() takes one frame
// from the image file named by the system property "camera.frame.file" and hands it to the detector
// on the main thread.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deliverFrame = this::deliverFrame;
    private Detector<?> detector;

    private CameraSource() {
    }

    public CameraSource start() throws IOException {
        handler.post(deliverFrame);
        return this;
    }

    public void stop() {
        handler.removeCallbacks(deliverFrame);
    }

    public void release() {
        stop();
        detector.release();
    }

    private void deliverFrame() {
        String path = System.getProperty("camera.frame.file");
        if (path == null) {
            return;
        }
        Bitmap bitmap;
        // decodeStream on a stream of our own: decodeFile's close needs reflective access on the JVM.
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return;
        }
        if (bitmap != null) {
            detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
        }
    }

    public static class Builder {
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            cameraSource.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
