/*
 * Stand-in for XPopup's BasePopupView (com.lxj.xpopup), which no reachable registry serves:
 * a full-screen layer over the host activity's content; a tap outside the popup dismisses it.
 */
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasePopupView extends FrameLayout {
    private boolean created;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        setOnClickListener(v -> dismiss());
    }

    public BasePopupView show() {
        if (getParent() == null) {
            ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
            content.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (!created) {
                created = true;
                onCreate();
            }
        }
        return this;
    }

    public void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    protected void onCreate() {
    }
}
