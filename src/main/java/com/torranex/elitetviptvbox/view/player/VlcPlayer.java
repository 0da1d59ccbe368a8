/*
 * Plays one network stream through libVLC on an activity's video and subtitle surfaces and drives
 * the on-screen controls around it. startPlayback builds a fresh LibVLC and MediaPlayer, attaches
 * the surfaces and starts a once-a-second loop that fills the seek bar and time text. libVLC
 * events go through PlayerEventListener into onStateChanged, which switches play/pause icons and,
 * on errors, schedules delayed restarts of startPlayback. Touch gestures on the video box change
 * volume or window brightness, and taps toggle the controls. Aspect ratio, the chosen tracks,
 * their delays and the last seek time are kept in SharedPreferences across restarts.
 */
package com.torranex.elitetviptvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;

/**
 * Everything runs on the main thread through Handlers, and the instance fields below are shared by
 * the event listener, the progress loop, the gesture listener and the retry runnable, so changing
 * one flag affects several of them.
 */
public class VlcPlayer implements IVLCVout.Callback {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    /**
     * Built once with the object and registered on each MediaPlayer that startPlayback creates, so
     * it survives restarts.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    public boolean autoPlay = true;
    /**
     * Static, so these arrays are shared by every instance and keep the last snapshot after the
     * player is released; they are filled on the first Playing event of a media.
     */
    public static MediaPlayer.TrackDescription[] audioTracks, subtitleTracks;
    public IVLCVout vlcVout;
    public boolean retrying = false;
    /**
     * Set from outside this class; the progress loop consumes it once playback is running and
     * clears it whether or not a stored time was found.
     */
    public boolean restoreSeekPending = false;
    /**
     * seekRestored and durationKnown are set back to false before each retry, so the restarted
     * stream restores its seek point and recomputes the seek bar maximum.
     */
    public boolean seekRestored = false;
    public boolean positionChanged = false;
    public boolean durationKnown = false;
    private boolean tracksSelected = false;
    /** Marks the pending retry on uiHandler, so releasePlayer can drop it. */
    private final Object retryTimer = new Object();
    private Runnable progressRunnable;
    private Handler progressHandler,initHandler;
    private Runnable initRunnable;
    private SeekBar progressBar;
    private TextView timeText;
    private SurfaceView videoView, subtitleView;
    private SurfaceHolder videoSurfaceHolder;
    private int resumePosition=0;
    private boolean fullscreenEnabled;
    private SharedPreferences subtitlePrefs,audioTrackPrefs,subtitleDelayPrefs,audioDelayPrefs,seekTimePrefs;
    private SharedPreferences.Editor subtitlePrefsEditor,audioTrackPrefsEditor,seekTimePrefsEditor;
    private boolean timeTextShown = false;
    // 16:9 by default
    private int aspectRatio = 3;
    private int controlsTimeout = 7000;
    private String mediaBase;
    private String mediaExtension;
    private boolean startPaused;
    private int mediaIndex;
    /**
     * State codes run from -1 (error) to 6 (stopped) and are only passed to onStateChanged; the
     * state field records the last one but nothing here reads it back.
     */
    private int STATE_ERROR = -1;
    private int STATE_IDLE = 0;
    private int STATE_BUFFERING = STATE_IDLE + 1;
    private int STATE_PLAYING = STATE_BUFFERING + 1;
    private int STATE_PAUSED = STATE_PLAYING + 1;
    private int STATE_ENDED = STATE_PAUSED + 1;
    private int STATE_STOPPED = STATE_ENDED + 1;
    private int state = STATE_IDLE;
    /**
     * retryCount is public, and only consecutive errors raise it, since the playing and stopped
     * states reset it to 0.
     */
    private int maxRetries = 5;
    public int retryCount = 0;
    private View videoBox;
    private Activity activity;
    private GestureDetector gestureDetector;
    private ViewHelper controls;
    private AudioManager audioManager;
    private int maxVolume;
    private int screenWidth;
    /**
     * The -1 values mark that no drag is in progress; the first step of a drag replaces them with
     * the current level, and onGestureEnd puts them back.
     */
    private float brightnessLevel = -1;
    private int baseVolume = -1;
    private long pendingSeek = -1;
    private SurfaceHolder surfaceHolder;
    private Handler controlsHandler;
    private Handler aspectHandler;
    private boolean controlsShown;
    /**
     * Bound to the main looper. Message 2 hides the controls if they are shown; message 4 hides
     * the volume, brightness and fast-forward overlays. It also carries the retry runnable, tagged
     * with retryTimer.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                // Sent by onGestureEnd with a 500 ms delay, so the gesture overlays stay visible
                // briefly after the finger lifts.
                case 4:
                    controls.find(R.id.app_video_volume_box).hide();
                    controls.find(R.id.app_video_brightness_box).hide();
                    controls.find(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }

    };

    /**
     * Only stores the views and creates helpers; no player exists until startPlayback.
     * controlsHandler and aspectHandler use the looper of the calling thread, so this must run on
     * a thread that has one, normally the UI thread.
     */
    public VlcPlayer(Activity activity, SurfaceView videoView, SurfaceHolder surfaceHolder, TextView timeText, SeekBar progressBar, SurfaceView subtitleView) {
        this.videoView = videoView;
        this.surfaceHolder = surfaceHolder;
        this.timeText = timeText;
        this.progressBar = progressBar;
        this.activity = activity;
        this.subtitleView = subtitleView;
        controlsHandler = new Handler();
        aspectHandler = new Handler();
        controls = new ViewHelper(activity);
    }

