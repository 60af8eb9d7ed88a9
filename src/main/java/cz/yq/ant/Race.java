/*
 * Implements the race settings screen, which holds its editable values in two ParamSet objects.
 * mCurr tracks what the user edits, and mOrig is a snapshot of what was last read from or written
 * to Dator. Values flow from Dator into mCurr in doLoadOptions, into the views in doFillOptions,
 * and back from the views in doTakeOptions. They are then checked by checkOptions and written by
 * saveOptions. When the settings source changed, doLoadConfig fetches a configuration file and
 * postLoad handles the result. Differences between mCurr and mOrig decide whether leaving the
 * screen asks to save and whether a new download is offered. doManageControls recomputes
 * visibility, enabling and the instruction rows after nearly every change; instruction rows are
 * ordered by each Option's mOrder and tied to instructions through InstrRow.mLink.
 */
package cz.yq.ant;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

/**
 * The public hnd* methods are named by strings passed to Utility.showYesNo, such as "hndDownload",
 * "hndSave" and "hndExit", so a rename must also change those strings.
 */
public class Race extends AntActivity {

    /**
     * Fixed data for one instruction: the Dator key under which its encoded order and on state are
     * stored, its label, and whether its checkbox may be ticked. Entries are indexed by Instr
     * ordinal.
     */
    class Instruction {
        int         mID;
        String      mText;
        boolean     mEnabled;
    }

    /**
     * One visible row of the instruction list. mIdx is the row's screen position and is also
     * stored as the tag on its checkbox and arrow buttons. mLink is the index into mInstructions
     * and mInstrList of the instruction currently shown in that row; doManageControls recomputes
     * it from mOrder.
     */
    class InstrRow {
        View        mGroupView;
        CheckBox    mCheckBox;
        ImageButton mUp;
        ImageButton mDown;
        int         mIdx;
        int         mLink;
    }

    private static final String NAME = "Race";
    /**
     * Incremented on every onCreate and passed to startCreation together with NAME.
     */
    private static int smCounter = 0;
    /**
     * Sizes every instruction array and must equal the number of Instr constants, because those
     * arrays are indexed by Instr ordinals.
     */
    private static final int INSTRUCTIONS = 5;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    /**
     * Set when the screen should close once a pending load has finished; doManageControls checks
     * it first and calls finish only while mLoadPending is false.
     */
    private boolean                 mExitPending;
    /**
     * True until the first onResume, which moves focus to the URL text once.
     */
    private boolean                 mScrollPending;
    /**
     * Set by doLoadConfig and cleared in postLoad, so a second download cannot start while one is
     * running.
     */
    private boolean                 mLoadPending;
    private ImageButton             mSearch;
    private ImageButton             mDownload;
    private ViewGroup               mEventIDLayout;
    /**
     * Original colour of the mode heading, restored on each refresh before an unknown mode may
     * turn it red.
     */
    private int                     mAppModeHeadColor;
    private TextView                mAppModeHeadView;
    private Spinner                 mAppModeView;
    private Spinner                 mCorrView;
    private EditBox                 mIDView;
    private CheckBox                mTestModeView;
    private CheckBox                mRecordingView;
    private CheckBox                mFixedOrderView;
    private CheckBox                mWritingView;
    private CheckBox                mAssigningView;
    private CheckBox                mInstrLocalView;
    private CheckBox                mInstrSingleView;
    private CheckBox                mInstrSecondsView;
    private ViewGroup               mInstructionLayout;
    private CheckBox                mLockView;
    private EditBox                 mDayView;
    private EditBox                 mMonView;
    private EditBox                 mYearView;
    /**
     * List handed to Linker as "Built-in"; entries may contain the $race_id placeholder, which
     * makes a race ID necessary.
     */
    private String[]                maBuiltIn;
    private String[]                mPermissions = {Manifest.permission.RECORD_AUDIO};

    private InstrRow[]              mInstrRows = new InstrRow[INSTRUCTIONS];
    private Instruction[]           mInstructions = new Instruction[INSTRUCTIONS];

    /**
     * Counts read from Dator in doLoadOptions. doManageControls shows stations, courses and
     * competitors, or zero for each when the source has changed.
     */
    private int                     mCourses;
    private int                     mStations;
    private int                     mStartCnt;
    private int                     mFinishCnt;
    private int                     mCompetitors;

    /**
     * mCurr is edited by the screen, and mOrig keeps the last loaded or saved values for
     * comparison. doLoadOptions and saveOptions resync mOrig from mCurr.
     */
    private ParamSet                mCurr;
    private ParamSet                mOrig;

    /**
     * Ordinals index mInstructions, mInstrList and the default order, so the order of these
     * constants is part of the stored layout.
     */
    private enum Instr {
        SIT, CARD, MAPS, SPEAK, TASKS,
    }

    /**
     * Every instruction starts enabled; doManageControls later disables MAPS, SPEAK and TASKS
     * outside the normal app modes.
     */
    private void addInstruction(int index, int id, String text) {
        mInstructions[index] = new Instruction();
        mInstructions[index].mID = id;
        mInstructions[index].mText = text;
        mInstructions[index].mEnabled = true;
    }

