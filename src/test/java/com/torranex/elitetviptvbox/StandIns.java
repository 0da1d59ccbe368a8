/*
 * Shared test setup around the provider server: starting it, saving an account that points at it,
 * running the real import against it, and pumping the main looper while waiting. saveAccount must
 * come before an ImportStreamsActivity is created, because the activity reads the account in
 * onCreate.
 */
package com.torranex.elitetviptvbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torranex.elitetviptvbox.view.activity.ImportStreamsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.ProviderServer;

/** Test helpers: the provider stand-in on loopback, an account saved as login saves it, waiting for answers. */
public final class StandIns {
    public static final String DATA = "stubs/server/provider-data.txt";

    private StandIns() {
    }

    public static HttpServer provider() throws Exception {
        // saveAccount takes the port from the running server, not from this argument.
        return ProviderServer.start(0, DATA);
    }

    /** Runs the main looper until the condition holds (background answers post to it), for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Between checks, idle runs the tasks queued on the main looper, such as
            // onImportFinished. The 10 ms sleep gives the worker thread time. The deadline ends in
            // an AssertionError rather than a false result.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Saves the account as LoginActivity does after a good login, with the provider's address. */
    public static void saveAccount(HttpServer provider, String password) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("serverUrl", "localhost")
                .putString("serverPort", String.valueOf(provider.getAddress().getPort()))
                .putString("username", "demo").putString("password", password).commit();
        // These match SettingsActivity's first choices, which are also what it shows when nothing
        // is stored.
        context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().putString("allowedFormat", "ts").commit();
        context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).edit().putString("timeFormat", "HH:mm").commit();
    }

    /** Fills the database from the provider stand-in through the app's own import. */
    public static void importAll(HttpServer provider) throws Exception {
        saveAccount(provider, "demo123");
        final ImportStreamsActivity activity = Robolectric.buildActivity(ImportStreamsActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true only on the import's success path, so a failed import
                // ends here in a timeout.
                return activity.isFinishing();
            }
        });
    }
}
