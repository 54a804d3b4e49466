// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.libvlc.util;

import android.os.Build;

public class AndroidUtil {

    public static boolean isJellyBeanMR2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
