/*
 * Lets the user pick background music from a horizontal list, downloads the chosen track into the
 * audio cache, and reports it with a start offset through OnMusicSelectedListener. A pick starts a
 * download. When it completes, the track length is fixed, the start resets to 0, and the code
 * decides whether the cut button appears. The cut button opens MusicCutPopup, and each start time
 * it picks is reported again for the same track. The two tab buttons swap between the music list
 * and the volume panel. The two seek bars only relay their changes to listeners set from outside.
 */
package org.bralarel.recordmodule.record.ui.view;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.xw.repo.BubbleSeekBar;

import es.dmoral.toasty.Toasty;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.record.base.BaseBottomPopupView;
import org.bralarel.recordmodule.record.bean.MusicBean;
import org.bralarel.recordmodule.record.repo.MusicDataFactory;
import org.bralarel.recordmodule.record.utils.AppUtils;
import org.bralarel.recordmodule.record.utils.ConstValues;

public class MusicPopup extends BaseBottomPopupView {
    private static final String TAG = "MusicPopup";
    /**
     * Compared directly against the track duration set on download completion, so it must be in
     * the same unit as MusicBean durations.
     */
    int mVideoDuration;
    /**
     * Track length handed to the cut popup; each completed download overwrites it.
     */
    private int mMaxDuration;
    /**
     * Music start offset; each new download resets it to 0, and the cut popup's choice replaces
     * it.
     */
    private int mStartTime;
    AppCompatImageView cut;
    private RecyclerView recyclerView;
    MusicListAdapter adapter;
    /**
     * Last picked item, null when "no music" was chosen; the cut callback reports this item with
     * the new start.
     */
    private MusicBean selectedMusicBean;
    LoadingPopupView loading;
    private LinearLayout musicView;
    private BubbleSeekBar videoSeekBar;
    private BubbleSeekBar musicSeekBar;
    private LinearLayout volumeMusicView;
    private LinearLayout volumeView;
    private AppCompatTextView btnMusic;
    private AppCompatTextView btnVolume;
    private LinearLayout countDownContainer;
    OnMusicSelectedListener onMusicSelectedListener;

    /**
     * Binds the child views of pop_music_select; onCreate uses these fields, so they must be bound
     * before it runs.
     */
    @Override
    protected void initAllView() {
        cut = findViewById(R.id.cut);
        recyclerView = findViewById(R.id.recycler_view);
        musicView = findViewById(R.id.music_view);
        videoSeekBar = findViewById(R.id.video_seek_bar);
        musicSeekBar = findViewById(R.id.music_seek_bar);
        volumeMusicView = findViewById(R.id.volume_music_view);
        volumeView = findViewById(R.id.volume_view);
        btnMusic = findViewById(R.id.btnMusic);
        btnVolume = findViewById(R.id.btnVolume);
        countDownContainer = findViewById(R.id.count_down_container);
    }

