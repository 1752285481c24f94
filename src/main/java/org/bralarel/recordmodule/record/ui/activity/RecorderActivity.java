/*
 * Shows the camera preview and drives segmented recording through a RecordPresenter. It renders
 * its own GLSurfaceView only on request: onFrameAvailable asks for a redraw, and onDrawFrame
 * attaches the SurfaceTexture stored by bindSurfaceTexture to this GL context when it is new,
 * draws it on screen and hands the same texture and timestamp to the presenter. Buttons and
 * touches set length, speed, audio, pause point, zoom and focus, delete, advance, switch camera
 * and toggle flash; presenter callbacks update progress, controls and dialogs, and
 * goToEditActivity returns the result path.
 */
package org.bralarel.recordmodule.record.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.opengl.*;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import es.dmoral.toasty.Toasty;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.camera.recorder.SpeedMode;
import org.bralarel.recordmodule.record.utils.renderer.*;

public class RecorderActivity extends Activity implements GLSurfaceView.Renderer {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final String[] SPEEDS = {"慢", "标准", "快"};
    public View cameraTab;
    RecordPresenter mPresenter;
    /**
     * Read on the GL thread, so volatile makes a write from another thread visible there.
     */
    volatile SurfaceTexture mSurfaceTexture;
    /**
     * The texture currently attached to this GL context; cleared when a new context is created so
     * the texture is attached again.
     */
    private SurfaceTexture mAttached;
    private final int[] mTexture = new int[1];
    private CameraDrawer mDrawer;
    private GLSurfaceView mSurfaceView;
    private ProgressBar mProgressBar;
    private View mControls;
    private Button mRecord;
    private Button mFlash;
    private SeekBar mPauseAt;
    private BasePopupView mProgressDialog;
    /**
     * Finger distance when the second finger went down; zoom is the change from it.
     */
    private float mStartSpan;
    private int mSpeed = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        // Only requests; the camera starts in onResume once both permissions are held.
        if (!hasPermissions()) ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        mPresenter = new RecordPresenter(this);
        mPresenter.setRecordSeconds(15);
        mSurfaceView = findViewById(R.id.surface_view);
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(this);
        // Frames are drawn only when onFrameAvailable requests a render.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mProgressBar = findViewById(R.id.progress);
        mControls = findViewById(R.id.controls);
        mRecord = findViewById(R.id.record);
        mFlash = findViewById(R.id.flash);
        mPauseAt = findViewById(R.id.pause_at);
        Button tab = findViewById(R.id.camera_tab);
        cameraTab = tab;
        tab.setOnClickListener(v -> {
            // Flips between 15 and 60 seconds by the current label, and any label other than the
            // 15-second one gives 15; the pause bar's maximum follows the new length.
            int seconds = tab.getText().equals("15秒") ? 60 : 15;
            tab.setText(seconds + "秒");
            mPresenter.setRecordSeconds(seconds);
            mPauseAt.setMax((int) mPresenter.getMaxDuration());
        });
        Button speed = findViewById(R.id.speed);
        speed.setOnClickListener(v -> {
            // Cycles 1, 2, 0, 1, picking SpeedMode values by the same index.
            mSpeed = (mSpeed + 1) % 3;
            speed.setText(SPEEDS[mSpeed]);
            mPresenter.setSpeedMode(SpeedMode.values()[mSpeed]);
        });
        ((CompoundButton) findViewById(R.id.audio)).setOnCheckedChangeListener((button, checked) -> mPresenter.setAudioEnable(checked));
        mRecord.setOnClickListener(v -> {
            // Hidden controls mean a take is running, so the same button stops it.
            if (mControls.getVisibility() != View.VISIBLE) {
                mPresenter.stopRecord();
                return;
            }
            if (mPauseAt.getProgress() > 0) mPresenter.setPauseDuration(mPauseAt.getProgress());
            mPresenter.startRecord();
        });
        findViewById(R.id.delete).setOnClickListener(v -> mPresenter.deleteLastVideo());
        findViewById(R.id.next).setOnClickListener(v -> {
            if (mPresenter.isEnoughTime()) {
                mPresenter.mergeAndEdit();
            } else {
                toast("视频太短");
            }
        });
        findViewById(R.id.switch_camera).setOnClickListener(v -> {
            mPresenter.switchCamera();
            // Turns the torch off on the new camera and updates the label.
            setFlash(false);
        });
        // Asks for on when the label reads off, and for off otherwise.
        mFlash.setOnClickListener(v -> setFlash(mFlash.getText().equals("闪光:关")));
        mSurfaceView.setOnTouchListener((v, event) -> {
            if (event.getPointerCount() == 2) {
                // Distance between the two fingers; fingers 900 pixels apart with a start of 0
                // give a zoom delta of 900.
                float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) mStartSpan = span;
                mPresenter.setZoom(span - mStartSpan);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Maps the touch into -900..900 with the axes turned a quarter turn, then pads by
                // 100 to stay within -1000..1000: the view centre gives Rect(-100, -100, 100,
                // 100), the top-left corner Rect(-1000, 800, -800, 1000).
                int x = (int) (event.getY() * 1800 / v.getHeight()) - 900;
                int y = 900 - (int) (event.getX() * 1800 / v.getWidth());
                mPresenter.setFocusArea(new Rect(x - 100, y - 100, x + 100, y + 100), success -> {
                });
            }
            return true;
        });
    }

    private boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED;
    }

    private void setFlash(boolean on) { mFlash.setText(mPresenter.setFlashLight(on) ? "闪光:开" : "闪光:关"); }

    @Override
    protected void onResume() {
        super.onResume();
        // Without both permissions, neither the GL surface nor the presenter resumes.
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

    public void bindSurfaceTexture(SurfaceTexture surfaceTexture) { mSurfaceTexture = surfaceTexture; }

    public void onFrameAvailable() { mSurfaceView.requestRender(); }

    public void updateTextureSize(int width, int height) {
        // Keeps the preview's aspect at full screen width: a 320-pixel screen and a 480x640
        // texture give 320*640/480 = 426.
        mSurfaceView.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels * height / width;
        mSurfaceView.requestLayout();
    }

    public void setRecordProgress(float progress) {
        // The live bar is the completed segments plus the current fraction scaled by 1000:
        // secondary 300 and progress 0.25 give 550.
        mProgressBar.setProgress(mProgressBar.getSecondaryProgress() + (int) (progress * 1000));
    }

    public void addProgressSegment(float progress) {
        mProgressBar.setSecondaryProgress(mProgressBar.getSecondaryProgress() + (int) (progress * 1000));
    }

    public void deleteProgressSegment() {
        mProgressBar.setSecondaryProgress((int) (mPresenter.getHasRecordDuration() / mPresenter.getMaxDuration() * 1000));
    }

    public void hideViews() { showControls(false); }

    public void showViews() { showControls(true); }

    private void showControls(boolean show) {
        mRecord.setText(show ? "录制" : "停止");
        // Drops the live part, so the bar shows only completed segments.
        mProgressBar.setProgress(mProgressBar.getSecondaryProgress());
        mControls.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // The length tab is shown only while no segments exist.
        cameraTab.setVisibility(mPresenter.getRecordVideoSize() == 0 ? View.VISIBLE : View.GONE);
    }

    public void showProgressDialog(String message) { mProgressDialog = new XPopup.Builder(this).asLoading().show(); }

    public void hideProgressDialog() { mProgressDialog.dismiss(); }

    public void toast(String message) { Toasty.normal(this, message).show(); }

    public void goToEditActivity(String path) {
        setResult(RESULT_OK, new Intent().putExtra("path", path));
        finish();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mDrawer = new CameraDrawer();
        mAttached = null;
        // Passes this renderer's EGL context on so a recorder context can share its textures.
        mPresenter.onBindSharedContext(EGL14.eglGetCurrentContext());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) { }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The volatile field is read once, so a rebind cannot switch textures in the middle of a
        // frame.
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture == null) return;
        if (surfaceTexture != mAttached) {
            GLES20.glGenTextures(1, mTexture, 0);
            surfaceTexture.attachToGLContext(mTexture[0]);
            mAttached = surfaceTexture;
        }
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(CameraDrawer.TRANSFORM);
        mDrawer.draw(mTexture[0], mSurfaceView.getWidth(), mSurfaceView.getHeight());
        // Passed on after the screen draw, while this GL context is still current.
        mPresenter.onRecordFrameAvailable(mTexture[0], surfaceTexture.getTimestamp());
    }
}
