/*
 * Opens the camera when the view's surface appears, applies the requested preview size and frame
 * rate, binds the preview to the surface and starts it. A single release path, onPause, runs when
 * the surface goes away, when setup throws, or when the owning activity pauses. The constructor's
 * context serves two roles: it is the view's context and, if it implements the preview callback,
 * the receiver of frames. QRScanActivity gets frames simply by passing itself.
 */
package com.solroria.edxtravel;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the back camera on its surface at the asked preview size and frame rate. The camera is
 * opened when the surface is created and released when it ends or onPause is called. A Context
 * that implements Camera.PreviewCallback also gets the preview frames.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private final Context context;
    private final int width;
    private final int height;
    private final int fps;
    /**
     * Null whenever no camera is held; onPause relies on this to make a repeated release do
     * nothing.
     */
    private Camera mCamera;

    public CameraPreview(Context context, int width, int height, int fps) {
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Registering the view as its own holder callback is what drives surfaceCreated and
        // surfaceDestroyed; without it the camera would never open.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() with no id opens the first back-facing camera.
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            // setParameters throws a RuntimeException if the device rejects this size or rate; the
            // catch below turns that into a release.
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFrameRate(fps);
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(holder);
            if (context instanceof Camera.PreviewCallback) {
                mCamera.setPreviewCallback((Camera.PreviewCallback) context);
            }
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start the camera preview", e);
            // Releases whatever was opened before the failure and leaves mCamera null, so the
            // later surfaceDestroyed call does nothing.
            onPause();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onPause();
    }

    /**
     * Stops the preview and releases the camera; a second call does nothing.
     */
    public void onPause() {
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so the context stops getting
            // frames first.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
