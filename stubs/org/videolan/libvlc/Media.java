// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.libvlc;

import android.net.Uri;

/**
 * A stream address for a MediaPlayer.
 */
public class Media {

    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