    /**
     * percent is the total drag fraction from onScroll and is added to the brightness captured at
     * the start of the drag. Only this window's brightness changes, not the system setting.
     */
    private void adjustBrightness(float percent) {
        if (brightnessLevel < 0) {
            brightnessLevel = activity.getWindow().getAttributes().screenBrightness;
            // A non-positive window value, which includes the negative "no override" default,
            // starts the drag from 0.50; positive values below 0.01 are raised to 0.01.
            if (brightnessLevel <= 0.00f) {
                brightnessLevel = 0.50f;
            } else if (brightnessLevel < 0.01f) {
                brightnessLevel = 0.01f;
            }
        }
        Log.d(getClass().getSimpleName(), "brightness:" + brightnessLevel + ",percent:" + percent);
        controls.find(R.id.app_video_volume_box).hide();
        controls.find(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        // Example: a base of 0.50 dragged up by 0.30 gives 0.80, shown as "80%"; a drag of -0.60
        // would give -0.10, which is clamped to 0.01 ("1%").
        lpa.screenBrightness = brightnessLevel + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        controls.find(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    public void showStatus(String text) {
        controls.find(R.id.sfView).hide();
        controls.find(R.id.app_video_status).show();
        controls.find(R.id.app_video_status_text).setText(text);
    }

    /**
     * Builds the address by plain concatenation: base "a/", index 5 and extension "ts" give
     * "a/5.ts". It does nothing when libVlc is null, so it only works after startPlayback has
     * created the player.
     */
    private void playMedia(String mediaBase, int mediaIndex, String mediaExtension) {

        if (libVlc != null) {
            final Media media = new Media(libVlc, Uri.parse(mediaBase + mediaIndex + "." + mediaExtension));
            mediaPlayer.setMedia(media);
            // Only the local Media handle is released here, after it has been passed to the
            // player.
            media.release();
            prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The saved mode (default 3, 16:9) is applied before play. Modes 1 and 2 need a video
            // track, which is not known yet, so for them this first call returns early and the
            // Playing event applies them again.
            aspectRatio = prefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectRatio, false);
            mediaPlayer.play();

        }
    }


    /**
     * Works like adjustBrightness but on the music stream, scaling the drag fraction by the
     * device's maximum volume index. Forced hideControls clears the normal controls, so only the
     * volume overlay stays visible.
     */
    private void adjustVolume(float percent) {
        if (baseVolume == -1) {
            baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (baseVolume < 0) {
                baseVolume = 0;
            }
        }
        hideControls(true);
        // Example: maxVolume 15, base 7, percent 0.2 gives 7 + 3 = 10, then (10 / 15) * 100 = 66
        // after truncation, shown as "66%". A result of 0 shows "off" and the muted icon.
        int newVolume = baseVolume + ((int) (maxVolume * percent));
        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        int volumePercent = (int) ((newVolume * 1.0 / maxVolume) * 100);
        String volumeText = volumePercent + "%";
        if (volumePercent == 0) {
            volumeText = "off";
        }
        controls.find(R.id.app_video_volume_icon).setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        controls.find(R.id.app_video_brightness_box).hide();
        controls.find(R.id.app_video_volume_box).show();
        controls.find(R.id.app_video_volume).setText(volumeText).show();
    }

    /**
     * Maps a player state to UI changes; the error case also decides between another restart and
     * giving up.
     */
    private void onStateChanged(int state) {
        this.state = state;
        if (state == STATE_ERROR) {
            // Copies of the current media fields go into the retry runnable, so it restarts the
            // same stream even after startPlayback has overwritten the fields.
            final String mediaBase = this.mediaBase;
            final int mediaIndex = this.mediaIndex;
            final String mediaExtension = this.mediaExtension;
            final boolean startPaused = this.startPaused;
            // After maxRetries consecutive failures the overlay is cleared, the problem message is
            // shown and the player is released. That also drops any retry still pending, and the
            // process stops until a new start.
            if (retryCount >= maxRetries) {
                resetOverlay();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
            } else {
                retrying = true;
                // Retries run 3000 ms apart, each restarting playback with the values captured
                // when the error arrived. retryCount is reset to 0 by the playing and time-changed
                // states, so only consecutive failures count toward maxRetries. uiHandler carries
                // them, so hiding the controls does not cancel one; releasePlayer, which another
                // start calls first, does.
                uiHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        resetOverlay();
                        // The time is read from the old player before startPlayback releases it.
                        // It is stored as a string and read back by the progress loop once the new
                        // player reports time 0.
                        final long currentSeekTime = mediaPlayer.getTime();
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimePrefsEditor = seekTimePrefs.edit();
                        seekTimePrefsEditor.putString("currentSeekTime", String.valueOf(currentSeekTime));
                        seekTimePrefsEditor.apply();
                        DialogUtils.showMessage(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        durationKnown = false;
                        seekRestored = false;
                        startPlayback(mediaBase, mediaIndex, mediaExtension, startPaused);
                    }
                }, retryTimer, SystemClock.uptimeMillis() + 3000);
            }
        } else if (state == STATE_BUFFERING) {
            controls.find(R.id.app_video_loading).show();
        } else if (state == STATE_PLAYING) {
            // Reaching playing resets the retry counter. With startPaused set, focus moves to the
            // pause button so a remote can reach it at once.
            retryCount = 0;
            controls.find(R.id.exo_play).hide();
            controls.find(R.id.exo_pause).show();
            if (startPaused) {
                controls.find(R.id.exo_pause).requestFocusOn();

            }

            controls.find(R.id.app_video_loading).hide();
        } else if (state == STATE_STOPPED) {
            // The event listener sends this state for every TimeChanged event, so it fires
            // repeatedly during normal playback. Each time it resets retryCount and shows the
            // pause button.
            retryCount = 0;
            controls.find(R.id.exo_play).hide();
            controls.find(R.id.exo_pause).show();

            controls.find(R.id.app_video_loading).hide();
        } else if (state == STATE_PAUSED) {
            controls.find(R.id.exo_play).show();
            controls.find(R.id.exo_pause).hide();
            if (startPaused) {
                controls.find(R.id.exo_play).requestFocusOn();
            }
            // A paused or finished stream brings the controls up for controlsTimeout (7000 ms).
            showControls(controlsTimeout);
        }
    }

