// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.vlc.util;

import android.content.SharedPreferences;

public class Util {

    public static void commitPreferences(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
