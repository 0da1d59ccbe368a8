package com.torranex.elitetviptvbox.view.vlcplayer;

import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.advance;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.intent;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.press;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.start;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.text;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitPlaying;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.model.ChannelSummary;
import com.torranex.elitetviptvbox.model.database.ApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live TV screen with now/next. */
@RunWith(RobolectricTestRunner.class)
public class EpgActivityTest {
    @Rule
    public final PlayerScreens.ProviderWithData provider = new PlayerScreens.ProviderWithData();

    private static NSTVLCPlayerEPGActivity open(int categoryId, int number) {
        return start(NSTVLCPlayerEPGActivity.class, intent(NSTVLCPlayerEPGActivity.class)
                .putExtra("OPENED_CAT_ID", categoryId).putExtra("VIDEO_NUM", number));
    }

    private static void zap(NSTVLCPlayerEPGActivity epg, int button) {
        press(epg, button);
        advance(1500);
    }

    @Test
    public void playsTheChannelWithTheNumberAndShowsNowAndNext() throws Exception {
        NSTVLCPlayerEPGActivity epg = open(0, 3);
        waitPlaying(epg, "/live/demo/demo123/201.ts");
        advance(300);
        assertTrue(text(epg, R.id.tv_current_program), text(epg, R.id.tv_current_program).startsWith("Now: "));
        assertTrue(text(epg, R.id.tv_next_program).startsWith("Next: "));
    }

    @Test
    public void theFavouritesCategoryPlaysAFavourite() throws Exception {
        ChannelSummary favourite = new ChannelSummary();
        favourite.setCategoryId("1");
        favourite.setStreamId(102);
        new ApiClient(RuntimeEnvironment.getApplication()).addFavourite(favourite, "live");
        waitPlaying(open(-1, 2), "/live/demo/demo123/102.ts");
    }

    @Test
    public void nextPreviousAndTheNumberJumpMoveThroughTheChannels() throws Exception {
        NSTVLCPlayerEPGActivity epg = open(0, 1);
        waitPlaying(epg, "/live/demo/demo123/101.ts");
        zap(epg, R.id.exo_next);
        waitPlaying(epg, "/live/demo/demo123/102.ts");
        zap(epg, R.id.exo_prev);
        zap(epg, R.id.exo_prev);
        waitPlaying(epg, "/live/demo/demo123/301.ts");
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
    }

    @Test
    public void anEmptyCategorySaysNoChannelFoundAndARefusedStreamIsGivenUp() throws Exception {
        NSTVLCPlayerEPGActivity epg = open(-1, 1);
        assertEquals(epg.getString(R.string.no_channel_found), text(epg, R.id.app_video_status_text));
        PlayerScreens.pressAllOnEmpty(epg, R.id.btn_aspect_ratio);
        PlayerScreens.refuseStreams();
        epg = open(0, 1);
        waitText(epg, R.id.app_video_status_text, epg.getString(R.string.small_problem));
    }
}
