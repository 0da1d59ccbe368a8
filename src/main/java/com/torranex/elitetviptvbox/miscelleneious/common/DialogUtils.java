/*
 * Static helpers that the screens call directly: dialogs and toasts, guide-time maths, the clock's
 * time and date text, and menu actions that open an external player, log out or start a new
 * import. Guide times are parsed to epoch milliseconds by toEpochMillis and then fed to
 * isAiringNow and progressPercent. Account data comes from the loginPrefs preferences file, which
 * logout clears.
 */
package com.torranex.elitetviptvbox.miscelleneious.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.view.activity.ImportStreamsActivity;
import com.torranex.elitetviptvbox.view.activity.LoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dialogs, toasts, guide times and the app-wide actions of the menus. */
public class DialogUtils {
    /** Guide times as the provider's XMLTV guide gives them and the import stores them. */
    private static final String GUIDE_TIME_FORMAT = "yyyyMMddHHmmss Z";

    public static void showInfoDialog(Context context, String message) {
        // A null listener on the OK button just dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The on-resume hook of the screens: no session state is kept on the device, so nothing is synced. */
    public static void onActivityResumed(Context context) {
    }

    /** A guide time in epoch milliseconds, or -1 when it can't be read. */
    public static Long toEpochMillis(String guideTime) {
        try {
            // A new formatter is made on each call because SimpleDateFormat instances aren't safe
            // to share between threads; parse reads from the start of the text and ignores
            // anything after a match.
            return new SimpleDateFormat(GUIDE_TIME_FORMAT, Locale.US).parse(guideTime).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1L;
        }
    }

    public static boolean isAiringNow(Long start, Long end, Context context) {
        long now = System.currentTimeMillis();
        // Half-open range: true from start up to but not including end. Context isn't read, and a
        // null start or end throws when it is unboxed.
        return start <= now && now < end;
    }

    /** The percent of a programme that is still to run. */
    public static int progressPercent(Long start, Long end, Context context) {
        long length = end - start;
        // Example: a 60-minute programme with 15 minutes left gives ceil(15 * 100 / 60) = 25.
        // Before the start the result is above 100, after the end it is negative, and a zero or
        // negative length gives 0.
        return length <= 0 ? 0 : (int) Math.ceil((end - System.currentTimeMillis()) * 100.0 / length);
    }

    /** Now, in the clock's time format (the timeFormat setting). */
    public static String currentTime(Context context) {
        // The timeFormat file and its key share one name; with no saved pattern it falls back to
        // 24-hour HH:mm, and an invalid saved pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        String format = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "HH:mm");
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }

    /** Turns Date.toString() text into the clock's date line, or returns it as it is when it can't be read. */
    public static String formatDate(String dateText) {
        try {
            // Date.toString() always writes English day and month names, hence Locale.US for
            // parsing; the output uses the device locale.
            Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateText);
            return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return dateText;
        }
    }

    /** Opens a stream in an external player app (MX Player or VLC), or says that it isn't installed. */
    public static void launchPlayer(Context context, String playerName, int streamId, String type, String extension,
                                    String name, String icon, String epgId, String categoryId, String num, String other) {
        SharedPreferences login = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // The container defaults to ts, so stream 42 of type live ends its path with live, the
        // username, the password and then 42.ts.
        String format = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "ts");
        // Missing login values become empty strings, so an address is still built when no account
        // is saved.
        String url = "http://" + login.getString("serverUrl", "") + ":" + login.getString("serverPort", "") + "/" + type
                + "/" + login.getString("username", "") + "/" + login.getString("password", "") + "/" + streamId + "." + format;
        // Any name other than the mx_player string selects the vlc_player_package string.
        String playerPackage = playerName.equals(context.getString(R.string.mx_player))
                ? context.getString(R.string.mx_player_package) : context.getString(R.string.vlc_player_package);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(playerPackage);
        // Needed because context may not be an Activity, and a non-Activity context can only start
        // activities in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checks first that the chosen package can handle the intent, so a missing player shows a
        // toast instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            showToast(context, playerName + context.getString(R.string.player_not_installed));
        } else {
            context.startActivity(intent);
        }
    }

    /** Forgets the saved account and opens the login screen as a new task. */
    public static void logout(Context context) {
        // Clears the whole loginPrefs file, so launchPlayer afterwards builds an address with
        // empty parts.
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        // Turns off remember-me and drops only its saved password, keeping the file's other keys.
        context.getSharedPreferences("sharedprefremberme", Context.MODE_PRIVATE).edit()
                .putBoolean("savelogin", false).remove("password").apply();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current back stack, so Back can't return
        // to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Downloads the channels, movies and guide again. */
    public static void reloadChannels(Context context) {
        // No NEW_TASK flag is set, so context must be an Activity here.
        context.startActivity(new Intent(context, ImportStreamsActivity.class));
    }

    /** The guide comes with the same import as the channels. */
    public static void reloadGuide(Context context) {
        reloadChannels(context);
    }
}
