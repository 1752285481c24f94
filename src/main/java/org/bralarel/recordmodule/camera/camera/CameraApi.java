/*
 * Reports whether the device has at least one camera and every camera offers better than legacy
 * Camera2 hardware support; an unreadable camera list also gives false.
 */
package org.bralarel.recordmodule.camera.camera;

import android.content.Context;
import android.hardware.camera2.*;

public class CameraApi {

    public static boolean hasCamera2(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // One legacy or unreported camera is enough to answer false.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
            }
            return ids.length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }
}
