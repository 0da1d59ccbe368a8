/*
 * Drives the series player screen under Robolectric against a local HTTP provider from StandIns,
 * with an account saved for it before each test. Each test builds an intent that carries the
 * episode list and the stream id to open first, then starts the screen. It then waits for a
 * request to /series/demo/demo123/<id>.<extension>, so the expected address names the episode's id
 * and container. The shared PlayerScreens helpers press buttons, move the clock and check the
 * controls that every player screen has.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.advance;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.intent;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.mediaPlayer;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.press;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.start;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.text;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.TeamCloud.CloudTvBox.R;
import com.sun.net.httpserver.HttpServer;
import com.torranex.elitetviptvbox.StandIns;
import com.torranex.elitetviptvbox.model.series.Episode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/** The episodes screen. */
@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    /**
     * Started fresh before each test and stopped after it, so no test sees another test's
     * provider.
     */
    private HttpServer provider;

    @Before
    public void setUp() throws Exception {
        provider = StandIns.provider();
        // saveAccount takes the running provider, so it can only run after provider() has returned
        // it.
        StandIns.saveAccount(provider, "demo123");
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for exchanges still open.
        provider.stop(0);
    }

    /**
     * Packs the episodes into an ArrayList under EPISODES and the id to open under
     * OPENED_STREAM_ID. Called with no episodes, it yields an empty list, which
     * noEpisodesSayNoChannelFound relies on.
     */
    private static Intent episodes(int openedId, Episode... episodes) {
        ArrayList<Episode> list = new ArrayList<>();
        for (Episode episode : episodes) {
            list.add(episode);
        }
        return intent(NSTVLCPlayerSeriesActivity.class).putExtra("EPISODES", list).putExtra("OPENED_STREAM_ID", openedId);
    }

    private static Intent twoEpisodes(int openedId) {
        // Two mp4 episodes in the order 7001, 7002; openedId picks which one plays first.
        return episodes(openedId, new Episode("7001", "Pilot", "mp4"), new Episode("7002", "Second Step", "mp4"));
    }

    @Test
    public void playsTheOpenedEpisodeAndTheNextAndPreviousOnes() throws Exception {
        // Opening 7002, the second entry, means previous must go back to 7001 and next must return
        // to 7002.
        NSTVLCPlayerSeriesActivity series = start(NSTVLCPlayerSeriesActivity.class, twoEpisodes(7002));
        waitPlaying(series, "/series/demo/demo123/7002.mp4");
        press(series, R.id.exo_prev);
        // The 1500 ms advance lets the change of episode go through before waiting on the new
        // address.
        advance(1500);
        waitPlaying(series, "/series/demo/demo123/7001.mp4");
        press(series, R.id.exo_next);
        advance(1500);
        waitPlaying(series, "/series/demo/demo123/7002.mp4");
    }

    @Test
    public void seeksTenSecondsPerPressAndResumesAfterOnStop() throws Exception {
        ActivityController<NSTVLCPlayerSeriesActivity> controller =
                Robolectric.buildActivity(NSTVLCPlayerSeriesActivity.class, twoEpisodes(7001)).setup();
        NSTVLCPlayerSeriesActivity series = controller.get();
        waitPlaying(series, "/series/demo/demo123/7001.mp4");
        MediaPlayer player = mediaPlayer(series);
        // Worked from 60000 ms, with the clock running during each advance: forward gives 70000,
        // plus 1000 gives 71000, then 81000 and 82000. Rewind gives 72000, then 73000. After 2500
        // more it is 75500, forward gives 85500, and plus 1000 gives 86500. Each check allows 500
        // ms either way.
        player.setTime(60000);
        press(series, R.id.exo_ffwd);
        advance(1000);
        press(series, R.id.exo_ffwd);
        advance(1000);
        assertEquals(82000, player.getTime(), 500);
        press(series, R.id.exo_rew);
        advance(1000);
        assertEquals(73000, player.getTime(), 500);
        advance(2500);
        press(series, R.id.exo_ffwd);
        advance(1000);
        assertEquals(86500, player.getTime(), 500);

        // The same activity instance is stopped and restarted, and playback must resume at or past
        // 86500 ms rather than from 0.
        controller.pause().stop();
        controller.restart().start().resume();
        waitPlaying(series, "/series/demo/demo123/7001.mp4");
        advance(1000);
        assertTrue(mediaPlayer(series).getTime() >= 86500);
    }

    @Test
    public void theSharedControlsWork() throws Exception {
        NSTVLCPlayerSeriesActivity series = start(NSTVLCPlayerSeriesActivity.class, twoEpisodes(7001));
        waitPlaying(series, "/series/demo/demo123/7001.mp4");
        // subtitlePopup is the name of the field that holds this screen's track popup; the movie
        // test passes trackPopup instead.
        PlayerScreens.checkCommonControls(series, "subtitlePopup", "/series/demo/demo123/7001.mp4");
        PlayerScreens.checkPauseKeepsTrackAndAppliesFitScreen(series, "/series/demo/demo123/7001.mp4");
    }

    @Test
    public void noEpisodesSayNoChannelFound() throws Exception {
        // No episodes are passed, so the status text must read no_channel_found, and pressing seek
        // and aspect must not fail.
        ActivityController<NSTVLCPlayerSeriesActivity> empty =
                Robolectric.buildActivity(NSTVLCPlayerSeriesActivity.class, episodes(7001)).setup();
        assertEquals(empty.get().getString(R.string.no_channel_found), text(empty.get(), R.id.app_video_status_text));
        PlayerScreens.pressAllOnEmpty(empty.get(), R.id.exo_ffwd, R.id.exo_rew, R.id.btn_aspect_ratio);
        empty.pause().stop().destroy();
    }
}
