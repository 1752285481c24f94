/*
 * Drives the legacy android.hardware.Camera API. openCamera picks a camera by the front flag,
 * starts its preview into a SurfaceTexture detached from any GL context, gives that texture to the
 * surface listener and forwards its new frames to the frame listener, so both listeners must be
 * set before opening. switchCamera flips the flag and reopens, and the zoom, focus and flash
 * setters change the open camera's parameters, so they need an open camera.
 */
package org.bralarel.recordmodule.camera.camera;

import android.app.Activity;
import android.graphics.*;
import android.hardware.Camera;

import java.io.IOException;
import java.util.Collections;

import org.bralarel.recordmodule.camera.listener.FocusCallback;

public class CameraController implements ICameraController {
    private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
    private Camera mCamera;
    private boolean mFront;
    private Camera.Size mPreviewSize;
    private OnSurfaceTextureListener mOnSurfaceTextureListener;
    private OnFrameAvailableListener mOnFrameAvailableListener;

    public CameraController(Activity activity) { }

    @Override
    public void openCamera() {
        int id = Camera.getNumberOfCameras();
        // Walks ids downward and stops at the first whose facing matches mFront, or at id 0. With
        // back camera 0 and front camera 1, front picks 1 at once, while back skips 1 and stops at
        // 0.
        do {
            Camera.getCameraInfo(--id, mInfo);
        } while (id > 0 && (mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) != mFront);
        mCamera = Camera.open(id);
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        // Front cameras are mirrored, so their orientation is inverted: a front sensor at 270
        // gives 90.
        mCamera.setDisplayOrientation(mFront ? (360 - mInfo.orientation) % 360 : mInfo.orientation);
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // Detached so the GL thread can later attach it to its own texture name.
        surfaceTexture.detachFromGLContext();
        surfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener::onFrameAvailable);
        try {
            mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mCamera.startPreview();
        mOnSurfaceTextureListener.onSurfaceTexturePrepared(surfaceTexture);
    }

    @Override
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void switchCamera() {
        mFront = !mFront;
        closeCamera();
        openCamera();
    }

    @Override
    public void setFront(boolean front) { mFront = front; }

    @Override
    public boolean isFront() { return mFront; }

    @Override
    public int getOrientation() { return mInfo.orientation; }

    @Override
    public int getPreviewWidth() { return mPreviewSize.width; }

    @Override
    public int getPreviewHeight() { return mPreviewSize.height; }

    @Override
    public void setZoom(float distance) {
        Camera.Parameters parameters = mCamera.getParameters();
        // Finger distance is divided by ten and clamped: 900 gives 90, capped at a max zoom of 30,
        // and negatives give 0.
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), (int) (distance / 10))));
        mCamera.setParameters(parameters);
    }

    @Override
    public void setFocusArea(Rect rect, FocusCallback callback) {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // The area is in camera coordinates from -1000 to 1000, and 1000 is the highest weight
            // allowed.
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
            mCamera.setParameters(parameters);
        }
        // A running focus is cancelled first, and autofocus still runs when focus areas are
        // unsupported.
        mCamera.cancelAutoFocus();
        mCamera.autoFocus((success, camera) -> callback.onFocusResult(success));
    }

    @Override
    public void setFlashLight(boolean on) {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFlashModes() != null) {
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public void setOnSurfaceTextureListener(OnSurfaceTextureListener listener) { mOnSurfaceTextureListener = listener; }

    @Override
    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) { mOnFrameAvailableListener = listener; }
}
