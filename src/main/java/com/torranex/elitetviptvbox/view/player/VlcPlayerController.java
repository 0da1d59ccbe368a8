/*
 * Drives LibVLC playback for a player screen. play() releases any earlier player, builds a new
 * LibVLC instance and MediaPlayer, attaches the video and subtitle surfaces, installs the touch
 * handling and starts the stream. Player events pass through PlayerEventHandler into
 * onStateChanged, which updates the loading, play/pause and status views. On an error or end of
 * stream, onStateChanged posts a replay of the same stream on hideHandler, up to maxRetries times.
 * The aspect mode is stored in the "loginPrefs" preferences and applied again on each start and
 * each Playing event. Vertical swipes, read by GestureHandler, set screen brightness on the left
 * half of the screen and music volume on the right half.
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Implements IVLCVout.Callback so play() can register it on the video output and release() can
 * remove it; both callback methods are empty.
 */
public class VlcPlayerController implements IVLCVout.Callback {

    // 0 best fit, 1 fill, 2 fit screen, 3 16:9, 4 4:3, 5 centre
    private int aspectMode = 3;
    /**
     * Display width in pixels, set by play(). GestureHandler compares a swipe's start X with half
     * of this to choose volume or brightness.
     */
    private int screenWidth;
    private Activity activity;
    /**
     * Created once per controller and installed on each new MediaPlayer in play(), so the same
     * handler keeps receiving events across retries.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);
    /**
     * mediaUrl, mediaId and mediaExtension are saved by play() so a retry can rebuild the same
     * URI.
     */
    private String mediaUrl;
    private int mediaId;
    private String mediaExtension;
    /**
     * Passed into play() and kept across retries. In onStateChanged it only decides whether the
     * play or pause button takes focus.
     */
    private boolean paused;
    /**
     * Replaced by each play() and null before the first one. updatePlayPauseIcon, setAspectRatio,
     * setAudioTrack and setSubtitleTrack therefore need play() to have run first.
     */
    public  MediaPlayer mediaPlayer = null;
    /**
     * Only stored and returned in this class.
     */
    private int resumePosition = 0;
    /**
     * Non-null while a player is live. release() uses it as its guard and sets it back to null.
     */
    public  LibVLC libVlc;
    public IVLCVout vlcOut;
    public boolean autoRetry = true;
    private ViewHelper views;
    private boolean controlsShown;
    /**
     * Carries both the timed overlay hides, tagged with hideTimer, and the retry runnables, which
     * are untagged. A null-token removal therefore clears both kinds.
     */
    private Handler hideHandler;
    /** Marks the hide timers on hideHandler, so hide() can clear them and leave a pending retry. */
    private final Object hideTimer = new Object();
    /**
     * Holds only the delayed hide of the aspect-ratio label, so restarting that countdown never
     * touches the overlay timers.
     */
    private Handler aspectHandler;
    private boolean timeVisible = false;
    private int hideDelay = 7 * 1000;
    private boolean fullscreenShown;
    /**
     * State codes: -1 error, 0 idle, 1 buffering, 2 playing, 3 paused, 4 ended, 5 stopped.
     * onStateChanged compares against them, and state keeps the last one passed in.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateBuffering = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateEnded = 4;
    private int stateStopped = 5;
    private int state = stateIdle;
    /**
     * Counts consecutive replays. It goes back to 0 on Playing and on each TimeChanged event; once
     * it reaches maxRetries (5), the next error gives up.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Set true when a retry is scheduled and false only when the retries run out. While it is
     * true, a Playing event restores the saved delays instead of picking tracks.
     */
    public boolean retrying = false;
    /**
     * Cleared by each play(), so only the first Playing event after a start picks default tracks.
     */
    private boolean tracksSelected = false;
    /**
     * -1 means no gesture baseline has been taken yet. The first scroll step captures the window
     * brightness here, and scheduleOverlayHide resets it when the finger lifts.
     */
    private float savedBrightness = -1;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * Music-stream volume at the start of the current swipe, with -1 meaning not yet read.
     * scheduleOverlayHide resets it to -1.
     */
    private int savedVolume = -1;
    private long seekTarget = -1;
    private GestureDetector gestureDetector;
    private Runnable startupRunnable;
    private Handler startupHandler;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private SharedPreferences subtitlePrefs;
    private SharedPreferences audioPrefs;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private View touchArea;
    private Handler uiHandler;
    private SeekBar seekBar;
    private SurfaceView videoView;
    private SurfaceHolder overlayHolder;
    private TextView titleText;
    private SurfaceHolder videoHolder;
    private SurfaceView subtitleView;
    /**
     * Static, so the track lists outlive any one controller and can be read without an instance.
     * They are filled on the first Playing event after a start, once default tracks are picked.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;

    /**
     * All three handlers must be created on a thread with a Looper: new Handler() binds
     * hideHandler and aspectHandler to the calling thread's looper and throws if that thread has
     * none.
     */
    public VlcPlayerController(Activity activity, SurfaceView vidView, SurfaceHolder vidHolder, TextView titleText, SeekBar seekBar, SurfaceView subtitleView) {
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 2 hides the overlay without forcing. Message 4 hides the volume,
                // brightness and fast-forward boxes, and scheduleOverlayHide sends it after a
                // finger lifts.
                switch (msg.what) {
                    case 2:
                        hideControls(false);
                        break;
                    case 4:
                        views.findView(R.id.app_video_volume_box).hide();
                        views.findView(R.id.app_video_brightness_box).hide();
                        views.findView(R.id.app_video_fastForward_box).hide();
                        break;
                    default:
                        break;
                }
            }
        };
        videoView = vidView;
        videoHolder = vidHolder;
        this.titleText = titleText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleView = subtitleView;
        hideHandler = new Handler();
        aspectHandler = new Handler();
        views = new ViewHelper(activity);

    }

    /**
     * Goes through ViewHelper, so it does nothing if the title view is absent or not a TextView.
     */
    public void setTitle(final CharSequence text) {
        views.findView(R.id.app_video_title).setText(text);
    }

    /**
     * Current time, end time and seek bar always change together. GONE collapses their space in
     * the layout.
     */
    public void setTimeVisible(final boolean visible) {
        views.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        views.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
         views.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * With force true it hides even when controlsShown is already false; adjustVolume relies on
     * this on every scroll step. The fullscreen button is made INVISIBLE, keeping its space, while
     * the other rows are GONE.
     */
    public void hideControls(final boolean force) {
        if (force || controlsShown) {
            setTimeVisible(false);
            views.findView(R.id.app_video_top_box).hide();
            views.findView(R.id.controls).hide();
            views.findView(R.id.app_video_fullscreen).makeInvisible();
            views.findView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hide();
        }
    }

    public void setPaused(Boolean bool) {
        paused = bool;
    }

    public Boolean isPaused() {
        return paused;
    }

    /**
     * The timeout argument is not read here.
     */
    public void showControls(final int timeout) {
        Log.e("jdfhdghfjhfjk","hvjkhkfjdgjfdvgl");
        // The top box, control row and seek row appear only while the ll_layout_to_hide_1 view is
        // GONE, so that panel and the overlay never show at once.
        if(activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility()== android.view.View.GONE){
            views.findView(R.id.app_video_top_box).show();
            views.findView(R.id.controls).show();
            views.findView(R.id.ll_seekbar_time).show();
        }
        if (!timeVisible) {
            setTimeVisible(true);
        }
        if (!fullscreenShown) {
            views.findView(R.id.app_video_fullscreen).show();
        }


        // The channel list and category panel are shown on every call, even when the overlay rows
        // stay hidden, and the list takes focus for D-pad navigation.
        ListView lv= this.activity.findViewById(R.id.lv_ch);
        LinearLayout ll_cat= this.activity.findViewById(R.id.ll_categories_view);

        lv.setVisibility(android.view.View.VISIBLE);

            lv.setFocusable(true);
            lv.requestFocus();

        ll_cat.setVisibility(android.view.View.VISIBLE);
        // Schedules hide() 5000 ms from now. The hideTimer token lets hide() clear this timer
        // without touching a pending retry.
        hideHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, hideTimer, SystemClock.uptimeMillis() + 5_000);
        // Reads mediaPlayer.isPlaying(), so this needs a player created by play().
        updatePlayPauseIcon();
    }

    /**
     * This also cancels the pending hide timers, but not a scheduled retry.
     */
    public void hide() {
        views.findView(R.id.app_video_top_box).hide();
        views.findView(R.id.controls).hide();
        views.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        hideHandler.removeCallbacksAndMessages(hideTimer);
    }

    /**
     * A null token removes every callback and message on hideHandler, tagged or not.
     */
    public void cancelTimers() {
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);
    }

    public void setResumePosition(final int resumePosition) {
        this.resumePosition = resumePosition;
    }

    /**
     * Shows the button for the opposite action and focuses it, so one D-pad press toggles
     * playback.
     */
    private void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {
            views.findView(R.id.exo_play).hide();
            views.findView(R.id.exo_pause).show();
            views.findView(R.id.exo_pause).focus();
        } else {
            views.findView(R.id.exo_pause).hide();
            views.findView(R.id.exo_play).show();
            views.findView(R.id.exo_play).focus();
        }
    }

    /**
     * Reads the decor view's current size, so it should be called after layout; before layout both
     * sizes are 0. Values outside 0 to 5 change nothing but still show the label when show is
     * true.
     */
    public void setAspectRatio(int aspectMode, boolean show) {
        int sw = activity.getWindow().getDecorView().getWidth();
        int sh = activity.getWindow().getDecorView().getHeight();
        LinearLayout aspectLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (aspectMode) {
            case 0:
                aspectText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1: {
                final Media.VideoTrack video = mediaPlayer.getCurrentVideoTrack();
                if (video != null) {
                    // LeftBottom and RightTop mean the track is rotated a quarter turn, so width
                    // and height are swapped before the ratio is computed.
                    boolean videoSwapped = video.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || video.orientation == Media.VideoTrack.Orientation.RightTop;
                    int vw = videoSwapped ? video.height : video.width;
                    int vh = videoSwapped ? video.width : video.height;
                    // Converts to square pixels using the sample aspect ratio. For example, 720
                    // wide with SAR 16:15 gives 720*16/15 = 768 in integer math.
                    if (video.sarNum != video.sarDen)
                        vw = vw * video.sarNum / video.sarDen;
                    float ar = vw / (float) vh;
                    float dar = sw / (float) sh;

                    float scale;
                    // Scales by the side that makes the picture cover the screen. For example,
                    // 1920x1080 on a 1280x800 screen gives ar 1.778 > dar 1.6, so scale = 800/1080
                    // ≈ 0.741 and the width, about 1422, is cropped.
                    if (dar >= ar)
                        scale = sw / (float) vw;
                    else
                        scale = sh / (float) vh;
                    aspectText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);

                } else {
                    // Without a video track, the label, the scaling and the pop-up are all left
                    // unchanged. The Playing event calls this again once the track is known.
                    return;
                }
                break;
            }
            case 2: {
                final Media.VideoTrack video = mediaPlayer.getCurrentVideoTrack();
                if (video != null) {

                    boolean videoSwapped = video.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || video.orientation == Media.VideoTrack.Orientation.RightTop;
                    aspectText.setText("Fit Screen");

                    mediaPlayer.setScale(0);
                    // Forces the screen's own ratio, for example "1920:1080", or "1080:1920" for a
                    // rotated track. Scale 0 lets VLC fit the window, so the picture is stretched
                    // to fill it.
                    mediaPlayer.setAspectRatio(!videoSwapped ? "" + sw + ":" + sh
                            : "" + sh + ":" + sw);
                }
                else{
                    return;
                }
                break;
            }
            case 3:
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case 5:
                aspectText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 draws the video at its native pixel size, centred, without fitting the
                // window.
                mediaPlayer.setScale(1);
                break;
        }

        // Clearing earlier callbacks before posting restarts the 3-second label countdown each
        // time the user cycles modes.
        if (show) {
            aspectLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Cycles through modes 0 to 5, wrapping from 5 to 6 to 0. apply() writes asynchronously;
     * playMedia reads the value back with default 3.
     */
    public void toggleAspectRatio() {
        aspectMode++;
        prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (aspectMode == 6) aspectMode = 0;
        prefsEditor.putInt("aspect_ratio", aspectMode);
        prefsEditor.apply();
        setAspectRatio(aspectMode, true);
    }

    /**
     * Hides the sfView view and shows the status box with the given text.
     */
    public void showStatusText(String text) {
        views.findView(R.id.sfView).hide();
        views.findView(R.id.app_video_status).show();
        views.findView(R.id.app_video_status_text).setText(text);
    }

    /**
     * Builds the URI as url + id + "." + uriTag; for example, a path ending "/" with id 123 and
     * tag "ts" ends in "/123.ts". Only acts while libVlc exists.
     */
    private void playMedia(String url, int id, String uriTag) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(url + id + "." + uriTag));
            mediaPlayer.setMedia(media);
            // The local Media is released right after setMedia, following libVLC's reference
            // counting: the player keeps its own reference.
            media.release();
            prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectMode = prefs.getInt("aspect_ratio", 3);
            // Applies the stored mode without the label pop-up. Fill and Fit Screen return early
            // here because there is no track yet, and the Playing event applies them.
            setAspectRatio(aspectMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * Teardown order: stop, then detach the output callback and views, then release the player,
     * then the library. Once libVlc is null, later calls only clear the handler.
     */
    public void release() {
        // Drops the hide timers and a pending retry, which would restart the stream after the
        // screen stopped.
        hideHandler.removeCallbacksAndMessages(null);
        if (libVlc != null) {
            mediaPlayer.stop();
            IVLCVout vlcout = mediaPlayer.getVLCVout();
            vlcout.removeCallback(VlcPlayerController.this);
            vlcout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }

    /**
     * Starting with release() keeps two players from being bound to the same surfaces. If an
     * exception occurs during setup, a toast is shown and the method still returns normally.
     */
    public void play(String mediaPath, int id, String uriTag, boolean paused) {
        release();
        views.findView(R.id.sfView).show();
        try {
            mediaId = id;
            mediaExtension = uriTag;
            mediaUrl = mediaPath;
            this.paused = paused;
            tracksSelected = false;
            ArrayList<String> options = new ArrayList<>();
            // RTSP is carried over TCP, HTTP streams reconnect after a drop, and 2000 ms of
            // network caching is used.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");
            libVlc = new LibVLC(activity, options);
            videoHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            // The subtitle surface is put in the media-overlay layer so it draws above the video.
            // The TRANSLUCENT format set second replaces RGBA_8888.
            overlayHolder = subtitleView.getHolder();
            overlayHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            overlayHolder.setFormat(PixelFormat.TRANSLUCENT);
            overlayHolder.addCallback(surfaceCallback);
            vlcOut = mediaPlayer.getVLCVout();
            vlcOut.setVideoView(videoView);

            DisplayMetrics screen = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(screen);

            // Uses the video view's current size, which is 0 before layout. surfaceCallback pushes
            // the real size when the overlay surface changes.
            vlcOut.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayer", "sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());
            Log.d("NSTVlcPlayer", "sheightT: " + screen.widthPixels + " swidthH: " + screen.heightPixels);
            vlcOut.setSubtitlesView(subtitleView);
            vlcOut.addCallback(this);
            vlcOut.attachViews();

            // Set screen width
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            Log.d("NSTVlcPlayer", "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(this.activity, new GestureHandler());
            setupTouchListener();
            // An empty path sets up the player and touch handling without starting a stream.
            if (!mediaPath.equals("")) {
                playMedia(mediaPath, id, uriTag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayer", "Error creating player");
        }

        startupHandler = new Handler();
        startupRunnable = new Runnable() {
            @Override
            public void run() {

            }
        };
        // STARTUP PAUSE
        int delay = 3; // Delay in seconds
        startupHandler.postDelayed(startupRunnable, delay * 1000);
    }

    /**
     * While the ll_layout_to_hide_1 panel is VISIBLE, touches are ignored. Otherwise the gesture
     * detector sees them first, and a lift schedules the hide of the gesture boxes. Returning
     * false on unconsumed events lets the view's own touch handling run.
     */
    private void setupTouchListener() {
        touchArea = activity.findViewById(R.id.app_video_box);
        touchArea.setClickable(true);
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility()!= android.view.View.VISIBLE) {

                    if (event == null)
                        return false;

                    if (gestureDetector.onTouchEvent(event))
                        return true;

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP: {
                            scheduleOverlayHide();
                            break;
                        }
                    }
                    return false;
                }
                else{
                    return false;
                }
            }
        });
    }

    /**
     * Resetting both baselines makes the next swipe read the current brightness and volume again.
     * Removing message 4 before sending it restarts the 500 ms countdown on each lift.
     */
    private void scheduleOverlayHide() {
        savedVolume = -1;
        savedBrightness = -1;
        if (seekTarget >= 0) {
        }
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * percent is the fraction of the video height swiped, added to the brightness at the gesture
     * start on a 0 to 1 scale. A window value of 0 or less, such as the -1 system default, starts
     * from 0.5. For example, 0.5 plus a 30% upward swipe gives 0.8, shown as "80%".
     */
    private void adjustBrightness(float percent) {
        if (savedBrightness < 0) {
            savedBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (savedBrightness <= 0) {
                savedBrightness = 0.5f;
            } else if (savedBrightness < 0.01f) {
                savedBrightness = 0.01f;
            }

        }

        Log.d(getClass().getSimpleName(), "brightness:" + savedBrightness + ",percent:" + percent);
        views.findView(R.id.app_video_volume_box).hide();
        views.findView(R.id.app_video_brightness_box).show();

        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = savedBrightness + percent;
        // Clamped to 0.01 to 1.0, so a swipe cannot black out the screen.
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        views.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Because percent is measured from the gesture start and savedVolume is read once per gesture,
     * each step sets an absolute level rather than adding up.
     */
    private void adjustVolume(float percent) {
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (savedVolume < 0) {
                savedVolume = 0;
            }
        }

        hideControls(true);

        // For example, with maxVolume 15 and a baseline of 7, a 40% upward swipe gives 6 and then
        // 13, shown as 86%. A 60% downward swipe gives -9, then -2, clamped to 0 and shown as
        // "off".
        int gestureVolume = (int) (percent * maxVolume);
        int gestureTotalVolume = (gestureVolume + savedVolume);
        if (gestureTotalVolume > maxVolume) {
            gestureTotalVolume = maxVolume;
        } else if (gestureTotalVolume < 0) {
            gestureTotalVolume = 0;
        }

        // Flags 0 change the stream volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, gestureTotalVolume, 0);

        int volumePercent = (int) (gestureTotalVolume * 1.0 / maxVolume * 100);
        String volumeText = volumePercent + "%";
        if (volumePercent == 0) {
            volumeText = "off";
        }

        // Change the volume icon state
        views.findView(R.id.app_video_volume_icon).setImage(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);

        views.findView(R.id.app_video_brightness_box).hide();

        views.findView(R.id.app_video_volume_box).show();
        views.findView(R.id.app_video_volume).setText(volumeText).show();

    }

    /**
     * onEvent casts each VLCEvent to MediaPlayer.Event, and handleEvent maps the event type onto
     * the controller's state codes. Unlisted types are ignored.
     */
    private class PlayerEventHandler implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayerController> outer;

        PlayerEventHandler(VlcPlayerController cntr) {
            outer = new WeakReference<>(cntr);

        }

        public void handleEvent(MediaPlayer.Event event) {
            @SuppressWarnings("unused") VlcPlayerController cntr = outer.get();

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onStateChanged(stateBuffering);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1,0);
                    // The video track is known now, so Fill and Fit Screen can take effect.
                    setAspectRatio(aspectMode, false);
                    // On a fresh start, the first audio and subtitle tracks whose id is not -1 are
                    // selected and stored as strings; a start after a pause keeps the user's
                    // choice. On a retry, the saved audio and subtitle delays are restored instead
                    // and the track choice is left alone.
                    if(!retrying && !tracksSelected){
                        // These locals shadow the static track fields, which are refreshed from
                        // the player after selection.
                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();
                        if(audioTracks!=null) {
                            for (MediaPlayer.TrackDescription track : audioTracks) {
                                if (track.id != -1) {
                                    mediaPlayer.setAudioTrack(track.id);
                                    // Each chosen id is stored as a string in its own preferences
                                    // file under a key of the same name.
                                    audioPrefs = activity.getSharedPreferences("currentAudioTrack",Context.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    String trackID = String.valueOf(track.id);
                                    audioEditor.putString("currentAudioTrack",trackID);
                                    audioEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (spuTracks!=null){
                            for (MediaPlayer.TrackDescription spuTrack:spuTracks){
                                if(spuTrack.id!=-1){
                                    mediaPlayer.setSpuTrack(spuTrack.id);
                                    subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack",Context.MODE_PRIVATE);
                                    subtitleEditor = subtitlePrefs.edit();
                                    String spuTrackID = String.valueOf(spuTrack.id);
                                    subtitleEditor.putString("currentSubtitleTrack",spuTrackID);
                                    subtitleEditor.apply();
                                    break;
                                }
                            }
                        }
                        VlcPlayerController.audioTracks = mediaPlayer.getAudioTracks();
                        VlcPlayerController.spuTracks = mediaPlayer.getSpuTracks();
                        tracksSelected = true;
                    }
                    else if (retrying) {
                        // The delays are stored as strings, with "0" as the default.
                        // Long.parseLong throws NumberFormatException on a non-numeric value.
                        // libVLC takes these delays in microseconds.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay",Context.MODE_PRIVATE);
                        String currentAudioDelay = audioDelayPrefs.getString("currentAudioTrackDelay","0");
                        long audioDelayInLong = Long.parseLong(currentAudioDelay);
                        mediaPlayer.setAudioDelay(audioDelayInLong);
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay",Context.MODE_PRIVATE);
                        String currentSubtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay","0");
                        long subtitleDelayInLong = Long.parseLong(currentSubtitleDelay);
                        mediaPlayer.setSpuDelay(subtitleDelayInLong);
                    }
                    break;
                // Reaching the end of the stream is handled like an error, so it also goes through
                // the retry path and replays the stream.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;
                // Each time tick counts as stopped. That resets retryCount and hides the spinner,
                // so a stream that is advancing counts as recovered.
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(stateStopped);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event) event);
        }
    }

    /**
     * Each error snapshots the URL, id, extension and paused flag for the delayed replay.
     * retryCount rises inside the runnable, so after a first failure the replays show 1/5 through
     * 5/5, and an error at count 5 gives up. That makes 6 attempts in all, unless a Playing or
     * TimeChanged event resets the count in between.
     */
    private void onStateChanged(final int newState) {
        state = newState;
        if (newState == stateError) {
            final String url = mediaUrl;
            final int id = mediaId;
            final String extension = mediaExtension;
            final boolean mPaused = paused;
            if (retryCount >= maxRetries) {
                hideLoadingState();
                // Giving up hides the overlay, shows the small_problem text and releases the
                // player, so the surface stays empty until the next play().
                showStatusText(this.activity.getResources().getString(R.string.small_problem));
                release();
                retrying = false;
            } else {
                retrying = true;
                // Retries are posted on hideHandler. cancelTimers(), which the screen calls
                // before it plays another stream, drops a pending retry; hide() leaves it.
                hideHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        hideLoadingState();
                        DialogUtils.showMessage(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")" );
                        play(url, id, extension, mPaused);
                    }
                }, 3 * 1000);
            }
        } else if (newState == stateBuffering) {
            // The spinner stays visible until a Playing or TimeChanged event, or hideLoadingState,
            // hides it.
            views.findView(R.id.app_video_loading).show();
        } else if (newState == statePlaying) {
            retryCount = 0;
            views.findView(R.id.exo_play).hide();
            views.findView(R.id.exo_pause).show();
            if (paused) {
                views.findView(R.id.exo_pause).focus();
            }
            views.findView(R.id.app_video_loading).hide();
        } else if (newState == stateStopped) {
            retryCount = 0;
            views.findView(R.id.exo_play).hide();
            views.findView(R.id.exo_pause).show();
            views.findView(R.id.app_video_loading).hide();
        } else if (newState == statePaused) {
            views.findView(R.id.exo_play).show();
            views.findView(R.id.exo_pause).hide();
            if (paused) {
                views.findView(R.id.exo_play).focus();
            }
            showControls(hideDelay);
        }
    }

    /**
     * Clears the spinner, the status box, the time row and the overlay, and hide() also cancels
     * its pending timers.
     */
    private void hideLoadingState() {
        views.findView(R.id.app_video_loading).hide();
        views.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hide();
    }

    /**
     * Needs a live player; the id comes from the track lists filled on Playing.
     */
    public void setAudioTrack(int audioTrackId) {
        mediaPlayer.setAudioTrack(audioTrackId);
    }

    public void setSubtitleTrack(int spuTrackId) {
        // The subtitle surface is made visible before the track is chosen so the new subtitles can
        // be seen.
        subtitleView.setVisibility(android.view.View.VISIBLE);
        mediaPlayer.setSpuTrack(spuTrackId);
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        // Sticky immersive mode: the bars reappear briefly after an edge swipe, then hide again
        // without resetting these flags.
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE

                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                | View.SYSTEM_UI_FLAG_FULLSCREEN

                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public int getResumePosition() {
        return resumePosition;
    }

    /**
     * Registered on the subtitle overlay holder in play(). When that surface changes size, the new
     * size goes to VLC's output so scaling follows the layout. The null check covers changes
     * before any player exists.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcOut.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");

        }
    };

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }


    /**
     * Fluent wrapper around one current view. findView stores the view found by id, and the calls
     * that follow act on it. When no view matches, each call does nothing. Because the current
     * view is shared, every chain must start with findView.
     */
    class ViewHelper {
        private final Activity activity;
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null) {
                view.setVisibility(android.view.View.VISIBLE);
            }
            return this;
        }

        public ViewHelper findView(int id) {
            this.view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            // Only TextView and its subclasses take the text; other views are left unchanged.
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHelper focus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }


        public ViewHelper setImage(int drawableId) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(drawableId);
            }
            return this;
        }

        public ViewHelper hide() {
            if (view != null) {
                view.setVisibility(android.view.View.GONE);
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
         * INVISIBLE keeps the view's layout space, unlike hide(), which uses GONE.
         */
        public ViewHelper makeInvisible() {
            if (view != null) {
                view.setVisibility(android.view.View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Per-gesture flags: onDown arms down, and the first scroll step after it fixes the direction
     * and the screen side until the next touch.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private boolean down;

        private boolean volumeGesture;

        private boolean horizontalScroll;

        /**
         * Runs the same steps as the outer hideControls; controlsShown is cleared through hide().
         */
        public void hideControls(final boolean force) {
            if (force || controlsShown) {
                setTimeVisible(false);
                views.findView(R.id.app_video_top_box).hide();
                views.findView(R.id.controls).hide();
                views.findView(R.id.app_video_fullscreen).makeInvisible();
                views.findView(R.id.ll_seekbar_time).hide();
                hide();
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            down = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A scroll missing either event is not consumed.
            if (e1 == null || e2 == null) {
                return false;
            }

            float startX = e1.getX();

            // deltaY is the vertical travel (start Y minus current Y) and is positive for an
            // upward swipe.
            float deltaY = e1.getY() - e2.getY();

            if (down) {
                // Ties count as horizontal. A horizontal swipe leaves brightness and volume
                // unchanged.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                volumeGesture = (startX > screenWidth * 0.5f);
                down = false;
            }
            if (!horizontalScroll) {
                // Change of brightness and sound size
                float percent = (deltaY / videoView.getHeight());
                if (volumeGesture) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }

            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consumes double taps without any action.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // When ll_layout_to_hide_1 is not VISIBLE, a tap hides the three overlay rows directly
            // if the top box is showing, and otherwise calls showControls. The direct hide does
            // not cancel the pending hide timer.
            if (controlsShown) {
                hideControls(false);
            } else {
                LinearLayout ll_top_box = activity.findViewById(R.id.app_video_top_box);
                LinearLayout ll_controls = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);

                    if(activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility()!= android.view.View.VISIBLE){
                    if(ll_top_box.getVisibility()==View.VISIBLE){
                        ll_top_box.setVisibility(View.GONE);
                        ll_controls.setVisibility(View.GONE);
                        ll_seekbar_time.setVisibility(View.GONE);
                    }
                    else {
                        showControls(hideDelay);
                    }
                }
            }
            return true;
        }
    }
}
