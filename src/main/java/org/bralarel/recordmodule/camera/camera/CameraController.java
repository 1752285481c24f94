package org.bralarel.recordmodule.camera.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.bralarel.recordmodule.camera.listener.FocusCallback;

/**
 * Camera on android.hardware.Camera. Each opening hands a new SurfaceTexture, detached from any GL
 * context, to the OnSurfaceTextureListener, whose renderer attaches it to its own context.
 */
public class CameraController implements ICameraController, SurfaceTexture.OnFrameAvailableListener {
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;
    private final Activity mActivity;
    private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
    private Camera mCamera;
    private boolean mFront;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private OnSurfaceTextureListener mOnSurfaceTextureListener;
    private OnFrameAvailableListener mOnFrameAvailableListener;

    public CameraController(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void openCamera() {
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, mInfo);
            if ((mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == mFront) {
                id = i;
                break;
            }
        }
        Camera.getCameraInfo(id, mInfo);
        mCamera = Camera.open(id);
        Camera.Parameters parameters = mCamera.getParameters();
        // The supported preview size closest in area to 1280x720.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size size = sizes.get(0);
        for (Camera.Size s : sizes) {
            if (Math.abs(s.width * s.height - PREVIEW_WIDTH * PREVIEW_HEIGHT) < Math.abs(size.width * size.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
                size = s;
            }
        }
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mCamera.setParameters(parameters);
        int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        mCamera.setDisplayOrientation(mFront ? (360 - (mInfo.orientation + degrees) % 360) % 360
                : (mInfo.orientation - degrees + 360) % 360);
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.detachFromGLContext();
        surfaceTexture.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mCamera.startPreview();
        mOnSurfaceTextureListener.onSurfaceTexturePrepared(surfaceTexture);
    }

    /**
     * The SurfaceTexture is left to the renderer, which may still be drawing it; a new one comes
     * with the next opening.
     */
    @Override
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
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
    public void setFront(boolean front) {
        mFront = front;
    }

    @Override
    public boolean isFront() {
        return mFront;
    }

    @Override
    public int getOrientation() {
        return mInfo.orientation;
    }

    @Override
    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    @Override
    public void setZoom(float distance) {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), (int) (distance / 10))));
        mCamera.setParameters(parameters);
    }

    @Override
    public void setFocusArea(Rect rect, FocusCallback callback) {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        }
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setParameters(parameters);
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
    public void setOnSurfaceTextureListener(OnSurfaceTextureListener listener) {
        mOnSurfaceTextureListener = listener;
    }

    @Override
    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        mOnFrameAvailableListener = listener;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mOnFrameAvailableListener.onFrameAvailable(surfaceTexture);
    }
}
