/*
 * Drives segmented camera recording for RecorderActivity: it opens the camera, sizes the output
 * from the preview, passes rendered frames to HWMediaRecorder while a segment runs, and keeps a
 * list of finished segment files against a time budget in microseconds. Each finished segment is
 * moved off the shared temp path, merged with its audio through CainCommandEditor when audio is
 * on, added to the list, and subtracted from the budget. deleteLastVideo undoes the newest
 * segment, and mergeAndEdit joins all segments into one file for the edit screen. mOperateStarted
 * keeps a second segment from starting while one runs.
 */
package org.bralarel.recordmodule.record.utils.renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bralarel.recordmodule.camera.CainCommandEditor;
import org.bralarel.recordmodule.camera.camera.CameraApi;
import org.bralarel.recordmodule.camera.camera.CameraController;
import org.bralarel.recordmodule.camera.camera.ICameraController;
import org.bralarel.recordmodule.camera.camera.OnFrameAvailableListener;
import org.bralarel.recordmodule.camera.camera.OnSurfaceTextureListener;
import org.bralarel.recordmodule.camera.listener.FocusCallback;
import org.bralarel.recordmodule.camera.recorder.AudioParams;
import org.bralarel.recordmodule.camera.recorder.HWMediaRecorder;
import org.bralarel.recordmodule.camera.recorder.MediaInfo;
import org.bralarel.recordmodule.camera.recorder.MediaType;
import org.bralarel.recordmodule.camera.recorder.OnRecordStateListener;
import org.bralarel.recordmodule.camera.recorder.RecordInfo;
import org.bralarel.recordmodule.camera.recorder.SpeedMode;
import org.bralarel.recordmodule.camera.recorder.VideoParams;
import org.bralarel.recordmodule.common.uitls.utils.FileUtils;
import org.bralarel.recordmodule.record.ui.activity.RecorderActivity;
import org.bralarel.recordmodule.record.utils.ConstValues;

/**
 * Description: 录制功能代理
 */
public class RecordPresenter implements OnSurfaceTextureListener, OnFrameAvailableListener, OnRecordStateListener {

    private static final String TAG = "RecordPresenter";
    private RecorderActivity mActivity;
    private HWMediaRecorder mHWMediaRecorder;
    private final VideoParams mVideoParams;
    private final AudioParams mAudioParams;
    /**
     * Per-segment results from the recorder; with audio on, storing waits until both are set, and
     * both are cleared once the segment is handled.
     */
    private RecordInfo mAudioInfo;
    private RecordInfo mVideoInfo;
    private CainCommandEditor mCommandEditor;
    /**
     * Finished video length as a fraction of the whole budget, held until the segment is handed to
     * the activity as a progress segment.
     */
    private float mCurrentProgress;
    private final ICameraController mCameraController;
    /**
     * Set by startRecord, cleared by stopRecord and at the end of onRecordFinish; it blocks a
     * second start and gates frame forwarding.
     */
    private boolean mOperateStarted = false;
    /**
     * Microseconds; each stored segment lowers it and deleteLastVideo raises it back.
     */
    private long mRemainDuration; //剩余录制时长
    /**
     * 3 s in microseconds; isEnoughTime requires more recorded time than this.
     */
    private long mMinDuration = 3 * 1000 * 1000; //最短时长
    private long mMaxDuration; //最大时长
    /**
     * Segment length at which onRecording stops; 0 means no pause point is set.
     */
    private long mPauseDuration;

    /**
     * Stored segment files in recording order with their durations; mergeAndEdit joins them in
     * this order.
     */
    private List<MediaInfo> mVideoList = new ArrayList<>();

    public RecordPresenter(RecorderActivity activity) {
        mActivity = activity;
        mHWMediaRecorder = new HWMediaRecorder(this);
        mVideoParams = new VideoParams();
        mVideoParams.setVideoPath(getVideoTempPath(mActivity));
        mAudioParams = new AudioParams();
        mAudioParams.setAudioPath(getAudioTempPath(mActivity));
        mCommandEditor = new CainCommandEditor();
        if (CameraApi.hasCamera2(mActivity)) {
            mCameraController = new CameraController(activity);
        } else {
            mCameraController = new CameraController(activity);
        }
        // Camera frames and the prepared SurfaceTexture come back here and are passed on to the
        // activity.
        mCameraController.setOnFrameAvailableListener(this);
        mCameraController.setOnSurfaceTextureListener(this);
    }

