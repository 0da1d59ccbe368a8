/*
 * Shared helpers for the player screen tests. They start a screen from an intent, find its player
 * object and libVLC MediaPlayer by reflection, press controls, send player events and touch
 * gestures, and move the main looper's clock. Waits combine StandIns.waitFor polling with looper
 * idling, so handlers the screen posts run while waiting. checkCommonControls leaves the aspect
 * ratio at 4:3, which checkPauseKeepsTrackAndAppliesFitScreen starts from, so callers use them in
 * that order. ProviderWithData is a JUnit rule that owns one provider server per test.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.TeamCloud.CloudTvBox.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import com.sun.net.httpserver.HttpServer;
import com.torranex.elitetviptvbox.StandIns;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts a player screen as Android would and reads what its libVLC stand-in was given. */
final class PlayerScreens {
    private PlayerScreens() {
    }

    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * setup() runs the lifecycle through resume before the screen is returned.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen's player object (its field is named vlcPlayer, playerWrapper or player). */
    static Object player(Activity screen) {
        // Tries each field name in turn. ReflectionHelpers.getField throws a RuntimeException for
        // a missing name, which moves the loop on. The first name found wins; if none exists the
        // AssertionError ends the test.
        for (String name : new String[]{"vlcPlayer", "playerWrapper", "player"}) {
            try {
                return ReflectionHelpers.getField(screen, name);
            } catch (RuntimeException ignored) {
            }
        }
        throw new AssertionError("no player");
    }

    static MediaPlayer mediaPlayer(Activity screen) {
        // Reads the private mediaPlayer field of the player object. It can be null before playback
        // starts, which waitPlaying allows for.
        return ReflectionHelpers.getField(player(screen), "mediaPlayer");
    }

