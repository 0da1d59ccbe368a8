/*
 * Runs a live TV screen that shows a channel list, a program guide panel and a libVLC video view,
 * which can switch between an embedded box and fullscreen. onCreate builds the category ring: All,
 * then Favourites, then the stored categories without the locked ones, with Uncategorized last.
 * onResume loads the current category into currentStreams, hands it to showStreamList for the
 * ListView, and restarts the last channel through playCurrentStream. Every channel change, whether
 * by tap, prev/next button, D-pad or typed number, calls VlcPlayerController.play, saves the
 * stream id and row in shared preferences, and posts delayed guide refreshes on playHandler and
 * epgHandler. The overlayVisible flag marks fullscreen mode and decides how keys and clicks
 * behave, and overlayHandler hides the on-screen controls 7 seconds after they were last shown. A
 * background ClockTask thread refreshes the date and time labels every half second until onDestroy
 * interrupts it.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.TeamCloud.CloudTvBox.R;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.torranex.elitetviptvbox.miscelleneious.common.AppState;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;
import com.torranex.elitetviptvbox.model.ChannelGroup;
import com.torranex.elitetviptvbox.model.ChannelItem;
import com.torranex.elitetviptvbox.model.ChannelSummary;
import com.torranex.elitetviptvbox.model.database.ApiClient;
import com.torranex.elitetviptvbox.model.database.CategoryItem;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.model.epg.EpgProgram;
import com.torranex.elitetviptvbox.view.activity.NewDashboardActivity;
import com.torranex.elitetviptvbox.view.activity.SettingsActivity;
import com.torranex.elitetviptvbox.view.adapter.ChannelAdapter;
import com.torranex.elitetviptvbox.view.player.VlcPlayerController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity itself is the click listener for every player button and category arrow, and it
 * receives the subtitle file picked in FileChooserDialog. Its SurfaceHolder.Callback and
 * navigation-listener methods below do nothing.
 */
public class NSTVLCPlayerSkyActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener,
        FileChooserDialog.FileCallback {
    /**
     * Static, so it is shared by all instances. onCreate reads the pattern stored under the key
     * timeFormat and builds timeFormatter from it; that formatter writes every guide time range on
     * this screen.
     */
    private static SharedPreferences timeFormatPrefs;
    ProgressBar progressBar;
    ProgressBar listLoader;
    public RelativeLayout middleLayout;
    public ListView channelList;
    /**
     * Full channel list that loadCategoryStreams fetches for category id 0, before channels in
     * locked categories are filtered out.
     */
    public ArrayList<ChannelItem> allStreams;
    public ArrayList<ChannelItem> favouriteStreams;
    ChannelDatabase streamRepository;
    ChannelAdapter channelAdapter;
    public String allowedFormat;
    public RelativeLayout categoriesLayout;
    public TextView categoriesView;
    RecyclerView recyclerView;
    ProgressBar loader;
    Toolbar toolbar;
    SearchView searchView;
    TextView noStreamText;
    TextView noRecordFoundText;
    AppBarLayout appBar;
    public Context context;
    LinearLayout noGuideLayout;
    Thread clockThread;
    LinearLayout epgLoaderLayout;
    public String currentEpgChannelId;
    /**
     * Stream id of the channel now playing. The click handlers compare the tapped row with it: a
     * different id starts playback, the same id opens fullscreen instead. playCurrentStream also
     * uses it to find which row to resume.
     */
    public int currentStreamId;
    TextView dateText;
    TextView timeText;
    TextView videoWidthText;
    TextView videoHeightText;
    TextView videoMarginRightText;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    /**
     * Runs the delayed play posted by the previous and next buttons. Each press empties it first,
     * so only the last pending switch survives.
     */
    Handler channelSwitchHandler;
    /**
     * Carries only the auto-hide task, so cancelHideOverlay can clear it with
     * removeCallbacksAndMessages(null) without touching any other timer.
     */
    Handler overlayHandler;
    /**
     * Posts loadEpgForChannel about 500 ms after a selection or channel change. Callers empty it
     * before posting, so a quick run of selections only fills the guide rows for the last one.
     */
    Handler epgHandler;
    /**
     * Posts showCurrentProgram 300 ms after a channel change, once showLoadingEpg has put loading
     * text in the now and next labels. It is emptied before each post for the same reason as
     * epgHandler.
     */
    Handler playHandler;
    /**
     * Holds the pending channel-number lookup. Every digit key clears it and posts a fresh one, so
     * the 3 second wait restarts with each digit.
     */
    Handler numberInputHandler;
    LinearLayout channelJumpingLayout;
    TextView channelJumpingText;
    /**
     * Channel number committed when digit entry times out. exitFullscreen parses it to reselect
     * that row when restoreByNumber is set.
     */
    String typedChannelNumber;
    RelativeLayout settingsLayout;
    RelativeLayout playerSkyLayout;
    LinearLayout hideLayout1;
    LinearLayout hideLayout4;
    RelativeLayout hideLayout5;
    RelativeLayout hideLayout6;
    RelativeLayout footerInfoLayout;
    RelativeLayout videoBoxLayout;
    TextView epg1DateText;
    TextView epg2DateText;
    TextView epg3DateText;
    TextView epg4DateText;
    TextView epg1ProgramText;
    TextView epg2ProgramText;
    TextView epg3ProgramText;
    TextView epg4ProgramText;
    LinearLayout epg1Layout;
    LinearLayout epg2Layout;
    LinearLayout epg3Layout;
    LinearLayout epg4Layout;
    public String streamUrlBase;
    private ArrayList<ChannelItem> categoryStreams;
    private ArrayList<ChannelItem> favouriteFiltered;
    private ArrayList<ChannelItem> spareStreamsC;
    private ArrayList<ChannelGroup> categories;
    private ArrayList<CategoryItem> lockedEntries;
    private ArrayList<ChannelSummary> filteredEntries;
    private ApiClient favouriteDb;
    private SharedPreferences.Editor playingEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private TextView overlayInfoText;
    Menu optionsMenu;
    MenuItem searchMenuItem;
    private SharedPreferences loginPrefs;
    private SharedPreferences epgShiftPrefs;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences playingPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormatter;
    private AppCompatImageView categoryBackButton;
    private AppCompatImageView categoryForwardButton;
    /**
     * Output buffer of filterCategories. That method returns this same list, so when locks exist
     * lockFilteredCategories and navCategories point at it. This is why onCreate's inserts of All
     * and Favourites at indexes 0 and 1 land in the navigated list.
     */
    private ArrayList<ChannelGroup> filteredCategories;
    private ArrayList<ChannelGroup> lockFilteredCategories;
    /**
     * Ordered category ring used by the arrows and the left/right keys. Index 0 is All (id 0) and
     * index 1 is Favourites (id -1); the stored categories follow, with Uncategorized (id -2) last
     * when it has channels.
     */
    private ArrayList<ChannelGroup> navCategories;
    private ArrayList<ChannelGroup> spareCategories;
    /**
     * Output buffer of filterStreams. It is only ever appended to, so the list loaders clear it
     * before a new load.
     */
    private ArrayList<ChannelItem> spareStreams;
    private ArrayList<ChannelItem> spareStreamsB;
    /**
     * The list the player steps through. Resume positions, currentIndex and the indexes used by
     * the previous and next buttons all refer to it. The loaders point it at allStreams,
     * spareStreams, favouriteStreams or categoryStreams rather than copy them, so clearing it at
     * the start of a load also empties whichever list it last aliased.
     */
    private ArrayList<ChannelItem> currentStreams;
    private ArrayList<ChannelItem> nameFilteredStreams;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    /**
     * Wraps the libVLC MediaPlayer. This class reaches into its mediaPlayer field directly for
     * play, pause, delays and subtitle slaves. It goes through the controller for play by stream
     * id, resume position, status text and system UI.
     */
    VlcPlayerController vlcPlayer;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView debugText;
    /**
     * Filled by ButterKnife.bind in onCreate. It is the toolbar row that enterFullscreen hides and
     * onBackPressed shows again.
     */
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    SeekBar seekBar;
    public EditText searchEditText;
    public ImageView channelLogo;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    public LinearLayout seekbarTimeLayout;
    boolean selectionLocked = false;
    /**
     * True while focus is taken to be on the channel list. Pressing up while the toolbar has focus
     * clears it, and left/right only switch categories while it is true. Pressing down sets it
     * again and first collapses the search if it was false.
     */
    boolean listFocused = true;
    /**
     * Set by collapseSearch when the search box still held text. The next onQueryTextChange, fired
     * by the collapse itself, is then swallowed once instead of refiltering the list.
     */
    boolean suppressSearchChange = false;
    /**
     * Records that showStreamList put up the empty-result label for an empty list. collapseSearch
     * then leaves that label visible.
     */
    boolean noResultsShown = false;
    public boolean autoHide = true;
    public long controlsTimeout = 2500L;
    public boolean ready = true;
    /**
     * Position in navCategories of the category on screen. The arrows wrap it from 0 to the last
     * index and back.
     */
    private int categoryIndex = 0;
    /**
     * Ids of categories whose lock status is 1. Channels, favourites and categories in them are
     * dropped from the lists shown and from channel-number jumps.
     */
    private ArrayList<String> lockedCategoryIds = new ArrayList<>();
    public boolean epgEmpty = true;
    /**
     * Despite its name, this is the fullscreen flag: enterFullscreen sets it and exitFullscreen
     * clears it. The key and back handlers branch on it, and it is passed to
     * VlcPlayerController.play and setPaused.
     */
    public boolean overlayVisible = false;
    /**
     * Set when the channel changes in fullscreen through prev, next or a typed number.
     * exitFullscreen then reloads the list, selects the channel now playing and clears the flag.
     */
    public boolean restoreSelection = false;
    /**
     * Tells exitFullscreen to find the row by typedChannelNumber rather than by the saved list
     * position.
     */
    public boolean restoreByNumber = false;
    public boolean showEpg = true;
    String currentCategoryId = "";
    String currentCategoryName = "";
    /**
     * Row in currentStreams of the playing channel, kept alongside the controller's resume
     * position.
     */
    private int currentIndex = 0;
    /**
     * Digits typed in fullscreen. The buffer is emptied when the 3 second lookup runs.
     */
    StringBuilder typedDigits = new StringBuilder();
    /**
     * Number of live channels with category id -2, read once in onCreate. The Uncategorized entry
     * is only added when it is above zero.
     */
    int uncategorizedCount = -1;
    /**
     * One-shot flag read by the list's item-selected listener. While it is true, the next
     * selection event is ignored and the flag is cleared.
     */
    private Boolean skipFocusSelect = false;

    // Keeps the categories whose id is not in the locked list.
    private ArrayList<ChannelGroup> filterCategories(ArrayList<ChannelGroup> categories, ArrayList<String> lockedIds) {
        // Appends to the field filteredCategories instead of a new list and returns that field, so
        // repeated calls keep adding to it. A category is kept only when its id matches no locked
        // id. For example, ids 5, 7 and 9 with 7 locked leave 5 and 9.
        for (ChannelGroup category : categories) {
            boolean hide = false;
            for (String lockedId : lockedIds) {
                if (category.getId().equals(lockedId)) {
                    hide = true;
                }
            }
            if (!hide) {
                filteredCategories.add(category);
            }
        }
        return filteredCategories;
    }

    // ===================== SUBTITLE / AUDIO TRACK POPUP =====================

    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context) {
        // Track lists are built only for media that is playing; otherwise the button does nothing.
        if (vlcPlayer == null || vlcPlayer.mediaPlayer == null || !vlcPlayer.mediaPlayer.isPlaying())
            return;

        final RadioGroup subtitleGroup = findViewById(R.id.subtitle_radio_group);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // The popup layout holds both radio groups, the no-track labels, the delay steppers and
        // the browse button. All of them are looked up from popupView below, not from the
        // activity.
        View popupView = inflater.inflate(R.layout.subtitle_layout, subtitleGroup);

        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(popupView);
        subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so remote keys move through the radio buttons inside the popup instead of the
        // screen behind it.
        subtitlePopup.setFocusable(true);

        // However the popup is closed, the controller's hideSystemUi is called.
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (vlcPlayer != null) vlcPlayer.hideSystemUi();
            }
        });

        RelativeLayout layout = popupView.findViewById(R.id.rl_subtitle_layout);
        final RadioGroup radioGroupSub = popupView.findViewById(R.id.subtitle_radio_group);
        final RadioGroup radioGroupAudio = popupView.findViewById(R.id.audio_radio_group);

        noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);

        audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
        audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);
        audioDelayText = popupView.findViewById(R.id.audio_delay_ms);

        subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);
        subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);

        browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

        boolean subtitleAvailable = false;
        boolean audioAvailable = false;

        // The last chosen track ids are stored as strings, with -1 for off. They are used only to
        // pre-check the matching button.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
        final String savedSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

        audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        final String savedAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        // spuTracks and audioTracks are static arrays on VlcPlayerController. Each track becomes a
        // radio button whose view id is the track id.
        if (vlcPlayer != null && VlcPlayerController.spuTracks != null && VlcPlayerController.spuTracks.length > 0) {
            subtitleAvailable = true;
            for (int i = 0; i < VlcPlayerController.spuTracks.length; i++) {
                RadioButton rb = new RadioButton(context);
                rb.setText(VlcPlayerController.spuTracks[i].name);
                // A view id of -1 is View.NO_ID, so the off track gets the fixed id 111111 here
                // instead. The group listener maps that id back to -1 before calling
                // setSubtitleTrack, and the audio loop does the same with 1111111.
                if (VlcPlayerController.spuTracks[i].id == -1) {
                    rb.setId(111111);
                } else {
                    rb.setId(VlcPlayerController.spuTracks[i].id);
                }
                rb.setTextSize(18);
                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setPadding(10, 10, 15, 10);
                rb.setOnFocusChangeListener(new FocusScaleListener(rb));

                // The comparison is textual. A saved "-1" still matches the off track, because the
                // track id is -1 even though its button id is 111111.
                if (savedSubtitleTrack != null && savedSubtitleTrack.equals(String.valueOf(VlcPlayerController.spuTracks[i].id))) {
                    rb.setChecked(true);
                }
                radioGroupSub.addView(rb);
            }
        }

        if (vlcPlayer != null && VlcPlayerController.audioTracks != null && VlcPlayerController.audioTracks.length > 0) {
            audioAvailable = true;
            for (int t = 0; t < VlcPlayerController.audioTracks.length; t++) {
                RadioButton rb = new RadioButton(context);
                rb.setText(VlcPlayerController.audioTracks[t].name);
                if (VlcPlayerController.audioTracks[t].id == -1) {
                    rb.setId(1111111);
                } else {
                    rb.setId(VlcPlayerController.audioTracks[t].id);
                }

                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setTextSize(18);
                rb.setPadding(10, 10, 15, 10);
                rb.setOnFocusChangeListener(new FocusScaleListener(rb));

                if (savedAudioTrack != null && savedAudioTrack.equals(String.valueOf(VlcPlayerController.audioTracks[t].id))) {
                    rb.setChecked(true);
                }
                radioGroupAudio.addView(rb);
            }
        }

        // When a track list is empty, its label says so and the radio group is left empty.
        if (!subtitleAvailable) {
            if (noSubtitleTrackText != null) noSubtitleTrackText.setVisibility(View.VISIBLE);
        } else {
            if (noSubtitleTrackText != null) noSubtitleTrackText.setVisibility(View.GONE);
        }
        if (!audioAvailable) {
            if (noAudioTrackText != null) noAudioTrackText.setVisibility(View.VISIBLE);
        } else {
            if (noAudioTrackText != null) noAudioTrackText.setVisibility(View.GONE);
        }

        // Fills both delay labels from the player. The same call also writes the current delays to
        // preferences.
        updateDelayLabel("audio");
        updateDelayLabel("subtitle");

        // libVLC delays are in microseconds, so each press moves the audio delay by 50000 µs,
        // shown as 50 ms. From 0, two plus presses give 100000 and the label reads 100 ms.
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustAudioDelay(50000);
            }
        });
        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustAudioDelay(-50000);
            }
        });
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSubtitleDelay(50000);
            }
        });
        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSubtitleDelay(-50000);
            }
        });

        // Saves the choice under currentSubtitleTrack and applies it to the player at once. The
        // popup then closes 500 ms later, leaving the checked button on screen for that time.
        radioGroupSub.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    vlcPlayer.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                    vlcPlayer.setSubtitleTrack(checkedId);
                }
                subtitleTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        // Same flow as the subtitle group, with 1111111 in place of the off track and the choice
        // saved under currentAudioTrack.
        radioGroupAudio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioTrackEditor = audioTrackPrefs.edit();
                if (checkedId == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    vlcPlayer.setAudioTrack(-1);
                } else {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                    vlcPlayer.setAudioTrack(checkedId);
                }
                audioTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        // A tap on the popup's background layout closes it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subtitlePopup.dismiss();
            }
        });

        // Opens the subtitle file picker; the chosen file arrives in onFileSelection.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFolderPicker();
            }
        });

        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        // Width and height are MATCH_PARENT, so the popup covers the whole window.
        subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    // ===================== EPG LIST =====================

    private void loadEpgForChannel(String epgChannelId) {
        // All four guide rows and the no-guide and loader panels start hidden. This way, rows from
        // the previous channel never remain when the new channel has fewer programs.
        epg1Layout.setVisibility(View.GONE);
        epg2Layout.setVisibility(View.GONE);
        epg3Layout.setVisibility(View.GONE);
        epg4Layout.setVisibility(View.GONE);
        noGuideLayout.setVisibility(View.GONE);
        epgLoaderLayout.setVisibility(View.GONE);

        // With no guide id or no repository nothing is filled, and the check at the end shows the
        // no-guide panel.
        if (epgChannelId != null && !epgChannelId.equals("") && streamRepository != null) {
            ArrayList<EpgProgram> epgArray = streamRepository.getEpgPrograms(epgChannelId);
            if (epgArray != null) {
                for (int i = 0; i < epgArray.size(); i++) {
                    String nowStart = epgArray.get(i).getStart();
                    String nowEnd = epgArray.get(i).getEnd();
                    String nowTitle = epgArray.get(i).getTitle();
                    Long start = DialogUtils.toEpochMillis(nowStart);
                    Long end = DialogUtils.toEpochMillis(nowEnd);

                    // Scans the programs in stored order and takes the first one
                    // DialogUtils.isAiringNow accepts. That program fills row 1, and up to three
                    // following entries fill rows 2 to 4.
                    if (DialogUtils.isAiringNow(start, end, context)) {
                        String time = timeFormatter.format(start) + " - " + timeFormatter.format(end);
                        epg1DateText.setText(time);
                        epg1ProgramText.setText(nowTitle);
                        epg1ProgramText.setSelected(true);
                        epg1Layout.setVisibility(View.VISIBLE);

                        // Rows 2 to 4 appear only when that many entries follow the current one.
                        // If the current program is second to last, only rows 1 and 2 show.
                        if (i + 1 < epgArray.size()) {
                            nowStart = epgArray.get(i + 1).getStart();
                            nowEnd = epgArray.get(i + 1).getEnd();
                            nowTitle = epgArray.get(i + 1).getTitle();
                            start = DialogUtils.toEpochMillis(nowStart);
                            end = DialogUtils.toEpochMillis(nowEnd);

                            time = timeFormatter.format(start) + " - " + timeFormatter.format(end);
                            epg2DateText.setText(time);
                            epg2ProgramText.setText(nowTitle);
                            epg2ProgramText.setSelected(true);
                            epg2Layout.setVisibility(View.VISIBLE);
                        }
                        if (i + 2 < epgArray.size()) {
                            nowStart = epgArray.get(i + 2).getStart();
                            nowEnd = epgArray.get(i + 2).getEnd();
                            nowTitle = epgArray.get(i + 2).getTitle();
                            start = DialogUtils.toEpochMillis(nowStart);
                            end = DialogUtils.toEpochMillis(nowEnd);

                            time = timeFormatter.format(start) + " - " + timeFormatter.format(end);
                            epg3DateText.setText(time);
                            epg3ProgramText.setText(nowTitle);
                            epg3ProgramText.setSelected(true);
                            epg3Layout.setVisibility(View.VISIBLE);
                        }
                        if (i + 3 < epgArray.size()) {
                            nowStart = epgArray.get(i + 3).getStart();
                            nowEnd = epgArray.get(i + 3).getEnd();
                            nowTitle = epgArray.get(i + 3).getTitle();
                            start = DialogUtils.toEpochMillis(nowStart);
                            end = DialogUtils.toEpochMillis(nowEnd);

                            time = timeFormatter.format(start) + " - " + timeFormatter.format(end);
                            epg4DateText.setText(time);
                            epg4ProgramText.setText(nowTitle);
                            epg4ProgramText.setSelected(true);
                            epg4Layout.setVisibility(View.VISIBLE);
                        }
                        // Only the first airing program is used; any later match is ignored.
                        break;
                    }
                }
            }
        }
        // A visible row 1 is the only sign that a current program was found.
        if (epg1Layout.getVisibility() != View.VISIBLE) {
            noGuideLayout.setVisibility(View.VISIBLE);
        }
    }

    // ===================== HELPERS =====================

    private void addFavourite(String categoryId, int streamId, String streamName) {
        // Does nothing until onCreate has set the context and the favourites database and a list
        // adapter exists.
        if (context == null || channelAdapter == null || favouriteDb == null) return;

        ChannelSummary data = new ChannelSummary();
        data.setCategoryId(categoryId);
        data.setStreamId(streamId);
        // The favourite is stored as a category id plus stream id with the type live.
        // findFavourites and removeFavourite look up the same pair.
        favouriteDb.addFavourite(data, "live");
        channelAdapter.notifyDataSetChanged();
        // The toast text is the channel name followed directly by the add_fav string.
        DialogUtils.showToast(context, streamName + getResources().getString(R.string.add_fav));
    }

    /**
     * Same id test as filterCategories, but applied to channels by their category id, stopping at
     * the first matching lock. Results go into the field spareStreams, so the caller must clear it
     * first or old entries stay in front.
     */
    private ArrayList<ChannelItem> filterStreams(ArrayList<ChannelItem> streams, ArrayList<String> lockedIds) {
        for (ChannelItem stream : streams) {
            boolean isLocked = false;
            for (String lockedId : lockedIds) {
                if (stream.getCategoryId().equals(lockedId)) {
                    isLocked = true;
                    break;
                }
            }
            if (!isLocked) {
                spareStreams.add(stream);
            }
        }
        return spareStreams;
    }

    /**
     * Reads the delay back from the player, saves the raw microseconds and shows milliseconds by
     * integer division. For example, 125000 becomes 125 ms and 999 becomes 0 ms. Any action other
     * than audio or subtitle only resets both labels to 0 ms and leaves the player alone.
     */
    private void updateDelayLabel(String action) {
        if (action.equals("audio")) {
            String newDelayText = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;

            // The saved value keeps full precision under currentAudioTrackDelay; only the label is
            // rounded.
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            newDelayText = newDelayText + " ms";
            audioDelayText.setText(newDelayText);

        } else if (action.equals("subtitle")) {
            String newDelayText = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;

            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            newDelayText = newDelayText + " ms";
            subtitleDelayText.setText(newDelayText);
        } else {
            String newDelayText = "" + "0 ms";
            subtitleDelayText.setText(newDelayText);
            audioDelayText.setText(newDelayText);
        }
    }

    /**
     * If the favourites list is on screen (currentStreams is the very same object as
     * favouriteStreams), it is reloaded so the removed channel disappears. In other categories
     * only the rows are redrawn.
     */
    private void removeFavourite(String categoryId, int streamId, String streamName) {
        if (context == null || channelAdapter == null || favouriteDb == null) return;

        favouriteDb.removeFavourite(streamId, categoryId, "live");
        if (currentStreams == favouriteStreams) loadFavouriteStreams(false);
        channelAdapter.notifyDataSetChanged();
        DialogUtils.showToast(context, streamName + getResources().getString(R.string.rem_fav));
    }

    /**
     * Called from onResume after a list load. It does nothing on an empty list; otherwise it
     * restarts the channel that currentStreamId names.
     */
    private void playCurrentStream(ArrayList<ChannelItem> streams) {
        if (streams == null || streams.size() <= 0) return;
        // The list reloaded may be another category than the one tapped in: play the channel that was playing
        currentIndex = 0;
        // Keeps the last match. If no row has that id, currentIndex stays 0 and the first channel
        // plays; on the first resume currentStreamId still holds its default 0, so normally the
        // first channel plays.
        for (int i = 0; i < streams.size(); i++) {
            if (Integer.parseInt(streams.get(i).getStreamId()) == currentStreamId) currentIndex = i;
        }

        // Number, name, id, guide id and logo are taken from the chosen row. getNum and
        // getStreamId must hold integer text or parseInt throws.
        int channelNum = Integer.parseInt(streams.get(currentIndex).getNum());
        String streamTitle = streams.get(currentIndex).getName();
        int streamId = Integer.parseInt(streams.get(currentIndex).getStreamId());
        final String streamEpgId = streams.get(currentIndex).getEpgChannelId();
        final String streamEpgLogo = streams.get(currentIndex).getStreamIcon();

        // previousChannel and nextChannel step from the controller's resume position, so it must
        // be the row index in currentStreams.
        vlcPlayer.setResumePosition(currentIndex);

        // The stream id and row index are persisted so exitFullscreen can reselect the row later.
        // The editors exist only after onCreate.
        if (playingEditor != null) {
            playingEditor.putString("currentlyPlayingVideo", String.valueOf(streams.get(currentIndex).getStreamId()));
            playingEditor.apply();
        }
        if (playingPositionEditor != null) {
            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentIndex));
            playingPositionEditor.apply();
        }

        currentStreamId = streamId;
        currentEpgChannelId = streamEpgId;

        vlcPlayer.showStatusText(channelNum + " - " + streamTitle);

        // Both branches amount to overlayVisible = vlcPlayer.isPaused(). enterFullscreen,
        // exitFullscreen and onStop hand the fullscreen flag to setPaused, and the value read back
        // here is then passed on to play.
        if (vlcPlayer.isPaused()) {
            overlayVisible = vlcPlayer.isPaused();
        } else {
            overlayVisible = false;
        }
        vlcPlayer.cancelTimers();

        vlcPlayer.play(streamUrlBase, streamId, allowedFormat, overlayVisible);
        vlcPlayer.retryCount = 0;
        vlcPlayer.retrying = false;

        // EPG
        playHandler.removeCallbacksAndMessages(null);
        // The now/next labels show loading text until showCurrentProgram runs 300 ms later. The
        // guide rows follow at 500 ms through epgHandler, with the loader panel visible until
        // loadEpgForChannel hides it.
        showLoadingEpg();
        playHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCurrentProgram(streamEpgId, streamEpgLogo);
            }
        }, 300);

        epgLoaderLayout.setVisibility(View.VISIBLE);

        epgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadEpgForChannel(currentEpgChannelId);
            }
        }, 500);

        // Focus returns to the list so the D-pad drives it. On resume the adapter is attached 1 s
        // later by the animated load, and that attach fires the selection event that
        // skipFocusSelect consumes.
        if (channelList != null) {
            channelList.requestFocus();
        }

        // The selection fired by setAdapter() must not reload the guide
        skipFocusSelect = true;

        // Leaves the controls hidden after a switch; they come back on the next click or key in
        // fullscreen.
        hideControls();
    }

    /**
     * Returns true as soon as any channel belongs to a locked category. A typed number that
     * matches channels in several categories is refused if even one of them is locked.
     */
    private boolean hasLockedStream(ArrayList<ChannelItem> streams, ArrayList<String> lockedIds) {
        for (ChannelItem stream : streams) {
            for (String lockedId : lockedIds) {
                if (stream.getCategoryId().equals(lockedId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a fresh list on each call, unlike filterStreams. It is used to drop favourites saved
     * under locked categories.
     */
    private ArrayList<ChannelSummary> filterEntries(ArrayList<ChannelSummary> entries, ArrayList<String> lockedIds) {
        filteredEntries = new ArrayList<>();
        for (ChannelSummary entry : entries) {
            boolean isLocked = false;
            for (String lockedId : lockedIds) {
                if (entry.getCategoryId().equals(lockedId)) {
                    isLocked = true;
                    break;
                }
            }
            if (!isLocked) {
                filteredEntries.add(entry);
            }
        }
        return filteredEntries;
    }

    /**
     * Lock rows come from the repository, and only status 1 counts as locked. Ids are appended to
     * lockedCategoryIds, and that same list is returned.
     */
    private ArrayList<String> loadLockedCategories() {
        lockedEntries = streamRepository.getCategoryLocks();
        if (lockedEntries != null) {
            for (CategoryItem entry : lockedEntries) {
                if (entry.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(entry.getCategoryId());
                }
            }
        }
        return lockedCategoryIds;
    }

    /**
     * Fallback shown when no current program qualifies: fixed texts, empty time labels and the bar
     * reset to 0.
     */
    private void showNoEpg() {
        progressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_program_found));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_program_found));
        nextProgramTimeText.setText("");
    }

    /**
     * Placeholder shown between a channel change and the delayed showCurrentProgram.
     */
    private void showLoadingEpg() {
        progressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_loading));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_loading));
        nextProgramTimeText.setText("");
    }

    // ===================== OVERLAY / ONSCREEN HELPERS =====================

    private void scheduleHideOverlay() {
        // Hides the controls 7 seconds after being posted. Callers run cancelHideOverlay first, so
        // each interaction restarts the 7 seconds instead of stacking several hide tasks.
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelHideOverlay() {
        overlayHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Steps the controller's resume position backwards through currentStreams with wrap-around:
     * with 5 channels, 0 goes to 4 and 3 goes to 2. Only the position moves; the caller plays the
     * channel.
     */
    private void previousChannel() {
        int i = vlcPlayer.getResumePosition();
        if (i == 0) {
            vlcPlayer.setResumePosition(currentStreams.size() - 1);
        } else {
            vlcPlayer.setResumePosition(i - 1);
        }
    }

    /**
     * Forward counterpart: with 5 channels, 4 wraps to 0. With an empty list no position equals
     * size-1 (-1), and the caller's bounds check then skips playback.
     */
    private void nextChannel() {
        int i = vlcPlayer.getResumePosition();
        if (i == currentStreams.size() - 1) {
            vlcPlayer.setResumePosition(0);
        } else {
            vlcPlayer.setResumePosition(i + 1);
        }
    }

    /**
     * Undoes enterFullscreen. It restores the click listener that enters fullscreen, shows the
     * side panels again and gives the video box its layout height of 0 back.
     */
    private void exitFullscreen() {
        if (AppState.playerReady) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }

        hideLayout1.setVisibility(View.VISIBLE);
        hideLayout4.setVisibility(View.VISIBLE);
        hideLayout5.setVisibility(View.VISIBLE);
        hideLayout6.setVisibility(View.VISIBLE);
        footerInfoLayout.setVisibility(View.VISIBLE);
        settingsLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = 0;
        videoBoxLayout.setLayoutParams(params);

        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        videoSurface.setLayoutParams(surfaceParams);
        // Clearing the flag is what the key handlers read as list mode; the controller is told
        // through setPaused.
        overlayVisible = false;
        vlcPlayer.setPaused(overlayVisible);

        // After a channel change in fullscreen, the list may show an old selection. All (0) and
        // Favourites (-1) are reloaded without animation; other categories are not reloaded here.
        if (restoreSelection) {
            if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("0")) {
                categoryIndex = 0;
                loadCategoryStreams(false);
            } else if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                categoryIndex = 1;
                loadFavouriteStreams(false);
            }
            // A typed channel is found by its number in the reloaded list. A number that fails to
            // parse, or is not in the list, selects row 0.
            if (restoreSelection && restoreByNumber && !typedChannelNumber.equals("")) {
                int index = 0;
                try {
                    index = indexOfChannel(currentStreams, Integer.parseInt(typedChannelNumber));
                } catch (NumberFormatException ignored) {
                }
                channelList.setSelection(index);
            } else {
                // Otherwise the row index saved by the last channel change is selected. An empty
                // preference leaves the selection as it was.
                playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
                String savedPosition = playingPositionPrefs.getString("currentlyPlayingVideoPosition", "");
                if (savedPosition != null && !savedPosition.equals("")) {
                    int j = Integer.parseInt(savedPosition);
                    channelList.setSelection(j);
                }
            }
            if (channelList != null) {
                channelList.requestFocus();
            }

            restoreByNumber = false;
            restoreSelection = false;
        } else {
            if (channelList != null) {
                channelList.requestFocus();
            }
        }

        hideSeekbar();
    }

    private void collapseSearch() {
        // Records whether collapsing will fire a text change with pending text, so
        // onQueryTextChange can skip that one refilter.
        this.suppressSearchChange = searchView != null && searchView.getQuery().length() > 0;
        toolbar.collapseActionView();
        // A no-result label put up by showStreamList for an empty list stays; in other cases the
        // label is hidden.
        if (noRecordFoundText != null && !noResultsShown) {
            noRecordFoundText.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by channel number, not stream id. It returns 0 when nothing matches, so a miss
     * lands on the first row. For example, numbers 3, 7, 12 with 7 give 1, and with 8 give 0.
     */
    public int indexOfChannel(ArrayList<ChannelItem> out, int channelNumber) {
        for (int i = 0; i < out.size(); i++) {
            if (Integer.parseInt(out.get(i).getNum()) == channelNumber) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Adds delta microseconds to the current libVLC audio delay, then refreshes and saves the
     * label. No upper or lower limit is applied.
     */
    public void adjustAudioDelay(long delta) {
        long currentDelay = vlcPlayer.mediaPlayer.getAudioDelay();
        currentDelay = currentDelay + delta;
        vlcPlayer.mediaPlayer.setAudioDelay(currentDelay);
        updateDelayLabel("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    /**
     * The dialog reports the chosen file in the parameter named folder. It is added to the running
     * media as a subtitle slave, and true asks libVLC to select it at once.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File folder) {
        dialog.getTag();
        vlcPlayer.mediaPlayer.addSlave(org.videolan.libvlc.Media.Slave.Type.Subtitle, android.net.Uri.fromFile(folder), true);
    }

    /**
     * Loads the All list (category 0, type live), filtered into spareStreams when locks exist.
     * With withAnims true, the list loader spins and the adapter is attached after 1 s; otherwise
     * at once. currentStreams is set before that delay, so callers can read it immediately.
     */
    public void loadCategoryStreams(Boolean withAnims) {
        // Both lists are cleared only when both exist. Because currentStreams may be a list that
        // another load returned, this also empties that list.
        if (currentStreams != null && spareStreams != null) {
            currentStreams.clear();
            spareStreams.clear();
        }

        // The lock count decides whether filtering is needed. The ids themselves were loaded into
        // lockedCategoryIds in onCreate.
        int lockedCategoriesExists = streamRepository.countLockedCategories();

        allStreams = streamRepository.getChannelsByCategory("0", "live");
        if (lockedCategoriesExists > 0 && allStreams != null) {
            if (lockedCategoryIds != null)
                spareStreamsB = filterStreams(allStreams, lockedCategoryIds);
            currentStreams = spareStreamsB;
        } else {
            currentStreams = allStreams;
        }

        if (currentStreams != null) {
            categoriesView.setText(getResources().getString(R.string.all));
            if (withAnims) {
                if (listLoader != null) {
                    listLoader.setVisibility(View.VISIBLE);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showStreamList(currentStreams);
                        if (listLoader != null) {
                            listLoader.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
            } else {
                showStreamList(currentStreams);
            }
        }
    }

    /**
     * Fills the now/next header for the given guide id and logo. epgEmpty starts true, and only a
     * current program with a title and a nonzero bar value clears it; every other outcome ends in
     * showNoEpg.
     */
    public void showCurrentProgram(String streamEpgId, String streamEpgLogo) {
        epgEmpty = true;
        if (streamRepository != null && epgShiftPrefs != null) {
            epgShiftPrefs.getString("selectedEPGShift", "");
            if (streamEpgId != null && !streamEpgId.equals("")) {
                ArrayList<EpgProgram> epgArray = streamRepository.getEpgPrograms(streamEpgId);
                if (epgArray != null) {
                    for (int i = 0; i < epgArray.size(); i++) {
                        String nowStart = epgArray.get(i).getStart();
                        String nowEnd = epgArray.get(i).getEnd();
                        String nowTitle = epgArray.get(i).getTitle();
                        Long start = DialogUtils.toEpochMillis(nowStart);
                        Long end = DialogUtils.toEpochMillis(nowEnd);

                        // Entries that isAiringNow rejects are skipped. For a current entry,
                        // progressPercent returning 0 also skips it, and the scan moves on to the
                        // next entry.
                        if (DialogUtils.isAiringNow(start, end, this)) {
                            int elapsed = DialogUtils.progressPercent(start, end, this);
                            if (elapsed != 0) {
                                // The bar shows the complement of progressPercent: a return of 30
                                // sets it to 70. A return of exactly 100 gives 0, which, like an
                                // empty title, ends the scan with no guide shown.
                                int progress = 100 - elapsed;
                                if (progress != 0 && nowTitle != null && !nowTitle.equals("")) {
                                    epgEmpty = false;
                                    progressBar.setProgress(progress);
                                    currentProgramText.setText(context.getResources().getString(R.string.now) + nowTitle);
                                    String time = timeFormatter.format(start) + " - " + timeFormatter.format(end);
                                    currentTimeText.setText(time);
                                    // The logo is loaded only when a program was found. Without a
                                    // logo URL the placeholder is set directly, and that call is
                                    // limited to Lollipop and later, whose getDrawable takes a
                                    // theme.
                                    if (streamEpgLogo != null && !streamEpgLogo.equals("")) {
                                        Picasso.with(context).load(streamEpgLogo).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                        }
                                    }

                                    // The next label is filled only when another entry follows.
                                    // Otherwise it keeps its previous text, such as the loading
                                    // text set before this call.
                                    if (i + 1 < epgArray.size()) {
                                        nowStart = epgArray.get(i + 1).getStart();
                                        nowEnd = epgArray.get(i + 1).getEnd();
                                        nowTitle = epgArray.get(i + 1).getTitle();
                                        start = DialogUtils.toEpochMillis(nowStart);
                                        end = DialogUtils.toEpochMillis(nowEnd);

                                        time = timeFormatter.format(start) + " - " + timeFormatter.format(end);
                                        nextProgramTimeText.setText(time);
                                        nextProgramText.setText(context.getResources().getString(R.string.next) + nowTitle);
                                    }
                                    break;
                                }
                                // Reached when the current program has a zero bar value or no
                                // title.
                                epgEmpty = true;
                                break;
                            }
                        }
                    }
                } else {
                    epgEmpty = true;
                }
            } else {
                epgEmpty = true;
            }
        }
        if (epgEmpty) {
            showNoEpg();
        }
    }

    /**
     * Attaches a fresh ChannelAdapter for the given list and rewires the list listeners on every
     * call. A null list instead attaches an empty adapter over a new favouriteStreams.
     */
    @SuppressLint("NewApi")
    public void showStreamList(ArrayList<ChannelItem> streams) {
        if (streams != null) {
            noResultsShown = false;
            noRecordFoundText.setVisibility(View.GONE);

            // For an empty list the no-result label is shown and takes focus.
            if (streams.size() == 0 && noRecordFoundText != null) {
                noResultsShown = true;
                noRecordFoundText.setFocusable(true);
                noRecordFoundText.requestFocus();
                noRecordFoundText.setVisibility(View.VISIBLE);
            }

            // The listeners below read rows from channelAdapter.getItems() when it is non-null.
            // They fall back to currentStreams only when it returns null.
            channelAdapter = new ChannelAdapter(this, streams);
            channelAdapter.setEmptyView(noRecordFoundText);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
                channelList.requestFocus();
                // Selecting a row with the D-pad only previews that channel's guide in the four
                // rows, 500 ms later; it does not change the channel.
                channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ArrayList<ChannelItem> filteredItems = channelAdapter.getItems();

                        if (skipFocusSelect) {
                            skipFocusSelect = false;
                            return;
                        }

                        if (filteredItems != null) {
                            final String streamEpgId = filteredItems.get(position).getEpgChannelId();
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpgForChannel(streamEpgId);
                                }
                            }, 500);
                        } else {
                            final String streamEpgId = currentStreams.get(position).getEpgChannelId();
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpgForChannel(streamEpgId);
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // A click on a different channel plays it in the embedded box; a click on the
                // channel already playing enters fullscreen.
                channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // enterFullscreen acts only while AppState.playerReady is true, and a list
                        // click sets it.
                        AppState.playerReady = true;
                        ArrayList<ChannelItem> filteredItems = channelAdapter.getItems();
                        if (filteredItems != null) {
                            final int streamNum = Integer.parseInt(filteredItems.get(position).getNum());
                            final String streamEpgId = filteredItems.get(position).getEpgChannelId();
                            final String streamEpgLogo = filteredItems.get(position).getStreamIcon();

                            // The row position in the adapter's list can differ from the position
                            // in currentStreams, so the channel number is looked up again there.
                            // That index becomes the resume position that prev/next step from.
                            final int channelIndex = indexOfChannel(currentStreams, streamNum);
                            if (currentStreamId != Integer.parseInt(filteredItems.get(position).getStreamId())) {
                                vlcPlayer.setResumePosition(channelIndex);

                                vlcPlayer.showStatusText(
                                        filteredItems.get(position).getNum() + " - " + filteredItems.get(position).getName()
                                );

                                currentStreamId = Integer.parseInt(filteredItems.get(position).getStreamId());
                                // Category id and name follow the clicked channel, so a later
                                // loadCurrentCategory uses that channel's category.
                                currentCategoryId = filteredItems.get(position).getCategoryId();
                                currentCategoryName = filteredItems.get(position).getCategoryName();

                                playHandler.removeCallbacksAndMessages(null);
                                showLoadingEpg();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCurrentProgram(streamEpgId, streamEpgLogo);
                                    }
                                }, 300);

                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(streamEpgId);
                                    }
                                }, 500);

                                currentIndex = channelIndex;

                                vlcPlayer.cancelTimers();
                                vlcPlayer.play(
                                        streamUrlBase,
                                        Integer.parseInt(filteredItems.get(position).getStreamId()),
                                        allowedFormat,
                                        overlayVisible
                                );

                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;

                                hideSeekbar();

                                if (playingEditor != null) {
                                    playingEditor.putString(
                                            "currentlyPlayingVideo",
                                            String.valueOf(filteredItems.get(position).getStreamId())
                                    );
                                    playingEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString(
                                            "currentlyPlayingVideoPosition",
                                            String.valueOf(position)
                                    );
                                    playingPositionEditor.apply();
                                }

                                // Redraws the rows now that currentStreamId has changed.
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        } else {
                            Integer.parseInt(currentStreams.get(position).getNum());
                            final String streamEpgId = currentStreams.get(position).getEpgChannelId();
                            final String streamEpgLogo = currentStreams.get(position).getStreamIcon();

                            // Without an adapter list, the position is used directly as the index
                            // in currentStreams and as the resume position.
                            if (currentStreamId != Integer.parseInt(currentStreams.get(position).getStreamId())) {

                                vlcPlayer.setResumePosition(position);

                                vlcPlayer.showStatusText(
                                        currentStreams.get(position).getNum() + " - " + currentStreams.get(position).getName()
                                );

                                currentStreamId = Integer.parseInt(currentStreams.get(position).getStreamId());

                                currentCategoryId = currentStreams.get(position).getCategoryId();
                                currentCategoryName = currentStreams.get(position).getCategoryName();

                                currentIndex = position;

                                vlcPlayer.cancelTimers();
                                vlcPlayer.play(
                                        streamUrlBase,
                                        Integer.parseInt(currentStreams.get(position).getStreamId()),
                                        allowedFormat,
                                        overlayVisible
                                );

                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;

                                playHandler.removeCallbacksAndMessages(null);
                                showLoadingEpg();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCurrentProgram(streamEpgId, streamEpgLogo);
                                    }
                                }, 300);

                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(streamEpgId);
                                    }
                                }, 500);

                                hideSeekbar();

                                if (playingEditor != null) {
                                    playingEditor.putString(
                                            "currentlyPlayingVideo",
                                            String.valueOf(currentStreams.get(position).getStreamId())
                                    );
                                    playingEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString(
                                            "currentlyPlayingVideoPosition",
                                            String.valueOf(position)
                                    );
                                    playingPositionEditor.apply();
                                }

                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        }
                    }
                });
                // A long press opens a menu to add or remove a favourite, or to hand the channel
                // to an external player.
                channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        ArrayList<ChannelItem> filteredItems = channelAdapter.getItems();
                        final String categoryId;
                        final int streamId;
                        final String streamTitle;

                        if (filteredItems != null) {
                            categoryId = filteredItems.get(position).getCategoryId();
                            streamId = Integer.parseInt(filteredItems.get(position).getStreamId());
                            streamTitle = filteredItems.get(position).getName();
                        } else {
                            categoryId = currentStreams.get(position).getCategoryId();
                            streamId = Integer.parseInt(currentStreams.get(position).getStreamId());
                            streamTitle = currentStreams.get(position).getName();
                        }
                        PopupMenu popup = new PopupMenu(NSTVLCPlayerSkyActivity.this, view);
                        popup.getMenuInflater().inflate(R.menu.menu_players_selection_with_fav, popup.getMenu());
                        ArrayList<ChannelSummary> favData = favouriteDb.findFavourites(streamId, categoryId, "live");
                        // Menu items are shown by position: item 3 when the pair is already a
                        // favourite, item 2 otherwise. The menu resource order therefore decides
                        // which action appears.
                        if (favData != null && favData.size() > 0) {
                            popup.getMenu().getItem(3).setVisible(true);
                        } else {
                            popup.getMenu().getItem(2).setVisible(true);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.nav_add_to_fav:
                                        addFavourite(categoryId, streamId, streamTitle);
                                        break;
                                    // Before an external player is launched, the libVLC player is
                                    // released and the list detached. The chosen row and id are
                                    // kept, so playCurrentStream restarts that channel when this
                                    // screen resumes.
                                    case R.id.nav_play_with_mx:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.release();
                                        }
                                        channelList.setAdapter(null);
                                        currentIndex = position;
                                        currentStreamId = streamId;
                                        DialogUtils.launchPlayer(context, context.getResources().getString(R.string.mx_player), streamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_play_with_vlc:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.release();
                                        }
                                        channelList.setAdapter(null);
                                        currentIndex = position;
                                        currentStreamId = streamId;
                                        DialogUtils.launchPlayer(context, context.getResources().getString(R.string.vlc_player), streamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_remove_from_fav:
                                        removeFavourite(categoryId, streamId, streamTitle);
                                        break;
                                    default:
                                        break;
                                }
                                // Returning false leaves the menu click unconsumed; the switch has
                                // already acted.
                                return false;
                            }
                        });
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (vlcPlayer != null) {
                                    vlcPlayer.hideSystemUi();
                                }
                            }
                        });

                        popup.show();

                        // Returning true consumes the long press, so no item click follows it.
                        return true;
                    }
                });
                // Typing in the separate search field filters the adapter on every change.
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (channelAdapter != null) {
                            channelAdapter.getFilter().filter(s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        } else {
            favouriteStreams = new ArrayList<>();
            channelAdapter = new ChannelAdapter(this, favouriteStreams);

            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
            }
        }
    }

    /**
     * Before Android 6 the permission is granted at install, so the method returns true. From 6 on
     * it checks at runtime and, when the permission is missing, requests it with request code 1
     * and returns false.
     */
    public boolean checkStoragePermission() {
        boolean checkResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                checkResult = true;
                Log.v("TAG", "Permission is granted");
            } else {
                checkResult = false;
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            checkResult = true;
            Log.v("TAG", "Permission is granted");
        }
        return checkResult;
    }

    /**
     * Replaces the video with the no-channel message and hides the controls and the guide loader.
     */
    public void showNoChannelFound() {
        AppState.playerReady = true;
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
        epgLoaderLayout.setVisibility(View.GONE);
    }

    /**
     * Same as adjustAudioDelay, but for the subtitle (SPU) delay in microseconds.
     */
    public void adjustSubtitleDelay(long delta) {
        long currentDelay = vlcPlayer.mediaPlayer.getSpuDelay();
        currentDelay = currentDelay + delta;
        vlcPlayer.mediaPlayer.setSpuDelay(currentDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * Switches the list to favourites. favouriteStreams is reset to an empty list before
     * loadFavouritesList, so if no favourite resolves, an empty list is shown rather than a stale
     * one.
     */
    public void loadFavouriteStreams(Boolean withAnims) {
        if (currentStreams != null && spareStreams != null) {
            currentStreams.clear();
            spareStreams.clear();
        }

        favouriteStreams = new ArrayList<>();
        loadFavouritesList();
        if (categoriesView != null) {
            categoriesView.setText(getResources().getString(R.string.favourites));
            categoriesView.setSelected(true);
        }
        currentStreams = favouriteStreams;
        if (withAnims) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStreamList(currentStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            showStreamList(currentStreams);
        }
    }

    /**
     * Called from ClockTask's background thread, so the label updates are sent to the UI thread.
     * Any exception is swallowed and the labels keep their last text.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String currentTimestamp = Calendar.getInstance().getTime().toString();
                    String currentTime = DialogUtils.currentTime(context);
                    String currentDate = DialogUtils.formatDate(currentTimestamp);
                    if (timeText != null) {
                        timeText.setText(currentTime);
                    }
                    if (dateText != null) {
                        dateText.setText(currentDate);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Loads the channels of currentCategoryId. Unlike loadCategoryStreams, no lock filter is
     * applied; when locks exist, navCategories already leaves locked categories out.
     */
    public void loadCurrentCategory(Boolean withAnims) {
        if (currentStreams != null && spareStreams != null) {
            currentStreams.clear();
            spareStreams.clear();
        }
        // Without a repository, categoryStreams keeps its previous contents.
        if (streamRepository != null) {
            categoryStreams = streamRepository.getChannelsByCategory(currentCategoryId, "live");
        }
        if (categoriesView != null) {
            categoriesView.setText(currentCategoryName);
            categoriesView.setSelected(true);
        }
        currentStreams = categoryStreams;
        if (withAnims) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStreamList(currentStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            showStreamList(currentStreams);
        }
    }

    /**
     * Moves one step back in the category ring, wrapping from All to the last entry. Index 0
     * reloads All only when a different category is showing; any entry whose id is -1 loads
     * favourites.
     */
    public void selectPreviousCategory() {
        collapseSearch();

        if (categoryIndex != 0) {
            categoryIndex = categoryIndex - 1;
        } else {
            categoryIndex = navCategories.size() - 1;
        }

        if (categoryIndex == 0 && currentStreams != null) {
            if (!currentCategoryId.equals("0")) {
                currentCategoryId = "0";
                currentCategoryName = getResources().getString(R.string.all);
                loadCategoryStreams(false);
            }
        } else {
            if (navCategories != null && navCategories.size() > 0 && categoryIndex < navCategories.size()) {
                String categoryId = navCategories.get(categoryIndex).getId();
                String categoryName = navCategories.get(categoryIndex).getName();

                currentCategoryId = categoryId;
                currentCategoryName = categoryName;
                if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                    loadFavouriteStreams(false);
                } else {
                    loadCurrentCategory(false);
                }
            }
        }
    }

    /**
     * The Menu key goes straight to onKeyDown or onKeyUp, bypassing super.dispatchKeyEvent.
     * onKeyUp then triggers the menu item with id empty.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return isDown ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Forward step, wrapping from the last entry to All. Unlike selectPreviousCategory, landing on
     * index 0 always reloads All.
     */
    public void selectNextCategory() {
        collapseSearch();
        if (categoryIndex != navCategories.size() - 1) {
            categoryIndex = categoryIndex + 1;
        } else {
            categoryIndex = 0;
        }

        if (categoryIndex == 0 && currentStreams != null) {
            currentCategoryId = "0";
            currentCategoryName = getResources().getString(R.string.all);
            loadCategoryStreams(false);
        } else {
            if (navCategories != null && navCategories.size() > 0 && categoryIndex < navCategories.size()) {
                String categoryId = navCategories.get(categoryIndex).getId();
                String categoryName = navCategories.get(categoryIndex).getName();

                currentCategoryId = categoryId;
                currentCategoryName = categoryName;
                if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                    loadFavouriteStreams(false);
                } else {
                    loadCurrentCategory(false);
                }
            }
        }
    }

    /**
     * Rebuilds favouriteStreams from the saved favourite rows. Rows in locked categories are
     * dropped, each remaining row is resolved to its channel by category and stream id, and rows
     * whose channel no longer exists are skipped.
     */
    public void loadFavouritesList() {
        if (favouriteDb != null) {
            ArrayList<ChannelSummary> favouriteData = favouriteDb.getFavourites("live");
            ArrayList<ChannelItem> streams = new ArrayList<>();
            ChannelItem currentStream;
            ArrayList<ChannelSummary> savedFavourites;

            // Reads the lock ids from the repository again before filtering.
            if (lockedCategoryIds != null) {
                lockedCategoryIds = loadLockedCategories();
            }

            if (lockedCategoryIds != null && lockedCategoryIds.size() > 0 && favouriteData != null && favouriteData.size() > 0) {
                savedFavourites = filterEntries(favouriteData, lockedCategoryIds);
            } else {
                savedFavourites = favouriteData;
            }

            for (ChannelSummary data : savedFavourites) {
                ChannelDatabase db = new ChannelDatabase(context);
                currentStream = db.findChannel(data.getCategoryId(), String.valueOf(data.getStreamId()));
                if (currentStream != null) {
                    streams.add(currentStream);
                }
            }
            // favouriteStreams is replaced only when at least one channel was found; otherwise it
            // keeps what the caller set.
            if (streams != null && streams.size() != 0) {
                favouriteStreams = streams;
            }
        }
    }

    /**
     * The top bar, control row and seek/time row are shown and hidden together; hideSeekbar hides
     * only the seek/time row.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideSeekbar() {
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
        // In fullscreen the top bar stays up when the seek row goes away.
        if (overlayVisible) {
            findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        }
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens on external storage showing all file types, but only when storage permission is
     * already held. Otherwise checkStoragePermission raises the request and this call returns
     * without opening the picker.
     */
    public void openFolderPicker() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(NSTVLCPlayerSkyActivity.this);
        }
    }

    /**
     * Does nothing until AppState.playerReady is set. It hides the toolbar, side panels, footer
     * and settings, stretches the video box to fill the screen, and shows the controls with the 7
     * second auto-hide.
     */
    public void enterFullscreen() {
        if (AppState.playerReady) {
            if (rlToolbar != null) {
                rlToolbar.setVisibility(View.GONE);
            }
            vlcPlayer.hideSystemUi();
            // While fullscreen, a click on the video box no longer calls enterFullscreen;
            // exitFullscreen puts the listener back.
            findViewById(R.id.app_video_box).setOnClickListener(null);

            hideLayout1.setVisibility(View.GONE);
            hideLayout4.setVisibility(View.GONE);
            hideLayout5.setVisibility(View.GONE);
            hideLayout6.setVisibility(View.GONE);
            footerInfoLayout.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoBoxLayout.setLayoutParams(params);

            FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            videoSurface.setLayoutParams(surfaceParams);

            settingsLayout.setVisibility(View.GONE);

            // From here on, digits, the D-pad and the channel keys act on the player rather than
            // on the list.
            overlayVisible = true;
            vlcPlayer.setPaused(overlayVisible);

            cancelHideOverlay();
            showControls();
            scheduleHideOverlay();

            // Focus goes to pause while media is playing, and to play otherwise.
            if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                pauseButton.requestFocus();
            } else {
                playButton.requestFocus();
            }
        }
    }

    /**
     * In fullscreen, back first hides the controls if they are up, and the next back leaves
     * fullscreen. Only in list mode does it close the activity, with the fade animation.
     */
    @Override
    public void onBackPressed() {
        if (overlayVisible) {
            if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                hideControls();
                return;
            }

            if (rlToolbar != null) {
                rlToolbar.setVisibility(View.VISIBLE);
            }

            exitFullscreen();
            hideControls();
            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the embedded video enters fullscreen.
            case R.id.app_video_box:
                enterFullscreen();
                break;
            case R.id.btn_category_back:
                selectPreviousCategory();
                break;
            case R.id.btn_category_fwd:
                selectNextCategory();
                break;
            // All player buttons follow one rule. When the controls are hidden, the first press
            // only shows them and restarts the 7 second timer; a button acts only while the
            // controls are visible.
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();

                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();

                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();

                    // Stepping needs a media player. The status label updates at once, while
                    // playback waits for the delayed runnable.
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        previousChannel();
                        restoreSelection = true;
                        // index is the new resume position after previousChannel. The bounds check
                        // skips everything for an empty list, where no position is valid.
                        final int index = vlcPlayer.getResumePosition();
                        if (currentStreams != null && index <= currentStreams.size() - 1) {
                            String streamTitle = currentStreams.get(index).getName();
                            String streamNum = currentStreams.get(index).getNum();

                            vlcPlayer.showStatusText(streamNum + " - " + streamTitle);
                            vlcPlayer.cancelTimers();

                            // Playback starts after a short delay so fast zapping only opens the last channel
                            channelSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.play(
                                            streamUrlBase,
                                            Integer.parseInt(currentStreams.get(index).getStreamId()),
                                            allowedFormat,
                                            overlayVisible
                                    );
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                            // The guide header and rows refresh at 300 ms and 500 ms, before the
                            // stream itself starts at 1.5 s.
                            playHandler.removeCallbacksAndMessages(null);
                            showLoadingEpg();
                            playHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCurrentProgram(
                                            currentStreams.get(index).getEpgChannelId(),
                                            currentStreams.get(index).getStreamIcon()
                                    );
                                }
                            }, 300);

                            epgHandler.removeCallbacksAndMessages(null);
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpgForChannel(currentStreams.get(index).getEpgChannelId());
                                }
                            }, 500);

                            // currentStreamId and the saved id and position move to the new
                            // channel before its delayed play runs.
                            currentStreamId = Integer.parseInt(currentStreams.get(index).getStreamId());

                            if (playingEditor != null) {
                                playingEditor.putString(
                                        "currentlyPlayingVideo",
                                        String.valueOf(currentStreams.get(index).getStreamId())
                                );
                                playingEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString(
                                        "currentlyPlayingVideoPosition",
                                        String.valueOf(index)
                                );
                                playingPositionEditor.apply();
                            }

                            channelAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // Mirror of exo_prev, stepping forward with nextChannel. Setting restoreSelection
            // makes exitFullscreen reselect the new channel in the list.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();

                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        restoreSelection = true;
                        nextChannel();
                        final int index = vlcPlayer.getResumePosition();
                        if (currentStreams != null && index <= currentStreams.size() - 1) {
                            String streamTitle = currentStreams.get(index).getName();
                            String streamNum = currentStreams.get(index).getNum();

                            vlcPlayer.showStatusText(streamNum + " - " + streamTitle);
                            vlcPlayer.cancelTimers();

                            channelSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.play(
                                            streamUrlBase,
                                            Integer.parseInt(currentStreams.get(index).getStreamId()),
                                            allowedFormat,
                                            overlayVisible
                                    );
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                            playHandler.removeCallbacksAndMessages(null);
                            showLoadingEpg();
                            playHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCurrentProgram(
                                            currentStreams.get(index).getEpgChannelId(),
                                            currentStreams.get(index).getStreamIcon()
                                    );
                                }
                            }, 300);

                            epgHandler.removeCallbacksAndMessages(null);
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpgForChannel(currentStreams.get(index).getEpgChannelId());
                                }
                            }, 500);

                            currentStreamId = Integer.parseInt(currentStreams.get(index).getStreamId());

                            if (playingEditor != null) {
                                playingEditor.putString(
                                        "currentlyPlayingVideo",
                                        String.valueOf(currentStreams.get(index).getStreamId())
                                );
                                playingEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString(
                                        "currentlyPlayingVideoPosition",
                                        String.valueOf(index)
                                );
                                playingPositionEditor.apply();
                            }

                            channelAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // The audio and subtitle buttons open the same popup, which lists both kinds of track.
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    showTrackPopup(this.context);
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // The aspect ratio changes only while media is playing.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();

                    if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.toggleAspectRatio();
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // Shows or hides the app bar and gives it focus.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flips between GONE and VISIBLE; a view that is INVISIBLE is left unchanged.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcplayer_sky);
        // ButterKnife fills rlToolbar; every other view is looked up by hand below.
        ButterKnife.bind(this);

        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // epgShiftPrefs opens the same loginPrefs file a second time.
        epgShiftPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingEditor = playingPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();

        final String username = loginPrefs.getString("username", "");
        final String password = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        final String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        // The opened category id picks the starting category below. The opened stream id is used
        // only when that id is none of 0, -1 or -2.
        int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        int openedCategoryId = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("STREAM_TYPE");
        getIntent().getStringExtra("VIDEO_TITLE");
        getIntent().getStringExtra("EPG_CHANNEL_ID");
        getIntent().getStringExtra("EPG_CHANNEL_LOGO");

        streamUrlBase = "http://" + serverUrl + ":" + serverPort + "/live/" + username + "/" + password + "/";

        streamRepository = new ChannelDatabase(this);
        favouriteDb = new ApiClient(context);

        // All handlers are created on the main thread, so their posted runnables run there and may
        // touch views.
        channelSwitchHandler = new Handler();
        overlayHandler = new Handler();
        epgHandler = new Handler();
        playHandler = new Handler();
        numberInputHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);

        categoryBackButton = findViewById(R.id.btn_category_back);
        categoryForwardButton = findViewById(R.id.btn_category_fwd);
        categoriesView = findViewById(R.id.tv_categories_view);
        recyclerView = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordFoundText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        playerSkyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        hideLayout1 = findViewById(R.id.ll_layout_to_hide_1);
        hideLayout4 = findViewById(R.id.ll_layout_to_hide_4);
        hideLayout5 = findViewById(R.id.rl_layout_to_hide_5);
        hideLayout6 = findViewById(R.id.rl_layout_to_hide_6);
        footerInfoLayout = findViewById(R.id.rl_footer_info);
        videoBoxLayout = findViewById(R.id.rl_video_box);
        epg1Layout = findViewById(R.id.ll_epg1_box);
        epg2Layout = findViewById(R.id.ll_epg2_box);
        epg3Layout = findViewById(R.id.ll_epg3_box);
        epg4Layout = findViewById(R.id.ll_epg4_box);
        noGuideLayout = findViewById(R.id.ll_no_guide);
        epgLoaderLayout = findViewById(R.id.ll_epg_loader);

        epg1DateText = findViewById(R.id.tv_epg1_date);
        epg2DateText = findViewById(R.id.tv_epg2_date);
        epg3DateText = findViewById(R.id.tv_epg3_date);
        epg4DateText = findViewById(R.id.tv_epg4_date);
        epg1ProgramText = findViewById(R.id.tv_epg1_program);
        epg2ProgramText = findViewById(R.id.tv_epg2_program);
        epg3ProgramText = findViewById(R.id.tv_epg3_program);
        epg4ProgramText = findViewById(R.id.tv_epg4_program);
        dateText = findViewById(R.id.date);
        timeText = findViewById(android.support.v4.R.id.time);

        videoWidthText = findViewById(R.id.tv_video_width);
        videoHeightText = findViewById(R.id.tv_video_height);
        videoMarginRightText = findViewById(R.id.tv_video_margin_right);

        overlayInfoText = findViewById(R.id.player_overlay_info);
        channelJumpingLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpingText = findViewById(R.id.app_channel_jumping_text);
        seekBar = findViewById(R.id.vlcSeekbar);

        this.videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        debugText = findViewById(R.id.txtDisplay);
        listLoader = findViewById(R.id.pb_listview_loader);
        surfaceHolder = this.videoSurface.getHolder();

        // The controller receives the video and subtitle surfaces, the debug text view and the
        // seek bar.
        vlcPlayer = new VlcPlayerController(this, this.videoSurface, surfaceHolder, debugText, seekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search);
        appBar.requestFocusFromTouch();
        setSupportActionBar(toolbar);

        // The clock thread starts here and runs until onDestroy interrupts it.
        ClockTask clockTask = new ClockTask();
        clockThread = new Thread(clockTask);
        clockThread.start();

        // The time pattern comes from preferences. timeFormatter must exist before any guide text
        // is formatted.
        timeFormatPrefs = context.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        // overlayVisible was just set to false, so the video box always gets its fullscreen click
        // listener here.
        overlayVisible = false;
        if (!overlayVisible) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }

        channelList = findViewById(R.id.lv_ch);
        searchEditText = findViewById(R.id.et_search);
        categoriesLayout = findViewById(R.id.rl_categories_view);

        categoryBackButton.setOnClickListener(this);
        categoryForwardButton.setOnClickListener(this);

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

        // The list fields are created before any loader runs, because the loaders clear them and
        // append to them.
        filteredCategories = new ArrayList<>();
        lockFilteredCategories = new ArrayList<>();
        navCategories = new ArrayList<>();
        spareCategories = new ArrayList<>();
        spareStreams = new ArrayList<>();
        spareStreamsB = new ArrayList<>();
        currentStreams = new ArrayList<>();
        nameFilteredStreams = new ArrayList<>();
        categoryStreams = new ArrayList<>();
        favouriteFiltered = new ArrayList<>();
        spareStreamsC = new ArrayList<>();

        // Category list from the repository. Uncategorized (-2) is appended at the end when it has
        // live channels, before All and Favourites are inserted at the front.
        categories = streamRepository.getCategories();

        ChannelGroup allCategory = new ChannelGroup();
        ChannelGroup favouriteCategory = new ChannelGroup();
        ChannelGroup uncategorizedCategory = new ChannelGroup();

        allCategory.setId("0");
        allCategory.setName(getResources().getString(R.string.all));
        favouriteCategory.setId("-1");
        favouriteCategory.setName(getResources().getString(R.string.favourites));

        uncategorizedCount = streamRepository.countChannels("-2", "live");
        if (!(uncategorizedCount == 0) && uncategorizedCount > 0) {
            uncategorizedCategory.setId("-2");
            uncategorizedCategory.setName(getResources().getString(R.string.uncategories));
            categories.add(categories.size(), uncategorizedCategory);
        }

        int lockedCategoriesExists = streamRepository.countLockedCategories();

        lockedCategoryIds = loadLockedCategories();
        // With locks, the filter copies unlocked categories into filteredCategories and returns
        // that list. Inserting All and Favourites into filteredCategories therefore puts them at
        // the head of navCategories. Without locks they are inserted into the repository list
        // itself.
        if (lockedCategoriesExists > 0 && categories != null) {
            if (lockedCategoryIds != null)
                lockFilteredCategories = filterCategories(categories, lockedCategoryIds);
            filteredCategories.add(0, allCategory);
            filteredCategories.add(1, favouriteCategory);
            navCategories = lockFilteredCategories;
        } else {
            if (categories != null) {
                categories.add(0, allCategory);
                categories.add(1, favouriteCategory);
                navCategories = categories;
            }
        }

        // The starting category comes from the intent: 0 is All at index 0, -1 is Favourites at
        // index 1, and -2 is Uncategorized at the last index. Any other value looks up the opened
        // stream's own category and its index in navCategories.
        if (openedCategoryId == 0) {
            currentCategoryId = "0";
            currentCategoryName = getResources().getString(R.string.all);
            categoryIndex = 0;
        } else if (openedCategoryId == -1) {
            currentCategoryId = "-1";
            currentCategoryName = getResources().getString(R.string.favourites);
            categoryIndex = 1;
        } else if (openedCategoryId == -2) {
            currentCategoryId = "-2";
            currentCategoryName = getResources().getString(R.string.uncategories);
            categoryIndex = navCategories.size() - 1;
        } else {
            // If the stream is not found, or its category is not in the ring, the defaults remain:
            // an empty category id and index 0.
            ArrayList<ChannelItem> resultStreams = streamRepository.getChannelsByStreamId(openedStreamId);
            if (resultStreams != null && resultStreams.size() > 0) {
                currentCategoryId = resultStreams.get(0).getCategoryId();
                currentCategoryName = resultStreams.get(0).getCategoryName();

                if (navCategories != null) {
                    for (int i = 0; i < navCategories.size(); i++) {
                        String categoryId = navCategories.get(i).getId();
                        if (categoryId.equals(currentCategoryId)) {
                            categoryIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        // Clicks on the outer player layout also enter fullscreen.
        playerSkyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterFullscreen();
            }
        });
    }

    /**
     * Keeps the menu so the Menu key can trigger the item with id empty, found in the submenu of
     * the second top-level item. It also centres the action menu views vertically in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.inflateMenu(R.menu.menu_search);
        optionsMenu = menu;
        searchMenuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ((Toolbar.LayoutParams) toolbar.getChildAt(i).getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interrupt ends ClockTask's loop. The player is then released and the adapter
        // detached from the list.
        clockThread.interrupt();
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
    }

    /**
     * Channel up and down act only in fullscreen and are consumed either way. They show the
     * controls first, because the exo_next and exo_prev click handlers switch channels only while
     * the controls are visible.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getRepeatCount() == 0) {
        }
        keyEvent.getAction();

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (overlayVisible) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    findViewById(R.id.exo_next).performClick();
                }
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (overlayVisible) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    findViewById(R.id.exo_prev).performClick();
                }
                return true;
            default:
                break;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Most remote keys are handled on key up. Each handled case returns true so the default
     * handling does not also run.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // A key up with a repeat count above zero comes from a held key; the play and pause cases
        // check for it.
        boolean isFirstPress = keyEvent.getRepeatCount() == 0;

        switch (keyCode) {

            // Digits typed in fullscreen jump to a channel number after 3 seconds
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {
                // Digits are ignored in list mode.
                if (!overlayVisible) return true;
                numberInputHandler.removeCallbacksAndMessages(null);

                // The digit key codes are consecutive, so keyCode - KEYCODE_0 is the digit.
                // Pressing 4 then 2 builds 42 in the jump box.
                typedDigits.append(keyCode - KeyEvent.KEYCODE_0);
                channelJumpingText.setText(typedDigits.toString());
                channelJumpingLayout.setVisibility(View.VISIBLE);

                numberInputHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Looks up live channels with that number. The buffer is emptied right
                        // after, so later digits start a new number.
                        typedChannelNumber = typedDigits.toString();
                        channelJumpingText.setText("");
                        channelJumpingLayout.setVisibility(View.GONE);

                        ArrayList<ChannelItem> streams =
                                streamRepository.getChannelsByNumber(typedChannelNumber, "live");
                        typedDigits.setLength(0);

                        if (streams != null && streams.size() != 0) {
                            boolean showLocked = true;
                            int lockedExists = streamRepository.countLockedCategories();
                            // If any channel with that number is in a locked category, the jump is
                            // refused and the no-channel message shows for 1 second.
                            if (lockedExists > 0 && streams != null && lockedCategoryIds != null) {
                                showLocked = !hasLockedStream(streams, lockedCategoryIds);
                            }

                            // The jump switches to the All list and plays the first matching
                            // channel at once. Here the guide refreshes run directly instead of
                            // being posted.
                            if (showLocked) {
                                restoreSelection = true;
                                restoreByNumber = true;
                                currentCategoryId = "0";
                                categoryIndex = 0;
                                loadCategoryStreams(false);
                                cancelHideOverlay();
                                showControls();
                                scheduleHideOverlay();
                                String streamId = streams.get(0).getStreamId();
                                String streamTitle = streams.get(0).getName();
                                String streamEpgId = streams.get(0).getEpgChannelId();
                                String streamEpgLogo = streams.get(0).getStreamIcon();

                                vlcPlayer.showStatusText(typedChannelNumber + " - " + streamTitle);
                                vlcPlayer.cancelTimers();
                                vlcPlayer.play(streamUrlBase, Integer.parseInt(streamId), allowedFormat, overlayVisible);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;

                                playHandler.removeCallbacksAndMessages(null);
                                showLoadingEpg();
                                showCurrentProgram(streamEpgId, streamEpgLogo);

                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                loadEpgForChannel(streamEpgId);

                                currentStreamId = Integer.parseInt(streamId);
                                // The resume position is the row of that number in the reloaded
                                // All list, or 0 when it is absent.
                                vlcPlayer.setResumePosition(indexOfChannel(currentStreams, Integer.parseInt(typedChannelNumber)));
                                currentIndex = vlcPlayer.getResumePosition();

                                if (playingEditor != null) {
                                    playingEditor.putString("currentlyPlayingVideo", streamId);
                                    playingEditor.apply();
                                }

                                channelAdapter.notifyDataSetChanged();
                                streams.clear();
                            } else {
                                channelJumpingText.setText(
                                        getResources().getString(R.string.no_channel_found)
                                );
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
                            channelJumpingText.setText(
                                    getResources().getString(R.string.no_channel_found)
                            );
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

                return true;
            }

            // In fullscreen, up acts as next channel. The controls are shown first so the
            // performed click passes the visibility check.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (toolbar.hasFocus()) {
                    listFocused = false;
                }
                if (overlayVisible) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    findViewById(R.id.exo_next).performClick();
                }
                return true;

            // In list mode, down returns focus to the list, collapsing the search if focus had
            // left it. In fullscreen it acts as previous channel.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!overlayVisible) {
                    if (!listFocused) {
                        collapseSearch();
                    }
                    listFocused = true;
                    channelList.requestFocus();
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    findViewById(R.id.exo_prev).performClick();
                }
                return true;

            // In list mode, left steps to the previous category. In fullscreen it only restarts
            // the auto-hide timer, without showing the controls.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (listFocused) {
                    if (overlayVisible) {
                        cancelHideOverlay();
                        scheduleHideOverlay();
                    } else {
                        selectPreviousCategory();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (listFocused) {
                    if (overlayVisible) {
                        cancelHideOverlay();
                        scheduleHideOverlay();
                    } else {
                        selectNextCategory();
                    }
                }
                return true;

            // In fullscreen, centre/enter toggles the controls: visible ones are hidden, and
            // hidden ones are shown with focus on pause or play.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                if (overlayVisible) {
                    if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                        hideControls();
                        return true;
                    }

                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();

                    if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;
            }

            // A first press while stopped starts playback; any other press pauses, so a held key
            // always ends in pause.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (isFirstPress && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (vlcPlayer.mediaPlayer != null) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            }

            // Fires the submenu item with id empty that onCreateOptionsMenu kept.
            case KeyEvent.KEYCODE_MENU:
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.empty, 0);
                }
                return true;

            // Stop and pause keys only pause, and only on a first press while playing. The play
            // key below only resumes, on a first press while stopped.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (isFirstPress && vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (isFirstPress && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                return true;
            }

            default:
                break;
        }

        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Any menu choice collapses the search first. Home opens the dashboard and finishes this
     * screen, and settings opens on top; logout and the two refresh actions ask for confirmation
     * before calling DialogUtils.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collapseSearch();
        searchMenuItem = item;
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Intent intent = new Intent(this, NewDashboardActivity.class);
            startActivity(intent);
            finish();
        }
        if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_logout1) {
            if (context != null) {
                new AlertDialog.Builder(context, R.style.AlertDialogCustom).setTitle(getResources().getString(R.string.logout_title))
                        .setMessage(getResources().getString(R.string.logout_message))
                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        DialogUtils.logout(context);
                                    }
                                }).setNegativeButton(getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        }
        // The search view comes from the menu item just chosen. Its text changes filter the
        // adapter unless collapseSearch flagged the change to be skipped or the no-stream label is
        // visible.
        if (id == R.id.action_search) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (NSTVLCPlayerSkyActivity.this.suppressSearchChange) {
                        NSTVLCPlayerSkyActivity.this.suppressSearchChange = false;
                    } else {
                        NSTVLCPlayerSkyActivity.this.noRecordFoundText.setVisibility(View.GONE);
                        if (NSTVLCPlayerSkyActivity.this.channelAdapter != null && NSTVLCPlayerSkyActivity.this.noStreamText != null && NSTVLCPlayerSkyActivity.this.noStreamText.getVisibility() != View.VISIBLE) {
                            channelAdapter.getFilter().filter(newText);
                        }
                    }
                    return false;
                }
            });
            // Returning true ends handling before the super call.
            return true;
        }
        if (id == R.id.menu_load_channels_vod1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NSTVLCPlayerSkyActivity.this);
            builder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtils.reloadChannels(context);
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

        if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NSTVLCPlayerSkyActivity.this);
            builder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtils.reloadGuide(context);
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every resume reloads the current category using the 1 second animated list load. It then
     * plays the channel that currentStreamId names, or shows the no-channel message when the list
     * is empty. The loader depends on the category id: 0 for All, -1 for Favourites, anything else
     * for that category.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DialogUtils.onActivityResumed(context);

        collapseSearch();

        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
        }

        if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("0")) {
            loadCategoryStreams(true);

            if (currentStreams.size() == 0) {
                AppState.playerReady = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playCurrentStream(currentStreams);
            } else {
                showNoChannelFound();
            }
        } else if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
            loadFavouriteStreams(true);

            if (currentStreams.size() == 0) {
                AppState.playerReady = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playCurrentStream(currentStreams);
            } else {
                showNoChannelFound();
            }
        } else {
            loadCurrentCategory(true);

            if (currentStreams.size() == 0) {
                AppState.playerReady = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playCurrentStream(currentStreams);
            } else {
                showNoChannelFound();
            }
        }
    }

    /**
     * Before the player is released and the list detached, the fullscreen flag is handed to
     * setPaused; playCurrentStream reads it back through isPaused on the next resume.
     */
    @Override
    protected void onStop() {
        vlcPlayer.setPaused(overlayVisible);
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
        super.onStop();
    }

    /**
     * The surface callbacks are empty, so surface changes cause no action in this class.
     */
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
     * Focus listener for the track radio buttons. Gaining focus swaps in the checkbox selector
     * background; losing it animates both scales back to 1.0 over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View anchorView;

        public FocusScaleListener(View view) {
            anchorView = view;
        }

        private void animateScaleX(float toScale) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(anchorView, "scaleX", toScale);
            scaleX.setDuration(150);
            scaleX.start();
        }

        private void animateScaleY(float toScale) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(anchorView, "scaleY", toScale);
            scaleY.setDuration(150);
            scaleY.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + anchorView.getTag());
                v.setBackground(getResources().getDrawable(R.drawable.selector_checkbox));
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }

    /**
     * Background loop that calls updateClock every 500 ms.
     */
    class ClockTask implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again; the loop condition then sees it and the thread ends.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }
}