    public void onResume() {
        openCamera();
    }

    public void onPause() {
        closeCamera();
    }

    /**
     * 暂停时长
     */
    public void setPauseDuration(float pauseDuration) {
        // Multiplies by 1000 and subtracts time already stored, giving a limit on the current
        // segment; example: 5000 with a 15 s budget and 13 s left gives 5,000,000 − 2,000,000 =
        // 3,000,000, so onRecording stops after 3 s.
        mPauseDuration = (long) (pauseDuration * 1000) - (mMaxDuration - mRemainDuration);
    }

    public void switchCamera() {
        mCameraController.switchCamera();
    }

    /**
     * Drops the activity and frees the recorder and command editor; closing the camera is left to
     * onPause.
     */
    public void release() {
        mActivity = null;
        if (mHWMediaRecorder != null) {
            mHWMediaRecorder.release();
        }
        if (mCommandEditor != null) {
            mCommandEditor.release();
            mCommandEditor = null;
        }
    }

    /**
     * Set on both parameter sets so both streams record at the same speed mode.
     */
    public void setSpeedMode(SpeedMode mode) {
        mVideoParams.setSpeedMode(mode);
        mAudioParams.setSpeedMode(mode);
    }

    public void setRecordSeconds(int seconds) {
        // The product is computed in int before widening, so seconds must stay at or below 2147;
        // example: 15 gives 15,000,000.
        mRemainDuration = seconds * 1000 * 1000;
        mMaxDuration = mRemainDuration;
        mVideoParams.setMaxDuration(mRemainDuration);
        mAudioParams.setMaxDuration(mMaxDuration);
    }

    public void setAudioEnable(boolean isEnable) {
        if (mHWMediaRecorder != null) {
            mHWMediaRecorder.setEnableAudio(isEnable);
        }
    }

    public void startRecord() {
        Log.i(TAG, "startRecord: ");
        // A second call while a segment is started is ignored.
        if (mOperateStarted) return;
        mHWMediaRecorder.startRecord(mVideoParams, mAudioParams);
        mOperateStarted = true;
    }

    public void stopRecord() {
        Log.i(TAG, "stopRecord: ");
        if (!mOperateStarted) return;
        // Zoom is reset with setZoom(0) whenever a running segment stops.
        setZoom(0);
        // Cleared before stopping so onRecordFrameAvailable stops forwarding frames at once.
        mOperateStarted = false;
        mHWMediaRecorder.stopRecord();
    }

    @Override
    public void onRecordStart() {
        Log.i(TAG, "onRecordStart: ");
        mActivity.hideViews();
    }

    @Override
    public void onRecording(long duration) {
        Log.d(TAG, String.format("onRecording: %.2f", duration / 1000000f));
        // 当前段时间进度
        float currentProgress = duration * 1f / mVideoParams.getMaxDuration();
        mActivity.setRecordProgress(currentProgress);
        // Stops once this segment passes the time left; example: with 10 s left it stops just
        // after 10,000,000.
        if (duration > mRemainDuration) {
            stopRecord();
        }
        // An optional pause point stops the segment once and then clears itself back to 0.
        if (mPauseDuration != 0) {
            if (duration > mPauseDuration) {
                stopRecord();
                mPauseDuration = 0;
            }
        }
    }

    public long getRemainDuration() {
        return mRemainDuration;
    }

