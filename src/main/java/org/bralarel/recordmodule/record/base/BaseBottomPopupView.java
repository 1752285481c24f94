/*
 * Bottom popup base that runs the subclass's initAllView once, after the library's onCreate has
 * built the popup's views.
 */
package org.bralarel.recordmodule.record.base;

import android.content.Context;

import com.lxj.xpopup.core.BottomPopupView;

public abstract class BaseBottomPopupView extends BottomPopupView {

    public BaseBottomPopupView(Context context) { super(context); }

    @Override
    protected void onCreate() {
        super.onCreate();
        initAllView();
    }

    protected abstract void initAllView();
}
