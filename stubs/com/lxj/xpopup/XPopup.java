/*
 * Stand-in for the XPopup library (com.lxj.xpopup), which no reachable registry serves:
 * only the builder calls this module makes.
 */
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;

public class XPopup {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Drag-to-dismiss is not offered by this stand-in, so there is nothing to turn off. */
        public Builder enableDrag(boolean enableDrag) {
            return this;
        }

        public LoadingPopupView asLoading() {
            return asLoading(null);
        }

        public LoadingPopupView asLoading(CharSequence title) {
            return new LoadingPopupView(context, title);
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            return popupView;
        }
    }
}
