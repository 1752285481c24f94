/*
 * Receives the preview SurfaceTexture once the camera has started previewing.
 */
package org.bralarel.recordmodule.camera.camera;

import android.graphics.SurfaceTexture;

public interface OnSurfaceTextureListener {
    void onSurfaceTexturePrepared(SurfaceTexture surfaceTexture);
}
