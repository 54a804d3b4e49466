// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.vlc.util;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Reads the system resources, as these calls get no context.
 */
public class AndroidDevices {

    /**
     * Small and normal screens count as phones.
     */
    public static boolean isPhone() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL || size == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * The system's own setting for an on-screen navigation bar; false where it has none.
     */
    public static boolean hasNavBar() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && resources.getBoolean(id);
    }
}
