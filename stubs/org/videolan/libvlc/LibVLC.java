// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.libvlc;

import android.content.Context;

/**
 * The library instance that media and players are made from. The stand-in holds no state.
 */
public class LibVLC {

    public LibVLC(Context context) {
    }

    public void release() {
    }
}
