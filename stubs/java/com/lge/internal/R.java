// Stand-in for the LG platform's resources (com.lge.internal.R), which can't be had off an LG
// device. Theme_LGE_White names a platform light theme that has an action bar.
package com.lge.internal;

public final class R {
    public static final class style {
        public static final int Theme_LGE_White = android.R.style.Theme_DeviceDefault_Light;
    }
}
