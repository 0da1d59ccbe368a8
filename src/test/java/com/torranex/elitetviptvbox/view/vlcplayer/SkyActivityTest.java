/*
 * Drives the live TV screen under Robolectric against the ProviderWithData rule. The expected
 * counts and addresses assume four channels in this order: 101 and 102 under News, 201 under
 * Sports and 301 with no category. Each test opens the screen with a category id in OPENED_CAT_ID
 * (0 for All, -2 for the uncategorised group) and advances the clock. It then acts through clicks,
 * key-up events, popup and menu listeners reached through Robolectric shadows and reflection.
 * Assertions read back the address being played, shown texts, list counts, saved preferences and
 * the activities started.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.advance;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.click;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.intent;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.mediaPlayer;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.start;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.text;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitPlaying;
import static com.torranex.elitetviptvbox.view.vlcplayer.PlayerScreens.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.TeamCloud.CloudTvBox.R;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.torranex.elitetviptvbox.model.database.ApiClient;
import com.torranex.elitetviptvbox.view.activity.ImportStreamsActivity;
import com.torranex.elitetviptvbox.view.activity.LoginActivity;
import com.torranex.elitetviptvbox.view.activity.NewDashboardActivity;
import com.torranex.elitetviptvbox.view.activity.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;

/** The live TV screen with its list, categories, guide, popups and menu. */
@RunWith(RobolectricTestRunner.class)
public class SkyActivityTest {
    /**
     * As a JUnit rule it wraps every test; the channel data the assertions expect comes from it.
     */
    @Rule
    public final PlayerScreens.ProviderWithData provider = new PlayerScreens.ProviderWithData();

