/*
 * Lets an operator pick a competitor by typing, using the digit pad, scanning a code or touching
 * an NFC chip, and then hands that competitor on to a Marshal or Punch activity or back to the
 * caller. Each onResume runs doLoad, which builds the station summary and a name-sorted competitor
 * list, and installs AutoCompleteAdapter. The adapter's filter keeps mlFilter and mFilterCnt up to
 * date and switches the forward button on or off. actionAccept turns the entered text into a
 * competitor index, and doAccept then settles class and station, which may open Selector, ask for
 * confirmation or assign a chip. onActivityResult feeds child results back into doAccept or
 * doLogout, and mAction picks the mode: 0 normal, 5 PIN test, 6 choosing the competitor for an
 * unknown chip.
 */
package cz.yq.ant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Screen for choosing or entering a competitor, built on AntActivity. All selection state is kept
 * in the fields below and is rebuilt on each resume.
 */
public class Competitor extends AntActivity {

    private static final String NAME = "Competitor";
    /**
     * Incremented on every onCreate and passed to startCreation together with NAME, so each
     * instance gets its own running number.
     */
    private static int smCounter = 0;

    /**
     * Matches input made only of digits. "123" is then looked up as a start number in
     * actionAccept, while "12a" is treated as a name.
     */
    private static final Pattern smNumberPat = Pattern.compile("^\\d+$");

    private TextClock mTextClock;
    private AutoCompleteTextView mCompView;
    private AutoCompleteAdapter<String> mAdapter;
    private LinearLayout mModeView;
    private LinearLayout mNumPad;
    private LinearLayout mNumPad1;
    private LinearLayout mNumPad2;
    private ImageButton mForwView;

    private ArrayList<String> mlCompNames;
    private ArrayList<Integer> mlFilter;

    private int[] maCompIdx; // list position -> competitor Idx
    /**
     * One byte per competitor index, set in doLoad. 0 means the competitor belongs to no counted
     * station, 1 means relevant but not yet seen at all of them, and 2 means seen at every
     * relevant station. Unless full mode is on, the filter offers only value 1.
     */
    private byte[] maCompList;
    /**
     * Both arrays are indexed by class, 0 through mClasses. maClStIdx keeps the last qualifying
     * sector position found for the class, and maClStCnt counts its qualifying sectors.
     */
    private int[] maClStIdx;
    private int[] maClStCnt;

    /**
     * Set when the list arrived in the CompList extra. doLoad then reuses the stored states
     * instead of recounting results.
     */
    private boolean mCompListInherited;
    private boolean mAccepted;
    private boolean mDigitalUsed;
    /**
     * When false, performFiltering empties any result that has more than one match, so the
     * dropdown stays hidden.
     */
    private boolean mShowFilter;
    private boolean mFullMode;
    private boolean mRaceAssign;

    private String mAuthPIN;
    /**
     * Stack of language switches made here. "L" is pushed when switching to English and "E" when
     * switching to the event language, and handleBack pops one to undo it. It is stored as the
     * "Stack" parameter.
     */
    private String mStack;
    /**
     * Station summary text built by doLoad, e.g. "    Class: 1-3, 5", and shown in modes 2 and 3.
     */
    private String mStatList;

    /**
     * mCompCnt is the startlist size read from Dator. mCompSeen counts competitors marked 2, or
     * the largest result count when there is no startlist. mCompCurr is the number of names
     * actually listed.
     */
    private int mCompCnt, mCompSeen, mCompCurr;
    private int mSectors, mClasses;
    private int mDefSectIdx, mCompClass;
    private String mCompetitor;
    private String mCompChip;
    private String mCompNum;
    private int mCompIdx;
    private int mSectIdx;
    private String mRaceName;
    private boolean mRecall;
    private boolean mBrother;
    private int mAction;
    private boolean mTestMode;
    /**
     * mFilterPos is the dropdown position last clicked, -1 when none; mFilterCnt is the size of
     * the current filter result.
     */
    private int mFilterCnt, mFilterPos;

    /**
     * Given in seconds; actionLaunch multiplies it by 1000 before passing it on.
     */
    private static final int SCREEN_OFF_TIME = 3600; //One hour to keep screen on

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false return from startCreation leaves the activity without layout or state, so
        // nothing else may run.
        if (!startCreation(NAME, ++smCounter))
            return;

        setCurLocale();
        setResources(R.layout.activity_competitor, R.menu.menu_full);
        setLogoToolbar();

        mCompetitor = getParamString("CompName", "");
        mCompChip = getParamString("CompChip", "");
        mCompNum = getParamString("CompNum", "");
        mCompIdx = getParamInt("CompIdx", -1);
        mDefSectIdx = -1;
        mSectIdx = -1;
        mCompClass = -1;
        mSelector = false;
        mRecall = false;
        // True when this instance was started by another Competitor, as forceRestart and
        // selectCompetitorForChip do. Back and logout then finish with a result for that parent
        // instead of staying open.
        mBrother = mCaller != null && mCaller.getClassName().equals(getLocalClassName());
        mStack = getParamString("Stack", "");
        mAction = getParamInt("Action", 0);
        // A null CompList keeps mCompListInherited false, so doLoad builds maCompList afresh.
        maCompList = mIntentParams.getByteArray("CompList");
        mCompListInherited = maCompList != null;
        mAccepted = false;

        mTestMode = Dator.getFlag(1429);
        mRaceName = Dator.getStr(1430);
        mRaceAssign = Dator.getFlag(1404);

        mClasses = Dator.getInt(214);
        // The arrays get mClasses + 1 slots so that class numbers 0 to mClasses can index them
        // directly.
        maClStIdx = new int[mClasses + 1];
        maClStCnt = new int[mClasses + 1];

        mTextClock = (TextClock) findViewById(R.id.textClock);
        mTextClock.setFormat24Hour("HH:mm:ss");

        mCompView = (AutoCompleteTextView) findViewById(R.id.editCompetitor);
        mModeView = (LinearLayout) findViewById(R.id.layoutMode);
        mNumPad = (LinearLayout) findViewById(R.id.layoutNumPad);
        mNumPad1 = (LinearLayout) findViewById(R.id.layoutNumPad1);
        mNumPad2 = (LinearLayout) findViewById(R.id.layoutNumPad2);
        // The forward button differs between orientations; doManageControls fetches it again after
        // the layout is set.
        mForwView = (ImageButton) findViewById(Utility.isLandscape(this) ?
                R.id.buttonGoL : R.id.buttonGoP);

