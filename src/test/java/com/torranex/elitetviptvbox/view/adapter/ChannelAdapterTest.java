/*
 * Checks ChannelAdapter's filter on two channels. A query that matches part of one name, ignoring
 * the capital letter, keeps that one channel and hides the empty view. A query matching nothing
 * leaves zero items and shows the empty view. The filter result reaches the adapter through the
 * main looper, so every filter call is followed by idle() before the adapter is read.
 */
package com.torranex.elitetviptvbox.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.model.ChannelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
    @Test
    public void theFilterKeepsTheChannelsWhoseNameMatchesAndShowsTheEmptyViewWhenNoneDoes() {
        ArrayList<ChannelItem> channels = new ArrayList<>();
        // The row shows the first constructor argument as the channel number and the second as the
        // name; the filter matches on the name.
        channels.add(new ChannelItem("1", "News One", "101", "", "", "1", "News", ""));
        channels.add(new ChannelItem("3", "Sports One", "201", "", "", "2", "Sports", ""));
        ChannelAdapter adapter = new ChannelAdapter(RuntimeEnvironment.getApplication(), channels);
        TextView empty = new TextView(RuntimeEnvironment.getApplication());
        adapter.setEmptyView(empty);

        adapter.getFilter().filter("sport");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getItems().size());
        // Inflates the first row with a parent layout, so its number and name views can be read.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("3", ((TextView) row.findViewById(R.id.tv_channel_number)).getText().toString());
        assertEquals("Sports One", ((TextView) row.findViewById(R.id.tv_channel_name)).getText().toString());
        assertEquals(View.GONE, empty.getVisibility());

        adapter.getFilter().filter("weather");
        shadowOf(Looper.getMainLooper()).idle();
        // After a query with no match the count is 0 and the empty view becomes visible.
        assertEquals(0, adapter.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
