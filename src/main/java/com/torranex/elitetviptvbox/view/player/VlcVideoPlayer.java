/*
 * Plays one video source through LibVLC on a video SurfaceView with a transparent subtitle surface
 * above it, and runs the on-screen controls, swipe gestures and aspect modes around it.
 * startPlayback releases any earlier player, builds a new one, attaches both surfaces, plays the
 * source and starts a one-second loop that moves the seek bar and time text. Player events reach
 * handleState through PlayerEventListener. handleState swaps the play, pause and loading views
 * and, on an error, posts a delayed rebuild on messageHandler until the retry limit. Seek time,
 * aspect mode, track ids and delays pass between restarts through SharedPreferences.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Registered as the vout callback in startPlayback and removed in releasePlayer; its two surface
 * callbacks do no work. Several public methods, such as setAspectRatio and setAudioTrack,
 * dereference mediaPlayer, so they need a prior startPlayback.
 */
public class VlcVideoPlayer implements IVLCVout.Callback
{

    /**
     * Compared with retryAttempt in handleState and shown as the denominator of the retry message.
     */
    private int maxRetries = 5; // Max retry attempts
    /**
     * uiHandler carries only the controls auto-hide, so hideControls can clear everything on it;
     * aspectHandler carries only the aspect overlay hide. Both use the looper of the thread that
     * runs the constructor, so that thread needs one.
     */
    private Handler uiHandler, aspectHandler;
    /**
     * While false, showControls also shows the fullscreen button.
     */
    private boolean fullscreenHidden;
    /**
     * Index 0 to 5 into setAspectRatio's cases; 3 is 16:9. playMedia reloads it from
     * "aspect_ratio" in "loginPrefs" and toggleAspectRatio writes it back.
     */
    private int aspectMode = 3;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private int retryCount = 0;
    private ViewHelper viewHelper;
    private AudioManager audioManager;
    /**
     * Parts of the last started source; the error path captures them to rebuild the same source.
     */
    private int mediaIndex;
    /**
     * Display width in pixels, set by startPlayback; onScroll splits the screen into left and
     * right halves on it.
     */
    private int screenWidth;
    /**
     * Drawn above videoSurface through setZOrderMediaOverlay in startPlayback; its holder carries
     * surfaceCallback.
     */
    private SurfaceView subtitleSurface;
    private SurfaceView videoSurface;
    private String mediaUrl;
    /**
     * State codes passed to handleState: -1 error, 2 playing and 3 for the paused branch, which
     * the end of the stream uses; 1 loading and 5 stopped are declared further down.
     */
    private int stateError = -1;

    private int statePlaying = 2;
    private int statePaused = 3;

    /**
     * Chooses between hiding and showing in onSingleTapUp, hideOverlays and hideControlsIfVisible;
     * hideControls clears it.
     */
    private boolean controlsVisible;
    private String fileExtension;

    private int maxVolume;

    /**
     * Auto-hide delay handed to showControls from the paused branch and from a tap.
     */
    private int hideDelayMs = 7000;

    public boolean enabled = true;

