/*
 * Drives the login screen under Robolectric against a local provider HTTP server that is started
 * before each test and stopped after it. Tests either fill both fields and click login, or call
 * the login controller directly after setting a server address. They then poll for a toast, a
 * finishing activity or a started intent, and check what the login wrote to shared preferences.
 * RequestManager.params is a static field that is reset before the activity is built, so a value
 * left by an earlier test cannot satisfy the empty-fields check.
 */
package com.torranex.elitetviptvbox.view.activity;

import static com.torranex.elitetviptvbox.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.TeamCloud.CloudTvBox.R;
import com.sun.net.httpserver.HttpServer;
import com.torranex.elitetviptvbox.StandIns;
import com.torranex.elitetviptvbox.api.DeviceIdentity;
import com.torranex.elitetviptvbox.api.RequestManager;
import com.torranex.elitetviptvbox.presenter.LoginController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Local provider server; every provider address in these tests is built from its port.
     */
    private HttpServer provider;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        provider = StandIns.provider();
        // Cleared before the activity exists, so the assertNull in the empty-fields test only sees
        // a request sent during that test.
        RequestManager.params = null;
        // setup() runs create, start and resume, so the login views are laid out and clickable
        // when each test begins.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        provider.stop(0);
    }

    /**
     * Sets both fields and clicks. The idle() call then runs the main-looper tasks the click
     * posted, so field errors and queued work are in place before the caller checks.
     */
    private void submit(String username, String password) {
        activity.emailIdET.setText(username);
        activity.passwordET.setText(password);
        activity.loginBT.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls through StandIns.waitFor until the latest toast's text equals the given string
     * resource.
     */
    private void waitForToast(final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Logs in behind the licence check, as the licence server's answer would. */
    private void loginBehindLicence(String serverUrl, String password) throws Exception {
        DeviceIdentity.setServerUrl(activity, serverUrl);
        // Reads the private loginController field by reflection and calls validateLogin directly,
        // instead of the button click that first goes through the licence check. The username is
        // always "demo".
        LoginController controller = ReflectionHelpers.getField(activity, "loginController");
        controller.validateLogin("demo", password);
    }

    /**
     * The landscape qualifier gives a 640x360 dp screen. The first assertion checks that the
     * password field and login button still get a nonzero height there.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void emptyFieldsShowTheirErrorAndSendNothing() {
        assertTrue(activity.passwordET.getHeight() > 0 && activity.loginBT.getHeight() > 0);
        // A blank username with a password filled in; then a filled username with a blank
        // password. Each case must set the error on its own field.
        submit("", "secret");
        assertEquals(activity.getString(R.string.enter_username_error), activity.emailIdET.getError().toString());
        submit("demo", "");
        assertEquals(activity.getString(R.string.enter_password_error), activity.passwordET.getError().toString());
        // Neither submission may reach the request layer, so the static params stays null.
        assertNull(RequestManager.params);
    }

    @Test
    public void theLicenceServerRefusesTheLogin() throws Exception {
        // A licence server just for this test on a fixed port, stopped in finally so a failed
        // assertion does not leave the port bound.
        HttpServer licence = LicenceServer.start(8481);
        try {
            // A normal click goes through the licence check. With this licence server the login
            // ends in the could_not_connect toast and starts no next screen.
            submit("demo", "demo123");
            waitForToast(R.string.could_not_connect);
            assertEquals("demo", activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "demo"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            licence.stop(0);
        }
    }

    @Test
    public void aGoodAccountIsSavedAndOpensTheImport() throws Exception {
        // The activity's osVersion string is checked against the SDK Robolectric runs this test
        // on.
        assertEquals("15 VANILLA_ICE_CREAM", activity.osVersion);
        // Sets an existing "unchecked" EPG setting that must survive a successful login, as
        // checked at the end. commit() writes it synchronously, before the login starts.
        activity.getSharedPreferences("automation_epg", Context.MODE_PRIVATE).edit()
                .putString("automation_epg", "unchecked").commit();
        loginBehindLicence("http://localhost:" + provider.getAddress().getPort(), "demo123");
        // A successful login finishes the activity. Waiting for isFinishing means the preferences
        // read below have been written.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        SharedPreferences login = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // The saved address is split: the host alone under serverUrl, and the port number alone as
        // a string under serverPort (a server on port 54321 is saved as "54321").
        assertEquals("localhost", login.getString("serverUrl", ""));
        assertEquals(String.valueOf(provider.getAddress().getPort()), login.getString("serverPort", ""));
        assertEquals("demo", login.getString("username", ""));
        assertEquals("demo123", login.getString("password", ""));
        // Login stores "ts" as the allowed stream format for this account.
        assertEquals("ts", activity.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", ""));
        assertEquals("unchecked", activity.getSharedPreferences("automation_epg", Context.MODE_PRIVATE)
                .getString("automation_epg", ""));
        // The next screen is read from the queue of intents the activity started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportStreamsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // A reachable provider that answers a wrong password gives invalid_details, unlike the
        // could_not_connect toast of the unreachable case.
        loginBehindLicence("localhost:" + provider.getAddress().getPort(), "wrong");
        waitForToast(R.string.invalid_details);
    }

    @Test
    public void anUnreachableProviderCannotBeConnected() throws Exception {
        // The port is read before stopping, so the address points at a port where nothing listens
        // any more.
        int port = provider.getAddress().getPort();
        provider.stop(0);
        loginBehindLicence("http://localhost:" + port, "demo123");
        waitForToast(R.string.could_not_connect);
    }

    @Test
    public void aSavedLoginWithStreamsOpensTheDashboard() throws Exception {
        // Imports the provider's streams into the database first, so the restarted screen finds
        // streams.
        StandIns.importAll(provider);
        // loginWith "loginWithDetails" together with savelogin true marks a remembered login. A
        // second activity built after that opens the dashboard with no click at all.
        activity.getSharedPreferences("sharedprefremberme", Context.MODE_PRIVATE).edit()
                .putString("loginWith", "loginWithDetails").putBoolean("savelogin", true).commit();
        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(restarted).getNextStartedActivity();
        assertEquals(NewDashboardActivity.class.getName(), next.getComponent().getClassName());
    }
}
