// Stand-in for XPopup's BasePopupView: a layer over the activity that a tap outside the popup dismisses.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasePopupView extends FrameLayout {
    public BasePopupView(Context context) {
        super(context);
        setOnClickListener(v -> dismiss());
    }

    public BasePopupView show() {
        if (getParent() == null) ((ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content)).addView(this);
        if (getChildCount() == 0) onCreate();
        return this;
    }

    public void dismiss() { if (getParent() != null) ((ViewGroup) getParent()).removeView(this); }

    protected void onCreate() { }
}
