package org.bralarel.recordmodule.record.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The module as a host runs it. The test stands in for the GPU, handing the recorder frames, and
 * puts ffmpeg's media where the recorder wrote its tracks, as those are not media here.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private static IBinder downloads;
    private ActivityController<RecorderActivity> controller;
    private RecorderActivity activity;
    private MusicPopup popup;
    private final List<Object[]> picks = new ArrayList<>();

    @Before
    public void setUp() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(10000000);
                return size;
            }
        });
        controller = Robolectric.buildActivity(RecorderActivity.class);
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = controller.setup().get();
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

    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity.mPresenter, "mCameraController"), "mCamera");
    }

    /** Starts a segment with these frames (ms), each reported before the next. */
    private void record(boolean audio, long... frames) {
        ((CompoundButton) view(R.id.audio)).setChecked(audio);
        click(R.id.record);
        for (long time : frames) {
            activity.mPresenter.onRecordFrameAvailable(1, time * 1000000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Real media where the recorder has just written its tracks. */
    private void media() throws Exception {
        Object video = ReflectionHelpers.getField(activity.mPresenter, "mVideoParams");
        Object audio = ReflectionHelpers.getField(activity.mPresenter, "mAudioParams");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=s=64x64:d=1", "-f", "lavfi",
                "-i", "sine=d=1", "-map", "0", "-f", "mp4", ReflectionHelpers.getField(video, "videoPath"), "-map", "1", "-f", "mp4",
                ReflectionHelpers.getField(audio, "audioPath")).start().waitFor());
    }

    private File[] segments() {
        return new File(activity.getCacheDir(), "video").listFiles();
    }

    private String result() {
        return shadowOf(activity).getResultIntent().getStringExtra("path");
    }

    private void touch(int action, float... x) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[x.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x[i];
        }
        view(R.id.surface_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void startsWithBackCameraAndSwitches() {
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * size.width / size.height,
                view(R.id.surface_view).getLayoutParams().height);
        assertNotNull(activity.mSurfaceTexture);
        activity.onSurfaceCreated(null, null);
        activity.onDrawFrame(null);
        click(R.id.switch_camera);
        click(R.id.flash);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("闪光:关", ((TextView) view(R.id.flash)).getText());
        click(R.id.switch_camera);
        click(R.id.flash);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("闪光:开", ((TextView) view(R.id.flash)).getText());
    }

    @Test
    public void pinchZoomsUpToMaximumAndTapFocuses() {
        Camera camera = camera();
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
    public void recordsSegmentWithoutAudioAndDeletesIt() {
        ProgressBar progress = view(R.id.progress);
        record(false, 0, 1500);
        assertEquals(View.INVISIBLE, view(R.id.controls).getVisibility());
        assertEquals(100, progress.getProgress());
        click(R.id.record);
        assertEquals(View.VISIBLE, view(R.id.controls).getVisibility());
        assertEquals(View.GONE, activity.cameraTab.getVisibility());
        assertEquals(100, progress.getSecondaryProgress());
        File segment = segments()[0];
        click(R.id.delete);
        assertFalse(segment.exists());
        assertEquals(15000000, activity.mPresenter.getRemainDuration());
        assertEquals(0, progress.getSecondaryProgress());
        assertEquals(View.VISIBLE, activity.cameraTab.getVisibility());
    }

    @Test
    public void mergesAudioStopsByItselfAndJoinsWhenTimeIsUp() throws Exception {
        ((SeekBar) view(R.id.pause_at)).setProgress(2000);
        record(true, 0, 1900, 2100);
        media();
        await(() -> activity.mPresenter.getRecordVideoSize() == 1);
        long merged = segments()[0].length();
        ((SeekBar) view(R.id.pause_at)).setProgress(0);
        record(true, 0, 13000);
        media();
        await(activity::isFinishing);
        assertTrue(new File(result()).length() > merged * 3 / 2);
    }

    @Test
    public void nextNeedsThreeSecondsAndReportsFailedJoin() {
        record(false, 0, 2000);
        click(R.id.record);
        click(R.id.next);
        assertEquals("视频太短", ShadowToast.getTextOfLatestToast());
        record(false, 0, 2000);
        click(R.id.record);
        click(R.id.next);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("合成失败:exit"));
        assertEquals(1, ((ViewGroup) view(android.R.id.content)).getChildCount());
    }

    @Test
    public void speedAndLengthShapeSegmentHandedOnAlone() {
        click(R.id.seconds_60);
        click(R.id.speed_fast);
        record(false, 0, 8000);
        click(R.id.record);
        assertEquals(56000000, activity.mPresenter.getRemainDuration());
        String segment = segments()[0].getPath();
        click(R.id.next);
        assertNotEquals(segment, result());
        assertTrue(new File(result()).exists());
    }

    /** MusicPopup over the screen; tracks 1 and 3 are served here, 183.5 s long, 2 is missing. */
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
        for (String id : new String[]{"1", "3"}) {
            ShadowMediaMetadataRetriever.addMetadata(ConstValues.getAudioCachePath(activity, id + ".mp3"), 9, "183500");
        }
        popup = new MusicPopup(activity);
        popup.setVideoDuration(videoDuration);
        popup.setOnMusicSelectedListener((musicBean, seekTime) -> picks.add(new Object[]{musicBean, seekTime}));
        new XPopup.Builder(activity).asCustom(popup).show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item, waits for the listener or a toast, and sees the loading popup gone. */
    private MusicBean pick(int position, int seekTime) {
        int count = picks.size();
        ((RecyclerView) popup.findViewById(R.id.recycler_view)).getChildAt(position).performClick();
        await(() -> picks.size() > count || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(2, ((ViewGroup) view(android.R.id.content)).getChildCount());
        assertEquals(seekTime, picks.get(count)[1]);
        return (MusicBean) picks.get(count)[0];
    }

    private int visibility(int id) {
        return popup.findViewById(id).getVisibility();
    }

    @Test
    public void musicListsNoMusicFirst() throws Exception {
        openMusic(15);
        RecyclerView list = popup.findViewById(R.id.recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("轻快", ((TextView) list.getChildAt(1)).getText());
        assertEquals("无音乐", ((TextView) list.getChildAt(0)).getText());
        assertNull(pick(0, 0));
        assertEquals(View.GONE, visibility(R.id.cut));
        assertEquals(View.GONE, visibility(R.id.volume_music_view));
    }

    @Test
    public void musicDownloadKeepsDurationRuleAndCutStart() throws Exception {
        openMusic(150);
        MusicBean track = pick(1, 0);
        assertEquals(183, track.getDuration());
        assertEquals(ConstValues.getAudioCachePath(activity, "1.mp3"), track.getLocalPath());
        assertEquals(View.VISIBLE, visibility(R.id.cut));
        track = pick(3, 0);
        assertEquals(120, track.getDuration());
        assertEquals(View.GONE, visibility(R.id.cut));
        popup.setVideoDuration(15);
        for (int start = 0; start < 6; start += 3) {
            popup.findViewById(R.id.cut).performClick();
            View cut = ((ViewGroup) view(android.R.id.content)).getChildAt(2);
            SeekBar seekBar = cut.findViewById(R.id.cut_seek_bar);
            assertEquals(120 - 100 - 15, seekBar.getMax());
            assertEquals(start, seekBar.getProgress());
            seekBar.setProgress(3);
            cut.findViewById(R.id.confirm).performClick();
        }
        assertArrayEquals(new Object[]{track, 3}, picks.get(3));
    }

    @Test
    public void musicDownloadErrorToasts() throws Exception {
        openMusic(15);
        popup.findViewById(R.id.recycler_view);
        ((RecyclerView) popup.findViewById(R.id.recycler_view)).getChildAt(2).performClick();
        await(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ((ViewGroup) view(android.R.id.content)).getChildCount());
    }

    @Test
    public void musicTabsSwitchPanelsAndSlidersReachListeners() throws Exception {
        openMusic(15);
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
        assertArrayEquals(new Object[]{50}, picks.get(0));
        assertArrayEquals(new Object[]{-60}, picks.get(1));
    }
}