    /**
     * gestureDetector is created in startPlayback just before this is called, so the listener
     * always has a detector once it is attached.
     */
    private void setupTouch() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    // When the detector consumes an event it is not examined further, so an
                    // ACTION_UP reaches onGestureEnd only when the detector returned false for it.
                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onGestureEnd();
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Handle gesture up
     */
    private void onGestureEnd() {
        // Resetting both bases to -1 makes the next drag capture fresh starting levels instead of
        // adding to stale ones.
        baseVolume = -1;
        brightnessLevel = -1;
        if (pendingSeek >= 0) {
        }
        // Removing the earlier message first means only the last lift counts: the overlays hide
        // 500 ms after the final lift, not after the first one.
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears loading, status and time views and hides the controls at once. It is used before each
     * retry and before the final error message.
     */
    private void resetOverlay() {
        controls.find(R.id.app_video_loading).hide();
        controls.find(R.id.app_video_status).hide();
        showTimeText(false);
        hideControlsNow();
    }

    /**
     * Reads mediaPlayer directly, so it must only run after startPlayback has created a player.
     * Focus follows the visible button.
     */
    private void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {
            controls.find(R.id.exo_play).hide();
            controls.find(R.id.exo_pause).show();
            controls.find(R.id.exo_pause).requestFocusOn();

        } else {
            controls.find(R.id.exo_pause).hide();
            controls.find(R.id.exo_play).show();
            controls.find(R.id.exo_play).requestFocusOn();

        }
    }

