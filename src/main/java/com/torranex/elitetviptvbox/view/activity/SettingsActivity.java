/*
 * Shows two two-way choices and saves a change as soon as a button is checked. Each choice is
 * stored in a preferences file named after its own key.
 */
package com.torranex.elitetviptvbox.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import com.TeamCloud.CloudTvBox.R;

/** Edits the stream format (allowedFormat) and the clock's time format (timeFormat). */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bind(R.id.rg_stream_format, "allowedFormat", "ts", R.id.rb_format_ts, "m3u8", R.id.rb_format_m3u8);
        bind(R.id.rg_time_format, "timeFormat", "HH:mm", R.id.rb_time_24, "hh:mm a", R.id.rb_time_12);
    }

    /** Shows a preference's value as the checked choice of a group and saves the choice made. */
    private void bind(int groupId, final String preference, final String firstValue, final int firstId,
                      String secondValue, int secondId) {
        final SharedPreferences prefs = getSharedPreferences(preference, MODE_PRIVATE);
        RadioGroup group = findViewById(groupId);
        // Only a stored value equal to secondValue checks the second button. A missing value, or
        // any other value, checks the first, so ts and HH:mm are the defaults.
        group.check(prefs.getString(preference, firstValue).equals(secondValue) ? secondId : firstId);
        final String otherValue = secondValue;
        // The listener is attached after the initial check, so showing the saved value does not
        // write it back. Any checked id other than firstId saves secondValue.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                prefs.edit().putString(preference, checkedId == firstId ? firstValue : otherValue).apply();
            }
        });
    }
}
