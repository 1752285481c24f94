package org.bralarel.recordmodule.record.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.bralarel.recordmodule.R;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private static File video;
    private static File audio;
    private ActivityController<RecorderActivity> controller;
    private RecorderActivity activity;

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = File.createTempFile("video", ".mp4");
        audio = File.createTempFile("audio", ".m4a");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x64:duration=1", video.getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", audio.getPath());
    }

    private static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        System.arraycopy(new String[]{"ffmpeg", "-y", "-loglevel", "error"}, 0, command, 0, 4);
        System.arraycopy(args, 0, command, 4, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            info.orientation = i == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(i, info);
        }
        // The microphone gives silence at the pace of a real one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                LockSupport.parkNanos(10000000);
                return sizeInShorts;
            }
        });
        controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        activity = controller.get();
    }

    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity.mPresenter, "mCameraController"), "mCamera");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Hands the recorder camera frames at these times (ms) as the renderer would, each reported in turn. */
    private void frames(long... times) {
        for (long time : times) {
            activity.mPresenter.onRecordFrameAvailable(1, time * 1000000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Puts real media where the recorder has just written the segment's tracks. */
    private void realMedia() throws Exception {
        Object params = ReflectionHelpers.getField(activity.mPresenter, "mVideoParams");
        Files.copy(video.toPath(), new File((String) ReflectionHelpers.getField(params, "videoPath")).toPath(), StandardCopyOption.REPLACE_EXISTING);
        params = ReflectionHelpers.getField(activity.mPresenter, "mAudioParams");
        Files.copy(audio.toPath(), new File((String) ReflectionHelpers.getField(params, "audioPath")).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(50000000);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File[] segments() {
        return new File(activity.getCacheDir(), "video").listFiles();
    }

    private String result() {
        return shadowOf(activity).getResultIntent().getStringExtra("path");
    }

    /** Records a segment without sound, its frames at these times (ms). */
    private void recordSilent(long... times) {
        ((CompoundButton) view(R.id.audio)).setChecked(false);
        click(R.id.record);
        frames(times);
        click(R.id.record);
    }

    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void startOpensBackCameraAndBindsTexture() {
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = camera().getParameters().getPreviewSize();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width * size.width / size.height, view(R.id.surface_view).getLayoutParams().height);
        assertNotNull(activity.mRenderer.mSurfaceTexture);
        activity.mRenderer.onSurfaceCreated(null, null);
        activity.mRenderer.onSurfaceChanged(null, 720, 1280);
        activity.mRenderer.onDrawFrame(null);
    }

    @Test
    public void switchCameraAndFlashOnlyOnBack() {
        click(R.id.switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.flash);
        assertEquals("闪光:关", ((Button) view(R.id.flash)).getText());
        click(R.id.switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(R.id.flash);
        assertEquals("闪光:开", ((Button) view(R.id.flash)).getText());
    }

    @Test
    public void pinchZoomsAndTapFocuses() {
        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("max-zoom", 30);
        camera.setParameters(parameters);
        View preview = view(R.id.surface_view);
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 500));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 500, 300, 500));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 500, 700, 500));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 500, 1100, 500));
        assertEquals(30, camera.getParameters().getZoom());
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 300));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        AtomicReference<Boolean> focused = new AtomicReference<>();
        activity.mPresenter.setFocusArea(new Rect(-100, -100, 100, 100), focused::set);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(focused.get());
    }

    @Test
    public void pauseAndResumeReopenCameraAndDestroyReleases() {
        Camera first = camera();
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertFalse(shadowOf(camera()).isReleased());
        controller.pause().stop().destroy();
        assertNull(activity.mPresenter.getActivity());
    }

    @Test
    public void recordsSegmentWithoutAudio() {
        ((CompoundButton) view(R.id.audio)).setChecked(false);
        click(R.id.record);
        assertEquals(View.INVISIBLE, view(R.id.options).getVisibility());
        frames(0, 1500);
        assertEquals(100, ((ProgressBar) view(R.id.progress)).getProgress());
        click(R.id.record);
        assertEquals(View.VISIBLE, view(R.id.options).getVisibility());
        assertEquals(1, segments().length);
        assertEquals(100, ((ProgressBar) view(R.id.progress)).getSecondaryProgress());
    }

    @Test
    public void mergesAudioIntoSegment() throws Exception {
        click(R.id.record);
        frames(0, 1000);
        view(R.id.record).performClick();
        realMedia();
        idle();
        await(() -> activity.mPresenter.getRecordVideoSize() == 1);
        assertTrue(segments()[0].length() > video.length());
    }

    @Test
    public void stopsAtStopPointAndRemainingTimeThenHandsOn() throws Exception {
        ((SeekBar) view(R.id.pause_at)).setProgress(2000);
        click(R.id.record);
        frames(0, 1900, 2100);
        realMedia();
        idle();
        await(() -> activity.mPresenter.getRecordVideoSize() == 1);
        ((SeekBar) view(R.id.pause_at)).setProgress(0);
        click(R.id.record);
        frames(0, 12000, 13000);
        realMedia();
        idle();
        await(activity::isFinishing);
        assertTrue(new File(result()).length() > segments()[0].length());
    }

    @Test
    public void deleteLastSegmentGivesItsTimeBack() {
        recordSilent(0, 1000);
        File segment = segments()[0];
        assertEquals(View.GONE, activity.cameraTab.getVisibility());
        click(R.id.delete);
        assertFalse(segment.exists());
        assertEquals(15000000, activity.mPresenter.getRemainDuration());
        assertEquals(0, ((ProgressBar) view(R.id.progress)).getSecondaryProgress());
        assertEquals(View.VISIBLE, activity.cameraTab.getVisibility());
    }

    @Test
    public void nextNeedsThreeSecondsAndReportsFailedJoin() {
        recordSilent(0, 2000);
        click(R.id.next);
        assertEquals("视频太短", ShadowToast.getTextOfLatestToast());
        recordSilent(0, 2000);
        click(R.id.next);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("合成失败:exit"));
        assertFalse(activity.isFinishing());
        assertEquals(1, ((ViewGroup) view(android.R.id.content)).getChildCount());
    }

    @Test
    public void nextHandsOnCopyOfSingleSegment() {
        recordSilent(0, 4000);
        File segment = segments()[0];
        click(R.id.next);
        assertTrue(activity.isFinishing());
        assertNotEquals(segment.getPath(), result());
        assertTrue(new File(result()).exists());
    }

    @Test
    public void speedAndLengthChangeWhatIsRecorded() {
        click(R.id.seconds_60);
        assertEquals(60000000, activity.mPresenter.getRemainDuration());
        click(R.id.speed_fast);
        recordSilent(0, 2000);
        assertEquals(59000000, activity.mPresenter.getRemainDuration());
    }
}
