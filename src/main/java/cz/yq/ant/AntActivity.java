/*
 * Abstract base activity for the app's screens, bundling logging, Intent parameter access,
 * app-mode tests, locale switching, menu handling, a busy spinner, screen-off timeout control,
 * Bluetooth setup, a zoom toggle and a grid of task buttons. A subclass is expected to call
 * startCreation early in onCreate and stop if it returns false, then call setResources to set its
 * layout and choose the menu that onCreateOptionsMenu later inflates. Mode, language and most
 * switches are read from and written to the shared Dator store, so the mode tests and menu states
 * follow its current values. Menu and button choices pass through onOptionsItemSelected to
 * callActivity, which starts the target activity with a request code that onActivityResult logs.
 * Back and up presses go through handleBack, which sets RESULT_CANCELED and finishes.
 */
package cz.yq.ant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

// common base activity for all YQ-ANT Activity's

@SuppressWarnings("ALL")
public abstract class AntActivity extends AppCompatActivity {
    /**
     * Log levels handed to the log methods and on to Logs.isLevelOn; they carry the same numbers
     * as the android.util.Log priorities VERBOSE through ERROR.
     */
    protected static final int V = 2;
    protected static final int D = 3;
    protected static final int I = 4;
    protected static final int W = 5;
    protected static final int E = 6;

    /**
     * Custom result codes start at Activity.RESULT_FIRST_USER, so they never clash with RESULT_OK
     * or RESULT_CANCELED; setRes hands them back to the caller.
     */
    public static final int RESULT_STORE_FAILED = Activity.RESULT_FIRST_USER;
    public static final int RESULT_UPLOAD_FAILED = Activity.RESULT_FIRST_USER + 1;
    public static final int RESULT_LOGOUT_REQUIRED = Activity.RESULT_FIRST_USER + 2;
    public static final int RESULT_RESTART_REQUIRED = Activity.RESULT_FIRST_USER + 3;

    /**
     * Last code given to setResult by setRes; startCreation resets it to RESULT_CANCELED.
     */
    protected int mResult;
    protected String mEveLan;
    protected String mAppLan;
    protected String mName;
    /**
     * Printed in brackets after mName by the instance-less log overloads; startCreation sets it.
     */
    protected int mInstance = 0;
    /**
     * Extras captured once in startCreation; null when the Intent carried none, and then every
     * getParam method returns its default and hasParam returns false.
     */
    protected Bundle mIntentParams;

    protected String mStorage;          // storage suffix

    /**
     * Set only through doSetMode, which also recomputes mDelta; the values 1 to 4 are what
     * isSuper, isTimed, isMarshal and isCard test.
     */
    protected int mAppMode;             // Main application mode
    protected int mDelta;               // time adjust to receive time stamp
    /**
     * mAuthReqd starts true in startCreation until setAuthorization recomputes it, while
     * mAuthorized is cleared by every callActivity call, so a granted authorization serves one
     * launch.
     */
    protected boolean mAuthReqd;        // authorization required (marshal)
    protected boolean mAuthorized;      // authorization granted (marshal)
    protected ComponentName mCaller;    // who has called me

    protected String mActLan;           // activity locale
    /**
     * Read by onCreateOptionsMenu to inflate the menu, so it must hold a menu resource before the
     * menu is created; setResources and showHelpAction set it.
     */
    protected int mMenuType;            // menu resources ID
    protected Menu mMenu = null;        // menu object
    protected HelpDialog mHelp = null;  // my help if any
    /**
     * At most one spinner is referenced here, because showBusy dismisses the previous one before
     * creating another.
     */
    protected ProgressDialog mBusy = null;

    /**
     * createZoomHandler toggles mTextSize between mMinSize and mMaxSize; a 40 px minimum gives a
     * 60 px maximum with ZOOM at 1.5.
     */
    protected int mTextSize;            // last ZOOM size
    protected int mMinSize;             // ZOOM min size
    protected int mMaxSize;             // ZOOM max size (mMinSize * ZOOM)
    protected static final float ZOOM = 1.5f;

    /**
     * Created by initTaskSelector; buildTaskSelector needs it to exist.
     */
    protected TaskSelector mTSCB;       // Task Selector control block

    /**
     * Cached by getBluetoothAdapter; testBluetoothAdapter returns false while it is still null.
     */
    protected BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Placed above the largest Utility.Mod ordinal because callActivity and reviewLastResult use
     * Mod ordinals as request codes, so these two codes never collide with them.
     */
    protected static final int REQCODE_ENABLE_BT = Utility.Mod._MAX.ordinal() + 1;
    protected static final int REQCODE_ENABLE_NFC = Utility.Mod._MAX.ordinal() + 2;

