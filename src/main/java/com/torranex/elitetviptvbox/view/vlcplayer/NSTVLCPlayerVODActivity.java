/*
 * Plays movies full screen with a VLC-based player and handles TV-remote controls. onCreate builds
 * the stream base URL from the saved login preferences, binds the views and buttons to onClick,
 * creates the VlcPlayer wrapper and loads activeList from ChannelDatabase. onResume finds the
 * requested movie by its number and starts it, and onStop saves the playback time and releases the
 * player. Buttons and remote keys follow one rule: a press while the controls are hidden only
 * reveals them and restarts a 7-second auto-hide timer, and a press while they are visible acts.
 * Track choices, delays, the playing stream id, list position and seek time are written to
 * SharedPreferences.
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
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.torranex.elitetviptvbox.model.ChannelGroup;
import com.torranex.elitetviptvbox.model.ChannelItem;
import com.torranex.elitetviptvbox.model.database.ApiClient;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.view.player.VlcPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NSTVLCPlayerVODActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    /**
     * Static, so every instance of this activity shares it; onCreate reloads it each time and uses
     * its "timeFormat" entry as the pattern for timeFormatter.
     */
    private static SharedPreferences timeFormatPrefs;
    SurfaceView subtitlesSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    SeekBar seekBar;
    ProgressBar progressBar;
    ChannelDatabase movieRepository;
    RecyclerView movieRecycler;
    ProgressBar loaderBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioText;
    TextView noSubtitleText;
    View audioDelayPlus;
    TextView audioDelayText;
    View audioDelayMinus;
    View subtitleDelayPlus;
    TextView subtitleDelayText;
    View subtitleDelayMinus;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    public Context context;
    VlcPlayer playerWrapper;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    public View playButton, pauseButton, nextButton, prevButton,rewindButton, ffwdButton, listButton, aspectButton,
            subtitleButton, audioButton;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    public boolean controlsVisible = true;
    public long overlayDelayMs = 2500;
    public boolean fullscreenFlag = true;
    /**
     * Passed as the last argument of every playerWrapper.startPlayback call and to setStartPaused;
     * nothing in this class ever changes it from true.
     */
    public boolean useSubtitles=true;
    public boolean changingTrack=false;
    public boolean autoPlayNext=true;
    boolean isReady=false;
    /**
     * Pending relative seek in milliseconds, built up by fast-forward (+10000) and rewind (-10000)
     * presses. It is applied in one setTime call 1 s after the last press and then reset to 0.
     */
    private int seekOffsetMs=0;

    /**
     * There are four separate Handlers because each cancel uses removeCallbacksAndMessages(null).
     * Sharing one Handler would let, say, a fast-forward press also cancel a pending track change
     * or the auto-hide timer.
     */
    Handler trackChangeHandler;
    Handler hideHandler;
    Handler seekResetHandler;
    Handler seekHandler;
    /**
     * Holds a channel number (ChannelItem.getNum parsed as an int), not a list index. It starts
     * from the VIDEO_NUM extra, next/previous update it, and onResume passes it to playFromList,
     * which maps it back to a position.
     */
    private int currentIndex=0;

    private ApiClient apiClient;
    private SimpleDateFormat timeFormatter;
    public String streamBaseUrl;

    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private SharedPreferences.Editor seekEditor;

    /**
     * Recreated on every showTrackPopup call; the delayed dismiss runnables and the background
     * click always act on the most recent instance.
     */
    private PopupWindow trackPopup;
    private SharedPreferences seekPrefs;
    private SharedPreferences loginPrefs;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences loginPrefsFromActivity;
    private SharedPreferences allowedFormatPrefs;

    private ArrayList<ChannelItem> filteredList;
    private ArrayList<ChannelGroup> favoriteList;
    public ArrayList<ChannelItem> movieList;
    private ArrayList<String> selectedCategories=new ArrayList<>();
    private ArrayList<ChannelGroup> recentList;
    /**
     * Output buffer of filterByList. The method appends to this field and returns the same object,
     * so activeList may end up referring to it.
     */
    private ArrayList<ChannelItem> matchedList;
    /**
     * The list that playback, next/previous and onResume index into. loadMovieList sets it to
     * either the full movie list or the category-filtered one.
     */
    public ArrayList<ChannelItem> activeList;
    private ArrayList<ChannelItem> episodeList;
    private ArrayList<ChannelItem> seriesList;
    private ArrayList<ChannelItem> historyList;
    private ArrayList<ChannelGroup> channelList;

    /**
     * Stream id of the item most recently started or queued, parsed from ChannelItem.getStreamId.
     */
    public int currentVideoNumber;


    /**
     * Keeps the items whose category id does not appear in listFromPreferences. For example, with
     * excluded ids ["3"] and items in categories 1, 3 and 5, the items in categories 1 and 5 are
     * appended to matchedList. Each item is compared against every excluded id, so the cost is
     * items × ids. The inner loop does not stop at the first match, but the result is the same.
     */
    private ArrayList<ChannelItem>filterByList(ArrayList<ChannelItem> channelsFromDatabase, ArrayList<String> listFromPreferences){
        for(ChannelItem channelItem:channelsFromDatabase){
            boolean found=false;
            for(String listPreferences: listFromPreferences){
                // Compares with String.equals, so a category id of "03" would not match an
                // excluded "3"; a null getCategoryId would throw here.
                if(channelItem.getCategoryId().equals(listPreferences)){
                    found=true;
                }
            }

            if(!found){
                matchedList.add(channelItem);
            }
        }

        return matchedList;
    }



    /////////////////////////////////////////Track///////////////////////////////////////////////////////////


    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context){
        // Builds and shows the audio/subtitle popup, but only while media is actually playing;
        // when paused or stopped the button press does nothing. Radio buttons are created from the
        // wrapper's track arrays, and the saved choices are pre-checked. The delay +/- buttons and
        // the subtitle file browser are wired inside the popup too.
        if (playerWrapper != null && playerWrapper.mediaPlayer!=null) {
            if (playerWrapper.mediaPlayer.isPlaying()) {

                RadioGroup radioGroup = findViewById(R.id.subtitle_radio_group);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                // With a non-null root, LayoutInflater.inflate attaches the layout to that root
                // and returns the root. With a null root it returns the inflated layout itself.
                // The later findViewById calls search whichever view is returned.
                View popupView = inflater.inflate(R.layout.subtitle_layout, radioGroup);

                trackPopup = new PopupWindow(context);
                trackPopup.setContentView(popupView);
                trackPopup.setWidth(RadioGroup.LayoutParams.MATCH_PARENT);
                trackPopup.setHeight(RadioGroup.LayoutParams.MATCH_PARENT);
                trackPopup.setFocusable(true);

                // Showing a focusable popup can bring the system bars back, so hideSystemUi runs
                // again when the popup closes by any path: a track pick, a background tap or back.
                trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (playerWrapper != null) {
                            playerWrapper.hideSystemUi();
                        }
                    }
                });
                RelativeLayout parentLayout = popupView.findViewById(R.id.rl_subtitle_layout);
                RadioGroup subtitleGroup = popupView.findViewById(R.id.subtitle_radio_group);
                RadioGroup audioGroup = popupView.findViewById(R.id.audio_radio_group);
                // These fields are reassigned on every popup build, so updateDelayLabels and the
                // delay buttons always write to the views of the current popup.
                noAudioText = popupView.findViewById(R.id.tv_no_audio_track);
                noSubtitleText = popupView.findViewById(R.id.tv_no_subtitle_track);
                audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
                audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
                audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);
                subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
                subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
                subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);
                browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

                // The saved choices are strings holding a track id, with "-1" for the disable
                // entry; an empty string checks nothing.
                subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

                audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                boolean subTrackFound = false, audioTrackfound = false;

                if (playerWrapper != null && playerWrapper.subtitleTracks != null) {
                    if (playerWrapper.subtitleTracks.length > 0) {
                        for (int i = 0; i < playerWrapper.subtitleTracks.length; i++) {
                            subTrackFound = true;
                            RadioButton radioButton = new RadioButton(context);
                            radioButton.setText(playerWrapper.subtitleTracks[i].name);
                            // In Android, -1 is View.NO_ID, so a track with id -1 cannot use its
                            // own id as a view id. The fixed value 111111 is used instead, and the
                            // checked-change listener maps it back to -1.
                            if (playerWrapper.subtitleTracks[i].id == -1) {
                                radioButton.setId(111111);
                            } else {
                                radioButton.setId(playerWrapper.subtitleTracks[i].id);
                            }
                            radioButton.setTextSize(18);
                            radioButton.setTextColor(getResources().getColor(R.color.black));
                            radioButton.setPadding(20, 10, 0, 0);
                            radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                            // Checking the saved button happens before the group's
                            // OnCheckedChangeListener is attached below, so restoring the old
                            // choice does not call selectSubtitleTrack or dismiss the popup.
                            if (currentSubtitleTrack != null) {
                                if (currentSubtitleTrack.equals(String.valueOf(playerWrapper.subtitleTracks[i].id))) {
                                    radioButton.setChecked(true);
                                }
                            }
                            subtitleGroup.addView(radioButton);
                        }
                    }
                }

                if (playerWrapper != null && playerWrapper.audioTracks != null) {
                    if (playerWrapper.audioTracks.length > 0) {
                        for (int i = 0; i < playerWrapper.audioTracks.length; i++) {
                            audioTrackfound = true;
                            RadioButton radioButton = new RadioButton(context);
                            radioButton.setText(playerWrapper.audioTracks[i].name);
                            // Same -1 mapping as for subtitles, but with the different value
                            // 1111111, so the two groups' listeners each test their own value.
                            if (playerWrapper.audioTracks[i].id == -1) {
                                radioButton.setId(1111111);
                            } else {
                                radioButton.setId(playerWrapper.audioTracks[i].id);
                            }
                            radioButton.setTextColor(getResources().getColor(R.color.black));
                            radioButton.setTextSize(18);
                            radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                            if (currentAudioTrack != null) {
                                if (currentAudioTrack.equals(String.valueOf(playerWrapper.audioTracks[i].id))) {
                                    radioButton.setChecked(true);
                                }
                            }
                            audioGroup.addView(radioButton);
                        }
                    }
                }
                // When an array is null or empty no buttons are added, and the "no track" label is
                // shown in place of the empty group.
                if (!subTrackFound) {
                    if (noSubtitleText != null) {
                        noSubtitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noSubtitleText != null) {
                        noSubtitleText.setVisibility(View.GONE);
                    }
                }

                if (!audioTrackfound) {
                    if (noAudioText != null) {
                        noAudioText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noAudioText != null) {
                        noAudioText.setVisibility(View.GONE);
                    }
                }
                // Fills both delay labels from the player's current values and writes those values
                // back to preferences before any button is pressed.
                updateDelayLabels("audio");
                updateDelayLabels("subtitle");

                // libVLC audio and subtitle delays are in microseconds, so each press moves the
                // delay by 50000 µs, which is 50 ms. Two presses of plus from 0 show "100 ms".
                audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustAudioDelay(50000);
                    }
                });
                audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustAudioDelay(-50000);
                    }
                });

                subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(50000);
                    }
                });
                subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(-50000);
                    }
                });


                // The radio button id is the track id, except for the 111111 case. The choice is
                // both saved and applied at once, and the popup closes 500 ms later so the new
                // check mark is briefly visible.
                subtitleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {

                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                        if (i == 111111) {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            playerWrapper.selectSubtitleTrack(-1);

                        } else {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(i));
                            playerWrapper.selectSubtitleTrack(i);
                        }

                        subtitleTrackEditor.apply();

                        // A new Handler is created for each selection and never cancelled, so the
                        // dismiss always fires; it calls dismiss on whatever trackPopup holds at
                        // that moment.
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                trackPopup.dismiss();
                            }
                        };
                        handler.postDelayed(r, 500);
                    }
                });

                // Mirrors the subtitle listener: the id is saved under "currentAudioTrack", the
                // track is selected, and the popup is dismissed after 500 ms.
                audioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {

                        audioTrackEditor = audioTrackPrefs.edit();

                        if (i == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            playerWrapper.selectAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(i));
                            playerWrapper.selectAudioTrack(i);
                        }


                        audioTrackEditor.apply();

                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                trackPopup.dismiss();
                            }
                        };
                        handler.postDelayed(r, 500);

                    }
                });

                // The popup is full-screen, so a tap on its outer layout acts as "close".
                parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackPopup.dismiss();
                    }
                });
                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFileBrowser();
                    }
                });
                // The popup gets a background drawable so it accepts outside touches and back-key
                // dismissal on older Android versions, where PopupWindow needs one.
                trackPopup.setBackgroundDrawable(new BitmapDrawable());
                trackPopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);

            }
        }
    }

    /**
     * Reads the delay straight from mediaPlayer, shows it in milliseconds and saves the raw
     * microsecond value as a string. For example, a getAudioDelay of 150000 shows "150 ms" and
     * stores "150000". Any other argument resets both labels to "0 ms" without touching the player
     * or preferences.
     */
    private void updateDelayLabels(String audioOrSubtitle){
        if (audioOrSubtitle.equals("audio")){
            // Integer division truncates toward zero, so 75000 µs shows "75 ms" and -49999 µs
            // shows "0 ms".
            String audioDelay = "" + (playerWrapper.mediaPlayer.getAudioDelay() / 1000) + " ms";
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(playerWrapper.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(audioDelay);
        }else if (audioOrSubtitle.equals("subtitle")){
            String spuDelay = "" + (playerWrapper.mediaPlayer.getSpuDelay() / 1000) + " ms";
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(playerWrapper.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(spuDelay);
        }else {
            String value = ""+ "0 ms";
            subtitleDelayText.setText(value);
            audioDelayText.setText(value);
        }


    }

    /**
     * Starts the item whose number equals startIndex (a channel number, not a position). It
     * records the position in the wrapper and the stream id and position in preferences, then
     * starts playback and resets the wrapper's retry and duration flags. An empty or null list
     * does nothing.
     */
    private void playFromList(ArrayList<ChannelItem> channelList, int startIndex) {
        if (channelList != null && channelList.size() > 0) {
            // If no item has that number, findChannelIndex returns 0, so the first item plays.
            int liveAdapterPosition = findChannelIndex(channelList, startIndex);
            String channelName = channelList.get(liveAdapterPosition).getName();
            String channelNum =channelList.get(liveAdapterPosition).getNum();
            // Integer.parseInt throws NumberFormatException if the stream id is not a plain
            // integer.
            int streamID = Integer.parseInt(channelList.get(liveAdapterPosition).getStreamId());
            String extension=channelList.get(liveAdapterPosition).getExtension();

            // Keeps the wrapper's resume position in line with the list position; selectNext and
            // selectPrevious step from this value.
            playerWrapper.setResumePosition(liveAdapterPosition);

            if (playingVideoEditor != null) {
                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(channelList.get(liveAdapterPosition).getStreamId()));
                    playingVideoEditor.apply();
            }
            if (playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(liveAdapterPosition));
                playingPositionEditor.apply();
            }

            currentVideoNumber=streamID;
            playerWrapper.showStatus(channelNum + " - " + channelName);
            playerWrapper.startPlayback(streamBaseUrl, streamID ,extension, useSubtitles);
            // Set to true here, while the next/previous paths set it to false. Only the playback
            // started from onResume carries this flag as true.
            playerWrapper.restoreSeekPending=true;
            playerWrapper.durationKnown = false;
            playerWrapper.retryCount=0;
            playerWrapper.retrying=false;
            // Playback starts with the controls hidden; startPlayback, which runs right after this
            // in onResume, shows them again with the auto-hide timer.
            hideControls();
        }
    }



    //////////////////////////////////Auto Hide Video Controls//////////////////////////////////////////////////
    private void scheduleAutoHide() {
        // Hides the controls 7 seconds after the last call. Callers always cancel first, so at
        // most one hide is pending.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelAutoHide() {
        // A null token removes every pending runnable on hideHandler. This is only safe because
        // hideHandler is used for nothing but the auto-hide.
        hideHandler.removeCallbacksAndMessages(null);
    }



    ///////////////////////////////Play/Pause Button Management/////////////////////////////////////////////
    private void showPauseButton(){
        // Only one of play or pause is visible at a time; the visible one shows the action a press
        // would take.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton(){
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////Next and Previous buttons management/////////////////////////////////////
    private void selectPrevious(){
        // Steps the wrapper's resume position back by one and wraps from 0 to the last index. With
        // 5 items, 0 becomes 4 and 3 becomes 2.
        if (playerWrapper.getResumePosition() ==0){
            playerWrapper.setResumePosition(activeList.size()-1);
        }else {
            playerWrapper.setResumePosition(playerWrapper.getResumePosition()-1);
        }
    }

    private void selectNext(){
        // Steps forward and wraps from the last index to 0. With 5 items, 4 becomes 0. On an empty
        // list size()-1 is -1, so the position moves to 1, and the bounds check in onClick then
        // stops playback from starting.
        if (playerWrapper.getResumePosition() ==activeList.size()-1){
            playerWrapper.setResumePosition(0);
        }else {
            playerWrapper.setResumePosition(playerWrapper.getResumePosition()+1);
        }
    }

    /**
     * Linear search for the first item whose parsed number equals channelNumber; it returns 0 when
     * none matches or the list is empty. For example, numbers [7, 12, 30] and channelNumber 12
     * give 1.
     */
    public int findChannelIndex(ArrayList<ChannelItem> channelList, int channelNumber) {
        int startIndex = 0;
        for (int i = 0; i < channelList.size(); i++) {
            // Every number up to the match is parsed, so one non-numeric number before the match
            // throws NumberFormatException.
            int channelInList = Integer.parseInt(channelList.get(i).getNum());

            if (channelInList == channelNumber) {
                startIndex = i;
                break;
            }
        }
        return startIndex;
    }


    /**
     * Adds delta (in microseconds) to the current audio delay and refreshes the label and stored
     * value. Repeated presses add up from the player's current delay, not from the stored string.
     */
    public void adjustAudioDelay(long delta) {
        long currentDelay = playerWrapper.mediaPlayer.getAudioDelay();
        playerWrapper.mediaPlayer.setAudioDelay(currentDelay + delta);
        updateDelayLabels("audio");
    }

    /**
     * Nothing needs to happen when the chooser closes without a choice.
     */
    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
        // Loads the chosen file as a subtitle slave of the current media; the final true asks
        // libVLC to select it at once. The dialog tag is read but not used.
        playerWrapper.mediaPlayer.addSlave(org.videolan.libvlc.Media.Slave.Type.Subtitle, android.net.Uri.fromFile(file), true);
    }

    public boolean checkStoragePermission() {

        // Before Android 6.0 the permission is granted at install time, so true is returned at
        // once. From 6.0 on, a missing permission triggers the system request with code 1 and
        // false is returned, so this call to openFileBrowser opens nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    /**
     * Replaces the video surface with the status text when there is nothing to play; the controls
     * are hidden first so they do not cover the message.
     */
    public void showNoChannel(){
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        String noChannel=getResources().getString(R.string.no_channel_found);
        statusText.setText(noChannel);
    }

    /**
     * Adds delta in microseconds to the subtitle (SPU) delay, the same way adjustAudioDelay does
     * for audio.
     */
    public void adjustSubtitleDelay(long delta) {
        long currentDelay = playerWrapper.mediaPlayer.getSpuDelay();
        playerWrapper.mediaPlayer.setSpuDelay(currentDelay + delta);
        updateDelayLabels("subtitle");
    }

    public void loadMovieList() {
        // The category filter runs only when the database reports locked categories; with zero
        // locked categories every movie is kept.
        int categoryCount=movieRepository.countLockedCategories();

        // Loads all items of type "movie" for category "0".
        movieList = movieRepository.getChannelsByCategory("0", "movie");
        // If getChannelsByCategory returns null, the else branch stores that null in activeList,
        // and onResume then shows the "no channel" message.
        if (categoryCount > 0 && movieList != null) {
            if (selectedCategories !=null){
                filteredList = filterByList(movieList, selectedCategories);
            }
            // When selectedCategories is null, filterByList is skipped and activeList takes
            // whatever filteredList already held, which is the empty list from onCreate.
            activeList = filteredList;
        } else {
            activeList=movieList;
        }
    }

    /**
     * The top bar, the button row and the seek bar row are always shown and hidden together;
     * onBackPressed and onKeyUp read only the top bar's visibility to decide whether the controls
     * are up.
     */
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

    public void openFileBrowser() {
        // The chooser opens at the external storage root, lists every MIME type, and reports the
        // chosen file to onFileSelection.
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").mimeType("*/*")
                    .show(NSTVLCPlayerVODActivity.this);
        }
    }

    public void startPlayback(){

        // Prepares the screen after onResume has started playback: the surface is made full size,
        // the settings layout is hidden, and the controls are shown with a new 7-second timer.
        playerWrapper.hideSystemUi();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        playerWrapper.setStartPaused(useSubtitles);
        cancelAutoHide();
        showControls();
        scheduleAutoHide();
        // Focus goes to whichever of play or pause matches the player state, so a D-pad center
        // press right away toggles playback correctly.
        if(playerWrapper.mediaPlayer != null && playerWrapper.mediaPlayer.isPlaying()){
            pauseButton.requestFocus();
        }else {
            playButton.requestFocus();
        }
    }


    @Override
    public void onBackPressed() {
        // Leaving with back clears the saved seek time to "0", while onStop (which also runs when
        // leaving) saves the current time later in the lifecycle.
        if(context!=null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }

        // The first back press only hides visible controls; the activity closes on a back press
        // while they are hidden.
        if (findViewById(R.id.app_video_top_box).getVisibility()==View.VISIBLE){
            hideControls();
        }else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }


    @Override
    public void onClick(View view) {
        // Most cases follow the same pattern: if the controls row is hidden, a press only shows
        // the controls and restarts the 7-second timer. If it is visible, the timer is restarted
        // and the action runs.
        switch (view.getId()) {


            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (playerWrapper.mediaPlayer != null && playerWrapper.mediaPlayer.isPlaying()) {
                        // Cancelling both handlers before adding the next step means a quick
                        // series of presses is applied as one seek, 1 s after the last press.
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // For example, three quick presses give 30000 ms and the overlay reads
                        // "+30s". One fast-forward and one rewind give 0 and it reads "0s".
                        seekOffsetMs = seekOffsetMs + 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        // Runs 1 s after the last press: it seeks once by the total offset, clears
                        // it, and keeps the overlay on screen for 3 more seconds.
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The forward seek is not checked against the media length here;
                                // the time is passed to libVLC as computed.
                                playerWrapper.mediaPlayer.setTime(playerWrapper.mediaPlayer.getTime() + seekOffsetMs);
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // The overlay's hide timer is restarted, so it disappears 3 s
                                // after the seek, not 3 s after the first press.
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);

                            }
                        }, 1000);
                    }
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;

            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (playerWrapper.mediaPlayer != null && playerWrapper.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Each rewind press subtracts 10 seconds; -20000 ms shows as "-20s", since
                        // the minus sign comes from the number itself.
                        seekOffsetMs = seekOffsetMs -10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Keeps the target time at or above 0. With the player at 12000 ms
                                // and an offset of -20000, the seek goes to 0 instead of -8000.
                                if(playerWrapper.mediaPlayer.getTime()+seekOffsetMs>0) {
                                    playerWrapper.mediaPlayer.setTime(playerWrapper.mediaPlayer.getTime()  +  seekOffsetMs);
                                }else {
                                    playerWrapper.mediaPlayer.setTime(0);
                                }
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);

                            }
                        }, 1000);
                    }
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (playerWrapper.mediaPlayer!=null) {

                        // Changing items needs only a player object, not active playback, so next
                        // works while paused.
                        nextButton.requestFocus();
                        // Removing any queued start means only the last of several quick presses
                        // starts playback. The list position still moves on every press.
                        trackChangeHandler.removeCallbacksAndMessages(null);
                        changingTrack=true;
                        // The position is advanced before it is read, so position is the new item.
                        selectNext();
                        final int position = playerWrapper.getResumePosition();
                        // Position is always at least 0 here, so only the upper bound needs
                        // checking; this also skips an empty list.
                        if (activeList != null && position<=activeList.size()-1) {
                            String channelName = activeList.get(position).getName();
                            String channelNum = activeList.get(position).getNum();
                            // currentIndex stores the channel number, so a later onResume restarts
                            // this item through findChannelIndex.
                            currentIndex=Integer.parseInt(channelNum);
                            playerWrapper.showStatus(channelNum + " - " + channelName);
                            // Playback starts after 1.5 s, while the number and name are shown at
                            // once, so the user can skip through items without starting each one.
                            trackChangeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playerWrapper.startPlayback(streamBaseUrl,Integer.parseInt(activeList.get(position).getStreamId()),activeList.get(position).getExtension(), useSubtitles);
                                    // Unlike playFromList, this path sets restoreSeekPending to
                                    // false.
                                    playerWrapper.restoreSeekPending=false;
                                    playerWrapper.durationKnown = false;
                                    playerWrapper.retryCount=0;
                                    playerWrapper.retrying=false;
                                }
                            },1500);
                            // The stream id and position are saved as soon as the press is
                            // handled, before the delayed start has run.
                            currentVideoNumber=Integer.parseInt(activeList.get(position).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(activeList.get(position).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                playingPositionEditor.apply();
                            }

                        }

                    }
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (playerWrapper.mediaPlayer!=null) {
                        prevButton.requestFocus();
                        trackChangeHandler.removeCallbacksAndMessages(null);
                        // Mirror of the next case, stepping back with wrap-around from the first
                        // item to the last.
                        selectPrevious();
                        changingTrack=true;
                        final int position = playerWrapper.getResumePosition();
                        if (activeList != null && position<=activeList.size()-1) {
                            String channelName = activeList.get(position).getName();
                            String channelNum = activeList.get(position).getNum();
                            currentIndex=Integer.parseInt(channelNum);
                            playerWrapper.showStatus(channelNum + " - " + channelName);
                            trackChangeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playerWrapper.startPlayback(streamBaseUrl,Integer.parseInt(activeList.get(position).getStreamId()),activeList.get(position).getExtension(), useSubtitles);
                                    playerWrapper.restoreSeekPending=false;
                                    playerWrapper.durationKnown = false;
                                    playerWrapper.retryCount=0;
                                    playerWrapper.retrying=false;
                                }
                            },1500);
                            currentVideoNumber=Integer.parseInt(activeList.get(position).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(activeList.get(position).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                playingPositionEditor.apply();
                            }
                        }

                    }
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // play() is called only when the controls are visible; the buttons are swapped
                    // so pause then has focus for the next D-pad center press.
                    if (playerWrapper.mediaPlayer != null && playButton != null) {
                        playerWrapper.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (playerWrapper.mediaPlayer != null && pauseButton != null) {
                        playerWrapper.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            // The audio and subtitle buttons open the same popup, which holds both track groups
            // and both delay controls.
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    showTrackPopup(context);
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;

            // The list button toggles the app bar without checking whether the controls are
            // visible and without touching the auto-hide timer.
            case R.id.btn_list:
                if (appBarLayout!=null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // The aspect ratio changes only during active playback; a press while paused
                    // just keeps the controls visible.
                    if (playerWrapper.mediaPlayer != null && playerWrapper.mediaPlayer.isPlaying()) {
                        playerWrapper.cycleAspectRatio();
                    }
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The surface and layout are not rebuilt here, so a configuration change does not recreate
        // the activity's player state.
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;
        // loginPrefs and loginPrefsFromActivity read the same preference file through the activity
        // and through context, which here is the same object.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsFromActivity = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        // The two editors are kept for the life of the activity and reused by playFromList and
        // next/previous; each write ends with apply, which saves in the background.
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();

        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        int intentStreamID=getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        int videoNum=getIntent().getIntExtra("VIDEO_NUM",0);
        // The VIDEO_NUM extra defaults to 0. When no item has number 0, findChannelIndex falls
        // back to position 0, so the first movie plays.
        currentIndex=videoNum;
        String streamType=getIntent().getStringExtra("STREAM_TYPE");
        String videoTitle=getIntent().getStringExtra("VIDEO_TITLE");

        // Missing login values are read as empty strings, so the URL keeps its fixed separators
        // around empty parts.
        streamBaseUrl = "http://" + serverUrl + ":" + serverPort + "/movie/" + username + "/" + password + "/";

        movieRepository = new ChannelDatabase(this);
        apiClient = new ApiClient(context);

        trackChangeHandler = new Handler();
        hideHandler= new Handler();
        seekResetHandler= new Handler();
        seekHandler= new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        movieRecycler = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface= findViewById(R.id.subtitles_surface);
        displayText= findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();
        // The wrapper receives the video surface, its holder, the display text, the seek bar and
        // the subtitle surface; all of them must already be found above.
        playerWrapper=new VlcPlayer(NSTVLCPlayerVODActivity.this,videoSurface,surfaceHolder,displayText, seekBar, subtitlesSurface);


        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String currentFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(currentFormat);

        // These two listeners are set again below through the stored button fields; setting the
        // same listener twice is harmless.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(R.id.exo_play);
        if(playButton!=null){
            playButton.setOnClickListener(this);
        }

        pauseButton = findViewById(R.id.exo_pause);
        if(pauseButton!=null){
            pauseButton.setOnClickListener(this);
        }

        prevButton = findViewById(R.id.exo_prev);
        if(prevButton!=null){
            prevButton.setOnClickListener(this);
        }

        nextButton = findViewById(R.id.exo_next);
        if(nextButton!=null){
            nextButton.setOnClickListener(this);
        }

        ffwdButton = findViewById(R.id.exo_ffwd);
        if(ffwdButton!=null){
            ffwdButton.setOnClickListener(this);
        }

        rewindButton = findViewById(R.id.exo_rew);
        if(rewindButton!=null){
            rewindButton.setOnClickListener(this);
        }

        listButton = findViewById(R.id.btn_list);
        if(listButton!=null){
            listButton.setOnClickListener(this);
        }

        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if(aspectButton!=null){
            aspectButton.setOnClickListener(this);
        }

        subtitleButton = findViewById(R.id.exo_subtitle);
        if(subtitleButton!=null){
            subtitleButton.setOnClickListener(this);
        }

        audioButton = findViewById(R.id.vlc_exo_audio);
        if(audioButton!=null){
            audioButton.setOnClickListener(this);
        }

        middleLayout= findViewById(R.id.middle);

        // The lists are created before loadMovieList, since filterByList appends to matchedList
        // and loadMovieList may read filteredList.
        channelList=new ArrayList<>();
        favoriteList=new ArrayList<>();
        recentList=new ArrayList<>();
        matchedList=new ArrayList<>();
        filteredList=new ArrayList<>();
        activeList=new ArrayList<>();
        episodeList=new ArrayList<>();
        seriesList=new ArrayList<>();
        historyList=new ArrayList<>();

        // activeList is loaded here, but playback does not start until onResume, which runs after
        // onCreate.
        loadMovieList();

        // A new session starts with the saved seek time cleared to "0".
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime","0");
        seekEditor.apply();

    }

    @Override
    protected void onDestroy() {
        // onStop already releases the player when its mediaPlayer exists; this second release runs
        // whenever the wrapper exists.
        super.onDestroy();
        if(playerWrapper!=null) {
            playerWrapper.releasePlayer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The controls are shown before performClick, so onClick takes its visible branch and
            // changes item at once instead of only revealing the controls.
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }



    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean handled = false;
        // A repeat count of 0 marks the first event of a key press; the play and pause keys act
        // only on that one.
        boolean isFirstPress = event.getRepeatCount() == 0;

        switch (keyCode) {

            // Left and right only restart the auto-hide timer, so moving focus across the controls
            // keeps them on screen; they also mark the event as handled.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelAutoHide();
                scheduleAutoHide();
                handled = true;
                break;
            // Rewind keys show the controls first, then click the rewind button, so the visible
            // branch in onClick adds the -10 s step.
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_rew).performClick();
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelAutoHide();
                scheduleAutoHide();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_ffwd).performClick();
                handled = true;
                break;
            // D-pad up and down change item, the same as the channel keys in onKeyDown, but on key
            // release.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // Center or enter hides the controls when they are up. Otherwise it shows them and
                // focuses play or pause to match the player state, so the next press toggles
                // playback.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                    handled = true;
                    break;
                }else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (playerWrapper.mediaPlayer != null && playerWrapper.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                handled = true;
                break;
            }
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggle keys play only on the first event while paused. Every other case with a
                // player pauses, including a repeated event while paused.
                if (isFirstPress && playerWrapper.mediaPlayer != null && !playerWrapper.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    playerWrapper.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (playerWrapper.mediaPlayer != null) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    playerWrapper.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                handled = true;
                break;

            // Play and pause keys act only in one direction each: play when paused, pause when
            // playing. Otherwise they are consumed without effect.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress && playerWrapper.mediaPlayer != null && !playerWrapper.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    playerWrapper.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress && playerWrapper.mediaPlayer != null && playerWrapper.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    playerWrapper.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                handled = true;
                break;
            default:
                // Keys not listed go to the default handling, and their result is returned as is.
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and after each return from the background. Since onStop releases the
        // player, playback restarts here each time from the item matching currentIndex.
        if (playerWrapper!=null){

            playerWrapper.hideSystemUi();
            // The "no channel" screen is shown, but startPlayback still runs afterwards and shows
            // the controls over it.
            if(activeList==null || activeList.size()==0) {
                showNoChannel();
            }else {
                playFromList(activeList,currentIndex);
            }
            startPlayback();

        }
    }

    @Override
    protected void onStop() {
        // Cancelling a queued next/previous start keeps it from running on a player that is
        // released a few lines below.
        trackChangeHandler.removeCallbacksAndMessages(null);

        if (playerWrapper != null && playerWrapper.mediaPlayer != null) {
            // The current playback time in milliseconds is saved as a string under
            // "currentSeekTime" before the player is released.
            long seekTime=playerWrapper.mediaPlayer.getTime();
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime",String.valueOf(seekTime));
            seekEditor.apply();
            playerWrapper.releasePlayer();
        }
        super.onStop();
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

    /**
     * Gives each track radio button a D-pad focus effect: it grows to 107% on focus and returns to
     * 100% on losing it, in 150 ms animations.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {

        private final View anchorView;
        public FocusScaleListener(View aView) {
            anchorView = aView;
        }

        /**
         * X and Y scale are animated separately with the same duration, so they run side by side
         * and end together.
         */
        private void animateScaleX(final float scale) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(anchorView, "scaleX", scale);
            anim.setDuration(150);
            anim.start();
        }

        private void animateScaleY(final float scale) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(anchorView, "scaleY", scale);
            anim.setDuration(150);
            anim.start();
        }


        /**
         * The listener acts on the view it was built with, not on v; every use here passes the
         * same button, so both are the same view.
         */
        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean isFocused) {

            if (isFocused) {
                Log.e("id is", ""+anchorView.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);

            } else if (!isFocused) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }

    /**
     * Toggles only between VISIBLE and GONE; a view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }
}