    /** Waits until the stand-in plays the stream with this path (after the port), then returns it. */
    static void waitPlaying(final Activity screen, final String path) throws Exception {
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MediaPlayer player = mediaPlayer(screen);
                // Playing is not enough: the media URI's path must equal the expected one exactly,
                // so a stream to any other id does not end the wait. The path has no host or port,
                // for example "/live/demo/demo123/101.ts".
                return player != null && player.isPlaying() && player.getMedia() != null
                        && player.getMedia().getUri().getPath().equals(path);
            }
        });
    }

    /** libVLC reports this event (MediaPlayer.Event) to the screen's player. */
    static void sendEvent(Activity screen, int type) {
        // Calls the listener held in the player object's eventListener field directly, as if the
        // media player had reported the event.
        ReflectionHelpers.<MediaPlayer.EventListener>getField(player(screen), "eventListener").onEvent(new MediaPlayer.Event(type));
    }

    /** A finger drags up on the right half of the video, where no control lies: the volume gesture. */
    static void dragVolume(Activity screen) {
        View box = screen.findViewById(R.id.app_video_box);
        View.OnTouchListener touch = shadowOf(box).getOnTouchListener();
        // x is three quarters of the screen width. The finger moves from y 300 up to y 200 over 40
        // ms of event time.
        float x = screen.getResources().getDisplayMetrics().widthPixels * 0.75f;
        long now = SystemClock.uptimeMillis();
        touch.onTouch(box, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
        touch.onTouch(box, MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, 200, 0));
        touch.onTouch(box, MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, 200, 0));
        // Runs any work the gesture posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        // idleFor moves the clock forward and runs every task that falls due within that time, in
        // order, so delayed retries and hide timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the screen's handlers until the view's text matches, for at most 60 s of screen time. */
    static void waitText(final Activity screen, final int id, final String pattern) throws Exception {
        // A one-element array, so the anonymous Callable can update the count. Each failed poll
        // adds 250 ms of looper time, so the limit allows about 60000 / 250 = 240 polls before the
        // view's current text is reported as the failure.
        final long[] waited = {0};
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pattern is a regular expression (String.matches). A plain resource string
                // matches only if it has no regex metacharacters.
                if (text(screen, id).matches(pattern)) {
                    return true;
                }
                if (waited[0] > 60000) {
                    throw new AssertionError(text(screen, id));
                }
                waited[0] += 250;
                advance(250);
                return false;
            }
        });
    }

    /** Saves a wrong password, so the provider refuses every stream address the screens build. */
    static void refuseStreams() {
        // commit() writes the password synchronously, so the next screen that opens builds its
        // addresses with it.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", android.content.Context.MODE_PRIVATE)
                .edit().putString("password", "wrong").commit();
    }

    /** Shows the screen's controls and clicks one of them. */
    static void press(Activity screen, int id) {
        // Calls the private showControls by reflection first, so the click lands while the
        // controls are showing.
        ReflectionHelpers.callInstanceMethod(screen, "showControls");
        click(screen, id);
    }

    /**
     * The controls every player screen shares: pause and play, the track popup's audio delay and
     * subtitle file, the aspect ratio, and the controls hiding 7 s after the last press.
     */
    static void checkCommonControls(Activity screen, String popupField, String path) throws Exception {
        MediaPlayer player = mediaPlayer(screen);
        // Pause is checked at once. Play is waited for, because playback restarts asynchronously.
        press(screen, R.id.exo_pause);
        assertFalse(player.isPlaying());
        press(screen, R.id.exo_play);
        waitPlaying(screen, path);
        press(screen, R.id.exo_subtitle);
        // The popup the subtitle button opened, read from the screen field the caller names.
        View popup = ReflectionHelpers.<PopupWindow>getField(screen, popupField).getContentView();
        checkBrowseListsFiles(screen, popup);
        // One press of audio delay plus gives 50000 both on the player and in the saved
        // preference.
        popup.findViewById(R.id.audio_delay_plus).performClick();
        assertEquals(50000, player.getAudioDelay());
        assertEquals("50000", screen.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE)
                .getString("currentAudioTrackDelay", ""));
        // The screen is cast to the chooser's callback interface and handed the file directly. The
        // player's first added slave must be that file's URI.
        File subtitles = new File(screen.getFilesDir(), "film.srt");
        ((FileChooserDialog.FileCallback) screen).onFileSelection(new FileChooserDialog.Builder(screen).build(), subtitles);
        assertEquals(Uri.fromFile(subtitles), player.slaves.get(0));
        // One aspect press from the start value gives "4:3".
        press(screen, R.id.btn_aspect_ratio);
        assertEquals("4:3", player.getAspectRatio());
        // Seven seconds with no press hide the controls.
        advance(7000);
        assertEquals(View.GONE, screen.findViewById(R.id.controls).getVisibility());
    }

    /**
     * After checkCommonControls (4:3), the aspect button steps to Fit Screen while no video track is
     * known; the user picks audio track 2, pauses and plays: the track stays and Fit Screen applies.
     */
    static void checkPauseKeepsTrackAndAppliesFitScreen(Activity screen, String path) throws Exception {
        MediaPlayer player = mediaPlayer(screen);
        // Four more presses from 4:3 reach Fit Screen. With no video track known yet, it leaves
        // the aspect ratio null.
        for (int i = 0; i < 4; i++) {
            press(screen, R.id.btn_aspect_ratio);
        }
        assertNull(player.getAspectRatio());
        // Gives the player audio tracks -1, 1 and 2 plus a video track, and selects audio track 2.
        // After pause and play the track is still 2, and Fit Screen now sets a ratio of the form
        // digits:digits.
        player.setTracks(new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"),
                new MediaPlayer.TrackDescription(1, "One"), new MediaPlayer.TrackDescription(2, "Two")}, null, new Media.VideoTrack());
        player.setAudioTrack(2);
        press(screen, R.id.exo_pause);
        press(screen, R.id.exo_play);
        waitPlaying(screen, path);
        assertEquals(2, player.getAudioTrack());
        assertTrue(player.getAspectRatio(), player.getAspectRatio().matches("\\d+:\\d+"));
    }

    /** With the storage permission, the track popup's Browse opens a chooser that lists a subtitle file. */
    static void checkBrowseListsFiles(Activity screen, View popup) throws Exception {
        // The permission is granted before Browse, so the chooser opens directly.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = Environment.getExternalStorageDirectory();
        folder.mkdirs();
        // An empty film.srt in external storage for the chooser to list.
        new File(folder, "film.srt").createNewFile();
        popup.findViewById(R.id.bt_browse_subtitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser fragment is found by its tag. Its dialog's items must include the file name.
        FileChooserDialog chooser = (FileChooserDialog) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("optional-identifier");
        assertTrue(((MaterialDialog) chooser.getDialog()).getItems().contains("film.srt"));
        // Dismissed, so the chooser does not stay over the screen during the checks that follow.
        chooser.dismiss();
    }

    /** Presses these buttons and the play, pause and OK keys on a screen with nothing to play: none may throw. */
    static void pressAllOnEmpty(Activity screen, int... buttons) {
        for (int button : buttons) {
            press(screen, button);
        }
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_ENTER}) {
            // Each key is sent as a key-up event straight to the screen.
            screen.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /** The provider stand-in, up and imported into the database for each test, stopped after it. */
    static final class ProviderWithData extends ExternalResource {
        private HttpServer provider;

        @Override
        protected void before() throws Exception {
            // importAll runs after the server is up, since it takes its data from that server.
            provider = StandIns.provider();
            StandIns.importAll(provider);
        }

        @Override
        protected void after() {
            provider.stop(0);
        }
    }
}
