package cz.yq.ant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

public class Main extends AntActivity {
    private static final String NAME = Main.class.getSimpleName(); // Simple object name for logging

    /**
     * Holding the application context, not the activity, means this static field does not keep a
     * destroyed Main alive.
     */
    static Context smContext; // Application context for utility functions
    /**
     * Incremented on every onCreate and never decremented, so it counts instances created in this
     * process.
     */
    private static int smCounter = 0; // Activity instance counter
    private final int mDefaultLogLevel = Log.DEBUG;
    private boolean mDispatcherDisabled = false; // Temporary disable of dispatcher (child activity will handle method)

    private Spinner mAppModeView; // Application mode view (used in dispatcher())

    // ===========================================================================
    // Activity entry point

    @SuppressLint("StrictMode")
    @Override
    protected void onCreate(final Bundle iBundle) {
        super.onCreate(iBundle);
        smContext = getApplicationContext(); // Initialize context for utility functions

        // Debuggable builds log at VERBOSE and other builds at mDefaultLogLevel.
        final int tLogLevel = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) ? mDefaultLogLevel : Log.VERBOSE; // Application is debuggable?
        Logs.setLogLevel(tLogLevel);
        Dator.doInitialize(this); // Access context to obtain global configuration

        startCreation(NAME, ++smCounter);

