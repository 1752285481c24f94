package org.bralarel.recordmodule.camera.recorder;

import static android.media.MediaCodec.*;
import static android.media.MediaFormat.*;
import static android.opengl.EGL14.*;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.bralarel.recordmodule.record.utils.renderer.CameraDrawer;

/**
 * Frames are drawn into an H.264 encoder's input surface on the renderer's GL thread, the
 * microphone goes to AAC on a thread of its own, each into an MP4 file. Listener calls come on
 * the main thread.
 */
public class HWMediaRecorder {
    private static final int SAMPLE_RATE = 44100;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final OnRecordStateListener mListener;
    private boolean mEnableAudio = true;
    private volatile boolean mRecording;
    private VideoParams mVideoParams;
    private AudioParams mAudioParams;
    private Encoder mVideoEncoder;
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLSurface mSurface;
    private CameraDrawer mDrawer;
    private long mFirstTimestamp;
    private long mDuration;
    private long mAudioDuration;
    private Thread mAudioThread;

    public HWMediaRecorder(OnRecordStateListener listener) {
        mListener = listener;
    }

    public synchronized void startRecord(VideoParams videoParams, AudioParams audioParams) {
        mVideoParams = videoParams;
        mAudioParams = audioParams;
        mDuration = 0;
        mRecording = true;
        if (mEnableAudio) {
            mAudioThread = new Thread(this::recordAudio);
            mAudioThread.start();
        }
        mHandler.post(mListener::onRecordStart);
    }

    public synchronized void frameAvailable(int texture, long timestamp) {
        if (!mRecording) return;
        EGLSurface draw = eglGetCurrentSurface(EGL_DRAW);
        EGLSurface read = eglGetCurrentSurface(EGL_READ);
        EGLContext context = eglGetCurrentContext();
        if (mVideoEncoder == null) {
            MediaFormat format = createVideoFormat(MIMETYPE_VIDEO_AVC, mVideoParams.width, mVideoParams.height);
            format.setInteger(KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(KEY_BIT_RATE, mVideoParams.width * mVideoParams.height * 4);
            format.setInteger(KEY_FRAME_RATE, 30);
            format.setInteger(KEY_I_FRAME_INTERVAL, 1);
            mVideoEncoder = new Encoder(format, mVideoParams.videoPath);
            Object surface = mVideoEncoder.codec.createInputSurface();
            mVideoEncoder.codec.start();
            mDisplay = eglGetDisplay(EGL_DEFAULT_DISPLAY);
            EGLConfig[] config = new EGLConfig[1];
            eglChooseConfig(mDisplay, new int[]{EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_RENDERABLE_TYPE,
                    EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL_NONE}, 0, config, 0, 1, new int[1], 0);
            mContext = eglCreateContext(mDisplay, config[0], mVideoParams.eglContext, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}, 0);
            mSurface = eglCreateWindowSurface(mDisplay, config[0], surface, new int[]{EGL_NONE}, 0);
            eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
            mDrawer = new CameraDrawer();
            mFirstTimestamp = timestamp;
        }
        eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
        mDrawer.draw(texture, mVideoParams.width, mVideoParams.height);
        long pts = (long) ((timestamp - mFirstTimestamp) / mVideoParams.speedMode.getSpeed());
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, pts);
        eglSwapBuffers(mDisplay, mSurface);
        eglMakeCurrent(mDisplay, draw, read, context);
        mVideoEncoder.drain(false);
        long duration = mDuration = pts / 1000;
        mHandler.post(() -> mListener.onRecording(duration));
    }

    public synchronized void stopRecord() {
        if (!mRecording) return;
        mRecording = false;
        if (mVideoEncoder != null) {
            mVideoEncoder.codec.signalEndOfInputStream();
            mVideoEncoder.finish();
            mVideoEncoder = null;
            eglDestroySurface(mDisplay, mSurface);
            eglDestroyContext(mDisplay, mContext);
        }
        RecordInfo video = new RecordInfo(mVideoParams.videoPath, mDuration, MediaType.VIDEO);
        mHandler.post(() -> mListener.onRecordFinish(video));
        if (mEnableAudio) {
            try {
                mAudioThread.join();
            } catch (InterruptedException ignored) {
            }
            RecordInfo audio = new RecordInfo(mAudioParams.audioPath, mAudioDuration, MediaType.AUDIO);
            mHandler.post(() -> mListener.onRecordFinish(audio));
        }
    }

    public boolean isRecording() {
        return mRecording;
    }

    public boolean enableAudio() {
        return mEnableAudio;
    }

    public void setEnableAudio(boolean enableAudio) {
        mEnableAudio = enableAudio;
    }

    public void release() {
        stopRecord();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void recordAudio() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 8192);
        MediaFormat format = createAudioFormat(MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(KEY_BIT_RATE, 64000);
        Encoder encoder = new Encoder(format, mAudioParams.audioPath);
        encoder.codec.start();
        record.startRecording();
        float speed = mAudioParams.speedMode.getSpeed();
        short[] input = new short[2048];
        long samples = 0;
        for (boolean end = false; !end; encoder.drain(false)) {
            end = !mRecording;
            int index = encoder.codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ShortBuffer pcm = encoder.codec.getInputBuffer(index).order(ByteOrder.nativeOrder()).asShortBuffer();
                int count = end ? 0 : (int) (record.read(input, 0, (int) Math.min(input.length, pcm.capacity() * speed)) / speed);
                for (int i = 0; i < count; i++) pcm.put(input[(int) (i * speed)]);
                encoder.codec.queueInputBuffer(index, 0, count * 2, samples * 1000000 / SAMPLE_RATE,
                        end ? BUFFER_FLAG_END_OF_STREAM : 0);
                samples += count;
            }
        }
        record.release();
        encoder.finish();
        mAudioDuration = samples * 1000000 / SAMPLE_RATE;
    }

    private static class Encoder {
        final MediaCodec codec;
        final MediaMuxer muxer;
        final BufferInfo info = new BufferInfo();
        int track = -1;

        Encoder(MediaFormat format, String path) {
            try {
                codec = createEncoderByType(format.getString(KEY_MIME));
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            codec.configure(format, null, null, CONFIGURE_FLAG_ENCODE);
        }

        void drain(boolean end) {
            for (int idle = 0; idle < 100; ) {
                int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
                if (index == INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    if ((info.flags & BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & BUFFER_FLAG_END_OF_STREAM) != 0) return;
                } else if (end) {
                    idle++;
                } else {
                    return;
                }
            }
        }

        void finish() {
            drain(true);
            codec.release();
            if (track >= 0) muxer.stop();
            muxer.release();
        }
    }
}
