/* Stand-in for libVLC's VLCEvent (the real renderer can't run here): an event with its type. */
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
