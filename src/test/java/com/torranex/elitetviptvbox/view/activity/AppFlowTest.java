/*
 * Drives the main screens end to end against a provider server started fresh for each test and
 * stopped after it. The import tests save an account first, then pump the main looper until the
 * activity finishes or shows its error. The dashboard test imports first so that VIDEO_NUM can
 * come from stored streams. The other tests check what settings, logout and the external player
 * launch write or start.
 */
package com.torranex.elitetviptvbox.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.TeamCloud.CloudTvBox.R;
import com.sun.net.httpserver.HttpServer;
import com.torranex.elitetviptvbox.StandIns;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.torranex.elitetviptvbox.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.torranex.elitetviptvbox.view.vlcplayer.NSTVLCPlayerVODActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Import, dashboard, settings, logout and the external players. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private HttpServer provider;
    private Application app;

    @Before
    public void setUp() throws Exception {
        provider = StandIns.provider();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        provider.stop(0);
    }

    @Test
    public void anImportStoresTheChannelsMoviesAndGuideAndOpensTheDashboard() throws Exception {
        StandIns.saveAccount(provider, "demo123");
        final ImportStreamsActivity activity = Robolectric.buildActivity(ImportStreamsActivity.class).setup().get();
        // Checked right after setup, while the import is still running on its worker thread.
        assertEquals(app.getString(R.string.please_wait), ((TextView) activity.findViewById(R.id.tv_import_status)).getText().toString());
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        ChannelDatabase database = new ChannelDatabase(app);
        // Six streams are the four live channels and the two movies the provider serves, all
        // stored by one import.
        assertEquals(6, database.getStreamCount());
        assertEquals(2, database.getChannelsByCategory("0", "movie").size());
        assertEquals("Debate Night", database.getEpgPrograms("news.two").get(0).getTitle());
        // onImportFinished starts the dashboard before finishing, so its intent is the proof of
        // success.
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableProviderStoresNothing() throws Exception {
        StandIns.saveAccount(provider, "demo123");
        // Stopped after the account is saved, so the account points at a closed port and the first
        // request fails.
        provider.stop(0);
        final ImportStreamsActivity activity = Robolectric.buildActivity(ImportStreamsActivity.class).setup().get();
        final TextView status = activity.findViewById(R.id.tv_import_status);
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits on the status text rather than isFinishing, because a failed import never
                // finishes the activity.
                return app.getString(R.string.could_not_connect).equals(status.getText().toString());
            }
        });
        assertEquals(0, new ChannelDatabase(app).getStreamCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachDashboardControlStartsItsScreenWithItsExtras() throws Exception {
        StandIns.importAll(provider);
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.btn_live_tv).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked on its
        // own intent.
        Intent sky = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NSTVLCPlayerSkyActivity.class.getName(), sky.getComponent().getClassName());
        // Using -9 as the default makes a missing extra fail instead of passing as 0.
        assertEquals(0, sky.getIntExtra("OPENED_CAT_ID", -9));
        dashboard.findViewById(R.id.btn_live_tv_guide).performClick();
        Intent epg = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NSTVLCPlayerEPGActivity.class.getName(), epg.getComponent().getClassName());
        assertEquals(0, epg.getIntExtra("OPENED_CAT_ID", -9));
        // Number 1 is the first live stream and, below, the first movie.
        assertEquals(1, epg.getIntExtra("VIDEO_NUM", -9));
        dashboard.findViewById(R.id.btn_movies).performClick();
        Intent vod = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NSTVLCPlayerVODActivity.class.getName(), vod.getComponent().getClassName());
        assertEquals(1, vod.getIntExtra("VIDEO_NUM", -9));
    }

    @Test
    public void aSettingsChoiceIsSavedWhereTheScreensReadIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // No settings are saved in this test, so the first choices are checked.
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_format_ts)).isChecked());
        ((RadioButton) settings.findViewById(R.id.rb_format_m3u8)).performClick();
        ((RadioButton) settings.findViewById(R.id.rb_time_12)).performClick();
        // The values land in files named after their keys, which is where the screens read them.
        assertEquals("m3u8", app.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", ""));
        assertEquals("hh:mm a", app.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", ""));
        ((RadioButton) settings.findViewById(R.id.rb_time_24)).performClick();
        assertEquals("HH:mm", app.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", ""));
    }

    @Test
    public void logoutForgetsTheAccountAndStartsTheLogin() {
        StandIns.saveAccount(provider, "demo123");
        // Remember-me is set before logout; the restarted login screen below must still not move
        // on by itself.
        app.getSharedPreferences("sharedprefremberme", Context.MODE_PRIVATE).edit().putBoolean("savelogin", true).commit();
        DialogUtils.logout(app);
        assertEquals("", app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", ""));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK drops the screens behind the login, so Back cannot return to them.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(restarted).getNextStartedActivity());
    }

    @Test
    public void launchPlayerOpensTheStreamInTheChosenAppOrSaysItIsMissing() {
        StandIns.saveAccount(provider, "demo123");
        String mx = app.getString(R.string.mx_player);
        // With no app installed for the first player name, nothing starts, and a toast shows that
        // name followed by player_not_installed.
        DialogUtils.launchPlayer(app, mx, 101, "live", "", "", "", "", "", "", "");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(mx + app.getString(R.string.player_not_installed), ShadowToast.getTextOfLatestToast());

        ComponentName vlc = new ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity");
        // Registers an activity under the second player's package with a view filter for http
        // video, which launchPlayer can then resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vlc);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(vlc, filter);
        DialogUtils.launchPlayer(app, app.getString(R.string.vlc_player), 101, "live", "", "", "", "", "", "", "");
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("org.videolan.vlc", play.getPackage());
        // The address is built from the saved account: host and port, then live, the username, the
        // password and the stream id. It ends in .ts, taken from the allowedFormat that
        // saveAccount stored.
        assertEquals("http://localhost:" + provider.getAddress().getPort() + "/live/demo/demo123/101.ts", play.getDataString());
    }
}