    private NSTVLCPlayerSkyActivity open(int categoryId) throws Exception {
        NSTVLCPlayerSkyActivity sky = start(NSTVLCPlayerSkyActivity.class,
                intent(NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", categoryId));
        // Advances 1000 ms before returning, so the test starts after that much of the screen's
        // timed work has run.
        advance(1000);
        return sky;
    }

    private static ListView list(NSTVLCPlayerSkyActivity sky) {
        return sky.findViewById(R.id.lv_ch);
    }

    /**
     * Uses window coordinates rather than getTop, so views in different parents can be compared;
     * index 1 of the pair is the y offset.
     */
    private static int topInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private static int bottomInWindow(View view) {
        return topInWindow(view) + view.getHeight();
    }

    private static void clickChannel(NSTVLCPlayerSkyActivity sky, int position) {
        // Goes through the ListView shadow, so the item click listener runs as it would for a tap.
        shadowOf(list(sky)).performItemClick(position);
    }

    /** Presses next or previous with the controls shown, and lets the zapping delay pass. */
    private static void zap(NSTVLCPlayerSkyActivity sky, int button) {
        sky.showControls();
        click(sky, button);
        advance(1500);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void opensAllChannelsPlaysTheFirstAndShowsItsGuideAndTheClock() throws Exception {
        // Built with setup() on an ActivityController, so the test can later pause, stop, restart
        // and resume this same instance.
        ActivityController<NSTVLCPlayerSkyActivity> screen = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class,
                intent(NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", 0)).setup();
        NSTVLCPlayerSkyActivity sky = screen.get();
        advance(1000);
        waitPlaying(sky, "/live/demo/demo123/101.ts");
        assertEquals("All", text(sky, R.id.tv_categories_view));
        // All lists the four channels, and its first channel, 101, is the one that plays.
        assertEquals(4, list(sky).getAdapter().getCount());
        // Layout checks at 640x360 dp landscape: the forward button sits right of the category
        // name, and the time sits below the date. The first row must fit inside the window, and
        // the toolbar must end above the status text.
        assertTrue(sky.findViewById(R.id.btn_category_fwd).getLeft() > sky.findViewById(R.id.tv_categories_view).getLeft());
        assertTrue(sky.findViewById(R.id.time).getTop() > sky.findViewById(R.id.date).getTop());
        // Waits 500 ms more before reading the guide. A value in 1..100 means a programme is
        // running now.
        advance(500);
        assertTrue(text(sky, R.id.tv_current_program), text(sky, R.id.tv_current_program).startsWith("Now: "));
        assertTrue(text(sky, R.id.tv_next_program).startsWith("Next: "));
        int progress = ((ProgressBar) sky.findViewById(R.id.progressBar)).getProgress();
        assertTrue("progress " + progress, progress > 0 && progress <= 100);
        assertEquals(View.VISIBLE, sky.findViewById(R.id.ll_epg1_box).getVisibility());
        assertTrue(sky.findViewById(R.id.ll_epg1_box).getHeight() > 0 && sky.findViewById(R.id.time).getHeight() > 0);
        assertTrue(bottomInWindow(list(sky).getChildAt(0)) <= sky.getWindow().getDecorView().getHeight());
        assertTrue(bottomInWindow(sky.findViewById(R.id.toolbar)) <= topInWindow(sky.findViewById(R.id.app_video_status_text)));
        // The clock text must match two digits, a colon and two digits, as in 09:05.
        waitText(sky, android.support.v4.R.id.time, "\\d\\d:\\d\\d");
        key(sky, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(mediaPlayer(sky).isPlaying());
        key(sky, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitPlaying(sky, "/live/demo/demo123/101.ts");

        // Row 2 of All is 201. After stop and restart, the screen must come back on that channel's
        // category, Sports, and still play it.
        clickChannel(sky, 2);
        waitPlaying(sky, "/live/demo/demo123/201.ts");
        screen.pause().stop().restart().resume();
        advance(1000);
        assertEquals("Sports", text(sky, R.id.tv_categories_view));
        waitPlaying(sky, "/live/demo/demo123/201.ts");
    }

    @Test
    public void theCategoryButtonsStepThroughAllFavouritesEachCategoryAndUncategorised() throws Exception {
        NSTVLCPlayerSkyActivity sky = open(0);
        // Forward from All visits the groups in this order and wraps back to All. Favourites is
        // empty here because this test adds none.
        String[] names = {"Favourites", "News", "Sports", "Uncategorised", "All"};
        int[] counts = {0, 2, 1, 1, 4};
        for (int i = 0; i < names.length; i++) {
            click(sky, R.id.btn_category_fwd);
            assertEquals(names[i], text(sky, R.id.tv_categories_view));
            assertEquals(names[i], counts[i], list(sky).getAdapter().getCount());
        }
        // Back from All lands on Uncategorised, so stepping wraps in both directions.
        click(sky, R.id.btn_category_back);
        assertEquals("Uncategorised", text(sky, R.id.tv_categories_view));
        // After DPAD_DOWN, right and left must step the categories exactly as the two buttons do.
        key(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        key(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All", text(sky, R.id.tv_categories_view));
        key(sky, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Uncategorised", text(sky, R.id.tv_categories_view));
    }

    /**
     * Sends only a key-up, straight to onKeyUp, with no matching key-down.
     */
    private static void key(NSTVLCPlayerSkyActivity sky, int code) {
        sky.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void openingTheUncategorisedCategorySelectsIt() throws Exception {
        // -2 opens the uncategorised group, whose only channel is 301. Back from it goes to
        // Sports, the last named category.
        NSTVLCPlayerSkyActivity sky = open(-2);
        waitPlaying(sky, "/live/demo/demo123/301.ts");
        assertEquals("Uncategorised", text(sky, R.id.tv_categories_view));
        click(sky, R.id.btn_category_back);
        assertEquals("Sports", text(sky, R.id.tv_categories_view));
    }

    @Test
    public void aChannelFoundBySearchPlaysAndNextAndPreviousContinueFromIt() throws Exception {
        NSTVLCPlayerSkyActivity sky = open(0);
        ((EditText) sky.findViewById(R.id.et_search)).setText("sports");
        advance(10);
        assertEquals(1, list(sky).getAdapter().getCount());
        clickChannel(sky, 0);
        waitPlaying(sky, "/live/demo/demo123/201.ts");
        // Next and previous move through All, not through the search result: from 201 next gives
        // 301, and previous twice gives 102, which the search had hidden.
        zap(sky, R.id.exo_next);
        waitPlaying(sky, "/live/demo/demo123/301.ts");
        zap(sky, R.id.exo_prev);
        zap(sky, R.id.exo_prev);
        waitPlaying(sky, "/live/demo/demo123/102.ts");
    }

    @Test
    public void aNumberTypedInFullScreenJumpsToThatChannel() throws Exception {
        NSTVLCPlayerSkyActivity sky = open(0);
        // Two forward steps from All reach News, because Favourites comes first.
        click(sky, R.id.btn_category_fwd);
        click(sky, R.id.btn_category_fwd);
        assertEquals("News", text(sky, R.id.tv_categories_view));
        // Clicking the same row twice must hide ll_layout_to_hide_1, which is the full-screen
        // state the digit keys need.
        clickChannel(sky, 0);
        clickChannel(sky, 0);
        assertEquals(View.GONE, sky.findViewById(R.id.ll_layout_to_hide_1).getVisibility());
        // The typed digit shows at once. After 3000 ms the screen plays 201, the third channel of
        // All, although News holds only two channels.
        key(sky, KeyEvent.KEYCODE_3);
        assertEquals("3", text(sky, R.id.app_channel_jumping_text));
        advance(3000);
        waitPlaying(sky, "/live/demo/demo123/201.ts");
        zap(sky, R.id.exo_next);
        waitPlaying(sky, "/live/demo/demo123/301.ts");
        // 9 is beyond the four channels, so no_channel_found shows instead of a jump.
        key(sky, KeyEvent.KEYCODE_9);
        advance(3000);
        assertEquals(sky.getString(R.string.no_channel_found), text(sky, R.id.app_channel_jumping_text));
        // Two back presses must leave full screen and show the list layout again.
        sky.onBackPressed();
        sky.onBackPressed();
        assertEquals(View.VISIBLE, sky.findViewById(R.id.ll_layout_to_hide_1).getVisibility());
    }

    private static PopupMenu longPress(NSTVLCPlayerSkyActivity sky, int position) {
        // Calls the long-click listener directly, passing the list as the clicked view and the
        // position as the id, then takes the popup the handler showed from the shadow.
        list(sky).getOnItemLongClickListener().onItemLongClick(list(sky), list(sky), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int item) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void theLongPressPopupAddsAndRemovesFavouritesAndPlaysInAnotherApp() throws Exception {
        NSTVLCPlayerSkyActivity sky = open(0);
        // Row 1 of All is 102, which becomes the only favourite. The Favourites group then lists
        // it, and removing it there empties both the stored favourites and the list.
        PopupMenu popup = longPress(sky, 1);
        assertTrue(popup.getMenu().findItem(R.id.nav_add_to_fav).isVisible());
        choose(popup, R.id.nav_add_to_fav);
        ApiClient favourites = new ApiClient(sky);
        assertEquals(102, favourites.getFavourites("live").get(0).getStreamId());
        click(sky, R.id.btn_category_fwd);
        assertEquals(1, list(sky).getAdapter().getCount());
        popup = longPress(sky, 0);
        assertTrue(popup.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        choose(popup, R.id.nav_remove_from_fav);
        assertEquals(0, favourites.getFavourites("live").size());
        assertEquals(0, list(sky).getAdapter().getCount());
        click(sky, R.id.btn_category_back);
        // No VLC app is installed on the Robolectric device, so this item must show the
        // not-installed toast.
        choose(longPress(sky, 0), R.id.nav_play_with_vlc);
        assertEquals(sky.getString(R.string.vlc_player) + sky.getString(R.string.player_not_installed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackPopupChangesTracksAndDelaysAndTheAspectRatioCycles() throws Exception {
        NSTVLCPlayerSkyActivity sky = open(0);
        MediaPlayer player = mediaPlayer(sky);
        // Sets only audio tracks, with -1 as the disabled entry. The subtitle list is null, so the
        // popup must show its no-subtitle-track note.
        player.setTracks(new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"),
                new MediaPlayer.TrackDescription(1, "English"), new MediaPlayer.TrackDescription(2, "French")}, null, null);
        waitPlaying(sky, "/live/demo/demo123/101.ts");
        sky.showControls();
        click(sky, R.id.exo_subtitle);
        PopupWindow popup = ReflectionHelpers.getField(sky, "subtitlePopup");
        View content = popup.getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.tv_no_subtitle_track).getVisibility());
        PlayerScreens.checkBrowseListsFiles(sky, content);
        // One plus press stores 50000 on the player and in prefs while the label reads 50 ms, so
        // the player value is 1000 times the label. Subtitle minus gives -50000 the same way.
        content.findViewById(R.id.audio_delay_plus).performClick();
        assertEquals(50000, player.getAudioDelay());
        assertEquals("50000", sky.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE)
                .getString("currentAudioTrackDelay", ""));
        assertEquals("50 ms", ((android.widget.TextView) content.findViewById(R.id.audio_delay_ms)).getText().toString());
        content.findViewById(R.id.subtitle_delay_minus).performClick();
        assertEquals(-50000, player.getSpuDelay());
        ((android.widget.RadioGroup) content.findViewById(R.id.audio_radio_group)).check(2);
        assertEquals(2, player.getAudioTrack());
        assertEquals("2", sky.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE).getString("currentAudioTrack", ""));
        File subtitles = new File(sky.getFilesDir(), "film.srt");
        // The chosen file is added as a slave by its file URI; the file itself is never created.
        sky.onFileSelection(new FileChooserDialog.Builder(sky).build(), subtitles);
        assertEquals(Uri.fromFile(subtitles), player.slaves.get(0));

        // The aspect ratio starts at 16:9. One press must switch it to 4:3, show 4:3 on screen and
        // save 4 under aspect_ratio in loginPrefs.
        assertEquals("16:9", player.getAspectRatio());
        sky.showControls();
        click(sky, R.id.btn_aspect_ratio);
        assertEquals("4:3", player.getAspectRatio());
        assertEquals("4:3", text(sky, R.id.app_aspect_ratio_text));
        assertEquals(4, sky.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getInt("aspect_ratio", 0));
        PlayerScreens.checkPauseKeepsTrackAndAppliesFitScreen(sky, "/live/demo/demo123/101.ts");
    }

    private static void menu(NSTVLCPlayerSkyActivity sky, int item) {
        // Hands the toolbar item straight to onOptionsItemSelected, then lets 10 ms pass for
        // anything the handler posts.
        sky.onOptionsItemSelected(((Toolbar) sky.findViewById(R.id.toolbar)).getMenu().findItem(item));
        advance(10);
    }

    private static String next(NSTVLCPlayerSkyActivity sky) {
        return shadowOf(sky).getNextStartedActivity().getComponent().getClassName();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
    }

    @Test
    public void theMenuOpensHomeSettingsLogoutAndTheReloads() throws Exception {
        NSTVLCPlayerSkyActivity sky = open(0);
        menu(sky, R.id.action_search);
        SearchView search = (SearchView) ((Toolbar) sky.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        click(sky, R.id.btn_category_back);
        click(sky, R.id.btn_category_fwd);
        menu(sky, R.id.action_search);
        // The query t must leave two of All's four channels.
        search.setQuery("t", false);
        advance(10);
        assertEquals(2, list(sky).getAdapter().getCount());
        menu(sky, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), next(sky));
        menu(sky, R.id.menu_load_channels_vod1);
        confirm();
        assertEquals(ImportStreamsActivity.class.getName(), next(sky));
        menu(sky, R.id.menu_load_tv_guide1);
        confirm();
        assertEquals(ImportStreamsActivity.class.getName(), next(sky));
        menu(sky, R.id.action_logout1);
        confirm();
        // Logout's activity is read from the application's shadow, not from the activity's shadow.
        assertEquals(LoginActivity.class.getName(), shadowOf(sky.getApplication()).getNextStartedActivity().getComponent().getClassName());
        menu(sky, R.id.nav_home);
        assertEquals(NewDashboardActivity.class.getName(), next(sky));
    }

    @Test
    public void aRefusedStreamIsRetriedAndThenGivenUp() throws Exception {
        // With the provider refusing streams, the status must end on small_problem once the
        // retries have run out.
        PlayerScreens.refuseStreams();
        NSTVLCPlayerSkyActivity sky = open(0);
        waitText(sky, R.id.app_video_status_text, sky.getString(R.string.small_problem));
    }

    @Test
    public void anErrorInFullScreenIsRetriedThroughAVolumeDragButNotOnceStoppedAndClosingStopsTheClock() throws Exception {
        ActivityController<NSTVLCPlayerSkyActivity> controller = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class,
                intent(NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", 0)).setup();
        NSTVLCPlayerSkyActivity sky = controller.get();
        advance(1000);
        clickChannel(sky, 0);
        // Two clicks on row 0 put 101 in full screen, where this error path is checked.
        clickChannel(sky, 0);
        assertEquals(View.GONE, sky.findViewById(R.id.ll_layout_to_hide_1).getVisibility());
        waitPlaying(sky, "/live/demo/demo123/101.ts");
        MediaPlayer first = mediaPlayer(sky);
        PlayerScreens.sendEvent(sky, MediaPlayer.Event.EncounteredError);
        // An error followed by a volume drag must, within 3000 ms, play on a new player and
        // release the old one.
        PlayerScreens.dragVolume(sky);
        advance(3000);
        waitPlaying(sky, "/live/demo/demo123/101.ts");
        assertTrue(first.isReleased());
        MediaPlayer second = mediaPlayer(sky);
        PlayerScreens.sendEvent(sky, MediaPlayer.Event.EncounteredError);
        // A second error followed by pause and stop must not bring a new player.
        controller.pause().stop();
        advance(3000);
        assertSame(second, mediaPlayer(sky));
        // The clockThread field is read before destroy, so the test can then check that this
        // thread ends within 2000 ms.
        Thread clock = ReflectionHelpers.getField(sky, "clockThread");
        controller.destroy();
        clock.join(2000);
        assertFalse(clock.isAlive());
    }

    @Test
    public void anEmptyListSaysNoChannelFound() throws Exception {
        // Clearing the channel database before opening leaves every category empty.
        new com.torranex.elitetviptvbox.model.database.ChannelDatabase(org.robolectric.RuntimeEnvironment.getApplication()).clearData();
        NSTVLCPlayerSkyActivity sky = open(0);
        assertEquals(sky.getString(R.string.no_channel_found), text(sky, R.id.app_video_status_text));
        // No button ids are passed here, unlike the series and movie tests.
        PlayerScreens.pressAllOnEmpty(sky);
    }
}
