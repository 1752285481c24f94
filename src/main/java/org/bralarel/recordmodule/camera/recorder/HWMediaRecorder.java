package org.bralarel.recordmodule.camera.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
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
 * Records a segment with the hardware encoders: the camera texture is drawn into an H.264
 * encoder's input surface on the renderer's GL thread, and the microphone is encoded to AAC on a
 * thread of its own. Each track is written to its own MP4 file. The listener is called on the
 * main thread.
 */
public class HWMediaRecorder {
    private static final int SAMPLE_RATE = 44100;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final OnRecordStateListener mListener;
    private boolean mEnableAudio = true;
    private volatile boolean mRecording;
    private VideoParams mVideoParams;
    private AudioParams mAudioParams;
    private Encoder mVideoEncoder;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private CameraDrawer mDrawer;
    private long mFirstTimestamp;
    private long mVideoDuration;
    private long mAudioDuration;
    private Thread mAudioThread;

    public HWMediaRecorder(OnRecordStateListener listener) {
        mListener = listener;
    }

    public synchronized void startRecord(VideoParams videoParams, AudioParams audioParams) {
        mVideoParams = videoParams;
        mAudioParams = audioParams;
        mFirstTimestamp = -1;
        mVideoDuration = 0;
        mRecording = true;
        if (mEnableAudio) {
            mAudioThread = new Thread(this::recordAudio, "AudioRecorder");
            mAudioThread.start();
        }
        mMainHandler.post(mListener::onRecordStart);
    }

    /**
     * Called on the renderer's GL thread for each camera frame; timestamp in nanoseconds.
     */
    public synchronized void frameAvailable(int texture, long timestamp) {
        if (!mRecording) {
            return;
        }
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        if (mVideoEncoder == null) {
            startVideo();
            mFirstTimestamp = timestamp;
        }
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        if (mDrawer == null) {
            mDrawer = new CameraDrawer();
        }
        mDrawer.draw(texture, mVideoParams.getVideoWidth(), mVideoParams.getVideoHeight());
        long pts = (long) ((timestamp - mFirstTimestamp) / mVideoParams.getSpeedMode().getSpeed());
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, pts);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        EGL14.eglMakeCurrent(display, draw, read, context);
        mVideoEncoder.drain(false);
        long duration = mVideoDuration = pts / 1000;
        mMainHandler.post(() -> mListener.onRecording(duration));
    }

    public synchronized void stopRecord() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mAudioThread = null;
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.codec.signalEndOfInputStream();
            mVideoEncoder.finish();
            mVideoEncoder = null;
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mDrawer = null;
        }
        RecordInfo video = new RecordInfo(mVideoParams.getVideoPath(), mVideoDuration, MediaType.VIDEO);
        mMainHandler.post(() -> mListener.onRecordFinish(video));
        if (mEnableAudio) {
            RecordInfo audio = new RecordInfo(mAudioParams.getAudioPath(), mAudioDuration, MediaType.AUDIO);
            mMainHandler.post(() -> mListener.onRecordFinish(audio));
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

    /**
     * Stops a segment still recording, without reporting it.
     */
    public void release() {
        stopRecord();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private void startVideo() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                mVideoParams.getVideoWidth(), mVideoParams.getVideoHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoParams.getVideoWidth() * mVideoParams.getVideoHeight() * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mVideoEncoder = new Encoder(format, mVideoParams.getVideoPath());
        Object surface = mVideoEncoder.codec.createInputSurface();
        mVideoEncoder.codec.start();
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig[] configs = new EGLConfig[1];
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGL14.eglChooseConfig(mEglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], mVideoParams.getEglContext(),
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    /**
     * Records the microphone until the segment stops. The speed factor resamples the sound, so
     * fast makes it shorter and higher.
     */
    private void recordAudio() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 8192);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        Encoder encoder = new Encoder(format, mAudioParams.getAudioPath());
        encoder.codec.start();
        audioRecord.startRecording();
        float speed = mAudioParams.getSpeedMode().getSpeed();
        short[] input = new short[2048];
        long samples = 0;
        for (boolean end = false; !end; ) {
            end = !mRecording;
            int index = encoder.codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ShortBuffer pcm = encoder.codec.getInputBuffer(index).order(ByteOrder.nativeOrder()).asShortBuffer();
                int read = end ? 0 : audioRecord.read(input, 0, (int) Math.min(input.length, pcm.capacity() * speed));
                int count = (int) (Math.max(read, 0) / speed);
                for (int i = 0; i < count; i++) {
                    pcm.put(input[(int) (i * speed)]);
                }
                encoder.codec.queueInputBuffer(index, 0, count * 2, samples * 1000000 / SAMPLE_RATE,
                        end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                samples += count;
            }
            encoder.drain(false);
        }
        audioRecord.stop();
        audioRecord.release();
        encoder.finish();
        mAudioDuration = samples * 1000000 / SAMPLE_RATE;
    }

    /**
     * An encoder whose output goes into an MP4 file of its own.
     */
    private static class Encoder {
        final MediaCodec codec;
        final MediaMuxer muxer;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;

        Encoder(MediaFormat format, String path) {
            try {
                codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Writes what the encoder has ready; at the end, waits for the end of the stream, giving up
         * after a second without output.
         */
        void drain(boolean end) {
            for (int idle = 0; idle < 100; ) {
                int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else if (end) {
                    idle++;
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                }
            }
        }

        void finish() {
            drain(true);
            codec.stop();
            codec.release();
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }
}
