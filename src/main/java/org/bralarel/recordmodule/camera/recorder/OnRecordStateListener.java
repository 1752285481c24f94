/*
 * Recording lifecycle events; HWMediaRecorder posts each one on the main thread.
 */
package org.bralarel.recordmodule.camera.recorder;

public interface OnRecordStateListener {

    void onRecordStart();

    void onRecording(long duration);

    void onRecordFinish(RecordInfo info);
}
