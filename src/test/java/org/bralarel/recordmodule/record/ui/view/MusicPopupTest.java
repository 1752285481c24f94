package org.bralarel.recordmodule.record.ui.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.lxj.xpopup.XPopup;
import com.sun.net.httpserver.HttpServer;
import com.xw.repo.BubbleSeekBar;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.record.bean.MusicBean;
import org.bralarel.recordmodule.record.utils.ConstValues;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicPopupTest {
    /** FileDownloader keeps its service for the whole run, as in a host's process. */
    private static IBinder binder;
    private HttpServer server;
    private Activity activity;
    private MusicPopup popup;
    private final List<Object[]> picks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Tracks 1 and 3 are served; 2 is missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().endsWith("2.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            exchange.getResponseBody().write(found ? "mp3!".getBytes() : new byte[0]);
            exchange.close();
        });
        server.start();
        ConstValues.musicBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        if (binder == null) {
            binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get().onBind(intent);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);
        for (String id : new String[]{"1", "3"}) {
            ShadowMediaMetadataRetriever.addMetadata(ConstValues.getAudioCachePath(app, id + ".mp3"),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "183500");
        }
        activity = Robolectric.setupActivity(Activity.class);
        popup = new MusicPopup(activity);
        popup.setVideoDuration(150);
        popup.setOnMusicSelectedListener((musicBean, seekTime) -> picks.add(new Object[]{musicBean, seekTime}));
        new XPopup.Builder(activity).asCustom(popup).show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private View item(int position) {
        return ((RecyclerView) popup.findViewById(R.id.recycler_view)).getChildAt(position);
    }

    /** Picks the item and waits for the listener or a toast. */
    private void pick(int position) {
        int count = picks.size();
        item(position).performClick();
        for (int i = 0; i < 100 && picks.size() == count && ShadowToast.getTextOfLatestToast() == null; i++) {
            LockSupport.parkNanos(20000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(popup.loading.getParent());
    }

    @Test
    public void listsNoMusicAndTracks() {
        assertEquals("无音乐", ((TextView) item(0)).getText());
        assertEquals("轻快", ((TextView) item(1)).getText());
        assertEquals(4, popup.adapter.getItemCount());
    }

    @Test
    public void downloadAppliesDurationRuleAndCut() {
        pick(1);
        MusicBean track = (MusicBean) picks.get(0)[0];
        assertEquals(0, picks.get(0)[1]);
        assertEquals(183, track.getDuration());
        assertEquals(ConstValues.getAudioCachePath(activity, "1.mp3"), track.getLocalPath());
        assertEquals(View.VISIBLE, popup.cut.getVisibility());
        pick(3);
        assertEquals(120, ((MusicBean) picks.get(1)[0]).getDuration());
        assertEquals(View.GONE, popup.cut.getVisibility());
    }

    @Test
    public void failedDownloadToasts() {
        pick(2);
        assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
        assertTrue(picks.isEmpty());
    }

    @Test
    public void noMusicHidesCutAndVolume() {
        pick(0);
        assertNull(picks.get(0)[0]);
        assertEquals(0, picks.get(0)[1]);
        assertEquals(View.GONE, popup.cut.getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.volume_music_view).getVisibility());
    }

    @Test
    public void cutReportsChosenStartAndKeepsIt() {
        popup.setVideoDuration(15);
        pick(1);
        popup.cut.performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        SeekBar seekBar = content.getChildAt(1).findViewById(R.id.cut_seek_bar);
        assertEquals(183 - 100 - 15, seekBar.getMax());
        seekBar.setProgress(30);
        content.getChildAt(1).findViewById(R.id.confirm).performClick();
        assertEquals(30, picks.get(1)[1]);
        assertSame(picks.get(0)[0], picks.get(1)[0]);
        popup.cut.performClick();
        assertEquals(30, ((SeekBar) content.getChildAt(1).findViewById(R.id.cut_seek_bar)).getProgress());
    }

    @Test
    public void tabsSwitchPanelsAndColours() {
        TextView music = popup.findViewById(R.id.btnMusic);
        TextView volume = popup.findViewById(R.id.btnVolume);
        volume.performClick();
        assertEquals(View.GONE, popup.findViewById(R.id.music_view).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.volume_view).getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.white), volume.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.white50), music.getCurrentTextColor());
        music.performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.music_view).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.volume_view).getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.white), music.getCurrentTextColor());
    }

    @Test
    public void slidersReachTheirListenersWhenSet() {
        BubbleSeekBar video = popup.findViewById(R.id.video_seek_bar);
        BubbleSeekBar music = popup.findViewById(R.id.music_seek_bar);
        video.setProgress(40);
        List<Integer> changes = new ArrayList<>();
        popup.setOnVideoProgressChangedListener((bar, progress, progressFloat, fromUser) -> changes.add(progress));
        popup.setOnMusicProgressChangedListener((bar, progress, progressFloat, fromUser) -> changes.add(-progress));
        video.setProgress(50);
        music.setProgress(60);
        assertEquals(Arrays.asList(50, -60), changes);
    }
}
