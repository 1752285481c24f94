package org.bralarel.recordmodule.record.base;

import android.content.Context;

import com.lxj.xpopup.core.BottomPopupView;

/**
 * Bottom popup whose views are looked up in initAllView() once its layout is inflated.
 */
public abstract class BaseBottomPopupView extends BottomPopupView {

    public BaseBottomPopupView(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initAllView();
    }

    protected abstract void initAllView();
}
