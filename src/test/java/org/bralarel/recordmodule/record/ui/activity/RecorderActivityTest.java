package org.bralarel.recordmodule.record.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.lxj.xpopup.XPopup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.record.bean.MusicBean;
import org.bralarel.recordmodule.record.ui.view.MusicPopup;
import org.bralarel.recordmodule.record.utils.ConstValues;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The module as a host runs it. The test stands in for the GPU, handing the recorder frames, and
 * writes real media where the recorder's files, not media here, would be.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private static IBinder downloads;
    private final ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class);
    private final RecorderActivity activity = controller.get();
    private final List<Object[]> picks = new ArrayList<>();
    private MusicPopup popup;

    @Before
    public void setUp() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller.setup();
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(20000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T field(String... names) {
        Object value = activity.mPresenter;
        for (String name : names) {
            value = ReflectionHelpers.getField(value, name);
        }
        return (T) value;
    }

    private File[] segments() {
        return new File(activity.getCacheDir(), "video").listFiles();
    }

    /** Records a segment with frames at these times (ms), each reported before the next. */
    private void record(boolean audio, long... frames) throws Exception {
        this.<CompoundButton>view(R.id.audio).setChecked(audio);
        click(R.id.record);
        for (long time : frames) {
            activity.mPresenter.onRecordFrameAvailable(1, time * 1000000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=1", "-f", "lavfi",
                "-i", "sine=d=1", "-map", "0", "-f", "mp4", field("mVideoParams", "videoPath"), "-map", "1", "-f", "mp4",
                field("mAudioParams", "audioPath")).start().waitFor());
        view(R.id.record).performClick();
        await(() -> view(R.id.controls).getVisibility() == View.VISIBLE);
    }

    private void touch(int action, float... x) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x[i];
        }
        view(R.id.surface_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.length, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void startsWithBackCameraSwitchesAndFollowsLifecycle() {
        Camera.Size size = this.<Camera>field("mCameraController", "mCamera").getParameters().getPreviewSize();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * size.width / size.height,
                view(R.id.surface_view).getLayoutParams().height);
        activity.onSurfaceCreated(null, null);
        activity.onDrawFrame(null);
        assertNotNull(activity.mSurfaceTexture);
        click(R.id.switch_camera);
        click(R.id.flash);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("闪光:关", this.<TextView>view(R.id.flash).getText());
        click(R.id.switch_camera);
        click(R.id.flash);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("闪光:开", this.<TextView>view(R.id.flash).getText());
        Camera camera = field("mCameraController", "mCamera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertFalse(shadowOf(this.<Camera>field("mCameraController", "mCamera")).isReleased());
        controller.pause().stop().destroy();
        assertNull(activity.mPresenter.getActivity());
    }

    @Test
    public void pinchZoomsUpToMaximumAndTapFocuses() {
        Camera camera = field("mCameraController", "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("max-zoom", 30);
        camera.setParameters(parameters);
        touch(MotionEvent.ACTION_POINTER_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 400);
        assertEquals(10, camera.getParameters().getZoom());
        touch(MotionEvent.ACTION_MOVE, 100, 900);
        assertEquals(30, camera.getParameters().getZoom());
        touch(MotionEvent.ACTION_UP, 200);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        AtomicBoolean focused = new AtomicBoolean();
        activity.mPresenter.setFocusArea(new Rect(), focused::set);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(focused.get());
    }

    @Test
    public void recordsSegmentWithoutAudioAndDeletesIt() throws Exception {
        ProgressBar progress = view(R.id.progress);
        record(false, 0, 1500);
        assertEquals(100, progress.getSecondaryProgress());
        assertEquals(View.GONE, activity.cameraTab.getVisibility());
        File segment = segments()[0];
        click(R.id.delete);
        assertFalse(segment.exists());
        assertEquals(15000000, activity.mPresenter.getRemainDuration());
        assertEquals(0, progress.getSecondaryProgress());
        assertEquals(View.VISIBLE, activity.cameraTab.getVisibility());
    }

    @Test
    public void mergesAudioStopsByItselfAndJoinsWhenTimeIsUp() throws Exception {
        this.<SeekBar>view(R.id.pause_at).setProgress(2000);
        record(true, 0, 1900, 2100);
        await(() -> segments().length == 1);
        long merged = segments()[0].length();
        this.<SeekBar>view(R.id.pause_at).setProgress(0);
        record(true, 0, 13000);
        await(activity::isFinishing);
        assertTrue(new File(shadowOf(activity).getResultIntent().getStringExtra("path")).length() > merged * 3 / 2);
    }

    @Test
    public void nextNeedsThreeSecondsAndReportsFailedJoin() throws Exception {
        record(false, 0, 2000);
        click(R.id.next);
        assertEquals("视频太短", ShadowToast.getTextOfLatestToast());
        record(false, 0, 2000);
        for (File segment : segments()) {
            segment.delete();
        }
        click(R.id.next);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("合成失败:exit"));
        assertEquals(1, this.<ViewGroup>view(android.R.id.content).getChildCount());
    }

    @Test
    public void speedAndLengthShapeSegmentHandedOnAlone() throws Exception {
        click(R.id.seconds_60);
        click(R.id.speed_fast);
        record(false, 0, 8000);
        assertEquals(56000000, activity.mPresenter.getRemainDuration());
        File segment = segments()[0];
        click(R.id.next);
        String path = shadowOf(activity).getResultIntent().getStringExtra("path");
        assertNotEquals(segment.getPath(), path);
        assertEquals(segment.length(), new File(path).length());
    }

    /** MusicPopup over the screen, its tracks 1 and 3 served here, 183.5 s long, and 2 missing. */
    private void openMusic(int videoDuration) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/2.mp3") ? 404 : 200, 0);
            exchange.close();
        });
        server.start();
        ConstValues.musicBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Intent intent = new Intent(activity, SeparateProcessService.class);
        if (downloads == null) {
            downloads = Robolectric.buildService(SeparateProcessService.class, intent).create().get().onBind(intent);
        }
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), downloads);
        ShadowMediaMetadataRetriever.addMetadata(ConstValues.getAudioCachePath(activity, "1.mp3"), 9, "183500");
        ShadowMediaMetadataRetriever.addMetadata(ConstValues.getAudioCachePath(activity, "3.mp3"), 9, "183500");
        popup = new MusicPopup(activity);
        popup.setVideoDuration(videoDuration);
        popup.setOnMusicSelectedListener((musicBean, seekTime) -> picks.add(new Object[]{musicBean, seekTime}));
        new XPopup.Builder(activity).asCustom(popup).show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item; waits for the listener or a toast, with the loading popup gone. */
    private void pick(int position) {
        int count = picks.size();
        ((RecyclerView) popup.findViewById(R.id.recycler_view)).getChildAt(position).performClick();
        await(() -> picks.size() > count || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(2, this.<ViewGroup>view(android.R.id.content).getChildCount());
    }

    private int visibility(int id) {
        return popup.findViewById(id).getVisibility();
    }

    @Test
    public void musicListsNoMusicFirstAndSwitchesTabsAndSliders() throws Exception {
        openMusic(15);
        RecyclerView list = popup.findViewById(R.id.recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("轻快", ((TextView) list.getChildAt(1)).getText());
        assertEquals("无音乐", ((TextView) list.getChildAt(0)).getText());
        pick(0);
        assertArrayEquals(new Object[]{null, 0}, picks.get(0));
        assertEquals(View.GONE, visibility(R.id.cut));
        assertEquals(View.GONE, visibility(R.id.volume_music_view));
        TextView music = popup.findViewById(R.id.btnMusic);
        popup.findViewById(R.id.btnVolume).performClick();
        assertEquals(View.GONE, visibility(R.id.music_view));
        assertEquals(View.VISIBLE, visibility(R.id.volume_view));
        assertEquals(0x80FFFFFF, music.getCurrentTextColor());
        music.performClick();
        assertEquals(View.VISIBLE, visibility(R.id.music_view));
        assertEquals(View.GONE, visibility(R.id.volume_view));
        assertEquals(0xFFFFFFFF, music.getCurrentTextColor());
        ((SeekBar) popup.findViewById(R.id.video_seek_bar)).setProgress(40);
        popup.setOnVideoProgressChangedListener((bar, progress, progressFloat, fromUser) -> picks.add(new Object[]{progress}));
        popup.setOnMusicProgressChangedListener((bar, progress, progressFloat, fromUser) -> picks.add(new Object[]{-progress}));
        ((SeekBar) popup.findViewById(R.id.video_seek_bar)).setProgress(50);
        ((SeekBar) popup.findViewById(R.id.music_seek_bar)).setProgress(60);
        assertArrayEquals(new Object[]{50}, picks.get(1));
        assertArrayEquals(new Object[]{-60}, picks.get(2));
    }

    @Test
    public void musicDownloadKeepsDurationRuleAndCutStart() throws Exception {
        openMusic(150);
        pick(1);
        MusicBean track = (MusicBean) picks.get(0)[0];
        assertEquals(183, track.getDuration());
        assertEquals(ConstValues.getAudioCachePath(activity, "1.mp3"), track.getLocalPath());
        assertEquals(View.VISIBLE, visibility(R.id.cut));
        pick(3);
        track = (MusicBean) picks.get(1)[0];
        assertEquals(120, track.getDuration());
        assertEquals(View.GONE, visibility(R.id.cut));
        popup.setVideoDuration(15);
        for (int start = 0; start < 6; start += 3) {
            popup.findViewById(R.id.cut).performClick();
            View cut = this.<ViewGroup>view(android.R.id.content).getChildAt(2);
            SeekBar seekBar = cut.findViewById(R.id.cut_seek_bar);
            assertEquals(120 - 100 - 15, seekBar.getMax());
            assertEquals(start, seekBar.getProgress());
            seekBar.setProgress(3);
            cut.findViewById(R.id.confirm).performClick();
        }
        assertArrayEquals(new Object[]{track, 0}, picks.get(1));
        assertArrayEquals(new Object[]{track, 3}, picks.get(3));
    }

    @Test
    public void musicDownloadErrorToasts() throws Exception {
        openMusic(15);
        pick(2);
        assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
        assertTrue(picks.isEmpty());
    }
}
