/*
 * Tests the live player screen, which is opened with a category id and a channel number. The
 * ProviderWithData rule imports the provider's data before each test. Tests confirm which
 * /live/user/password/streamId.ts path the player requests after opening, zapping with next and
 * previous, typing a channel number, and favourites changes. They also follow the end, error and
 * lifecycle handling by sending player events and moving the main looper's clock.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.model.ChannelSummary;
import com.torranex.elitetviptvbox.model.database.ApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

/** The live TV screen with now/next. */
@RunWith(RobolectricTestRunner.class)
public class EpgActivityTest {
    /**
     * A JUnit rule: before() starts and imports the provider ahead of each test, and after() stops
     * it, so every test sees freshly imported data.
     */
    @Rule
    public final PlayerScreens.ProviderWithData provider = new PlayerScreens.ProviderWithData();

    /**
     * Category 0 holds the imported channels. -1 is the favourites category, which is empty unless
     * a test adds a favourite.
     */
    private static NSTVLCPlayerEPGActivity open(int categoryId, int number) {
        return start(NSTVLCPlayerEPGActivity.class, intent(NSTVLCPlayerEPGActivity.class)
                .putExtra("OPENED_CAT_ID", categoryId).putExtra("VIDEO_NUM", number));
    }

    /**
     * A press followed by 1.5 s of looper time, after which the next channel is expected to play.
     */
    private static void zap(NSTVLCPlayerEPGActivity epg, int button) {
        press(epg, button);
        advance(1500);
    }

    @Test
    public void playsTheChannelWithTheNumberAndShowsNowAndNext() throws Exception {
        // Channel number 3 of category 0 plays stream 201. After 300 ms the now and next labels
        // carry their "Now: " and "Next: " prefixes.
        NSTVLCPlayerEPGActivity epg = open(0, 3);
        waitPlaying(epg, "/live/demo/demo123/201.ts");
        advance(300);
        assertTrue(text(epg, R.id.tv_current_program), text(epg, R.id.tv_current_program).startsWith("Now: "));
        assertTrue(text(epg, R.id.tv_next_program).startsWith("Next: "));
    }

    @Test
    public void theFavouritesCategoryPlaysAFavouriteAndWithNoneLeftADownKeyDoesNothing() throws Exception {
        // A favourite for stream 102 in category 1, saved to the database before the screen opens.
        ChannelSummary favourite = new ChannelSummary();
        favourite.setCategoryId("1");
        favourite.setStreamId(102);
        ApiClient favourites = new ApiClient(RuntimeEnvironment.getApplication());
        favourites.addFavourite(favourite, "live");
        ActivityController<NSTVLCPlayerEPGActivity> controller = Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class,
                intent(NSTVLCPlayerEPGActivity.class).putExtra("OPENED_CAT_ID", -1).putExtra("VIDEO_NUM", 2)).setup();
        NSTVLCPlayerEPGActivity epg = controller.get();
        waitPlaying(epg, "/live/demo/demo123/102.ts");
        // Removes the only favourite. A pause and resume then shows no_channel_found, and the down
        // key after that must simply not throw.
        favourites.removeFavourite(102, "1", "live");
        controller.pause().resume();
        assertEquals(epg.getString(R.string.no_channel_found), text(epg, R.id.app_video_status_text));
        epg.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Test
    public void nextPreviousAndTheNumberJumpMoveThroughTheChannels() throws Exception {
        NSTVLCPlayerEPGActivity epg = open(0, 1);
        waitPlaying(epg, "/live/demo/demo123/101.ts");
        // The channel order is 101, 102, 201, 301. Next from 101 gives 102, and two previous
        // presses give 301, wrapping from the first channel to the last.
        zap(epg, R.id.exo_next);
        waitPlaying(epg, "/live/demo/demo123/102.ts");
        zap(epg, R.id.exo_prev);
        zap(epg, R.id.exo_prev);
        waitPlaying(epg, "/live/demo/demo123/301.ts");
        // The digit 3 picks channel number 3, stream 201. It takes effect after a delay, so 3 s of
        // looper time pass before the check. Next from there gives 301.
        epg.onKeyUp(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        advance(3000);
        waitPlaying(epg, "/live/demo/demo123/201.ts");
        zap(epg, R.id.exo_next);
        waitPlaying(epg, "/live/demo/demo123/301.ts");
    }

    @Test
    public void theSharedControlsWork() throws Exception {
        NSTVLCPlayerEPGActivity epg = open(0, 1);
        waitPlaying(epg, "/live/demo/demo123/101.ts");
        PlayerScreens.checkCommonControls(epg, "subtitlePopup", "/live/demo/demo123/101.ts");
        PlayerScreens.checkPauseKeepsTrackAndAppliesFitScreen(epg, "/live/demo/demo123/101.ts");
    }

    @Test
    public void theEndIsNoErrorAnErrorIsRetriedThroughAVolumeDragUnlessAnotherChannelStartsAndClosingDropsAPendingZap() throws Exception {
        ActivityController<NSTVLCPlayerEPGActivity> controller = Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class,
                intent(NSTVLCPlayerEPGActivity.class).putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 1)).setup();
        NSTVLCPlayerEPGActivity epg = controller.get();
        waitPlaying(epg, "/live/demo/demo123/101.ts");
        MediaPlayer first = mediaPlayer(epg);
        // EndReached: after 4 s the same player remains, so the end of a live stream is not
        // handled as an error.
        PlayerScreens.sendEvent(epg, MediaPlayer.Event.EndReached);
        advance(4000);
        assertSame(first, mediaPlayer(epg));
        // An error, a volume drag and 3 s of looper time restart the same channel in a new player,
        // and the first player is released.
        PlayerScreens.sendEvent(epg, MediaPlayer.Event.EncounteredError);
        PlayerScreens.dragVolume(epg);
        advance(3000);
        waitPlaying(epg, "/live/demo/demo123/101.ts");
        assertTrue(first.isReleased());
        // Another error, but a zap to the next channel starts before the retry. Two seconds later
        // 102 still plays, so the pending retry does not switch back to 101.
        PlayerScreens.sendEvent(epg, MediaPlayer.Event.EncounteredError);
        zap(epg, R.id.exo_next);
        waitPlaying(epg, "/live/demo/demo123/102.ts");
        advance(2000);
        waitPlaying(epg, "/live/demo/demo123/102.ts");
        MediaPlayer second = mediaPlayer(epg);
        // Presses next and destroys the screen before the 1.5 s zap delay passes. The player
        // object is unchanged, and it is released.
        press(epg, R.id.exo_next);
        controller.pause().stop().destroy();
        advance(1500);
        assertSame(second, mediaPlayer(epg));
        assertTrue(second.isReleased());
    }

    @Test
    public void anEmptyCategorySaysNoChannelFoundAndARefusedStreamIsGivenUp() throws Exception {
        // Opens the favourites category with no favourites saved.
        NSTVLCPlayerEPGActivity epg = open(-1, 1);
        assertEquals(epg.getString(R.string.no_channel_found), text(epg, R.id.app_video_status_text));
        // Buttons and keys pressed on a screen with nothing to play must not throw.
        PlayerScreens.pressAllOnEmpty(epg, R.id.btn_aspect_ratio);
        // A wrong password is saved, so a new screen in category 0 ends on small_problem.
        PlayerScreens.refuseStreams();
        epg = open(0, 1);
        waitText(epg, R.id.app_video_status_text, epg.getString(R.string.small_problem));
    }
}
