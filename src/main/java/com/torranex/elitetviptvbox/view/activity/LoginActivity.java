/*
 * Runs the login screen and checks typed or remembered credentials in two stages. First,
 * sendLoginRequest sends a signed request through the shared RequestManager, and the reply arrives
 * in onServerResponse. If that reply's sc equals a locally computed MD5, the second stage hands
 * the credentials to LoginController, whose result arrives in onLoginResponse. The stages pass
 * state through fields (userName, password, serverUrlPrefsEditor) and through the static
 * ApiSession.randomId and ApiSession.response. On success the code writes account details and
 * default settings to several SharedPreferences files, then opens the dashboard if streams are
 * stored, or the import screen otherwise. A stored upgradeDate lets a remembered login skip the
 * network until that time passes.
 */
package com.torranex.elitetviptvbox.view.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.api.ApiSession;
import com.torranex.elitetviptvbox.api.DeviceIdentity;
import com.torranex.elitetviptvbox.api.RequestManager;
import com.torranex.elitetviptvbox.api.ResponseListener;
import com.torranex.elitetviptvbox.model.callback.LoginResponse;
import com.torranex.elitetviptvbox.model.database.ApiClient;
import com.torranex.elitetviptvbox.model.database.ChannelDataStore;
import com.torranex.elitetviptvbox.model.database.ChannelDatabase;
import com.torranex.elitetviptvbox.presenter.LoginController;
import com.torranex.elitetviptvbox.miscelleneious.common.DialogUtils;
import com.torranex.elitetviptvbox.view.interfaces.LoadingView;
import com.torranex.elitetviptvbox.view.utility.EditTextUtils;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

/** A login screen that offers login via username/password. */
public class LoginActivity extends AppCompatActivity implements ResponseListener<String>,LoadingView {
    ///////////////////////// Instance Variables ///////////////////////////////////////////////

    private SharedPreferences serverUrlPrefs, multiDnsPrefs, multiDnsValidPrefs, serverUrlDnsPrefs, allowedFormatPrefs,
            timeFormatPrefs, epgUpdatePrefs, automationChannelsPrefs, automationEpgPrefs, upgradeDatePrefs;
    /**
     * Editors for the preference files. Only serverUrlPrefsEditor, upgradeDateEditor,
     * multiDnsEditor and multiDnsValidEditor are created in initPreferences; the others are
     * created in onLoginResponse after a successful login.
     */
    private SharedPreferences.Editor serverUrlPrefsEditor, multiDnsEditor, multiDnsValidEditor,
            timeFormatEditor, epgUpdateEditor, allowedFormatEditor, automationChannelsEditor,
            automationEpgEditor, upgradeDateEditor;
    /**
     * Created in initPreferences. Its validateLogin is the second login stage and reports back
     * through onLoginResponse.
     */
    private LoginController loginController;
    /**
     * sessionPrefs keeps the username and serverUrlMAG of the last verified session.
     * rememberMePrefs keeps what the checkbox saved. loginPrefs keeps the account details the
     * server returned.
     */
    private SharedPreferences sessionPrefs, rememberMePrefs, loginPrefs, languagePrefs;
    /**
     * Created once in initPreferences and reused for every commit, so each commit also writes
     * anything still pending on the same editor.
     */
    private SharedPreferences.Editor sessionPrefsEditor, rememberMePrefsEditor;
    /**
     * Set to this in initPreferences and null before that, which is why the callbacks and
     * showErrorMessage check it.
     */
    private Context context;
    /**
     * Spinner the user cannot dismiss. It is shown while a request runs and closed by
     * hideProgress, by onRequestError, or when the activity finishes.
     */
    private ProgressDialog progressDialog;
    /**
     * userName and password hold the credentials for the current attempt. They are refilled on
     * submit from the fields, and in onServerResponse from rememberMePrefs or the fields.
     */
    private String userName, password, serverUrlMag;
    /**
     * The loginWith value from rememberMePrefs. restoreSavedLogin acts only when it equals
     * loginWithDetails.
     */
    private String loginMode;
    /**
     * Read once in initPreferences, so ticking or unticking the checkbox later does not change it.
     */
    private Boolean saveLogin;
    /**
     * Its stream count picks the dashboard over the import screen. It is cleared, together with
     * channelDataStore and epgDataStore, when the user or server changes.
     */
    private ChannelDatabase liveDataStore;
    private ChannelDataStore channelDataStore;
    private ApiClient epgDataStore;
    /**
     * The view fields below are filled by ButterKnife.bind in onCreate and are null before that
     * call.
     */
    @BindView(R.id.bt_submit)
    Button loginBT;
    @BindView(R.id.activity_login)
    LinearLayout activityLogin;
    @BindView(R.id.your_logo_tv)
    ImageView yourLogoTV;
    @BindView(R.id.email_id_et)
    EditText emailIdET;
    @BindView(R.id.password_et)
    EditText passwordET;
    @BindView(R.id.login_tv)
    TextView loginTV;
    @BindView(R.id.cbRememberMe)
    CheckBox cbRememberMe;
    /**
     * Static, so it is shared by every instance. onRequestError shows its toast only while this is
     * 0.
     */
    static int networkErrorCount = 0;

