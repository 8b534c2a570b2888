/*
 * The activity fills the screen with a CameraPreview at 640×480 and 30 fps. Because it is also the
 * preview callback, it receives every frame and tries a QR decode on each. The first successful
 * decode sends the text to native code and finishes the activity. onPause releases the camera, so
 * the camera is not held once the activity leaves the screen.
 */
package com.solroria.edxtravel;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the back camera full screen and decodes its preview frames until one holds a QR code. Its
 * text goes to native code and the activity finishes.
 */
@SuppressWarnings("deprecation")
public class QRScanActivity extends Activity implements Camera.PreviewCallback {
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    private static final int PREVIEW_FPS = 30;

    private CameraPreview mPreview;
    /**
     * One reader serves every frame; it is reset after each attempt so no state carries over to
     * the next frame.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreview = new CameraPreview(this, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_FPS);
        setContentView(mPreview);
    }

    @Override
    protected void onPause() {
        mPreview.onPause();
        super.onPause();
    }

    /**
     * The frame is NV21, whose first width × height bytes are the luminance plane that ZXing reads.
     * A frame without a QR code is dropped and the next one tried.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After a successful decode calls finish, frames that still arrive before onPause releases
        // the camera are ignored, so the text is sent only once.
        if (isFinishing()) {
            return;
        }
        // Uses the preview size the camera is actually running with, because the frame layout
        // follows it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame, from left 0 and top 0 at full width and height, with no
        // horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            onQRCodeResult(result.getText());
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame.
        } finally {
            reader.reset();
        }
    }

    public static native void onQRCodeResult(String text);
}