    /**
     * Hides system UI
     */
    @SuppressLint({"InlinedApi"})
    @SuppressWarnings("deprecation")
    public void hideSystemUi() {
        // Immersive sticky mode keeps the status and navigation bars hidden; a swipe shows them
        // only for a moment.
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the top bar, the control row and the seek bar row, and schedules them to hide again.
     * Each call adds another delayed hide, and hideControlsNow cancels every pending one at once.
     */
    public void showControls(int timeoutMillis) {

        controls.find(R.id.app_video_top_box).show();
        controls.find(R.id.controls).show();
        controls.find(R.id.ll_seekbar_time).show();
        if (!timeTextShown) {
            showTimeText(true);
        }
        // re-show fullscreen toggle
        if (!fullscreenEnabled) {
            controls.find(R.id.app_video_fullscreen).show();
        }
        controlsShown = true;
        // The controls hide again timeoutMillis after being shown.
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, timeoutMillis);
        updatePlayPauseIcon();

    }

    /**
     * Modes run 0 to 5, matching cycleAspectRatio: best fit, fill, fit screen, 16:9, 4:3 and
     * centre. Any other value only updates the label popup.
     */
    public void setAspectRatio(int aspectRatioMode, boolean showUi) {
        boolean videoSwapped = false;
        // Sizes come from the decor view, so they are 0 before the first layout pass.
        int displayWidth = activity.getWindow().getDecorView().getWidth();
        int displayHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout aspectRatioLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectRatioText = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (aspectRatioMode) {
            case 0:
                // resets aspect ratio and scale to their defaults
                aspectRatioText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
                // aspect ratio that fits whole screen by cutting off parts
                Media.VideoTrack vt = mediaPlayer.getCurrentVideoTrack();
                // With no video track yet, modes 1 and 2 return here and skip the label popup as
                // well; the Playing event calls this again.
                if (vt == null) {
                    return;
                }
                // A track rotated by 90 degrees has width and height swapped before any ratio is
                // computed.
                if (vt.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vt.orientation == Media.VideoTrack.Orientation.RightTop) {
                    videoSwapped = true;
                }
                int videoWidth = videoSwapped ? vt.height : vt.width;
                int videoHeight = videoSwapped ? vt.width : vt.height;

                // Non-square pixels widen the frame: 720 wide with a sample aspect of 16:15
                // becomes 720 * 16 / 15 = 768.
                if (vt.sarNum != vt.sarDen) {
                    videoWidth = videoWidth * vt.sarNum / vt.sarDen;
                }
                float videoAspectRatio = (float) videoWidth / (float) videoHeight;
                float displayAspectRatio = (float) displayWidth / (float) displayHeight;
                float scale;
                // Example: a 1920x1080 video (ratio 1.78) on a 1280x800 display (ratio 1.6) takes
                // the vertical branch, giving scale 800 / 1080 = 0.74. The frame is then about
                // 1422 wide and its sides are cut off.
                if (displayAspectRatio >= videoAspectRatio)
                    scale = (float) displayWidth / videoWidth; // horizontal
                else
                    scale = (float) displayHeight / videoHeight; // vertical
                aspectRatioText.setText("Fill");
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
                break;
            case 2:
                // aspect ratio that fits whole screen with borders if necessary
                vt = mediaPlayer.getCurrentVideoTrack();
                if (vt == null) {
                    return;
                }
                if (vt.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vt.orientation == Media.VideoTrack.Orientation.RightTop) {
                    videoSwapped = true;
                }
                aspectRatioText.setText("Fit Screen");
                mediaPlayer.setScale(0);
                // Fit Screen forces the display's own ratio onto the video, reversed when the
                // track is rotated.
                mediaPlayer.setAspectRatio(videoSwapped ? displayHeight + ":" + displayWidth : displayWidth + ":" + displayHeight);
                break;
            case 3:
                aspectRatioText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                aspectRatioText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                aspectRatioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
        // Removing earlier callbacks restarts the 3000 ms timer, so quickly cycling through modes
        // keeps the label visible until 3 s after the last change.
        if (showUi) {
            aspectRatioLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    public void setStartPaused(Boolean startValue) {
        startPaused = startValue;
    }

    public void setTitle(CharSequence charSequence) {
        controls.find(R.id.app_video_title).setText(charSequence);
    }

    /**
     * The only entry point that creates a player. It is also what each retry calls with the
     * captured values.
     */
    public void startPlayback(final String mediaBase, final int mediaIndex, final String mediaExtension, boolean startPaused) {
        // Releasing first stops the old progress loop, cancels any pending retry and frees the
        // previous LibVLC, so repeated starts never leave two players running.
        releasePlayer();
        controls.find(R.id.sfView).show();
        try {
            this.mediaIndex = mediaIndex;
            this.mediaExtension = mediaExtension;
            this.mediaBase = mediaBase;
            this.startPaused = startPaused;
            tracksSelected = false;

            final ArrayList<String> args = new ArrayList<>();
            // libVLC options: RTSP over TCP, reconnect on dropped HTTP streams, 2000 ms of network
            // buffering and verbose logging.
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            args.add("-vvv");
            libVlc = new LibVLC(activity, args);
            surfaceHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            // The subtitle surface is layered above the video and ends up with a translucent
            // format, since the second setFormat call replaces the first, so the video shows
            // through.
            videoSurfaceHolder = subtitleView.getHolder();
            videoSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            videoSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            videoSurfaceHolder.addCallback(surfaceCallback);

            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoView);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The view's size may still be 0 here; surfaceCallback updates the window size when
            // the subtitle surface reports its real dimensions.
            vlcVout.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + metrics.widthPixels + " swidthH: " + metrics.heightPixels);
            vlcVout.setSubtitlesView(subtitleView);
            vlcVout.addCallback(this);
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new PlayerGestureListener());
            setupTouch();
            // An empty base creates the player without media. The seek bar maximum is then left
            // unchanged.
            if (!mediaBase.equals("")) {
                playMedia(mediaBase, mediaIndex, mediaExtension);
                // The maximum starts at 0 because the duration is unknown; the progress loop sets
                // it once position and time allow it to be derived.
                progressBar.setMax(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        // The progress loop runs once at once and then every 1000 ms until releasePlayer removes
        // it. It only updates anything while the player reports it is playing.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {

            @Override
            public void run() {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // After a retry the new stream starts at 0, so it is moved once to the
                        // time saved by the retry runnable. seekRestored stops this from
                        // repeating.
                        if (!seekRestored && mediaPlayer.getTime() == 0 && retrying) {
                            seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            final String currentSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                            mediaPlayer.setTime(Long.parseLong(currentSeekTime));
                            seekRestored = true;
                        }
                        if (!durationKnown) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                progressBar.setMin(0);
                            }
                            // Duration in seconds is derived from time divided by fractional
                            // position: 30000 ms at position 0.25 gives 120000 ms, so the maximum
                            // becomes 120. A result of 0 leaves durationKnown false, and the next
                            // tick tries again.
                            long length = (int) (mediaPlayer.getTime() / mediaPlayer.getPosition()) / 1000;

                            if (length != 0) {
                                progressBar.setMax((int) (length));
                                durationKnown = true;
                            }
                        }

                        // Seeks once to the externally saved time when restoreSeekPending is set.
                        // A stored "0" only clears the flag.
                        if (restoreSeekPending) {
                            seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            final String curSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                            if (!curSeekTime.equals("0")) {
                                mediaPlayer.setTime(Long.parseLong(curSeekTime));
                                restoreSeekPending = false;
                            } else {
                                restoreSeekPending = false;
                            }
                        }
                        long currentPosition = mediaPlayer.getTime();
                        // Example: time 125000 ms at position 0.5 gives a total of 250000 ms,
                        // shown as "02:05 / 04:10", with progress 125. Minutes are not split into
                        // hours, so 3700000 ms shows as 61 minutes.
                        long totalDuration = (long) (currentPosition / mediaPlayer.getPosition());
                        int currentMinutes = (int) (currentPosition / 60000);
                        int currentSeconds = (int) (currentPosition / 1000 % 60);
                        int totalMinutes = (int) (totalDuration / 60000);
                        int totalSeconds = (int) (totalDuration / 1000 % 60);
                        String time = String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, totalMinutes, totalSeconds);
                        int nowSeconds = currentMinutes * 60 + currentSeconds;
                        progressBar.setProgress(nowSeconds);
                        timeText.setText(time);
                    }
                }
                // The loop reschedules itself even when there is no player or it is not playing.
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        progressRunnable.run();
        // The seek bar works in seconds, matching the maximum derived in the progress loop.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("NEW POS", "pos is : " + progress);
                if (progress != 0) {
                    if (fromUser) {
                        // Only user drags seek, and only to a nonzero value: progress 60 of a
                        // maximum of 120 becomes position 0.5. Updates from the progress loop
                        // carry fromUser false and are ignored.
                        float calPos = (float) progress / progressBar.getMax();
                        mediaPlayer.setPosition(calPos);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e("onStartTrackingTouch", "pos is : " + seekBar);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("onStopTrackingTouch", "pos is : " + seekBar);

            }
        });
        initHandler = new Handler();
        initRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        initHandler.postDelayed(initRunnable, 3000);

    }

    /**
     * Without forced, this does nothing when the controls are not marked shown. It also hides the
     * time views and makes the fullscreen toggle invisible, which hideControlsNow alone does not
     * do.
     */
    public void hideControls(boolean forced) {
        if (forced || controlsShown) {
            showTimeText(false);
            controls.find(R.id.app_video_top_box).hide();
            controls.find(R.id.controls).hide();
            // Invisible rather than gone, so the toggle keeps its place in the layout.
            controls.find(R.id.app_video_fullscreen).makeInvisible();
            controls.find(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideControlsNow();
        }
    }

    /**
     * Hides only the three control rows and cancels the pending auto-hide; the time views and
     * fullscreen toggle are left as they are.
     */
    public void hideControlsNow() {
        controls.find(R.id.app_video_top_box).hide();
        controls.find(R.id.controls).hide();
        controls.find(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        // Clears the pending hide timers; the delayed retry from onStateChanged is on uiHandler.
        controlsHandler.removeCallbacksAndMessages(null);
    }

    public void setResumePosition(int resumePosition) {
        this.resumePosition = resumePosition;
    }

    /**
     * Toggles the current-time, end-time and seek bar views together.
     */
    public void showTimeText(boolean show) {
        controls.find(R.id.app_video_currentTime).setVisibility(show ? View.VISIBLE : View.GONE);
        controls.find(R.id.app_video_endTime).setVisibility(show ? View.VISIBLE : View.GONE);
        controls.find(R.id.app_video_seekBar).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public int getResumePosition() {
        return this.resumePosition;
    }

    /**
     * trackId is a libVLC track id, such as one from the static audioTracks list.
     */
    public void selectAudioTrack(int trackId) {
        mediaPlayer.setAudioTrack(trackId);
    }

    public void cycleAspectRatio() {
        // Steps through modes 0 to 5 and saves the new one: from 5 it goes to 6, wraps to 0 (best
        // fit), is saved and is shown with the label popup.
        aspectRatio++;

        prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // wrap around after the last mode
        if (aspectRatio == 6) {
            aspectRatio = 0;
        }
        prefsEditor.putInt("aspect_ratio", aspectRatio);
        prefsEditor.apply();
        setAspectRatio(aspectRatio, true);
    }

    public void selectSubtitleTrack(int trackId) {
        // The subtitle surface is made visible before the track is set, so the chosen subtitles
        // have somewhere to draw.
        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackId);
    }

    /**
     * Stops the progress loop and drops a pending retry. The rest is guarded by libVlc, which is
     * nulled at the end, so repeated calls do nothing. The output is detached before the player
     * and LibVLC are released.
     */
    public void releasePlayer() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        uiHandler.removeCallbacksAndMessages(retryTimer);
        if (libVlc != null) {
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * Right-half vertical drags change volume and left-half drags change brightness; taps toggle
     * the controls. Horizontal drags and double taps change nothing here.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean horizontalScroll = false;
        private boolean touchStart;
        private boolean rightSide;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture so the next onScroll can fix its direction and side.
            touchStart = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (event1 != null && event2 != null) {
                float startX = event1.getX();
                float deltaY = event1.getY() - event2.getY();
                if (touchStart) {
                    // The first scroll step decides the direction for the whole gesture, comparing
                    // that step's horizontal and vertical movement.
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    // The side is taken from where the finger first touched, compared with half
                    // the screen width read in startPlayback.
                    rightSide = startX > screenWidth * 0.5f;
                    touchStart = false;
                }
                if (!horizontalScroll) {
                    // deltaY is measured from the touch-down point, not from the previous event, so
                    // percent is the total drag fraction. That is why the base volume and
                    // brightness are captured once per drag. Dragging up gives a positive value.
                    float percent = deltaY / videoView.getHeight();
                    if (rightSide) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }
                return super.onScroll(event1, event2, distanceX, distanceY);
            }
            // A scroll with an absent event is not consumed.
            return false;
        }

        /**
         * Always consumed, so the tap's ACTION_UP does not reach onGestureEnd in setupTouch.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (controlsShown) {
                hideControls(false);
            } else {
                final AppBarLayout appBarLayout = activity.findViewById(R.id.appbar_toolbar);
                final LinearLayout layout = activity.findViewById(R.id.app_video_top_box);
                final LinearLayout layoutControls = activity.findViewById(R.id.controls);
                final LinearLayout layoutProgressBar = activity.findViewById(R.id.ll_seekbar_time);
                // When the controls are not marked shown but the top bar is still visible, the
                // three rows are hidden directly. Otherwise they are shown with the standard
                // timeout.
                if (layout.getVisibility() == View.VISIBLE) {
                    layout.setVisibility(View.GONE);
                    layoutControls.setVisibility(View.GONE);
                    layoutProgressBar.setVisibility(View.GONE);
                } else {
                    showControls(controlsTimeout);
                }
            }
            return true;
        }

        /**
         * Shadows the outer hideControls inside this listener. It leaves controlsShown to
         * hideControlsNow, which clears it.
         */
        public void hideControls(boolean forced) {
            if (forced || controlsShown) {
                showTimeText(false);
                controls.find(R.id.app_video_top_box).hide();
                controls.find(R.id.controls).hide();
                controls.find(R.id.app_video_fullscreen).makeInvisible();
                controls.find(R.id.ll_seekbar_time).hide();
                hideControlsNow();

            }
        }
    }

    /**
     * A single-slot view wrapper: find stores the view, and every later call in the chain acts on
     * that stored view. Each use must therefore start with find. Every action does nothing when
     * the id was not found.
     */
    class ViewHelper {
        private final Activity activity;
        private View v;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (v != null)
                v.setVisibility(View.VISIBLE);
            return this;
        }

        public ViewHelper find(int id) {
            v = activity.findViewById(id);
            return this;
        }

        public ViewHelper hide() {
            if (v != null)
                v.setVisibility(View.GONE);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            // Only text views get text; on any other view, or a missing one, the call does
            // nothing.
            if (v != null && v instanceof TextView)
                ((TextView) v).setText(text);
            return this;
        }

        public ViewHelper requestFocusOn() {
            if (v != null)
                v.requestFocus();
            return this;
        }

        public ViewHelper setImageResource(int rsid) {
            // No separate null check is needed, because instanceof is false for null.
            if (v instanceof ImageView)
                ((ImageView) v).setImageResource(rsid);
            return this;
        }

        public ViewHelper setVisibility(int visibility){
            if (v != null)
                v.setVisibility(visibility);
            return this;
        }

        public ViewHelper makeInvisible(){
            if (v != null)
                v.setVisibility(View.INVISIBLE);
            return this;
        }
    }

    /**
     * Registered on the subtitle surface's holder in startPlayback; only size changes do any work.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Only before the first startPlayback is mediaPlayer null. After a release it still
            // holds the released player, so this branch runs then too.
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width,height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    /**
     * Turns libVLC events into state changes. It calls the outer class directly, so the event work
     * runs on this VlcPlayer's fields.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer> mOwner;

        PlayerEventListener(VlcPlayer owner) {
            mOwner = new WeakReference<VlcPlayer>(owner);
        }

        @Override
        public void onEvent(VLCEvent event) {
            // Only media player events are expected on this listener, so the event is cast without
            // a check.
            handleEvent((MediaPlayer.Event) event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcPlayer player = mOwner.get();

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onStateChanged(STATE_BUFFERING);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(STATE_PLAYING);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // The video track is known now, so Fill and Fit Screen can take effect.
                    setAspectRatio(aspectRatio, false);
                    // On the first start of a media, select the first audio and subtitle tracks
                    // whose id is not -1 (the disable entry) and save their ids; a start after a
                    // pause keeps the user's choice. On a retry, the tracks are left as they are
                    // and the saved delays are reapplied instead.
                    if (!retrying && !tracksSelected) {
                        final MediaPlayer.TrackDescription[] audioTrackList = mediaPlayer.getAudioTracks();
                        final MediaPlayer.TrackDescription[] spuTrackList = mediaPlayer.getSpuTracks();
                        if (audioTrackList != null) {
                            for (final MediaPlayer.TrackDescription trackDescription :
                                    audioTrackList) {
                                // Only the first usable track is taken from each list, and its id
                                // is saved as a string. An empty list, or one holding only the -1
                                // entry, leaves the current track unchanged.
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setAudioTrack(trackDescription.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackPrefsEditor = audioTrackPrefs.edit();
                                    audioTrackPrefsEditor.putString("currentAudioTrack", String.valueOf(trackDescription.id));
                                    audioTrackPrefsEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (spuTrackList != null) {
                            for (final MediaPlayer.TrackDescription trackDescription :
                                    spuTrackList) {
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setSpuTrack(trackDescription.id);
                                    subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitlePrefsEditor = subtitlePrefs.edit();
                                    subtitlePrefsEditor.putString("currentSubtitleTrack", String.valueOf(trackDescription.id));
                                    subtitlePrefsEditor.apply();
                                    break;
                                }
                            }
                        }
                        // Snapshots the full track lists into the static arrays, and
                        // tracksSelected stops this block from running again for this media.
                        audioTracks = mediaPlayer.getAudioTracks();
                        subtitleTracks = mediaPlayer.getSpuTracks();
                        tracksSelected = true;
                    } else if (retrying) {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        final String currentAudioTrackDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        // The saved delays are stored as strings and parsed as longs; a missing
                        // key gives "0", so no delay.
                        mediaPlayer.setAudioDelay(Long.parseLong(currentAudioTrackDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        final String currentSubtitleTrackDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(currentSubtitleTrackDelay));

                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    // The end of the media is not an error: the play button comes up.
                    onStateChanged(STATE_PAUSED);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(STATE_ERROR);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    // TimeChanged fires many times during playback and is routed to the stopped
                    // state, which keeps resetting the retry counter while time advances.
                    onStateChanged(STATE_STOPPED);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Only sets the public positionChanged flag and logs; nothing in this class
                    // reads the flag.
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
            }
        }
    }
}