    /**
     * Creates one row per instruction and tags each checkbox and arrow with the row index, so
     * actionCheck, actionUp and actionDown know which row was hit. The rows' text and checked
     * state are filled later by doManageControls.
     */
    private void doBuildRows() {
        mInstructionLayout.removeAllViews();
        for (int i = 0; i < INSTRUCTIONS; i++) {
            InstrRow row = new InstrRow();
            mInstrRows[i] = row;
            row.mIdx = i;
            row.mGroupView = LayoutInflater.from(this).inflate(R.layout.row_instructions, mInstructionLayout, false);
            row.mCheckBox = row.mGroupView.findViewById(R.id.checkBox);
            row.mUp = row.mGroupView.findViewById(R.id.buttonUp);
            row.mDown = row.mGroupView.findViewById(R.id.buttonDown);
            mInstructionLayout.addView(row.mGroupView);
            row.mCheckBox.setTag(row.mIdx);
            row.mUp.setTag(row.mIdx);
            row.mDown.setTag(row.mIdx);
        }
        // Hiding the first up arrow and the last down arrow keeps doSwapRows from stepping past
        // either end of mInstrRows.
        mInstrRows[0].mUp.setVisibility(View.INVISIBLE);
        mInstrRows[INSTRUCTIONS - 1].mDown.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If startCreation refuses, the rest of setup is skipped and none of the fields are
        // initialised.
        if (!startCreation(NAME, ++smCounter)) {
            return;
        }
        setAppLocale();
        setResources(R.layout.activity_race, R.menu.menu_help);
        setTitle(R.string.action_race);
        // Each instruction gets its Dator key and a label built from a prefix string and a quoted
        // hint. doLoadOptions and saveOptions read and write the instruction's Option under that
        // key, so these keys must stay stable.
        addInstruction(Instr.SIT.ordinal(), 944,
                String.format("%s \"%s\"", getString(R.string.instruction), getString(R.string.marshal_hint_sit)));
        addInstruction(Instr.CARD.ordinal(), 906,
                String.format("%s \"%s\"", getString(R.string.instruction), getString(R.string.marshal_hint_card)));
        addInstruction(Instr.MAPS.ordinal(), 927,
                String.format("%s \"%s\"", getString(R.string.query), getString(R.string.marshal_hint_maps)));
        addInstruction(Instr.SPEAK.ordinal(), 945,
                String.format("%s \"%s\"", getString(R.string.query), getString(R.string.marshal_hint_speak)));
        addInstruction(Instr.TASKS.ordinal(), 950,
                getString(R.string.pref_instr_tasks));
        // Both ParamSets and mInstructions must exist before doLoadOptions, which fills mCurr from
        // the instruction keys and then copies it into mOrig.
        mCurr = new ParamSet();
        mOrig = new ParamSet();
        // doLoadOptions only touches Dator and the ParamSets, so it can run before any view is
        // looked up.
        doLoadOptions();
        mInstrLocalView = findViewById(R.id.checkInstrLocal);
        mInstrSingleView = findViewById(R.id.checkInstrSingle);
        mInstrSecondsView = findViewById(R.id.checkInstrSeconds);
        mFixedOrderView = findViewById(R.id.checkFixedOrder);
        mRecordingView = findViewById(R.id.checkRecording);
        mTestModeView = findViewById(R.id.checkTestMode);
        mAssigningView = findViewById(R.id.checkAssignToStartlist);
        mWritingView = findViewById(R.id.checkToeWrite);
        mAppModeView = findViewById(R.id.spinnerAppMode);
        mAppModeHeadView = findViewById(R.id.textModeHead);
        mCorrView = findViewById(R.id.spinnerCorrections);
        mLockView = findViewById(R.id.checkLock);
        mIDView = findViewById(R.id.editRaceID);
        mDayView = findViewById(R.id.editRaceDay);
        mMonView = findViewById(R.id.editRaceMon);
        mYearView = findViewById(R.id.editRaceYear);
        Utility.setNext(this, R.id.editRaceID, -1);
        Utility.setNext(this, R.id.editRaceDay, R.id.editRaceMon);
        Utility.setNext(this, R.id.editRaceMon, R.id.editRaceYear);
        Utility.setText(this, R.id.textRaceDay, getString(R.string.race_date_day)+":");
        Utility.setText(this, R.id.textRaceMon, getString(R.string.race_date_mon)+":");
        Utility.setText(this, R.id.textRaceYear, getString(R.string.race_date_year)+":");
        // Captured once so doManageControls can undo the red colour used for an unknown mode.
        mAppModeHeadColor = mAppModeHeadView.getCurrentTextColor();
        mScrollPending = true;
        mLoadPending = false;
        mExitPending = false;
        mSearch = findViewById(R.id.buttonSearch);
        mDownload = findViewById(R.id.buttonDownload);
        mEventIDLayout = findViewById(R.id.layoutRaceID);
        maBuiltIn = new String[] {
                "https://ant.maker.example/download-ini.cgi?id=$race_id",
                "https://preoresultat.se/ANT/download.php?c_id=$race_id",
                "https://top.maker.example/api/ant/generate-ini?id=$race_id",
                "http://192.168.43.1:1968/AMS",
        };
        createHelp(HelpDialog.Topic.RACE);
        // The layout must be found before doBuildRows, which clears it and adds the rows to it.
        mInstructionLayout = findViewById(R.id.layoutInstrList);
        doBuildRows();
        // One listener serves both spinners and tells them apart by view ID. The selected position
        // is stored directly as the mode number, so the item order of the array resources defines
        // the mode values.
        AdapterView.OnItemSelectedListener adSelectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> spinner,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                int i = spinner.getId();
                if (i == R.id.spinnerAppMode) {
                    log(2, "App mode selected: %d/%d", selectedItemPosition, selectedId);
                    mCurr.mAppMode = selectedItemPosition;
                } else if (i == R.id.spinnerCorrections) {
                    log(2, "Corr mode selected: %d/%d", selectedItemPosition, selectedId);
                    mCurr.mCorrMode = selectedItemPosition;
                }
                doManageControls();
            }
        };
        mAppModeView.setOnItemSelectedListener(adSelectListener);
        Utility.setSpinnerAdapter(this, mAppModeView, R.array.app_mode);
        mCorrView.setOnItemSelectedListener(adSelectListener);
        Utility.setSpinnerAdapter(this, mCorrView, R.array.corr_mode);
        Dator.setData(1401, false);
        resetScreenOffTimeout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onRestoreInstanceState as well, so the views always show mCurr before the
        // controls are recomputed from it.
        doFillOptions();
        doManageControls();
        // The flag is cleared here, so only the first resume after creation moves focus to the URL
        // field.
        if (mScrollPending) {
            mScrollPending = false;
            View focusView = findViewById(R.id.textTargetURL);
            focusView.requestFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Views are read first so the bundle holds what is on screen rather than the values last
        // loaded from Dator.
        doTakeOptions();
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("URL", mCurr.mURL);
        savedInstanceState.putInt("Type", mCurr.mIniType);
        savedInstanceState.putString("ID", mCurr.mID);
        savedInstanceState.putInt("Year", mCurr.mYear);
        savedInstanceState.putInt("Mon", mCurr.mMon);
        savedInstanceState.putInt("Day", mCurr.mDay);
        savedInstanceState.putInt("Times", mCurr.mTimes);
        savedInstanceState.putString("Charset", mCurr.mChs);
        savedInstanceState.putString("Username", mCurr.mUsername);
        savedInstanceState.putString("Password", mCurr.mPassword);
        log(2, "Saving instance, URL=%s, Race=%s/%d.%d.%d",
                mCurr.mURL, mCurr.mID, mCurr.mDay, mCurr.mMon, mCurr.mYear);
        savedInstanceState.putInt("AppMode", mCurr.mAppMode);
        savedInstanceState.putInt("CorrMode", mCurr.mCorrMode);
        savedInstanceState.putBoolean("FixedOrder", mCurr.mFixedOrder);
        savedInstanceState.putBoolean("Recording", mCurr.mRecording);
        savedInstanceState.putBoolean("TestMode", mCurr.mTestMode);
        savedInstanceState.putInt("RaceChip", mCurr.mRaceChip);
        savedInstanceState.putBoolean("AssignChips", mCurr.mAssigning);
        savedInstanceState.putBoolean("AuthOn", mCurr.mAuthOn);
        savedInstanceState.putString("AuthPIN", mCurr.mAuthPIN);
        savedInstanceState.putBoolean("InstrLocal", mCurr.mInstrLocalData);
        savedInstanceState.putBoolean("InstrSingle", mCurr.mInstrSingleData);
        savedInstanceState.putBoolean("InstrSeconds", mCurr.mInstrSecondsData);
        // Each instruction's order and on state are stored under a key with its index appended,
        // for example "InstrOrder0".
        for (int i = 0; i < INSTRUCTIONS; i++) {
            savedInstanceState.putInt("InstrOrder" + i, mCurr.mInstrList[i].mOrder);
            savedInstanceState.putBoolean("InstrOn" + i, mCurr.mInstrList[i].mOn);
        }
        savedInstanceState.putBoolean("ResAns", mCurr.mResAns);
        mCurr.dump("Saving state", 2);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores mCurr from the keys written in onSaveInstanceState. Times defaults to 1,
        // AppMode to 2 and CorrMode to 0. mOrig is not restored; it keeps what doLoadOptions read
        // in onCreate, so edits that were unsaved before recreation still count as unsaved
        // afterwards.
        mCurr.mURL = savedInstanceState.getString("URL");
        mCurr.mIniType = savedInstanceState.getInt("Type");
        mCurr.mID = savedInstanceState.getString("ID");
        mCurr.mYear = savedInstanceState.getInt("Year");
        mCurr.mMon = savedInstanceState.getInt("Mon");
        mCurr.mDay = savedInstanceState.getInt("Day");
        mCurr.mTimes = savedInstanceState.getInt("Times", 1);
        mCurr.mUsername = savedInstanceState.getString("Username");
        mCurr.mPassword = savedInstanceState.getString("Password");
        mCurr.mChs = savedInstanceState.getString("Charset");
        mCurr.mAppMode = savedInstanceState.getInt("AppMode", 2);
        mCurr.mCorrMode = savedInstanceState.getInt("CorrMode", 0);
        mCurr.mFixedOrder = savedInstanceState.getBoolean("FixedOrder");
        mCurr.mRecording = savedInstanceState.getBoolean("Recording");
        mCurr.mTestMode = savedInstanceState.getBoolean("TestMode");
        mCurr.mRaceChip = savedInstanceState.getInt("RaceChip");
        mCurr.mAssigning = savedInstanceState.getBoolean("AssignChips");
        mCurr.mAuthOn = savedInstanceState.getBoolean("AuthOn");
        mCurr.mAuthPIN = savedInstanceState.getString("AuthPIN");
        mCurr.mInstrLocalData = savedInstanceState.getBoolean("InstrLocal");
        mCurr.mInstrSingleData = savedInstanceState.getBoolean("InstrSingle");
        mCurr.mInstrSecondsData = savedInstanceState.getBoolean("InstrSeconds");
        for (int i = 0; i < INSTRUCTIONS; i++) {
            mCurr.mInstrList[i].mOrder = savedInstanceState.getInt("InstrOrder" + i);
            mCurr.mInstrList[i].mOn = savedInstanceState.getBoolean("InstrOn" + i);
        }
        mCurr.mResAns = savedInstanceState.getBoolean("ResAns");
        mCurr.dump("Restored state", 2);
        // Pushes the restored values into the views; onResume then refreshes the controls.
        doFillOptions();
    }

    /**
     * Returns the string resource of the error for one field, or 0 when the field passes or the ID
     * has no check here. Day must be 1–31, month 1–12 and year 2000–2099, so a day of 32 yields
     * race_err_invalid_date. The race ID is checked by Dator.checkData.
     */
    private int checkOption(int viewID) {
        if (viewID == R.id.editRaceID) {
            if (!Dator.checkData(1423, Utility.getText(mIDView))) {
                return R.string.race_err_invalid_id;
            }
        } else if (viewID == R.id.editRaceDay) {
            int day = mDayView.getVal();
            if (day < 1 || day > 31) {
                return R.string.race_err_invalid_date;
            }
        } else if (viewID == R.id.editRaceMon) {
            int mon = mMonView.getVal();
            if (mon < 1 || mon > 12) {
                return R.string.race_err_invalid_date;
            }
        } else if (viewID == R.id.editRaceYear) {
            int year = mYearView.getVal();
            if (year < 2000 || year > 2099) {
                return R.string.race_err_invalid_date;
            }
        }
        return 0;
    }

    /**
     * Gathers one message per failing group, each preceded by a newline. It returns true only when
     * there are none; otherwise substring(1) drops the first newline and the text is shown as a
     * red toast at the top.
     */
    private boolean checkOptions() {
        int rc = 0;
        String errors = "";
        rc = checkOption(R.id.editRaceID);
        if (rc != 0) {
            errors += "\n" + getString(rc);
        }
        // Each date check returns either 0 or the same race_err_invalid_date ID, so the OR of the
        // three is 0 or that ID, and one bad part gives one message.
        rc = checkOption(R.id.editRaceDay) | checkOption(R.id.editRaceMon) | checkOption(R.id.editRaceYear);
        if (rc != 0) {
            errors += "\n" + getString(rc);
        }
        rc = checkOption(R.id.editAuthPIN);
        if (rc != 0) {
            errors += "\n" + getString(rc);
        }
        // A URL with a placeholder and an empty race ID adds the missing ID message.
        if (mCurr.isIDNeeded()) {
            errors += "\n" + getString(R.string.race_err_missing_id);
        }
        if (errors.isEmpty()) {
            return true;
        }
        Utility.showToast(this, errors.substring(1), Gravity.TOP, Color.RED);
        return false;
    }

    /**
     * Returns null for valid input, or else the error text for the edited field. A typed race ID
     * is copied into mCurr right away and the controls are refreshed, so the download and search
     * buttons follow it. encodePIN returning -1 marks a PIN as invalid.
     */
    public String hndEditCheck(TextView editView) {
        int rc = 0;
        int viewID = editView.getId();
        if (viewID == R.id.editRaceID) {
            mCurr.mID = Utility.getText(editView);
            rc = checkOption(viewID);
            doManageControls();
        } else if (viewID == R.id.editRaceYear) {
            rc = checkOption(viewID);
        } else if (viewID == R.id.editAuthPIN) {
            String pin = Utility.getText(editView);
            if (Utility.encodePIN(pin) == -1) {
                rc = R.string.race_err_pin_invalid;
            }
        }
        if (rc == 0) {
            return null;
        }
        return getString(rc);
    }


    /**
     * A download is offered only when there is a source type at all and the URL, charset, or race
     * ID used in the URL differs from mOrig.
     */
    private boolean isLoadNeeded() {
        return mCurr.mIniType != 0 && mCurr.hasNewSrc(mOrig);
    }

    /**
     * Central refresh, called after almost every change. It first honours a deferred exit, then
     * sets the ID field and buttons from the source type, and then sets visibility by app mode.
     * Last, it fills the summary counts and rebuilds each instruction row from mCurr.
     */
    private void doManageControls() {
        if (!mLoadPending && mExitPending) {
            finish("postponed DONE");
        }
        log(2, "Managing controls");
        // Only modes 1 and 2 count as normal; this enables MAPS, SPEAK and TASKS and shows the
        // single and seconds checkboxes.
        boolean normal = mCurr.mAppMode == 2 || mCurr.mAppMode == 1;
        boolean showID;
        // Type 0 disables both buttons. Types 3 and 4 enable download and leave search as it was.
        // Types 2, 5 and 6 depend on the URL placeholder. Any other type hides the ID field and
        // leaves both buttons unchanged.
        switch (mCurr.mIniType) {
            case 0:
                Utility.setEnabled(mDownload, false);
                Utility.setEnabled(mSearch, false);
                showID = true;
                break;
            case 3:
            case 4:
                Utility.setEnabled(mDownload, true);
                showID = true;
                break;
            case 2:
            case 5:
            case 6:
                // With a placeholder, download needs a non-empty ID: for example, "…?id=$race_id"
                // with an empty ID shows the ID field, disables download and enables search.
                // Without a placeholder, the ID is hidden and download is always possible.
                if (mCurr.mURL.contains("$race_id") || mCurr.mURL.contains("$event_id")) {
                    showID = true;
                    Utility.setEnabled(mDownload, !mCurr.mID.isEmpty());
                    Utility.setEnabled(mSearch, true);
                } else {
                    showID = false;
                    Utility.setEnabled(mDownload, true);
                    Utility.setEnabled(mSearch, false);
                }
                break;
            default:
                showID = false;
                break;
        }
        mEventIDLayout.setVisibility(showID ? View.VISIBLE : View.GONE);
        // The stored counts describe the previous source, so after a source change each count is
        // shown as 0.
        boolean nuSrc = mCurr.hasNewSrc(mOrig);
        int nsts = nuSrc ? 0 : mStations;
        int ncrs = nuSrc ? 0 : mCourses;
        Utility.setText(this, R.id.textSummaryName, Dator.getStr(1430));
        mLockView.setChecked(mCurr.mAuthOn);
        mAppModeHeadView.setTextColor(mAppModeHeadColor);
        // Mode 1 shows every option. Mode 4 hides the alternate timer, instructions, recording and
        // writing. Modes 2 and 3 hide fixed order, corrections and the lock section, and show
        // recording only in mode 2. Any other mode paints the heading red.
        switch (mCurr.mAppMode) {
            case 1:
                Utility.setVisibility(this, R.id.layoutAltTimer, View.VISIBLE);
                mInstructionLayout.setVisibility(View.VISIBLE);
                mFixedOrderView.setVisibility(View.VISIBLE);
                mRecordingView.setVisibility(View.VISIBLE);
                mWritingView.setVisibility(View.VISIBLE);
                mCorrView.setVisibility(View.VISIBLE);
                Utility.setVisibility(this, R.id.layoutAuth, View.VISIBLE);
                mLockView.setVisibility(View.VISIBLE);
                break;
            case 4:
                Utility.setVisibility(this, R.id.layoutAltTimer, View.GONE);
                mInstructionLayout.setVisibility(View.GONE);
                mRecordingView.setVisibility(View.GONE);
                mFixedOrderView.setVisibility(View.VISIBLE);
                mWritingView.setVisibility(View.GONE);
                mCorrView.setVisibility(View.VISIBLE);
                Utility.setVisibility(this, R.id.layoutAuth, View.VISIBLE);
                mLockView.setVisibility(View.VISIBLE);
                mLockView.setChecked(mCurr.mAuthOn);
                break;
            case 2:
            case 3:
                mRecordingView.setVisibility(mCurr.mAppMode == 2 ? View.VISIBLE : View.GONE);
                Utility.setVisibility(this, R.id.layoutAltTimer, View.VISIBLE);
                mInstructionLayout.setVisibility(View.VISIBLE);
                mFixedOrderView.setVisibility(View.GONE);
                mWritingView.setVisibility(View.VISIBLE);
                mCorrView.setVisibility(View.GONE);
                Utility.setVisibility(this, R.id.layoutAuth, View.GONE);
                break;
            default:
                mAppModeHeadView.setTextColor(Color.RED);
                break;
        }
        String info = "";
        // Stations and courses are each listed when both shown counts are zero or when their own
        // stored count is positive. For 12 stations and 0 courses, only the stations entry
        // appears. substring(2) removes the leading ", ".
        if (nsts == 0 && ncrs == 0 || mStations > 0) {
            info += String.format(", %s: %d", getString(R.string.stations), nsts);
        }
        if (nsts == 0 && ncrs == 0 || mCourses > 0) {
            info += String.format(", %s: %d", getString(R.string.courses), ncrs);
        }
        Utility.setText(this, R.id.textSummaryInfo1, info.substring(2));
        info = String.format(", %s: %d", getString(R.string.competitors), nuSrc ? 0 : mCompetitors);
        Utility.setText(this, R.id.textSummaryInfo2, info.substring(2));
        mInstructions[Instr.MAPS.ordinal()].mEnabled = normal;
        mInstructions[Instr.SPEAK.ordinal()].mEnabled = normal;
        mInstructions[Instr.TASKS.ordinal()].mEnabled = normal;
        mInstrSingleView.setVisibility(normal ? View.VISIBLE : View.GONE);
        mInstrSecondsView.setVisibility(normal ? View.VISIBLE : View.GONE);
        // For each screen row, find the instruction whose mOrder equals the row position and store
        // it as the row's link. This relies on one instruction holding each position from 0 to
        // INSTRUCTIONS-1.
        for (int i = 0; i < INSTRUCTIONS; i++) {
            InstrRow row = mInstrRows[i];
            int n;
            for (n = 0; n < INSTRUCTIONS; n++) {
                if (mCurr.mInstrList[n].mOrder == i) {
                    row.mLink = n;
                    break;
                }
            }
            row.mCheckBox.setChecked(mCurr.mInstrList[n].mOn);
            row.mCheckBox.setText(mInstructions[n].mText);
            row.mCheckBox.setEnabled(mInstructions[n].mEnabled);
        }
    }

    /**
     * Copies mCurr into the views. The year is kept as two digits and shown with a "20" prefix, so
     * 5 appears as "2005". The alternate timer is ticked when mTimes exceeds 1, writing is ticked
     * when mRaceChip is positive, and the spinner position equals the mode number.
     */
    private void doFillOptions() {
        log(2, "Filling options");
        Utility.setText(this, R.id.textTargetURL, mCurr.mURL);
        Utility.setText(this, R.id.editRaceID, mCurr.mID);
        Utility.setText(this, R.id.editRaceYear, String.format("20%02d", mCurr.mYear));
        Utility.setText(this, R.id.editRaceMon, String.format("%d", mCurr.mMon));
        Utility.setText(this, R.id.editRaceDay, String.format("%d", mCurr.mDay));
        Utility.setChecked(this, R.id.checkAltTimer, mCurr.mTimes > 1);
        Utility.setChecked(this, R.id.checkLock, mCurr.mAuthOn);
        Utility.setText(this, R.id.editAuthPIN, mCurr.mAuthPIN);
        Utility.setChecked(this, R.id.checkResAnswers, mCurr.mResAns);
        mInstrLocalView.setChecked(mCurr.mInstrLocalData);
        mInstrSingleView.setChecked(mCurr.mInstrSingleData);
        mInstrSecondsView.setChecked(mCurr.mInstrSecondsData);
        mTestModeView.setChecked(mCurr.mTestMode);
        mRecordingView.setChecked(mCurr.mRecording);
        mFixedOrderView.setChecked(mCurr.mFixedOrder);
        mAssigningView.setChecked(mCurr.mAssigning);
        mWritingView.setChecked(mCurr.mRaceChip > 0);
        mAppModeView.setSelection(mCurr.mAppMode);
        mCorrView.setSelection(mCurr.mCorrMode);
    }

    /**
     * Reverses doFillOptions. Date parts are reduced modulo 100, so a four-digit year keeps only
     * its last two digits. The timer becomes 2 or 1 and writing becomes mRaceChip 3 or 0.
     */
    private void doTakeOptions() {
        mCurr.mID = Utility.getText(this, R.id.editRaceID);
        mCurr.mDay = Utility.getInt(this, R.id.editRaceDay) % 100;
        mCurr.mMon = Utility.getInt(this, R.id.editRaceMon) % 100;
        mCurr.mYear = Utility.getInt(this, R.id.editRaceYear) % 100;
        mCurr.mTimes = Utility.isChecked(this, R.id.checkAltTimer) ? 2 : 1;
        mCurr.mAuthOn = Utility.isChecked(this, R.id.checkLock);
        mCurr.mAuthPIN = Utility.getText(this, R.id.editAuthPIN);
        mCurr.mInstrLocalData = mInstrLocalView.isChecked();
        mCurr.mInstrSingleData = mInstrSingleView.isChecked();
        mCurr.mInstrSecondsData = mInstrSecondsView.isChecked();
        mCurr.mTestMode = mTestModeView.isChecked();
        mCurr.mRecording = mRecordingView.isChecked();
        mCurr.mFixedOrder = mFixedOrderView.isChecked();
        mCurr.mAssigning = mAssigningView.isChecked();
        mCurr.mRaceChip = mWritingView.isChecked() ? 3 : 0;
        // The instruction shown in row i receives order i, so the on-screen order becomes the
        // stored order.
        for (int i = 0; i < INSTRUCTIONS; i++) {
            InstrRow row = mInstrRows[i];
            mCurr.mInstrList[row.mLink].mOrder = i;
            mCurr.mInstrList[row.mLink].mOn = row.mCheckBox.isChecked();
        }
        mCurr.mResAns  = Utility.isChecked(this, R.id.checkResAnswers);
    }

    /**
     * Writes every setting of mCurr to Dator and then makes mOrig equal to mCurr. It returns
     * whether a configuration download is needed for the new source.
     */
    private boolean saveOptions() {
        Dator.setData(1432, 1);
        Dator.setData(1423, mCurr.mID);
        Dator.setData(856, mCurr.mURL);
        Dator.setData(807, mCurr.mChs);
        Dator.setData(857, mCurr.mUsername);
        Dator.setData(835, mCurr.mPassword);
        // Stored as year, month and day, each padded to two digits; year 7, month 3, day 9 become
        // "070309".
        Dator.setData(1415, String.format("%02d%02d%02d", mCurr.mYear, mCurr.mMon, mCurr.mDay));
        Dator.setData(1453, mCurr.mTimes);
        Dator.setData(29, mCurr.mAppMode);
        Dator.setData(1413, mCurr.mCorrMode);
        Dator.setData(1433, mCurr.mFixedOrder);
        Dator.setData(1439, mCurr.mRecording);
        Dator.setData(1429, mCurr.mTestMode);
        Dator.setData(1408, mCurr.mRaceChip);
        Dator.setData(1404, mCurr.mAssigning);
        Dator.setData(925, mCurr.mInstrLocalData);
        Dator.setData(943, mCurr.mInstrSingleData);
        // Stored as 1 for on and 2 for off; doLoadOptions treats only 1 as on.
        Dator.setData(953, mCurr.mInstrSecondsData ? 1 : 2);
        // An empty PIN is stored as 0. A PIN that encodePIN rejects with -1 is also stored as 0.
        if (mCurr.mAuthPIN.isEmpty()) {
            Dator.setData(135, 0);
        } else {
            Utility.encodePIN(mCurr.mAuthPIN);
            int pin = Utility.encodePIN(mCurr.mAuthPIN);
            Dator.setData(135, pin == -1 ? 0 : pin);
        }
        Dator.setData(132, mCurr.mAuthOn);
        // Each instruction's Option is stored under its own key in the signed form produced by
        // encode.
        for (int i = 0; i < INSTRUCTIONS; i++) {
            Dator.setData(mInstructions[i].mID, mCurr.mInstrList[i].encode());
        }
        Dator.setData(1511, mCurr.mResAns);
        // A different race ID or any changed date part clears four Dator groups before mOrig is
        // overwritten.
        if (mCurr.hasNewID(mOrig)) {
            Dator.clearAll(1841);
            Dator.clearAll(441);
            Dator.clearAll(1811);
            Dator.clearAll(411);
        }
        // Computed before mOrig.dup, because once mOrig equals mCurr the source can no longer
        // differ from it.
        boolean needed = isLoadNeeded();
        mOrig.dup(mCurr);
        if (mCurr.mAppMode == 5) {
            Dator.setData(1514, 0);
        }
        return needed;
    }

    /**
     * Fills mCurr from Dator and then copies it into mOrig, so right after loading there is
     * nothing unsaved. The source type is derived from the stored URL by Linker.getLinkType. A
     * stored mTimes of 0 becomes 1, and the competitor count is divided by 3 when its flag is set.
     */
    private void doLoadOptions() {
        mCurr.mURL = Dator.getStr(856);
        mCurr.mIniType = Linker.getLinkType(mCurr.mURL);
        mCurr.mChs = Dator.getStr(807);
        mCurr.mUsername = Dator.getStr(857);
        mCurr.mPassword = Dator.getStr(835);
        mCurr.mID = Dator.getStr(1423);
        String value = Dator.getStr(1415);
        mCurr.mYear = Utility.getRaceYear(value);
        mCurr.mMon = Utility.getRaceMon(value);
        mCurr.mDay = Utility.getRaceDay(value);
        mCurr.mTimes = Dator.getInt(1453);
        if (mCurr.mTimes == 0) {
            mCurr.mTimes = 1;
        }
        mCurr.mAppMode = Dator.getInt(29);
        mCurr.mCorrMode = Dator.getInt(1413);
        mCurr.mRaceChip = Dator.getInt(1408);
        mCurr.mAssigning = Dator.getFlag(1404);
        mCurr.mTestMode = Dator.getFlag(1429);
        mCurr.mRecording = Dator.getFlag(1439);
        mCurr.mFixedOrder = Dator.getFlag(1433);
        mCurr.mInstrLocalData = Dator.getFlag(925);
        mCurr.mInstrSingleData = Dator.getFlag(943);
        mCurr.mInstrSecondsData = (Dator.getInt(953) == 1);
        mCurr.mAuthOn = Dator.getFlag(132);
        mCurr.mAuthPIN = Utility.decodePIN(Dator.getInt(135));
        mCurr.mResAns = Dator.getFlag(1511);
        mCourses = Dator.getInt(414);
        mStations = Dator.getInt(1814);
        mStartCnt = Dator.getInt(1614);
        mFinishCnt = Dator.getInt(714);
        mCompetitors = Dator.getInt(314);
        if (Dator.getFlag(1458)) {
            mCompetitors /= 3;
        }
        // Instructions are sorted in Dator before each Option is decoded from its key.
        Dator.doSortInstructions();
        for (int i = 0; i < INSTRUCTIONS; i++) {
            mCurr.mInstrList[i].init(Dator.getInt(mInstructions[i].mID));
        }
        mOrig.dup(mCurr);
    }

    /**
     * Takes the screen values first so Linker receives the current race ID and source fields.
     * Linker's result returns to onActivityResult under the Linker request code.
     */
    public void actionSettings(View view) {
        doTakeOptions();
        Intent intent = new Intent(getBaseContext(), Linker.class);
        intent.putExtra("Title", getString(R.string.inifile_title));
        intent.putExtra("Hint", getString(R.string.inifile_hint));
        intent.putExtra("Flags", 261);
        intent.putExtra("DefFile", "ini/ant.ini");
        intent.putExtra("TxtNone", getString(R.string.inifile_none));
        intent.putExtra("TxtSample", getString(R.string.inifile_sample));
        intent.putExtra("Built-in", maBuiltIn);
        intent.putExtra("URL", mCurr.mURL);
        intent.putExtra("Charset", mCurr.mChs);
        intent.putExtra("RaceID", mCurr.mID);
        intent.putExtra("Username", mCurr.mUsername);
        intent.putExtra("Password", mCurr.mPassword);
        startActivityForResult(intent, Utility.Mod.Linker.ordinal());
    }

    /**
     * A Linker result replaces the source fields, and a changed URL resets one Dator value to 0. A
     * RaceList result replaces only the race ID. In both cases, when an ID is present or not
     * required and the source changed, the user is asked whether to run hndDownload. A successful
     * Competitor result reports that the lock test passed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(requestCode), resultCode, data);
        if (requestCode == Utility.Mod.Linker.ordinal()) {
            if (resultCode == RESULT_OK) {
                String newURL = data.getStringExtra("URL");
                if (!newURL.equals(mCurr.mURL)) {
                    Dator.setData(1414, 0);
                }
                mCurr.mURL = newURL;
                mCurr.mIniType = data.getIntExtra("Type", 0);
                mCurr.mChs = data.getStringExtra("Charset");
                mCurr.mID = data.getStringExtra("RaceID");
                mCurr.mUsername = data.getStringExtra("Username");
                mCurr.mPassword = data.getStringExtra("Password");
                if (!mCurr.isIDNeeded() && isLoadNeeded()) {
                    Utility.showYesNo(this, R.string.ini_err_not_loaded, "hndDownload", null);
                    return;
                }
            }
        } else if (requestCode == Utility.Mod.RaceList.ordinal()) {
            if (resultCode == RESULT_OK) {
                mCurr.mID = data.getStringExtra("RaceID");
                if (!mCurr.isIDNeeded() && isLoadNeeded()) {
                    Utility.showYesNo(this, R.string.ini_err_not_loaded, "hndDownload", null);
                    return;
                }
            }
        } else if (requestCode == Utility.Mod.Competitor.ordinal()) {
            if (resultCode == RESULT_OK) {
                Utility.showMsgBox(this, R.string.race_auth_succ, null);
            }
        }
    }

    /**
     * Does nothing while a download runs or when there is no source type. Otherwise it marks the
     * load pending, shows the busy indicator and starts LoadFile with the URL, the ID and a local
     * name such as "cfg.abc.ini" for ID "abc". The reply comes back in postLoad.
     */
    private void doLoadConfig(String raceID) {
        if (mLoadPending) {
            log(5, "Load is already pending");
            return;
        }
        if (mCurr.mIniType == 0) {
            return;
        }
        mLoadPending = true;
        showBusy(R.string.warn_loading_data);
        new LoadFile(this).execute(mCurr.mURL, raceID, "cfg." + raceID + ".ini");
    }

    /**
     * rc 0 means fully loaded, 1 partly loaded and 2 failed. On a failed fetch, the reply text is
     * stored in Dator and rc is forced to 2.
     */
    @Override
    protected void postLoad(boolean failed, String reply) {
        int rc;
        if (!failed) {
            rc = Configure.loadIniFile(mCurr.mURL, reply, 1, mCurr.mChs);
        } else {
            Dator.setData(1051, reply);
            rc = 2;
        }
        log(3, "Reading of INI file finished, rc=%d", rc);
        killBusy();
        // These keys are the ones saveOptions writes for app mode, lock flag and PIN. If the
        // downloaded settings set mode 4 or higher with the lock on and a non-zero PIN, the result
        // is reported and the screen closes through mExitPending without reloading into mCurr.
        if (mLoadPending
                && Dator.getInt(29) >= 4
                && Dator.getFlag(132)
                && Dator.getInt(135) != 0) {
            switch (rc) {
                case 0:
                    Utility.showToast(this, R.string.ini_loaded, Gravity.TOP);
                    break;
                case 1:
                    Utility.showToast(this, R.string.ini_partially_loaded, Gravity.TOP, Color.RED);
                    break;
                case 2:
                    Lister.showLastReport(this);
                    break;
            }
            log(3, "Exiting due to AUTH_ON in INI");
            mLoadPending = false;
            mExitPending = true;
            doManageControls();
        } else {
            // Otherwise a full or partial load reloads mCurr and mOrig from Dator and refreshes
            // the views. A failure shows the report and cancels any pending exit, so the user
            // stays on the screen.
            switch (rc) {
                case 1:
                    doLoadOptions();
                    doFillOptions();
                    Utility.showToast(this, R.string.ini_partially_loaded, Gravity.TOP, Color.RED);
                    break;
                case 0:
                    doLoadOptions();
                    doFillOptions();
                    Utility.showToast(this, R.string.ini_loaded, Gravity.TOP);
                    break;
                case 2:
                    Lister.showLastReport(this);
                    if (mExitPending) {
                        log(3, "Canceling Exit request due INI load failure");
                    }
                    mExitPending= false;
                    break;
            }
            // The pending flag is cleared before doManageControls, which finishes the activity if
            // an exit is still pending.
            mLoadPending = false;
            doManageControls();
        }
    }

    /**
     * Answer to the download question that keeps the screen open.
     */
    public void hndCancelDownload() {
        mExitPending = false;
        doManageControls();
    }

    /**
     * Marks the exit before downloading, so postLoad closes the screen after a successful load; a
     * failed load clears the mark again.
     */
    public void hndDownloadExit() {
        mExitPending = true;
        hndDownload();
    }

    /**
     * Settings are stored before loading, so the load uses what is on screen.
     */
    public void hndDownload() {
        doTakeOptions();
        if (!checkOptions()) {
            return;
        }
        saveOptions();
        doLoadConfig(mCurr.mID);
    }

    /**
     * saveOptions returns true when the source changed. In that case the user chooses between
     * downloading and then exiting, or exiting without a download; otherwise the screen closes at
     * once.
     */
    private void doSave() {
        if (!saveOptions()) {
            finish("completing the task");
        } else {
            Utility.showYesNo(this, R.string.ini_err_not_loaded, "hndDownloadExit", "hndExit");
        }
    }

    public void hndExit() {
        finish("approval by user");
    }

    /**
     * Target of "yes" in the save prompt of handleBack and in the lock confirmation of actionDone.
     */
    public void hndSave() {
        if (!checkOptions()) {
            return;
        }
        doSave();
    }

    /**
     * Saves when Dator flag 1432 is set or when mCurr differs from mOrig. saveOptions sets that
     * flag to 1 and hndClear sets it to 0. Otherwise the screen closes without saving.
     */
    public void actionDone(View unusedView) {
        log(3, "Done button pressed");
        doTakeOptions();
        if (Dator.getFlag(1432) || !mCurr.equals(mOrig)) {
            if (!checkOptions()) {
                return;
            }
            // In modes 4 and higher with the lock on, the PIN must encode to a positive value. A
            // changed lock setting or PIN is confirmed by showing the encoded PIN, and "yes" runs
            // hndSave.
            if (mCurr.mAppMode >= 4 && mCurr.mAuthOn) {
                if (Utility.encodePIN(mCurr.mAuthPIN) <= 0) {
                    Utility.showToast(this, R.string.race_err_lock_invalid, Gravity.TOP);
                } else if (mCurr.hasNewAuth(mOrig)) {
                    Utility.showYesNo(this,
                            getString(R.string.race_lock_sure_title),
                            getString(R.string.race_pin_encoded) + " " + Utility.encodePIN(mCurr.mAuthPIN) + "\n" + getString(R.string.race_lock_sure),
                            "hndSave",
                            null,
                            null);
                } else {
                    doSave();
                }
            } else {
                doSave();
            }
        } else {
            finish("event cleared");
        }
    }

    /**
     * Resets Dator, clears the flag that actionDone checks, and reloads everything, so mCurr and
     * mOrig again match Dator.
     */
    public void hndClear() {
        Dator.doReset(false, false, true, true);
        Dator.setData(1432, 0);
        doLoadOptions();
        doFillOptions();
        doManageControls();
    }

    public void hndDelete() {
        hndClear();
        Results.doRemoveAll();
    }

    /**
     * When result files exist, "yes" clears the settings and removes all results; "no" clears only
     * the settings.
     */
    public void actionClear(View unusedView) {
        log(3, "Clear button pressed");
        if (Results.countFiles() > 0) {
            Utility.showYesNo(this,
                    getString(R.string.race_clear_results_title),
                    resolveString("race_clear_results"),
                    "hndDelete",
                    "hndClear",
                    null);
        } else {
            hndClear();
        }
    }

    /**
     * Opens RaceList with the current source and ID.
     */
    public void doSearch() {
        log(4, "Calling RaceList Activity");
        RaceList.start(this, mCurr.mURL, mCurr.mID, mCurr.mChs, true, true);
    }

    public void actionSearch(View unusedView) {
        log(3, "Search button pressed");
        doSearch();
    }

    /**
     * Handles a click on any option checkbox. The lock checkbox takes the screen values and warns
     * when the lock is on with an empty or unencodable PIN. Ticking recording asks for microphone
     * permission. Instruction checkboxes use their tag as the row and the row's link as the
     * instruction whose mOn changes.
     */
    public void actionCheck(View view){
        CheckBox checkBox = (CheckBox) view;
        boolean checked = checkBox.isChecked();
        int viewID = view.getId();
        if (viewID == R.id.checkLock) {
            log(3, "Clicked to Lock Menu checkbox, status: %s", checked);
            doTakeOptions();
            if (mCurr.mAuthOn && (mCurr.mAuthPIN.isEmpty() || Utility.encodePIN(mCurr.mAuthPIN) == -1)) {
                Utility.showToast(this, R.string.race_err_lock_invalid, 0);
            }
        } else if (viewID == R.id.checkRecording) {
            if (checked) {
                requestRecordingPermission();
            }
        } else if (viewID == R.id.checkAssignToStartlist) {
            log(3, "Clicked to Assign to startlist checkbox, status: %s", checked);
        } else {
            Integer tag = (Integer) checkBox.getTag();
            log(3, "Clicked to Instruction checkbox #%d, status: %s", tag, checked);
            mCurr.mInstrList[mInstrRows[tag].mLink].mOn = checked;
        }
    }

    /**
     * Swaps the links of the clicked row and its neighbour and exchanges the two instructions'
     * mOrder, so the orders keep matching rows. Example: if row 1 shows instruction 3 and row 2
     * shows instruction 0, actionDown on row 1 gives instruction 3 order 2 and instruction 0 order
     * 1. mOn stays with each instruction.
     */
    private void doSwapRows(int clicked, int direction) {
        int one = mInstrRows[clicked].mLink;
        int two = mInstrRows[clicked + direction].mLink;
        log(3, "Swapping rows %d and %d", one, two);
        mInstrRows[clicked].mLink = two;
        mInstrRows[clicked + direction].mLink = one;
        mCurr.mInstrList[one].swap(mCurr.mInstrList[two]);
        doManageControls();
    }

    public void actionUp(View view) {
        doSwapRows((Integer) view.getTag(), -1);
    }

    public void actionDown(View view) {
        doSwapRows((Integer) view.getTag(), 1);
    }

    public void actionDownload(View unusedView) {
        log(3, "Download button pressed");
        doTakeOptions();
        if (!checkOptions()) {
            return;
        }
        // Settings are stored before the configuration is loaded.
        saveOptions();
        doLoadConfig(mCurr.mID);
    }

    /**
     * Checks the PIN typed in the field rather than mCurr. A valid PIN is sent to Competitor with
     * action 5, and success is reported in onActivityResult.
     */
    public void actionTestLock(View unusedView) {
        String testPIN = Utility.getText(this, R.id.editAuthPIN);
        if (testPIN.isEmpty() || Utility.encodePIN(testPIN) == -1) {
            Utility.showToast(this, R.string.race_err_lock_invalid, 0);
            return;
        }
        log(4, "Dispatching Competitor Activity");
        Intent intent = new Intent(this, Competitor.class);
        intent.putExtra("Action", 5);
        intent.putExtra("Password", testPIN);
        startActivityForResult(intent, Utility.Mod.Competitor.ordinal());
    }

    /**
     * Permission is requested only when the app version string starts with "4".
     */
    private void requestRecordingPermission() {
        if (Dator.APP_VERSION.startsWith("4")) {
            ActivityCompat.requestPermissions(this, mPermissions, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    /**
     * Stores true only when at least one result came back and the first one is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_RECORD_AUDIO_PERMISSION:
                Dator.setData(39, grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                break;
        }
    }

    /**
     * Returns true to allow leaving when nothing changed. Otherwise it asks whether to save: "yes"
     * runs hndSave, "no" runs hndExit, and false keeps the screen open for the dialog.
     */
    @Override
    protected boolean handleBack(String buttonName) {
        log(3, "%s button pressed", buttonName);
        doTakeOptions();
        mCurr.dump("Curr", 2);
        mOrig.dump("Orig", 2);
        if (!mCurr.equals(mOrig)) {
            Utility.showYesNo(this, R.string.query_save_setting, "hndSave", "hndExit");
            return false;
        }
        return true;
    }

    /**
     * Plain holder for every editable setting. Two instances, mCurr and mOrig, are compared field
     * by field.
     */
    private class ParamSet {

        /**
         * Position and on state of one instruction; the array index is the Instr ordinal and
         * mOrder is the screen row.
         */
        class Option {
            boolean     mOn;
            int         mOrder;

            private void dup(Option src) {
                mOrder = src.mOrder;
                mOn = src.mOn;
            }

            private boolean equals(Option src) {
                return mOrder == src.mOrder && mOn == src.mOn;
            }

            /**
             * Exchanges only the positions; each instruction keeps its own on state.
             */
            private void swap(Option src) {
                int num = mOrder;
                mOrder = src.mOrder;
                src.mOrder = num;
            }

            // Stored value: sign is the on/off state, magnitude is the order plus one.
            private void init(int num) {
                // 0 is read as on at position 0. Otherwise 2 means on at position 1, and -3 means
                // off at position 2.
                if (num == 0) {
                    mOn = true;
                    mOrder = 0;
                } else {
                    mOn = (num >= 0);
                    mOrder = Math.abs(num)-1;
                }
                log(2, "Option initialized to %s/%d", mOn, mOrder);
            }

            /**
             * Inverse of init: position 2 and off give -3. A non-negative order always produces a
             * non-zero value.
             */
            private int encode() {
                int value = (mOrder + 1);
                if (!mOn) {
                    value = -value;
                }
                return value;
            }
        }

        String      mID;
        String      mURL;
        String      mUsername;
        String      mPassword;
        String      mChs;
        int         mAppMode;
        int         mCorrMode;
        int         mDay;
        int         mMon;
        int         mYear;
        int         mTimes;
        int         mIniType;
        boolean     mFixedOrder;
        boolean     mRecording;
        boolean     mTestMode;
        boolean     mAssigning;
        int         mRaceChip;
        boolean     mInstrLocalData;
        boolean     mInstrSingleData;
        boolean     mInstrSecondsData;
        boolean     mAuthOn;
        String      mAuthPIN;
        boolean     mResAns;

        Option[]    mInstrList = new Option[INSTRUCTIONS];

        /**
         * Copies each field from the source and copies Options into this set's own Option objects,
         * so the two arrays stay separate.
         */
        private void dup(ParamSet from) {
            mID = from.mID;
            mURL = from.mURL;
            mChs = from.mChs;
            mUsername = from.mUsername;
            mPassword = from.mPassword;
            mIniType = from.mIniType;
            mDay = from.mDay;
            mMon = from.mMon;
            mYear = from.mYear;
            mTimes = from.mTimes;
            mAppMode = from.mAppMode;
            mCorrMode = from.mCorrMode;
            mInstrLocalData = from.mInstrLocalData;
            mInstrSingleData = from.mInstrSingleData;
            mInstrSecondsData = from.mInstrSecondsData;
            mFixedOrder = from.mFixedOrder;
            mRecording = from.mRecording;
            mTestMode = from.mTestMode;
            mRaceChip = from.mRaceChip;
            mAssigning = from.mAssigning;
            mAuthOn = from.mAuthOn;
            mAuthPIN = from.mAuthPIN;
            mResAns = from.mResAns;
            for (int i=0; i<INSTRUCTIONS; i++) {
                mInstrList[i].dup(from.mInstrList[i]);
            }
        }

        private String dumpFlag(String name, boolean flag) {
            return (flag ? "+" : "-") + name;
        }

        private String dumpInt(String name, int value) {
            return String.format("%s(%d)",name, value);
        }

        private String dumpStr(String name, String value) {
            return String.format("%s(%s)",name, value);
        }

        /**
         * Logs a one-line summary at the given level. Flags appear as + or - before a short code,
         * and each instruction appears as its order, or "-" when it is off.
         */
        private void dump(String name, int level) {
            StringBuilder report = new StringBuilder(256);
            report.append(";").append(dumpFlag("IL",mInstrLocalData));
            report.append(";").append(dumpFlag("IS",mInstrSingleData));
            report.append(";").append(dumpFlag("IT",mInstrSecondsData));
            report.append(";").append(dumpFlag("FO",mFixedOrder));
            report.append(";").append(dumpFlag("RA",mRecording));
            report.append(";").append(dumpInt("RC",mRaceChip));
            report.append(";").append(dumpFlag("AC",mAssigning));
            report.append(";").append(dumpFlag("AO",mAuthOn));
            report.append(";").append(dumpStr("AP",mAuthPIN));
            report.append(";").append(dumpFlag("RA",mResAns));
            for (int i=0; i<INSTRUCTIONS; i++) {
                if (mInstrList[i].mOn) {
                    report.append(",").append(mInstrList[i].mOrder);
                } else {
                    report.append(",-");
                }
            }
            log(level, "%s=%s;%d;%s;%s;%s/%s;%d.%d.%d;T%d;A%d;C%d;%s", name,
                    mID, mIniType, mURL, mChs, mUsername, mPassword,
                    mDay, mMon, mYear, mTimes, mAppMode, mCorrMode,
                    report.toString());
        }

        /**
         * True when the URL contains $race_id or $event_id and no race ID is set.
         */
        private boolean isIDNeeded() {
            return (mURL.contains("$race_id") || mURL.contains("$event_id")) && mID.isEmpty();
        }

        /**
         * With a placeholder in the URL, a changed race ID alone counts as a new source even when
         * the URL text is the same. Otherwise only the URL or the charset matters.
         */
        private boolean hasNewSrc(ParamSet from) {
            if ((mURL.contains("$race_id") || mURL.contains("$event_id"))
                    && !mID.equals(from.mID)) {
                return true;
            }
            return !mURL.equals(from.mURL) || !mChs.equals(from.mChs);
        }

        /**
         * True when the race ID or any date part differs; saveOptions then clears the Dator
         * groups.
         */
        private boolean hasNewID(ParamSet from) {
            return !(mID.equals(from.mID) && mDay == from.mDay && mMon == from.mMon && mYear == from.mYear);
        }

        /**
         * True when the lock flag or the PIN text differs.
         */
        private boolean hasNewAuth(ParamSet from) {
            return !(mAuthOn == from.mAuthOn && mAuthPIN.equals(from.mAuthPIN));
        }

        /**
         * Overloads rather than overrides Object.equals, because it takes a ParamSet. Instruction
         * options are compared first, then every setting including the date parts.
         */
        private boolean equals(ParamSet from) {
            for (int i = 0; i < INSTRUCTIONS; i++) {
                if (!mInstrList[i].equals(from.mInstrList[i])) {
                    return false;
                }
            }
            return mID.equals(from.mID)
                    && mURL.equals(from.mURL)
                    && mChs.equals(from.mChs)
                    && mUsername.equals(from.mUsername)
                    && mPassword.equals(from.mPassword)
                    && mIniType == from.mIniType
                    && mTimes == from.mTimes
                    && mAppMode == from.mAppMode
                    && mCorrMode == from.mCorrMode
                    && mFixedOrder == from.mFixedOrder
                    && mRecording == from.mRecording
                    && mTestMode == from.mTestMode
                    && mAssigning  == from.mAssigning
                    && mRaceChip == from.mRaceChip
                    && mResAns == from.mResAns
                    && mAuthOn == from.mAuthOn
                    && mAuthPIN.equals(from.mAuthPIN)
                    && mInstrLocalData == from.mInstrLocalData
                    && mInstrSingleData == from.mInstrSingleData
                    && mInstrSecondsData == from.mInstrSecondsData
                    && mDay == from.mDay
                    && mMon == from.mMon
                    && mYear== from.mYear;
        }

        /**
         * Creates the Option objects up front, so dup, equals, init and the bundle code can use
         * mInstrList entries without null checks.
         */
        private ParamSet() {
            for (int i=0; i<INSTRUCTIONS; i++) {
                mInstrList[i] = new Option();
            }
        }
    }

}
