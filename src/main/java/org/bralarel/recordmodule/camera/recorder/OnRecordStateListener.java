package org.bralarel.recordmodule.camera.recorder;

public interface OnRecordStateListener {

    void onRecordStart();

    /** duration: the segment's length so far, in microseconds. */
    void onRecording(long duration);

    void onRecordFinish(RecordInfo info);
}