    /**
     * Extra keys shared by the activities that exchange Intents and Bundles; PARAM_LANGUAGE is
     * also the key under which the activity language survives recreation and saved state.
     */
    protected static final String PARAM_ACTION = "Action";
    protected static final String PARAM_BUILT_IN = "Built-in";
    protected static final String PARAM_URL = "URL";
    protected static final String PARAM_LANGUAGE = "Language";
    protected static final String PARAM_CONTENT = "Content";
    protected static final String PARAM_MODE = "Mode";
    protected static final String PARAM_CHARSET = "Charset";
    protected static final String PARAM_FILENAME = "Filename";
    protected static final String PARAM_COUNT = "Count";
    protected static final String PARAM_ANSWERS = "Answers";
    protected static final String PARAM_TIMES = "Times";
    protected static final String PARAM_TIME = "Time";
    protected static final String PARAM_SELECTOR = "Selector";
    protected static final String PARAM_BOTTOM = "Bottom";
    protected static final String PARAM_PASSWORD = "Password";
    protected static final String PARAM_USERNAME = "Username";
    protected static final String PARAM_COMP_CHIP = "CompChip";
    protected static final String PARAM_COMP_NAME = "CompName";
    protected static final String PARAM_COMP_NUM = "CompNum";
    protected static final String PARAM_COMP_IDX = "CompIdx";
    protected static final String PARAM_COMP_LIST = "CompList";
    protected static final String PARAM_SECT_IDX = "SectIdx";
    protected static final String PARAM_CLASS_IDX = "ClassIdx";
    protected static final String PARAM_MENU_IDX = "MenuIdx";
    protected static final String PARAM_FLAGS = "Flags";
    protected static final String PARAM_TXT_SAMPLE = "TxtSample";
    protected static final String PARAM_TXT_NONE = "TxtNone";
    protected static final String PARAM_OFFSET = "Offset";
    protected static final String PARAM_FIXED = "Fixed";
    protected static final String PARAM_REC_FILE = "RecFile";
    protected static final String PARAM_DEF_FILE = "DefFile";
    protected static final String PARAM_TOPIC = "Topic";
    protected static final String PARAM_HINT = "Hint";
    protected static final String PARAM_TIMEOUT = "Timeout";
    protected static final String PARAM_AUTHORIZED = "Authorized";
    protected static final String PARAM_ACCEPTED = "Accepted";
    protected static final String PARAM_STACK = "Stack";
    protected static final String PARAM_STAMP = "Stamp";
    protected static final String PARAM_CHANGED = "Changed";
    protected static final String PARAM_TYPE = "Type";
    protected static final String PARAM_RACE_ID = "RaceID";
    protected static final String PARAM_ORIENT = "Orientation";
    protected static final String PARAM_RECALL = "Recall";
    protected static final String PARAM_DISPLAY = "Display";
    protected static final String PARAM_TITLE = "Title";
    protected static final String PARAM_AUTOMATIC = "Automatic";

    /**
     * Values sent under PARAM_ACTION; callActivity itself sends MERGE, READOUT, CLEAR and
     * TOE_RACE.
     */
    protected static final int VAL_ACTION_NORMAL = 0;
    protected static final int VAL_ACTION_UPLOADALL = 1;
    protected static final int VAL_ACTION_MERGE = 2;
    protected static final int VAL_ACTION_READOUT = 3;
    protected static final int VAL_ACTION_WRITERES = 4;
    protected static final int VAL_ACTION_TESTLOCK = 5;
    protected static final int VAL_ACTION_SELCOMP = 6;
    protected static final int VAL_ACTION_SELCLASS = 7;
    protected static final int VAL_ACTION_CLEAR = 8;
    protected static final int VAL_ACTION_TOE_RACE = 9;

    protected static final String VAL_ORIENT_PORTRAIT = "Portrait";
    protected static final String VAL_ORIENT_LANDSCAPE = "Landscape";

    /**
     * Thresholds that initTaskSelector compares its width argument against: above 6 gives 10 tasks
     * per row, above 3 gives 5, otherwise 2.
     */
    protected static final int NORMAL_WIDTH_LO = 3;
    protected static final int NORMAL_WIDTH_HI = 6;

    /**
     * Layout state for the task grid: button width in pixels, tasks per row, number of rows added
     * by the last build, and the container that receives the rows.
     */
    class TaskSelector {
        int mButWidth;
        int mTasksPerRow;
        int mRows;
        LinearLayout mLayout;
    }

    /**
     * Prefixes the message with "name[instance]: " and then lets Logs.println apply args, so
     * format specifiers in fmt still work; with mName "Race", instance 2 and fmt "x=%d" the format
     * becomes "Race[2]: x=%d".
     */
    protected void log(int level, int instance, String fmt, Object... args) {
        if (Logs.isLevelOn(level))
            Logs.println(level, "YQ-ANT", String.format("%s[%d]: %s", mName, instance, fmt), args);
    }

    /**
     * Uses the instance number stored by startCreation.
     */
    protected void log(int level, String fmt, Object... args) {
        log(level, mInstance, fmt, args);
    }

    // log a multi-line text line by line
    protected void log(int level, StringBuilder sb) {
        // Each line is passed as an argument to "%s" so that a percent sign inside the text is
        // printed and not read as a format specifier; an empty builder logs nothing.
        if (sb.length() != 0) {
            for (String line : sb.toString().split("\n"))
                log(level, mInstance, "%s", line);
        }
    }

    /**
     * Static variant for callers without an activity instance; the prefix is just "name: ".
     */
    protected static void log(String name, int level, String fmt, Object... args) {
        if (Logs.isLevelOn(level))
            Logs.println(level, "YQ-ANT", String.format("%s: %s", name, fmt), args);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 marks launches whose result needs only a trace, so those are logged at V
        // and all others at I.
        int level = requestCode == 0 ? V : I;

        log(level, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(requestCode), resultCode, data);
    }

    /**
     * Returns the activity's own Intent as the result data, so any values stored earlier with
     * putParam reach the caller.
     */
    protected void setRes(int res) {
        mResult = res;
        log(D, "Setting result %d with internal data", mResult);
        setResult(mResult, getIntent());
    }

    protected void setRes(int res, Intent data) {
        mResult = res;
        log(D, "Setting result %d with external data", mResult);
        setResult(mResult, data);
    }

    /**
     * Writes into the activity's own Intent, which setRes(res) returns to the caller; the
     * mIntentParams snapshot taken at creation is not updated.
     */
    protected void putParam(String key, int param) {
        log(V, "Setting Intent parameter %s=%d", key, param);
        getIntent().putExtra(key, param);
    }

    protected void putParam(String key, String param) {
        log(V, "Setting Intent parameter %s=%s", key, param);
        getIntent().putExtra(key, param);
    }

