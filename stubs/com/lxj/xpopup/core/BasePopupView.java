// Stand-in for XPopup's BasePopupView: a layer over the activity that a tap outside the popup dismisses.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasePopupView extends FrameLayout {
    private boolean created;

    public BasePopupView(Context context) {
        super(context);
        setOnClickListener(v -> dismiss());
    }

    public BasePopupView show() {
        if (getParent() == null) ((ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content)).addView(this);
        if (!created) onCreate();
        created = true;
        return this;
    }

    public void dismiss() { if (getParent() != null) ((ViewGroup) getParent()).removeView(this); }

    protected void onCreate() { }
}
