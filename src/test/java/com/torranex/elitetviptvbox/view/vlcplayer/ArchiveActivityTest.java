/*
 * Tests the catch-up player screen, which is opened through intent extras with a stream id, a
 * start time and a length of 60. The screen runs against the local provider with a saved account.
 * setUp waits until the media player plays the timeshift path built from those extras. Tests then
 * drive the seek bar, the rewind and fast-forward buttons, error events and the screen's lifecycle
 * through PlayerScreens. They move the main looper's clock forward so the screen's delayed work
 * runs.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.advance;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.intent;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.mediaPlayer;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.press;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.widget.SeekBar;

import com.TeamCloud.CloudTvBox.R;
import com.sun.net.httpserver.HttpServer;
import com.torranex.elitetviptvbox.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** The catch-up screen. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {
    /**
     * The address path the screen must request, built from the saved account (demo/demo123), the
     * length 60, the start time extra and stream id 101.
     */
    private static final String PATH = "/timeshift/demo/demo123/60/2026-12-15:10-00/101.ts";
    private HttpServer provider;
    private NSTVLCPlayerArchiveActivity archive;

    @Before
    public void setUp() throws Exception {
        provider = StandIns.provider();
        // The account is saved before the screen starts, because the screen builds its stream
        // address from it.
        StandIns.saveAccount(provider, "demo123");
        archive = open();
        waitPlaying(archive, PATH);
    }

    /**
     * Shared by open() and the lifecycle test; that test needs the controller itself to pause and
     * stop the screen.
     */
    private static ActivityController<NSTVLCPlayerArchiveActivity> controller() {
        return Robolectric.buildActivity(NSTVLCPlayerArchiveActivity.class, intent(NSTVLCPlayerArchiveActivity.class)
                .putExtra("OPENED_STREAM_ID", 101).putExtra("VIDEO_NUM", 1).putExtra("VIDEO_TITLE", "News One")
                .putExtra("STREAM_START_TIME", "2026-12-15:10-00").putExtra("STREAM_STOP_TIME", "60")).setup();
    }

    private static NSTVLCPlayerArchiveActivity open() {
        return controller().get();
    }

    @After
    public void tearDown() {
        provider.stop(0);
    }

    @Test
    public void playsTheProgrammeWithASeekBarOfItsLengthThatSeeksStopsAtItsEndAndRetriesAnError() throws Exception {
        // After one second of looper time the seek bar's max is 3600, the programme length in
        // seconds, which matches the player's length of 3600000 ms.
        advance(1000);
        SeekBar seekBar = archive.findViewById(R.id.vlcSeekbar);
        assertEquals(3600, seekBar.getMax());
        MediaPlayer first = mediaPlayer(archive);
        assertEquals(3600000, first.getLength());
        // A user move of the bar to 1800 seeks the player to 1800 × 1000 = 1800000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1800, true);
        assertEquals(1800000, first.getTime());
        // Puts playback 500 ms before the end. Four seconds later the same player object remains,
        // so reaching the end does not start a new player.
        first.setTime(3600000 - 500);
        advance(4000);
        assertSame(first, mediaPlayer(archive));
        // An error, then a volume drag, then 3 s of looper time: the same path plays again in a
        // new player, and the first player is released.
        PlayerScreens.sendEvent(archive, MediaPlayer.Event.EncounteredError);
        PlayerScreens.dragVolume(archive);
        advance(3000);
        waitPlaying(archive, PATH);
        assertTrue(first.isReleased());
    }

    @Test
    public void eachSeekPressMovesTenSecondsOnce() {
        MediaPlayer player = mediaPlayer(archive);
        // Starts from 600000 ms. Two forward presses should add 20 s and one rewind should take 10
        // s off. The 1500 ms tolerance absorbs the playback time that passes between checks.
        player.setTime(600000);
        advance(1000);
        press(archive, R.id.exo_ffwd);
        advance(1000);
        press(archive, R.id.exo_ffwd);
        advance(1000);
        assertEquals(622000, player.getTime(), 1500);
        press(archive, R.id.exo_rew);
        advance(1000);
        assertEquals(612000, player.getTime(), 1500);
        // After a 2.5 s wait, a single press in each direction is checked again, so each later
        // press still counts exactly once.
        advance(2500);
        press(archive, R.id.exo_ffwd);
        advance(1000);
        assertEquals(624000, player.getTime(), 1500);
        advance(2500);
        press(archive, R.id.exo_rew);
        advance(1000);
        assertEquals(616000, player.getTime(), 1500);
    }

    @Test
    public void aRefusedProgrammeIsRetriedAndThenGivenUp() throws Exception {
        // Saves a wrong password before opening, so the stream address is refused. The screen ends
        // on small_problem with its first player released.
        PlayerScreens.refuseStreams();
        NSTVLCPlayerArchiveActivity refused = open();
        MediaPlayer first = mediaPlayer(refused);
        PlayerScreens.waitText(refused, R.id.app_video_status_text, refused.getString(R.string.small_problem));
        assertTrue(first.isReleased());
        // The progress handler and its runnable are private fields of the screen's player object.
        // No progress callback may stay queued after giving up.
        Handler loop = ReflectionHelpers.getField(PlayerScreens.player(refused), "progressHandler");
        assertFalse(loop.hasCallbacks(ReflectionHelpers.<Runnable>getField(PlayerScreens.player(refused), "progressRunnable")));
    }

    @Test
    public void aRetryPendingWhenTheScreenStopsIsDropped() throws Exception {
        // A controller rather than a screen, so the test can pause and stop it.
        ActivityController<NSTVLCPlayerArchiveActivity> controller = controller();
        waitPlaying(controller.get(), PATH);
        MediaPlayer first = mediaPlayer(controller.get());
        PlayerScreens.sendEvent(controller.get(), MediaPlayer.Event.EncounteredError);
        // The retry scheduled by the error is still pending when the screen stops. After 3 s the
        // same player remains, so stopping drops that retry.
        controller.pause().stop();
        advance(3000);
        assertSame(first, mediaPlayer(controller.get()));
    }

    @Test
    public void theSharedControlsWork() throws Exception {
        // "subtitlePopup" is the screen field that holds the track popup window.
        PlayerScreens.checkCommonControls(archive, "subtitlePopup", PATH);
        PlayerScreens.checkPauseKeepsTrackAndAppliesFitScreen(archive, PATH);
    }
}
