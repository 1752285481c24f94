/*
 * Camera operations the recorder needs: open, close and switch, facing, preview size and
 * orientation, zoom, tap-to-focus, torch, and listeners for the preview SurfaceTexture and its
 * frames.
 */
package org.bralarel.recordmodule.camera.camera;

import android.graphics.Rect;

import org.bralarel.recordmodule.camera.listener.FocusCallback;

public interface ICameraController {

    void openCamera();
    void closeCamera();
    void switchCamera();
    void setFront(boolean front);
    boolean isFront();
    int getOrientation();
    int getPreviewWidth();
    int getPreviewHeight();
    void setZoom(float distance);
    void setFocusArea(Rect rect, FocusCallback callback);
    void setFlashLight(boolean on);
    void setOnSurfaceTextureListener(OnSurfaceTextureListener listener);
    void setOnFrameAvailableListener(OnFrameAvailableListener listener);
}
