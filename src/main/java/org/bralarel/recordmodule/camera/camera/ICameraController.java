package org.bralarel.recordmodule.camera.camera;

import android.graphics.Rect;

import org.bralarel.recordmodule.camera.listener.FocusCallback;

public interface ICameraController {

    void openCamera();

    void closeCamera();

    void switchCamera();

    void setFront(boolean front);

    boolean isFront();

    /** The camera sensor's rotation in degrees. */
    int getOrientation();

    int getPreviewWidth();

    int getPreviewHeight();

    /** 0 means no zoom; larger pinch distances zoom in, up to the camera's maximum. */
    void setZoom(float distance);

    /** rect is in the camera's focus coordinates, -1000 to 1000 on both axes. */
    void setFocusArea(Rect rect, FocusCallback callback);

    void setFlashLight(boolean on);

    void setOnSurfaceTextureListener(OnSurfaceTextureListener listener);

    void setOnFrameAvailableListener(OnFrameAvailableListener listener);
}
