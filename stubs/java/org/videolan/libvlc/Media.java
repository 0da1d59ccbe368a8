/* Stand-in for libVLC's Media (the real renderer can't run here): the address of one stream. */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    /**
     * Ignores libVlc; libVLC's Media builds a native media from the URI.
     */
    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Drops this reference; a player that was handed the media keeps its own. */
    public void release() {
    }

    public static class VideoTrack {
        public int width, height, sarNum, sarDen, orientation;

        public static final class Orientation {
            public static final int LeftBottom = 6;
            public static final int RightTop = 5;
        }
    }

    public static class Slave {
        public static final class Type {
            public static final int Subtitle = 0;
        }
    }
}