    /**
     * Bundle.getString falls back to def when the key is absent or maps to null.
     */
    protected String getParamString(String key, String def) {
        if (mIntentParams == null)
            return def;

        String param = mIntentParams.getString(key, def);
        log(V, "Got Intent parameter %s=%s", key, param);
        return param;
    }

    /**
     * Bundle.getInt also falls back to def when the stored value is not an int.
     */
    protected int getParamInt(String key, int def) {
        if (mIntentParams == null)
            return def;

        int param = mIntentParams.getInt(key, def);
        log(V, "Got Intent parameter %s=%s", key, param);
        return param;
    }

    protected boolean getParamFlag(String key, boolean def) {
        if (mIntentParams == null)
            return def;

        boolean param = mIntentParams.getBoolean(key, def);
        log(V, "Got Intent parameter %s=%s", key, param);
        return param;
    }

    protected boolean hasParam(String key) {
        if (mIntentParams == null)
            return false;

        return mIntentParams.containsKey(key);
    }

    /**
     * Logs the reason before finishing so the log shows why each activity closed.
     */
    protected void finish(String reason) {
        log(D, "Exiting Activity, reason: %s", reason);
        finish();
    }

    protected void finish(String reason, String more) {
        log(D, "Exiting Activity, reason: %s %s", reason, more);
        finish();
    }

    /**
     * Reloads the mode from Dator; startCreation calls it, so every activity starts with the
     * stored mode and its matching mDelta.
     */
    protected void doLoadMode() {
        doSetMode(Dator.getInt(29));
    }

    protected void doSetMode(int mode) {
        mAppMode = mode;
        mDelta = getDelta(mAppMode);
    }

    protected boolean isSuper() {
        return mAppMode == 1;
    }

    /**
     * True for modes 2 and 3, so marshal mode also counts as timed.
     */
    protected boolean isTimed() {
        return mAppMode > 1 && mAppMode < 4;
    }

    protected boolean isMarshal() {
        return mAppMode == 2;
    }

    protected boolean isCard() {
        return mAppMode == 4;
    }

    /**
     * Only timed modes can need the selection, and only when the Dator integer read here is
     * greater than 1.
     */
    protected boolean needsMasterDeviceSelection() {
        if (!isTimed())
            return false;

        int rt = Dator.getInt(1453);

        return rt > 1;
    }

    /**
     * Requires needsMasterDeviceSelection and a cleared Dator flag; a set flag means this is not a
     * backup device.
     */
    protected boolean isBackupDevice() {
        if (!needsMasterDeviceSelection())
            return false;

        return !Dator.getFlag(28);
    }

    /**
     * Modes 4 to 7 get a fixed negative adjustment and every other mode gets 0; for example mode 6
     * yields -200.
     */
    protected int getDelta(int mode) {
        switch (mode) {
            case 4:
                return -1400;
            case 5:
                return -500;
            case 6:
                return -200;
            case 7:
                return -1100;
            default:
                return 0;
        }
    }

    /**
     * Always cancels and finishes, then returns false, so callers that would run the default back
     * behavior on true skip it; a subclass may override this to return true.
     */
    protected boolean handleBack(String what) {
        if (what != null)
            log(D, "%s key pressed", what);

        setRes(RESULT_CANCELED);
        finish("BACK action");
        return false;
    }

    /**
     * Goes through the dispatcher, so the callback registered in startCreation, and thereby
     * handleBack, runs.
     */
    protected void executeBack() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * A non-empty PARAM_LANGUAGE extra, as set by setCurLan before recreation, wins over the app
     * language from Dator.
     */
    protected void setCurLocale() {
        String lan = null;

        if (mIntentParams != null)
            lan = mIntentParams.getString(PARAM_LANGUAGE);

        if (lan == null || lan.isEmpty())
            lan = Dator.getStr(25);

        setLocale(lan);
    }

    protected void setAppLocale() {
        setLocale(Dator.getStr(25));
    }