    public MediaPlayer mediaPlayer = null;
    public LibVLC libVlc;
    /**
     * One listener object per instance; startPlayback hands it to each new MediaPlayer, so it
     * outlives every rebuilt player.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    /**
     * Set from startPlayback's last flag and carried into each retry; in handleState it moves
     * focus to the pause or play button.
     */
    private boolean pauseOnReady;
    /**
     * Builds the media URI by plain concatenation, so url "a/", index 12 and extension "mkv" give
     * "a/12.mkv". Does nothing while libVlc is null, that is before startPlayback or after
     * releasePlayer. The aspect mode is applied before play, but modes 1 and 2 return early until
     * a video track exists, which is why the Playing event applies it again.
     */
    private void playMedia(String url, int mediaIndex, String fileExtension)
    {
        if (libVlc != null)
        {
            Media media = new Media(libVlc, Uri.parse(url + mediaIndex + "." + fileExtension));
            mediaPlayer.setMedia(media);
            // Drops this method's own reference once the player has been given the media.
            media.release();

            prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectMode = prefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectMode, false);

            mediaPlayer.play();


        }
    }

    /**
     * Output of the current player, set by startPlayback; surfaceCallback resizes its window
     * through it.
     */
    public IVLCVout vlcVout;

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    private Activity activity;

    /**
     * Translates player events into the state codes handled by handleState. Errors go to the
     * failure code and start the retry path; the end of the stream shows the play button.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcVideoPlayer> owner;

        PlayerEventListener(VlcVideoPlayer player) {
            owner = new WeakReference<>(player);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcVideoPlayer player = owner.get();

            // Event types not listed here pass through the switch with no effect.
            switch (event.type)
            {
                // Maps the end of the stream to the paused branch, which shows the play button and
                // the controls.
                case MediaPlayer.Event.EndReached:
                {
                    handleState(statePaused);
                    break;
                }

                // Starts the retry path in handleState, or the final status message once the limit
                // is reached.
                case MediaPlayer.Event.EncounteredError:
                {
                    handleState(stateError);

                    break;
                }

                case MediaPlayer.Event.Playing:
                {
                    handleState(statePlaying);

                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // The video track is known now, so Fill and Fit Screen can take effect.
                    setAspectRatio(aspectMode, false);

                    // On a normal start, the first audio track and the first subtitle track whose
                    // id is not -1 are selected and their ids are stored as strings. After an
                    // error retry, or on a start after a pause, this is skipped so the user's
                    // earlier track choice is not overwritten.
                    if (!resumeAfterError && !tracksSelected)
                    {
                        // Either array may be null; the checks below then skip that kind of track.
                        MediaPlayer.TrackDescription[] currentAudioTrack = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] subtitleTrack = mediaPlayer.getSpuTracks();

                        if (currentAudioTrack != null)
                        {
                            for (MediaPlayer.TrackDescription trackDescription : currentAudioTrack)
                            {
                                // An entry with id -1 is skipped, so for ids -1, 3, 4 this selects
                                // 3 and stores "3".
                                if (trackDescription.id != -1)
                                {
                                    int id = trackDescription.id;
                                    mediaPlayer.setAudioTrack(id);

                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);

                                    audioTrackEditor = audioTrackPrefs.edit();

                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }

                        if (subtitleTrack != null)
                        {
                            for (MediaPlayer.TrackDescription trackDescription : subtitleTrack)
                            {
                                if (trackDescription.id != -1)
                                {
                                    int id = trackDescription.id;
                                    mediaPlayer.setSpuTrack(id);
                                    subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(id));
                                    subtitleTrackEditor.apply();
                                    break;
                                }
                            }
                        }

                        // Kept in static fields, so the snapshot is shared by every instance and
                        // stays after this one is released.
                        audioTracks = mediaPlayer.getAudioTracks();
                        spuTracks = mediaPlayer.getSpuTracks();
                        // Reset by each startPlayback, including a retry, where resumeAfterError
                        // then keeps this block from running.
                        tracksSelected = true;
                    }
                    else if (resumeAfterError)
                    {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        // Long.parseLong throws on text that is not a whole number, so stored
                        // delays must be numeric strings; "0" is the default when nothing was
                        // saved.
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));

                    }
                    break;
                }
                case MediaPlayer.Event.Buffering:
                {
                    // The spinner shown here is hidden again by the playing and stopped branches.
                    handleState(stateLoading);
                    break;
                }
                // Every time update goes through the stateStopped branch. That branch hides the
                // spinner, shows the pause button and resets the retry counter.
                case MediaPlayer.Event.TimeChanged:
                {
                    handleState(stateStopped);
                    break;
                }
                case MediaPlayer.Event.PositionChanged:
                {
                    subitemEnded = true;
                    break;
                }
            }
        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event) event);
        }
    }

    /**
     * Whole minutes as text from the caller; the progress loop parses it into the seek bar
     * maximum.
     */
    private String durationMinutes;
    /**
     * False until the progress loop has sought back to the saved time after an error restart; each
     * retry clears it again.
     */
    public boolean timeRestored = false;
    private boolean tracksSelected = false;
    /** Marks the pending retry on messageHandler, so releasePlayer can drop it. */
    private final Object retryTimer = new Object();
    /**
     * When set, the next progress tick seeks to the saved "currentSeekTime" and clears the flag.
     */
    public boolean seekPending = false;
    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * screenHolder only keeps the screen on; surfaceHolder is the subtitle surface's holder.
     */
    private SurfaceHolder screenHolder, surfaceHolder;
    private TextView timeText;
    public SeekBar seekBar;

    /**
     * Only stores the views and makes the handlers; no player exists until startPlayback.
     */
    public VlcVideoPlayer(final Activity activity, SurfaceView videoSurface, SurfaceHolder screenHolder, TextView timeText, SeekBar seekBar, SurfaceView subtitleSurface)
    {
        this.videoSurface = videoSurface;
        this.screenHolder = screenHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;

        uiHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(activity);
    }

    private View videoBox;

    private int stateIdle = 0;
    private int stateLoading = 1;
    private int stateEnded = 4;
    private int stateStopped = 5;
    private int state = stateIdle;

    public int retryAttempt = 0;

    public boolean resumeAfterError = false;
    /**
     * Fluent wrapper over one current view: findView selects it, and every other method acts on it
     * and returns this, so calls chain. When findViewById returns null, the following calls do
     * nothing until the next findView.
     */
    class ViewHelper
    {

        private View view;

        private final Activity activity;

        public ViewHelper(Activity activity) 
        {
            super();
            this.activity = activity;
        }

        public ViewHelper show() 
        {
            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewHelper findView(int id) 
        {
            this.view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setText(CharSequence text)
        {
            if (view != null && view instanceof TextView)
            {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHelper requestFocus()
        {
            if (view != null)
            {
                view.requestFocus();
            }
            return this;
        }

        public ViewHelper setImageResource(int imageResId) 
        {
            if (view instanceof ImageView)
            {
                ((ImageView) view).setImageResource(imageResId);
            }
            return this;
        }

        /**
         * GONE removes the view from layout, while setInvisible keeps its space.
         */
        public ViewHelper hide() 
        {
            if (view != null)
            {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewHelper setVisibility(int visibility)
        {
            if (view != null)
            {
                view.setVisibility(visibility);
            }
            return this;
        }

        public ViewHelper setInvisible()
        {
            if (view != null)
            {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }

    }

    /**
     * Stores the code and updates the views for it; codes with no branch, such as idle or ended,
     * only change the stored state.
     */
    private void handleState(int stateCode) {
        state = stateCode;

        if (stateCode == stateError)
        {
            // Captured now, so the delayed retry starts the same source and settings that just
            // failed.
            String currentUrl = mediaUrl;
            int currentIndex = mediaIndex;
            String currentExtension = fileExtension;
            boolean shouldPauseOnResume = pauseOnReady;

            // retryAttempt is reset to 0 whenever playback reaches the playing or stateStopped
            // branch. So five failures in a row with no successful play in between end the
            // retries, show the status message and release the player.
            if (retryAttempt >= maxRetries)
            {
                // Clears the overlays so only the status box is left, then frees the player; a new
                // startPlayback is needed to play again.
                hideStatusOverlays();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                resumeAfterError = false;
            }
            else
            {
                // Tells the Playing event and the progress loop that the next start resumes a
                // failed one, so delays are restored and the saved time is sought.
                resumeAfterError = true;
                // Runs 3 s after the failure. It saves the current playback time under
                // "currentSeekTime", shows "(n/5)" and rebuilds the player from the values
                // captured above. The progress loop later seeks back to that saved time. It waits
                // on messageHandler, so hiding the controls does not cancel it; releasePlayer,
                // which another start calls first, does.
                messageHandler.postAtTime(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Incremented before the message, so retries read (1/5) through (5/5);
                        // with no successful play in between, the error after the fifth retry
                        // finds retryAttempt at 5 and takes the final branch.
                        retryAttempt++;
                        hideStatusOverlays();
                        // Read from the failed player before startPlayback releases it; a time of
                        // 0 is saved as "0", which the loop treats as no seek.
                        long currentTime = mediaPlayer.getTime();
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", String.valueOf(currentTime));
                        seekTimeEditor.apply();
                        timeRestored = false;
                        DialogUtils.showMessage(activity, activity.getResources().getString(R.string.play_back_error)+"("+retryAttempt+"/"+maxRetries+")");
                        startPlayback(currentUrl, currentIndex, currentExtension, shouldPauseOnResume, durationMinutes);

                    }
                }, retryTimer, SystemClock.uptimeMillis() + 3000);
            }
        }
        else if (stateCode == stateLoading)
        {
            viewHelper.findView(R.id.app_video_loading).show();
        }
        else if (stateCode == statePlaying)
        {
            // Clears the retry count, so a later failure gets the full number of retries again.
            retryAttempt = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();

            if (pauseOnReady)
                viewHelper.findView(R.id.exo_pause).requestFocus();

            viewHelper.findView(R.id.app_video_loading).hide();
        }
        else if (stateCode == stateStopped)
        {
            // Reached on every time update, so the spinner and play button are corrected
            // throughout playback.
            retryAttempt = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.app_video_loading).hide();

        }
        else if (stateCode == statePaused)
        {
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_pause).hide();

            if (pauseOnReady)
                viewHelper.findView(R.id.exo_play).requestFocus();

            // Shows the controls with hideDelayMs (7 s), so the end of the stream leaves them on
            // screen for that long.
            showControls(hideDelayMs);
        }
    }

    public boolean subitemEnded = false;

    /**
     * -1 means no baseline yet: the first swipe step reads the current brightness or volume, and
     * resetGestureState sets -1 again on finger up, so each swipe is measured from its own
     * starting value.
     */
    private float brightness = -1;
    private int volume = -1;

    /**
     * percent is the swipe distance from the gesture's start as a fraction of surface height, so
     * each call sets an absolute level from the fixed baseline instead of adding up. With
     * maxVolume 15, baseline 5 and percent 0.4: change 6, new volume 11, shown as 73%.
     */
    private void adjustVolume(float percent)
    {
        if (volume == -1)
        {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0)
                volume = 0;

        }

        // Forces the controls away so the volume box is not covered.
        hideControlsIfVisible(true);

        // The cast truncates toward zero, so with maxVolume 15 a swipe under about 7 percent of
        // the height changes nothing.
        int change = (int) (maxVolume * percent);
        int newVolume = volume + change;

        if (newVolume > maxVolume)
            newVolume = maxVolume;

        else if (newVolume < 0)
            newVolume = 0;


        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

        int volumePercent = (int) (newVolume * 1.0 / maxVolume * 100.0);

        String volumeText = String.valueOf(volumePercent) + "%";
        // A level of 0 shows "off" and the muted icon.
        if (volumePercent == 0)
            volumeText = "off";

        viewHelper.findView(R.id.app_video_volume_icon).setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp
                : R.drawable.ic_volume_up_white_36dp).findView(R.id.app_video_brightness_box).hide().findView(R.id.app_video_volume_box).show()
                .findView(R.id.app_video_volume).setText(volumeText).show();

    }

    /**
     * Same absolute scheme as adjustVolume, on the window's own brightness rather than the system
     * setting. A negative window value means no override, so the baseline starts at 0.5; then
     * percent 0.3 gives 0.8, shown as 80%. The result is clamped to 0.01 through 1.0.
     */
    private void adjustBrightness(float percent)
    {
        if (brightness < 0)
        {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
            {
                brightness = 0.50f;
            } else if (brightness < 0.01f)
            {
                brightness = 0.01f;
            }
        }

        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);

        viewHelper.findView(R.id.app_video_volume_box).hide().findView(R.id.app_video_brightness_box)
                .show();
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness + percent;
        if (layoutParams.screenBrightness > 1.0f)
        {
            layoutParams.screenBrightness = 1.0f;
        } else if (layoutParams.screenBrightness < 0.01f)
        {
            layoutParams.screenBrightness = 0.01f;
        }

        viewHelper.findView(R.id.app_video_brightness).setText(((int) (layoutParams.screenBrightness * 100)) + "%");

        window.setAttributes(layoutParams);
    }

    /**
     * Hides sfView so the status box with the message is shown in its place.
     */
    public void showStatus(String message)
    {
        viewHelper.findView(R.id.sfView).hide();
        viewHelper.findView(R.id.app_video_status).show();
        viewHelper.findView(R.id.app_video_status_text).setText(message);
    }

    /**
     * Hides the spinner, the status box, the time display and the controls. Through hideControls,
     * this also cancels the auto-hide pending on uiHandler.
     */
    private void hideStatusOverlays()
    {
        viewHelper.findView(R.id.app_video_loading).hide();
        viewHelper.findView(R.id.app_video_status).hide();
        showTimeDisplay(false);
        hideControls();
    }

    // Immersive fullscreen: hides the status and navigation bars
    @SuppressLint("InlinedApi")
    public void hideSystemUi()
    {
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Unboxes the Boolean, so passing null throws NullPointerException.
     */
    public void setPauseOnReady(Boolean pauseOnReady)
    {
        this.pauseOnReady = pauseOnReady;
    }

    public void setTitle(CharSequence charSequence) {
        viewHelper.findView(R.id.app_video_title).setText(charSequence);
    }

    /**
     * Once true, the loop skips the duration block; it stays false while the duration text is
     * empty or "0".
     */
    public boolean durationSet = false;
    private int durationSeconds = 0;

    private Runnable hideRunnable;
    private Handler hideHandler;

    /**
     * Rebuilds the whole player for a source and starts playing it. releasePlayer runs first,
     * while progressHandler and progressRunnable still name the old loop, so the old loop and any
     * pending retry stop before those fields are replaced. If setup throws, a toast reports it,
     * but the progress loop and seek bar listener are still installed. Must run on the main
     * thread, since it touches views and creates Handlers.
     */
    public void startPlayback(String url, int position, String extension, boolean shouldResume, String duration)
    {

        releasePlayer();
        viewHelper.findView(R.id.sfView).show();

        try
        {
            mediaIndex = position;
            fileExtension = extension;
            mediaUrl = url;
            pauseOnReady = shouldResume;
            durationMinutes = duration;
            tracksSelected = false;
            // LibVLC options: RTSP over TCP, reconnect on HTTP drops, and a 2000 ms network cache.
            final ArrayList<String> options = new ArrayList<>();
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=" + 2000);

            libVlc = new LibVLC(activity, options);

            screenHolder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(eventListener);
            surfaceHolder = subtitleSurface.getHolder();

            surfaceHolder.setFormat(PixelFormat.RGBA_8888);

            // Puts the subtitle surface above the video surface but below the window's own views.
            subtitleSurface.setZOrderMediaOverlay(true);

            // Set the transparent format
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            // Registered on each start, so surfaceChanged resizes the vout when the subtitle
            // surface changes size.
            surfaceHolder.addCallback(surfaceCallback);

            vlcVout = mediaPlayer.getVLCVout();

            vlcVout.setVideoView(videoSurface);
            DisplayMetrics displayMetrics = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Uses the surface's current size, which is 0 before layout; surfaceChanged sets the
            // real size later.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());

            Log.d("NSTVlcPlayerVod", "sheight: "+videoSurface.getHeight()+" swidth: "+videoSurface.getWidth());

            Log.d("NSTVlcPlayerVod", "sheightT: "+displayMetrics.widthPixels+" swidthH: "+displayMetrics.heightPixels);

            vlcVout.setSubtitlesView(subtitleSurface);

            vlcVout.addCallback(this);
            // Attached only after both views and the callback are set.
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: "+screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;

            // Upper bound for adjustVolume and the divisor for its percentage.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // A new detector and listener per start, so the per-gesture fields start fresh.
            gestureDetector = new GestureDetector(activity, new GestureListener());

            initTouchListener();

            // An empty url leaves the player built but with no media; a null url throws here and
            // ends in the catch below.
            if (!url.equals(""))
            {
                playMedia(url, position, extension);
                // Max 0 keeps the bar at 0 and blocks user seeks until the loop sets the duration.
                seekBar.setMax(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }


        progressHandler = new Handler();

        // Runs once at once and then every second for as long as it is not removed; the body only
        // works while the player is playing.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {

                    if (!timeRestored)
                    {
                        // Seeks only when the restarted stream is still at 0; a stored "0" means
                        // no seek, and timeRestored is set either way. Example: "754000" seeks to
                        // 12:34.
                        if (mediaPlayer.getTime() == 0 && resumeAfterError)
                        {
                            seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            String currentTimeStr = seekTimePrefs.getString("currentSeekTime", "0");

                            if (!currentTimeStr.equals("0"))
                            {
                                long seekTime = Long.parseLong(currentTimeStr);
                                mediaPlayer.setTime(seekTime);
                            }
                            timeRestored = true;
                        }
                    }

                        if (!durationSet)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                seekBar.setMin(0);
                            }

                            // Example: "90" gives 5400 s as the seek bar maximum. Integer.parseInt
                            // throws on text that is not a whole number.
                            if (!durationMinutes.equals("") && !durationMinutes.equals("0"))
                            {
                                durationSeconds = Integer.parseInt(durationMinutes) * 60;

                                if (durationSeconds != 0)
                                {
                                    seekBar.setMax(durationSeconds);
                                }

                                durationSet = true;

                            }

                        }

                            // Setting seekPending from outside makes this tick seek to the saved
                            // time.
                            if (seekPending)
                            {
                                seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                                String currentTimeStr = seekTimePrefs.getString("currentSeekTime", "0");

                                if (!currentTimeStr.equals("0"))
                                {
                                    long seekTime = Long.parseLong(currentTimeStr);
                                    mediaPlayer.setTime(seekTime);
                                }

                                seekPending = false;
                            }

                        // Minutes are not wrapped into hours: 3723000 ms elapsed with a 5400 s
                        // duration shows "62:03 / 90:00", and progress is set to 3723, on the same
                        // seconds scale as the maximum.
                        long elapsedTime = mediaPlayer.getTime();
                        long durationMs = durationSeconds * 1000;

                        int currentMinute = (int) (elapsedTime / 60000);
                        int currentSecond = (int) ((elapsedTime / 1000) % 60);
                        int totalMinutes = (int) (durationMs / 60000);
                        int totalSeconds = (int) ((durationMs / 1000) % 60);

                        String formattedTime = String.format("%02d:%02d / %02d:%02d", currentMinute, currentSecond, totalMinutes, totalSeconds);

                        seekBar.setProgress(currentMinute * 60 + currentSecond);
                        timeText.setText(formattedTime);

                }

                // Schedule the next update
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };

        // Direct first run, which also starts the one-second chain.
        progressRunnable.run();



        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek, so the loop's own setProgress calls are not fed
                // back. Progress 2700 of max 5400 seeks to 0.5 of the media's own length, which
                // matches the bar only when durationMinutes matches the stream. Progress 0 is
                // ignored, so a max of 0 never reaches the division.
                if (progress != 0 && fromUser)
                {
                    float percent = progress / (float) VlcVideoPlayer.this.seekBar.getMax();
                    mediaPlayer.setPosition(percent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No implementation needed for this callback
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No implementation needed for this callback
            }
        });


        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {

            }
        };

        hideHandler.postDelayed(hideRunnable, 3000);
    }

    /**
     * The box is made clickable so its own touch handling accepts ACTION_DOWN when onTouch returns
     * false, and the rest of the gesture keeps arriving.
     */
    private void initTouchListener()
    {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);

        videoBox.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            // Handle touch events for gesture detection and playback control
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event != null)
                {
                    // Events the detector consumes, such as a tap's up, return before the reset;
                    // the up that ends a swipe is not consumed and reaches it.
                    if (gestureDetector.onTouchEvent(event))
                        return true;

                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_UP:
                            resetGestureState();
                            break;
                    }
                }
                return false;
            }
        });
    }

    private long lastTapTime = -1;

    /**
     * Clears both baselines and, after removing any earlier message, hides the center boxes 500 ms
     * later, so quick swipes keep the box up until 500 ms after the last one.
     */
    private void resetGestureState() {
        volume = -1;
        brightness = -1;
        if (lastTapTime >= 0) {
        }

        messageHandler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
        messageHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 500);
    }

    private static final int MESSAGE_HIDE_CENTER_BOX = 4;

    /**
     * Bound to the main looper; besides its two message codes, it carries the retry runnables
     * tagged with retryTimer.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_HIDE_CENTER_BOX:
                    viewHelper.findView(R.id.app_video_volume_box).hide();
                    viewHelper.findView(R.id.app_video_brightness_box).hide();
                    viewHelper.findView(R.id.app_video_fastForward_box).hide();
                    break;
                // Message code 2 hides the controls only when they are visible.
                case 2:
                    hideControlsIfVisible(false);
                    break;
            }
        }
    };

    /**
     * Cycles 0 to 5 and back: from 5 it goes to 6 and wraps to 0. The mode is saved before it is
     * applied, so a mode that returns early in setAspectRatio is still kept for the next start.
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
     * Uses the decor view size, which is 0 before layout. Modes outside 0 to 5 match no case and
     * only show the overlay with its old text. Modes 1 and 2 return before the overlay when no
     * video track is known yet.
     */
    public void setAspectRatio(int mode, boolean showOverlay)
    {
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();

        LinearLayout overlayLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView ratioText = activity.findViewById(R.id.app_aspect_ratio_text);


        switch (mode)
        {
            case 0:
                ratioText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;

            case 1:
                // Fill scales the picture to cover the screen, cropping the overflow. Example:
                // 1920x1080 on 2400x1080 gives screen ratio 2.22 against video ratio 1.78, so
                // scale is 2400/1920 = 1.25 and the 1350 px height is cropped to 1080.
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null)
                {
                    // Rotated tracks swap width and height so the ratio matches the picture as
                    // shown.
                    boolean isSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom ||
                            videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                    int videoW, videoH;

                    if (isSwapped)
                    {
                        videoW = videoTrack.height;
                        videoH = videoTrack.width;
                    } else
                    {
                        videoW = videoTrack.width;
                        videoH = videoTrack.height;
                    }

                    // Applies the sample aspect ratio to the width, multiplying before the integer
                    // division: 720 wide with SAR 16:15 becomes 768. Equal values, 0:0 included,
                    // skip the step.
                    if (videoTrack.sarNum != videoTrack.sarDen)
                    {
                        videoW = videoTrack.sarNum * videoW / videoTrack.sarDen;

                    }

                    float videoRatio = (float) videoW / videoH;
                    float screenRatio = (float) screenWidth / screenHeight;

                    float scale;
                    if (screenRatio >= videoRatio)
                    {
                        scale = (float) screenWidth / videoW;
                    }
                    else
                    {
                        scale = (float) screenHeight / videoH;
                    }

                    ratioText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                }
                else
                {
                    return;
                }

                break;

            case 2:
                videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null)
                {
                    boolean isSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom ||
                            videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                    // Forces the picture into the screen's own ratio, for example "2400:1080",
                    // stretching it; rotated tracks get the ratio reversed.
                    ratioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);

                    if (!isSwapped)
                    {
                        mediaPlayer.setAspectRatio(screenWidth + ":" + screenHeight);
                    }
                    else
                    {
                        mediaPlayer.setAspectRatio(screenHeight + ":" + screenWidth);
                    }
                }
                else
                {
                    return;
                }
                break;

            case 3:
                ratioText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case 4:
                ratioText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case 5:
                ratioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at its native pixel size; the other modes use scale 0,
                // which lets LibVLC fit the video to the window.
                mediaPlayer.setScale(1);
                break;
        }

        if (showOverlay)
        {
            overlayLayout.setVisibility(View.VISIBLE);
            // Drops the earlier hide, so repeated toggles keep the overlay up until 3 s after the
            // last one.
            aspectHandler.removeCallbacksAndMessages(null);

            aspectHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    overlayLayout.setVisibility(View.GONE);

                }
            }, 3000);
        }
    }

    /**
     * Hides the three control areas and clears the flag, without touching the time display or the
     * fullscreen button.
     */
    public void hideControls()
    {
        viewHelper.findView(R.id.app_video_top_box).hide();
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.ll_seekbar_time).hide();
        controlsVisible = false;

        // This clears every callback pending on uiHandler, that is the auto-hide posted by
        // showControls. hideStatusOverlays, which the retry itself calls, also reaches this.
        uiHandler.removeCallbacksAndMessages(null);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        /**
         * True from onDown until the first scroll step, which then fixes direction and side for
         * the whole gesture.
         */
        private boolean downPending;
        private boolean horizontalScroll;
        private boolean isRightSide;

        @Override
        public boolean onDown(MotionEvent e)
        {
            downPending = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (e1 == null || e2 == null)
            {
                return false;
            }

            // Measured from the gesture's start and positive when the finger moves up, so upward
            // swipes raise the level.
            float deltaY = e1.getY() - e2.getY();
            float deltaX = e1.getX() - e2.getX();

            if (downPending)
            {
                // Decided from the first step alone; equal distances count as horizontal, and
                // horizontal swipes do nothing here.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                // The right half drives volume, the left half brightness.
                isRightSide = e1.getX() > screenWidth * 0.5f;
                downPending = false;
            }

            if (!horizontalScroll)
            {
                // Example: a 250 px upward move on a 1000 px surface gives 0.25.
                float percent = deltaY / videoSurface.getHeight();

                if (isRightSide)
                {
                    adjustVolume(percent);
                } else
                {
                    adjustBrightness(percent);
                }

            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consumes a double tap with no action.
            return true;
        }

        /**
         * Takes the same steps as hideControlsIfVisible.
         */
        public void hideOverlays(boolean force)
        {
            if (force || controlsVisible)
            {
                showTimeDisplay(false);
                viewHelper.findView(R.id.app_video_top_box).hide()
                        .findView(R.id.controls)
                        .hide()
                        .findView(R.id.app_video_fullscreen)
                        .setInvisible()
                        .findView(R.id.ll_seekbar_time)
                        .hide();
                hideControls();
            }
        }

        /**
         * With controlsVisible false, the top box's own visibility decides: a shown box is hidden
         * directly, leaving any auto-hide timer in place, and a hidden one brings the controls
         * back with the 7 s auto-hide. Returns true on every path, so the tap is consumed.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsVisible)
            {
                hideOverlays(false);
            } else
            {
                AppBarLayout appBarLayout = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topBoxLayout = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlsLayout = activity.findViewById(R.id.controls);
                LinearLayout seekbarLayout = activity.findViewById(R.id.ll_seekbar_time);

                if (topBoxLayout.getVisibility() == View.VISIBLE)
                {
                    topBoxLayout.setVisibility(View.GONE);
                    controlsLayout.setVisibility(View.GONE);
                    seekbarLayout.setVisibility(View.GONE);
                } else
                {
                    showControls(hideDelayMs);
                }
            }

            return true;
        }

    }

    /**
     * forceHide true, as adjustVolume passes it, hides even when controlsVisible is false. The
     * fullscreen button is made invisible rather than gone, so its space stays; hideControls then
     * cancels any pending auto-hide.
     */
    public void hideControlsIfVisible(boolean forceHide) {
        if (forceHide || controlsVisible)
        {
            showTimeDisplay(false);
            viewHelper.findView(R.id.app_video_top_box).hide();
            viewHelper.findView(R.id.controls).hide();
            viewHelper.findView(R.id.app_video_fullscreen).setInvisible();
            viewHelper.findView(R.id.ll_seekbar_time).hide();

            controlsVisible = false;
            hideControls();
        }
    }

    /**
     * The parameter shadows the field of the same name. Each call posts a new auto-hide without
     * removing an earlier one, so controls shown at 0 s and again at 5 s, both with 7000 ms, hide
     * at 7 s.
     */
    public void showControls(int hideDelayMs)
    {
        Log.e("jdfhdghfjhfjk","hvjkhkfjdgjfdvgl");

        viewHelper.findView(R.id.app_video_top_box).show();

        viewHelper.findView(R.id.controls).show();
        viewHelper.findView(R.id.ll_seekbar_time).show();

        // While overlayActive is false, the time display is shown too.
        if (!overlayActive)
        {
            showTimeDisplay(true);
        }

        if (!fullscreenHidden)
        {
            viewHelper.findView(R.id.app_video_fullscreen).show();
        }

        // The controls hide again after hideDelayMs. Any later hideControls call also cancels
        // this timer.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                hideControls();
            }
        }, hideDelayMs);

        updatePlayPauseButton();
    }

    /**
     * Shows whichever of play or pause matches the player and gives it focus; needs a non-null
     * mediaPlayer.
     */
    private void updatePlayPauseButton()
    {
        if (mediaPlayer.isPlaying())
        {
            viewHelper.findView(R.id.exo_play)
                    .hide()
                    .findView(R.id.exo_pause)
                    .show()
                    .requestFocus();

        } else
        {
            viewHelper.findView(R.id.exo_pause)
                    .hide()
                    .findView(R.id.exo_play)
                    .show()
                    .requestFocus();

        }
    }

    /**
     * Passes the id straight to the player; unlike the Playing event, it saves nothing to
     * SharedPreferences.
     */
    public void setAudioTrack(int audioTrack)
    {
        mediaPlayer.setAudioTrack(audioTrack);
    }

    /**
     * GONE rather than INVISIBLE, so the three views give up their layout space when hidden.
     */
    public void showTimeDisplay(boolean show)
    {
        viewHelper.findView(R.id.app_video_currentTime)
                .setVisibility((show ? View.VISIBLE : View.GONE));

        viewHelper.findView(R.id.app_video_endTime)
                .setVisibility((show ? View.VISIBLE : View.GONE));

        viewHelper.findView(R.id.app_video_seekBar)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Static, so every instance shares the last snapshot taken by a Playing event.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;

    private boolean overlayActive = false;

    /**
     * Each preferences file is named after the single key it holds, for example "currentSeekTime"
     * inside "currentSeekTime".
     */
    private SharedPreferences subtitleTrackPrefs, audioTrackPrefs, subtitleDelayPrefs, audioDelayPrefs, seekTimePrefs;
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor, seekTimeEditor;

    /**
     * The subtitle surface is made visible before the track changes.
     */
    public void setSubtitleTrack(int subtitleTrack)
    {
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(subtitleTrack);
    }

    private GestureDetector gestureDetector;

    /**
     * Stops the progress loop and drops a pending retry. The rest only does work while libVlc is
     * set, and clears it at the end, so a second call does nothing. Views are detached before the
     * player and LibVLC are released.
     */
    public void releasePlayer()
    {
        if (progressHandler != null)
        {
            progressHandler.removeCallbacks(progressRunnable);
        }
        // Removes only what carries the retryTimer token; center-box hide messages stay queued.
        messageHandler.removeCallbacksAndMessages(retryTimer);
        if (libVlc != null)
        {
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }

    }

    /**
     * Registered on the subtitle surface's holder; when that surface changes size and a player
     * exists, the vout window is resized to match.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            if (mediaPlayer != null)
            {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: "+width+" height: "+height);


            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback " + "->" + " surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback " + "->" + " surfaceDestroyed");

        }
    };

}
