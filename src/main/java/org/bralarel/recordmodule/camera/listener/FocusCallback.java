/*
 * Receives whether an autofocus pass started by a focus request succeeded.
 */
package org.bralarel.recordmodule.camera.listener;

public interface FocusCallback {
    void onFocusResult(boolean success);
}