    /**
     * Needs mAppLan to be non-null, which startCreation ensures; an empty app language is replaced
     * by the system language if Utility.findLocale knows it, else by "en", and an empty lan falls
     * back to that app language.
     */
    protected void setLocale(String lan) {
        Utility.buildLocale(this);

        if (mAppLan.isEmpty()) {
            // double check this is actually one of our languages
            mAppLan = Resources.getSystem().getConfiguration().locale.getLanguage();
            if (Utility.findLocale(mAppLan) < 0) {
                mAppLan = "en";
            }
        }

        if (lan == null || lan.isEmpty())
            lan = mAppLan;

        mActLan = lan;

        log(D, "Setting locale %s", mActLan);
        // The default Locale and this activity's resource configuration are both switched, so
        // getString calls from here on use the new language.
        Locale loc = new Locale(mActLan);
        Locale.setDefault(loc);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = loc;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * Stores the language in Dator, puts it into the Intent extras and recreates the activity; the
     * new instance reads it back through startCreation and setCurLocale.
     */
    protected void setCurLan(String lan) {
        // store the new language
        mActLan = lan;
        Dator.setData(1025, lan);
        // recreate myself
        log(I, "Recreating Activity in language %s", mActLan);
        Intent it = getIntent();
        it.putExtra(PARAM_LANGUAGE, mActLan);
        recreate();
    }

    /**
     * Shows at most one of the two language buttons: the English button while str is not "en", the
     * local button while it is, and neither when added is false or the event language is "en".
     */
    protected void doManageLanButtons(boolean added, String str) {

        log(D, "Setting Lan buttons, cur=%s, eve=%s, vis=%s", str, mEveLan, added);

        boolean noen = !str.equals("en");

        // With mEveLan "en" both buttons are hidden whatever str is, since switching would have no
        // other language to go to.
        added = added && !mEveLan.equals("en");

        Utility.setVisibility(this, R.id.buttonLanEng,
                (added && noen) ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.buttonLanLoc,
                (added && !noen) ? View.VISIBLE : View.GONE);
        // The local button always gets the flag image of the app language, even while hidden.
        Utility.setImage(this, R.id.buttonLanLoc, Preferences.getFlagID(mAppLan));
    }

    protected String resolveString(String content) {
        return Utility.resolveString(this, content, null, mActLan);
    }

    protected void showUpAction(boolean show) {
        ActionBar AB = getSupportActionBar();
        if (AB != null) {
            AB.setDisplayHomeAsUpEnabled(show);
        }
    }

    /**
     * Before onCreateOptionsMenu runs there is no menu item to toggle, so the choice is made by
     * picking which menu resource will be inflated.
     */
    protected void showHelpAction(boolean show) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_help);
            if (item != null)
                item.setVisible(show);
        } else {
            mMenuType = show ? R.menu.menu_help : R.menu.menu_null;
        }
    }

    protected void setLogoToolbar() {
        // The title resource is used as a format string for the app version, and the leading
        // spaces separate it from the logo; a support action bar must already be set, as
        // setResources does.
        setTitle(String.format("  " + getString(R.string.title), Dator.APP_VERSION));
        getSupportActionBar().setLogo(R.drawable.ic_ant);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        showUpAction(false);
    }

    protected boolean isLandscape() {
        return Utility.isLandscape_ver2(this);
    }

    /**
     * Converts the display's Surface rotation constant to degrees; any other value yields 0.
     */
    protected int getRotation() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        switch (disp.getRotation()) {
            case Surface.ROTATION_0:    return 0;
            case Surface.ROTATION_90:   return 90;
            case Surface.ROTATION_180:  return 180;
            case Surface.ROTATION_270:  return 270;
        }

        return 0;
    }

    // show progress dialog
    protected void showBusy(String text) {
        // Dismisses any earlier spinner first so that only one is shown and referenced.
        killBusy();

        mBusy = new ProgressDialog(this);

        log(V, "Making new progress dialog with text '%s' at %s", Logs.str(text), mBusy);

        mBusy.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mBusy.setMessage(text);
        mBusy.setIndeterminate(true);
        // Touching outside does not close the spinner; killBusy or onResume must dismiss it.
        mBusy.setCanceledOnTouchOutside(false);

        mBusy.show();
    }

    // show progress dialog
    protected void showBusy(int text) {
        showBusy(getString(text));
    }

    // stop progress dialog
    protected void killBusy() {
        // A failing dismiss is only logged, and the reference is dropped in every case so a later
        // showBusy starts fresh.
        if (mBusy != null) {
            log(V, "Killing progress dialog at %s", mBusy);
            try {
                mBusy.dismiss();
            }
            catch (Exception e) {
                log(E, "Progress dialog not killed!\n%s", e);
            }
        }
        mBusy = null;
    }

    /**
     * Maps a menu item or button ID to the activity it opens and returns true if it started one,
     * or false so the caller can try other handling.
     */
    protected boolean callActivity(int id) {
        Intent i;
        // The authorization flag is read and cleared before dispatch, even when no ID matches, so
        // it is passed on to at most one Tutorial, Results or Server launch.
        boolean auth = mAuthorized;

        mAuthorized = false;

        if (id == R.id.action_tutorial || id == R.id.buttonHelp) {
            i = new Intent(this, Tutorial.class);
            i.putExtra(PARAM_AUTHORIZED, auth);
            // Request code 0 means the result is only logged; Preferences, Stations and Race use
            // their Mod ordinals so onActivityResult can name them.
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_preferences || id == R.id.buttonPreferences) {
            i = new Intent(this, Preferences.class);
            startActivityForResult(i, Utility.Mod.Preferences.ordinal());
            return true;
        }
        if (id == R.id.action_permissions) {
            i = new Intent(this, Permissions.class);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_stations || id == R.id.buttonStations ||
                id == R.id.action_courses || id == R.id.buttonCourses) {
            // The spinner covers the start of Sectors and is dismissed by killBusy in onResume
            // once this activity is back in front.
            showBusy(R.string.stat_preparing_warn);
            i = new Intent(this, Sectors.class);
            i.putExtra(PARAM_MENU_IDX, id);
            startActivityForResult(i, Utility.Mod.Stations.ordinal());
            return true;
        }
        if (id == R.id.action_race || id == R.id.buttonRace) {
            i = new Intent(this, Race.class);
            startActivityForResult(i, Utility.Mod.Race.ordinal());
            return true;
        }
        if (id == R.id.action_maps || id == R.id.buttonMaps) {
            i = new Intent(this, Maps.class);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_startlist || id == R.id.buttonStartlist) {
            i = new Intent(this, Startlist.class);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_results || id == R.id.buttonResults) {
            i = new Intent(this, Results.class);
            i.putExtra(PARAM_AUTHORIZED, auth);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_logs) {
            i = new Intent(this, Logs.class);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_sysinfo) {
            i = new Intent(this, Sysinfo.class);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_special_review) {
            reviewLastResult(false);
            return true;
        }
        if (id == R.id.action_special_report) {
            Lister.showLastReport(this);
            return true;
        }
        if (id == R.id.action_special_merge) {
            i = new Intent(this, Results.class);
            i.putExtra(PARAM_AUTHORIZED, auth);
            i.putExtra(PARAM_ACTION, VAL_ACTION_MERGE);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_special_toe_clear) {
            i = new Intent(this, NfcHandler.class);
            i.putExtra(PARAM_ACTION, VAL_ACTION_CLEAR);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_special_toe_race) {
            i = new Intent(this, NfcHandler.class);
            i.putExtra(PARAM_ACTION, VAL_ACTION_TOE_RACE);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_special_server || id == R.id.buttonAMS) {
            i = new Intent(this, Server.class);
            i.putExtra(PARAM_AUTHORIZED, auth);
            startActivityForResult(i, 0);
            return true;
        }
        if (id == R.id.action_readout || id == R.id.buttonReadOut) {
            i = new Intent(this, NfcHandler.class);
            i.putExtra(PARAM_ACTION, VAL_ACTION_READOUT);
            // Readout runs in the event language, which is either the app language or "en".
            i.putExtra(PARAM_LANGUAGE, mEveLan);
            startActivityForResult(i, 0);
            return true;
        }
        return false;
    }

    // called when Activity has been Load()ed
    protected void postLoad(boolean scss, String msg) {
        // do nothing
    }

    /**
     * Starts Punch for a non-partial call in card mode, otherwise Recorder, using the last
     * competitor's data stored in Dator.
     */
    protected void reviewLastResult(boolean partial) {

        String name = Dator.getStr(1030);
        String chip = Dator.getStr(1008);
        int count = Dator.getInt(1014);
        int mode = Dator.getInt(1029);
        int sidx = Dator.getInt(1001);

        // at this point I assume that the result begins to be computed,
        // so I will dispatch either Punch or Recorder according to mAppMode
        // but: if partial is on then I will dispatch Recorder to display the progress...

        Bundle bun;
        Intent dis;
        // partial forces Recorder so that unsaved progress is shown; in card mode a review opens
        // Punch, and it is then started with the Mod.Course request code.
        Utility.Mod to = (partial || !isCard()) ? Utility.Mod.Recorder : Utility.Mod.Course;

        log(I, "Dispatching %s Activity due to %s (idx=%d, LastCnt=%d, Comp='%s', Chip=%s)",
                to == Utility.Mod.Course ? "Punch" : "Recorder", partial ? "unsaved results" : "special action",
                sidx, count, name, chip);

        bun = new Bundle();

        bun.putInt(PARAM_MODE, mode);
        bun.putInt(PARAM_SECT_IDX, sidx);
        bun.putString(PARAM_COMP_NAME, name);
        bun.putString(PARAM_COMP_CHIP, chip);

        if (to == Utility.Mod.Course) {
            dis = new Intent(this, Punch.class);
            bun.putBoolean(PARAM_DISPLAY, true);
        } else {
            // With no recorded tasks there is nothing to show, so Recorder is not started at all.
            if (count == 0)
                return;

            String ss;
            int[] its = new int[2];
            // The arrays are indexed by task number from 1, slot 0 stays unused, so count must not
            // exceed Dator.MAX_TASKS.
            char[] ans = new char[Dator.MAX_TASKS + 1];
            int[] ts = new int[Dator.MAX_TASKS + 1];

            its[0] = Dator.getInt(1052, 0); // intervals
            its[1] = Dator.getInt(1052, 1);

            for (int t = 1; t <= count; t++) {
                ss = Dator.getStr(1003, t);
                // A task with an empty stored answer is shown as 'X'; slots beyond count stay at
                // char 0.
                ans[t] = ss.isEmpty() ? 'X' : ss.charAt(0);
                ts[t] = Dator.getInt(1053, t); // task stamps - separate intervals
            }
            dis = new Intent(this, Recorder.class);
            bun.putInt(PARAM_COMP_IDX, Dator.getInt(1024));
            bun.putString(PARAM_COMP_NUM, Dator.getStr(1031));
            bun.putString(PARAM_LANGUAGE, Dator.getStr(1025));
            bun.putInt(PARAM_COUNT, count);
            bun.putIntArray(PARAM_TIME, its);
            bun.putIntArray(PARAM_TIMES, ts);
            bun.putCharArray(PARAM_ANSWERS, ans);
            // PARAM_RECALL is true for a review of saved results and false for partial progress.
            bun.putBoolean(PARAM_RECALL, !partial);
        }
        dis.putExtras(bun);
        startActivityForResult(dis, to.ordinal());
    }

    /**
     * Returns 0 when the setting cannot be read, so 0 means both "unknown" and a failed read.
     */
    protected int getScreenOffTimeout() {
        ContentResolver cres = getContentResolver();
        int timeout = 0;

        try {
            timeout = Settings.System.getInt(cres, Settings.System.SCREEN_OFF_TIMEOUT);
            log(D, "Retrieved Screen Off Timeout %d", timeout);
        }
        catch (Exception e) {
            log(E, "Cannot get Screen Off Timeout!\n%s", e);
            e.printStackTrace();
        }
        return timeout;
    }

    // raise the screen off timeout to the requested value (msecs),
    // or restore the original value stored in Dator when reset
    private boolean setScreenOffTimeout(int req, boolean reset) {
        // Works only when Permissions.getWriteStatus returns 1. Dator keeps the timeout that was
        // in force before the first raise, with 0 meaning nothing stored. For example, with a
        // current 30000 and nothing stored, req 120000 sets 120000 and stores 30000; a later reset
        // sees 120000 above 30000, restores 30000 and stores 0 again.
        if (Permissions.getWriteStatus(this) != 1)
            return false;

        int newt, old;
        ContentResolver cres = getContentResolver();

        try {
            old = Settings.System.getInt(cres, Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (Exception e) {
            log(E, "Cannot get Screen Off Timeout!\n%s", e);
            e.printStackTrace();
            return false;
        }
        int cur = Dator.getInt(1026);

        log(D, "Screen Off Timeout settings: old=%d, req=%d, last=%d", old, req, cur);

        // Without a stored original a reset has nothing to restore, and a request no larger than
        // the current value changes nothing.
        if (cur == 0) { // no original value stored yet
            if (reset)
                return false;
            if (req <= old)
                return true; // OK, no need to set anything
            newt = req; // requested timeout
            // old is current timeout (will be stored)
        } else {
            if (reset) {
                if (old <= cur)
                    return true; // OK, no need to reset anything
                newt = cur; // restore original value
                old = 0;
            } else {
                if (req <= old)
                    return true; // OK, no need to set anything
                newt = req;
                // When the timeout is already raised, the stored original is kept; e.g. current
                // 120000, stored 30000, req 300000 sets 300000 and 30000 stays stored.
                if (old > cur)
                    old = cur; // don't overwrite original value with a larger one
            }
        }

        try {
            log(V, "Setting Screen Off Timeout to %d msec", newt);
            Settings.System.putInt(cres, Settings.System.SCREEN_OFF_TIMEOUT, newt);
        }
        catch (Exception e) {
            log(E, "Cannot set Screen Off Timeout!\n%s", e);
            e.printStackTrace();
            return false;
        }

        log(D, "New Screen Off Timeout: %d msec", newt);

        // Reached only after a successful write; the early returns leave the stored value as it
        // was.
        Dator.setData(1026, old);

        return true;
    }

    protected void increaseScreenOffTimeout(int req) {
        setScreenOffTimeout(req, false);
    }

    protected void resetScreenOffTimeout() {
        setScreenOffTimeout(0, true);
    }

    /**
     * The argument is compared with the width thresholds to choose tasks per row, e.g. 4.5 gives
     * 5, and each button's width is the window width divided by that count.
     */
    protected void initTaskSelector(double rows) {

        mTSCB = new TaskSelector();

        mTSCB.mLayout = (LinearLayout) findViewById(R.id.layoutSelector);
        mTSCB.mTasksPerRow = rows > NORMAL_WIDTH_HI ? 10 : rows > NORMAL_WIDTH_LO ? 5 : 2;
        mTSCB.mButWidth = Math.round(Utility.getWindowWidthPix(this) / mTSCB.mTasksPerRow);

        log(D, "Rows decision: %d per row (width: %f)", mTSCB.mTasksPerRow, rows);
    }

    /**
     * Removes all rows added by buildTaskSelector; does nothing before initTaskSelector has run.
     */
    protected void cleanTaskSelector() {
        if (mTSCB != null)
            mTSCB.mLayout.removeAllViews();
    }

    /**
     * The label reads "task: answer", for example "12: B", and the color goes onto the button's
     * parent container; 0 there is a transparent background.
     */
    private void modifyTaskButton(Button button, LinearLayout par, int task, char ans, int color) {
        button.setText(String.format("%d: %c", task, ans));
        button.setTextColor(Color.BLACK);
        ((LinearLayout) button.getParent()).setBackgroundColor(color);
    }

    /**
     * Finds the button by the tidx + t ID given by buildTaskSelector and shows the absolute task
     * number t + soff.
     */
    protected void showTaskSelectorAnswer(int tidx, int soff, int t, char ans, int color) {
        Button but = (Button) findViewById(tidx + t);
        modifyTaskButton(but, (LinearLayout) but.getParent(), t + soff, ans, color);
    }

    /**
     * Hook for subclasses; it receives the clicked button's ID, which is tidx plus the task index
     * within the built range.
     */
    protected void doSelectTask(int id) {
        // stub
    }

    /**
     * Builds rows of task buttons for tasks soff+1 to soff+tcng, with ans indexed by task from 1.
     * Each button gets ID tidx+t and its green container tidx+256+t, where t is the index within
     * the range.
     */
    protected void buildTaskSelector(int tidx, int tcng, int soff, char[] ans, boolean done) {
        int t;
        Integer it;

        log(D, "Building Task Selector for tasks %d .. %d", it = soff+1, soff+tcng);

        Resources res = getResources();
        float tsize = res.getDimension(R.dimen.punch_task_size);
        LinearLayout.LayoutParams laypar0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams laypar1 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        int mar = Math.round(res.getDimension(R.dimen.marshal_button_gap));
        laypar1.setMargins(mar, mar, mar, mar);
        LinearLayout.LayoutParams laypar2 = new LinearLayout.LayoutParams(
                mTSCB.mButWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        mTSCB.mRows = 0;

        int ta = soff + tcng;
        // Rows are numbered by absolute task number: with soff 7, tcng 6 and 5 per row, ta is 13,
        // rows 1 to 2 are built, cells 6 to 15 are laid out, and only 8 to 13 carry buttons.
        int rcng = (ta + mTSCB.mTasksPerRow - 1) / mTSCB.mTasksPerRow;
        int r = soff / mTSCB.mTasksPerRow;
        int com = r * mTSCB.mTasksPerRow;

        for (; r < rcng; r++) {
            mTSCB.mRows ++;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(laypar0);
            for (int c = 0; c < mTSCB.mTasksPerRow; c++) {
                com ++;

                LinearLayout but = new LinearLayout(this);
                but.setLayoutParams(laypar1);
                but.setBackgroundColor(Color.GREEN);
                but.setId(tidx + 256 + com - soff);

                // INVISIBLE rather than GONE keeps the empty cells' space, so buttons stay in the
                // same columns in every row.
                if (com <= soff || com > ta) {
                    but.setVisibility(LinearLayout.INVISIBLE);
                } else {
                    t = com - soff;
                    // A char 0 answer marks a task that gets no button, though its cell keeps its
                    // space.
                    if (ans[t] == 0) {
                        but.setVisibility(LinearLayout.INVISIBLE);
                    } else {
                        but.setId(tidx + 256 + com - soff);
                        Button task = new Button(this);
                        task.setText(String.valueOf(com));
                        task.setTextColor(Color.BLUE);
                        task.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize + 1);
                        task.setGravity(Gravity.CENTER);
                        task.setLayoutParams(laypar2);
                        task.setId(tidx + com - soff);
                        // With done set the buttons only display their state and no selection
                        // callback is attached.
                        if (done)
                            task.setEnabled(false);
                        else task.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doSelectTask(v.getId());
                            }
                        });
                        but.addView(task);
                        // '_' leaves the plain blue task number; any other answer replaces it with
                        // the "task: answer" label.
                        if (ans[t] != '_')
                            modifyTaskButton(task, but, com, ans[t], 0);
                    }
                }
                row.addView(but);
            }
            mTSCB.mLayout.addView(row);
        }
    }

    // set hint icon
    protected void setChipHintIcon(int angle) {
        // Looks up this device's manufacturer/model in Dator: -1 shows a help icon, 0 a bullseye,
        // and any other value is added to Utility.getRotation and divided by 45 to choose one of
        // eight arrows; the angle argument is overwritten.
        ImageView iv = (ImageView) findViewById(R.id.iconNFCPos);
        int ico;
        int idx = Dator.searchIntArray(530, 508,
                Build.MANUFACTURER +
                        "/" + Build.MODEL);

        if (idx == -1)
            ico = R.drawable.baseline_help_outline_black_48;
        else if (idx == 0)
            ico = R.drawable.ic_bullseye_black_48dp;
        else {
            // Cases 8 to 15 repeat 0 to 7, so a sum of 360 gives 8, the same right arrow as a sum
            // below 45.
            angle = (idx + Utility.getRotation(this)) / 45;
            switch (angle) {
                case 0:
                case 8:
                    ico = R.drawable.ic_arrow_right_bold_outline_black_48dp;
                    break;
                case 1:
                case 9:
                    ico = R.drawable.ic_arrow_top_right_bold_outline_black_48dp;
                    break;
                case 2:
                case 10:
                    ico = R.drawable.ic_arrow_up_bold_outline_black_48dp;
                    break;
                case 3:
                case 11:
                    ico = R.drawable.ic_arrow_top_left_bold_outline_black_48dp;
                    break;
                case 4:
                case 12:
                    ico = R.drawable.ic_arrow_left_bold_outline_black_48dp;
                    break;
                case 5:
                case 13:
                    ico = R.drawable.ic_arrow_bottom_left_bold_outline_black_48dp;
                    break;
                case 6:
                case 14:
                    ico = R.drawable.ic_arrow_down_bold_outline_black_48dp;
                    break;
                case 7:
                case 15:
                    ico = R.drawable.ic_arrow_bottom_right_bold_outline_black_48dp;
                    break;
                // A sum of 720 or more leaves the current icon unchanged.
                default:
                    return;
            }
        }
        iv.setImageResource(ico);
    }

    // hide the soft keyboard
    protected void hideKeyboard() {
        // Does nothing when no view has focus, since the keyboard is hidden through the focused
        // view's window token.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Null or text that Integer.parseInt rejects gives 0, so 0 cannot be told apart from a failed
     * parse.
     */
    protected int getNumber(String num) {
        if (num == null)
            return 0;

        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Fetches the default adapter only once and keeps it; a device without Bluetooth returns false
     * on every call.
     */
    protected boolean getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            // Attempt to get a Bluetooth adapter
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter != null) {
            log(D, "Bluetooth adapter found");
            return true;
        }
        log(E, "Bluetooth adapter not found");
        return false;
    }

    /**
     * Needs getBluetoothAdapter to have run first; until then it reports false.
     */
    protected boolean testBluetoothAdapter() {
        if (mBluetoothAdapter == null)
            return false;

        if (mBluetoothAdapter.isEnabled()) {
            log(D, "Bluetooth adapter enabled");
            return true;
        }

        log(D, "Bluetooth adapter not enabled");
        return false;
    }

    /**
     * Uses REQCODE_ENABLE_BT, so the user's answer arrives in onActivityResult under that code.
     */
    protected void enableBluetoothAdapter() {
        log(D, "Enabling Bluetooth adapter...");
        Intent ena = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(ena, REQCODE_ENABLE_BT);
    }

    // hook called just before the screen zoom
    protected void preZoom() {
        // nothing to do
    }

    // hook called just after the screen zoom
    protected void postZoom() {
        // nothing to do
    }

    protected void createExitHandler(View exit) {
        // exit button
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish("CANCEL button pressed");
            }
        });
    }

    protected void createHelp(HelpDialog.Topic topic) {
        mHelp = new HelpDialog(this, topic, mActLan);
    }

    /**
     * Starts at the minimum size and toggles on each click between mMinSize and mMaxSize; zoom
     * must be an ImageButton and txview a TextView, as the casts require.
     */
    protected void createZoomHandler(View zoom, final View txview) {
        mMinSize = getResources().getDimensionPixelSize(R.dimen.line_text_size);
        mMaxSize = (int) (mMinSize * ZOOM);
        mTextSize = mMinSize;

        ((TextView) txview).setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log(D, "ZOOM button pressed");
                int res;
                String tag;
                preZoom();
                // The icon shows the next action: zoom-out while enlarged, zoom-in while at normal
                // size.
                if (mTextSize == mMinSize) {// make bigger
                    res = R.drawable.ic_zoom_out_black_24dp;
                    tag = "Reduce";
                    mTextSize = mMaxSize;
                } else {
                    res = R.drawable.ic_zoom_in_black_24dp;
                    tag = "Enlarge";
                    mTextSize = mMinSize;
                }
                ((ImageButton) v).setImageResource(res);
                v.setContentDescription(tag);
                ((TextView) txview).setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                postZoom();
            }
        });
    }

    /**
     * Must run before the options menu is created, because it sets the toolbar as action bar and
     * stores the menu resource that onCreateOptionsMenu inflates.
     */
    protected void setResources(int resId, int menu) {
        setContentView(resId);
        // Initiate toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        showUpAction(true);
        mMenuType = menu;
    }

    /**
     * Sets the name, caller, instance and extras, then returns false after starting a new Main and
     * finishing when Dator is not ready; the caller should then stop its own onCreate.
     */
    protected boolean startCreation(String name, int instance) {
        mName = name;
        mCaller = getCallingActivity();
        mInstance = instance;
        mIntentParams = getIntent().getExtras();
        Integer rot = getRotation();
        log(D, "Creating Activity %s (rot=%d) requested by %s", this, rot, mCaller == null ? null : mCaller.getClassName());
        if (!Dator.isReady()) {
            // the app has probably been killed, re-start Main activity
            log(I, "Dator not initialized, app apparently killed, starting new Main");
            Intent main = new Intent(this, Main.class);
            startActivity(main);
            finish();
            return false;
        }
        doLoadMode();
        mStorage = Dator.getStr(48);
        // Defaults for each new activity: cancelled result, no authorization, authorization
        // required until setAuthorization decides otherwise.
        mResult = RESULT_CANCELED;
        mAuthorized = false;
        mAuthReqd = true;

        mAppLan = Dator.getStr(25);
        // The event language is the app language only when the Dator flag is set, otherwise
        // English.
        mEveLan = Dator.getFlag(925) ? mAppLan : "en";

        // Every back press reaches handleBack; only when it returns true is this callback disabled
        // and the press re-dispatched so the default back behavior runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (handleBack("BACK")) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        return true;
    }

    /**
     * Authorization is required only outside timed and super modes, when the Dator flag is set and
     * the Dator integer is non-zero.
     */
    protected void setAuthorization(boolean auth) {
        mAuthorized = auth;
        if (!isTimed() && !isSuper() && Dator.getFlag(132) &&
                Dator.getInt(135) != 0)
            mAuthReqd = true;
        else mAuthReqd = false;
        log(D, "Authorization required=%s granted=%s", mAuthReqd, mAuthorized);
    }

    // disabling of various menu items
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are enabled when authorization was granted or is not needed; only the full menu is
        // adjusted, and it goes through mMenu from onCreateOptionsMenu.
        boolean auth = mAuthorized || !mAuthReqd;

        if (mMenuType == R.menu.menu_full) {
            mMenu.findItem(R.id.action_stations).setVisible(mAppMode >= 1 && mAppMode != 4);
            mMenu.findItem(R.id.action_courses).setVisible(isSuper() || isCard());
            mMenu.findItem(R.id.action_maps).setVisible(!isMarshal() && isTimed());
            mMenu.findItem(R.id.action_startlist).setVisible(true);
            mMenu.findItem(R.id.action_permissions).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

            mMenu.findItem(R.id.action_readout).setVisible(isMarshal() || isSuper());
            mMenu.findItem(R.id.action_race).setEnabled(auth);
            mMenu.findItem(R.id.action_stations).setEnabled(auth);
            mMenu.findItem(R.id.action_courses).setEnabled(auth);
            mMenu.findItem(R.id.action_maps).setEnabled(auth);
            mMenu.findItem(R.id.action_startlist).setEnabled(auth);
            mMenu.findItem(R.id.action_readout).setEnabled(auth);

            // Review needs the same Dator values that reviewLastResult reads, a non-zero task
            // count and a non-empty name, plus authorization or the Dator flag.
            mMenu.findItem(R.id.action_special_review).setEnabled((auth || Dator.getFlag(1516)) &&
                    Dator.getInt(1014) != 0 && !Dator.getStr(1030).isEmpty());
            mMenu.findItem(R.id.action_special_report).setEnabled(auth && Dator.getLength(1051) != 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the menu text size to every top-level title and to the items of any direct submenu;
     * deeper levels are not visited.
     */
    protected void setMenuItemSize() {
        int size = (int) getResources().getDimension(R.dimen.menu_text_size);
        AbsoluteSizeSpan ts = new AbsoluteSizeSpan(size);
        SubMenu sub;

        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            SpannableString mTitle = new SpannableString(item.getTitle().toString());
            mTitle.setSpan(ts, 0, mTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(mTitle);

            sub = item.getSubMenu();

            if (sub != null) {
                for (int j = 0; j < sub.size(); j++) {
                    MenuItem subitem = sub.getItem(j);
                    SpannableString subTitle = new SpannableString(subitem.getTitle().toString());
                    subTitle.setSpan(ts, 0, subTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subitem.setTitle(subTitle);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept in mMenu so that showHelpAction and onPrepareOptionsMenu can change items later.
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(mMenuType, mMenu);
        setMenuItemSize();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Runs handleBack, which in this class always returns false, so the superclass handler is
        // reached only when a subclass returns true.
        if (handleBack("BACK"))
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up is treated like back; on true the press is re-sent through the dispatcher.
        if (id == android.R.id.home) {
            if (handleBack("UP"))
                executeBack();
            return true;
        }
        if (id == R.id.action_help) {
            if (mHelp != null)
                mHelp.show();
            return true;
        }
        if (callActivity(id))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        log(V, "Destroying Activity");
        mHelp = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        log(V, "Stopping Activity");
        super.onStop();
    }

    @Override
    protected void onStart() {
        log(V, "Starting Activity");
        super.onStart();
    }

    @Override
    protected void onPause() {
        log(V, "Pausing Activity");
        super.onPause();
    }

    @Override
    protected void onResume() {
        log(V, "Resuming Activity");
        super.onResume();
        // Dismisses a spinner still open from before a launch, such as the one shown for Sectors.
        killBusy(); // just in case
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log(V, "Restoring instance");
        if (mHelp != null)
            mHelp.doRestoreState(savedInstanceState);
        // Restores the activity language saved in onSaveInstanceState; the help dialog is restored
        // only if createHelp already created it.
        mActLan = savedInstanceState.getString(PARAM_LANGUAGE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log(V, "Saving instance");
        if (mHelp != null)
            mHelp.doSaveState(outState);
        // Saved under the same key that setCurLocale reads from the Intent extras.
        outState.putString(PARAM_LANGUAGE, mActLan);
    }
}
