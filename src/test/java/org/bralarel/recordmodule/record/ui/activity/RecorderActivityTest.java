/*
 * Robolectric tests that run RecorderActivity against two shadow cameras, granted permissions and
 * an in-process download service. Helpers click views and drain the main looper, poll a condition
 * in both real and looper time, read presenter fields by reflection, and fake a take by feeding
 * frame timestamps and then writing real media with an external ffmpeg executable at the
 * recorder's paths before stopping. The tests cover preview sizing, zoom, focus, camera switching
 * and lifecycle; segmented recording, auto-stop, deletion and merging; the minimum length for the
 * next step; and the music popup's downloads, durations, cuts and tabs.
 */
package org.bralarel.recordmodule.record.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.lxj.xpopup.XPopup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.record.bean.MusicBean;
import org.bralarel.recordmodule.record.ui.view.MusicPopup;
import org.bralarel.recordmodule.record.utils.ConstValues;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private final ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class);
    private final RecorderActivity activity = controller.get();
    private final List<Object> picks = new ArrayList<>();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        Intent intent = new Intent(activity, SeparateProcessService.class);
        // Makes bindService for the download service return that service's binder in this process.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.buildService(SeparateProcessService.class, intent).create().get().onBind(intent));
        controller.setup();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 20 ms of real sleep and 50 ms of looper time; after that, the
        // condition must hold.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            looper.idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private <T extends View> T view(int id) { return activity.findViewById(id); }

    private void click(int id) {
        view(id).performClick();
        looper.idle();
    }

    private <T> T field(String object, String name) {
        // Reads the field name of the presenter's field object.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity.mPresenter, object), name);
    }

    private File[] segments() { return new File(activity.getCacheDir(), "video").listFiles(); }

    private void record(boolean audio, long... frames) throws Exception {
        this.<CompoundButton>view(R.id.audio).setChecked(audio);
        click(R.id.record);
        for (long time : frames) {
            // Milliseconds become nanoseconds, and one posted main-thread task runs after each
            // frame.
            activity.mPresenter.onRecordFrameAvailable(1, time * 1000000);
            looper.runOneTask();
        }
        // Overwrites both outputs with one second of test-pattern video and sine audio, so later
        // merges work on real media.
        new ProcessBuilder(("ffmpeg -y -f lavfi -i testsrc=d=1 -f lavfi -i sine=d=1 -map 0 " + field("mVideoParams", "videoPath")
                + " -map 1 " + field("mAudioParams", "audioPath")).split(" ")).start().waitFor();
        // Stops without draining the looper; await then waits for the controls to return.
        view(R.id.record).performClick();
        await(() -> view(R.id.controls).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startsWithBackCameraZoomsFocusesSwitchesAndFollowsLifecycle() {
        Camera camera = field("mCameraController", "mCamera");
        assertEquals(320 * 640 / 480, view(R.id.surface_view).getLayoutParams().height);
        assertNotNull(activity.mSurfaceTexture);
        camera.getParameters().set("max-zoom", 30);
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = 900;
        // Two pointers 900 pixels apart on a move with no pointer-down, so the start span is 0:
        // 900 / 10 = 90, clamped to the max zoom of 30.
        view(R.id.surface_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(30, camera.getParameters().getZoom());
        view(R.id.surface_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 9, 0));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        click(R.id.switch_camera);
        // On the front camera the flash label stays off; back on the rear camera it turns on.
        click(R.id.flash);
        assertEquals("闪光:关", this.<TextView>view(R.id.flash).getText());
        click(R.id.switch_camera);
        click(R.id.flash);
        assertEquals("闪光:开", this.<TextView>view(R.id.flash).getText());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertNotSame(camera, field("mCameraController", "mCamera"));
        controller.pause().stop().destroy();
        assertNull(activity.mPresenter.getActivity());
    }

    @Test
    public void recordsMergesStopsByItselfDeletesAndJoinsWhenTimeIsUp() throws Exception {
        record(false, 0, 1500);
        // 1.5 s of a 15 s limit is 100 of 1000.
        assertEquals(100, this.<ProgressBar>view(R.id.progress).getSecondaryProgress());
        File segment = segments()[0];
        click(R.id.delete);
        assertFalse(segment.exists());
        assertEquals(View.VISIBLE, activity.cameraTab.getVisibility());
        this.<SeekBar>view(R.id.pause_at).setProgress(2000);
        Semaphore gate = new Semaphore(0);
        // Occupies the editor's single thread, so ffmpeg commands queue behind it until the gate
        // is released.
        this.<Executor>field("mCommandEditor", "mExecutor").execute(gate::acquireUninterruptibly);
        record(true, 0, 1900, 2100);
        record(true, 0, 3000);
        gate.release();
        // Remaining time is in microseconds: 15,000,000 minus takes of 2,100,000 and 3,000,000
        // gives 9,900,000.
        await(() -> activity.mPresenter.getRemainDuration() == 9900000);
        long merged = segments()[0].length();
        this.<SeekBar>view(R.id.pause_at).setProgress(0);
        // 13 s overruns the 9.9 s left, so the take is expected to end on its own and return the
        // joined file.
        record(true, 0, 13000);
        await(activity::isFinishing);
        assertTrue(new File(shadowOf(activity).getResultIntent().getStringExtra("path")).length() > merged * 3 / 2);
    }

    @Test
    public void nextNeedsThreeSecondsAndReportsFailedJoinThenHandsOneSegmentOn() throws Exception {
        click(R.id.speed);
        // Speed is now FAST, so 4 s of frames count as 2 s, under the three-second minimum.
        record(false, 0, 4000);
        click(R.id.next);
        assertEquals("视频太短", toast());
        record(false, 0, 4000);
        // With the segment files gone the join fails, and afterwards the loading dialog must be
        // gone (one content child).
        for (File segment : segments()) segment.delete();
        click(R.id.next);
        await(() -> toast().startsWith("合成失败:exit"));
        assertEquals(1, this.<ViewGroup>view(android.R.id.content).getChildCount());
        click(R.id.delete);
        click(R.id.delete);
        // With no segments left, the tab switches the length to 60 s.
        click(R.id.camera_tab);
        record(false, 0, 8000);
        // 8 s at FAST counts as 4,000,000 µs of the 60,000,000 limit.
        assertEquals(56000000, activity.mPresenter.getRemainDuration());
        click(R.id.next);
        assertTrue(activity.isFinishing());
    }

    private void pick(int position) throws Exception {
        int count = picks.size();
        ((ViewGroup) view(R.id.recycler_view)).getChildAt(position).performClick();
        // Waits for a new pick or any toast, then checks that the popup is still showing.
        await(() -> picks.size() > count || toast() != null);
        assertEquals(2, this.<ViewGroup>view(android.R.id.content).getChildCount());
    }

    @Test
    public void musicListsDownloadsWithDurationRuleCutsAndSwitchesTabs() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Track 2 gets a 404, the others an empty 200 response.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/2.mp3") ? 404 : 200, 0);
            exchange.close();
        });
        server.start();
        ConstValues.musicBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Key 9 is METADATA_KEY_DURATION; the 183,500 ms given here is expected as 183 on the
        // bean.
        for (String track : new String[]{"1.mp3", "3.mp3"})
            ShadowMediaMetadataRetriever.addMetadata(ConstValues.getAudioCachePath(activity, track), 9, "183500");
        MusicPopup popup = new MusicPopup(activity);
        popup.setVideoDuration(150);
        popup.setOnMusicSelectedListener((musicBean, seekTime) -> picks.addAll(Arrays.asList(musicBean, seekTime)));
        new XPopup.Builder(activity).asCustom(popup).show();
        looper.idle();
        pick(1);
        // 183 exceeds the 150 video length and the cut button shows; 120 does not, and the button
        // hides.
        assertEquals(183, ((MusicBean) picks.get(0)).getDuration());
        assertEquals(View.VISIBLE, view(R.id.cut).getVisibility());
        pick(3);
        assertEquals(120, ((MusicBean) picks.get(2)).getDuration());
        assertEquals(View.GONE, view(R.id.cut).getVisibility());
        popup.setVideoDuration(15);
        for (int start = 0; start < 6; start += 3) {
            click(R.id.cut);
            SeekBar bar = view(R.id.cut_seek_bar);
            // The bar starts from the last confirmed offset: 0, then 3.
            assertEquals(5, bar.getMax());
            assertEquals(start, bar.getProgress());
            bar.setProgress(3);
            click(R.id.confirm);
        }
        pick(2);
        assertEquals("下载出错", toast());
        assertEquals(View.GONE, view(R.id.cut).getVisibility());
        pick(0);
        // Track 3 with 0, the two cuts at 3, nothing for the failed track, then null with 0 for
        // the placeholder.
        assertEquals(Arrays.asList(picks.get(2), 0, picks.get(2), 3, picks.get(2), 3, null, 0), picks.subList(2, 10));
        click(R.id.btnVolume);
        assertEquals(View.GONE, view(R.id.music_view).getVisibility());
        click(R.id.btnMusic);
        assertEquals(View.GONE, view(R.id.volume_view).getVisibility());
        this.<SeekBar>view(R.id.music_seek_bar).setProgress(60);
        popup.setOnVideoProgressChangedListener((bar, progress, progressFloat, fromUser) -> picks.add(progress));
        // The video bar's listener receives 50 as the eleventh pick.
        this.<SeekBar>view(R.id.video_seek_bar).setProgress(50);
        assertEquals(50, picks.get(10));
    }
}
