/*
 * Starts the licence and provider servers on fixed ports and launches whichever activity the
 * manifest marks as launcher. It then prints that screen's class and every visible text on it. It
 * asserts nothing, and both servers are stopped even if the launch throws.
 */
package com.torranex.elitetviptvbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LicenceServer;
import standin.ProviderServer;

/**
 * Starts the app in its host: with the two stand-in servers up, Robolectric launches the manifest's
 * launcher activity as Android would, and the texts on its screen are printed.
 * Run: mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        HttpServer licence = LicenceServer.start(8481);
        HttpServer provider = ProviderServer.start(8482, StandIns.DATA);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher is resolved through the package manager, not named, so the run follows
            // whatever the manifest declares.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume, so its layout is in place
            // before printing.
            Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
            System.out.println("Screen: " + screen.getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            provider.stop(0);
            licence.stop(0);
        }
    }

    private static void print(View view) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too, so they are printed as well, with the
            // hint in brackets where one is set.
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
