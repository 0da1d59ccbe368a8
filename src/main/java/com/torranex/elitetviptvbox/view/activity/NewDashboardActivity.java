/*
 * Home screen with three buttons, each starting one player screen. The guide and movie screens get
 * VIDEO_NUM from the first stored stream of their type, so this screen relies on the import having
 * filled ChannelDatabase. OPENED_CAT_ID 0 opens the live screens on category "0", which
 * ChannelDatabase treats as every stream.
 */
package com.torranex.elitetviptvbox.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.model.ChannelItem;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.torranex.elitetviptvbox.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.torranex.elitetviptvbox.view.vlcplayer.NSTVLCPlayerVODActivity;

import java.util.ArrayList;

/** The home screen: live TV, live TV with the guide, and movies. */
public class NewDashboardActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        findViewById(R.id.btn_live_tv).setOnClickListener(this);
        findViewById(R.id.btn_live_tv_guide).setOnClickListener(this);
        findViewById(R.id.btn_movies).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_live_tv:
                startActivity(new Intent(this, NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", 0));
                break;
            case R.id.btn_live_tv_guide:
                startActivity(new Intent(this, NSTVLCPlayerEPGActivity.class).putExtra("OPENED_CAT_ID", 0)
                        .putExtra("VIDEO_NUM", firstNumber("live")));
                break;
            case R.id.btn_movies:
                startActivity(new Intent(this, NSTVLCPlayerVODActivity.class).putExtra("VIDEO_NUM", firstNumber("movie")));
                break;
        }
    }

    /** The number of the first stored stream of a type, where the player screens start. */
    private int firstNumber(String type) {
        // Category "0" returns every stream of the type, as ChannelDatabaseTest asserts. An empty
        // database gives 0; otherwise the stored number must be a plain integer, because parseInt
        // throws on anything else. For example, after importing the test provider's data, both
        // live and movie start at number 1.
        ArrayList<ChannelItem> streams = new ChannelDatabase(this).getChannelsByCategory("0", type);
        return streams.isEmpty() ? 0 : Integer.parseInt(streams.get(0).getNum());
    }
}
