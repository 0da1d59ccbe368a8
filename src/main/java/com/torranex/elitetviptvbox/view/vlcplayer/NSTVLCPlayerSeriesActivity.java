/*
 * Plays a list of series episodes through a libvlc-backed VlcPlayer and drives it from on-screen
 * buttons, the D-pad and media keys. onCreate builds the series stream base URL from stored login
 * values, reads the episode list and the starting stream id from the intent, and wires the views.
 * onResume then resolves the starting episode, starts it and shows the controls, while onStop
 * saves the playback time and releases the player. Next and previous wrap around the list through
 * the player's resume position and start the chosen episode after a 1.5 s debounce; rewind and
 * fast-forward add up 10 s steps and apply them after a 1 s pause. A popup lists the player's
 * audio and subtitle tracks, applies choices and delay steps at once and keeps them in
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
import android.support.v7.widget.LinearLayoutCompat;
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
import com.torranex.elitetviptvbox.model.series.Episode;
import com.torranex.elitetviptvbox.view.player.VlcPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NSTVLCPlayerSeriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    LinearLayout videoStatusLayout;
    TextView videoStatusText;
    TextView displayText;
    SeekBar seekBar;
    ProgressBar progressBar;
    ChannelDatabase channelDatabase;
    RecyclerView episodeList;
    ProgressBar loader;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    /**
     * Runs the delayed episode starts queued by next and previous; it is cleared before each new
     * skip and in onStop, so at most one queued start is alive.
     */
    Handler playbackHandler;
    public Context activityContext;
    public boolean autoHideControls = true;
    public long hideDelayMs = 2500;
    public boolean resumeOnStart = true;
    public boolean autoPlay = true;
    public boolean skipInProgress = false;
    public boolean controlsShown = true;
    boolean isPaused = false;
    private ApiClient favouriteDb;
    /**
     * Carries only the pending auto-hide of the controls, which lets cancelHide clear everything
     * on it with a single call.
     */
    Handler hideHandler;
    /**
     * Hides the seek overlay 3 s after a pending seek has been applied.
     */
    Handler seekEndHandler;
    /**
     * Holds the single pending seek that applies seekOffsetMs 1 s after the last rewind or
     * fast-forward press.
     */
    Handler seekHandler;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsCopy;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences playingVideoPrefs;
    /**
     * Stores the chosen episode id as a string each time playEpisode, next or previous picks an
     * episode.
     */
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences playingPositionPrefs;
    /**
     * Stores the chosen episode's list index as a string, written alongside the id above.
     */
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    private static SharedPreferences timeFormatPrefs;
    private android.content.SharedPreferences seekPrefs;
    private android.content.SharedPreferences.Editor seekPrefsEditor;
    private SimpleDateFormat timeFormatter;
    private ArrayList<ChannelGroup> streamList;
    private ArrayList<ChannelGroup> liveList;
    private ArrayList<ChannelGroup> vodList;
    private ArrayList<ChannelItem> seriesList;
    private ArrayList<ChannelItem> categoryList;
    private ArrayList<ChannelItem> searchList;
    private ArrayList<ChannelItem> favoriteList;
    private ArrayList<ChannelItem> recentList;
    /**
     * Ends with a slash so that it can be handed to the player together with a numeric stream id
     * and a container extension.
     */
    public String streamBaseUrl;
    // widgets
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    SurfaceHolder surfaceHolder;
    // view elements
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    /**
     * Numeric id of the episode last chosen; next and previous set it right away, before their
     * delayed start runs.
     */
    public int currentVideoId;
    VlcPlayer player;


    /**
     * Net seek in milliseconds that has not been applied yet. Each rewind subtracts 10000 and each
     * fast-forward adds 10000, and it returns to 0 once the seek is applied.
     */
    private int seekOffsetMs = 0;
    // Variable to store last played episode id
    private int lastEpisodeId = 0;
    /**
     * Stream id of the episode to play. onCreate replaces this -1 with the OPENED_STREAM_ID extra
     * (0 when absent), and next or previous update it so that a later onResume restarts the
     * episode chosen last.
     */
    private int pendingStreamId = -1;
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Replaced in onCreate by the EPISODES extra, which leaves it null when the extra is absent;
     * onResume then shows the no-channel state.
     */
    private List<Episode> episodes = new ArrayList<>();

    // Find episode in list
    private int findEpisodeIndex(List<Episode> episodeList, int streamId) {
        // Linear scan that parses each episode id as an int and compares it with streamId. It
        // returns the first match, or 0 when nothing matches, so an unknown id plays the first
        // episode. A non-numeric id makes Integer.parseInt throw NumberFormatException.
        for (int i = 0; i < episodeList.size(); i++) {
            if (Integer.parseInt(episodeList.get(i).getId()) == streamId) {
                return i;
            }
        }
        return 0;
    }


    // Shows the audio/subtitle track chooser popup while a video is playing
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context mContext) {
        // Nothing is shown unless a player exists and is currently playing, so a paused video gets
        // no track popup.
        if (player == null || player.mediaPlayer == null || !player.mediaPlayer.isPlaying()) {
            return;
        }
        RadioGroup simpleRadioGroup;
        RadioButton simpleRadioButton;
        simpleRadioGroup = findViewById(R.id.subtitle_radio_group);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View layout = inflater.inflate(R.layout.subtitle_layout, simpleRadioGroup);
        subtitlePopup = new PopupWindow(mContext);
        subtitlePopup.setContentView(layout);
        subtitlePopup.setWidth(LinearLayoutCompat.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(LinearLayoutCompat.LayoutParams.MATCH_PARENT);
        // Focusable, so D-pad focus moves into the popup's radio buttons and delay controls.
        subtitlePopup.setFocusable(true);

        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (player != null) {
                    // Dismissing the popup, whether by choice, by tapping the background or by
                    // back, puts the player's system-UI hiding back in force.
                    player.hideSystemUi();
                }
            }
        });

        // relative layout
        RelativeLayout root = layout.findViewById(R.id.rl_subtitle_layout);

        RadioGroup subtitleRadioButtonGroup = layout.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioRadioButtonGroup = layout.findViewById(R.id.audio_radio_group);
        noAudioTrackText = layout.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = layout.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlus = layout.findViewById(R.id.audio_delay_plus);
        audioDelayText = layout.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = layout.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlus = layout.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = layout.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = layout.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = layout.findViewById(R.id.bt_browse_subtitle);

        // Saved selections are track ids stored as strings; below they decide which radio buttons
        // start out checked.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
        String currentSubtitle = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        String currentAudio = audioTrackPrefs.getString("currentAudioTrack", "");
        boolean subtitleTrackExists = false;
        if (player != null) {
            if (player.subtitleTracks != null && player.subtitleTracks.length > 0) {
                for (int i = 0; i < player.subtitleTracks.length; i++) {
                    subtitleTrackExists = true;
                    simpleRadioButton = new RadioButton(mContext);
                    simpleRadioButton.setText(player.subtitleTracks[i].name);


                    // Each button id carries its track id to the change listener. -1 equals
                    // View.NO_ID, which RadioGroup reports as "nothing checked", so that track
                    // gets the sentinel 111111, and the listener maps it back to -1.
                    if (player.subtitleTracks[i].id == -1) {

                        simpleRadioButton.setId(111111); // make -1 positive
                    } else {
                        simpleRadioButton.setId(player.subtitleTracks[i].id);
                    }
                    simpleRadioButton.setTextSize(18);
                    simpleRadioButton.setTextColor(getResources().getColor(R.color.black));
                    simpleRadioButton.setPadding(20, 10, 0, 0);
                    simpleRadioButton
                            .setOnFocusChangeListener(new FocusScaleListener(simpleRadioButton));

                    // For example, a stored "3" checks the button of the track whose id is 3,
                    // while an empty stored value checks nothing.
                    if (currentSubtitle != null && currentSubtitle.length() > 0 && currentSubtitle.equals(String.valueOf(player.subtitleTracks[i].id))) {
                        simpleRadioButton.setChecked(true);
                    }


                    // The change listener is attached only after all buttons are added, so
                    // restoring the saved checked state here does not select the track again.
                    subtitleRadioButtonGroup.addView(simpleRadioButton);
                }
            }
        }
        boolean audioTrackExists = false;
        if (player != null) {
            if (player.audioTracks != null && player.audioTracks.length > 0) {
                for (int i = 0; i < player.audioTracks.length; i++) {
                    audioTrackExists = true;
                    simpleRadioButton = new RadioButton(mContext);
                    simpleRadioButton.setText(player.audioTracks[i].name);

                    // Audio uses its own sentinel, 1111111, for the -1 track, and the audio
                    // listener maps it back in the same way.
                    if (player.audioTracks[i].id == -1) {
                        simpleRadioButton.setId(1111111); // make -1 positive
                    } else {
                        simpleRadioButton.setId(player.audioTracks[i].id);
                    }
                    simpleRadioButton.setTextColor(getResources().getColor(R.color.black));
                    simpleRadioButton.setTextSize(18);
                    simpleRadioButton.setOnFocusChangeListener(new FocusScaleListener(simpleRadioButton));
                    if (currentAudio != null && currentAudio.length() > 0 && currentAudio.equals(String.valueOf(player.audioTracks[i].id))) {
                        simpleRadioButton.setChecked(true);
                    }

                    audioRadioButtonGroup.addView(simpleRadioButton);
                }
            }
        }
        // The "no track" texts are shown exactly when the player offered no tracks of that kind,
        // and hidden otherwise.
        if (!subtitleTrackExists) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }
        if (!audioTrackExists) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }
        // Called only at this point because updateDelayLabel writes into the delay text views that
        // were just looked up in this popup layout.
        updateDelayLabel("audio");
        updateDelayLabel("subtitle");
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delays are in microseconds, so each press moves the audio by a 50 ms step; minus
                // uses the same step backwards.
                adjustAudioDelay(50 * 1000);
            }
        });
        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustAudioDelay(-50 * 1000);
            }
        });
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same 50 ms (50000 µs) step is applied to the subtitle delay.
                adjustSubtitleDelay(50 * 1000);
            }
        });
        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(-50 * 1000);
            }
        });
        subtitleRadioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                // The sentinel is mapped back to -1 before it is stored and selected, so the
                // stored value equals the player's track id and the check is restored the next
                // time the popup opens.
                if (i == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    player.selectSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(i));
                    player.selectSubtitleTrack(i);
                }
                subtitleTrackEditor.apply();
                // Dismissal waits 500 ms, which keeps the newly checked button visible for a
                // moment.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });
        audioRadioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                audioTrackEditor = audioTrackPrefs.edit();
                // Same flow for audio: the sentinel becomes -1, the choice is stored and selected,
                // and the popup closes after 500 ms.
                if (i == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    player.selectAudioTrack(-1);
                } else {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(i));
                    player.selectAudioTrack(i);
                }
                audioTrackEditor.apply();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });
        // A tap on the popup's root layout, outside the controls, closes it without changing any
        // track.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();

            }
        });
        // Opens the file chooser; the picked file arrives later in onFileSelection.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileBrowser();
            }
        });
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        // Width and height are MATCH_PARENT, so the popup covers the window and is anchored with a
        // zero offset.
        subtitlePopup.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void updateDelayLabel(String source) {
        // Reads the player's current delay in microseconds, shows it in milliseconds by integer
        // division and saves the raw microsecond value as a string. For example, 150000 µs shows
        // "150 ms" and stores "150000". Any other source string sets both labels to "0 ms" without
        // reading the player or writing prefs. It expects showTrackPopup to have looked up the
        // text views.
        if (source.equals("audio")) {
            String text = "" + (player.mediaPlayer.getAudioDelay() / 1000);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            text += " " + "ms";
            audioDelayText.setText(text);
        } else if (source.equals("subtitle")) {
            String text = "" + (player.mediaPlayer.getSpuDelay() / 1000);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            text += " " + "ms";
            subtitleDelayText.setText(text);
        } else {
            String text = "" + "";
            text += "" + "0 ms";
            subtitleDelayText.setText(text);
            audioDelayText.setText(text);
        }

    }


    private void playEpisode(List<Episode> episodes, int pendingStreamId) {
        // A null or empty list makes this do nothing. Otherwise the index comes from
        // findEpisodeIndex, so an unmatched id plays index 0.
        if (episodes != null && episodes.size() > 0) {
            int stIndex = findEpisodeIndex(episodes, pendingStreamId);
            String streamTitle = (episodes.get(stIndex).getTitle());
            String streamNum = (episodes.get(stIndex).getId());
            int streamId = Integer.parseInt(episodes.get(stIndex).getId());
            String ext = (episodes.get(stIndex).getContainerExtension());
            // The list index becomes the player's resume position, which is the cursor that
            // playPrevious and playNext step from.
            player.setResumePosition(stIndex);
            if (playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf((episodes.get(stIndex).getId())));
                playingVideoEditor.apply();
            }
            if (playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(stIndex));

                playingPositionEditor.apply();
            }
            currentVideoId = streamId;
            // The title is "<id> - <title>"; for example, episode id 12 titled Pilot shows "12 -
            // Pilot".
            player.setTitle(streamNum + " - " + streamTitle);
            player.startPlayback(streamBaseUrl, streamId, ext, autoPlay);
            // This start sets restoreSeekPending to true, whereas the starts queued by next and
            // previous set it to false; durationKnown and the retry fields are reset the same way
            // in both.
            player.restoreSeekPending = true;
            player.durationKnown = false;
            player.retryCount = 0;
            player.retrying = false;
            // The controls are hidden here, but onResume calls startPlayback right afterwards, and
            // that shows them again for a fresh hide period.
            hideControls();
        }
    }

    // Auto-hide scheduling
    private void scheduleHide() {
        // Queues hideControls 7000 ms later. Callers always run cancelHide first, so only the
        // latest timer survives and every interaction restarts the full 7 s.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() { hideControls(); }
        }, 7000);
    }

    /**
     * A null token removes every callback and message on hideHandler, and that handler carries
     * only hide runnables.
     */
    private void cancelHide() { hideHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        // Exactly one of play and pause is visible, and it is the one whose action would change
        // the current state.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    private void  playPrevious() {
        // Moves the resume position back by one and wraps from 0 to the last index; with 5
        // episodes, 0 becomes 4 and 3 becomes 2. Only the cursor moves here; onClick reads it
        // afterwards and queues the start.
        int resumePosition = player.getResumePosition();
        if (resumePosition == 0) {
            player.setResumePosition(episodes.size() - 1);
        } else {
            player.setResumePosition(resumePosition - 1);
        }
    }

    private void playNext() {
        // Moves the resume position forward by one and wraps from the last index to 0; with 5
        // episodes, 4 becomes 0 and 1 becomes 2.
        int resumePosition = player.getResumePosition();
        if (resumePosition == (episodes.size() - 1)) {
            player.setResumePosition(0);
        } else {
            player.setResumePosition(resumePosition + 1);
        }
    }

    public void adjustAudioDelay(long deltaUs) {
        // Adds the step to the current delay, for example 0 + 50000 = 50000 µs, and then refreshes
        // the label, which also stores the new value.
        long newDelay = player.mediaPlayer.getAudioDelay() + deltaUs;
        player.mediaPlayer.setAudioDelay(newDelay);
        updateDelayLabel("audio");
    }

    public void adjustSubtitleDelay(long deltaUs) {
        // Same as the audio path, but for the subtitle (SPU) delay.
        long newDelay = player.mediaPlayer.getSpuDelay() + deltaUs;
        player.mediaPlayer.setSpuDelay(newDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * Left empty, so closing the chooser without a pick leaves the subtitles unchanged.
     */
    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
        // Adds the picked file to the current media as a subtitle slave; the final true asks
        // libvlc to select it straight away.
        player.mediaPlayer.addSlave(org.videolan.libvlc.Media.Slave.Type.Subtitle, android.net.Uri.fromFile(file), true);
    }

    public boolean checkStoragePermission() {
        // Below API 23 no runtime check is needed and this returns true. On 23 and above a missing
        // grant triggers a request with code 1 and returns false, so the file browser does not
        // open on this call.
        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isPermissionGranted = false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
        }
        return isPermissionGranted;
    }

    /**
     * Hides the controls and the video surface and replaces them with the status text, so no empty
     * player frame is shown.
     */
    public void showNoChannel() { hideControls(); videoSurface.setVisibility(View.GONE); videoStatusLayout.setVisibility(View.VISIBLE); videoStatusText.setText(getResources().getString(R.string.no_channel_found));
    }

    public void showControls() {
        // The top box, the control row and the seek-time row are shown together; onClick and
        // onBackPressed read the visibility of the controls row or of the top box as the "controls
        // shown" state.
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE); findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() { findViewById(R.id.app_video_top_box).setVisibility(View.GONE); findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    public void openFileBrowser() {
        // The dialog starts at the external storage root, accepts any MIME type and reports back
        // to this activity through FileCallback.
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(NSTVLCPlayerSeriesActivity.this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void startPlayback() {
        // This activity's own startPlayback, not the player's. It stretches the surface to fill
        // its parent, hides the settings layout, shows the controls with a fresh 7 s timer and
        // focuses the button that matches the playing state, so a D-pad centre press hits the
        // visible one.
        player.hideSystemUi();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(layoutParams);
        settingsLayout.setVisibility(View.GONE);
        player.setStartPaused(autoPlay);
        cancelHide(); showControls(); scheduleHide();
        if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }

    }

    @Override
    public void onBackPressed() {
        // The saved seek time is reset to "0" on every back press, including presses that only
        // hide the controls.
        if (activityContext != null) {
            seekPrefs = activityContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            seekPrefsEditor.putString("currentSeekTime", "0");
            seekPrefsEditor.apply();
        }
        // When the controls are showing, the first back press only hides them, and the next one
        // leaves the activity with the fade animation.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    if (player.mediaPlayer != null && playButton != null) {
                        // Resumes playback, swaps to the pause button and focuses it, so the next
                        // centre press pauses.
                        player.mediaPlayer.play(); showPauseButton(); pauseButton.requestFocus();
                    }
                } else {
                    cancelHide(); showControls(); scheduleHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    if (player.mediaPlayer != null && pauseButton != null) {
                        // Pauses playback, swaps to the play button and focuses it, so the next
                        // centre press resumes.
                        player.mediaPlayer.pause(); showPlayButton(); playButton.requestFocus();
                    }

                } else {
                    cancelHide(); showControls(); scheduleHide();                }
                break;

            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    if (player.mediaPlayer != null) {
                        // Clearing playbackHandler drops any start still waiting from an earlier
                        // skip, and playPrevious then moves the cursor back by one.
                        prevButton.requestFocus(); playbackHandler.removeCallbacksAndMessages(null); playPrevious();
                        skipInProgress = true;
                        final int stIndex = player.getResumePosition();
                        // The index comes from the player's resume position and is checked against
                        // the list size before it is used.
                        if (episodes != null && stIndex <= episodes.size() - 1) {
                            String streamTitle = (episodes.get(stIndex).getTitle());
                            String streamNum = (episodes.get(stIndex).getId());
                            // pendingStreamId is set now so that a later onResume restarts this
                            // episode even if the delayed start has not run yet.
                            lastEpisodeId = Integer.parseInt(streamNum);
                            pendingStreamId = Integer.parseInt(streamNum);
                            player.setTitle(streamNum + " - " + streamTitle);
                            // The start waits 1500 ms, and every new press clears it and queues a
                            // new one. Pressing previous three times within 1.5 s therefore moves
                            // back three episodes but starts only the last one.
                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.startPlayback(streamBaseUrl, Integer.parseInt(episodes.get(stIndex).getId()), episodes.get(stIndex).getContainerExtension(), autoPlay);
                                    player.restoreSeekPending = false;
                                    player.durationKnown = false;
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);
                            // The id and the prefs are updated immediately, ahead of the delayed
                            // start, so they already name the chosen episode while the old stream
                            // is still playing.
                            currentVideoId = Integer.parseInt((episodes.get(stIndex).getId()));

                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf((episodes.get(stIndex).getId())));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(stIndex));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHide(); showControls(); scheduleHide();                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    if (player.mediaPlayer != null) {
                        // Mirror of previous: queued starts are cleared, the cursor moves forward
                        // with wrap-around, and the chosen episode starts 1500 ms after the last
                        // press.
                        nextButton.requestFocus(); playbackHandler.removeCallbacksAndMessages(null);
                        skipInProgress = true;
                        playNext();
                        final int stIndex = player.getResumePosition();
                        if (episodes != null && stIndex <= episodes.size() - 1) {
                            String streamTitle = (episodes.get(stIndex).getTitle());
                            String streamNum = (episodes.get(stIndex).getId());
                            lastEpisodeId = Integer.parseInt(streamNum);
                            pendingStreamId = Integer.parseInt(streamNum);
                            player.setTitle(streamNum + " - " + streamTitle);
                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.startPlayback(streamBaseUrl, Integer.parseInt(episodes.get(stIndex).getId()), episodes.get(stIndex).getContainerExtension(), autoPlay);
                                    player.restoreSeekPending = false;
                                    player.durationKnown = false;
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);
                            currentVideoId = Integer.parseInt((episodes.get(stIndex).getId()));
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf((episodes.get(stIndex).getId())));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(stIndex));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHide(); showControls(); scheduleHide();                }
                break;

            case R.id.btn_list:
                // The list button toggles the app bar directly, without the reveal-first check the
                // other controls use.
                if (appBar != null) { toggleView(appBar); appBar.requestFocusFromTouch();  }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    if (player.mediaPlayer != null && player.mediaPlayer.isPlaying() ) {
                        // Rewind acts only while playing. Each press cancels the pending seek and
                        // overlay hide and subtracts 10 s, so presses within 1 s add up: two
                        // presses give -20000, shown as "-20s".
                        seekHandler.removeCallbacksAndMessages(null); seekEndHandler.removeCallbacksAndMessages(null); seekOffsetMs -= 10 * 1000;
                        // Integer division truncates toward zero; because steps are whole 10 s,
                        // the text is exact, and one rewind plus one fast-forward gives 0 and
                        // shows "0s".
                        if (seekOffsetMs > 0) { seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else { seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target is clamped at 0, so a large rewind near the start
                                // seeks to the beginning: at 15000 ms an offset of -20000 gives
                                // setTime(0).
                                if (player.mediaPlayer.getTime() + seekOffsetMs > 0) {
                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
                                } else {
                                    player.mediaPlayer.setTime(0);
                                }
                                seekOffsetMs = 0;
                                seekEndHandler.removeCallbacksAndMessages(null);
                                // The overlay stays up for 3 s after the seek and is then hidden,
                                // with the offset zeroed again.
                                seekEndHandler.postDelayed(new Runnable() {
                                    @Override public void run() {
                                        seekOffsetMs = 0; seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHide(); showControls(); scheduleHide();                }
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekEndHandler.removeCallbacksAndMessages(null);
                        // Fast-forward adds 10 s per press with the same 1 s batching. The target
                        // is passed on without an upper clamp: at 60000 ms, three presses give
                        // setTime(90000).
                        seekOffsetMs += 10 * 1000;
                        if (seekOffsetMs > 0) { seekOverlayText.setText("+" + (seekOffsetMs / 1000) + "s");
                        } else {seekOverlayText.setText((seekOffsetMs / 1000) + "s"); }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
                                seekOffsetMs = 0;
                                seekEndHandler.removeCallbacksAndMessages(null);
                                seekEndHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHide(); showControls(); scheduleHide();                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    // Aspect-ratio cycling is handed to the player and happens only while playing.
                    if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) { player.cycleAspectRatio(); }
                } else {
                    cancelHide(); showControls(); scheduleHide();                }
                 break;
            case R.id.vlc_exo_audio:
            // The audio and subtitle buttons open the same popup, which holds both track groups.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide(); showControls(); scheduleHide();
                    showTrackPopup(activityContext);
                } else {
                    cancelHide(); showControls(); scheduleHide();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        activityContext = this;
        loginPrefs =  getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsCopy = activityContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = activityContext.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        // OPENED_STREAM_ID picks the starting episode, and its default 0 falls back to the first
        // episode unless an episode has id 0. VIDEO_NUM seeds lastEpisodeId.
        pendingStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        lastEpisodeId = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("STREAM_TYPE");
        getIntent().getStringExtra("VIDEO_TITLE");
        // Unchecked cast of the serializable extra; it is null when the extra is missing.
        episodes = (List<Episode>) getIntent().getSerializableExtra("EPISODES");

        streamBaseUrl = "http://" + serverUrl + ":" + serverPort + "/series/" + username + "/" + password + "/";
        channelDatabase = new ChannelDatabase(this);
        favouriteDb = new ApiClient(activityContext);
        playbackHandler = new Handler();
        hideHandler = new Handler();
        seekEndHandler = new Handler();
        seekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);

        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);

        episodeList = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);

        settingsLayout = findViewById(R.id.rl_settings);

        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);

        seekBar = findViewById(R.id.vlcSeekbar);

        videoSurface = findViewById(R.id.sfView);
        videoStatusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);

        displayText = findViewById(R.id.txtDisplay);

        // Seek overlay
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);

        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();
        // The player is handed the video surface, its holder, the title text view, the seek bar
        // and the subtitle surface.
        player = new VlcPlayer(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);


        // toolbar
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();

        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormatValue = timeFormatPrefs.getString("timeFormat", "");
        // The display pattern is whatever string is stored under "timeFormat".
        timeFormatter = new SimpleDateFormat(timeFormatValue);




        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(R.id.exo_play);
        // Each control gets this activity as its click listener only if the layout contains it.
        if (playButton != null) { playButton.setOnClickListener(this); }

        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) { forwardButton.setOnClickListener(this); }

        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) { rewindButton.setOnClickListener(this); }

        listButton = findViewById(R.id.btn_list);
        if (listButton != null) { listButton.setOnClickListener(this); }

        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) { aspectRatioButton.setOnClickListener(this); }

        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) { subtitleButton.setOnClickListener(this); }

        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) { audioButton.setOnClickListener(this); }

        middleLayout = findViewById(R.id.middle);

        streamList = new ArrayList<>();
        liveList = new ArrayList<>();
        vodList = new ArrayList<>();
        seriesList = new ArrayList<>();
        categoryList = new ArrayList<>();
        searchList = new ArrayList<>();
        favoriteList = new ArrayList<>();
        recentList = new ArrayList<>();

        // Every new activity starts with the saved seek time reset to "0".
        seekPrefs = activityContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
        seekPrefsEditor = seekPrefs.edit();
        seekPrefsEditor.putString("currentSeekTime", "0");
        seekPrefsEditor.apply();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player if one was created.
        if (player != null) {
            player.releasePlayer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Channel up and down act on key down and map to next and previous. Because
            // showControls runs before performClick, onClick sees the controls as visible and
            // skips on the first press.
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHide(); showControls(); scheduleHide();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: cancelHide(); showControls(); scheduleHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Marks events that are not auto-repeats; the play and pause keys below use it to decide
        // between playing and pausing.
        boolean isFirstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            // D-pad up and down act on key release: up plays the next episode and down plays the
            // previous one.
            case KeyEvent.KEYCODE_DPAD_UP: cancelHide(); showControls(); scheduleHide();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: cancelHide(); showControls(); scheduleHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            // Left and right only restart the hide timer without revealing the controls, and the
            // events are consumed.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHide(); scheduleHide();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: cancelHide(); scheduleHide();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Centre and Enter toggle the controls. When they are revealed, the button
                // matching the playing state gets focus.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHide(); showControls(); scheduleHide();
                    if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // A first press while paused plays, and any other case with a media player pauses,
                // so a repeated event always pauses.
                if (isFirstPress && player.mediaPlayer != null && !player.mediaPlayer.isPlaying()) {
                    cancelHide(); showControls(); scheduleHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (player.mediaPlayer != null) {
                    cancelHide(); showControls(); scheduleHide(); player.mediaPlayer.pause(); showPlayButton(); playButton.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause keys only pause, and only on a first press while something is
                // playing.
                if (isFirstPress && player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                    cancelHide(); showControls(); scheduleHide();
                    player.mediaPlayer.pause(); showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            // Rewind and skip-back keys go through the exo_rew click path, so they share its 10 s
            // batching and clamp at 0.
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD: cancelHide(); showControls(); scheduleHide();
                findViewById(R.id.exo_rew).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD: cancelHide(); showControls(); scheduleHide();
                // Fast-forward and skip-forward keys go through the exo_ffwd click path and share
                // its batching.
                findViewById(R.id.exo_ffwd).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // The play key only starts playback when paused and never pauses.
                if (isFirstPress && player.mediaPlayer != null && !player.mediaPlayer.isPlaying()) {
                    cancelHide(); showControls(); scheduleHide();
                    player.mediaPlayer.play(); showPauseButton();
                    pauseButton.requestFocus();
                }
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // No navigation item is handled, so every selection is reported as not consumed.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.hideSystemUi();
            if (episodes != null && episodes.size() != 0) {
                playEpisode(episodes, pendingStreamId);
            } else {
                showNoChannel();
            }
            startPlayback();
        }

    }

    @Override
    protected void onStop() {
        // Queued episode starts are removed first so that none fires after the player is released
        // below.
        playbackHandler.removeCallbacksAndMessages(null);
        if (player != null && player.mediaPlayer != null) {
            long currentTime = player.mediaPlayer.getTime();

            seekPrefs = activityContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            // The current time in milliseconds is saved as a string under "currentSeekTime" before
            // release; onCreate and onBackPressed reset it to "0".
            seekPrefsEditor.putString("currentSeekTime", String.valueOf(currentTime));
            seekPrefsEditor.apply();
            player.releasePlayer();
        }
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    public void toggleView(View view) {
        // Only GONE and VISIBLE are swapped; an INVISIBLE view is left as it is.
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Enlarges a focused radio button by 7% on both axes and shrinks it back to normal size when
     * focus leaves, so D-pad focus inside the track popup is easy to see.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View target;

        public FocusScaleListener(View target) {
            this.target = target;
        }

        private void animateScaleX(float scaleX) {
            // Each call starts a new 150 ms animator from the current scale, so quick focus
            // changes blend into each other.
            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "scaleX", scaleX);
            anim.setDuration(150);
            anim.start();
        }

        private void animateScaleY(float scaleY) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "scaleY", scaleY);
            anim.setDuration(150);
            anim.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Logs the target's tag on every focus gain; the radio buttons made in
                // showTrackPopup are never given a tag, so this logs "null" for them.
                Log.e("id is", ""+ target.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }



}