    /**
     * Called once per stream of a segment; with audio on, the first arrival is only stored, and
     * the segment is handled when both are present.
     */
    @Override
    public void onRecordFinish(RecordInfo info) {
        Log.i(TAG, "onRecordFinish: ");
        // 单段录制结束
        if (info.getType() == MediaType.AUDIO) {
            mAudioInfo = info;
        } else if (info.getType() == MediaType.VIDEO) {
            mVideoInfo = info;
            // Example: a 5 s video in a 15 s budget gives 0.333.
            mCurrentProgress = (float) mVideoInfo.getDuration() / mVideoParams.getMaxDuration();
        }
        mActivity.showViews();
        // Returns until the other stream's result has arrived; mOperateStarted stays set
        // meanwhile.
        if (mHWMediaRecorder.enableAudio()) {
            if (mAudioInfo == null || null == mVideoInfo) {
                return;
            }
        }

        if (!mHWMediaRecorder.enableAudio()) {
            if (mVideoInfo != null) {
                // Without audio, the video file is moved off the shared temp path to a fresh cache
                // file and counted right away.
                String currentFile = ConstValues.getVideoCachePath(mActivity);
                FileUtils.moveFile(mVideoInfo.getFileName(), currentFile);
                mVideoList.add(new MediaInfo(currentFile, mVideoInfo.getDuration()));
                mRemainDuration -= mVideoInfo.getDuration();
                mAudioInfo = null;
                mVideoInfo = null;
                mActivity.addProgressSegment(mCurrentProgress);
                mActivity.showViews();
                mCurrentProgress = 0;
            }
        } else {
            // Video and audio are moved next to a fresh path with .mp4 and .aac suffixes and
            // merged into that path; duration and progress are copied first because the fields are
            // cleared before the merge runs.
            final String currentFile = ConstValues.getVideoCachePath(mActivity);
            final String videoFile = currentFile + ".mp4", audioFile = currentFile + ".aac";
            FileUtils.moveFile(mVideoInfo.getFileName(), videoFile);
            FileUtils.moveFile(mAudioInfo.getFileName(), audioFile);
            final long duration = mVideoInfo.getDuration();
            final float progress = mCurrentProgress;
            mCurrentProgress = 0;
            mAudioInfo = null;
            mVideoInfo = null;
            String cmd = CainCommandEditor.mergeAudioVideo(videoFile, audioFile, currentFile);
            mCommandEditor.execCommand(cmd, new CainCommandEditor.SimpleCommandCallback() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    Log.i(TAG, "mergeAudioVideo onFinish: " + currentFile);
                    FileUtils.deleteFile(videoFile);
                    FileUtils.deleteFile(audioFile);
                    // The segment counts only after the merge finishes; on error only a toast is
                    // shown, and the list and budget stay unchanged.
                    mVideoList.add(new MediaInfo(currentFile, duration));
                    mRemainDuration -= duration;
                    mActivity.addProgressSegment(progress);
                    mActivity.showViews();
                    // When the budget is used up, the segments are joined and the edit screen
                    // opens without further input.
                    if (mRemainDuration <= 0) {
                        mergeAndEdit();
                    }
                }

                @Override
                public void onError(String message) {
                    mActivity.toast("合成失败:" + message);
                }
            });
        }
        // Allows the next startRecord; with audio on, this runs before the merge callback.
        mOperateStarted = false;
    }

    /**
     * Stores the EGL context on the video params for the recorder, which receives texture ids
     * through onRecordFrameAvailable.
     */
    public void onBindSharedContext(EGLContext eglContext) {
        mVideoParams.setEglContext(eglContext);
    }

    /**
     * Frames reach the encoder only while a segment is started and the recorder reports it is
     * recording.
     */
    public void onRecordFrameAvailable(int texture, long timestamps) {
        if (mOperateStarted) {
            if (mHWMediaRecorder != null && mHWMediaRecorder.isRecording()) {
                mHWMediaRecorder.frameAvailable(texture, timestamps);
            }
        }
    }

    @Override
    public void onSurfaceTexturePrepared(SurfaceTexture surfaceTexture) {
        mActivity.bindSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mActivity.onFrameAvailable();
    }


    /**
     * Removes the newest segment, deletes its file and returns its length to the budget; once the
     * list is empty, the activity's camera tab is shown again.
     */
    public void deleteLastVideo() {
        int last = mVideoList.size() - 1;
        if (last >= 0) {
            MediaInfo info = mVideoList.get(last);
            String path = info.getFileName();
            mRemainDuration += info.getDuration();
            if (!TextUtils.isEmpty(path)) {
                FileUtils.deleteFile(path);
                mVideoList.remove(last);
            }
        }
        mActivity.deleteProgressSegment();
        mActivity.showViews();
        if (mVideoList.size() <= 0) {
            mActivity.cameraTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the external cache, or the internal cache when storage is not mounted or has no
     * external cache dir; the constructor sets this fixed path once, so every segment reuses it,
     * and onRecordFinish moves each result away.
     */
    private static String getAudioTempPath(Context context) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalCacheDir();
            if (null != dir) {
                path = dir.getAbsolutePath();
            } else {
                path = context.getCacheDir().getAbsolutePath();
            }
        } else {
            path = context.getCacheDir().getAbsolutePath();
        }
        path += File.separator + "temp.aac";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return path;
    }

    /**
     * Same lookup as for audio, with the file name temp.mp4.
     */
    private static String getVideoTempPath(Context context) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalCacheDir();
            if (null != dir) {
                path = dir.getAbsolutePath();
            } else {
                path = context.getCacheDir().getAbsolutePath();
            }
        } else {
            path = context.getCacheDir().getAbsolutePath();
        }
        path += File.separator + "temp.mp4";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return path;
    }

    public void setZoom(float distance) {
        mCameraController.setZoom(distance);
    }

    public void setFocusArea(Rect rect, FocusCallback callback) {
        mCameraController.setFocusArea(rect, callback);
    }

    private void openCamera() {
        // Each open selects the back camera.
        mCameraController.setFront(false);
        mCameraController.openCamera();
        calculateImageSize();
    }

    /**
     * For 90 or 270 degrees the preview sides are swapped; example: a 1280x720 preview at 90 gives
     * a 720x1280 video, and the activity's texture gets the same size.
     */
    private void calculateImageSize() {
        int width;
        int height;
        if (mCameraController.getOrientation() == 90 || mCameraController.getOrientation() == 270) {
            width = mCameraController.getPreviewHeight();
            height = mCameraController.getPreviewWidth();
        } else {
            width = mCameraController.getPreviewWidth();
            height = mCameraController.getPreviewHeight();
        }

        mVideoParams.setVideoSize(width, height);
        mActivity.updateTextureSize(width, height);
    }


    private void closeCamera() {
        mCameraController.closeCamera();
    }

    /**
     * With no segments nothing happens. One segment is copied to a fresh path for the edit screen.
     * More segments are joined in list order, skipping entries with no file name, while a progress
     * dialog shows.
     */
    public void mergeAndEdit() {
        if (mVideoList.size() < 1) {
            return;
        }
        if (mVideoList.size() == 1) {
            String outputFile = ConstValues.getVideoCachePath(mActivity);
            FileUtils.copyFile(mVideoList.get(0).getFileName(), outputFile);
            mActivity.goToEditActivity(outputFile);
        } else {
            mActivity.showProgressDialog("正在合成");
            List<String> videoPathList = new ArrayList<>();
            for (MediaInfo info : mVideoList) {
                if (null != info && !TextUtils.isEmpty(info.getFileName())) {
                    videoPathList.add(info.getFileName());
                }
            }
            final String finalPath = ConstValues.getVideoCachePath(mActivity);
            mCommandEditor.execCommand(CainCommandEditor.concatVideo(mActivity, videoPathList, finalPath), new CainCommandEditor.SimpleCommandCallback() {
                @Override
                public void onFinish() {
                    Log.i(TAG, "concatVideo onFinish: " + finalPath);
                    super.onFinish();
                    mActivity.hideProgressDialog();
                    mActivity.goToEditActivity(finalPath);
                }

                @Override
                public void onError(String message) {
                    super.onError(message);
                    mActivity.hideProgressDialog();
                    mActivity.toast("合成失败:" + message);
                }
            });
        }
    }

    /**
     * Flash turns on only when requested with the back camera; every other case turns it off and
     * returns false.
     */
    public boolean setFlashLight(boolean open) {
        if (open && !mCameraController.isFront()) {
            mCameraController.setFlashLight(open);
            return true;
        }
        mCameraController.setFlashLight(false);
        return false;
    }

    public boolean isFront() {
        return mCameraController.isFront();
    }

    public Activity getActivity() {
        return mActivity;
    }

    public int getRecordVideoSize() {
        return mVideoList.size();
    }

    /**
     * Budget converted from microseconds to milliseconds.
     */
    public float getMaxDuration() {
        return mMaxDuration / 1000f;
    }

    /**
     * Recorded time in milliseconds; example: 15,000,000 max with 9,000,000 left gives 6000.
     */
    public float getHasRecordDuration() {
        return (mMaxDuration - mRemainDuration) / 1000f;
    }

    /**
     * True only with at least one segment and more than 3 s recorded in total.
     */
    public boolean isEnoughTime() {
        return mVideoList.size() > 0
                && mMaxDuration - mRemainDuration > mMinDuration;
    }
}
