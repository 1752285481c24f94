/*
 * Records one take as separate MP4 video and audio files. startRecord starts the microphone
 * recorder at once when audio is enabled; the video MediaRecorder, an EGL context sharing the
 * caller's and a window surface on the encoder input are created on the first frameAvailable,
 * which draws each frame there and then restores the caller's EGL state. stopRecord stops both,
 * produces the final audio file and reports each file to the listener on the main thread. The
 * recording methods are synchronized, so frames never overlap a start or stop.
 */
package org.bralarel.recordmodule.camera.recorder;

import static android.opengl.EGL14.*;

import android.media.MediaRecorder;
import android.opengl.*;
import android.os.*;

import java.io.*;

import org.ffmpeg.FFmpeg;
import org.bralarel.recordmodule.record.utils.renderer.CameraDrawer;

public class HWMediaRecorder {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final OnRecordStateListener mListener;
    private boolean mEnableAudio = true;
    private volatile boolean mRecording;
    private VideoParams mVideoParams;
    private AudioParams mAudioParams;
    private MediaRecorder mVideoRecorder;
    private MediaRecorder mAudioRecorder;
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLSurface mSurface;
    private CameraDrawer mDrawer;
    private long mFirstTimestamp;
    private long mDuration;

    public HWMediaRecorder(OnRecordStateListener listener) { mListener = listener; }

    public synchronized void startRecord(VideoParams videoParams, AudioParams audioParams) {
        mVideoParams = videoParams;
        mAudioParams = audioParams;
        mDuration = 0;
        mRecording = true;
        if (mEnableAudio) {
            mAudioRecorder = new MediaRecorder();
            mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mAudioRecorder.setAudioSamplingRate(44100);
            // Audio goes to a temporary ".m4a" file, which stopRecord renames or resamples into
            // audioPath.
            start(mAudioRecorder, audioParams.audioPath + ".m4a");
        }
        mHandler.post(mListener::onRecordStart);
    }

    /**
     * MediaRecorder needs the output file set before prepare, and prepare before start.
     */
    private static void start(MediaRecorder recorder, String path) {
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        recorder.start();
    }

    public synchronized void frameAvailable(int texture, long timestamp) {
        if (!mRecording) return;
        EGLSurface surface = eglGetCurrentSurface(EGL_DRAW);
        EGLContext context = eglGetCurrentContext();
        if (mVideoRecorder == null) {
            mVideoRecorder = new MediaRecorder();
            mVideoRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mVideoRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mVideoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mVideoRecorder.setVideoSize(mVideoParams.width, mVideoParams.height);
            // Four bits per pixel per second: 720x1280 gives 3,686,400 bit/s.
            mVideoRecorder.setVideoEncodingBitRate(mVideoParams.width * mVideoParams.height * 4);
            start(mVideoRecorder, mVideoParams.videoPath);
            mDisplay = eglGetDisplay(EGL_DEFAULT_DISPLAY);
            EGLConfig[] config = new EGLConfig[1];
            // The recordable attribute lets the window surface feed a video encoder.
            eglChooseConfig(mDisplay, new int[]{EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_RENDERABLE_TYPE,
                    EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL_NONE}, 0, config, 0, 1, new int[1], 0);
            // Shared with the caller's context so the camera texture name is valid in this
            // context.
            mContext = eglCreateContext(mDisplay, config[0], mVideoParams.eglContext, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}, 0);
            mSurface = eglCreateWindowSurface(mDisplay, config[0], mVideoRecorder.getSurface(), new int[]{EGL_NONE}, 0);
            mFirstTimestamp = timestamp;
        }
        eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
        // Built on the first frame with the recorder context current, so its program lives in that
        // context.
        if (timestamp == mFirstTimestamp) mDrawer = new CameraDrawer();
        mDrawer.draw(texture, mVideoParams.width, mVideoParams.height);
        // Elapsed nanoseconds divided by speed: 4 s of frames at FAST (2) give 2 s, at SLOW (0.5)
        // give 8 s.
        long pts = (long) ((timestamp - mFirstTimestamp) / mVideoParams.speedMode.getSpeed());
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, pts);
        eglSwapBuffers(mDisplay, mSurface);
        eglMakeCurrent(mDisplay, surface, surface, context);
        // Stored in microseconds: a pts of 1,500,000,000 ns gives 1,500,000.
        long duration = mDuration = pts / 1000;
        mHandler.post(() -> mListener.onRecording(duration));
    }

    public synchronized void stopRecord() {
        if (!mRecording) return;
        mRecording = false;
        // Null when no frame arrived; the video is then reported with the duration of 0 set by
        // startRecord.
        if (mVideoRecorder != null) {
            mVideoRecorder.stop();
            mVideoRecorder.release();
            mVideoRecorder = null;
            eglDestroySurface(mDisplay, mSurface);
            eglDestroyContext(mDisplay, mContext);
        }
        RecordInfo video = new RecordInfo(mVideoParams.videoPath, mDuration, MediaType.VIDEO);
        mHandler.post(() -> mListener.onRecordFinish(video));
        if (mEnableAudio) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            float speed = mAudioParams.speedMode.getSpeed();
            String path = mAudioParams.audioPath;
            // Normal speed only needs a rename; otherwise asetrate relabels the 44100 Hz samples
            // as 44100 times speed, so FAST (88200) plays twice as fast, and aresample converts
            // back to 44100. ffmpeg runs synchronously on this thread.
            if (speed == 1) {
                new File(path + ".m4a").renameTo(new File(path));
            } else {
                FFmpeg.execute(("ffmpeg -y -i " + path + ".m4a -af asetrate=" + (int) (44100 * speed)
                        + ",aresample=44100 -f mp4 " + path).split(" "));
            }
            RecordInfo audio = new RecordInfo(path, mDuration, MediaType.AUDIO);
            mHandler.post(() -> mListener.onRecordFinish(audio));
        }
    }

    public boolean isRecording() { return mRecording; }

    public boolean enableAudio() { return mEnableAudio; }

    public void setEnableAudio(boolean enableAudio) { mEnableAudio = enableAudio; }

    public void release() {
        // Removing every pending callback also drops the finish reports that stopRecord has just
        // posted.
        stopRecord();
        mHandler.removeCallbacksAndMessages(null);
    }
}
