/* Stand-in for libVLC's LibVLC instance (the real renderer can't run here): it holds nothing. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    /**
     * Ignores both arguments; libVLC creates its native instance from the options.
     */
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
