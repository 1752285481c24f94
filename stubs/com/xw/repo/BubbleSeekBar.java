// Stand-in for BubbleSeekBar, which no reachable registry serves: a plain SeekBar.
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
        setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progressFloat just repeats the int here, unlike BubbleSeekBar, which reports its own
        // float progress.
        listener.onProgressChanged(this, progress, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public static class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) { }
    }
}
