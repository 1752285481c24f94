/*
 * Bottom popup with a seek bar for choosing a music start offset. The setters must run before the
 * popup is created, since initAllView reads them once; confirming passes the bar's position to the
 * listener and closes the popup.
 */
package org.bralarel.recordmodule.record.ui.view;

import android.content.Context;
import android.widget.SeekBar;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.record.base.BaseBottomPopupView;

public class MusicCutPopup extends BaseBottomPopupView {
    private int mMaxDuration;
    private int mStartTime;
    private int mVideoDuration;
    private OnMusicRangeSelectedListener mListener;

    public MusicCutPopup(Context context) { super(context); }

    @Override
    protected int getImplLayoutId() { return R.layout.pop_music_cut; }

    @Override
    protected void initAllView() {
        SeekBar seekBar = findViewById(R.id.cut_seek_bar);
        // Offsets range from 0 to music length minus video length and never go below 0: 20 and 15
        // give a maximum of 5.
        seekBar.setMax(Math.max(0, mMaxDuration - mVideoDuration));
        seekBar.setProgress(mStartTime);
        findViewById(R.id.confirm).setOnClickListener(v -> {
            // The listener must be set before the confirm button is pressed.
            mListener.onMusicRangeSelected(seekBar.getProgress());
            dismiss();
        });
    }

    public void setMaxDuration(int maxDuration) { mMaxDuration = maxDuration; }

    public void setStartTime(int startTime) { mStartTime = startTime; }

    public void setVideoDuration(int videoDuration) { mVideoDuration = videoDuration; }

    public void setOnMusicRangeSelectedListener(OnMusicRangeSelectedListener listener) { mListener = listener; }

    public interface OnMusicRangeSelectedListener {
        void onMusicRangeSelected(float startTime);
    }
}