    public MusicPopup(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.pop_music_select;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // One loading popup is reused for every download: shown when a task starts, dismissed on
        // error or completion.
        loading = new XPopup.Builder(getContext()).asLoading();
        // FileDownloader needs this setup before getImpl() creates tasks in the item handler.
        FileDownloader.setup(getContext());
        // Cut and both volume panels start hidden; a completed download decides whether cut
        // appears.
        cut.setVisibility(GONE);
        volumeView.setVisibility(GONE);
        volumeMusicView.setVisibility(GONE);
        // The range picker is seeded with the current length, start and video length; each range
        // it reports replaces mStartTime and re-sends the same track with that start.
        cut.setOnClickListener(v -> {
            MusicCutPopup musicCutPopup = new MusicCutPopup(getContext());
            musicCutPopup.setOnMusicRangeSelectedListener(startTime -> {
                mStartTime = (int) startTime;
                onMusicSelectedListener.onMusicSelected(selectedMusicBean, mStartTime);
            });
            musicCutPopup.setMaxDuration(mMaxDuration - 100);
            musicCutPopup.setStartTime(mStartTime);
            musicCutPopup.setVideoDuration(mVideoDuration);
            // Drag is disabled so the cut popup does not follow drag gestures while a range is
            // being chosen.
            new XPopup.Builder(getContext())
                    .enableDrag(false)
                    .asCustom(musicCutPopup).show();
        });
        adapter = new MusicListAdapter();
        adapter.setNewData(MusicDataFactory.getMusicBeanList());
        // A null item means "no music". The volume shown above is hidden again and the listener
        // gets null with seek time 0.
        adapter.setOnItemClickListener(musicBean -> {
            // Cut stays hidden until the download completes and the length check runs; the music
            // volume panel shows at once for a real track.
            cut.setVisibility(GONE);
            volumeMusicView.setVisibility(VISIBLE);
            selectedMusicBean = musicBean;
            if (musicBean == null) {
                cut.setVisibility(GONE);
                volumeMusicView.setVisibility(GONE);
                if (onMusicSelectedListener != null)
                    onMusicSelectedListener.onMusicSelected(null, 0);
            } else {
                // Each track downloads to a cache file named by its id plus ".mp3", so tracks with
                // different ids get different files.
                FileDownloader.getImpl().create(musicBean.getUrl())
                        .setPath(ConstValues.getAudioCachePath(getContext(), musicBean.getId() + ".mp3"))
                        .setListener(new FileDownloadSampleListener() {
                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                super.error(task, e);
                                loading.dismiss();
                                Toasty.normal(getContext(), "下载出错").show();
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                super.completed(task);
                                loading.dismiss();
                                musicBean.setLocalPath(task.getPath());
                                // Length read from the downloaded file itself, divided by 1000
                                // into the unit used for MusicBean durations.
                                float fileDuration = AppUtils.getDuration(task.getPath()) / 1000f;
                                long duration = musicBean.getDuration();
                                // The listed duration is kept only when it is above 1 and not
                                // longer than the file; example with a 183.4 file: listed 0 or 200
                                // both become 183, listed 120 stays 120.
                                if (duration <= 1 || duration > fileDuration) {
                                    duration = (long) fileDuration;
                                }
                                musicBean.setDuration(duration);
                                setMaxDuration((int) duration);
                                mStartTime = 0;
                                // The cut button appears only when the music is at least as long
                                // as the video; a shorter track is always used from its start.
                                if (duration < mVideoDuration) {
                                    cut.setVisibility(GONE);
                                } else {
                                    cut.setVisibility(VISIBLE);
                                }
                                // The track is reported with start 0, matching the reset above.
                                if (onMusicSelectedListener != null) {
                                    onMusicSelectedListener.onMusicSelected(musicBean, 0);
                                }
                            }

                            @Override
                            protected void started(BaseDownloadTask task) {
                                super.started(task);
                                loading.show();
                            }
                        })
                        .start();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // Tab switch: the chosen tab's text turns white and the other turns white50, and only the
        // chosen tab's panel stays visible.
        btnMusic.setOnClickListener(v -> {
            musicView.setVisibility(VISIBLE);
            btnMusic.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            volumeView.setVisibility(GONE);
            btnVolume.setTextColor(ContextCompat.getColor(getContext(), R.color.white50));
        });
        btnVolume.setOnClickListener(v -> {
            musicView.setVisibility(GONE);
            btnMusic.setTextColor(ContextCompat.getColor(getContext(), R.color.white50));
            volumeView.setVisibility(VISIBLE);
            btnVolume.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        });
        // The seek bars keep no state here; each change goes to the outside listener, or is
        // dropped while none is set.
        videoSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                if (onVideoProgressChangedListener != null) {
                    onVideoProgressChangedListener.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                }
            }
        });
        musicSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                if (onMusicProgressChangedListener != null) {
                    onMusicProgressChangedListener.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                }
            }
        });
    }

    /**
     * Listeners for the video and music seek bars; either may stay null.
     */
    OnProgressChangedListener onVideoProgressChangedListener;
    OnProgressChangedListener onMusicProgressChangedListener;

    public void setOnVideoProgressChangedListener(OnProgressChangedListener onVideoProgressChangedListener) {
        this.onVideoProgressChangedListener = onVideoProgressChangedListener;
    }

    public void setOnMusicProgressChangedListener(OnProgressChangedListener onMusicProgressChangedListener) {
        this.onMusicProgressChangedListener = onMusicProgressChangedListener;
    }

    /**
     * Read when a download completes and when the cut popup opens, so set it before the user picks
     * a track.
     */
    public void setVideoDuration(int videoDuration) {
        mVideoDuration = videoDuration;
    }

    /**
     * Receives the chosen track and its start offset; the track is null for "no music", with
     * offset 0.
     */
    public interface OnMusicSelectedListener {
        void onMusicSelected(MusicBean musicBean, int seekTime);
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public void setOnMusicSelectedListener(OnMusicSelectedListener onMusicSelectedListener) {
        this.onMusicSelectedListener = onMusicSelectedListener;
    }

    /**
     * Each completed download also sets this, replacing any earlier value.
     */
    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    /**
     * Replaced by 0 on each completed download and by the cut popup's choice.
     */
    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }
}
