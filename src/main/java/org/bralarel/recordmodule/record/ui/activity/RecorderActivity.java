package org.bralarel.recordmodule.record.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import es.dmoral.toasty.Toasty;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.camera.recorder.SpeedMode;
import org.bralarel.recordmodule.record.utils.renderer.CameraDrawer;
import org.bralarel.recordmodule.record.utils.renderer.RecordPresenter;

/**
 * The recording screen. The host starts it for a result: the finished video's path, extra "path".
 */
public class RecorderActivity extends Activity {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * The record-length choice, hidden once a segment exists.
     */
    public View cameraTab;
    RecordPresenter mPresenter;
    final CameraRenderer mRenderer = new CameraRenderer();
    private GLSurfaceView mSurfaceView;
    private ProgressBar mProgressBar;
    private final List<Float> mSegments = new ArrayList<>();
    private View mOptions;
    private View mDelete;
    private View mNext;
    private Button mRecord;
    private Button mFlash;
    private SeekBar mPauseAt;
    private boolean mRecording;
    private boolean mFlashOn;
    private BasePopupView mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
        mPresenter = new RecordPresenter(this);
        mPresenter.setRecordSeconds(15);
        mSurfaceView = findViewById(R.id.surface_view);
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(mRenderer);
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mProgressBar = findViewById(R.id.progress);
        mOptions = findViewById(R.id.options);
        mDelete = findViewById(R.id.delete);
        mNext = findViewById(R.id.next);
        mRecord = findViewById(R.id.record);
        mFlash = findViewById(R.id.flash);
        mPauseAt = findViewById(R.id.pause_at);
        mPauseAt.setMax((int) mPresenter.getMaxDuration());
        cameraTab = findViewById(R.id.camera_tab);
        ((RadioGroup) cameraTab).setOnCheckedChangeListener((group, id) -> {
            mPresenter.setRecordSeconds(id == R.id.seconds_60 ? 60 : 15);
            mPauseAt.setMax((int) mPresenter.getMaxDuration());
        });
        ((RadioGroup) findViewById(R.id.speed)).setOnCheckedChangeListener((group, id) -> mPresenter.setSpeedMode(
                id == R.id.speed_slow ? SpeedMode.SLOW : id == R.id.speed_fast ? SpeedMode.FAST : SpeedMode.NORMAL));
        ((CompoundButton) findViewById(R.id.audio)).setOnCheckedChangeListener((button, checked) -> mPresenter.setAudioEnable(checked));
        mRecord.setOnClickListener(v -> {
            if (mRecording) {
                mPresenter.stopRecord();
            } else {
                if (mPauseAt.getProgress() > 0) {
                    mPresenter.setPauseDuration(mPauseAt.getProgress());
                }
                mPresenter.startRecord();
            }
        });
        mDelete.setOnClickListener(v -> mPresenter.deleteLastVideo());
        mNext.setOnClickListener(v -> {
            if (mPresenter.isEnoughTime()) {
                mPresenter.mergeAndEdit();
            } else {
                toast("视频太短");
            }
        });
        findViewById(R.id.switch_camera).setOnClickListener(v -> {
            mPresenter.switchCamera();
            setFlash(false);
        });
        mFlash.setOnClickListener(v -> setFlash(!mFlashOn));
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float mStartSpan;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mStartSpan = detector.getCurrentSpan();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mPresenter.setZoom(detector.getCurrentSpan() - mStartSpan);
                return true;
            }
        });
        GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The sensor lies 90 degrees to the portrait screen: the screen's y runs along the
                // camera's x, and its x against the camera's y, both mapped to -1000..1000.
                int x = (int) (e.getY() / mSurfaceView.getHeight() * 2000 - 1000);
                int y = (int) (1000 - e.getX() / mSurfaceView.getWidth() * 2000);
                mPresenter.setFocusArea(new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000),
                        Math.min(x + 100, 1000), Math.min(y + 100, 1000)), success -> {
                });
                return true;
            }
        });
        mSurfaceView.setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()) {
                tapDetector.onTouchEvent(event);
            }
            return true;
        });
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void setFlash(boolean on) {
        mFlashOn = mPresenter.setFlashLight(on);
        mFlash.setText(mFlashOn ? "闪光:开" : "闪光:关");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasPermissions()) {
            mSurfaceView.onResume();
            mPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSurfaceView.onPause();
        mPresenter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.release();
    }

    public void bindSurfaceTexture(SurfaceTexture surfaceTexture) {
        mRenderer.mSurfaceTexture = surfaceTexture;
    }

    public void onFrameAvailable() {
        mSurfaceView.requestRender();
    }

    /**
     * Sizes the preview to the camera's aspect across the screen's width.
     */
    public void updateTextureSize(int width, int height) {
        runOnUiThread(() -> {
            ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
            params.height = getResources().getDisplayMetrics().widthPixels * height / width;
            mSurfaceView.setLayoutParams(params);
        });
    }

    /**
     * progress: the current segment's share of the record length, shown after the segments.
     */
    public void setRecordProgress(float progress) {
        runOnUiThread(() -> showProgress(progress));
    }

    public void addProgressSegment(float progress) {
        runOnUiThread(() -> {
            mSegments.add(progress);
            showProgress(0);
        });
    }

    public void deleteProgressSegment() {
        runOnUiThread(() -> {
            if (!mSegments.isEmpty()) {
                mSegments.remove(mSegments.size() - 1);
            }
            showProgress(0);
        });
    }

    private void showProgress(float current) {
        float recorded = 0;
        for (float segment : mSegments) {
            recorded += segment;
        }
        mProgressBar.setSecondaryProgress((int) (recorded * 1000));
        mProgressBar.setProgress((int) ((recorded + current) * 1000));
    }

    public void hideViews() {
        runOnUiThread(() -> showControls(false));
    }

    public void showViews() {
        runOnUiThread(() -> showControls(true));
    }

    private void showControls(boolean show) {
        mRecording = !show;
        mRecord.setText(show ? "录制" : "停止");
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        mOptions.setVisibility(visibility);
        mDelete.setVisibility(visibility);
        mNext.setVisibility(visibility);
        cameraTab.setVisibility(show && mPresenter.getRecordVideoSize() == 0 ? View.VISIBLE : View.GONE);
    }

    public void showProgressDialog(String message) {
        runOnUiThread(() -> mProgressDialog = new XPopup.Builder(this).asLoading(message).show());
    }

    public void hideProgressDialog() {
        runOnUiThread(() -> mProgressDialog.dismiss());
    }

    public void toast(String message) {
        runOnUiThread(() -> Toasty.normal(this, message).show());
    }

    /**
     * Hands the finished video back to the host.
     */
    public void goToEditActivity(String path) {
        runOnUiThread(() -> {
            setResult(RESULT_OK, new Intent().putExtra("path", path));
            finish();
        });
    }

    /**
     * Draws the camera frames on the GL thread and hands each to the presenter for recording.
     */
    class CameraRenderer implements GLSurfaceView.Renderer {
        volatile SurfaceTexture mSurfaceTexture;
        private SurfaceTexture mAttached;
        private final int[] mTexture = new int[1];
        private CameraDrawer mDrawer;
        private int mWidth;
        private int mHeight;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glGenTextures(1, mTexture, 0);
            mDrawer = new CameraDrawer();
            mAttached = null;
            mPresenter.onBindSharedContext(EGL14.eglGetCurrentContext());
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            SurfaceTexture surfaceTexture = mSurfaceTexture;
            if (surfaceTexture == null) {
                return;
            }
            if (surfaceTexture != mAttached) {
                if (mAttached != null) {
                    mAttached.detachFromGLContext();
                }
                surfaceTexture.attachToGLContext(mTexture[0]);
                mAttached = surfaceTexture;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(CameraDrawer.TRANSFORM);
            mDrawer.draw(mTexture[0], mWidth, mHeight);
            mPresenter.onRecordFrameAvailable(mTexture[0], surfaceTexture.getTimestamp());
        }
    }
}
