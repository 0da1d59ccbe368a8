/*
 * Plays network video through libVLC on two SurfaceViews, one for video and one for subtitles, and
 * drives the on-screen controls around it. startPlayback first releases any earlier player, then
 * builds a new LibVLC and MediaPlayer, attaches both surfaces and installs the touch gesture
 * handling. If the base URL is not empty, it also loads the media built from the base URL, index
 * and extension. Player events come in through VlcEventListener and go to onPlayerStateChanged,
 * which updates the play/pause and loading views, picks tracks on the first start and schedules
 * delayed restarts after errors. Vertical drags change brightness or volume, taps toggle the
 * controls, and ViewHelper does every view lookup and visibility change by binding one view id at
 * a time.
 */
package com.torranex.elitetviptvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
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

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class VlcPlayerView implements IVLCVout.Callback {
    private Handler delayHandler;
    private Runnable delayRunnable;
    private SurfaceView videoSurface;
    private SurfaceHolder surfaceHolder;
    private TextView timeText;
    private SeekBar seekBar;
    private Activity activity;
    private SurfaceView subtitleView;
    /**
     * Holds the saved aspect ratio mode under "aspect_ratio". playMedia reads it and
     * toggleAspectRatio writes it.
     */
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    /**
     * Carries the overlay hide timer that showControls posts. hideOverlay removes every callback
     * on it.
     */
    private Handler controlsHandler;
    /**
     * Carries the timer that hides the aspect ratio label 3000 ms after setAspectRatio shows it.
     */
    private Handler aspectHandler;
    private SharedPreferences subtitlePrefs;
    private SharedPreferences audioPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    /**
     * The retry runnable writes the current playback time here as a string under
     * "currentSeekTime".
     */
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor seekEditor;
    private View touchView;
    private boolean controlsVisible;
    /**
     * Filled with the full audio and subtitle track lists on the first successful start. Because
     * they are static, they can be read without a player instance.
     */
    public static MediaPlayer.TrackDescription[] audioTracks, subtitleTracks;
    public IVLCVout vlcVout;
    /**
     * When true, showControls does not show the fullscreen button.
     */
    private boolean fullscreenHidden;
    /**
     * Maximum STREAM_MUSIC volume, read in startPlayback. adjustVolume scales by it and divides by
     * it.
     */
    private int maxVolume;
    private AudioManager audioManager;
    /**
     * mediaIndex, mediaExtension and mediaBaseUrl are saved by startPlayback so that an error
     * retry can rebuild the same media URL.
     */
    private int mediaIndex;
    private String mediaExtension;
    private int resumePosition = 0;
    private String mediaBaseUrl;
    /**
     * Read only to decide whether the play or pause button takes focus when the state changes.
     */
    private boolean startPaused;
    public boolean autoPlay = true;
    private boolean controlsLocked = false;
    private int hideDelay = 7000;
    private int STATE_ERROR = -1;
    private int STATE_IDLE = 0;
    private int STATE_BUFFERING = 1;
    private int STATE_PLAYING = 2;
    private int STATE_PAUSED = 3;
    private int STATE_ENDED = 4;
    private int STATE_STOPPED = 5;
    /**
     * Last state passed to onPlayerStateChanged. The STATE_ constants above are the only values it
     * receives.
     */
    private int currentState = STATE_IDLE;
    /**
     * Counts restarts since the last Playing or TimeChanged event, both of which reset it to 0.
     * Once it reaches maxRetries, the next error gives up instead of retrying.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    public boolean retrying = false;
    /**
     * Cleared by each startPlayback and set once the first audio and subtitle tracks have been
     * picked.
     */
    public boolean trackSelectionDone = false;
    /** Marks the pending retry on hideHandler, so releasePlayer can drop it. */
    private final Object retryTimer = new Object();
    /**
     * brightness and volumeBase use -1 for "not captured yet". The first scroll step of a drag
     * stores the current value, and resetGestureState sets it back to -1 when the finger lifts, so
     * each drag works relative to its own starting level.
     */
    private float brightness = -1;
    private int volumeBase = -1;

    private ViewHelper viewHelper;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    public MediaPlayer.EventListener eventListener = new VlcEventListener(this);
    private GestureDetector gestureDetector;
    private long pendingSeek = -1;
    /**
     * Screen width in pixels, set in startPlayback. onScroll compares against half of it to tell a
     * left-half drag from a right-half drag.
     */
    private int screenWidth;
    /**
     * Becomes true on a PositionChanged event.
     */
    public boolean playerReady = false;
    /**
     * Aspect ratio mode from 0 to 5, as laid out in setAspectRatio. The default 3 is 16:9, and
     * toggleAspectRatio wraps 6 back to 0.
     */
    private int aspectRatioMode = 3;
    /**
     * Runs on the main looper. Message 4 hides the volume, brightness and fast-forward boxes, and
     * resetGestureState sends it 500 ms after a finger lifts. Retry runnables tagged with
     * retryTimer are also queued here.
     */
    private Handler hideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewHelper.bindView(R.id.app_video_volume_box).hide();
                    viewHelper.bindView(R.id.app_video_brightness_box).hide();
                    viewHelper.bindView(R.id.app_video_fastForward_box).hide();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Holder of the subtitle surface, set up in startPlayback.
     */
    private SurfaceHolder videoHolder;

    /**
     * Only stores the views; no player exists until startPlayback. The two Handlers use the
     * calling thread's looper, so this constructor must run on a thread that has one, normally the
     * UI thread.
     */
    public VlcPlayerView(Activity activity,
                         SurfaceView videoSurface,
                         SurfaceHolder surfaceHolder,
                         TextView timeText,
                         SeekBar seekBar,
                         SurfaceView subtitleView) {
        this.videoSurface = videoSurface;
        this.surfaceHolder = surfaceHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleView = subtitleView;
        controlsHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(activity);
    }

    /**
     * percent is a fraction of the video surface height, positive for an upward drag. Because
     * onScroll measures from the point where the finger went down, each call adds the whole drag
     * so far to the brightness captured at the start, not to the previous step.
     */
    private void adjustBrightness(float percent) {
        if (this.brightness < 0.0F) {
            this.brightness = activity.getWindow().getAttributes().screenBrightness;
            // A window that keeps the system brightness reports a negative value, so the drag then
            // starts from the middle, 0.5.
            if (this.brightness <= 0.0F) {
                this.brightness = 0.5F;
            } else if (this.brightness < 0.01F) {
                this.brightness = 0.01F;
            }
        }
        Log.d(getClass().getSimpleName(), "brightness:" + this.brightness + ",percent:" + percent);
        this.viewHelper.bindView(R.id.app_video_volume_box).hide();
        this.viewHelper.bindView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // Example: a start of 0.5 and a drag up 30% of the surface height give 0.8, shown as
        // "80%". The lower clamp of 0.01 keeps the screen from going fully dark.
        layoutParams.screenBrightness = (percent + this.brightness);
        if (layoutParams.screenBrightness > 1.0F) {
            layoutParams.screenBrightness = 1.0F;
        } else if (layoutParams.screenBrightness < 0.01F) {
            layoutParams.screenBrightness = 0.01F;
        }
        this.viewHelper.bindView(R.id.app_video_brightness).setText((int) (layoutParams.screenBrightness * 100.0F) + "%");
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * Hides the view with id sfView and shows the status box with the given text. startPlayback
     * shows sfView again.
     */
    public void showStatus(String text) {
        this.viewHelper.bindView(R.id.sfView).hide();
        this.viewHelper.bindView(R.id.app_video_status).show();
        this.viewHelper.bindView(R.id.app_video_status_text).setText(text);
    }

    /**
     * Receives libVLC player events through onEvent and dispatches on the event type.
     */
    private class VlcEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayerView> outerRef;

        VlcEventListener(VlcPlayerView player) {
            this.outerRef = new WeakReference<>(player);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcPlayerView playerEpgView = this.outerRef.get();
            // Turns libVLC events into this view's states. Events without a case, including
            // the ones listed last, are ignored.
            switch (event.type) {
                default:
                    return;
                case MediaPlayer.Event.Buffering:
                    onPlayerStateChanged(STATE_BUFFERING);
                    return;
                case MediaPlayer.Event.Playing:
                    onPlayerStateChanged(STATE_PLAYING);

                    // Re-enables the video track on each start, so a restart after pause or retry
                    // shows video again.
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // The video track is known now, so Fill and Fit Screen can take effect.
                    setAspectRatio(aspectRatioMode, false);

                    // retrying is set on the first error and cleared only when retries run out.
                    // After any retry, every later start takes the delay-restore branch instead of
                    // picking tracks. A start after a pause keeps the user's choice.
                    if (!retrying && !trackSelectionDone) {
                        // First successful start: pick the first real audio and subtitle tracks.
                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] subtitleTracks = mediaPlayer.getSpuTracks();
                        if (audioTracks != null && audioTracks.length > 0) {
                            for (MediaPlayer.TrackDescription track : audioTracks) {

                                if (track.id != -1) {
                                    mediaPlayer.setAudioTrack(track.id);
                                    audioPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    audioEditor.apply();
                                    break;
                                }
                            }
                        }

                        if (subtitleTracks != null && subtitleTracks.length > 0) {
                            for (MediaPlayer.TrackDescription track : subtitleTracks) {

                                if (track.id != -1) {
                                    mediaPlayer.setSpuTrack(track.id);
                                    subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleEditor = subtitlePrefs.edit();
                                    subtitleEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
                                    subtitleEditor.apply();
                                    break;
                                }
                            }
                        }
                        // The lists are read again after the selection and kept in the static
                        // fields.
                        VlcPlayerView.audioTracks = mediaPlayer.getAudioTracks();
                        VlcPlayerView.subtitleTracks = mediaPlayer.getSpuTracks();
                        trackSelectionDone = true;
                    } else if (retrying) {
                        // After a retry, restore the saved audio and subtitle delays.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        // Delays are stored as strings with "0" as the default. A value that is
                        // not a number makes Long.parseLong throw inside this event handler.
                        String currentAudioTrackDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(currentAudioTrackDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String currentSubtitleTrackDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(currentSubtitleTrackDelay));
                    }
                    return;
                case MediaPlayer.Event.EndReached:
                    // The end of the stream is not an error: the play button comes up.
                    onPlayerStateChanged(STATE_PAUSED);
                    return;
                case MediaPlayer.Event.EncounteredError:
                    onPlayerStateChanged(STATE_ERROR);
                    return;

                // Every TimeChanged sets STATE_STOPPED, which resets retryCount and shows the
                // pause button. During steady playback, the retry counter therefore stays at zero.
                case MediaPlayer.Event.TimeChanged:
                    onPlayerStateChanged(STATE_STOPPED);
                    return;

                case MediaPlayer.Event.PositionChanged:
                    playerReady = true;
                    return;

                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                case 263:
                case 264:

            }
        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event)event);
        }
    }

    /**
     * Records the state, then updates the views for it. An error either schedules a restart of the
     * same media after 3000 ms or, once retries are used up, tears the player down.
     */
    private void onPlayerStateChanged(int state) {
        currentState = state;

        if (state == this.STATE_ERROR) {

            // Captures the media parameters at the moment of the error so the delayed retry
            // restarts exactly this media.
            final String baseUrl = this.mediaBaseUrl;
            final int index = this.mediaIndex;
            final String extension = this.mediaExtension;
            final boolean paused = this.startPaused;

            // Example with maxRetries 5: errors one to five each schedule a retry, and the retries
            // raise the count to 5. If no Playing or TimeChanged event comes in between, the sixth
            // error lands here. Overlays are hidden, the small_problem text is shown, the player
            // is released and retrying is cleared.
            if (retryCount >= maxRetries) {

                hideAllOverlays();
                showStatus(activity.getResources().getString( R.string.small_problem));
                releasePlayer();
                retrying = false;

                return;
            }


            retrying = true;
            // This retry is queued on hideHandler, which hideOverlay leaves alone, so hiding the
            // controls during the 3000 ms wait does not drop it; releasePlayer, which another
            // start calls first, does.
            hideHandler.postAtTime(new Runnable() {


                @Override
                public void run() {
                    // The count rises when the retry runs, not when it is scheduled, so a retry
                    // dropped by releasePlayer is not counted.
                    retryCount++;

                    hideAllOverlays();

                    // The position is read before startPlayback releases the player. It is only
                    // stored here; this class does not seek to it on restart.
                    final long time = mediaPlayer.getTime();
                    seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                    seekEditor = seekPrefs.edit();
                    seekEditor.putString("currentSeekTime", String.valueOf(time));
                    seekEditor.apply();

                    // Shows the attempt as "(n/5)" after the error text, for example "(2/5)" on
                    // the second retry.
                    DialogUtils.showMessage(activity,activity.getResources().getString( R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");
                    startPlayback(baseUrl, index, extension, paused);

                }

            }, retryTimer, SystemClock.uptimeMillis() + 3000);
        } else if (state == STATE_BUFFERING) {

            viewHelper.bindView(R.id.app_video_loading).show();

        } else if (state == STATE_PLAYING) {
            retryCount = 0;
            viewHelper.bindView(R.id.exo_play).hide();
            viewHelper.bindView(R.id.exo_pause).show();

            if (startPaused) {
                viewHelper.bindView(R.id.exo_pause).focus();
            }

            viewHelper.bindView(R.id.app_video_loading).hide();

        } else if (state == STATE_STOPPED) {
            retryCount = 0;
            viewHelper.bindView(R.id.exo_play).hide();
            viewHelper.bindView(R.id.exo_pause).show();

            viewHelper.bindView(R.id.app_video_loading).hide();

        } else if (state == STATE_PAUSED) {

            viewHelper.bindView(R.id.exo_play).show();
            viewHelper.bindView(R.id.exo_pause).hide();

            if (startPaused) {
                viewHelper.bindView(R.id.exo_play).focus();
            }

            // Pausing, or reaching the end, shows the controls so the play button is reachable.
            showControls(hideDelay);
        }
    }

    private void setupTouchListener() {
        // All touches on app_video_box go to the gesture detector first. Scroll steps are not
        // consumed, so they also reach the switch below.
        touchView = activity.findViewById(R.id.app_video_box);
        touchView.setClickable(true);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {


                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }

                    // Masking drops the pointer index. This is reached only when the gesture
                    // detector did not consume the event.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_UP:
                            // Ends a drag: the captured base values are cleared and the info boxes
                            // hide after 500 ms. When the detector consumes the UP event, as
                            // onSingleTapUp does for a tap, this reset is skipped.
                            resetGestureState();
                            break;
                        default:
                            break;
                    }
                }
                return false;

            }

        });
    }

    /**
     * Works like brightness, on STREAM_MUSIC. The fraction is scaled by maxVolume,
     * added to the volume at the start of the gesture, then clamped to 0..maxVolume. Example: max
     * 15, base 5 and fraction 0.25 give 5 + 3 = 8, shown as 53%. A result of 0% shows "off".
     */
    private void adjustVolume(float percent) {
        // The base volume is captured once per drag and never goes below zero.
        if (volumeBase == -1) {
            volumeBase = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeBase < 0) {
                volumeBase = 0;
            }
        }


        // Unlike brightness, a volume drag force-hides the controls.
        hideControls(true);
        int setToVolume = (int) (percent * maxVolume) + volumeBase;
        if (setToVolume > maxVolume) {
            setToVolume = maxVolume;
        } else if (setToVolume < 0) {
            setToVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setToVolume, 0);
        int volPercent = (int) (setToVolume * 1.0D / maxVolume * 100.0D);

        String volumeText = volPercent + "%";
        if (volPercent == 0) {
            volumeText = "off";
        }

        viewHelper.bindView(R.id.app_video_volume_icon).setIcon(volPercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewHelper.bindView(R.id.app_video_brightness_box).hide();
        viewHelper.bindView(R.id.app_video_volume_box).show();
        viewHelper.bindView(R.id.app_video_volume).setText(volumeText).show();

    }

    /**
     * Per-gesture state: firstScroll is set by onDown, and the other two flags are fixed by the
     * first scroll step of that gesture.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean firstScroll;
        private boolean adjustVolume;
        private boolean horizontalScroll;

        /**
         * Hides the same views as hideControls. controlsVisible is cleared inside hideOverlay.
         */
        public void fadeControls(boolean force) {
            if ((force) || (controlsVisible)) {
                setOverlayVisible(false);
                viewHelper.bindView(R.id.app_video_top_box).hide();
                viewHelper.bindView(R.id.controls).hide();
                viewHelper.bindView(R.id.app_video_fullscreen).makeInvisible();
                viewHelper.bindView(R.id.ll_seekbar_time).hide();
                hideOverlay();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            // Double taps are consumed without doing anything.
            return true;

        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks the next scroll step as the first of a new gesture, so direction and screen
            // side are decided again.
            this.firstScroll = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if ((e1 == null) || (e2 == null)) {

                // A missing event is not consumed.
                return false;
            }
            float startX = e1.getX();
            // Positive when the finger is above the point where it went down. Example: on a 1000
            // px high surface, a finger 300 px above its start gives percent 0.3.
            float deltaY = e1.getY() - e2.getY();
            if (this.firstScroll) {

                // horizontalScroll is fixed on the first scroll step of a gesture. It is true when
                // that step moved at least as far sideways as up or down, and such drags change
                // neither brightness nor volume.
                this.horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);

                // Right half of the screen controls volume, left half brightness.
                this.adjustVolume = startX > screenWidth * 0.5F;
                this.firstScroll = false;
            }
            if (!this.horizontalScroll) {
                float percent = deltaY / videoSurface.getHeight();
                if (!this.adjustVolume) {
                    adjustBrightness(percent);
                } else {
                    adjustVolume(percent);
                }
            }
            // The base class returns false, so scroll steps are not consumed and the touch
            // listener still reaches its ACTION_UP handling.
            return super.onScroll(e1, e2, distanceX, distanceY);

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsVisible) {
                fadeControls(false);
            } else {

                // When controlsVisible is false, the top box's visibility decides the toggle: if
                // it is visible, all three control groups are set to GONE; otherwise showControls
                // brings them back.
                LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);

                if (topBox.getVisibility() == View.VISIBLE) {
                    topBox.setVisibility(View.GONE);
                    controls.setVisibility(View.GONE);
                    ll_seekbar_time.setVisibility(View.GONE);
                } else {

                    showControls(hideDelay);
                }

            }
            // The tap is consumed, so the touch listener does not run its ACTION_UP reset for it.
            return true;
        }
    }


    /**
     * Runs when a drag ends. Clearing the bases makes the next drag start from the then-current
     * brightness and volume.
     */
    private void resetGestureState() {
        this.volumeBase = -1;
        this.brightness = -1.0F;
        if (this.pendingSeek >= 0L) {


        }
        // Removing first leaves a single pending hide, so every drag end restarts the 500 ms wait.
        this.hideHandler.removeMessages(4);
        this.hideHandler.sendEmptyMessageDelayed(4, 500L);

    }

    /**
     * Does nothing if there is no player. The URL is base + index + "." + extension; for example,
     * base "a/", index 42 and extension "mp4" give "a/42.mp4".
     */
    private void playMedia(String baseUrl, int index, String extension) {
        if (libVlc == null) {
            return;
        }

        Media media = new Media(libVlc, Uri.parse(baseUrl + index + "." + extension));
        mediaPlayer.setMedia(media);
        // The player keeps its own reference to the media, so this local reference is dropped
        // right away.
        media.release();

        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);

        // Modes 1 and 2 need a video track, which does not exist before play, so they return
        // without effect here. The Playing event applies the mode again.
        setAspectRatio(aspectRatioMode, false);

        mediaPlayer.play();
    }

    /**
     * Clears the loading and status views and the whole control overlay, including its hide timer.
     */
    private void hideAllOverlays() {
        viewHelper.bindView(R.id.app_video_loading).hide();
        viewHelper.bindView(R.id.app_video_status).hide();
        setOverlayVisible(false);
        hideOverlay();
    }

    /**
     * Shows whichever button of the pair matches the player's state and gives it focus, so key
     * navigation lands on it. This needs a player created by startPlayback.
     */
    private void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {
            viewHelper.bindView(R.id.exo_play).hide();
            viewHelper.bindView(R.id.exo_pause).show();

            viewHelper.bindView(R.id.exo_pause).focus();
        } else {
            viewHelper.bindView(R.id.exo_pause).hide();
            viewHelper.bindView(R.id.exo_play).show();

            viewHelper.bindView(R.id.exo_play).focus();
        }
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi() {

        // With immersive sticky, a swipe shows the system bars for a moment and they hide again on
        // their own.
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the top box, controls and seek bar row. The time labels and seek bar appear only when
     * the controls are not locked. It then refreshes the play/pause button, which needs a player
     * to exist.
     */
    public void showControls(int duration) {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");
        viewHelper.bindView(R.id.app_video_top_box).show();
        viewHelper.bindView(R.id.controls).show();
        viewHelper.bindView(R.id.ll_seekbar_time).show();
        if (!controlsLocked) {

            setOverlayVisible(true);
        }

        if (!fullscreenHidden) {
            viewHelper.bindView(R.id.app_video_fullscreen).show();
        }

        // The overlay hides 5000 ms later; an earlier hide timer is dropped first.
        controlsHandler.removeCallbacksAndMessages(null);
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        }, 5000);

        updatePlayPauseIcon();
    }

    /**
     * No work on surface creation or destruction. Window size changes reach the output through
     * startPlayback and surfaceCallback.
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * Mode 0 is Best fit, 1 Fill, 2 Fit Screen, 3 16:9, 4 4:3 and 5 Centre. Any other value leaves
     * the player unchanged but still shows the label when showDialog is true. Screen size comes
     * from the decor view, which is 0 before layout.
     */
    public void setAspectRatio(int mode, boolean showDialog) {
        int videoWidth;
        int videoHeight;
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout llAspectRatio = activity.findViewById(R.id.ll_aspect_ratio);
        TextView tvAspectRatio = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode) {
            case 0:
                tvAspectRatio.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null) {
                    // For rotated tracks, width and height are swapped before scaling.
                    final boolean swapDimensions = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    videoWidth = swapDimensions ? videoTrack.height : videoTrack.width;
                    videoHeight = swapDimensions ? videoTrack.width : videoTrack.height;
                    if (videoTrack.sarNum != videoTrack.sarDen) {
                        // Applies the sample aspect ratio to the width. Example: 720x576 with SAR
                        // 16/15 becomes 768x576.
                        videoWidth = videoWidth * videoTrack.sarNum / videoTrack.sarDen;
                    }
                    float displayAspectRatio = (float) screenWidth / screenHeight;
                    float videoAspectRatio = (float) videoWidth / videoHeight;
                    // Example: a 1920x1080 screen (1.78) and a 960x720 video (1.33) take the first
                    // branch, giving scale 1920/960 = 2.0. The width fills the screen and the top
                    // and bottom are cropped.
                    float scale = (displayAspectRatio >= videoAspectRatio) ? (float) screenWidth / videoWidth : (float) screenHeight / videoHeight;

                    tvAspectRatio.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    // Without a video track, the early return also skips showing the label.
                    return;
                }
                break;
            case 2:
                videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null) {
                    final boolean swapDimensions = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    tvAspectRatio.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // Forces the screen's own proportions on the picture, stretching it to fill.
                    // Width and height are swapped for rotated tracks.
                    mediaPlayer.setAspectRatio(swapDimensions ? screenHeight + ":" + screenWidth : screenWidth + ":" + screenHeight);
                } else {
                    return;
                }
                break;
            case 3:
                tvAspectRatio.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                tvAspectRatio.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                tvAspectRatio.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
        // Shows the mode label for 3000 ms; an earlier hide timer is dropped so the full time
        // restarts.
        if (showDialog) {
            llAspectRatio.setVisibility(View.VISIBLE);

            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    llAspectRatio.setVisibility(View.GONE);
                }
            }, 3000);
        }


    }


    /**
     * Unboxes the argument, so passing null throws.
     */
    public void setStartPaused(Boolean startPaused) {
        this.startPaused = startPaused;
    }

    public void setTitle(CharSequence title) {
        viewHelper.bindView(R.id.app_video_title).setText(title);
    }

    /**
     * Restarts from scratch: any earlier player and pending retry are released first, then a new
     * player is built, with the steps in the order the output needs them.
     */
    public void startPlayback(String baseUrl, int index, String extension, boolean paused) {


        releasePlayer();
        viewHelper.bindView(R.id.sfView).show();
        try {


            this.mediaIndex = index;
            this.mediaExtension = extension;
            this.mediaBaseUrl = baseUrl;
            this.startPaused = paused;
            // Cleared so new media picks its tracks on its first start, unless a retry is in
            // progress.
            trackSelectionDone = false;


            final ArrayList<String> options = new ArrayList<>();
            // The options make RTSP use TCP, let HTTP reconnect, and cache 2000 ms of network
            // data.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");
            libVlc = new LibVLC(activity, options);
            surfaceHolder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(eventListener);


            // The subtitle surface is layered above the video surface and made transparent so the
            // video shows through. The second setFormat replaces the first.
            videoHolder = subtitleView.getHolder();
            videoHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            videoHolder.setFormat(PixelFormat.TRANSPARENT);
            videoHolder.addCallback(surfaceCallback);


            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Uses the video surface's current size, which is 0 before layout. surfaceCallback
            // later passes the subtitle surface's new size.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + displayMetrics.widthPixels + " swidthH: " + displayMetrics.heightPixels);
            vlcVout.setSubtitlesView(subtitleView);
            vlcVout.addCallback(this);
            // Attached only after both views and the callback are set.
            vlcVout.attachViews();
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new GestureHandler());
            setupTouchListener();
            // An empty base URL builds the player without loading media. A null base URL throws
            // here and ends in the catch below.
            if (!baseUrl.equals("")) {

                playMedia(baseUrl, index, extension);
            }

        } catch (Exception ex) {
            // Any failure stops setup at that step and shows a toast. The parts built before the
            // failure are kept.
            ex.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        delayHandler = new Handler();
        delayRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        delayHandler.postDelayed(delayRunnable, 3000);

    }

    /**
     * Registered on the subtitle surface's holder in startPlayback.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Skipped before any player exists. vlcVout is the output of the most recently built
            // player.
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    /**
     * With force, the controls are hidden even when controlsVisible is false, as adjustVolume
     * needs. The fullscreen button is made INVISIBLE rather than GONE, so it keeps its layout
     * space.
     */
    public void hideControls(boolean force) {
        if ((force) || (controlsVisible)) {

            setOverlayVisible(false);
            viewHelper.bindView(R.id.app_video_top_box).hide();
            viewHelper.bindView(R.id.controls).hide();
            viewHelper.bindView(R.id.app_video_fullscreen).makeInvisible();
            viewHelper.bindView(R.id.ll_seekbar_time).hide();
            controlsVisible = false;

            hideOverlay();
        }
    }

    /**
     * Also drops every pending controlsHandler callback, that is the hide timer.
     */
    public void hideOverlay() {
        viewHelper.bindView(R.id.app_video_top_box).hide();
        viewHelper.bindView(R.id.controls).hide();
        viewHelper.bindView(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        controlsHandler.removeCallbacksAndMessages(null);
    }

    public void setResumePosition(int resumePosition) {
        this.resumePosition = resumePosition;
    }

    /**
     * Switches the current time label, end time label and seek bar together.
     */
    public void setOverlayVisible(boolean visible) {
        viewHelper.bindView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.bindView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.bindView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getResumePosition() {
        return this.resumePosition;
    }

    /**
     * Needs a player created by startPlayback.
     */
    public void setAudioTrack(int id) {
        mediaPlayer.setAudioTrack(id);

    }

    /**
     * Cycles through modes 0 to 5 and saves the new mode. Example: from 5 it goes to 6, which
     * wraps to 0, "Best fit". The new mode is applied with its label shown.
     */
    public void toggleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectRatioMode, true);
    }


    /**
     * Makes the subtitle surface visible before switching to the chosen track.
     */
    public void setSubtitleTrack(int id) {
        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(id);
    }

    public void releasePlayer() {
        // libVlc serves as the "player exists" flag. It is nulled last, so the guard blocks a
        // second release. The callback is removed and the views detached before the player and
        // libVLC are released. A pending retry is dropped first.
        hideHandler.removeCallbacksAndMessages(retryTimer);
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

    // Encapsulates all logic relating to controlling visibility of views.
    // Methods return the helper, allowing calls to be chained.
    class ViewHelper {
        private final Activity activity;
        /**
         * The last bound view is shared across all calls, so each chain must begin with bindView
         * to act on the intended view.
         */
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            return this;
        }

        /**
         * Looks the view up on every call. An id not in the layout gives null, and the other
         * methods then do nothing.
         */
        public ViewHelper bindView(int id) {
            view = activity.findViewById(id);

            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if ((view != null) && (view instanceof TextView)) {
                ((TextView) view).setText(text);
            }

            return this;
        }

        //This is being used for the play/pause buttons
        public ViewHelper focus() {
            if (view != null) {
                view.requestFocus();
            }

            return this;
        }

        public ViewHelper setIcon(int resId) {
            // Views that are not ImageViews are left unchanged.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }

            return this;
        }

        public ViewHelper hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }

            return this;
        }

        /**
         * Hides the view but keeps its layout space, unlike hide, which uses GONE.
         */
        public ViewHelper makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }

            return this;
        }

    }

}
