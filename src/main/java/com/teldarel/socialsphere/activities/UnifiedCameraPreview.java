package com.teldarel.socialsphere.activities;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface that shows the live preview of the camera it is given. The activity opens, orients and
 * releases the camera; this view only starts and restarts the preview on its surface.
 */
public class UnifiedCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;

    public UnifiedCameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Needed before Android 3.0 for the camera preview; ignored later.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera must already be open here. A null camera throws NullPointerException inside
        // startPreview's try and is only logged.
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged can arrive with no surface behind the holder; there is nothing to start a
        // preview on then.
        if (holder.getSurface() == null) {
            return;
        }

        // Stop the preview before changing the surface; it may not be running yet.
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
        }

        // The preview is always started again on the same holder after any format or size change.
        startPreview(holder);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A RuntimeException when the activity has already released the camera.
            Log.d("msg", "UnifiedCameraPreview: error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera in onPause.
    }
}
