/*
 * Downloads the saved account's catalogue from its provider and then opens the dashboard. onCreate
 * builds one base address from loginPrefs and starts a worker thread that makes five requests in
 * order: live and movie categories, live and movie streams, then the XMLTV guide. The categories
 * come first because streams needs their id-to-name table. database.replaceAll is reached only
 * after all five have downloaded and parsed, and the outcome is posted to the main looper for
 * onImportFinished.
 */
package com.torranex.elitetviptvbox.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.widget.TextView;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.api.RequestManager;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;
import com.torranex.elitetviptvbox.model.ChannelGroup;
import com.torranex.elitetviptvbox.model.ChannelItem;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.model.epg.EpgProgram;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Downloads the live channels, the movies and the guide of the saved account into ChannelDatabase. */
public class ImportStreamsActivity extends AppCompatActivity {
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_streams);
        statusText = findViewById(R.id.tv_import_status);
        statusText.setText(R.string.please_wait);
        SharedPreferences login = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // The credentials are query parameters on this base. download only replaces the path and
        // adds an action, so every request carries them.
        final Uri base = Uri.parse("http://" + login.getString("serverUrl", "") + ":" + login.getString("serverPort", ""))
                .buildUpon().appendQueryParameter("username", login.getString("username", ""))
                .appendQueryParameter("password", login.getString("password", "")).build();
        final ChannelDatabase database = new ChannelDatabase(this);
        // onImportFinished touches views and starts activities, so it is posted to the main looper
        // instead of running on the worker thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean stored;
                // An exception from any download, parse or the store lands in the catch, so the
                // later steps never run; nothing retries.
                try {
                    List<ChannelGroup> liveCategories = categories(download(base, "player_api.php", "get_live_categories"));
                    List<ChannelGroup> movieCategories = categories(download(base, "player_api.php", "get_vod_categories"));
                    List<ChannelItem> channels = streams(download(base, "player_api.php", "get_live_streams"), liveCategories);
                    List<ChannelItem> movies = streams(download(base, "player_api.php", "get_vod_streams"), movieCategories);
                    List<EpgProgram> programs = programs(download(base, "xmltv.php", null));
                    database.replaceAll(liveCategories, channels, movieCategories, movies, programs);
                    stored = true;
                } catch (Exception e) {
                    stored = false;
                }
                final boolean done = stored;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onImportFinished(done);
                    }
                });
            }
        }).start();
    }

    /**
     * On success the dashboard starts and this screen finishes, so Back does not return to it. On
     * failure the screen stays open and shows could_not_connect both as its status text and as a
     * toast.
     */
    private void onImportFinished(boolean stored) {
        if (stored) {
            startActivity(new Intent(this, NewDashboardActivity.class));
            finish();
        } else {
            statusText.setText(R.string.could_not_connect);
            DialogUtils.showToast(this, getString(R.string.could_not_connect));
        }
    }

    /**
     * Returns one endpoint's body as text. The base's query stays, path replaces the path, and a
     * non-null action is appended, for example
     * player_api.php?username=…&password=…&action=get_vod_streams. The guide passes null and gets
     * xmltv.php with only the credentials.
     */
    private static String download(Uri base, String path, String action) throws Exception {
        Uri.Builder address = base.buildUpon().path(path);
        if (action != null) {
            address.appendQueryParameter("action", action);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address.build().toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 becomes an IOException, which fails the whole import.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            return RequestManager.readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * category_id is required, so one entry without it aborts the import. A missing category_name
     * becomes an empty string, and an empty array gives an empty list.
     */
    private static List<ChannelGroup> categories(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<ChannelGroup> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ChannelGroup category = new ChannelGroup();
            category.setId(array.getJSONObject(i).getString("category_id"));
            category.setName(array.getJSONObject(i).optString("category_name"));
            categories.add(category);
        }
        return categories;
    }

    /**
     * num, name and stream_id are required and are read as text even when the JSON holds numbers.
     * A stream whose category id is empty or unknown gets a null category name. If two categories
     * share an id, the later name wins.
     */
    private static List<ChannelItem> streams(String json, List<ChannelGroup> categories)
            throws Exception {
        Map<String, String> categoryNames = new HashMap<>();
        for (ChannelGroup category : categories) {
            categoryNames.put(category.getId(), category.getName());
        }
        JSONArray array = new JSONArray(json);
        List<ChannelItem> streams = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject stream = array.getJSONObject(i);
            String categoryId = text(stream, "category_id");
            streams.add(new ChannelItem(stream.getString("num"), stream.getString("name"), stream.getString("stream_id"),
                    text(stream, "epg_channel_id"), text(stream, "stream_icon"), categoryId,
                    categoryNames.get(categoryId), text(stream, "container_extension")));
        }
        return streams;
    }

    /** A field's text; empty where the provider leaves it out or sends null. */
    private static String text(JSONObject object, String name) {
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // gives "".
        return object.isNull(name) ? "" : object.optString(name);
    }

    /** The programmes of an XMLTV guide, with their times as the guide gives them. */
    private static List<EpgProgram> programs(String xml) throws Exception {
        // A programme tag records channel, start and stop. The first title after it adds one entry
        // and clears channel, so a second title in the same programme is skipped, as is a title
        // with no programme pending. A programme with no title is overwritten by the next one.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        List<EpgProgram> programs = new ArrayList<>();
        String channel = null, start = null, stop = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("programme")) {
                channel = parser.getAttributeValue(null, "channel");
                start = parser.getAttributeValue(null, "start");
                stop = parser.getAttributeValue(null, "stop");
            } else if (parser.getName().equals("title") && channel != null) {
                programs.add(new EpgProgram(channel, start, stop, parser.nextText()));
                channel = null;
            }
        }
        return programs;
    }
}