        //Forces update filter by manual pressing buttons only, not by typing...
        mCompView.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // actionDigit sets mDigitalUsed only while it inserts its digit, so pad input
                // turns mShowFilter off, and ambiguous matches are then not listed. Keyboard
                // typing turns it back on.
                mShowFilter = !mDigitalUsed;
            }

            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
                                          
        mFilterPos = -1;
        mFilterCnt = 0;
        mDigitalUsed = false;
        mShowFilter = true;
        mFullMode = false;
        // A timed session starts out authorized; the PIN check in isAuthorizedUser can change this
        // later.
        mAuthorized = isTimed();
        createHelp(HelpDialog.Topic.COMPETITOR);

        // Action 0 gives up when Dator value 29 is at most 1. Actions 5 and 6 drop the race name
        // and run as mode 1, each with its own title; action 6 shows the chip number in it.
        switch( mAction) {
        case 0:
            if( Dator.getInt(29) <= 1)
                finish("Race reconfiguration");
            break;
        case 5:
            mRaceName = "";
            mAppMode = 1;
            setTitle(R.string.race_auth_test);
            break;
        case 6:
            mRaceName = "";
            mAppMode = 1;
            setTitle(String.format(getString(R.string.competitor_chip_unidentified), mCompChip));
            break;
        default:
            break;
        }
        // Every mode other than normal gets an up arrow instead of logo and help, because it was
        // opened to return a result.
        if( mAction != 0) {
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            showHelpAction(false);
            showUpAction(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores what is in the edit box rather than mCompetitor, so text that was typed but not
        // accepted survives recreation. The list and mAction come from the intent again.
        outState.putString("CompName", mCompView.getText().toString());
        outState.putString("CompChip", mCompChip);
        outState.putString("CompNum", mCompNum);
        outState.putInt("CompIdx", mCompIdx);
        outState.putInt("SectIdx", mSectIdx);
        outState.putBoolean("Selector", mSelector);
        outState.putBoolean("Recall", mRecall);
        outState.putBoolean("Accepted", mAccepted);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onResume runs after this and writes mCompetitor back into the edit box.
        mCompetitor = savedInstanceState.getString("CompName", "");
        mCompChip = savedInstanceState.getString("CompChip", "");
        mCompNum = savedInstanceState.getString("CompNum", "");
        mCompIdx = savedInstanceState.getInt("CompIdx", -1);
        mSectIdx = savedInstanceState.getInt("SectIdx", -1);
        mSelector = savedInstanceState.getBoolean("Selector", false);
        mRecall = savedInstanceState.getBoolean("Recall", false);
        mAccepted = savedInstanceState.getBoolean("Accepted", false);
    }

    @Override
    protected void onResume() {
        // killBusy runs before super.onResume, so any busy indicator is gone before the screen is
        // rebuilt.
        killBusy();
        super.onResume();
        // With mRecall set, a fresh instance takes over through forceRestart, and this one waits
        // for its result without reloading.
        if( mRecall) {
            forceRestart();
            mRecall = false;
            return;
        }

        // Modes 2 and 3 need runtime permissions. Until they are granted, the permissions screen
        // opens and the rest of resume is skipped.
        if( (mAppMode == 2 || mAppMode == 3) &&
                Permissions.isNeeded() && !Permissions.isDefined(this)) {
            callActivity(R.id.action_permissions);
            return;
        }

        if( mAction == 0) {
            // Check for race and role change
            if( mAppMode != Dator.getInt(29) ||
                    Dator.getInt(mDelta + 1801) == 0) {
                finish("Race reconfiguration");
                return;
            }
        }

        // The need for authentication is worked out again on every resume. Action 5 tests against
        // the "Password" extra, other actions against the PIN decoded from Dator value 135, and an
        // empty PIN switches the check off.
        mAuthReqd = !isTimed() && Dator.getFlag(132); //reset auth
        mAuthPIN = mAction == 5 ? 
                getParamString("Password", "") :
                Utility.decodePIN(Dator.getInt(135));

        if( mAuthPIN.isEmpty())
            mAuthReqd = false;
        log( 3, "Authentication: %s User=%s/%s, Chip=%s", mAuthReqd, mCompetitor, mAuthPIN, mCompChip);
        
        // Reloading here means results recorded by Marshal or Punch are reflected in the seen
        // states when control comes back.
        doLoad();

        // Shows seen against listed, e.g. "[3/10]" when 3 of 10 listed competitors have been seen
        // at all their stations.
        Utility.setText(this, R.id.textSummaryInfo, String.format("[%d/%d]", mCompSeen, mCompCurr));
        mCompView.setText(mCompetitor);
        mCompView.setSelection(mCompetitor.length());
        mDigitalUsed = false;
        mShowFilter = true;
        log(4, "Competitor selection: Chip='%s', Name='%s'", mCompChip, mCompetitor);

        doManageControls();
    }

    /**
     * Compares the entered text with the PIN; a match authorizes and clears the input. In action 5
     * it always finishes with OK or CANCELED and returns true. Otherwise it returns true only on a
     * match, so callers stop processing exactly when it returns true.
     */
    private boolean isAuthorizedUser() {
        if( !mAuthPIN.isEmpty() && mAuthPIN.equals(mCompetitor)) {
            log(4, "Authorization granted by PIN %s", mCompetitor);
            mAuthorized = true;
            doClear();
        } else {
            mAuthorized = false;
        }
        if( mAction == 5) {
            returnTestLock(mAuthorized ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            return true;
        }
        if( !mAuthorized)
            return false;
        Utility.showToast(this, R.string.race_menu_unlocked, 32);
        mCompChip = "";
        doManageControls();
        return true;        
    }

    private void enableForward( boolean enable){
        log(2, "Forwarder button %s", enable ? "enabled" : "disabled");
        Utility.setEnabled(mForwView, enable);
    }

    /**
     * Sets visibility from mAppMode, mAction and mAuthorized. An unknown mode leaves only the
     * initial resets done. Authorized mode 4 swaps the input for the upload and launch panel and
     * returns early.
     */
    private void doManageControls() {
        log(3, "Managing controls, state: act=%d auth=%s mode=%s",
                mAction, mAuthorized, mTestMode);

        if( mAction == 0 && !mRaceName.isEmpty()) {
            Utility.setText(this, R.id.textTitle, mRaceName);
            Utility.setVisibility(this, R.id.layoutTitle, View.VISIBLE);
        } else {
            Utility.setVisibility(this, R.id.layoutTitle, View.GONE);
        }

        Utility.setVisibility(this, R.id.layoutCompIdent, View.VISIBLE);
        Utility.setVisibility(this, R.id.textCompetitor, View.GONE);
        Utility.setVisibility(this, R.id.buttonUpload, View.GONE);
        Utility.setVisibility(this, R.id.layoutDevice, View.GONE);

        Utility.setVisibility(this, R.id.iconCard, View.GONE);
        Utility.setVisibility(this, R.id.iconTimer, View.GONE);
        Utility.setVisibility(this, R.id.iconDevice, View.GONE);
        
        // Only action 5 clears advancedMode, which hides the summary and the language row and
        // blanks the info text.
        boolean advancedMode = true;
        boolean enableMode = false;
        String infoText;
        
        switch( mAppMode) {
        case 2:
        case 3:
            infoText = getString(R.string.stations) + ": " + mStatList;
            Utility.setVisibility(this, R.id.iconTimer, View.VISIBLE);
            break;
        case 4:
            enableMode = mAuthorized;
            infoText = mAuthorized ? getString(R.string.race_mode_card) : "";
            Utility.setVisibility(this, R.id.iconCard, View.VISIBLE);
            break;
        case 1:
            infoText = "";
            Utility.setVisibility(this, R.id.iconCard, View.VISIBLE);
            Utility.setVisibility(this, R.id.textClock, View.GONE);
            break;
        default:
            return;
        }

        if( mAction == 5) {
            advancedMode = false;
            Utility.setVisibility(this, R.id.layoutDevice, View.GONE);
            infoText = "";
        }

        Utility.setText(this, R.id.textInfo, infoText);

        // enableMode can only be true here for mode 4 while authorized.
        if( enableMode) {
            Utility.setVisibility(this, R.id.layoutCompIdent, View.GONE);
            Utility.setVisibility(this, R.id.textSummaryInfo, View.VISIBLE);
            Utility.setVisibility(this, R.id.textCompetitor, View.GONE);
            Utility.setVisibility(this, R.id.buttonUpload, View.VISIBLE);
            Utility.setVisibility(this, R.id.layoutDevice, View.VISIBLE);
            Utility.setVisibility(this, R.id.buttonClose, View.GONE);
            Utility.setVisibility(this, R.id.buttonLaunch, View.VISIBLE);
            return;
        }

        Utility.setVisibility(this, R.id.layoutNFC, View.GONE);
        Utility.setVisibility(this, R.id.layoutNumPad, View.VISIBLE);
        Utility.setVisibility(this, R.id.layoutControl, View.VISIBLE);

        // Landscape hides the portrait button row and lays the pads out side by side, while
        // portrait hides the "L" buttons. mForwView is fetched again so enableForward acts on the
        // visible button.
        if( isLandscape()) {
            Utility.setVisibility(this, R.id.layoutButtons, View.GONE);
            mForwView = (ImageButton) findViewById(R.id.buttonGoL);
            mNumPad.setOrientation( LinearLayout.HORIZONTAL);
            Utility.setHorizontalSpan(mNumPad1);
            Utility.setHorizontalSpan(mNumPad2);
            mModeView.setOrientation(LinearLayout.HORIZONTAL);            
        } else {
            Utility.setVisibility(this, R.id.layoutButtons, View.VISIBLE);
            Utility.setVisibility(this, R.id.buttonCurrFilterL, View.GONE);
            Utility.setVisibility(this, R.id.buttonFullFilterL, View.GONE);
            Utility.setVisibility(this, R.id.buttonClearL, View.GONE);
            Utility.setVisibility(this, R.id.buttonGoL, View.GONE);

            mForwView = (ImageButton) findViewById(R.id.buttonGoP);
            mNumPad.setOrientation( LinearLayout.VERTICAL);
            Utility.setVerticalSpan(mNumPad1);
            Utility.setVerticalSpan(mNumPad2);
            mModeView.setOrientation(LinearLayout.VERTICAL);
        }
            
        String hint = "";
        // With an empty startlist nothing can be filtered, so the filter buttons are disabled and
        // the hint asks for a name to be entered.
        if( mCompCnt == 0) {
            Utility.setEnabled(this, R.id.buttonCurrFilterL, false);
            Utility.setEnabled(this, R.id.buttonFullFilterL, false);
            Utility.setEnabled(this, R.id.buttonCurrFilterP, false);
            Utility.setEnabled(this, R.id.buttonFullFilterP, false);
            hint = getString(R.string.competitor_hint_enter);
        } else {
            hint = getString(R.string.competitor_hint_select);
        }
        enableForward(!mCompetitor.isEmpty());
        Utility.setText(this, R.id.textHint, hint);

        // The language row appears only in advanced mode, when not timed and when the event
        // language is not "en", because it switches between those two languages.
        enableMode = advancedMode && !isTimed() && !mEveLan.equals("en");
        doManageLanButtons(enableMode, mActLan);
        mModeView.setVisibility( enableMode ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.textSummaryInfo,
                advancedMode? View.VISIBLE : View.GONE);
    }

    /**
     * When authorized, this ends that state and clears chip and input. Otherwise it sets Dator
     * flag 1401 and keeps the screen on for an hour (3600 × 1000 ms).
     */
    public void actionLaunch( View aView) {
        if( mAuthorized) {
            mAuthorized = false;
            mCompChip = "";
            doClear();
        } else {
            Dator.setData(1401, true);
            increaseScreenOffTimeout(SCREEN_OFF_TIME * 1000);
        }
        doManageControls();
    }

    /**
     * Clears flag 1401, restores the normal screen timeout and resets the competitor through
     * doLogout.
     */
    public void actionClose( View aView) {
        Dator.setData(1401, false);
        resetScreenOffTimeout();
        doLogout();
        doManageControls();
    }

    /**
     * Replaces the selection with the digit, or inserts it at the cursor. A negative selection,
     * meaning no cursor, is clamped to 0, so the digit goes at the start.
     */
    public void actionDigit( View aView) {
        
        String digit = Utility.getText(aView);
        log(3, "Digit button '%s' pressed", digit);

        Editable editable = mCompView.getText();
        mDigitalUsed = true;
        if( editable != null) {
            int start = mCompView.getSelectionStart();
            int end = mCompView.getSelectionEnd();
            editable.replace(Math.max(start, 0), Math.max(end, 0), digit);
        }
        mDigitalUsed = false;
    }

    public void actionFilter( View v) {

        // The "Full" buttons set mFullMode so competitors in any list state are offered, not only
        // those with value 1. Setting the same text again makes the autocomplete filter run once
        // more with mShowFilter true.
        mFullMode = v.getId() == R.id.buttonFullFilterL || v.getId() == R.id.buttonFullFilterP;
        mCompetitor = mCompView.getText().toString();
        log(3, "Filter button pressed, pattern='%s', full=%s", mCompetitor, mFullMode);

        mDigitalUsed = false;
        mShowFilter = true;         
        mCompView.setText(mCompetitor);
        mCompView.setSelection(mCompetitor.length());
    }

    /**
     * Clears the chosen competitor and station but keeps mCompChip and mAccepted; doLogout clears
     * those as well.
     */
    private void resetCompetitor() {
        mCompetitor = "";
        mCompIdx = -1;
        mCompNum = "";
        mCompClass = -1;
        mSectIdx = -1;
        mSelector = false;
        
    }
    /**
     * Unlike resetCompetitor, this also resets the filter flags and the edit box and disables
     * forwarding.
     */
    private void doClear() {
        resetCompetitor();
        mDigitalUsed = false;
        mShowFilter = true;
        mFullMode = false;
        mCompView.setText(mCompetitor);
        enableForward( false);
    }

    public void actionClear( View v) {
        log(3, "Button CLEAR pressed");
        doClear();
    }

    /**
     * The scan result comes back in onActivityResult under CodeReader.REQUEST_CODE.
     */
    public void actionScan(View v) {
        CodeReader cr = new CodeReader(this);
        cr.initiateScan();
    }

    public void actionLan( View v) {
        if( v.getId() == R.id.buttonLanEng) {
            // The letter records which switch was made; it is stored as a parameter so handleBack
            // can undo it even after the activity is recreated.
            mStack += "L";
            putParam("Stack", mStack);
            setCurLan("en");
        } else {
            mStack += "E";
            putParam("Stack", mStack);
            setCurLan(mEveLan);
        }
    }

    public void actionUpload(View v) {
        log( 4, "Dispatching Results Activity for upload all files");
        // Opens Results with Action 1 and passes the current authorization along.
        Intent i = new Intent(this, Results.class);
        i.putExtra("Authorized", mAuthorized);
        i.putExtra("Action", 1);
        startActivityForResult(i, Utility.Mod.Results.ordinal());
    }

    //In fact, initialization of everything
    private void doLoad() {

        StringBuilder sb = new StringBuilder(200);
        SectorData sd;
        // cnt is the number of sectors. classSectors[i] ends up as the class of sector i when that
        // sector qualifies, and -1 otherwise.
        int cnt = Dator.getInt(mDelta + 1814);
        int[] classSectors = new int[cnt];

        if( mAction == 0) {
            
            //Preparing list of stations
            boolean[][] seen = new boolean[mClasses + 1][];
            String prefix;
            int i, j, k, l;

            for( j = 0; j <= mClasses; j++){
                maClStCnt[j] = 0;
                seen[j] = new boolean[Dator.MAX_STATION_NUMBER + 2];
                for( i = 1; i <= Dator.MAX_STATION_NUMBER + 1; i++){
                    seen[j][i] = false;
                }
            }
            
            mSectors = 0;
            mDefSectIdx = -1;

            l = 0;
            for( i = 0; i < cnt; i++){
                sd = Dator.getSector( mAppMode, i);
                classSectors[i] = -1;
                
                // Missing, zero-numbered, switched-off and classless sectors are skipped and keep
                // classSectors at -1.
                if( sd == null || sd.Num == 0 || !sd.On || sd.Class == -1)
                    continue;

                // A class number above mClasses is rewritten to 0 on the sector object itself.
                if( sd.Class > mClasses)
                    sd.Class = 0;
            
                classSectors[i] = sd.Class;
                seen[ sd.Class][ sd.Num] = true;

                if( l < sd.Num)
                    l = sd.Num;

                // mDefSectIdx keeps sd.Idx only while exactly one sector qualifies. With a first
                // qualifying sector it becomes that sector's Idx, and the second one sets it to -1
                // for good.
                mDefSectIdx = ++mSectors == 1 ? sd.Idx : -1;
                maClStCnt[sd.Class]++;
                maClStIdx[sd.Class] = i;

                // The result index is loaded only for sectors whose SeenNames is still null.
                if( sd.SeenNames == null){
                    Utility.loadResultIndex( mStorage, sd, mAppMode);
                }
            }

            // Joins consecutive station numbers into ranges per class. For stations 1,2,3,5: i=1
            // appends "1"; i=4 is unseen, so "-3" is appended; i=5 appends ", 5"; i=6 is unseen
            // and closes 5 without a suffix. That gives "1-3, 5".
            for( j = 0; j <= mClasses; j++) {
                prefix = Dator.getClass(j).mName;
                // In portrait each class starts on a new line. An empty class name produces no
                // "name: " label.
                prefix = (Utility.isLandscape(this) ? "    " : "\n    ") + (prefix.isEmpty() ? "" : prefix + ": ");
                k = 0;
                for( i = 1; i <= l + 1; i++) {
                    if( k == 0) {
                        if( seen[ j][ i]) {
                            sb.append(prefix);
                            sb.append(i);
                            k = i;
                        }
                    } else if( !seen[ j][ i]) {
                        if( i - 1 > k) {
                            sb.append("-");
                            sb.append(i - 1);
                        }
                        prefix = ", ";
                        k = 0;
                    }
                }
            }
            mStatList = sb.toString();
        }

        mCompCnt = Dator.getInt(314);
        ArrayList<CompData> listComp = new ArrayList<>(mCompCnt);
        
        // maCompIdx is sized to the startlist, but only its first mCompCurr entries are filled.
        mlCompNames = new ArrayList<>(mCompCnt);
        maCompIdx = new int[mCompCnt];
        mCompSeen = 0;
        mCompCurr = 0;

        //Competitor list inherited from the calling instance
        if( mCompListInherited) {
            
            int i;
            for( i = 0; i < maCompList.length; i++) {
                switch( maCompList[i]) {
                case 1:
                    listComp.add(Dator.getCompetitor(i));
                    break;
                case 2:
                    mCompSeen++;
                    listComp.add(Dator.getCompetitor(i));
                    break;
                }
            }
            for( ; i < mCompCnt; i++) {
                listComp.add(Dator.getCompetitor(i));
            }
            
        } else {

            // Without a startlist, mCompSeen becomes the largest ResCount of any sector among
            // classes 0 to max(mClasses, 1) − 1. For example, ResCounts 4 and 7 give 7.
            if( mCompCnt == 0) {  //No startlist defined so far
                
                int k, j = 0;

                for( int i = 0; i < Math.max(mClasses, 1); i++) {
                    k = 0;
                    for( j = 0; j < cnt; j++) {
                        sd = Dator.getSector(mAppMode, j);
                        if( sd != null && sd.Class == i && k < sd.ResCount) {
                            k = sd.ResCount;
                        }
                    }
                    mCompSeen = Math.max(mCompSeen, k);
                }
                
            } else {

                maCompList = new byte[mCompCnt];
                mCompSeen = 0;
                mCompCurr = 0;
                int e, j, k;

                for( int i = 0; i < mCompCnt; i++) {
                    CompData ci = Dator.getCompetitor(i);
                    maCompList[i] = 0;
                    e = 0;
                    k = 0;

                    //Count competitor's occurrences among all relevant stations
                    for( j = 0; j < cnt; j++) {
                        // A sector counts for a competitor with a class only when it is a
                        // qualifying sector of that class. For a competitor without a class (-1),
                        // every qualifying sector counts.
                        if( (ci.mClass != -1 || classSectors[j] != -1) &&
                                (ci.mClass == -1 || ci.mClass == classSectors[j])) {
                            e++;
                            // k counts the relevant sectors whose mDelta + 1841 list already holds
                            // the competitor's name.
                            if( Dator.containsLine(mDelta + 1841, j, ci.mName)) {
                                k++;
                            }
                        }
                    }
                    // With no relevant sector (e = 0) the competitor stays 0 and is not listed. e
                    // = 3 and k = 3 gives 2 and counts as seen; k = 1 gives 1.
                    if( e != 0) {
                        maCompList[i] = 1;
                        if( k == e) {
                            maCompList[i] = 2;
                            mCompSeen++;
                        }
                        log(2, "Added #%d (%d: %s) to competitor list, seen %d/%d\n",
                                mCompCurr, i, ci.mName, k, e);
                        listComp.add(ci);
                    }
                }
            }
        }
        
        // Case-insensitive name order. maCompIdx then maps each sorted position back to the
        // competitor index.
        Collections.sort(listComp, new Comparator<CompData>() {
            @Override
            public int compare(CompData lhs, CompData rhs) {
                return lhs.mName.compareToIgnoreCase(rhs.mName);
            }
        });

        for( CompData ci: listComp) {
            mlCompNames.add(ci.mName);
            maCompIdx[mCompCurr] = ci.mIdx;
            mCompCurr++;
        }

        // The adapter's filter walks its copy of mlCompNames in this sorted order, so its position
        // i lines up with maCompIdx[i].
        mAdapter = new AutoCompleteAdapter<>(this, mCompView, mlCompNames);
        mCompView.setAdapter(mAdapter);

        mCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position refers to the filtered dropdown, so mlFilter, which the filter built in
                // the same order, turns it into a competitor index.
                mFilterPos = position;
                log(2, "Clicked onto item %d/%d, idx=%d: %s\n",
                        position, id, mlFilter.get(position),
                        mlCompNames.get(position));
                mCompIdx = mlFilter.get(position);
                enableForward(true);
            }
        });
        
        log( 4, "Loaded %d competitors", mCompCnt);
    }
    
    private void returnTestLock( int res) {
        hideKeyboard();
        log(3, "Returning test result: %d", res);
        setRes(res);
        finish("test finished");
    }
    
    /**
     * On OK it records CompIdx on this activity's intent before setting the result and finishing.
     */
    private void returnSelComp( int res) {
        hideKeyboard();
        if( res == Activity.RESULT_OK)
            getIntent().putExtra("CompIdx", mCompIdx);
        log(3, "Returning selector result: %d, idx: %s", res, mCompIdx);
        setRes(res);
        finish("selection finished");
    }

    private void returnSelAssign() {
        // Stores the chip under Dator entry 308 for the chosen competitor, then returns OK.
        Dator.setData(308, mCompIdx, mCompChip);
        returnSelComp(Activity.RESULT_OK);
    }

    public void hndCancelSelection( ){
        returnSelComp(Activity.RESULT_CANCELED);
    }

    @Override
    protected boolean handleBack( String info) {
        String letter;

        log(3, "%s key pressed", info);

        switch( mAction) {
        case 6:
            returnSelComp(Activity.RESULT_CANCELED);
            return false;
        
        case 5:
            returnTestLock(Activity.RESULT_CANCELED);
            return false;
        
        default:
            if( !mStack.isEmpty()) {
                letter = mStack.substring(mStack.length() - 1);
                mStack = mStack.substring(0, mStack.length() - 1);
                putParam("Stack", mStack);
                switch( letter) {
                case "E":
                    setCurLan("en");
                    return false;
                case "L":
                    setCurLan(mEveLan);
                    return false;
                }
            }
        
            if( mBrother) {
                setRes( Activity.RESULT_CANCELED);
                finish("returning control to big brother");
                return false;
            }
            if( mAppMode == 2) {
                setRes( Activity.RESULT_CANCELED);
                finish("returning control to main screen");
                return false;
            }
        }
        return true;
    }

    public void hndAssignChip( ){
        returnSelAssign();
    }

    public void hndClearName( ){
        doClear();
    }

    /**
     * Keeps the typed name. Clearing index, class and station makes doAccept treat it as a new,
     * unknown competitor.
     */
    public void hndConfirmChange( ) {
        log( 3, "User confirmed name change");
        mCompClass = -1;
        mSectIdx = -1;
        mCompIdx = -1;
        doAccept();
    }

    public void hndIgnoreChange( ) {
        log( 3, "User confirmed previously selected name");
        // Drops the typed text and uses the name stored under Dator 330 for the competitor
        // selected earlier.
        mCompetitor = Dator.getStr(330, mCompIdx);
        doAccept();
    }

    /**
     * True while the station was chosen through Selector. A successful Marshal or Punch return
     * then clears only the station rather than logging the competitor out.
     */
    private boolean mSelector;
    
    /**
     * Asks Selector to pick one of the class's stations. The choice comes back as SectIdx in
     * onActivityResult, which calls doAccept again.
     */
    private void doSelectSector( int classIdx) {

        mSelector = true;
        log(4, "Dispatching Selector Activity for class %d", classIdx);
        Intent i = new Intent(this, Selector.class);
        i.putExtra("CompName", mCompetitor);
        i.putExtra("CompIdx", mCompIdx);
        i.putExtra("CompChip", mCompChip);
        i.putExtra("CompNum", mCompNum);
        i.putExtra("Language", mActLan);
        i.putExtra("ClassIdx", classIdx);
        startActivityForResult(i, Utility.Mod.Selector.ordinal());
    }

    public void hndAddCompetitor( ) {
        log( 3, "User confirmed previously selected name");
        // Adds the entry to the startlist and runs doAccept again with the new index, so it now
        // takes the path for a known competitor.
        mCompIdx = Startlist.addCompetitor(mCompetitor, mCompChip, mCompClass);
        doAccept();
    }

    /**
     * Selector with ClassIdx -1 and Action 7 chooses a course part. The returned SectIdx reaches
     * doAccept, which derives the class from it.
     */
    private void doSelectClass() {

        log(4, "Dispatching Selector Activity for class selection");
        Intent i = new Intent(this, Selector.class);
        i.putExtra("CompName", mCompetitor);
        i.putExtra("CompIdx", mCompIdx);
        i.putExtra("CompChip", mCompChip);
        i.putExtra("CompNum", mCompNum);
        i.putExtra("Language", mActLan);
        i.putExtra("ClassIdx", -1);
        i.putExtra( "Action", 7);
        startActivityForResult(i, Utility.Mod.Selector.ordinal());
    }

    /**
     * Modes 2 and 3 go to Marshal, and mode 4 goes to Punch under the Course request code; any
     * other mode does nothing. The event language is passed unless a language switch is still on
     * mStack.
     */
    public void doForward() {

        Bundle b = new Bundle();
        Intent i;
        int req;
        
        switch( mAppMode){
        case 2:
        case 3:
            log(4, "Dispatching Marshal Activity at Station #%d", mSectIdx);
            i = new Intent(this, Marshal.class);
            req = Utility.Mod.Marshal.ordinal();
            break;
        case 4:
            log(4, "Dispatching Punch Activity for Punch/Task #%d", mSectIdx);
            i = new Intent(this, Punch.class);
            req = Utility.Mod.Course.ordinal();
            break;
        default:
            return;
        }
        
        hideKeyboard();
        b.putInt("Action", 0);
        b.putInt("SectIdx", mSectIdx);
        b.putString("CompName", mCompetitor);
        b.putString("CompChip", mCompChip);
        b.putString("CompNum", mCompNum);
        b.putInt("CompIdx", mCompIdx);
        b.putString("Language", mStack.isEmpty() ? mEveLan : mActLan);

        i.putExtras(b);
        startActivityForResult(i, req);
    }

    /**
     * Decides what follows for the current entry: chip handling in action 6, then class and
     * station, the start number rule, then Selector, a repeat warning, forwarding or the
     * add-competitor confirmation. Each branch that opens a dialog or activity returns, and its
     * handler calls back in.
     */
    private void doAccept() {

        int cls;
        int secCnt;

        mAccepted = true;
        mCompClass = -1;
        if( mCompIdx > -1){
            // For a known competitor in chip mode: an empty stored chip is assigned at once, an
            // identical chip is simply confirmed, and a different chip needs the reassign dialog.
            if( mAction == 6) {
                String ch = Dator.getStr(308, mCompIdx);
                if( ch.isEmpty()){
                    returnSelAssign();
                    return;
                }
                if( ch.equals(mCompChip)) {
                    returnSelComp(Activity.RESULT_OK);
                    return;
                }
                Utility.showAlertDialog(this,
                        getString(R.string.competitor_sure_reassign_title),
                        getString(R.string.competitor_sure_reassign),
                        3, "hndAssignChip", "hndClearName", "hndClearName");                
                return;
            }
            mCompClass = Dator.getInt(310, mCompIdx);
        } 
        if( mCompClass == -1 && mClasses == 1){ //If only one class, it must be it
            mCompClass = 1;
        }
        // A single qualifying sector in the race is used whenever no station has been chosen.
        if( mSectIdx == -1 && mDefSectIdx != -1){
            mSectIdx = mDefSectIdx;
        }
        // Without a station, the class decides. A class with 2 sectors gives secCnt 2 and leads to
        // Selector, while 1 sector is used directly. With no class, all sectors count and position
        // maClStIdx[0] is proposed.
        if( mSectIdx == -1) {
            if( mCompClass != -1){
                secCnt = maClStCnt[mCompClass];
                mSectIdx = maClStIdx[mCompClass];
            } else {
                secCnt = mSectors;
                mSectIdx = mSectors== 1 ? mDefSectIdx : maClStIdx[0];
            }
        } else {
            // A station chosen already counts as one sector. The class is then read from the
            // sector table for that index, not kept from the competitor.
            secCnt = 1;
            // In chip assignment the index is a course part (Selector with Action 7)
            mCompClass = Dator.getInt((mAction == 6 ? -1400 : mDelta) + 1810, mSectIdx);
        }

        log(3, "Accepted competitor %s (Idx: %d, FilterPos: %d, Chip: %s, Num: %s), Sectors: %d(#%d,...)",
            mCompetitor, mCompIdx, mFilterPos, mCompChip, mCompNum, secCnt, mSectIdx);
        
        if( mRaceAssign && mCompIdx == -1 && mCompChip.isEmpty()){ //No chip allowed
            
            // When the race assigns numbers, a new entry without a chip must start with digits,
            // spaces and text, e.g. "12 Team", and that number must not be in Dator entry 331 yet.
            if( !mCompetitor.matches("[0-9]+ +.+")){
                Utility.showMsgBox(this, getString(R.string.err_no_number_in_name), null);
                return;
            }

            // The text before the first space is the start number, e.g. "12" from "12 Team".
            int i = mCompetitor.indexOf(' ');
            String sd = mCompetitor.substring( 0, i);

            if( Dator.searchArray(331, sd, 0) != -1){
                Utility.showMsgBox(this, String.format(
                        getString(R.string.err_start_number_used), sd), null);
                return;
            }
        }
        
        // In chip mode a known competitor returns OK, and an unknown one without a class first
        // needs a class chosen. An unknown one with a class goes on to the add confirmation.
        if( mAction == 6) {
            if( mCompIdx > -1){
                returnSelComp(Activity.RESULT_OK);
                return;
            }
            if( mCompClass == -1) {
                doSelectClass();
                return;
            }
        } else {
            // More than one possible station leads to Selector. Without number assignment even an
            // unknown name is forwarded directly; with it, only known competitors are.
            if( secCnt > 1) {
                doSelectSector( mCompClass);
                return;
            }
            if( !mRaceAssign || mCompIdx > -1){
                // If the name is already in the station's result list, a yes/no dialog appears and
                // its yes calls doForward. The button is re-enabled so the user can try again.
                if( Dator.containsLine(mDelta + 1841, mSectIdx, mCompetitor)) {
                    Utility.showYesNo(this, getString(R.string.selector_section_repeated_title),
                            getString(R.string.selector_section_repeated),
                            "doForward", null, null);
                    enableForward(true);
                    return;
                }            
                doForward();
                return;
            }
        }
        // Add new competitor confirmation
        String sd = String.format("%s: %s\n", getString(R.string.competitor), mCompetitor);
        if( !mCompChip.isEmpty())
            sd += String.format("%s: %s\n", getString(R.string.chip_number), mCompChip);
        if( mClasses > 1)
            sd += String.format("%s: %s\n", getString(R.string.class_), Dator.getStr(230, mCompClass));
        sd += getString(R.string.startlist_add_competitor_confirm);

        Utility.showYesNo(this, getString(R.string.startlist_add_competitor_title), sd,
                "hndAddCompetitor", null, null);
    }

    public void actionAccept( View aView) {

        log(3, "Forward button pressed");
        enableForward(false);
        mCompetitor = Utility.getText(mCompView);
        mSectIdx = -1; // a station left from a refused entry must not be reused

        if( isAuthorizedUser() || mAction == 5)
            return; // no more legal users...

        // With no startlist, any non-empty text is accepted as a name.
        if( mCompCnt == 0){
            if( mCompetitor.isEmpty()){
                Utility.showToast(this, R.string.err_short_competitor, 0);
                return;
            }
            doAccept();
            return;
        }

        mFilterCnt = mlFilter.size();
        log(2, "Final filter position: %d/%d, recently selected idx %d", mFilterPos, mFilterCnt, mCompIdx);

        // With exactly one candidate left, it is accepted without being clicked.
        if( mFilterCnt == 1) {
            mCompIdx = mlFilter.get(0);
            mCompetitor = mlCompNames.get(0);
            log(3, "Selected #%d/%d idx=%d, text=%s", mFilterPos, mFilterCnt, mCompIdx, mCompetitor);
            doAccept();
            return;
        }
        
        // A clicked position counts only if the box still shows exactly that name; otherwise the
        // flow goes on to the checks below.
        if( mFilterPos > -1 && mFilterPos < mFilterCnt) {
            if( mCompetitor.equals(mlCompNames.get(mFilterPos))) {
                mCompIdx = mlFilter.get(mFilterPos);
                log(3, "Selected #%d/%d, idx=%d, text=%s", mFilterPos, mFilterCnt, mCompIdx, mCompetitor);
                doAccept();
                return;
            }
            log(6, "UNEXPECTED: pos=%d/%d, idx=%d, filter='%s', editbox='%s'",
                    mFilterPos, mFilterCnt, mCompIdx, mlCompNames.get(mFilterPos), mCompetitor);
        }

        if( mCompIdx == -1){
            if( mCompCnt > 0){
                // A digits-only entry is looked up as a start number. If found, the stored name
                // replaces it; if not, mCompIdx stays -1 and the digits go on as a new name with
                // mCompNum set.
                if( smNumberPat.matcher(mCompetitor).matches()){ // Number pattern
                    mCompNum = mCompetitor;
                    mCompIdx = Dator.searchArray(331, mCompNum, 0);
                    if( mCompIdx != -1){
                        mCompetitor = Dator.getStr(330, mCompIdx);
                    }
                } else {
                    // Other new names need at least 4 characters, so "abc" is refused and "abcd"
                    // is allowed.
                    if( mCompetitor.length() < 4){
                        Utility.showToast(this, R.string.err_short_competitor, 0);
                        return;
                    } // Otherwise new name allowed as well
                }
            } else {
                if( mCompetitor.isEmpty()){
                    Utility.showToast(this, R.string.err_short_competitor, 0);
                    return;
                }
            }
            doAccept();
            return;
        }
        
        log(3, "Previous selection '%s' (%d), current name '%s'",
                Dator.getStr(330, mCompIdx), mCompIdx, mCompetitor);

        // The index came from an earlier selection but the text was changed. Confirming keeps the
        // new text as a name, and ignoring restores the stored one.
        Utility.showAlertDialog(this, getString(R.string.competitor_sure_change_title),
                getString(R.string.competitor_sure_change),
                3, "hndConfirmChange", "hndIgnoreChange", null);
    }

    private void doLogout() {
        log(3, "Logout requested in %s called from %s", getClass().getName(), mCaller);
        // A child instance finishes with result 3 but still runs the reset below.
        if( mBrother){
            setRes(3);
            finish("returning control to big brother");
        }
        resetCompetitor();
        mCompChip = ""; // the chip leaves with its competitor
        mAccepted = false;
        log(3, "Resetting language conditions: act=%s, eve=%s", mActLan, mEveLan);
        // Outside timed sessions the event language comes back: setCurLan when a different
        // language is active, otherwise just setLocale.
        if( !isTimed()) {
            if (!mActLan.equals(mEveLan))
                setCurLan(mEveLan);
            else
                setLocale(mEveLan);
        }
    }

    private void forceRestart() {
        log(4, "Dispatching new Activity due to fixing filter");
        Intent i = new Intent(this, Competitor.class);
        i.putExtra("Action", mAction);
        i.putExtra("Language", mActLan);
        i.putExtra("CompChip", mCompChip);
        i.putExtra("Password", mAuthPIN);
        // Passing the list lets the new instance skip recounting results in doLoad.
        i.putExtra("CompList", maCompList);
        startActivityForResult(i, Utility.Mod.Competitor.ordinal());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        log( 4, "Returned from req=%s, res=%d, data=%s",
                Utility.Mod.Name(requestCode), resultCode, data);
        // Authorization is dropped after every child result, so a protected action needs the PIN
        // again.
        setAuthorization(false);

        if( requestCode == Utility.Mod.Marshal.ordinal() ||
                requestCode == Utility.Mod.Course.ordinal()){
            // OK from Marshal or Punch clears only the station when Selector chose it, and
            // otherwise logs out. Results 2 and 3 log out, and CANCELED clears just the chip.
            if( resultCode == Activity.RESULT_OK) {
                if( mSelector)
                    mSectIdx = -1;
                else {
                    doLogout();
                }
                return;
            }

            if( resultCode == 3 ||
                resultCode == 2) {
                doLogout();
                return;
            }
            if( resultCode == Activity.RESULT_CANCELED) {
                mCompChip = "";
            }
            return;
        }

        // The scanned code goes where a typed entry goes and is accepted once the list is filtered
        if( requestCode == CodeReader.REQUEST_CODE) {
            if( resultCode == Activity.RESULT_OK) {
                mCompetitor = data.getStringExtra("SCAN_RESULT");
                // Posted to the edit box so it runs after this callback. The listener calls
                // actionAccept only once filtering is complete, so mlFilter already reflects the
                // scanned text.
                mCompView.post(new Runnable() { public void run() {
                    mCompView.setText(mCompetitor);
                    mAdapter.getFilter().filter(mCompetitor, new Filter.FilterListener() {
                        public void onFilterComplete(int count) { actionAccept(mForwView); } });
                } });
            }
            return;
        }

        if( requestCode != Utility.Mod.Competitor.ordinal()){
            // Other screens: Race finishes with CANCELED when Dator 29 is below 1 and with 4
            // otherwise; Stations and Preferences finish with 4. Selector OK carries on in
            // doAccept with the station, and anything else logs out.
            if( requestCode == Utility.Mod.Race.ordinal()){
                if( Dator.getInt(29) < 1)
                    setRes(Activity.RESULT_CANCELED);
                else
                    setRes(4);
                finish("Race reconfiguration");
                return;
            }
            if( requestCode == Utility.Mod.Stations.ordinal()){
                setRes(4);
                killBusy();
                finish("Sectors reconfiguration");
                return;
            }
            if( requestCode == Utility.Mod.Preferences.ordinal()){
                setRes(4);
                finish("Preferences reconfiguration");
                return;
            }
            if( requestCode == Utility.Mod.Selector.ordinal()){
                if( resultCode == Activity.RESULT_OK) {
                    mSectIdx = data.getIntExtra("SectIdx", -1);
                    doAccept();
                } else {
                    doLogout();
                }
                return;
            }
            doLogout();
            return;
        }

        // From here on the result comes from a child Competitor. The test result is passed
        // straight up, and 4 makes this instance finish too.
        if( mAction == 5) {
            returnTestLock( resultCode);
            return;
        }

        if( resultCode == 4){
            setRes(resultCode);
            finish("Brother exit");
            return;
        }
        // A chip-selection child that returned OK with an index selects that competitor here;
        // every other case falls through to logout.
        if( data != null && data.getIntExtra("Action", 0) == 6) {
            if( resultCode == Activity.RESULT_OK) {
                mCompIdx = data.getIntExtra("CompIdx", -1);
            } else {
                mCompIdx = -1;
            }
            if(mCompIdx != -1){
                mCompetitor = Dator.getStr(330, mCompIdx);
                doAccept();
                return;
            }
        }
        
        doLogout();
    }

    @Override
    protected void onNewIntent( Intent intent){
        super.onNewIntent(intent);
        log(2, "onNewIntent called");
        resolveIntent(intent);
    }

    private void selectCompetitorForChip( ){

        log(4, "Dispatching Competitor Activity");
        Intent i = new Intent(this, Competitor.class);
        // Opens a child in chip mode with the current chip and list; its choice comes back through
        // the Action 6 branch of onActivityResult.
        i.putExtra("Action", 6);
        i.putExtra("CompChip", mCompChip);
        i.putExtra("CompList", maCompList);
        startActivityForResult(i, Utility.Mod.Competitor.ordinal());
    }
    
    /**
     * Accepts only the three NFC discovery actions. A tag arriving while mCompChip is set is
     * ignored, so one chip is handled at a time.
     */
    private void resolveIntent(Intent intent) {
        // Parse the intent
        
        String action = intent.getAction();
        log(4, "resolveIntent called for action %s", action);

        if( !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) &&
                !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) &&
                !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            log(5, "Unknown action %s in resolveIntent()!", action);
            Utility.showToast(this, "Unknown action " + action + "!", 0);
            return;
        }

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage[] msgs;

        if( rawMsgs != null) {
            log(5, "Found %d raw NFC messages!", rawMsgs.length);
            msgs = new NdefMessage[rawMsgs.length];
            for( int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        }
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String tagString = dumpTagData(tag);
        id = tagString.getBytes();

        if( !mCompChip.isEmpty()){
            log(3, "Ignoring Intent due to nonempty chip number (%s)", mCompChip);
            return;
        } 

        // A 150 ms beep confirms the read, and the generator is released after the same delay.
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        toneG.startTone(44, 150);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneG.release();
            }
        }, 150);

        int idx = 0;
        int cn = NfcHandler.getChipNum(this, tag);
        // A chip number of 0 does nothing. Otherwise the PIN check runs first, exactly as for
        // typed input.
        if( cn != 0){
            mCompChip = Integer.toString(cn);

            if( isAuthorizedUser() || mAction == 5) {
                return;
            }
            mCompIdx = -1;
            mSectIdx = -1;
            // searchArray returns the next competitor at or after idx holding this chip. A holder
            // whose class has no qualifying sector is skipped with idx++, so the first holder that
            // can be timed here wins.
            while( (idx = Dator.searchArray(308, mCompChip, idx)) != -1) {
                CompData ci = Dator.getCompetitor(idx);
                if( ci.mClass != -1 && maClStCnt[ci.mClass] != 0) {
                    mCompIdx = idx;
                    mCompetitor = Dator.getStr(330, idx);
                    doAccept();
                    return;
                }
                idx++;
            }
            // An unassigned chip is matched to a competitor through a child screen when the race
            // assigns numbers; otherwise it goes on under the placeholder name "NONAME NFC" plus
            // the chip number.
            if( mRaceAssign){
                mCompetitor = "";
                selectCompetitorForChip();
                return;
            }
            mCompetitor = "NONAME NFC " + mCompChip;
            doAccept();
            return;
        }
    }

    private void displayMsgs(NdefMessage[] msgs) {
        // Only the first message is shown, one line per parsed record.
        if (msgs == null || msgs.length == 0) return;

        StringBuilder builder = new StringBuilder();
        List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0]);
        final int size = records.size();

        for (int i = 0; i < size; i++) {
            ParsedNdefRecord record = records.get(i);
            String str = record.str();
            builder.append(str).append("\n");
        }

        Utility.showToast(this, "NFC: " + builder.toString(), 0);
    }

    private String toHex( byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Writes the bytes from last to first, two lowercase hex digits each, so {0x01, 0xAB}
        // gives "ab01".
        for (int i = bytes.length - 1; i >= 0; --i) {
            int b = bytes[i] & 0xff;
            if (b < 0x10) sb.append('0');
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    private String getTagID(Tag tag) {
        return toHex(tag.getId());
    }

    private String dumpTagData( Tag tag) {
        StringBuilder sb = new StringBuilder();
        byte[] id = tag.getId();
        sb.append("ID (hex): ").append(toHex(id)).append('\n');

        sb.append("Technologies: ");
        for (String tech : tag.getTechList()) {
            // substring(17) removes the "android.nfc.tech." package prefix, so
            // "android.nfc.tech.NfcA" is shown as "NfcA". The trailing ", " is then deleted.
            sb.append(tech.substring(17)).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());

        return sb.toString();
    }

    /**
     * Non-static inner adapter whose filter reads the activity's mFullMode, mShowFilter,
     * maCompList and maCompIdx and publishes mlFilter, so results always match the list doLoad
     * built.
     */
    public class AutoCompleteAdapter<T> extends ArrayAdapter<T> implements Filterable {

        /**
         * performFiltering runs off the main thread, so enableForward is posted through this
         * main-looper handler.
         */
        private final Handler handler;
        private final List<T> listObjects;

        private final AutoCompleteTextView mCompView;

        private class ViewHolder {
            TextView title;
        }

        public AutoCompleteAdapter(Context aContext, AutoCompleteTextView compView, List<T> objects) {
            super(aContext, R.layout.row_competitor, objects);
            handler = new Handler(Looper.getMainLooper());
            // publishResults clears and refills the adapter's own list, so the full list must be
            // kept separately here.
            listObjects = new ArrayList<>(objects);
            mCompView = compView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private final Filter mFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                log(2, "Filter performed, pattern '%s'", constraint);

                FilterResults filterResults = new FilterResults();
                List<T> filterData = new ArrayList<>();
                ArrayList<Integer> indexData = new ArrayList<>();

                if (constraint != null) {
                    int i = 0;

                    for (T item: listObjects) {
                        String sd = item.toString();
                        if (sd.toLowerCase().contains(constraint.toString().toLowerCase())
                                && (mFullMode || maCompList[maCompIdx[i]] == 1)) {
                            filterData.add(item);
                            indexData.add(maCompIdx[i]);
                        }
                        i++;
                    }
                } else {

                    int i = 0;

                    for (T item: listObjects) {
                        if (mFullMode || maCompList[maCompIdx[i]] == 1) {
                            filterData.add(item);
                            indexData.add(maCompIdx[i]);
                        }
                        i++;
                    }
                }

                // Pad input (mShowFilter false) with several matches returns nothing, so only a
                // unique match is offered.
                if( indexData.size() > 1 && !mShowFilter) {
                    filterData.clear();
                    indexData.clear();
                }
                
                // mlFilter is replaced as a whole list and its count is updated under the
                // adapter's lock.
                synchronized( AutoCompleteAdapter.this) {
                    mlFilter = indexData;
                    mFilterCnt = mlFilter.size();
                }

                filterResults.values = filterData;
                filterResults.count = filterData.size();

                // Forwarding is enabled for exactly one match with non-empty text, or for no match
                // with at least 3 characters, which allows a new name. "Xyz" with no hit enables
                // it; "Xy" does not.
                final boolean found = constraint != null && 
                        ( filterResults.count == 1 && constraint.length() > 0 ||
                        filterResults.count == 0 && constraint.length() >= 3);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        enableForward(found);
                    }
                });

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, final FilterResults results) {

                final int finalCount = results.count;
                
                if (results.values == null)
                    notifyDataSetInvalidated();
                else {

                    if (mCompView != null)
                        mCompView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread after filtering. The dropdown opens when
                                // there is text and mShowFilter is on, or when exactly one result
                                // remains.
                                if ( mCompView.getText().length() > 0 && mShowFilter || finalCount == 1)
                                    mCompView.showDropDown();
                                else
                                    mCompView.dismissDropDown();
                            }
                        });

                    List<T> filteredList = (List<T>) results.values;
                    clear();
                    for (T object : filteredList)
                        add(object);

                    if (results.count > 0) {
                        notifyDataSetChanged();
                        log(2, "Publishing %d results", results.count);
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            T object = getItem(position);
            ViewHolder viewHolder;

            if( convertView == null){

                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_competitor,
                        parent, false);
                viewHolder.title = (TextView) convertView.findViewById(R.id.textCompetitor);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.title.setText(object.toString());

            return convertView;
        }
    }
}