    ///////////////////////// Instance Variables ///////////////////////////////////////////////

    String appVersionName;
    /**
     * Set by generateRandomId to a value from 10000 to 8388599. The string copy in
     * ApiSession.randomId is what the hashes and request params use.
     */
    int randomId;
    /**
     * The value the server's sc must equal before the second login stage runs.
     */
    String serverAuthHash;
    /**
     * The sc value sent with the request that sendLoginRequest builds.
     */
    String authHash;
    /**
     * savedUserName and savedServerUrl are read from sessionPrefs in onServerResponse and compared
     * with the new login to decide whether the stored data must be cleared.
     */
    String savedUserName = "";
    String savedServerUrl = "";
    String inputUserName = "";
    String serverSessionId = "";
    /**
     * -1 means no usable date is stored. restoreSavedLogin then treats the saved login as valid
     * without asking the server.
     */
    long upgradeDate = -1L;
    String sessionId = "";
    String expiryDateText = "";
    String osVersion;
    /**
     * Set to the current time in milliseconds and compared with upgradeDate.
     */
    long lastCheckTime = -1L;
    public static boolean isTrialChecked = false, isActivationChecked = false, isFirstLaunch = true;


    ///////////////////////// Class Methods//////////////////////////////////////////////////

    /**
     * Computes the MD5 hash of a string as a hexadecimal string
     * @param s
     * @return
     */
    public static String md5Hash(String s) {
        // digest starts empty, so if MD5 is unavailable the method returns an empty string instead
        // of throwing.
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so non-ASCII input hashes to different
            // bytes if that charset differs.
            messageDigest.update(s.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Create Hex String
        StringBuilder hexString = new StringBuilder();
        for (byte aDigest : digest) {
            // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff" rather than
            // a sign-extended value. A byte of 10 gives "a", which the loop pads to "0a".
            String h = Integer.toHexString(0xFF & aDigest);
            while (h.length() < 2)
                h = "0" + h;
            hexString.append(h);
        }
        // An MD5 digest is 16 bytes, so the result is always 32 lowercase hex characters, or empty
        // when the digest failed.
        return hexString.toString();
    }

    /**
     * to restrict entering of surrogate characters (such as emoji) in edit text field
     */
    public static InputFilter noControlCharsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Scans only the characters being inserted (start to end); text already in the field
            // is not checked.
            for (int i = start; i < end; i++) {
                if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                    // Returning "" drops the whole inserted chunk. For example, pasting "ab"
                    // followed by an emoji inserts nothing, not just "ab".
                    return "";
                }
            }
            // null tells the framework to keep the source text unchanged.
            return null;
        }
    };

    /**
     * get the operating system os version
     */
    public void loadOsVersion() {
        // Reflection over the public static fields of VERSION_CODES finds the name whose value
        // equals the running SDK level. If several names match, the last one wins.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String osName = "";
        for (Field field : fields) {
            try {
                // getInt(null) reads a static field. Fields that are not ints throw, and the
                // exception is ignored so the scan goes on.
                if (field.getInt(null) == Build.VERSION.SDK_INT) osName = field.getName();
            } catch (Exception ignored) {
            }
        }
        // For example, release "9" on the matching code name "P" gives "9 P". If nothing matches,
        // the result is the release followed by a trailing space.
        osVersion = Build.VERSION.RELEASE + " " + osName;
    }

    /**
     * get system model name
     */
    String deviceModel = Build.MODEL;

    /**
     * returns the manufacturer and model name of the device.
     * @return
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "samsung" with model "SM-G960F" takes the
        // else branch and gives "Samsung SM-G960F", whereas a model that already starts with the
        // manufacturer is used alone, so the name is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            // Only the manufacturer is capitalized here; the model is appended as it is.
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * convert string to capital words
     * @param s
     * @return capitalized string
     */
    private static String capitalizeWords(String s) {
        // null or empty input is returned unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        } else {
            char[] chars = s.toCharArray();
            StringBuilder phrase = new StringBuilder();
            // The flag starts true, so the first letter is upper-cased. Non-letters after
            // whitespace leave the flag set until a letter appears, so "  hello 2world" becomes "
            // Hello 2World". Letters that are already upper case later in a word are kept.
            boolean space = true;
            for (char c : chars) {
                if (space && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c));
                    space = false;
                } else {
                    if (Character.isWhitespace(c)) {
                        space = true;
                    }
                    phrase.append(c);
                }
            }
            return phrase.toString();
        }
    }

    /**
     * lets the window draw the status bar background in the primary dark color
     */
    private void setupStatusBar() {
        // On KitKat and later the translucent flag is cleared, and on Lollipop and later the
        // window draws the system bar background itself. Both are needed for setStatusBarColor to
        // show colorPrimaryDark.
        Window window = this.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

    }

    @OnClick(R.id.bt_submit)
    public void onViewClicked(View view) {
        switch (view.getId()) {

            case R.id.bt_submit:
                // The values are trimmed, so " user " is sent as "user". sendLoginRequest reads
                // these fields directly.
                userName = emailIdET.getText().toString().trim();
                password = passwordET.getText().toString().trim();
                // A fresh editor is taken on every submit. onServerResponse later writes
                // serverUrlMAG through this editor.
                serverUrlPrefsEditor = serverUrlPrefs.edit();
                if(validateInputs()){
                    // The dialog stays up until a callback hides it or the next activity replaces
                    // this one.
                    showProgress();

                    if (cbRememberMe.isChecked()) {
                        // The request is sent before the preferences below are written. When the
                        // box is ticked, onServerResponse reads the credentials back from
                        // rememberMePrefs, so it relies on this commit having finished before the
                        // reply is handled.
                        sendLoginRequest();
                        rememberMePrefsEditor.putBoolean("savelogin", true);
                        rememberMePrefsEditor.putString("username", userName);
                        rememberMePrefsEditor.putString("password", password);
                        rememberMePrefsEditor.putString("serverUrlMAG", serverUrlMag);
                        rememberMePrefsEditor.putString("activationCode", "");
                        rememberMePrefsEditor.putString("loginWith", "loginWithDetails");
                        // commit writes to storage synchronously, unlike apply.
                        rememberMePrefsEditor.commit();
                    } else {
                        sendLoginRequest();
                        // clear removes the saved username and password. The puts that follow on
                        // the same editor still survive, because clear is applied before them when
                        // committing.
                        rememberMePrefsEditor.clear();
                        rememberMePrefsEditor.putBoolean("savelogin", false);
                        rememberMePrefsEditor.putString("loginWith", "loginWithDetails");
                        rememberMePrefsEditor.commit();
                    }
                }
                break;
        }
    }

    /**** android focus animation ****/
    private class FocusAnimationListener implements View.OnFocusChangeListener {
        /**
         * The view given to the constructor is the one animated. Each listener is attached to that
         * same view in onCreate.
         */
        private final View focusedView;

        public FocusAnimationListener(View view) {
            this.focusedView = view;
        }

        private void animateScaleX(float value) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(focusedView, "scaleX", value);
            // All scale and alpha animations run for 150 ms and start from the view's current
            // value, so a fast focus change animates smoothly back.
            animator.setDuration(150);
            animator.start();
        }

        private void animateAlpha(boolean hasFocus) {
            float value = 0.5F;

            if (hasFocus) {
                value = 0.6F;
            }

            if (hasFocus) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(focusedView, "alpha", value);
                animator.setDuration(150);
                animator.start();
            }
        }

        private void animateScaleY(float value) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(focusedView, "scaleY", value);
            animator.setDuration(150);
            animator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // A focused view grows to 115% of its size, and a view that loses focus returns to
            // 100%.
            float defaultScale = 1.0F;
            float focusedScale = 1.15F;
            if (hasFocus) {
                try {
                    animateScaleX(focusedScale);
                    animateScaleY(focusedScale);
                    Log.e("id is","" + focusedView.getTag());
                    // Tags are compared as the strings "1" and "2" set on the views. An untagged
                    // view makes equals throw on null; the catch swallows that after the scale
                    // animations have already started.
                    if (focusedView.getTag().equals("1")) {
                        // Places the caret after the existing text, so typing on the remote
                        // appends instead of inserting at the start.
                        emailIdET.setSelection(emailIdET.length());
                    } else if (focusedView.getTag().equals("2")) {
                        passwordET.setSelection(passwordET.length());
                    } else if (focusedView.getTag().equals("3")) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                animateScaleX(defaultScale);
                animateScaleY(defaultScale);
                animateAlpha(hasFocus);
            }
        }
    }
    /**** android focus animation end ****/

    /**
     * moves the task to the back with a fade transition
     */
    @Override
    public void onBackPressed() {
        // Sends the whole task to the background before the default back handling runs.
        moveTaskToBack(true);
        super.onBackPressed();
        // Replaces the default exit animation with the fade pair.
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /**
     * sets the login activity using views by butter knife
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RequestManager.instance must exist before initPreferences, because restoreSavedLogin can
        // call sendLoginRequest, which executes it.
        RequestManager.instance = new RequestManager(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_new);
        // Binding must come before any code that touches the views: the focus listeners, the
        // filters and restoreSavedLogin.
        ButterKnife.bind(this);
        // The version, OS string and random id must be set before initPreferences, because a
        // remembered login may hash them into a request right away.
        loadAppVersion();
        loadOsVersion();
        getDeviceName();
        generateRandomId();
        initPreferences();
        setupStatusBar();
        emailIdET.setOnFocusChangeListener(new FocusAnimationListener(emailIdET));
        passwordET.setOnFocusChangeListener(new FocusAnimationListener(passwordET));
        loginBT.setOnFocusChangeListener(new FocusAnimationListener(loginBT));
        // Each control gets its own listener bound to itself, so focus moves animate every control
        // the same way.
        cbRememberMe.setOnFocusChangeListener(new FocusAnimationListener(cbRememberMe));
        getSharedPreferences("Accept_clicked", MODE_PRIVATE).getString("Accept_clicked","");
        EditTextUtils.setup(passwordET);
        // Only the username field gets the surrogate filter; the password field is set up by
        // EditTextUtils instead.
        emailIdET.setFilters(new InputFilter[] { noControlCharsFilter });
    }

    /**
     * load the application version name from the package info
     */
    public void loadAppVersion() {
        try {
            // If the package lookup fails, appVersionName stays null, and the hash string in
            // sendLoginRequest then contains "null".
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showErrorMessage(String message) {
        // Calls made before initPreferences sets context are ignored, and so are empty messages.
        if (context != null) {
            if (!message.isEmpty()) {
                DialogUtils.showInfoDialog(context, message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtils.onActivityResumed(context);
    }

    /**
     * consumes the release of the D-pad up key
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {

            // Consuming the release of D-pad up stops the default key handling for it. Every other
            // key goes to the superclass.
            case KeyEvent.KEYCODE_DPAD_UP:

                return true;

            default:

                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * application initialize preferences variable
     */
    private void initPreferences() {
        try {
            // context is set first; the dialog, the stores and every callback depend on it being
            // non-null.
            context = this;
            liveDataStore = new ChannelDatabase(context);
            channelDataStore = new ChannelDataStore(context);
            epgDataStore = new ApiClient(context);
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                // The dialog is neither cancelable nor closed by an outside touch, so only
                // hideProgress or leaving the screen removes it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            // Puts the caret in the username field so remote navigation starts there.
            emailIdET.requestFocus();
            userName = emailIdET.getText().toString();
            password = passwordET.getText().toString();
            loginController = new LoginController(this, context);
            sessionPrefs = getSharedPreferences("sharedPreference", MODE_PRIVATE);
            rememberMePrefs = getSharedPreferences("sharedprefremberme", MODE_PRIVATE);
            loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
            languagePrefs = getSharedPreferences("selected_language", MODE_PRIVATE);
            serverUrlPrefs = getSharedPreferences("loginPrefsserverurl", MODE_PRIVATE);
            // This editor is replaced on each submit. The restored-login path uses this instance
            // when onServerResponse saves serverUrlMAG.
            serverUrlPrefsEditor = serverUrlPrefs.edit();
            upgradeDatePrefs = getSharedPreferences("upgradeDatePref", MODE_PRIVATE);
            upgradeDateEditor = upgradeDatePrefs.edit();
            rememberMePrefsEditor = rememberMePrefs.edit();
            sessionPrefsEditor = sessionPrefs.edit();
            // Captured once here. restoreSavedLogin uses it to choose between auto-login and just
            // filling in the fields.
            saveLogin = rememberMePrefs.getBoolean("savelogin", false);
            multiDnsPrefs = getSharedPreferences("multiDNS", MODE_PRIVATE);
            multiDnsEditor = multiDnsPrefs.edit();
            multiDnsValidPrefs = getSharedPreferences("multiDNSValid", MODE_PRIVATE);
            multiDnsValidEditor = multiDnsValidPrefs.edit();
            serverUrlDnsPrefs = getSharedPreferences("serverUrlDNS", MODE_PRIVATE);
            // Must run last, because it uses all the preferences, the stores and the progress
            // dialog created above.
            restoreSavedLogin();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * grabs saved user details if exist and checks with our api if account is active
     */
    void restoreSavedLogin() {
        // The empty default means a fresh install skips restoration entirely and leaves the fields
        // blank.
        loginMode = rememberMePrefs.getString("loginWith", "");
        if (loginMode.equals("loginWithDetails")) {
            if (saveLogin) {
                // Checks loginPrefs, which only a successful onLoginResponse fills, not
                // rememberMePrefs. A remembered login that never completed therefore only fills in
                // the fields.
                if ((!loginPrefs.getString("username", "").equals("")) &&
                        (!loginPrefs.getString("password", "").equals(""))) {
                    lastCheckTime = System.currentTimeMillis();
                    if (upgradeDatePrefs != null) {
                        upgradeDate = upgradeDatePrefs.getLong("upgradeDate", -1L);
                    }
                    // While the current time is before the stored upgradeDate, the network is
                    // skipped and the next screen opens directly.
                    if (upgradeDate != -1L && lastCheckTime < upgradeDate) {
                        if (context != null && liveDataStore != null && liveDataStore.getStreamCount() > 0) {
                            startActivity(new Intent(this, NewDashboardActivity.class));
                            finish();
                        } else if (context != null) {
                            startActivity(new Intent(this, ImportStreamsActivity.class));
                            finish();
                        }
                    } else if (upgradeDate == -1L) {
                        if (context != null && liveDataStore != null && liveDataStore.getStreamCount() > 0) {
                            startActivity(new Intent(this, NewDashboardActivity.class));
                            finish();
                        } else if (context != null) {
                            startActivity(new Intent(this, ImportStreamsActivity.class));
                            finish();
                        }
                    } else {
                        // The stored date has passed, so the remembered login is checked with the
                        // server again. The password is not copied here; onServerResponse takes it
                        // from rememberMePrefs if the box is ticked, or from passwordET, which was
                        // just filled.
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                        emailIdET.setText(rememberMePrefs.getString("username", ""));
                        passwordET.setText(rememberMePrefs.getString("password", ""));
                        userName = rememberMePrefs.getString("username", "");
                        sendLoginRequest();
                    }
                } else {
                    // Remember-me is set but no login finished, so the saved values are filled in
                    // and the box is ticked.
                    emailIdET.setText(rememberMePrefs.getString("username", ""));
                    passwordET.setText(rememberMePrefs.getString("password", ""));
                    cbRememberMe.setChecked(true);
                }
            } else {
                // After an unticked submit, clear has removed username and password, so these
                // fields usually end up empty.
                emailIdET.setText(rememberMePrefs.getString("username", ""));
                passwordET.setText(rememberMePrefs.getString("password", ""));
                cbRememberMe.setChecked(false);
            }
        }
    }

    @Override
    public void onConnectionError(int requestType) {
        // Nothing is shown before initPreferences has run, and the dialog is then left as it is.
        if (context != null) {
            hideProgress();
            Toast.makeText(LoginActivity.this, context.getResources().getString(R.string.could_not_connect),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoginResponse(LoginResponse loginResponse, String tag) {
        // A null response or missing user info shows the invalid-server-response dialog.
        if (loginResponse != null && loginResponse.getUserInfo() != null) {
            // An auth value of 1 means the credentials were accepted. The status must then be
            // exactly "Active", compared case-sensitively.
            if (loginResponse.getUserInfo().getAuth() == 1) {
                String strAuth = loginResponse.getUserInfo().getStatus();
                if (strAuth.equals("Active")) {
                    String strUsername = loginResponse.getUserInfo().getUsername();
                    String strPassword = loginResponse.getUserInfo().getPassword();
                    String strPort = loginResponse.getServerInfo().getPort();
                    String strUrl = loginResponse.getServerInfo().getUrl();
                    String strExp_date = loginResponse.getUserInfo().getExpDate();
                    String strIs_trial = loginResponse.getUserInfo().getIsTrial();
                    String strActive_cons = loginResponse.getUserInfo().getActiveCons();
                    String strCreated_at = loginResponse.getUserInfo().getCreatedAt();
                    String strMax_connections = loginResponse.getUserInfo().getMaxConnections();
                    List<String> allowedFormatsLogin = loginResponse.getUserInfo().getAllowedOutputFormats();
                    String allowedOutputFormat;
                    if (allowedFormatsLogin.size()!=0) {
                        allowedOutputFormat = allowedFormatsLogin.get(0);
                    }
                    // The username and password written here are what restoreSavedLogin later
                    // checks to allow an automatic login.
                    SharedPreferences loginPref = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = loginPref.edit();
                    editor.putString("username", strUsername);
                    editor.putString("password", strPassword);
                    editor.putString("serverPort", strPort);
                    editor.putString("serverUrl", strUrl);
                    editor.putString("expDate", strExp_date);
                    editor.putString("isTrial", strIs_trial);
                    editor.putString("activeCons", strActive_cons);
                    editor.putString("createdAt", strCreated_at);
                    editor.putString("maxConnections", strMax_connections);
                    editor.putString("serverUrlMAG", serverUrlMag);
                    editor.commit();

                    allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
                    timeFormatPrefs = context.getSharedPreferences("timeFormat", MODE_PRIVATE);
                    epgUpdatePrefs = context.getSharedPreferences("epgchannelupdate", MODE_PRIVATE);
                    automationChannelsPrefs = context.getSharedPreferences("automation_channels", MODE_PRIVATE);
                    automationEpgPrefs = context.getSharedPreferences("automation_epg", MODE_PRIVATE);
                    allowedFormatEditor = allowedFormatPrefs.edit();
                    timeFormatEditor = timeFormatPrefs.edit();
                    epgUpdateEditor = epgUpdatePrefs.edit();
                    automationChannelsEditor = automationChannelsPrefs.edit();
                    automationEpgEditor = automationEpgPrefs.edit();
                    // Each setting gets its default only when its stored value is empty, so
                    // choices the user made are kept across logins.
                    if (automationChannelsPrefs.getString("automation_channels","").equals("")) {
                        automationChannelsEditor.putString("automation_channels","checked");
                        automationChannelsEditor.apply();
                    } if (automationEpgPrefs.getString("automation_epg","").equals("")) {
                        automationEpgEditor.putString("automation_epg","checked");
                        automationEpgEditor.apply();
                    }
                    String allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
                    if (allowedFormat != null && allowedFormat.equals("")) {
                        // The defaults are "ts" for the output format, "HH:mm" for time, "all" for
                        // EPG channel updates, and "checked" for both automation flags above.
                        allowedFormatEditor.putString("allowedFormat", "ts");
                        allowedFormatEditor.apply();
                    }
                    String getTimeFormat = timeFormatPrefs.getString("timeFormat", "");
                    if (getTimeFormat != null && getTimeFormat.equals("")) {
                        timeFormatEditor.putString("timeFormat", "HH:mm");
                        timeFormatEditor.apply();
                    }
                    String getEpgUpdate = epgUpdatePrefs.getString("epgchannelupdate", "");
                    if (getEpgUpdate != null && getEpgUpdate.equals("")) {
                        epgUpdateEditor.putString("epgchannelupdate", "all");
                        epgUpdateEditor.apply();
                    }
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
                    // Stored streams go straight to the dashboard; an empty store goes to the
                    // import screen first. restoreSavedLogin uses the same rule.
                    if (context != null && liveDataStore != null && liveDataStore.getStreamCount() > 0) {
                        startActivity(new Intent(this, NewDashboardActivity.class));
                        finish();
                    } else if (context != null) {
                        startActivity(new Intent(this, ImportStreamsActivity.class));
                        finish();
                    }
                } else {
                    // The server's status string is appended to the invalid-status message.
                    hideProgress();
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_status) + strAuth,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (tag == "validateLogin") {
                    hideProgress();
                    Toast.makeText(this, getResources().getString(R.string.invalid_details),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            hideProgress();
            showErrorMessage(getResources().getString(R.string.invalid_server_response));
        }
    }

    @Override
    public void onRequestError(String s) {
        // The dialog is dismissed even when the toast is suppressed because networkErrorCount is
        // not 0.
        if (progressDialog != null) {
            progressDialog.dismiss();
            if (LoginActivity.networkErrorCount == 0) {
                Toast.makeText(this, context.getResources().getString(R.string.error_code_2)
                        + getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * interface to get updates on user status and subscription
     * @param response
     * @param requestId
     * @param status
     */
    @Override
    public void onServerResponse(String response, int requestId, boolean status) {
        // A failed transport reports the same could-not-connect toast as a rejected reply.
        if (status) {
            // Only request id 1 is handled; replies with any other id leave the progress dialog
            // shown.
            if (requestId == 1) {
                try {
                    // The parsed reply is kept in the static ApiSession.response, where other code
                    // can read it.
                    ApiSession.response = new JSONObject(response);
                    // status is read as a string and compared to "true" case-insensitively.
                    if (ApiSession.response.getString("status").equalsIgnoreCase("true")) {
                        sessionId = ApiSession.response.getString("su");
                        expiryDateText = ApiSession.response.getString("ndd");
                        lastCheckTime = System.currentTimeMillis();
                        try {
                            // A time part is appended so ndd matches the yyyy-MM-dd HH:mm:ss.SSS
                            // pattern. A bare date becomes midnight UTC of the next day.
                            upgradeDate = parseExpiryDate(expiryDateText + " 00:00:00.000");
                            // On a parse failure -1 is written, so an older stored date cannot
                            // keep allowing logins without a server check.
                            if (upgradeDate != -1L && upgradeDatePrefs != null) {
                                upgradeDateEditor.putLong("upgradeDate", upgradeDate);
                                upgradeDateEditor.commit();
                            } else {
                                upgradeDateEditor.putLong("upgradeDate", -1L);
                                upgradeDateEditor.commit();
                            }
                            if (sessionPrefs != null) {
                                savedUserName = sessionPrefs.getString("username", "");
                                savedServerUrl = sessionPrefs.getString("serverUrlMAG", "");
                            }
                            // A ticked box takes the credentials committed to rememberMePrefs on
                            // submit; otherwise the trimmed field texts are used.
                            if (rememberMePrefs != null && cbRememberMe.isChecked()) {
                                userName = rememberMePrefs.getString("username", "");
                                password = rememberMePrefs.getString("password", "");
                            } else {
                                userName = emailIdET.getText().toString().trim();
                                password = passwordET.getText().toString().trim();
                            }
                            // On a first login sessionPrefs holds no serverUrlMAG, so the stores
                            // are never cleared then.
                            if (!savedServerUrl.equals("")) {
                                inputUserName = emailIdET.getText().toString().trim();
                                serverSessionId = ApiSession.response.optString("su");
                                // If either the username or the su value differs from the last
                                // verified session, the channel, stream and EPG stores are cleared
                                // so data from the old account is not shown.
                                if (!savedUserName.equals(inputUserName) || !savedServerUrl.equals(serverSessionId)) {
                                    if (liveDataStore != null) {
                                        liveDataStore.clearData();
                                    }
                                    if (epgDataStore != null) {
                                        epgDataStore.clearData();
                                    }
                                    if (channelDataStore != null) {
                                        channelDataStore.clearData();
                                    }
                                }
                            }
                            DeviceIdentity.setServerUrl(this, ApiSession.response.optString("su"));
                            // The expected signature is the MD5 of su, the hash salt and the
                            // random id joined with "*". The server's sc must match it, compared
                            // case-insensitively.
                            serverAuthHash = md5Hash(ApiSession.response.optString("su") + "*" + DeviceIdentity.getHashSalt(this) + "*" + ApiSession.randomId);
                            if (ApiSession.response.getString("sc").equalsIgnoreCase(serverAuthHash)) {
                                // Both preference files record the new su-based server URL, and
                                // sessionPrefs also records the user, for the comparison on the
                                // next login.
                                serverUrlPrefsEditor.putString("serverUrlMAG", DeviceIdentity.getServerUrl(this));
                                serverUrlPrefsEditor.commit();
                                sessionPrefsEditor.putString("serverUrlMAG", DeviceIdentity.getServerUrl(this));
                                sessionPrefsEditor.putString("username", userName);
                                sessionPrefsEditor.commit();
                                // Second stage. Its outcome arrives in onLoginResponse.
                                loginController.validateLogin(userName, password);
                            } else {
                                // A signature mismatch is reported like a connection failure and
                                // nothing is stored.
                                hideProgress();
                                Toast.makeText(LoginActivity.this, context.getResources().
                                        getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any exception in this block is only printed, and the progress dialog
                            // stays shown.
                            e.printStackTrace();
                        }
                    } else {
                        hideProgress();
                        Toast.makeText(LoginActivity.this, context.getResources().getString(R.string.could_not_connect),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception error) {
                    Log.e("Login check", error.getMessage());
                }
            }
        } else {
            hideProgress();
            Toast.makeText(LoginActivity.this, context.getResources().getString(R.string.could_not_connect),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * passes the user request for authentication
     */
    public void sendLoginRequest() {
        // The signed string is the API key, then "*" and the salt, then "-"-separated username,
        // random id, app version, the literal "unknown", device name and OS version. Any change
        // here must match what the server computes.
        authHash = md5Hash(DeviceIdentity.getApiKey(this) + "*" + DeviceIdentity.getHashSalt(this) + "-" + userName
                + "-" + ApiSession.randomId + "-" + appVersionName + "-" + "unknown" + "-" + getDeviceName() + "-" + osVersion);
        // params is static and replaced on every call, so only the most recent request's
        // parameters are held.
        RequestManager.params = new ArrayList<>();
        RequestManager.params.add(RequestManager.createParam("m", "gu"));
        RequestManager.params.add(RequestManager.createParam("k", DeviceIdentity.getApiKey(this)));
        RequestManager.params.add(RequestManager.createParam("sc", authHash));
        RequestManager.params.add(RequestManager.createParam("u", userName));
        // The typed password is never sent in this first stage; it only goes to LoginController
        // after the reply is verified.
        RequestManager.params.add(RequestManager.createParam("pw", "no_password"));
        RequestManager.params.add(RequestManager.createParam("r", ApiSession.randomId));
        RequestManager.params.add(RequestManager.createParam("av", appVersionName));
        RequestManager.params.add(RequestManager.createParam("dt", "unknown"));
        RequestManager.params.add(RequestManager.createParam("d", getDeviceName()));
        RequestManager.params.add(RequestManager.createParam("do", osVersion));
        // Passes this activity as the listener for the response.
        RequestManager.instance.execute(this);
    }

    @Override
    public void onAccountError(String msg) {
        hideProgress();
        // An empty message falls back to the fixed account-invalid text.
        if (!msg.equals("")) {
            DialogUtils.showInfoDialog(context, msg);
        } else {
            DialogUtils.showInfoDialog(context, "Your Account is invalid or expired !");
        }
    }

    /**
     * shows the progress dialog
     */
    @Override
    public void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * hides the progress dialog
     */
    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * generates random number between two values for info to send to server
     */
    public void generateRandomId() {
        Random randomGenerator = new SecureRandom();
        // nextInt(8378600) gives 0 to 8378599, so adding 10000 yields 10000 to 8388599. It is
        // generated once per onCreate and reused for the request hash and for checking the reply.
        randomId = randomGenerator.nextInt(8378600) + 10000;
        ApiSession.randomId = String.valueOf(randomId);
    }

    /**
     * controls entered user details validity
     * @return
     */
    public boolean validateInputs() {
        // The username is checked first, so at most one field shows an error at a time. Input made
        // only of spaces counts as empty.
        if (emailIdET.getText().toString().trim().length() == 0) {
            emailIdET.setError(getResources().getString(R.string.enter_username_error));
            return false;
        }
        if (passwordET.getText().toString().trim().length() == 0) {
            passwordET.setError(getResources().getString(R.string.enter_password_error));
            return false;
        }
        return true;
    }

    /**
     * parses a UTC date and returns its time plus one day, or -1 if it cannot be parsed
     */
    public long parseExpiryDate(String expDate) {
        long time = -1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Parsing in UTC makes the result independent of the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(expDate);
            // Adding 86,400,000 ms (one day) moves midnight of the given date to the start of the
            // next day, so the whole expiry day still counts as valid.
            time = date.getTime() + 86400000L;
        } catch (ParseException e1) {
            e1.printStackTrace();
            // Returns -1, the value restoreSavedLogin and onServerResponse treat as no usable
            // date.
            time = Long.parseLong(String.valueOf(-1));
        }
        return time;
    }

    /**
     * hides the soft keyboard when a touch ends outside the focused edit text
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The focus is captured before dispatch, and the event is dispatched first, so the touch
        // still reaches its target views.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (view instanceof EditText) {
            // The focus is read again after dispatch, because the touch may have moved it to
            // another view.
            View w = getCurrentFocus();
            int scrCoords[] = new int[2];
            w.getLocationOnScreen(scrCoords);
            // Turns the raw screen point into the coordinates of the view's parent. For a view
            // whose left edge is 40 and which sits at screen x 100, a touch at raw x 90 gives 30,
            // which is left of 40, so it is outside.
            float x = event.getRawX() + w.getLeft() - scrCoords[0];
            float y = event.getRawY() + w.getTop() - scrCoords[1];
            Log.d("Activity", "Touch event " + event.getRawX() + "," + event.getRawY() + " " + x + "," + y + " rect " + w.getLeft() + "," + w.getTop() + "," + w.getRight() + "," + w.getBottom() + " coords " + scrCoords[0] + "," + scrCoords[1]);
            // The keyboard is hidden only when a finger lifts outside the field, so a drag that
            // starts outside does not hide it early.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }
}
