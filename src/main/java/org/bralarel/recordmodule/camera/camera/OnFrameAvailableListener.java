/*
 * Told each time the camera preview SurfaceTexture receives a new frame.
 */
package org.bralarel.recordmodule.camera.camera;

import android.graphics.SurfaceTexture;

public interface OnFrameAvailableListener {
    void onFrameAvailable(SurfaceTexture surfaceTexture);
}
