/*
 * Drives the movie player screen under Robolectric, opened by VIDEO_NUM against the
 * ProviderWithData rule's data, in which number 1 plays 5001.mp4 and number 2 plays 5002.mkv.
 * Tests cover next and previous, ten-second seeks timed on the player's running clock, and
 * resuming after onStop. They also cover the controls shared with the other player screens, and
 * the end, error, refusal and empty cases. Waiting on /movie/demo/demo123/<id>.<extension> tells
 * which movie plays.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.advance;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.intent;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.mediaPlayer;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.press;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.start;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.text;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitPlaying;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** The movies screen. */
@RunWith(RobolectricTestRunner.class)
public class VodActivityTest {
    @Rule
    public final PlayerScreens.ProviderWithData provider = new PlayerScreens.ProviderWithData();

    private static NSTVLCPlayerVODActivity open(int number) {
        return start(NSTVLCPlayerVODActivity.class, intent(NSTVLCPlayerVODActivity.class).putExtra("VIDEO_NUM", number));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void playsTheMovieWithTheNumberAndNextAndPreviousMovies() throws Exception {
        // From number 2, next must play 5001 and previous must return to 5002.
        NSTVLCPlayerVODActivity vod = open(2);
        waitPlaying(vod, "/movie/demo/demo123/5002.mkv");
        advance(1000);
        // At 640x360 dp landscape, both txtDisplay and btn_list must be laid out with a nonzero
        // width.
        assertTrue(vod.findViewById(R.id.txtDisplay).getWidth() > 0 && vod.findViewById(R.id.btn_list).getWidth() > 0);
        press(vod, R.id.exo_next);
        advance(1500);
        waitPlaying(vod, "/movie/demo/demo123/5001.mp4");
        press(vod, R.id.exo_prev);
        advance(1500);
        waitPlaying(vod, "/movie/demo/demo123/5002.mkv");
    }

    @Test
    public void eachSeekPressMovesTenSecondsOnce() throws Exception {
        NSTVLCPlayerVODActivity vod = open(1);
        waitPlaying(vod, "/movie/demo/demo123/5001.mp4");
        MediaPlayer player = mediaPlayer(vod);
        // From 60000 ms, each press adds or removes 10000, and each advance adds 1000: 71000,
        // 82000, then 73000 after rewind. The last step is 73000 + 2500 + 10000 + 1000 = 86500.
        // Any press counted twice would fail these checks, which allow 500 ms either way.
        player.setTime(60000);
        press(vod, R.id.exo_ffwd);
        advance(1000);
        assertEquals(71000, player.getTime(), 500);
        press(vod, R.id.exo_ffwd);
        advance(1000);
        assertEquals(82000, player.getTime(), 500);
        press(vod, R.id.exo_rew);
        advance(1000);
        assertEquals(73000, player.getTime(), 500);
        advance(2500);
        press(vod, R.id.exo_ffwd);
        advance(1000);
        assertEquals(86500, player.getTime(), 500);
    }

    @Test
    public void resumesWhereItStoppedAfterOnStop() throws Exception {
        ActivityController<NSTVLCPlayerVODActivity> controller = Robolectric.buildActivity(NSTVLCPlayerVODActivity.class,
                intent(NSTVLCPlayerVODActivity.class).putExtra("VIDEO_NUM", 1)).setup();
        NSTVLCPlayerVODActivity vod = controller.get();
        waitPlaying(vod, "/movie/demo/demo123/5001.mp4");
        mediaPlayer(vod).setTime(120000);
        controller.pause().stop();
        // After pause and stop, the runnable in progressRunnable must no longer be pending on
        // progressHandler; both are read by reflection.
        Handler loop = ReflectionHelpers.getField(PlayerScreens.player(vod), "progressHandler");
        assertFalse(loop.hasCallbacks(ReflectionHelpers.<Runnable>getField(PlayerScreens.player(vod), "progressRunnable")));
        controller.restart().start().resume();
        waitPlaying(vod, "/movie/demo/demo123/5001.mp4");
        advance(1000);
        // After restart, playback must be at or past 120000 ms, not back at 0.
        assertTrue(String.valueOf(mediaPlayer(vod).getTime()), mediaPlayer(vod).getTime() >= 120000);
    }

    @Test
    public void theSharedControlsWork() throws Exception {
        NSTVLCPlayerVODActivity vod = open(1);
        waitPlaying(vod, "/movie/demo/demo123/5001.mp4");
        // trackPopup is this screen's popup field, where the series test passes subtitlePopup.
        PlayerScreens.checkCommonControls(vod, "trackPopup", "/movie/demo/demo123/5001.mp4");
        PlayerScreens.checkPauseKeepsTrackAndAppliesFitScreen(vod, "/movie/demo/demo123/5001.mp4");
    }

    @Test
    public void aMovieAtItsEndStopsAnErrorIsRetriedWithItsSeekBarUnlessAnotherMovieStartsARefusedOneIsGivenUpAndNoMoviesSayNoChannelFound() throws Exception {
        NSTVLCPlayerVODActivity ended = open(1);
        waitPlaying(ended, "/movie/demo/demo123/5001.mp4");
        SeekBar bar = ReflectionHelpers.getField(PlayerScreens.player(ended), "progressBar");
        advance(1000);
        // The length read from the answer is 5400000 ms, so a max of 5400 shows that the bar
        // counts seconds.
        assertEquals(5400, bar.getMax());
        MediaPlayer first = mediaPlayer(ended);
        // 500 ms before the end, 4000 ms is enough to reach the length. The screen must then keep
        // the same player and show the play button.
        first.setTime(5400000 - 500);
        advance(4000);
        assertSame(first, mediaPlayer(ended));
        assertEquals(View.VISIBLE, ended.findViewById(R.id.exo_play).getVisibility());
        // An error then a volume drag must, within 3000 ms, play on a new player, release the old
        // one and set the bar's 5400 max again.
        PlayerScreens.sendEvent(ended, MediaPlayer.Event.EncounteredError);
        PlayerScreens.dragVolume(ended);
        advance(3000);
        waitPlaying(ended, "/movie/demo/demo123/5001.mp4");
        assertTrue(first.isReleased());
        advance(1000);
        assertEquals(5400, bar.getMax());
        PlayerScreens.sendEvent(ended, MediaPlayer.Event.EncounteredError);
        // An error followed by next must play 5002 and still be on it 2000 ms later, so the
        // pending retry does not reopen 5001.
        press(ended, R.id.exo_next);
        advance(1500);
        waitPlaying(ended, "/movie/demo/demo123/5002.mkv");
        advance(2000);
        waitPlaying(ended, "/movie/demo/demo123/5002.mkv");

        // Refused streams must end on small_problem. A cleared database must give
        // no_channel_found, with seek and aspect still safe to press.
        PlayerScreens.refuseStreams();
        NSTVLCPlayerVODActivity vod = open(1);
        waitText(vod, R.id.app_video_status_text, vod.getString(R.string.small_problem));
        new ChannelDatabase(RuntimeEnvironment.getApplication()).clearData();
        ActivityController<NSTVLCPlayerVODActivity> empty = Robolectric.buildActivity(NSTVLCPlayerVODActivity.class,
                intent(NSTVLCPlayerVODActivity.class).putExtra("VIDEO_NUM", 1)).setup();
        assertEquals(vod.getString(R.string.no_channel_found), text(empty.get(), R.id.app_video_status_text));
        PlayerScreens.pressAllOnEmpty(empty.get(), R.id.exo_ffwd, R.id.exo_rew, R.id.btn_aspect_ratio);
        empty.pause().stop().destroy();
    }
}
