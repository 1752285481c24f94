// Stand-in for XPopup's BottomPopupView: its layout at the bottom of the screen.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.*;

public abstract class BottomPopupView extends BasePopupView {

    public BottomPopupView(Context context) { super(context); }

    protected abstract int getImplLayoutId();

    @Override
    protected void onCreate() {
        View content = inflate(getContext(), getImplLayoutId(), null);
        content.setClickable(true);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
