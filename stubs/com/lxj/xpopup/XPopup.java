// Stand-in for the XPopup library, which no reachable registry serves.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;

public class XPopup {

    public static class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        /**
         * Ignored here; XPopup uses the flag for drag dismissal.
         */
        public Builder enableDrag(boolean enableDrag) { return this; }

        public LoadingPopupView asLoading() { return new LoadingPopupView(context); }

        public BasePopupView asCustom(BasePopupView popupView) { return popupView; }
    }
}
