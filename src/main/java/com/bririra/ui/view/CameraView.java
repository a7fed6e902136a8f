package com.bririra.ui.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview surface. The preview starts, with the preview callback and one auto-focus,
 * as soon as both the surface exists and a camera is set, whichever comes last.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraView";

    private final Camera.PreviewCallback mPreviewCallback;
    private final Camera.AutoFocusCallback mAutoFocusCallback;
    private Camera mCamera;
    private boolean mSurfaceReady;

    public CameraView(Context context, Camera.PreviewCallback previewCallback,
            Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        mPreviewCallback = previewCallback;
        mAutoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    /**
     * Null forgets the camera before it is released; the owner stops its preview.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        startPreview();
    }

    public void showSurfaceView() {
        setVisibility(VISIBLE);
    }

    public void hideSurfaceView() {
        setVisibility(GONE);
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "preview display not set", e);
            return;
        }
        mCamera.setPreviewCallback(mPreviewCallback);
        mCamera.startPreview();
        mCamera.autoFocus(mAutoFocusCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}
