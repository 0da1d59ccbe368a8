/*
 * Plays live IPTV channels full screen through a VlcPlayerView and overlays the current and next
 * EPG entries of the playing channel. onCreate reads the login, format and time-format
 * preferences, builds the stream base URL and picks a category mode from the intent. onResume then
 * loads the matching channel list into currentChannels and starts the channel whose number equals
 * the intent's VIDEO_NUM. Prev/next buttons, channel and D-pad keys and typed digits all pick a
 * new index or number, start the stream and refresh the EPG panel through delayed Handler posts.
 * The player's resume position doubles as the index into currentChannels, and several
 * SharedPreferences files record the playing stream, its list position, the chosen tracks and the
 * delays.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.TeamCloud.CloudTvBox.R;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;
import com.torranex.elitetviptvbox.model.ChannelGroup;
import com.torranex.elitetviptvbox.model.ChannelItem;
import com.torranex.elitetviptvbox.model.ChannelSummary;
import com.torranex.elitetviptvbox.model.database.ApiClient;
import com.torranex.elitetviptvbox.model.database.CategoryItem;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.model.epg.EpgProgram;
import com.torranex.elitetviptvbox.view.player.VlcPlayerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Full-screen VLC live TV player with an EPG overlay.
 */

@SuppressWarnings({"CanBeFinal", "deprecation", "ConstantConditions"})
public class NSTVLCPlayerEPGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    // Static, so every instance of this activity shares it; onCreate reloads it and uses its
    // "timeFormat" string as the pattern for the EPG start and end times.
    private static SharedPreferences timeFormatPrefs;
    public View pauseButton;
    public View playButton;
    public View prevButton;
    public View nextButton;
    public View rewButton;
    public View ffwdButton;
    public View listButton;
    public View aspectButton;
    public View subtitleButton;
    public View audioButton;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextTimeText;
    public ImageView channelLogo;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    public Context context;
    public ArrayList<ChannelItem> unfilteredChannels;
    public ArrayList<ChannelItem> favouriteChannels;
    // Stream id of the channel started last; every path that starts a channel (playChannel, prev,
    // next, digit entry) updates it.
    public int currentStreamId;
    // Prefix of every stream URL, built once in onCreate from the stored server, port and
    // credentials; startPlayback receives it together with the numeric stream id and
    // allowedFormat.
    public String baseUrl;
    public boolean controlsEnabled = true;
    public long overlayDelayMs = 2500;
    public boolean showOverlay = true;
    public boolean autoPlay = true;
    public boolean channelSwitching = false;
    public boolean initialized = true;
    public String allowedFormat;
    boolean pendingPlay = false;
    ChannelDatabase channelDatabase;
    RecyclerView channelList;
    ProgressBar loader;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout, skyLayout;
    TextView noAudioTrackText, noSubtitleTrackText;
    View audioDelayPlus, audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus, subtitleDelayMinus;
    ProgressBar progressBar;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    LinearLayout channelJumpingLayout;
    TextView channelJumpingText;
    SeekBar seekBar;
    SurfaceView videoSurface;
    LinearLayout statusLayout;
    TextView statusText;
    SurfaceView subtitleSurface;
    TextView subtitleDisplay;
    SurfaceHolder surfaceHolder;
    VlcPlayerView player;
    // playHandler delays prev/next stream starts by 1500 ms, hideHandler hides the controls after
    // 7000 ms, channelSwitchHandler delays the EPG refresh by 300 ms and digitHandler waits 3000
    // ms after the last typed digit. Each is cleared before a new post, so only the newest request
    // of its kind runs.
    Handler playHandler, hideHandler, overlayHandler, digitHandler, channelSwitchHandler;
    // Digits typed on the remote collect here until the 3000 ms timeout reads the number and
    // empties the buffer.
    StringBuilder digitBuffer;
    private SharedPreferences loginPrefs, epgShiftPrefs, allowedFormatPrefs, playingVideoPrefs, playingPositionPrefs, subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SimpleDateFormat timeFormat;
    private ArrayList<ChannelGroup> channelGroups1;
    private ArrayList<ChannelGroup> channelGroups2;
    private ArrayList<ChannelGroup> channelGroups3;
    // Reused as the output of filterChannels, so every result of that method is this one list
    // object.
    private ArrayList<ChannelItem> filteredChannels;
    private ArrayList<ChannelItem> unlockedChannels;
    // The list the player navigates. Prev and next wrap the player's resume position around its
    // size and then read channel data from it, so it must be the same list that playChannel was
    // given.
    private ArrayList<ChannelItem> currentChannels;
    private ArrayList<ChannelItem> liveChannels;
    private ArrayList<ChannelItem> movieChannels;
    private ArrayList<ChannelItem> seriesChannels;
    private ArrayList<CategoryItem> categoryItems;
    private ApiClient apiClient;
    private SharedPreferences.Editor playingVideoEditor, playingPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor, subtitleDelayEditor, audioDelayEditor;
    private ArrayList<ChannelItem> channelsByCategory;
    private SharedPreferences openedVideoPrefs;
    // Ids of categories whose lock status is "1". It is filled once in onCreate and used both to
    // filter the all-channels list and to check a typed channel number.
    private ArrayList<String> lockedCategoryIds = new ArrayList<>();
    public boolean noProgram = true;
    // "0" selects all live channels, "-1" the favourites, and any other value a single category
    // id; onResume branches on it.
    String categoryFilter = "";
    boolean wasPaused = false;
    // A channel number, not a list index, taken from the VIDEO_NUM extra. Only onCreate sets it,
    // so every onResume starts the channel with this number again.
    private int startIndex = 0;

    /**
     * Collects the channels whose category is not locked.
     *
     * @param channelList channels to filter
     * @param lockedCategoryList ids of the categories locked by the user
     * @return filtered channels
     */
    private ArrayList<ChannelItem> filterChannels(ArrayList<ChannelItem> channelList, ArrayList<String> lockedCategoryList) {

        // Clearing the shared list first keeps a second call from appending to the previous
        // result; any list returned earlier changes along with it.
        filteredChannels.clear();
        // Each channel is compared against every locked id, so the cost is channels times locked
        // ids, and each channel's category id must be non-null because equals is called on it.
        // Example: channels in categories 3, 5 and 3 with locked ids [5] leave the two category-3
        // channels.
        for (ChannelItem channelItem : channelList) {
            boolean contains = false;
            for (String category : lockedCategoryList) {
                if (channelItem.getCategoryId().equals(category)) {
                    contains = true;
                    break;
                }
            }

            // Only channels that matched no locked id are kept, in their original order.
            if (!contains) {
                filteredChannels.add(channelItem);
            }
        }

        return filteredChannels;
    }

    /**
     * Show popup for audio/subtitle track selection and audio/subtitle delay
     *
     * @param context context of activity
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        // The popup is built only while the stream is playing, because the track lists and delays
        // are read from the live media player. Otherwise the press has no effect beyond what
        // onClick already did to the controls.
        if(player != null && player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {

            RadioGroup rg = findViewById(R.id.subtitle_radio_group);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert mInflater != null;
            // The inflated layout becomes the popup content; all track and delay views below are
            // looked up in it rather than in the activity layout.
            View popupView = mInflater.inflate(R.layout.subtitle_layout, rg);


            // Creating the PopupWindow
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(popupView);
            // At match-parent size the backdrop layout fills the screen, so a tap outside the
            // track lists reaches mainLayout's click listener and dismisses the popup.
            subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable so the remote's D-pad moves between the radio buttons inside the popup
            // rather than the player controls behind it.
            subtitlePopup.setFocusable(true);

            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissing the popup can bring the system bars back, so the player hides
                    // them again here.
                    if(player != null) {
                        player.hideSystemUi();
                    }
                }
            });

            RelativeLayout mainLayout = popupView.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subtitleRadioGrp = popupView.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioRadioGrp = popupView.findViewById(R.id.audio_radio_group);
            noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);

            audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
            audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);

            subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);

            browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

            // The stored track ids are read as strings, so each radio button below can be
            // pre-checked when its id matches the saved value, "-1" included.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack",MODE_PRIVATE);
            String currentSubtitleTrack=subtitleTrackPrefs.getString("currentSubtitleTrack","");

            audioTrackPrefs = getSharedPreferences("currentAudioTrack",MODE_PRIVATE);
            String currentAudioTrack=audioTrackPrefs.getString("currentAudioTrack","");

            boolean thereAreAudioTracks = false;
            boolean thereAreSubtitleTracks = false;

            if (player != null && player.subtitleTracks != null && player.subtitleTracks.length > 0) {
                // One radio button is added per subtitle track. The view id carries the track id,
                // so the checked-change listener can turn checkedId straight back into the track
                // to select.
                for (int i = 0; i < player.subtitleTracks.length; i++) {
                    thereAreSubtitleTracks = true;

                    RadioButton subtitleRadioBtn = new RadioButton(context);
                    subtitleRadioBtn.setText(player.subtitleTracks[i].name);
                    // A track id of -1 equals View.NO_ID, which a RadioGroup reports as no
                    // selection. That track therefore gets the substitute id 111111, and the
                    // listener maps it back to -1.
                    if(player.subtitleTracks[i].id == -1) {
                        subtitleRadioBtn.setId(111111);
                    } else {
                        subtitleRadioBtn.setId(player.subtitleTracks[i].id);
                    }
                    subtitleRadioBtn.setTextSize(18);
                    subtitleRadioBtn.setTextColor(getResources().getColor(R.color.black));
                    subtitleRadioBtn.setPadding(20, 10, 0, 0);
                    // Adds the shared focus zoom so the remote's focus shows on each button.
                    subtitleRadioBtn.setOnFocusChangeListener(new FocusScaleListener(subtitleRadioBtn));
                    // These setChecked calls run before the group listener is attached, so
                    // pre-selecting the saved track does not save it again or dismiss the popup.
                    if(currentSubtitleTrack != null ) {
                        if(currentSubtitleTrack.equals(String.valueOf(player.subtitleTracks[i].id))) {
                            subtitleRadioBtn.setChecked(true);
                        }
                    }

                    subtitleRadioGrp.addView(subtitleRadioBtn);
                }
            }

            if (player != null && player.audioTracks != null && player.audioTracks.length > 0) {
                for (int i = 0; i < player.audioTracks.length; i++) {
                    thereAreAudioTracks = true;

                    RadioButton audioRadioBtn = new RadioButton(context);
                    audioRadioBtn.setText(player.audioTracks[i].name);
                    // Same substitution as for subtitles, using the audio id 1111111 that the
                    // audio listener maps back to -1.
                    if(player.audioTracks[i].id == -1) {
                        audioRadioBtn.setId(1111111);
                    } else {
                        audioRadioBtn.setId(player.audioTracks[i].id);
                    }

                    audioRadioBtn.setTextColor(getResources().getColor(R.color.black));
                    audioRadioBtn.setTextSize(18);
                    audioRadioBtn.setOnFocusChangeListener(new FocusScaleListener(audioRadioBtn));
                    if(currentAudioTrack != null ) {
                        if(currentAudioTrack.equals(String.valueOf(player.audioTracks[i].id))) {
                            audioRadioBtn.setChecked(true);
                        }
                    }

                    audioRadioGrp.addView(audioRadioBtn);
                }
            }

            // The "no tracks" texts take the place of empty radio groups; they come from the popup
            // layout and may be absent, hence the null checks.
            if(!thereAreSubtitleTracks) {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.GONE);
                }
            }

            if(!thereAreAudioTracks) {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.GONE);
                }
            }

            // Both labels are filled before the buttons are wired, so the popup opens showing the
            // player's current delays; these calls also write those delays to preferences.
            updateDelayLabels("audio");
            updateDelayLabels("subtitle");
            // Each step adds or removes 50000 of the player's delay unit. libVLC delays are in
            // microseconds, so one press is 50 ms; for example, two plus presses from 0 show "100
            // ms".
            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    adjustAudioDelay(50000L);
                }
            });

            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    adjustAudioDelay(-50000L);
                }
            });

            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    adjustSubtitleDelay(50000L);
                }
            });

            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    adjustSubtitleDelay(-50000L);
                }
            });

            // Save and apply the chosen subtitle track
            subtitleRadioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // A new editor is taken per change, and the track id is saved so that
                    // reopening the popup pre-checks the same button.
                    subtitleTrackEditor = subtitleTrackPrefs.edit();

                    // 111111 is the substitute id given to the -1 subtitle track above, so it is
                    // stored and applied as -1.
                    if (checkedId == 111111) {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        player.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        player.setSubtitleTrack(checkedId);
                    }

                    subtitleTrackEditor.apply();
                    // The popup closes half a second after a choice, which leaves time to see the
                    // checked button; the same delayed dismiss follows an audio choice.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });

            // Save and apply the chosen audio track
            audioRadioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    audioTrackEditor = audioTrackPrefs.edit();

                    // 1111111 is the substitute id for the -1 audio track and is restored to -1
                    // before saving and applying.
                    if(checkedId == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        player.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                        player.setAudioTrack(checkedId);
                    }

                    audioTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });

            // mainLayout is the full-screen backdrop, so a click that lands on it rather than on a
            // control closes the popup.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subtitlePopup.dismiss();
                }
            });

            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSubtitleFilePicker();
                }
            });

            // An empty BitmapDrawable gives the popup window a background drawable before it is
            // shown centred horizontally.
            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    // Converts the player's delay to milliseconds for the label and saves the raw value. The media
    // player reports microseconds, so an audio delay of 150000 shows "150 ms" and stores "150000".
    // Any track name other than "audio" or "subtitle" resets both labels to "0 ms" without
    // touching the player. It needs player.mediaPlayer and the popup's delay labels, and in this
    // code it is called only from the popup or its delay buttons.
    private void updateDelayLabels(String track) {
        if(track.equals("audio")) {
            // Integer division drops sub-millisecond parts; for example, 1500 microseconds shows
            // "1 ms".
            String audioDelay = "" + player.mediaPlayer.getAudioDelay() / 1000;

            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay",MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            audioDelayText.setText(audioDelay + " ms");
        } else if(track.equals("subtitle")) {
            String subtitleDelay = "" + player.mediaPlayer.getSpuDelay() / 1000;

            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay",MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            subtitleDelayText.setText(subtitleDelay + " ms");
        } else {
            String plainDelay = "" + "0 ms";

            audioDelayText.setText(plainDelay);
            subtitleDelayText.setText(plainDelay);
        }
    }

    // Starts the channel with number channelNumber in the given list, or the first entry when no
    // channel has that number; a null or empty list does nothing. The list index becomes the
    // player's resume position so prev/next continue from it, and the stream id and index are
    // saved to preferences. Playback starts at once, and the EPG panel shows "Loading..." until
    // the 300 ms delayed lookup fills it.
    private void playChannel(ArrayList<ChannelItem> channels, int channelNumber) {
        if (channels != null && channels.size() > 0) {
            // findChannelIndex returns 0 for an unknown number. With numbers 5, 7 and 9, a request
            // for 7 gives index 1 and a request for 3 gives index 0.
            final int position = findChannelIndex(channels, channelNumber);
            final String channelName = channels.get(position).getName();
            final String channelNum = channels.get(position).getNum();
            // The stream id string must parse as an int; otherwise parseInt throws before anything
            // starts.
            final int finalStreamId = Integer.parseInt(channels.get(position).getStreamId());
            final String currentEpgId = channels.get(position).getEpgChannelId();
            final String currentLogoUrl = channels.get(position).getStreamIcon();

            // Setting the resume position before starting keeps selectPrevious and selectNext in
            // step with the list index just chosen.
            player.setResumePosition(position);

            if(playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(channels.get(position).getStreamId()));
                playingVideoEditor.apply();
            }

            if(playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                playingPositionEditor.apply();
            }

            // Setting Opened Video Stream ID
            currentStreamId = finalStreamId;

            player.showStatus(channelNum + " - " + channelName);
            player.startPlayback(baseUrl, finalStreamId, allowedFormat, autoPlay);
            // Clearing the retry state after startPlayback gives the new channel a fresh retry
            // count rather than the old channel's.
            player.retryCount = 0;
            player.retrying = false;

            // Any EPG lookup still pending from an earlier switch is dropped, so a late one cannot
            // overwrite this channel's panel.
            channelSwitchHandler.removeCallbacksAndMessages(null);
            showLoadingProgram();
            channelSwitchHandler.postDelayed(new Runnable() {
                public void run() {
                    showCurrentProgram(currentEpgId, currentLogoUrl);
                }
            }, 300);

            // The controls are hidden right after a start, leaving the video and the status text.
            hideControls();
        }
    }

    // Returns true as soon as any channel in the list belongs to any locked category; an empty
    // channel list or an empty lock list gives false. The digit-entry path uses it to refuse a
    // typed number whose matches include a locked channel.
    private boolean containsAnyId(ArrayList<ChannelItem> channelList, ArrayList<String> lockedCategoryList) {
        for (ChannelItem channelItem : channelList) {
            for (String category : lockedCategoryList) {
                if (channelItem.getCategoryId().equals(category)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Appends the id of every category whose lock status is "1" to lockedCategoryIds and returns
    // that same list; a null result from the database leaves the list unchanged. Because it
    // appends rather than replaces, each call adds the locked ids again.
    private ArrayList<String> loadLockedCategories() {
        categoryItems = channelDatabase.getCategoryLocks();
        if (categoryItems != null) {
            for (CategoryItem category : categoryItems) {
                if (category.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(category.getCategoryId());
                }
            }
        }
        return lockedCategoryIds;
    }

    // Resets the EPG panel when no airing entry was found: the progress bar returns to 0 and both
    // time texts are emptied.
    private void showNoProgram() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: No Program Found");
        currentTimeText.setText("");
        nextProgramText.setText("Next: No Program Found");
        nextTimeText.setText("");
    }

    // Shown right after a channel change, so the panel does not keep the previous channel's
    // programme while the delayed lookup is pending.
    private void showLoadingProgram() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: Loading...");
        currentTimeText.setText("");
        nextProgramText.setText("Next: Loading...");
        nextTimeText.setText("");
    }

    // Posts one auto-hide after 7000 ms. Callers cancel first, so every interaction restarts the
    // full 7 seconds instead of stacking hides.
    private void scheduleHideControls() {
        hideHandler.postDelayed(new Runnable() {
            public void run() {
                hideControls();
            }
        }, 7000L);
    }

    // Removes every pending auto-hide; in this code only scheduleHideControls posts to
    // hideHandler.
    private void cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    // Only one of play and pause is visible at a time, and the visible one is the action a press
    // would take: pause while playing.
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    // Moves the resume position one step back, wrapping from the first channel to the last; with 4
    // channels, position 0 becomes 3. With an empty list the result is -1, which the prev
    // handler's range check then skips.
    private void selectPrevious() {
        int previous = player.getResumePosition();
        if (previous == 0) {
            player.setResumePosition(currentChannels.size() - 1);
        } else {
            player.setResumePosition(previous - 1);
        }
    }

    // Moves the resume position one step forward, wrapping from the last channel to 0; with 4
    // channels, position 3 becomes 0 and 1 becomes 2.
    private void selectNext() {
        int next = player.getResumePosition();
        if (next == currentChannels.size() - 1) {
            player.setResumePosition(0);
        } else {
            player.setResumePosition(next + 1);
        }
    }

    // A linear search that compares each channel's number as an int. The first match wins, so
    // duplicate numbers resolve to the lowest index. A missing number returns 0, which callers
    // cannot tell apart from a real match at index 0. Every num must parse as an int, or parseInt
    // throws.
    public int findChannelIndex(ArrayList<ChannelItem> channels, int channelNumber) {
        for (int i = 0; i < channels.size(); i++) {
            if (Integer.parseInt(channels.get(i).getNum()) == channelNumber) {
                return i;
            }
        }
        return 0;
    }

    // Shifts the current audio delay by value, in the player's microsecond unit, and refreshes the
    // label, which also saves the new delay. Example: at 50000, a call with -50000 gives 0 and the
    // label shows "0 ms".
    public void adjustAudioDelay(long value) {
        long currentDelay = player.mediaPlayer.getAudioDelay();
        player.mediaPlayer.setAudioDelay(currentDelay + value);
        updateDelayLabels("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    /**
     * Called when a subtitle file has been picked; the file is handed to the player.
     *
     * @param dialog the file chooser dialog
     * @param file   Subtitle file
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
        // Adds the picked file as a subtitle slave of the current media; the final true asks
        // libVLC to select it immediately. It needs a live media player, and in this code the
        // picker opens only from the track popup, which is built during playback.
        player.mediaPlayer.addSlave(org.videolan.libvlc.Media.Slave.Type.Subtitle, android.net.Uri.fromFile(file), true);
    }

    // Loads the live channels of one category into currentChannels. When channelDatabase is null,
    // currentChannels takes whatever channelsByCategory already held; before the first load that
    // is null, and onResume then shows the no-channel message.
    public void loadChannelsByCategory(String categoryId) {
        if (channelDatabase != null) {
            channelsByCategory = channelDatabase.getChannelsByCategory(categoryId, "live");
        }

        currentChannels = channelsByCategory;
    }

    /**
     * Shows the current and next EPG entries of a channel, or a "no program" text.
     */
    public void showCurrentProgram(String epgChannelId, String logoUrl) {
        // noProgram starts true and is cleared only when an airing entry with a title is shown, so
        // every other exit ends in showNoProgram below.
        noProgram = true;
        if(channelDatabase != null && epgShiftPrefs != null) {
            String epgTimeShift = epgShiftPrefs.getString("selectedEPGShift","");

            // A null or empty EPG channel id skips the lookup, so such channels always show "No
            // Program Found".
            if (epgChannelId != null && !epgChannelId.equals("")) {
                ArrayList<EpgProgram> epgPrograms = channelDatabase.getEpgPrograms(epgChannelId);

                if(epgPrograms != null) {
                    // Entries are scanned in the order the database returns them. The first one
                    // that DialogUtils reports as airing now fills the panel, and the entry after
                    // it in the list is shown as next.
                    for (int i = 0; i < epgPrograms.size(); i++) {

                        String programStartTime = epgPrograms.get(i).getStart();
                        String programEndTime = epgPrograms.get(i).getEnd();
                        String programTitle = epgPrograms.get(i).getTitle();

                        Long startDate = DialogUtils.toEpochMillis(programStartTime);
                        Long endDate = DialogUtils.toEpochMillis(programEndTime);

                        if(DialogUtils.isAiringNow(startDate, endDate, context)) {
                            // The result of progressPercent is inverted before display: a value of
                            // 30 sets the bar to 70. A value of 0 skips the entry and the scan
                            // moves to the next one, while a value of 100 inverts to 0 and ends
                            // the scan with "no program".
                            int ratio = DialogUtils.progressPercent(startDate, endDate, context);

                            if (ratio != 0) {
                                ratio = 100 - ratio;

                                int programProgress = ratio;
                                if (ratio != 0) {
                                    if (programTitle != null && !programTitle.equals("")) {
                                        noProgram = false;
                                        progressBar.setProgress(programProgress);
                                        currentProgramText.setText("Now: " + programTitle);
                                        // Both times are epoch millis from toEpochMillis,
                                        // formatted with the stored time-format pattern.
                                        currentTimeText.setText(timeFormat.format(startDate) + " - " + timeFormat.format(endDate));

                                        // Picasso loads the channel logo into channelLogo and
                                        // shows a placeholder while loading. Without a logo URL
                                        // the placeholder is set directly, and only on API 21 and
                                        // later, because that getDrawable overload needs it.
                                        if(logoUrl != null && !logoUrl.equals("")) {
                                            Picasso.with(context).load(logoUrl).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                            }
                                        }

                                        // The next entry is taken by list position. When the
                                        // airing entry is the last one, "No Program Found" is
                                        // shown as next and the next-time text keeps its previous
                                        // value.
                                        if (i + 1 < epgPrograms.size()) {
                                            String nextProgramStartTime = epgPrograms.get(i + 1).getStart();
                                            String nextProgramEndTime = epgPrograms.get(i + 1).getEnd();
                                            String nextProgramTitle = epgPrograms.get(i + 1).getTitle();

                                            Long nextStartDate = DialogUtils.toEpochMillis(nextProgramStartTime);
                                            Long nextEndDate = DialogUtils.toEpochMillis(nextProgramEndTime);

                                            nextTimeText.setText(timeFormat.format(nextStartDate) + " - " + timeFormat.format(nextEndDate));
                                            nextProgramText.setText("Next: " + nextProgramTitle);
                                        } else {
                                            nextProgramText.setText("Next: No Program Found");
                                        }
                                        break;

                                    } else {
                                        noProgram = true;
                                        break;
                                    }
                                } else {
                                    noProgram = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    noProgram = true;
                }
            } else {
                noProgram = true;
            }
        }

        if (noProgram) {
            showNoProgram();
        }
    }

    // Returns true when reading external storage is already allowed: always below API 23, and
    // otherwise only if the permission is granted. When it is not granted, the method starts the
    // runtime request with code 1 and returns false, so the caller's action does not run on that
    // call.
    public boolean checkStoragePermission() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                result = true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            result = true;
        }

        return result;
    }

    // Hides the controls and the video surface and shows the "no channel" status text instead;
    // onResume uses it when the chosen list is null or empty.
    public void showNoChannels() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    // Shifts the subtitle (SPU) delay in microseconds and refreshes its label; for example, two
    // calls of 50000 from 0 end at 100000, shown as "100 ms".
    public void adjustSubtitleDelay(long subtitleDelay) {
        long currentDelay = player.mediaPlayer.getSpuDelay();
        player.mediaPlayer.setSpuDelay(currentDelay + subtitleDelay);
        updateDelayLabels("subtitle");
    }

    // Builds the all-channels list. With at least one locked category, the list is filtered by
    // lockedCategoryIds; otherwise the unfiltered database list is used directly. After filtering,
    // currentChannels is the shared filteredChannels object, so a later filterChannels call
    // changes it too.
    public void loadFilteredChannels() {

        int totalLiveCounts = channelDatabase.countLockedCategories();
        // Passes "0", the same value categoryFilter holds for this mode, with the "live" type.
        unfilteredChannels = channelDatabase.getChannelsByCategory("0", "live");
        if (totalLiveCounts > 0 && unfilteredChannels != null) {

            if (lockedCategoryIds != null) {
                unlockedChannels = filterChannels(unfilteredChannels, lockedCategoryIds);
            }
            currentChannels = unlockedChannels;
        } else {
            currentChannels = unfilteredChannels;
        }
    }

    // Starts from a fresh empty list, so an empty favourites load leaves currentChannels empty
    // rather than null, and onResume shows the no-channel message.
    public void loadFavouriteChannels() {
        favouriteChannels = new ArrayList<>();
        fillFavouriteChannels();
        currentChannels = favouriteChannels;
    }

    // Turns each saved live favourite into a full channel by looking it up by category and stream
    // id; favourites that are not found are skipped. favouriteChannels is replaced only when at
    // least one lookup succeeds, so with none it keeps the empty list set by
    // loadFavouriteChannels.
    public void fillFavouriteChannels() {
        if (apiClient != null) {
            ArrayList<ChannelSummary> channelSummaries;
            channelSummaries = apiClient.getFavourites("live");
            ArrayList<ChannelItem> itemArrayList = new ArrayList<>();
            ChannelItem item;

            for (ChannelSummary summary : channelSummaries) {
                item = new ChannelDatabase(context).findChannel(summary.getCategoryId(), String.valueOf(summary.getStreamId()));
                if (item != null) {
                    itemArrayList.add(item);
                }
            }

            if (itemArrayList != null && itemArrayList.size() != 0) {
                favouriteChannels = itemArrayList;
            }
        }
    }

    // The top bar, the button row and the seek bar/time strip always change visibility together;
    // onClick, onBackPressed and the centre key read the first two to tell whether the overlay is
    // showing.
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    // The picker opens at the external storage root and accepts any MIME type; the chosen file
    // arrives in onFileSelection through the FileCallback this activity implements.
    public void openSubtitleFilePicker() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(this);
        }
    }

    // Prepares the screen after each resume. It hides the system UI, stretches the video surface
    // to fill its parent, hides the settings layout and shows the controls with a fresh 7-second
    // timer. Focus goes to pause while playing and to play otherwise, so the centre key acts on
    // the visible button.
    public void setupPlaybackView()
    {

        player.hideSystemUi();


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(layoutParams);

        settingsLayout.setVisibility(View.GONE);

        player.setStartPaused(autoPlay);

        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (player.mediaPlayer != null && player.mediaPlayer.isPlaying())
            pauseButton.requestFocus();
        else
            playButton.requestFocus();

    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the overlay; leaving the player takes a second press
        // once the overlay is hidden.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            // Uses the same fade pair as on entry in onCreate.
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onClick(View v) {

        // Every button follows one rule: when the controls are hidden, a press only shows them and
        // restarts the 7-second timer, and the button's action runs only while they are already
        // visible. Each action case also restarts the timer first.
        switch (v.getId()) {
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The aspect ratio changes only while media is playing.
                    if (player.mediaPlayer != null && player.mediaPlayer.isPlaying())
                        player.toggleAspectRatio();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.btn_list:
                if (appBar != null) {
                    // The list button shows or hides the app bar and moves focus to it.
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Cancelling the pending start debounces rapid presses. Three presses
                        // within 1.5 seconds move the position three steps but start only the last
                        // channel, while the status text and EPG panel follow every press.
                        playHandler.removeCallbacksAndMessages(null);
                        selectPrevious();
                        channelSwitching = true;
                        final int next_previous = player.getResumePosition();

                        // The range check guards the wrapped index: with an empty list
                        // selectPrevious produces -1, which fails the check, so nothing starts.
                        if (currentChannels != null && next_previous >= 0 && next_previous <= currentChannels.size() - 1) {
                            final String channelName = currentChannels.get(next_previous).getName();
                            final String channelNum = currentChannels.get(next_previous).getNum();
                            final String streamId = currentChannels.get(next_previous).getStreamId();

                            player.showStatus(channelNum + " - " + channelName);

                            // Storing Last Opened Video Stream ID
                            SharedPreferences.Editor editor = openedVideoPrefs.edit();
                            editor.putInt("openedVideoID", Integer.parseInt(streamId));
                            editor.apply();

                            playHandler.postDelayed(new Runnable() {
                                public void run() {
                                    // The runnable re-reads currentChannels at run time using the
                                    // captured index, so the list must still hold that index when
                                    // the 1500 ms delay ends.
                                    player.startPlayback(baseUrl, Integer.parseInt(currentChannels.get(next_previous).getStreamId()), allowedFormat, autoPlay);
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);

                            channelSwitchHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();
                            channelSwitchHandler.postDelayed(new Runnable() {
                                public void run() {
                                    showCurrentProgram(currentChannels.get(next_previous).getEpgChannelId(), currentChannels.get(next_previous).getStreamIcon());
                                }
                            }, 300);

                            // currentStreamId and the two playing-video preferences are updated at
                            // once, not when the delayed start runs.
                            currentStreamId = Integer.parseInt(currentChannels.get(next_previous).getStreamId());

                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(next_previous).getStreamId()));
                                playingVideoEditor.apply();
                            }

                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(next_previous));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        playHandler.removeCallbacksAndMessages(null);
                        // Same flow as the prev case, wrapping forward. The check bounds the index
                        // only from above; with an empty list selectNext yields 1, which fails it.
                        channelSwitching = true;
                        selectNext();
                        final int next_previous = player.getResumePosition();
                        if (currentChannels != null && next_previous <= currentChannels.size() - 1) {
                            final String channelName = currentChannels.get(next_previous).getName();
                            final String channelNum = currentChannels.get(next_previous).getNum();
                            final String streamId = currentChannels.get(next_previous).getStreamId();
                            player.showStatus(channelNum + " - " + channelName);

                            // Storing Last Opened Video Stream ID
                            SharedPreferences.Editor editor = openedVideoPrefs.edit();
                            editor.putInt("openedVideoID", Integer.parseInt(streamId));
                            editor.apply();

                            playHandler.postDelayed(new Runnable() {
                                public void run() {
                                    player.startPlayback(baseUrl, Integer.parseInt(currentChannels.get(next_previous).getStreamId()), allowedFormat, autoPlay);
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);
                            channelSwitchHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();
                            channelSwitchHandler.postDelayed(new Runnable() {
                                public void run() {
                                    showCurrentProgram(currentChannels.get(next_previous).getEpgChannelId(), currentChannels.get(next_previous).getStreamIcon());
                                }
                            }, 300);

                            currentStreamId = Integer.parseInt(currentChannels.get(next_previous).getStreamId());

                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(next_previous).getStreamId()));
                                playingVideoEditor.apply();
                            }

                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(next_previous));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The audio and subtitle buttons open the same popup, which holds both track
                    // lists and both delay controls.
                    showTrackPopup(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before any content is added to the window, otherwise
        // Android throws, so it comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_full_epg);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;

        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // The EPG shift setting is read from the same "loginPrefs" file as the login data.
        epgShiftPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo",MODE_PRIVATE);
        // These editors are created once here and reused by playChannel, the prev/next handlers
        // and digit entry; each write is followed by apply.
        playingVideoEditor = playingVideoPrefs.edit();

        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();

        openedVideoPrefs = context.getSharedPreferences("openedVideo", MODE_PRIVATE);

        String user = loginPrefs.getString("username", "");
        String pass = loginPrefs.getString("password", "");
        String ip = loginPrefs.getString("serverUrl", "");
        String port = loginPrefs.getString("serverPort", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat","");
        // OPENED_STREAM_ID is only written to openedVideoID below; onResume chooses what actually
        // plays from VIDEO_NUM and the category extra.
        int openedStreamID = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        startIndex = getIntent().getIntExtra("VIDEO_NUM", 0);

        String streamType = getIntent().getStringExtra("STREAM_TYPE");
        String groupTitle = getIntent().getStringExtra("VIDEO_TITLE");
        int categoryId = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        String currentEpgId = getIntent().getStringExtra("EPG_CHANNEL_ID");
        String currentLogoUrl = getIntent().getStringExtra("EPG_CHANNEL_LOGO");

        // Storing Last Opened Video Stream ID
        SharedPreferences.Editor editor = openedVideoPrefs.edit();
        editor.putInt("openedVideoID", openedStreamID);
        editor.apply();

        baseUrl = "http://" + ip + ":" + port + "/" + "live" + "/" + user + "/" + pass + "/";

        channelDatabase = new ChannelDatabase(this);
        apiClient = new ApiClient(context);

        // All handlers are created here on the UI thread, so their delayed runnables run there and
        // may touch views directly.
        playHandler = new Handler();
        hideHandler = new Handler();
        overlayHandler = new Handler();
        channelSwitchHandler = new Handler();
        digitHandler = new Handler();
        digitBuffer = new StringBuilder();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextTimeText = findViewById(R.id.tv_next_program_time);
        channelList = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);

        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);

        subtitleDisplay = findViewById(R.id.txtDisplay);

        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        channelJumpingLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpingText = findViewById(R.id.app_channel_jumping_text);

        surfaceHolder = videoSurface.getHolder();

        // Playback, the track lists, the delays and the resume position used for prev/next all
        // live in this player object.
        player = new VlcPlayerView(this, videoSurface, surfaceHolder, subtitleDisplay, seekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        appBar.requestFocusFromTouch();

        // The time-format preference supplies the SimpleDateFormat pattern for every EPG time
        // shown in the panel.
        timeFormatPrefs = context.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormatPattern = timeFormatPrefs.getString("timeFormat","");
        timeFormat = new SimpleDateFormat(timeFormatPattern);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(this);
        }

        rewButton = findViewById(R.id.exo_rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }

        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
        }

        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }

        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        middleLayout = findViewById(R.id.middle);

        // These working lists must exist before onResume, because filterChannels clears
        // filteredChannels and the load, prev and next paths read currentChannels.
        channelGroups1 = new ArrayList<>();
        channelGroups2 = new ArrayList<>();
        channelGroups3 = new ArrayList<>();
        filteredChannels = new ArrayList<>();
        unlockedChannels = new ArrayList<>();
        currentChannels = new ArrayList<>();
        liveChannels = new ArrayList<>();
        movieChannels = new ArrayList<>();
        seriesChannels = new ArrayList<>();

        // Locked categories are loaded once per activity instance, so locks changed later take
        // effect only when the activity is created again.
        lockedCategoryIds = loadLockedCategories();

        // 0 and -1 are the special modes for all channels and favourites; any other value is a
        // single category id. All three branches store the decimal form of categoryId.
        if (categoryId == 0) {
            categoryFilter = "0";
        } else if (categoryId == -1) {
            categoryFilter = "-1";
        } else {
            categoryFilter = String.valueOf(categoryId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending delayed channel starts and digit lookups are removed so that they cannot call
        // startPlayback after the player is released below.
        playHandler.removeCallbacksAndMessages(null);
        digitHandler.removeCallbacksAndMessages(null);

        if(player != null) {
            player.releasePlayer();
        }
    }

    // Channel up and down reuse the next/prev button logic. showControls runs first, so the click
    // finds the controls visible and switches channel instead of only revealing the overlay.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();

                findViewById(R.id.exo_next).performClick();
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();

                findViewById(R.id.exo_prev).performClick();
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // A repeat count of zero marks the first event of a key press; the play/pause keys below
        // act differently on held keys.
        boolean isFirstPress = event.getRepeatCount() == 0;

        switch (keyCode) {

            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Each digit cancels the pending lookup, so the number is read 3000 ms after the
                // last digit. Pressing 1 then 2 within three seconds jumps to "12"; a longer pause
                // looks up "1" and starts a new number.
                digitHandler.removeCallbacksAndMessages(null);

                // Appends the digit's int value, mapping KEYCODE_0 through KEYCODE_9 to 0 through
                // 9.
                if (keyCode == KeyEvent.KEYCODE_0)
                    digitBuffer.append(0);
                else if (keyCode == KeyEvent.KEYCODE_1)
                    digitBuffer.append(1);
                else if (keyCode == KeyEvent.KEYCODE_2)
                    digitBuffer.append(2);
                else if (keyCode == KeyEvent.KEYCODE_3)
                    digitBuffer.append(3);
                else if (keyCode == KeyEvent.KEYCODE_4)
                    digitBuffer.append(4);
                else if (keyCode == KeyEvent.KEYCODE_5)
                    digitBuffer.append(5);
                else if (keyCode == KeyEvent.KEYCODE_6)
                    digitBuffer.append(6);
                else if (keyCode == KeyEvent.KEYCODE_7)
                    digitBuffer.append(7);
                else if (keyCode == KeyEvent.KEYCODE_8)
                    digitBuffer.append(8);
                else if (keyCode == KeyEvent.KEYCODE_9)
                    digitBuffer.append(9);

                channelJumpingText.setText(digitBuffer.toString());
                channelJumpingLayout.setVisibility(View.VISIBLE);

                digitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The buffer is read before it is cleared, and it is cleared whether or
                        // not a channel is found, so the next digit always starts a new number.
                        String channelNum = digitBuffer.toString();

                        channelJumpingText.setText("");
                        channelJumpingLayout.setVisibility(View.GONE);

                        // Jumping to given channel number
                        ArrayList<ChannelItem> liveFilteredChannelList = channelDatabase.getChannelsByNumber(channelNum, "live");

                        digitBuffer.setLength(0);

                        if (liveFilteredChannelList != null && liveFilteredChannelList.size() != 0) {

                            int lockedCategoryCount = channelDatabase.countLockedCategories();

                            // The jump is refused when locked categories exist and any matching
                            // channel belongs to one of them; otherwise the first match is played.
                            if (lockedCategoryCount <= 0 || liveFilteredChannelList == null || lockedCategoryIds == null || !containsAnyId(liveFilteredChannelList, lockedCategoryIds)) {
                                cancelHideControls();
                                showControls();
                                scheduleHideControls();

                                String streamId = liveFilteredChannelList.get(0).getStreamId();
                                String channelName = liveFilteredChannelList.get(0).getName();
                                String currentEpgId = liveFilteredChannelList.get(0).getEpgChannelId();
                                String currentLogoUrl = liveFilteredChannelList.get(0).getStreamIcon();
                                player.showStatus(channelNum + " - " + channelName);
                                player.startPlayback(baseUrl, Integer.parseInt(streamId), allowedFormat, autoPlay);
                                // The resume position is looked up by number in currentChannels,
                                // so for a channel outside that list prev/next continue from index
                                // 0. parseInt throws when the typed number exceeds the int range.
                                player.setResumePosition(findChannelIndex(currentChannels, Integer.parseInt(channelNum)));
                                player.retryCount = 0;
                                player.retrying = false;

                                showLoadingProgram();
                                // Unlike prev/next, this path runs the EPG lookup immediately, so
                                // the loading text is replaced at once.
                                showCurrentProgram(currentEpgId, currentLogoUrl);
                                currentStreamId = Integer.parseInt(streamId);

                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", streamId);
                                    playingVideoEditor.apply();
                                }

                                // Clears the list returned by the database once its first entry
                                // has been used.
                                liveFilteredChannelList.clear();
                            } else {
                                // The refusal message shows for one second, the same as when no
                                // channel has the typed number.
                                channelJumpingText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpingLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        channelJumpingText.setText("");
                                        channelJumpingLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        } else {
                            channelJumpingText.setText(getResources().getString(R.string.no_channel_found));
                            channelJumpingLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    channelJumpingText.setText("");
                                    channelJumpingLayout.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    }
                }, 3000);
                break;

            // D-pad up and down act as channel up and down on key release, with the same
            // show-first order as onKeyDown.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();

                findViewById(R.id.exo_next).performClick();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();

                findViewById(R.id.exo_prev).performClick();
                break;

            // Left and right only restart the hide timer, keeping the overlay up while focus moves
            // between buttons.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // When the overlay is hidden, centre/enter opens it and focuses play or pause to
                // match the player state; when it is visible, this handler does nothing more.
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Starts playback on the first event while paused; any other case with a player,
                // including a repeated event, pauses it.
                if (isFirstPress && player.mediaPlayer != null && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (player.mediaPlayer != null) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause keys only pause, and only on the first event while playing;
                // neither stops the stream.
                if (isFirstPress && player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;

            // Forward and Backward
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            // Rewind and fast-forward keys click the exo_rew and exo_ffwd views after showing the
            // controls.
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play resumes only from pause and only on the first event; while playing it does
                // nothing.
                if (isFirstPress && player.mediaPlayer != null && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;

            default:
                return super.onKeyUp(keyCode, event);
        }

        return true;
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The media player is paused while the activity is in the background, and the play button
        // is shown so the overlay matches that state on return.
        wasPaused = true;
        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (player.mediaPlayer != null && pauseButton != null) {
            player.mediaPlayer.pause();
            showPlayButton();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (player != null) {
            player.hideSystemUi();
        }

        // Every resume reloads the list for the current mode and restarts the channel numbered
        // startIndex, so returning to the activity also returns to that channel rather than the
        // last one switched to.
        if (categoryFilter != null && !categoryFilter.equals("") && categoryFilter.equals("0")) {
            loadFilteredChannels();

            if (currentChannels != null && currentChannels.size() != 0) {
                playChannel(currentChannels, startIndex);
            } else {
                showNoChannels();
            }
        } else if (categoryFilter != null && !categoryFilter.equals("") && categoryFilter.equals("-1")) {
            loadFavouriteChannels();

            if (currentChannels != null && currentChannels.size() != 0) {
                playChannel(currentChannels, startIndex);
            } else {
                showNoChannels();
            }
        } else {
            loadChannelsByCategory(categoryFilter);

            if (currentChannels != null && currentChannels.size() != 0) {
                playChannel(currentChannels, startIndex);
            } else {
                showNoChannels();
            }
        }

        // Runs whether or not a channel was found, so the overlay and hide timer are set up in
        // both cases.
        setupPlaybackView();
    }

    @Override
    protected void onStop() {
        player.setStartPaused(autoPlay);
        super.onStop();
    }

    /**
     * Toggles a view between visible and gone.
     */
    public void toggleView(View target) {
        // INVISIBLE views are left as they are; only GONE and VISIBLE swap.
        if (target.getVisibility() == View.GONE) {
            target.setVisibility(View.VISIBLE);
        } else if (target.getVisibility() == View.VISIBLE) {
            target.setVisibility(View.GONE);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    // Gives focused radio buttons a 7% zoom so the remote's focus is visible; each focus change
    // starts 150 ms animations on scaleX and scaleY.
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        private void animateScaleX(float scale) {
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scale);
            scaleXAnimator.setDuration(150);
            scaleXAnimator.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scale);
            scaleYAnimator.setDuration(150);
            scaleYAnimator.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus scales the button to 1.07 and logs the view's tag; losing focus
            // returns it to 1.0.
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);

            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }
}
