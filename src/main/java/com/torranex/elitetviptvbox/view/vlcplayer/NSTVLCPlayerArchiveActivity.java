/*
 * Plays a catch-up (timeshift) archive stream through VlcVideoPlayer on a SurfaceView and drives
 * it from on-screen buttons and TV remote keys. onCreate reads the login and format preferences
 * and the intent extras, builds the timeshift URL and wires every control to onClick. onResume
 * hands that URL to the player and shows the controls, and onStop saves the playback time and
 * releases the player. Every interaction runs the same cancelAutoHide, showControls,
 * scheduleAutoHide sequence, so the controls vanish 7 seconds after the last input. Fast-forward
 * and rewind presses are summed in seekOffset before a single seek, and a full-screen popup picks
 * audio and subtitle tracks, shifts their delays and loads subtitle files, saving the choices in
 * SharedPreferences.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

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
import com.torranex.elitetviptvbox.model.database.ApiClient;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.view.player.VlcVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;

public class NSTVLCPlayerArchiveActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    /**
     * Static, so every instance of this activity shares it; onCreate reassigns it on each launch
     * and uses its "timeFormat" string as the SimpleDateFormat pattern.
     */
    private static SharedPreferences timeFormatPrefs;
    public boolean controlsVisible = true;
    public long seekStepDelay = 2500;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewButton;
    public View ffwdButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    public Context appContext;
    public boolean autoPlay = true;
    /**
     * Passed to player.startPlayback in onResume and to player.setPauseOnReady in startPlayback;
     * this class never changes it.
     */
    public boolean aspectEnabled = true;
    public boolean muted = false;
    public boolean keepScreenOn = true;
    /**
     * Built once in onCreate and handed to the player again on every onResume, so coming back from
     * the background restarts the same archive window.
     */
    public String streamUrl;
    /**
     * Intent extra OPENED_STREAM_ID, 0 when absent; only forwarded to player.startPlayback.
     */
    public int openedStreamId;
    VlcVideoPlayer player;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    ProgressBar progressBar, loaderBar;
    TextView displayText, statusText, noStreamText, noRecordText, seekOverlayText;
    SeekBar seekBar;
    LinearLayout statusLayout, seekOverlay;
    ChannelDatabase channelDatabase;
    RecyclerView recyclerView;
    Toolbar toolbar;
    boolean ready = false;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout, skyLayout;
    private SharedPreferences loginPrefs, loginPrefsAlt, formatPrefs, playingPrefs, playingPositionPrefs,
            subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SimpleDateFormat timeFormat;
    private ApiClient apiClient;
    Handler uiHandler, hideHandler;
    private SharedPreferences.Editor playingEditor, audioDelayEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    TextView noAudioTrackText, noSubtitleTrackText, audioDelayText, subtitleDelayText;
    View audioDelayPlus, audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    Button browseSubtitleButton;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    /**
     * seekHandler holds the one pending seek, which fires 1 second after the last ffwd/rew press;
     * seekResetHandler hides the offset overlay 3 seconds after that seek has been applied.
     */
    Handler seekHandler, seekResetHandler;
    SurfaceView subtitleSurface;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    /**
     * Accumulated jump in milliseconds. Each ffwd press adds 10000 and each rew press subtracts
     * 10000; it goes back to 0 once the batched seek is applied, and the overlay shows it in whole
     * seconds.
     */
    private int seekOffset = 0;
    /**
     * Intent extra VIDEO_NUM, 0 when absent; shown in front of the title in the status text.
     */
    private int videoNum = 0;
    private String allowedFormat = "";
    /**
     * Intent extra STREAM_STOP_TIME; it goes into the URL path and is also passed on its own to
     * player.startPlayback.
     */
    private String stopTime = "";

    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context) {
        // Returns quietly when the player or its media player does not exist yet, for example
        // before onResume has started playback.
        if (player == null || player.mediaPlayer == null)
            return;

        boolean isPlaying = player.mediaPlayer.isPlaying();
        // The popup opens only while playback is running, so the track arrays and delays come from
        // a live media player; a paused stream gets no popup.
        if (!isPlaying)
            return;

        // ---- Inflate subtitle_layout.xml as the PopupWindow's content view ---- //
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View popupView = inflater.inflate(
                R.layout.subtitle_layout,
                findViewById(R.id.subtitle_radio_group));

        boolean hasAudioTracks = false;
        boolean hasSubtitleTracks = false;

        // ---- Create the PopupWindow and lock it to that “popupView” ---- //
        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(popupView);
        subtitlePopup.setWidth(RadioGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(RadioGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so D-pad and key events go to the radio buttons inside the popup instead of
        // the player controls behind it.
        subtitlePopup.setFocusable(true);

        // Closing the popup in any way (selection, background tap, back key) re-applies the
        // player's immersive mode via hideSystemUi.
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (player != null)
                    player.hideSystemUi();
            }
        });

        // ---- Pull out the sub-views from popupView's hierarchy ---- //
        RelativeLayout rlSubtitleLayout = popupView.findViewById(R.id.rl_subtitle_layout);
        RadioGroup subtitleRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioRadioGroup = popupView.findViewById(R.id.audio_radio_group);
        noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);

        // ---- Delay controls ---- //
        audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
        audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);

        // ---- Browse subtitle ---- //
        browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

        // The saved ids are strings written by the listeners below; when nothing has been saved
        // yet, no button is pre-checked.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
        String savedSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

        audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        String savedAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        // ---- Populate subtitle tracks ---- //
        if (player != null && player.spuTracks != null && player.spuTracks.length > 0) {
            hasSubtitleTracks = true;
            for (int i = 0; i < player.spuTracks.length; i++) {
                RadioButton rb = new RadioButton(context);
                rb.setText(player.spuTracks[i].name);

                // A track with id -1 cannot use -1 as a view id, because -1 is View.NO_ID. The
                // fixed sentinel 111111 is used instead, and the subtitle listener maps it back to
                // -1.
                if (player.spuTracks[i].id == -1) {
                    rb.setId(111111);
                } else {
                    rb.setId(player.spuTracks[i].id);
                }

                rb.setTextSize(18);
                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setPadding(20, 10, 0, 0);
                // Each button grows slightly when it gains D-pad focus, so the highlighted choice
                // stands out on a TV.
                rb.setOnFocusChangeListener(new FocusScaleListener(rb));

                // Marks the track whose id matches the saved string, e.g. a saved "3" checks the
                // button for the track with id 3.
                if (savedSubtitleTrack != null &&
                        savedSubtitleTrack.equals(String.valueOf(player.spuTracks[i].id))) {
                    rb.setChecked(true);
                }
                subtitleRadioGroup.addView(rb);
            }
        }

        // ---- Populate audio tracks ---- //
        if (player != null && player.audioTracks != null && player.audioTracks.length > 0) {
            hasAudioTracks = true;
            for (int i = 0; i < player.audioTracks.length; i++) {
                RadioButton rb = new RadioButton(context);
                rb.setText(player.audioTracks[i].name);

                // Same sentinel idea for audio, with its own value 1111111; the audio listener
                // checks only this value.
                if (player.audioTracks[i].id == -1) {
                    rb.setId(1111111);
                } else {
                    rb.setId(player.audioTracks[i].id);
                }

                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setTextSize(18);
                rb.setOnFocusChangeListener(new FocusScaleListener(rb));

                if (savedAudioTrack != null &&
                        savedAudioTrack.equals(String.valueOf(player.audioTracks[i].id))) {
                    rb.setChecked(true);
                }
                audioRadioGroup.addView(rb);
            }
        }

        // ---- Handle the “no tracks found” TextViews for subtitles/audio ---- //
        if (!hasSubtitleTracks) {
            if (noSubtitleTrackText != null)
                noSubtitleTrackText.setVisibility(View.VISIBLE);
        } else {
            if (noSubtitleTrackText != null)
                noSubtitleTrackText.setVisibility(View.GONE);
        }

        if (!hasAudioTracks) {
            if (noAudioTrackText != null)
                noAudioTrackText.setVisibility(View.VISIBLE);
        } else {
            if (noAudioTrackText != null)
                noAudioTrackText.setVisibility(View.GONE);
        }

        // ---- Initial display of current delay values ---- //
        updateDelayText("audio");
        updateDelayText("subtitle");

        // ---- Hook up the “+50 ms” / “−50 ms” buttons ---- //
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftAudioDelay(50_000L);
            }
        });
        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftAudioDelay(-50_000L);
            }
        });
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftSubtitleDelay(50_000L);
            }
        });
        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftSubtitleDelay(-50_000L);
            }
        });

        // ---- Radio‐button listeners for subtitles ---- //
        subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack",
                            String.valueOf(-1));
                    player.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack",
                            String.valueOf(checkedId));
                    player.setSubtitleTrack(checkedId);
                }
                subtitleTrackEditor.apply();

                // The 500 ms wait lets the user see the new check mark before the popup closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        // ---- Radio buttons for audio tracks ---- //
        audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioTrackEditor = audioTrackPrefs.edit();
                if (checkedId == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack",
                            String.valueOf(-1));
                    player.setAudioTrack(-1);
                } else {
                    audioTrackEditor.putString("currentAudioTrack",
                            String.valueOf(checkedId));
                    player.setAudioTrack(checkedId);
                }
                audioTrackEditor.apply();

                // Same delayed close as for subtitles, after the audio track is switched and
                // saved.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        // ---- Clicking anywhere on the RelativeLayout dismisses the popup ---- //
        rlSubtitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();
            }
        });

        // Opens the file chooser; a chosen file comes back through onFileSelection and is attached
        // as a subtitle.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileChooser();
            }
        });

        // ---- Make “outside‐taps” dismiss the popup just in case ---- //
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());

        // ---- Show the popup, centered horizontally ---- //
        subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    /**
     * Reads the current delay from the media player in microseconds, shows it in milliseconds and
     * saves the raw microsecond value as a string. Example: a delay of 150000 µs is stored as
     * "150000" and displayed as "150 ms". A type other than "audio" or "subtitle" sets both labels
     * to "0 ms" and leaves the player and preferences alone. Requires the popup's delay TextViews
     * to have been looked up, so it is only called once showTrackPopup has run.
     */
    private void updateDelayText(String type) {
        if (type.equals("audio")) {
            // Integer division by 1000 turns microseconds into milliseconds and truncates any
            // remainder.
            String currentDelay = "" + (player.mediaPlayer.getAudioDelay()) / 1000l;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            currentDelay += " ms";
            audioDelayText.setText(currentDelay);
        } else if (type.equals("subtitle")) {
            String currentDelay = "" + (player.mediaPlayer.getSpuDelay()) / 1000l;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            currentDelay += " ms";
            subtitleDelayText.setText(currentDelay);
        } else {
            String currentDelay = "" + "0 ms";
            subtitleDelayText.setText(currentDelay);
            audioDelayText.setText(currentDelay);
        }
    }

    /**
     * Schedule the controls to auto-hide after 7 seconds.
     */
    private void scheduleAutoHide() {
        // Posts onto hideHandler, the handler that cancelAutoHide clears. Callers cancel first, so
        // only one timer is pending; otherwise an older timer could hide the controls sooner than
        // 7 seconds after the latest input.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Cancel any pending auto-hide so the controls stay visible.
     */
    private void cancelAutoHide() {
        // Removes every callback and message on hideHandler; only hide timers are posted there, so
        // nothing else is lost.
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Hide play button, show pause button (stream is playing).
     */
    private void showPlayingState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hide pause button, show play button (stream is paused).
     */
    private void showPausedState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds shiftUs to the current audio delay and then refreshes and saves the label. No bounds
     * are applied: three minus presses from 0 give -150000 µs, shown as "-150 ms".
     */
    public void shiftAudioDelay(long shiftUs) {
        long cur = player.mediaPlayer.getAudioDelay();
        long next = cur + shiftUs;

        player.mediaPlayer.setAudioDelay(next);
        updateDelayText("audio");

    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    /**
     * Called by the file chooser that openFileChooser opened with this activity as the callback.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
        // Adds the chosen file as a subtitle slave of the current media; the true flag asks libVLC
        // to select it right away.
        player.mediaPlayer.addSlave(org.videolan.libvlc.Media.Slave.Type.Subtitle, android.net.Uri.fromFile(file), true);
    }

    /**
     * On API 23 and later a missing READ_EXTERNAL_STORAGE grant starts a runtime request with
     * request code 1 and returns false, so the caller does not open the chooser now; a later call
     * finds the grant. Older versions get the permission at install time, so the method returns
     * true.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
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
     * Shows the same three views that hideControls hides; callers test app_video_top_box alone to
     * know whether all of them are up.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Same as shiftAudioDelay for the subtitle (SPU) delay: adds the step in microseconds with no
     * limit, then refreshes and saves the subtitle delay label.
     */
    public void shiftSubtitleDelay(long shiftUs) {
        long cur = player.mediaPlayer.getSpuDelay();
        long next = cur + shiftUs;

        player.mediaPlayer.setSpuDelay(next);
        updateDelayText("subtitle");

    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens the chooser only once the permission check passes. It starts at the external storage
     * root, accepts any MIME type, and returns its result to this activity's FileCallback methods.
     */
    public void openFileChooser() {

        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(appContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(this);
        }
    }

    /**
     * Stretches the video surface to full size, hides the settings panel
     * and shows the controls with a fresh auto-hide timer.
     */
    public void startPlayback() {
        // Puts the player in immersive mode before the surface is resized to fill the frame.
        player.hideSystemUi();
        FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        videoSurface.setLayoutParams(svParams);
        settingsLayout.setVisibility(View.GONE);
        // aspectEnabled is passed through unchanged to the player's pause-on-ready setting.
        player.setPauseOnReady(aspectEnabled);

        // Cancel, show, schedule: the controls appear with a fresh 7 second timer, whatever was
        // pending before.
        cancelAutoHide();
        showControls();
        scheduleAutoHide();

        // Gives focus to whichever play/pause button is visible for the current state, so the
        // remote's center key acts on it right away.
        if (player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides visible controls; a second press, with them hidden,
        // leaves the activity with a fade.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onClick(View view) {
        // For most buttons the first press while the controls are hidden only reveals them; the
        // action runs only when the controls row is already visible. Either way the 7 second
        // auto-hide timer restarts.
        switch (view.getId()) {
            case R.id.exo_play: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Swaps the play button for pause and moves focus there, so the next center
                    // press pauses.
                    if (player.mediaPlayer != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPlayingState();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            }
            case R.id.exo_pause: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (player.mediaPlayer != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPausedState();
                        playButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            }
            case R.id.exo_rew: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();


                    // Seeking is accepted only while playing; when paused, the press only
                    // refreshes the controls.
                    if (player.mediaPlayer.isPlaying()) {
                        // Clearing both handlers on every press restarts the 1 second window, so
                        // quick presses add up into one seek. Example: two rew presses give -20000
                        // and the overlay shows "-20s".
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset) / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffset) / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The offset is turned into seconds and added to the seek bar
                                // progress, then divided by the seek bar maximum to give libVLC's
                                // 0..1 position. Example: progress 300, max 3600, offset -20000
                                // gives 280 and a position of about 0.078.
                                int newPosition = player.seekBar.getProgress() + (seekOffset / 1000);
                                // A target at or before zero is clamped to the very start.
                                if (newPosition > 0) {
                                    player.mediaPlayer.setPosition((float) newPosition / (float) player.seekBar.getMax());
                                } else {
                                    player.mediaPlayer.setPosition(0f);
                                }
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // The overlay stays up 3 seconds after the seek so the applied
                                // jump can be read, then hides; seekOffset is cleared again in
                                // case a press came in between.
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffset = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            }

            // The audio and subtitle buttons open the same popup, which holds both track lists.
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    showTrackPopup(appContext);
                    break;
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    break;
                }

            }


            case R.id.exo_ffwd: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();


                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Mirror of the rewind branch: each press adds 10000 ms, e.g. three quick
                        // presses show "+30s" and are applied 1 second after the last press.
                        seekOffset += 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset) / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffset) / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int newPosition = player.seekBar.getProgress() + (seekOffset / 1000);
                                // There is no upper clamp: a target beyond the seek bar maximum
                                // gives a position above 1.
                                if (newPosition > 0) {
                                    player.mediaPlayer.setPosition((float) newPosition / (float) player.seekBar.getMax());
                                } else {
                                    player.mediaPlayer.setPosition(0f);
                                }
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffset = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            }

            // Previous and next only reveal the controls and restart the hide timer; the channel
            // and D-pad up/down keys reach them through performClick.
            case R.id.exo_prev:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                break;
            case R.id.exo_next:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                break;
            // Shows or hides the app bar without touching the auto-hide timer, then gives it
            // focus.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // The aspect ratio is toggled only while playing; when paused, the press just
                    // refreshes the controls.
                    if (player.mediaPlayer.isPlaying()) {
                        player.toggleAspectRatio();
                    }
                } else {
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
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        appContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = appContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        formatPrefs = appContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingEditor = playingPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = formatPrefs.getString("allowedFormat", "");
        String baseUrl = loginPrefs.getString("serverUrl", "");
        String basePort = loginPrefs.getString("serverPort", "");
        // Missing integer extras read as 0, and missing string extras as null.
        openedStreamId = this.getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        this.getIntent().getStringExtra("STREAM_TYPE");
        String videoTitle = this.getIntent().getStringExtra("VIDEO_TITLE");
        String streamStart = getIntent().getStringExtra("STREAM_START_TIME");
        stopTime = getIntent().getStringExtra("STREAM_STOP_TIME");
        // The timeshift URL is built from the server host and port in loginPrefs, then the
        // username and password, then the STREAM_STOP_TIME and STREAM_START_TIME extras as path
        // segments, ending with a slash.
        streamUrl = "http://" + baseUrl + ":" + basePort + "/timeshift/" + username + "/" + password + "/" + stopTime + "/" + streamStart + "/";

        channelDatabase = new ChannelDatabase(this);
        apiClient = new ApiClient(appContext);
        uiHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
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
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = videoSurface.getHolder();
        // The player gets the surfaces, the status text view and the seek bar; the seek logic in
        // onClick later reads that seek bar back through player.seekBar.
        player = new VlcVideoPlayer(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();
        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormatPref = timeFormatPrefs.getString("timeFormat", "");
        // The pattern comes from preferences as is.
        timeFormat = new SimpleDateFormat(timeFormatPref);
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
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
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

        // Status line is the number and title joined by " - ", e.g. VIDEO_NUM 3 and title "News"
        // give "3 - News".
        player.showStatus(videoNum + " - " + videoTitle);

        // onStop overwrites currentSeekTime with the playback time in milliseconds; every new
        // launch first resets it to "0".
        seekPrefs = appContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player if onStop has not already done so.
        if (player != null) {
            player.releasePlayer();
        }
    }

    /**
     * Channel up/down keys step to the next/previous item.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Channel keys reveal the controls and click next/previous, which themselves only restart
        // the hide timer; returning true stops these keys from reaching the framework.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // False for long-press repeats, which the play/pause, stop and play keys treat
        // differently.
        boolean isFirstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            // D-pad up/down act like the channel keys, but on key up.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            // Left/right only restart the timer without showing the controls, so moving focus
            // across visible buttons keeps them open while hidden ones stay hidden.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelAutoHide();
                scheduleAutoHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelAutoHide();
                scheduleAutoHide();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center/enter toggles: hides visible controls, or shows them and focuses play or
                // pause to match the state.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Plays only on a first press while stopped; every other case pauses, so a held
                // key or a press during playback ends up paused.
                if (isFirstPress && !player.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                // The media keys reuse the ffwd/rew click path, including its batching.
                findViewById(R.id.exo_ffwd).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause act only on a first press and only when something is playing; a
                // stopped player ignores them.
                if (isFirstPress) {
                    if (player.mediaPlayer.isPlaying()) {
                        cancelAutoHide();
                        showControls();
                        scheduleAutoHide();
                        player.mediaPlayer.pause();
                        showPausedState();
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress) {
                    // Play acts only on a first press when not already playing.
                    if (!player.mediaPlayer.isPlaying()) {
                        cancelAutoHide();
                        showControls();
                        scheduleAutoHide();
                        player.mediaPlayer.play();
                        showPlayingState();
                        pauseButton.requestFocus();
                    }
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
    }

    @Override
    protected void onResume() {
        // Playback restarts from the URL on every resume, since onStop released the player. The
        // retry and seek flags are reset after the start call.
        super.onResume();
        if (player != null) {
            player.hideSystemUi();
            player.startPlayback(streamUrl, openedStreamId, allowedFormat, aspectEnabled, stopTime);
            player.seekPending = true;
            player.durationSet = false;
            player.retryAttempt = 0;
            player.resumeAfterError = false;
            // hideControls runs just before startPlayback shows them again, so the top box,
            // controls and seekbar row come up together with a new timer.
            hideControls();
            startPlayback();
        }
    }

    @Override
    protected void onStop() {
        // Saves the current media time in milliseconds and releases the player only when a media
        // player exists; the save must come before the release.
        if (player != null && player.mediaPlayer != null) {
            long stopPosition = player.mediaPlayer.getTime();
            seekPrefs = appContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(stopPosition));
            seekEditor.apply();
            player.releasePlayer();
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
     * Toggles only between GONE and VISIBLE; a view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Scales the view slightly (1.07x) when it gains focus and
     * restores 1.0x when focus leaves.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        /**
         * The view that is animated; it is the same view the listener is registered on.
         */
        private final View target;

        public FocusScaleListener(View target) {
            this.target = target;
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            // Logs the target's tag, then grows both axes to 1.07 on focus and returns them to 1.0
            // on focus loss.
            if (hasFocus) {
                Log.e("id is", target.getTag() + "");
                scaleX(1.07f);
                scaleY(1.07f);
            } else if (!hasFocus) {
                scaleX(1.0f);
                scaleY(1.0f);
            }
        }

        /**
         * Each call starts a new 150 ms animator from the current scale, so quick focus changes
         * pick up from wherever the last one stopped.
         */
        private void scaleX(float value) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target,
                    "scaleX", value);
            anim.setDuration(150);
            anim.start();
        }

        /**
         * Same as scaleX for the vertical axis; both are started together so the view scales
         * evenly.
         */
        private void scaleY(float value) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target,
                    "scaleY", value);
            anim.setDuration(150);
            anim.start();
        }
    }
}
