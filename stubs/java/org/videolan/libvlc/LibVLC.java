/* Stand-in for libVLC's LibVLC instance (the real renderer can't run here): keeps its options. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    public final List<String> options;
    public boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options;
    }

    public void release() {
        released = true;
    }
}