        // Launcher started the app again although the task already has its root activity
        if ((!isTaskRoot()) && (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER))) {
            if ((getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_MAIN))) {
                finish("hot start");
                return;
            }
        }

        setAppLocale();
        setResources(R.layout.activity_main, R.menu.menu_full);
        setLogoToolbar();

        // Allow all operations in UI thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // If workdir is not configured, found default 'Ant' directory
        String tWorkDir = Dator.getStr(48);
        // An empty workdir triggers a storage search. If the search finds one, it is saved under
        // key 48. If not, the user is sent to preferences. A configured workdir is only checked.
        if (tWorkDir.isEmpty()) {
            tWorkDir = Utility.checkStorage(this);
            if (tWorkDir.isEmpty()) { // Still not defined - call preferences screen which will guide the user
                Utility.showToast(this, R.string.err_no_workdir, Toast.LENGTH_SHORT);
                callActivity(R.id.action_preferences);
            } else {
                Dator.setData(48, tWorkDir);
            }
        } else {
            Utility.checkStorage(this, tWorkDir);
        }

        // Define event handler for spinner
        final AdapterView.OnItemSelectedListener tSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int iPosition, final long iId) {
                if (parentView.getId() == R.id.spinnerAppMode) {
                    log(Log.VERBOSE, "App mode selected: %d/%d", iPosition, iId);
                    Dator.setData(29, iPosition); // Application mode
                    // The field is updated together with the stored key 29 so the dispatch below
                    // sees the new mode.
                    mAppMode = iPosition;
                    doDispatch();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parentView) {
                // not implemented
            }
        };

        // Define spinner for main app mode selection
        mAppModeView = findViewById(R.id.spinnerAppMode);
        mAppModeView.setOnItemSelectedListener(tSpinnerListener);
        Utility.setSpinnerAdapter(this, mAppModeView, R.array.app_mode);

        // Check if this is an authorized copy of APK
        setAuthorization(getParamFlag("Authorized", false));
    }

    // ===========================================================================
    // Application logic dispatch

    // Decide what to do based on existence of other data and current application mode
    protected void doDispatch() {

        // The mode layout is shown again only in the mode 0 branch below; every other path leaves
        // it hidden.
        Utility.setVisibility(this, R.id.layoutMode, View.GONE); // Temporary hide the layout
        setAppLocale();

        // Both default to false, so no dialog is shown when key 1014 is not positive, and tCompLan
        // stays null unless a dialog will use it.
        boolean tPunchDirty = false;
        boolean tResultDirty = false;
        String tCompLan = null;

        if (Dator.getInt(1014) > 0) {
            tPunchDirty = Dator.getFlag(416);
            tResultDirty = Dator.getFlag(1516);
            if (tResultDirty || tPunchDirty)
                tCompLan = Dator.getStr(1025); // Competitor language
        }

        log(Log.INFO, "Main dispatcher: Dirty(Punch=%s, Res=%s)", tPunchDirty, tResultDirty);

        // Course recovery is checked before result recovery, and each branch returns, so only one
        // dialog shows per dispatch and the button layout stays hidden. The three strings name
        // public handler methods of this class.
        if (tPunchDirty) {
            Utility.showYesNo(this,
                    Utility.getLocalizedString(this, R.string.query_course_recovery_title, tCompLan),
                    Utility.getLocalizedString(this, R.string.competitor, tCompLan) + ": "
                            + Dator.getStr(1030) + "\n\n"
                            + Utility.getLocalizedString(this, R.string.query_course_recovery, tCompLan),
                    "hndCourseRecovery", "hndCourseRemove", "hndExit");
            return;
        }

        if (tResultDirty) {
            Utility.showYesNo(this,
                    Utility.getLocalizedString(this, R.string.query_main_recovery_title, tCompLan),
                    Utility.getLocalizedString(this, R.string.query_main_recovery, tCompLan),
                    "hndResultRecovery", "hndResultRemove", "hndExit");
            return;
        }

        setAppLocale();
        doLoadMode();

        // If necessary ignore dispatching because child will handle it
        if (mDispatcherDisabled) {
            mDispatcherDisabled = false;
            return;
        }

        // Define show/hide visibility of different views based on global flags;
        // configuration buttons are shown only for steps which are not done yet
        final boolean tRace = Dator.getFlag(1432);
        Utility.setVisibility(this, R.id.buttonRace, (tRace) ? View.GONE : View.VISIBLE);
        Utility.setVisibility(this, R.id.buttonSample, (tRace) ? View.GONE : View.VISIBLE);
        Utility.setVisibility(this, R.id.buttonPreferences, View.GONE);

        final boolean tStations = (Dator.getInt(mDelta + 1801) > 0);
        // tConfig builds up as race && stations && start times && maps. The competitor screen
        // opens only when all four hold and the mode is neither 0 nor 1.
        boolean tConfig = (tRace) && (tStations);
        // The stations button is offered for modes above 1 except 4. Mode 4 gets the courses
        // button instead.
        Utility.setVisibility(this, R.id.buttonStations, (tRace) && (mAppMode > 1) && (mAppMode != 4) && (!tStations) ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.buttonCourses, (tRace) && (mAppMode == 4) && (!tStations) ? View.VISIBLE : View.GONE);

        final boolean tStartTimes = (Dator.getInt(1729) == 1) || (Dator.getInt(314) > 0);
        tConfig = (tConfig) && (tStartTimes);
        Utility.setVisibility(this, R.id.buttonStartlist, (tRace) && (!tStartTimes) ? View.VISIBLE : View.GONE);

        // Maps count as ready unless the mode is timed, not marshal, and Maps.checkMaps() fails.
        final boolean tMap = !(isTimed() && !isMarshal() && !Maps.checkMaps());
        tConfig = (tConfig) && (tMap);
        Utility.setVisibility(this, R.id.buttonMaps, (tRace) && (!tMap) ? View.VISIBLE : View.GONE);

        final boolean tRead = (tRace) && (mAppMode == 1);
        Utility.setVisibility(this, R.id.buttonMarshal, (tRead) ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.buttonStarter, (tRead) ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.buttonAMS, (tRead) ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.buttonResults, (tRead) ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.buttonReadOut, (tRead) ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.buttonNewRace, (tRead) ? View.VISIBLE : View.GONE);

        // Finally activate what is required
        if ((tRace) && (mAppMode == 0)) {
            // If the stored mode differs from the spinner position, the listener stores the new
            // position and dispatches again with the new mAppMode.
            mAppModeView.setSelection(Dator.getInt(29)); // Load mode from preference
            Utility.setVisibility(this, R.id.textInfo, View.VISIBLE);
            Utility.setText(this, R.id.textInfo, Dator.getStr(1430));
            Utility.setVisibility(this, R.id.layoutUpperRuler, View.VISIBLE);
            Utility.setVisibility(this, R.id.scrollView, View.VISIBLE);
            Utility.setVisibility(this, R.id.layoutMode, View.VISIBLE); // Show the layout
        } else if ((tRace) && (mAppMode == 1)) {
            Utility.setVisibility(this, R.id.textInfo, View.VISIBLE);
            Utility.setText(this, R.id.textInfo, Dator.getStr(1430));
            Utility.setVisibility(this, R.id.layoutUpperRuler, View.VISIBLE);
            Utility.setVisibility(this, R.id.scrollView, View.VISIBLE);
            Utility.setVisibility(this, R.id.layoutMode, View.GONE);
        } else if (!tConfig) {
            log(Log.DEBUG, "Dispatching Main button screen due to incomplete config");
            Utility.setVisibility(this, R.id.textInfo, View.GONE);
            Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
            Utility.setVisibility(this, R.id.scrollView, View.VISIBLE);
            Utility.setVisibility(this, R.id.layoutMode, View.GONE);
        } else { // Configuration is complete - time to handle competitors
            doSelectCompetitor();
        }
    }

    // ===========================================================================
    // Specific Activity event handlers (those which normally belong to Activity class)

    @Override
    protected void onResume() {
        super.onResume();

        setAppLocale();
        doLoadMode();
        invalidateOptionsMenu();
        doDispatch();
    }

    // Called when the activity is really destroyed
    @Override
    protected void onDestroy() {
        // The stored flag is cleared before the timeout reset runs.
        log(Log.VERBOSE, "Resetting screen off timeout");
        Dator.setData(1401, false);
        resetScreenOffTimeout();
        log(Log.VERBOSE, "Screen off timeout was reset");
        super.onDestroy();
    }

    // User pressed 'Exit application' dialog button
    public void hndExit() {
        finish("approval by user");
    }

    // ===========================================================================
    // Real logic handlers. Naming convention: doVerbObject (for Old way) and hndObject (for New way)

    private void doSelectCompetitor() {
        log(Log.INFO, "Dispatching Competitor Activity");
        final Intent tIntent = new Intent(this, Competitor.class);
        tIntent.putExtra("Language", (isTimed()) ? mAppLan : mEveLan);
        // The request code is the Competitor ordinal, which onActivityResult() matches.
        startActivityForResult(tIntent, Utility.Mod.Competitor.ordinal());
    }

    // Reaction of 'Back' button based on application mode
    @Override
    protected boolean handleBack(final String iWhat) {

        log(Log.DEBUG, "%s key pressed", iWhat);

        // In Marshal mode 'Back' returns to Evaluation mode
        if (mAppMode == 2) {
            Dator.setData(29, 1); // Evaluation
            doLoadMode();
            invalidateOptionsMenu();
            doDispatch();
            return false;
        }

        // In other modes act as normal back key and really suspend this activity
        log(Log.INFO, "Standard BACK handling - suspending the application");
        return true; // Application will suspend when return from here
    }

    // ===========================================================================
    // Methods to support Incomplete Results handling

    public void hndResultRemove() {
        // With the flag cleared, the next dispatch no longer stops at the result recovery dialog.
        Dator.setData(1516, false);
        doDispatch();
    }

    // User wants result recovery
    public void hndResultRecovery() {
        reviewLastResult(true);
    }

    // ===========================================================================
    // Methods to support Incomplete Course handling

    public void hndCourseRemove() {
        // Writing 0 clears the course dirty state, so the next dispatch moves past the course
        // dialog and hndCourseRecovery() returns early.
        Dator.setData(416, 0);
        doDispatch();
    }

    public void hndCourseRecovery() {
        // The name is read first because it is both logged and passed to Punch.
        final String tName = Dator.getStr(1030); // Obtain backup of name prepared by the dispatcher

        // A stored value of 0, as written by hndCourseRemove(), means there is nothing to resume.
        if (Dator.getInt(416) == 0) return;
        log(Log.INFO, "Dispatching Punch Activity for \'%s\'", tName);

        final Intent tIntent = new Intent(this, Punch.class);

        final Bundle tBundle = new Bundle();
        tBundle.putInt("SectIdx", Dator.getInt(424));
        tBundle.putInt("CompIdx", Dator.getInt(1024));
        tBundle.putString("CompNum", Dator.getStr(1031));
        tBundle.putString("CompName", tName);
        tBundle.putString("CompChip", Dator.getStr(1008));
        tBundle.putString("Language", Dator.getStr(1025)); // Backup of language prepared by the dispatcher
        tIntent.putExtras(tBundle);
        startActivity(tIntent);
    }

    // ===========================================================================
    // Handler called in response to button from activity_main.xml with onClick attribute

    // Start activity in Race mode based on operation requested
    public void actionOperation(final View iView) {

        final int tId = iView.getId();

        // Call sample race load
        if (tId == R.id.buttonSample) {
            log(Log.INFO, "Calling RaceList Activity");
            // The stored source command is read back as the source argument in doLoadConfig().
            Dator.setData(856, "sample:$race_id"); // Command => sample folder

            Utility.setVisibility(this, R.id.textInfo, View.VISIBLE);
            Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
            Utility.setVisibility(this, R.id.scrollView, View.GONE);

            Utility.setVisibility(this, R.id.buttonRace, View.GONE);
            Utility.setVisibility(this, R.id.buttonSample, View.GONE);

            // The 100 ms delay lets the hidden buttons and the info text be redrawn before the
            // next activity starts. The Handler is bound to the UI thread's looper.
            Handler tHandler = new Handler();
            tHandler.postDelayed(new Runnable() {
                public void run() {
                    RaceList.start(Main.this, null, "", "UTF-8", false, true);
                }
            },100);

            return;
        }

        // Call list of sources
        if (tId == R.id.buttonRace) {
            log(Log.INFO, "Calling SourceList Activity");
            Utility.setVisibility(this, R.id.textInfo, View.VISIBLE);
            Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
            Utility.setVisibility(this, R.id.scrollView, View.GONE);

            Utility.setVisibility(this, R.id.buttonRace, View.GONE);
            Utility.setVisibility(this, R.id.buttonSample, View.GONE);

            Handler tHandler = new Handler();
            tHandler.postDelayed(new Runnable() {
                public void run() {
                    SourceList.start(Main.this);
                }
            },100);

            return;
        }

        if (tId == R.id.buttonNewRace) {
            log(Log.INFO, "Resetting Race");
            // With the race flag cleared, the dispatch shows the race and sample buttons again.
            Dator.setData(1432, false); // Do not forget to remove the flag
            doDispatch();
            return;
        }

        // Reuse the new re-engineered dispatcher
        if (tId == R.id.buttonMarshal) {
            log(Log.INFO, "Setting Marshal mode");
            Dator.setData(29, 2); // Marshal
            doLoadMode();
            doDispatch();
            return;
        }

        // Starter logic
        if (tId == R.id.buttonStarter) {
            final Intent tIntent = new Intent(this, Starter.class);
            // Starter's result comes back with request code 0.
            startActivityForResult(tIntent, 0);
            return;
        }

        // Dispatch all normal activities
        callActivity(tId);
    }

    // ===========================================================================
    // This methods eventually calls postLoad()

    // Asynchronous load of data in a separate thread
    private void doLoadConfig(final String iRaceId) {
        showBusy(R.string.warn_loading_data);

        Utility.setVisibility(this, R.id.textInfo, View.VISIBLE);
        Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
        Utility.setVisibility(this, R.id.scrollView, View.GONE);

        final LoadFile tFileLoader = new LoadFile(this);
        final String tFileName = String.format("cfg.%s.ini", iRaceId);
        // The file name is built from the race id, e.g. race id "42" gives "cfg.42.ini". The
        // result arrives in postLoad().
        tFileLoader.execute(Dator.getStr(856), iRaceId, tFileName);
    }

    // ===========================================================================
    // This methods is called indirectly through execute() through several levels

    // Called when loading of configuration files has finished
    @Override
    protected void postLoad(final boolean iIsCached, final String iFileName) {

        // A cached result skips parsing and is treated as rc 2 (race info only). Its file name is
        // kept under key 1051.
        int tRc;
        if (!iIsCached)
            tRc = Configure.loadIniFile(Dator.getStr(856), iFileName, 1, null);
        else {
            tRc = 2;
            Dator.setData(1051, iFileName);
        }

        log(Log.VERBOSE, "Reading of INI file finished, rc=%d", tRc);
        killBusy();

        // Return codes other than 0, 1 and 2 only remove the busy indicator.
        switch (tRc) {
            case 0: // !! Full code, do not remove
                Utility.showToast(this, R.string.ini_loaded, 48);
                doLoadMode();
                invalidateOptionsMenu();
                doDispatch();
                break;

            case 1: // Partial load
                Utility.showToast(this, R.string.ini_partially_loaded, 48, Color.RED);
                doLoadMode();
                invalidateOptionsMenu();
                doDispatch();
                break;

            case 2: // Only race info
                Lister.showLastReport(this);
                Utility.setVisibility(this, R.id.textInfo, View.GONE);
                Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
                Utility.setVisibility(this, R.id.scrollView, View.VISIBLE);
                break;
        }
    }

    // ===========================================================================
    // Start of activities which are called from 'Select competitor' activity

    // User selected a particular competitor which will start activity indicated by 'res'
    @Override
    public void onActivityResult(final int iRequest, final int iResult, final Intent iData) {
        super.onActivityResult(iRequest, iResult, iData);

        log(Log.INFO, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(iRequest), iResult, iData);

        // Returning from race reprocessing reloads the mode and redraws the menu and screen.
        if (iRequest == Utility.Mod.Race.ordinal()) { // Reprocessing of last race is done
            doLoadMode();
            invalidateOptionsMenu();
            doDispatch();
        } else if (iRequest == Utility.Mod.RaceList.ordinal()) { // Race list
            if (iResult == Activity.RESULT_OK) {
                doLoadConfig(iData.getStringExtra("RaceID")); // Will call method postLoad()
                // The flag is set after the load is started. postLoad() dispatches by itself once
                // loading ends, so the next onResume dispatch is skipped.
                mDispatcherDisabled = true;
            }
        } else if (iRequest == Utility.Mod.SourceList.ordinal()) { // Source list
            if (iResult == Activity.RESULT_OK) {
                log(Log.INFO, "Calling RaceList Activity");
                RaceList.start(this, null, "",  "", true, false);
                mDispatcherDisabled = true;
            }

            // Result codes 1 and 2 are custom and cannot clash with RESULT_OK (-1). Code 1 opens
            // the race list filtered to cfg.*.ini files.
            if (iResult == 1) {
                log(Log.INFO, "Calling RaceList Activity");
                RaceList.start(this, "ini:cfg.$race_id.ini","", "", true, false);
                mDispatcherDisabled = true;
            }

            if (iResult == 2) {
                callActivity(R.id.buttonRace);
            }
        } else if (iRequest == Utility.Mod.Competitor.ordinal()) {
            // Result 4 means configuration changed and the mode must be reloaded. A cancel in
            // Marshal mode falls back to Evaluation, the same as the Back key.
            if (iResult == 4) {
                doLoadMode();
                invalidateOptionsMenu();
                doDispatch();
            } else if ((iResult == Activity.RESULT_CANCELED) && (mAppMode == 2)) {
                // Competitor handling in Marshal mode was cancelled - return to Evaluation mode
                Dator.setData(29, 1); // Evaluation
                doLoadMode();
                invalidateOptionsMenu();
                doDispatch();
            }
        }
    }
}
