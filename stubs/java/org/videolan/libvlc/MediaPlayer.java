/*
 * Stand-in for libVLC's MediaPlayer (the real renderer can't run here). It renders nothing; it keeps
 * what callers set, opens the media's address on play() and reports on the main thread: Playing when
 * the address answered with success, EncounteredError when it did not, TimeChanged while playing and
 * EndReached at the end of a known length (the answer's X-Content-Duration header, in seconds).
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer implements IVLCVout {
    public static class Event extends VLCEvent {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;

        public Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private EventListener listener;
    private Media media;
    private boolean playing, released;
    private long time, length = -1, playedFrom;
    private int audioTrack = -1, spuTrack = -1;
    private long audioDelay, spuDelay;
    private String aspectRatio;
    private float scale;
    private TrackDescription[] audioTracks, spuTracks;
    private Media.VideoTrack videoTrack;
    public final List<Uri> slaves = new ArrayList<>();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            send(Event.TimeChanged);
            send(Event.PositionChanged);
            if (length > 0 && getTime() >= length) {
                pause();
                time = length;
                send(Event.EndReached);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Ignores libVlc; libVLC's player is created natively on that instance.
     */
    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        time = 0;
        length = -1;
    }

    public Media getMedia() {
        return media;
    }

    /** Opens the media's address on a background thread and answers on the main thread. */
    public void play() {
        if (media == null || playing) {
            return;
        }
        final Media opened = media;
        send(Event.Buffering);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long duration = open(opened.getUri());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opened != media) {
                            return;
                        }
                        if (duration == Long.MIN_VALUE) {
                            send(Event.EncounteredError);
                            return;
                        }
                        if (duration >= 0) {
                            length = duration;
                        }
                        playing = true;
                        playedFrom = SystemClock.uptimeMillis();
                        send(Event.Playing);
                        handler.postDelayed(tick, TICK_MS);
                    }
                });
            }
        }).start();
    }

    /** Returns the length in ms (-1 when unknown), or Long.MIN_VALUE when the address failed. */
    private static long open(Uri uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                connection.disconnect();
                return Long.MIN_VALUE;
            }
            InputStream in = connection.getInputStream();
            in.read(new byte[188]);
            in.close();
            String duration = connection.getHeaderField("X-Content-Duration");
            connection.disconnect();
            return duration == null ? -1 : (long) (Double.parseDouble(duration) * 1000);
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    public void pause() {
        if (playing) {
            time = getTime();
            playing = false;
            handler.removeCallbacks(tick);
            send(Event.Paused);
        }
    }

    public void stop() {
        pause();
        media = null;
        time = 0;
        send(Event.Stopped);
    }

    /** Frees the player: playback stops and no more events are sent. */
    public void release() {
        listener = null;
        pause();
        media = null;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Time comes from the clock, not from decoding: setTime(60000) followed by 1000 ms of playing
     * gives 61000.
     */
    public long getTime() {
        return playing ? time + SystemClock.uptimeMillis() - playedFrom : time;
    }

    public void setTime(long time) {
        this.time = time;
        playedFrom = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return length;
    }

    public float getPosition() {
        return length > 0 ? (float) getTime() / length : 0f;
    }

    public void setPosition(float position) {
        if (length > 0) {
            setTime((long) (position * length));
        }
    }

    /** For tests: the tracks that a media with audio, subtitles and video would report. */
    public void setTracks(TrackDescription[] audio, TrackDescription[] spu, Media.VideoTrack video) {
        audioTracks = audio;
        spuTracks = spu;
        videoTrack = video;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return videoTrack;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Stores any index and returns true, whereas libVLC returns whether the native change
     * succeeded.
     */
    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public long getAudioDelay() {
        return audioDelay;
    }

    public boolean setAudioDelay(long delay) {
        audioDelay = delay;
        return true;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    public boolean setSpuDelay(long delay) {
        spuDelay = delay;
        return true;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Does nothing here; libVLC turns the video track on or off.
     */
    public void setVideoTrackEnabled(boolean enabled) {
    }

    public void setVideoTitleDisplay(int position, int timeout) {
    }

    /**
     * Only adds the URI to slaves for tests to read, ignoring type and select; libVLC attaches it
     * to the media.
     */
    public boolean addSlave(int type, Uri uri, boolean select) {
        return slaves.add(uri);
    }

    /**
     * Returns the player itself, whereas libVLC returns a separate window object. attachViews
     * calls onSurfacesCreated at once on a copy of the callbacks list.
     */
    public IVLCVout getVLCVout() {
        return this;
    }

    @Override
    public void setVideoView(SurfaceView view) {
    }

    @Override
    public void setSubtitlesView(SurfaceView view) {
    }

    @Override
    public void setWindowSize(int width, int height) {
    }

    @Override
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void attachViews() {
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesCreated(this);
        }
    }

    @Override
    public void detachViews() {
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesDestroyed(this);
        }
    }
}
