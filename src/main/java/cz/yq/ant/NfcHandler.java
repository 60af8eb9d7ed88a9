/*
 * Drives an NFC chip workflow on MIFARE Ultralight tags for one of four actions chosen by the
 * "Action" parameter: reading out a competitor's chipset (3), clearing chips for the current race
 * (8), writing a timed-station result (4) and preparing a race chip (9); any other value finishes
 * the activity in onCreate. onCreate loads race settings and per-class limits, foreground dispatch
 * delivers each touched tag to onNewIntent, and onNewIntent routes it to the handler for mAction.
 * Handlers copy chip pages 4 to 39 into the mChipMem cache with readChip, then parse or rewrite
 * words at fixed byte positions. A readout keeps its state across several touches in mChipNum,
 * mChipMap and maRec until the set is saved, cancelled or replaced; saving writes a result file,
 * can print over Bluetooth and can start an upload whose return resets the set. The nested Record
 * class holds one parsed chip record with its ordering, duplicate test and display text.
 */
package cz.yq.ant;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Instance fields carry one chipset readout across several tag touches, while the NFC adapter and
 * tag driver are static so the static helpers below can share them.
 */
public class NfcHandler extends AntActivity {
    private static final String NAME = "NfcHandler";
    /**
     * Counts created instances; each onCreate increments it before passing it to startCreation,
     * and a false result finishes the activity at once.
     */
    private static int smCounter = 0;

    private View mChipHintView, mPanelsView;
    private TextView mInfoView;
    private TextView mHintView;
    private TextView mListView;
    /**
     * Parent of mListView, scrolled to the bottom after each readout so the newest report lines
     * stay visible.
     */
    private ScrollView mReportView;
    private Button mDone;
    private Button mSave;
    private Button mCancel;
    private Button mPrint;
    private Button mUpload;

    // NFC constants
    static final int CHIP_CAPACITY = 33;
    /**
     * clearChips writes the literal 2 into byte 3 of the race-start page, which is the byte at
     * CHIP_VERSION_POS.
     */
    static final int CHIP_VERSION = 2;
    /**
     * 160 bytes: 7 header pages plus CHIP_CAPACITY record pages of 4 bytes each; mChipMem adds 16
     * spare bytes so a 16-byte readPages window starting at the last pages stays inside the
     * buffer, e.g. page 39 copies bytes 156 to 171.
     */
    static final int CHIP_MEM_SIZE = (7 + CHIP_CAPACITY) * 4;
    /**
     * The first four pages are never copied into mChipMem; readPages(4) returns bytes 16 to 31, so
     * header fields are indexed in that window as POS minus this length, e.g. the race ID at 20 -
     * 16 = 4.
     */
    static final int CHIP_SYS_HDR_LEN = 4 * 4;  // in bytes
    static final int CHIP_RACE_ID_LEN = 3;   // in bytes
    static final int CHIP_REC_UNIT_LEN = 1;  // in bytes
    static final int CHIP_REC_STAMP_LEN = 3; // in bytes
    static final int CHIP_COMP_ID_LEN = 3;   // in bytes
    static final int CHIP_RACE_START_LEN = 3;// in bytes
    /**
     * Bytes 20 to 22, the race ID, stored little-endian like every multi-byte field here.
     */
    static final int CHIP_RACE_ID_POS = 5 * 4;
    /**
     * Offset of the unit byte inside each 4-byte record word; the parsing code uses the literal 3
     * for the same byte.
     */
    static final int CHIP_REC_UNIT_POS = 3;
    /**
     * Byte 23, the last byte of page 5: the record counter, which shares its page with the race ID
     * and is rewritten together with it.
     */
    static final int CHIP_REC_COUNTER_POS = 5 * 4 + 3;
    /**
     * Bytes 24 to 26: race start in minutes from the fixed epoch used in readRecords and
     * clearChips.
     */
    static final int CHIP_RACE_START_POS= 6 * 4;
    /**
     * Byte 19, the last byte of page 4: the chip type letter; a zero here moves the letter to byte
     * 18 and shortens the chip number to two bytes (see getChipNum).
     */
    static final int CHIP_TYPE_POS = 4 * 4 + 3;
    /**
     * Bytes 16 to 18 hold the chip number; page CHIP_COMP_ID_POS / 4 + 1 is page 5, the race ID
     * and counter page.
     */
    static final int CHIP_COMP_ID_POS = 4 * 4;
    static final int CHIP_VERSION_POS = 6 * 4 + 3;
    /**
     * Byte 28, page 7: start of CHIP_CAPACITY 4-byte record words that run to byte 159.
     */
    static final int CHIP_REC_LIST_POS = 7 * 4;

    /**
     * Set by hasNFC and read by isEnabled, enableNFC and the foreground dispatch helpers; being
     * static, it is shared by every instance.
     */
    private static NfcAdapter mNfcAdapter;
    /**
     * Bound to the current tag by detectChip and set back to null in each handler's finally block
     * after close, so a handler may only run after a successful detectChip.
     */
    private static MifareUltralight mDriver;

    /**
     * mChipMap gathers one bit per chip handled in the current set, at bit mChipCode: 0 to 4 for A
     * to E, 5 for Z and 6 for S, so 0x7f means all seven and 0x61 means A, Z and S. mNum is the
     * station number written by action 4.
     */
    private int mAction, mNum, mChipCode, mChipMap;
    /**
     * mChipNum 0 means no chip of the set has been read yet; once set, later chips must carry the
     * same number.
     */
    private int mChipNum = 0, mChipRaceID = 0;
    /**
     * Race ID accepted for the current set, so after the first chip passes the race check, other
     * chips of the set with the same foreign ID pass without a dialog.
     */
    private int mChipsetRaceID = 0;
    private String mChipID = "", mCompetitor, mCompID, mClassID, mStartNum = "";
    private String mClassName, mRaceID, mRaceName, mRaceDate;
    private int mRaceChip, mRaceNum, mRaceVar;
    private int mClasses, mClassIdx, mCompIdx;
    private int mTaggedRecords, mTimedRecords, mRecords, mCompCnt;
    private char mChipType;
    private byte[] mChipMem;
    /**
     * mClearingError is set by solveBadRace; while it is true, untagged records are dropped if the
     * user chose to skip them.
     */
    private boolean mStatus, mClearingError = false;
    private boolean mBadChipWarning = false, mOldRecordsWarning = false, mAcceptBadType = false;
    /**
     * Each of these is -1 while not asked, 0 when rejected and 1 when accepted; mConfigApproved is
     * never reset, so a confirmation lasts for the activity, while resetCompetitor sets
     * mAcceptAllRec back to -1 for each new set.
     */
    private int mConfigApproved = -1, mAcceptBadChipsets = -1, mAcceptBadChips = -1, mAcceptAllRec = -1;
    private StringBuilder mReport;
    /**
     * Result to write in action 4, filled from the intent extras in onCreate.
     */
    private RecordData mOrig;
    /**
     * Sector found or created in onCreate; doRecord appends competitor names to its list and
     * selectCompetitor looks them up there.
     */
    private SectorData mSect;

    private TextView[] maPanels;
    /**
     * Parsed records of every chip of the current set, kept free of duplicates through
     * Record.equals and sorted before each display.
     */
    private ArrayList<Record> maRec;
    private SimpleDateFormat mDateFormat;

    /**
     * Per-class maxima at index class * 2, with index 0 holding the maximum over all classes (see
     * doLoadClasses).
     */
    private int[] maCourses, maTasks, maStations;
    /**
     * RaceData per class at class * 2, or per variant at the indexes after it.
     */
    private RaceData[] maRaceData;

    private boolean mPrinting;
    private String mPrinter;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothSocket mBluetoothSocket = null;
    private OutputStream mBTOStream;

    static final String PRINT_FORMAT_TIMED = "TC #%d %5.1f %s";
    static final String PRINT_FORMAT_ANSWER = "%s %c%c%2d %c";
    static final String PRINT_FORMAT_START_FINISH = "%s %c%c%c%d";
    static final String DISPLAY_FORMAT_TIMED = "%03d TC #%d %5.1f %s";
    static final String DISPLAY_FORMAT_COURSE = "%03d %s %c%c%c%d %c";

    /**
     * mYear holds a two-digit year (the code adds 2000) and mMon a 1-based month; both are filled
     * for actions 8 and 9.
     */
    int mYear, mMon, mDay, mHour, mMin;
    /**
     * When true, an unidentified first chip opens the competitor picker; identifyCompetitor forces
     * it on for chips matching several competitors and resetCompetitor reloads it from the
     * setting.
     */
    private boolean mAssign;

    private final String[][] maTechList = {new String[0]};

    /**
     * Returns the first record of the given type and unit; a miss clears mStatus and, when name
     * isn't null, appends a missing line to mReport, so checkRaceStatus collects status through
     * these side effects and can probe silently by passing null.
     */
    private Record findRecord(char type, int number, String name) {
        for (Record r : maRec)
            if (r.isSector(type, number))
                return r;
        mStatus = false;
        if (name != null)
            mReport.append(String.format(getString(R.string.nfc_readout_missing), name, number)).append("\n");
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startCreation receives the activity name and the new instance count; a false answer ends
        // the activity before any layout is set.
        if (!startCreation(NAME, ++smCounter)) {
            finish();
            return;
        }
        setAppLocale();
        setResources(R.layout.activity_nfchandler, R.menu.menu_help);

        log(3, "Creating Activity as %s", "", this);

        // Without an NFC adapter the activity ends at once; hasNFC has already shown a toast.
        if (!hasNFC(this)) {
            finish();
            return;
        }

        mAction = getParamInt("Action", 0);

        mReport = new StringBuilder(1000);

        // Class count from Dator; it sizes the per-class arrays in doLoadClasses to 2 * mClasses +
        // 1 entries.
        mClasses = Dator.getInt(214);

        mRaceChip = Dator.getInt(1408);

        mRaceID = Dator.getStr(1423);
        mRaceVar = Dator.getInt(1458);
        // mRaceNum is the numeric race ID only when the ID is a positive decimal with no leading
        // zero, e.g. "42" gives 42 while "042" or "A1" give 0; chips are compared against this
        // number.
        if (mRaceID.matches("^[1-9][0-9]*$"))
            mRaceNum = Integer.parseInt(mRaceID);
        else
            mRaceNum = 0;
        mRaceName = Dator.getStr(1430);
        mRaceDate = Dator.getStr(1415);
        mAssign = Dator.getFlag(1404);

        mSect = null;
        mPanelsView = findViewById(R.id.layoutPanels);
        mChipHintView = findViewById(R.id.layoutNFC);
        mPanelsView.setVisibility(View.GONE);
        mChipHintView.setVisibility(View.VISIBLE);

        mInfoView = (TextView) findViewById(R.id.textInfo);
        mHintView = (TextView) findViewById(R.id.textHint);
        mListView = (TextView) findViewById(R.id.textList);
        mListView.setMovementMethod(new ScrollingMovementMethod());
        mReportView = (ScrollView) mListView.getParent();

        mDone = (Button) findViewById(R.id.buttonDone);
        mSave = (Button) findViewById(R.id.buttonSave);
        mCancel = (Button) findViewById(R.id.buttonCancel);
        mPrint = (Button) findViewById(R.id.buttonPrint);
        mUpload = (Button) findViewById(R.id.buttonUpload);
        // 16 spare bytes beyond the chip image let readPages copy a full 16-byte window for the
        // last pages.
        mChipMem = new byte[CHIP_MEM_SIZE + 16];

        // Posts the prompt texts for the action; the posts run after onCreate returns.
        showActionInfo();

        switch (mAction) {
            case 3: // chip readout
                mCancel.setVisibility(View.GONE);
                mDone.setVisibility(View.GONE);
                mUpload.setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setTitle(R.string.action_chip_readout);
                // Panel order A, B, C, D, E, Z, S matches mChipCode, so maPanels[mChipCode] is the
                // panel of the chip just handled.
                maPanels = new TextView[7]; // A, B, C, D, E, Z, S
                maPanels[0] = (TextView) findViewById(R.id.buttonA);
                maPanels[1] = (TextView) findViewById(R.id.buttonB);
                maPanels[2] = (TextView) findViewById(R.id.buttonC);
                maPanels[3] = (TextView) findViewById(R.id.buttonD);
                maPanels[4] = (TextView) findViewById(R.id.buttonE);
                maPanels[5] = (TextView) findViewById(R.id.buttonZ);
                maPanels[6] = (TextView) findViewById(R.id.buttonS);
                maRec = new ArrayList<>();
                // Record time strings use this pattern; display and print cut the first 11
                // characters and keep HH:mm:ss.
                mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                doLoadClasses();
                // The sector used for saved names is created and initialized when missing, so
                // later code can rely on it.
                mSect = Dator.findSector(5, -1, 0);
                if (mSect == null) {
                    mSect = Dator.newSector(5);
                    Dator.setData(1310, mSect.Idx, -1);
                    Dator.setData(1331, mSect.Idx, 0);
                }
                // With competitor assignment on and no results counted in the sector, the result
                // index is loaded into it.
                if (mAssign && mSect.ResCount <= 0)
                    Utility.loadResultIndex(mStorage, mSect, 5);
                // A printer setting starting with '+' turns printing on and the rest is the
                // Bluetooth device name, e.g. "+P1" gives printer "P1"; printing stays off when
                // the setting is empty, Bluetooth settings can't be accessed or Dator int 5 equals
                // 2.
                String printer = Dator.getStr(38);
                if (printer == null || printer.isEmpty() || !Utility.hasBluetoothSettingAccess(this) || Dator.getInt(5) == 2) {
                    mPrinting = false;
                    mPrinter = "";
                } else {
                    mPrinting = printer.charAt(0) == '+';
                    mPrinter = printer.substring(1);
                }
                setPrinting();
                // Chunk size for doAutomaticUpload; it is forced to 0, turning automatic upload
                // off, when Linker reports a link type below 5 for the configured link.
                mResChunk = Dator.getInt(1514);
                mResSent = 0;
                mResSeen = 0;
                // mRecords and mCourseTime start at -1 and mPunchStatusMsg empty, so a printout
                // made before any check shows no course time or missing list.
                mRecords = -1;
                mCourseTime = -1;
                mPunchStatusMsg = "";
                if (Linker.getLinkType(Dator.getStr(1556)) < 5)
                    mResChunk = 0;
                reportStatistics();
                createHelp(HelpDialog.Topic.CHIP_READOUT);
                break;
            case 8: // chip clearing
                mCancel.setVisibility(View.GONE);
                mDone.setVisibility(View.GONE);
                mUpload.setVisibility(View.GONE);
                setTitle(R.string.action_chip_clear);
                // Race date and start time are parsed for clearChips, which writes the race start
                // onto each chip.
                String date = Dator.getStr(1415);
                mYear = Utility.getRaceYear(date);
                mMon = Utility.getRaceMon(date);
                mDay = Utility.getRaceDay(date);
                String time = Dator.getStr(1452);
                // An empty start time means midnight; otherwise the first two characters are hours
                // and the last two minutes, so "0930" and "09:30" both give 9 and 30.
                if (time.isEmpty())
                    mHour = mMin = 0;
                else {
                    mHour = Integer.parseInt(time.substring(0, 2));
                    int len = time.length();
                    mMin = Integer.parseInt(time.substring(len - 2, len));
                }
                maPanels = new TextView[7]; // A, B, C, D, E, Z, S
                maPanels[0] = (TextView) findViewById(R.id.buttonA);
                maPanels[1] = (TextView) findViewById(R.id.buttonB);
                maPanels[2] = (TextView) findViewById(R.id.buttonC);
                maPanels[3] = (TextView) findViewById(R.id.buttonD);
                maPanels[4] = (TextView) findViewById(R.id.buttonE);
                maPanels[5] = (TextView) findViewById(R.id.buttonZ);
                maPanels[6] = (TextView) findViewById(R.id.buttonS);
                maRec = new ArrayList<>();
                mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                doLoadClasses();
                mSect = Dator.findSector(5, -1, 0);
                if (mSect == null) {
                    mSect = Dator.newSector(5);
                    Dator.setData(1310, mSect.Idx, -1);
                    Dator.setData(1331, mSect.Idx, 0);
                }
                if (mAssign && mSect.ResCount <= 0)
                    Utility.loadResultIndex(mStorage, mSect, 5);
                // Clearing never prints, whatever the printer setting.
                mPrinting = false;
                mPrinter = "";
                createHelp(HelpDialog.Topic.CHIP_CLEAR);
                break;
            case 4: // writing result of timed station
                mCancel.setVisibility(View.VISIBLE);
                mDone.setVisibility(View.GONE);
                mUpload.setVisibility(View.GONE);
                setTitle(R.string.action_chip_writeres);
                mOrig = new RecordData();
                mOrig.mCompetitor = mIntentParams.getString("CompName");
                mOrig.mCompChip = mIntentParams.getString("CompChip");
                mOrig.mCompIdx = mIntentParams.getInt("CompIdx");
                mOrig.maAnswers = mIntentParams.getCharArray("Answers");
                mOrig.maTimes = mIntentParams.getIntArray("Times");
                // Two millisecond values, the total time and an alternative time;
                // writeResultOfTimedStation stores both on the chip.
                int[] ai = mIntentParams.getIntArray("Time");
                mOrig.mTotalTime = ai[0];
                mOrig.mAltTime = ai[1];
                mOrig.mCount = mIntentParams.getInt("Count", 0);
                SectorData se = Dator.getSector(mAppMode, mIntentParams.getInt("SectIdx"));
                // Station number from the sector named in the intent, or 0 when that sector isn't
                // found.
                mNum = se == null ? 0 : se.Num;
                // 0x80 lies outside the chip-code bits 0 to 6; a successful write in
                // writeResultOfTimedStation sets mChipMap back to 0.
                mChipMap = 0x80;
                createHelp(HelpDialog.Topic.CHIP_WRITERES);
                break;
            case 9: // race chip
                mDone.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.GONE);
                mUpload.setVisibility(View.GONE);
                setTitle(R.string.action_chip_race);
                // Same date and time parsing as for clearing, used by writeRaceChip.
                date = Dator.getStr(1415);
                mYear = Utility.getRaceYear(date);
                mMon = Utility.getRaceMon(date);
                mDay = Utility.getRaceDay(date);
                time = Dator.getStr(1452);
                if (time.isEmpty())
                    mHour = mMin = 0;
                else {
                    mHour = Integer.parseInt(time.substring(0, 2));
                    int len = time.length();
                    mMin = Integer.parseInt(time.substring(len - 2, len));
                }
                showHelpAction(true);
                createHelp(HelpDialog.Topic.CHIP_RACE);
                break;
            default:
                log(6, "NFC handler called with wrong action %d!",
                        mAction);
                finish();
                return;
        }
        mSave.setVisibility(View.GONE);
        String out = Dator.getStr(1038);
        // Print is offered only when a previous printout is stored under Dator string 1038, which
        // doPrint fills and actionPrint resends.
        mPrint.setVisibility(out != null && !out.isEmpty() ? View.VISIBLE : View.GONE);
        Utility.setVisibility(this, R.id.layoutNFC, View.VISIBLE);
        setChipHintIcon(R.id.iconNFCPos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When NFC is off, the settings screen is opened and onActivityResult finishes the
        // activity if NFC is still off afterwards; otherwise tags are routed to this activity
        // while it is in front.
        if (!isEnabled(this))
            enableNFC(this);
        else
            enableForegroundDispatch(this, Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onPause() {
        // Foreground dispatch has to be turned off while the activity is still resumed, hence
        // before super.onPause.
        disableForegroundDispatch(this);
        super.onPause();
    }

    protected void showHint(final String message, final Utility.Col col) {
        // Posting with zero delay runs the update on this thread's looper after the current call
        // returns; all the show helpers here work this way, so texts appear in the order they were
        // posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.setText(mHintView, col, Utility.Vert.L, message);
            }
        }, 0);
    }

    protected void showHint(final String message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.setText(mHintView, Utility.Col.B, Utility.Vert.L, message);
            }
        }, 0);
    }

    protected void showInfo(final String message, final Utility.Col col) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.setText(mInfoView, col, Utility.Vert.L, message);
            }
        }, 0);
    }

    protected void showInfo(final String message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.setText(mInfoView, Utility.Col.B, Utility.Vert.L, message);
            }
        }, 0);
    }

    protected void showError(final String message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Errors use the info line in the RW colour, replacing any info text.
                Utility.setText(mInfoView, Utility.Col.RW, Utility.Vert.L, message);
            }
        }, 0);
    }

    /**
     * Builds per-class limits: maStations gets the highest timed-station number, maCourses the
     * highest start/finish course number and maTasks the summed task count, each at index class *
     * 2, and index 0 then gets the maximum over all classes. readRecords raises these limits when
     * a chip holds higher unit numbers, and checkRaceStatus uses them when the class isn't known.
     */
    private void doLoadClasses() {
        int x, y, z, i, ii;

        maStations = new int[mClasses * 2 + 1];
        maCourses = new int[mClasses * 2 + 1];
        maTasks = new int[mClasses * 2 + 1];
        maRaceData = new RaceData[mClasses * 2 + 1];
        y = 0;
        while (true) {
            // Sectors of type 2 are read by index until Dator returns null.
            SectorData se = Dator.getSector(2, y);
            if (se == null)
                break;
            if (se.Num > maStations[se.Class * 2])
                maStations[se.Class * 2] = se.Num;
            y++;
        }
        x = 0;
        while (true) {
            // Sectors of type 4 are visited at even indexes only (x * 2), stopping at the first
            // null.
            SectorData se = Dator.getSector(4, x * 2);
            if (se == null)
                break;
            y = se.Num > maCourses[se.Class * 2] ? se.Num : maCourses[se.Class * 2];
            maCourses[se.Class * 2] = y;
            maTasks[se.Class * 2] += se.Tasks;
            x++;
        }
        // With no classes the loop runs once for index 0; otherwise class 0 gets no analysis and
        // only receives the maxima.
        x = mClasses == 0 ? 0 : 1;
        while (x <= mClasses) {
            z = x * 2;
            if (maStations[z] > maStations[0])
                maStations[0] = maStations[z];
            if (maCourses[z] > maCourses[0])
                maCourses[0] = maCourses[z];
            if (maTasks[z] > maTasks[0])
                maTasks[0] = maTasks[z];
            log(3, "Class #%d: stations=%d courses=%s tasks=%d",
                    x, maStations[z], maCourses[z], maTasks[z]);
            // Without race variants one RaceData per class sits at class * 2; with variants, only
            // classes whose mVar is empty get variant entries after that index here.
            if (mClasses == 0 || mRaceVar == 0) {
                maRaceData[z] = new RaceData();
                maRaceData[z].analyzeRace(x);
            } else {
                ClassData cd = Dator.getClass(x);
                if (cd.mVar == null || cd.mVar.isEmpty()) {
                    // Variant i*3+ii+1 pairs the pseudo class EA, EB or EC (offset i+1) with NA,
                    // NB or L (offset ii+4).
                    for (i = 0; i < 3; i++)
                        for (ii = 0; ii < 3; ii++) {
                            maRaceData[z + (i * 3) + ii + 1] = new RaceData();
                            maRaceData[z + (i * 3) + ii + 1].analyzeRace(x + i + 1, x + 4 + ii);
                        }
                }
            }
            x++;
        }
    }

    /**
     * Looks the chip up among competitors by its decimal number. One match is taken as is; with
     * several, the one whose start time is latest but not after now wins, a tie leaves nobody
     * chosen, and mAssign is forced on. E.g. matches starting 09:00:00 and 10:00:00 give the first
     * at 09:30:00 and the second at 10:30:00. Without a match a chip-based name is used, and the
     * class defaults to 0 when there are several classes, else to mClasses.
     */
    private boolean identifyCompetitor(int number) {
        String time;
        int i, pos, cls, cnt, diff;
        CompData cd, cd2;

        mChipID = Integer.toString(number);

        cls = mClasses > 1 ? 0 : mClasses; // Default class until the competitor is found
        mClassIdx = cls;
        cnt = 0;
        pos = 0;
        mCompIdx = -1;
        time = null;
        cd = null;
        while (true) {
            i = Dator.searchArray(308, mChipID, pos);
            if (i == -1) break;
            pos = i + 1;
            cd2 = Dator.getCompetitor(i);
            // In a variant race, competitors whose mVar is 0 are ignored.
            if (mRaceVar > 0 && cd2.mVar == 0)
                continue;
            if (++cnt == 1) {
                mCompIdx = i;
                cd = cd2;
                continue;
            }
            if (cnt == 2) {
                // The comparisons below are plain string comparisons, which order times only when
                // start times use the same zero-padded HH:mm:ss form.
                time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                mAssign = true; // If there are multiple chips assign them automatically
            }
            // Competitors who haven't started yet are skipped.
            if (time.compareTo(cd2.mStartTime) < 0)
                continue;
            diff = cd2.mStartTime.compareTo(cd.mStartTime);
            // The current choice has started and the candidate started no later; equal start times
            // make the chip ambiguous, so the search stops with no competitor.
            if (time.compareTo(cd.mStartTime) >= 0 && diff <= 0) {
                if (diff == 0) {
                    mCompIdx = -1;
                    break;
                }
                continue;
            }
            mCompIdx = i;
            cd = cd2;
        }
        // If the only remaining choice starts after now, nobody is identified.
        if (cnt > 1 && time.compareTo(cd.mStartTime) < 0)
            mCompIdx = -1;

        if (mCompIdx != -1) {
            mCompetitor = cd.mName;
            mStartNum = cd.mNum;
            mCompID = cd.mID;
            // A competitor with class -1 keeps the default class chosen above.
            if (cd.mClass != -1)
                cls = cd.mClass;
            mClassIdx = cls;
        } else {
            mCompetitor = "Toe " + mChipID;
            mStartNum = "";
            mCompID = "";
        }
        setTitle(mCompetitor);
        mClassID = Dator.getStr(223, mClassIdx);
        mClassName = Dator.getStr(223, mClassIdx);
        log(3, "Identified competitor '%s' by chip %d.", mCompetitor, mChipNum);
        return true;
    }

    /**
     * Copies chip bytes 16 to 159 into mChipMem with nine 4-page reads (pages 4, 8, ... 36); the
     * driver must already be connected. All later parsing works on this cache, which is why dialog
     * handlers can call readRecords again after the tag has gone.
     */
    private void readChip() throws IOException {
        int pPos;
        byte[] b;

        for (pPos = CHIP_SYS_HDR_LEN; pPos < CHIP_MEM_SIZE; ) {
            b = mDriver.readPages(pPos / 4);
            for (int i = 0; i < 16; i++)
                mChipMem[pPos++] = b[i];
        }
    }

    /**
     * Returns the 16 cached bytes starting at byte page * 4, mirroring one 4-page driver read;
     * page 4 gives the header window used throughout as p.
     */
    private byte[] readPages(int page) {
        byte[] b = new byte[16];
        int bPos, pPos;
        bPos = page * 4;
        for (pPos = 0; pPos < 16; bPos++, pPos++)
            b[pPos] = mChipMem[bPos];
        return b;
    }

    /**
     * Unsigned little-endian read of 1 to 3 bytes, e.g. bytes 0x10, 0x0E, 0x80 give 0x800E10; 4 or
     * more bytes are refused because the value might not fit an int.
     */
    private static int getInt(byte[] b, int pos, int len) {
        int x, y;
        if (len >= 4)
            throw new ArithmeticException("Use getLong");
        x = b[pos] & 0xff;
        y = 1;
        for (int i = 1; i < len; i++) {
            y *= 256;
            x += (b[pos + i] & 0xff) * y;
        }
        return x;
    }

    /**
     * Same little-endian read as getInt, accumulated in a long so longer fields can be read.
     */
    private static long getLong(byte[] b, int pos, int len) {
        long x, y;
        x = b[pos] & 0xff;
        y = 1;
        for (int i = 1; i < len; i++) {
            y *= 256;
            x += (b[pos + i] & 0xff) * y;
        }
        return x;
    }

    /**
     * Treats the 4-byte word containing pos as empty when its bytes 1 to 3 are zero; byte 0 is not
     * examined, so a word with only byte 0 set counts as empty.
     */
    private static boolean emptyWord(byte[] b, int pos) {
        int p4b = (pos / 4) * 4;
        for (int i = 1; i < 4; i++)
            if (b[p4b + i] != 0)
                return false;
        return true;
    }

    /**
     * Writes the low len bytes of x little-endian, e.g. 300 with len 2 gives 0x2C then 0x01;
     * higher bytes are dropped.
     */
    private static void putInt(int x, byte[] b, int pos, int len) {
        while (len > 0) {
            b[pos] = (byte) (x % 256);
            x /= 256;
            --len;
            ++pos;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag;
        log(2, "onNewIntent called");
        tag = intent.getParcelableExtra(
                NfcAdapter.EXTRA_TAG);
        // A tag that isn't MIFARE Ultralight only shows an error; the chosen handler connects,
        // works and closes the driver itself.
        if (tag != null && detectChip(this, tag)) {
            switch (mAction) {
                case 3:
                    readOut();
                    super.onNewIntent(intent);
                    break;
                case 8:
                    clearChips();
                    super.onNewIntent(intent);
                    break;
                case 4:
                    writeResultOfTimedStation();
                    break;
                case 9:
                    writeRaceChip();
                    break;
                default:
                    writeSpecial();
                    break;
            }
        } else
            showError(getString(R.string.nfc_chip_unrecognized));
    }

    /**
     * Accepts only tags offering MIFARE Ultralight and then binds the shared mDriver to that tag;
     * every technology name is logged first.
     */
    public static boolean detectChip(AntActivity a, Tag t) {
        boolean isChip = false;
        List<String> techList = Arrays.asList(t.getTechList());
        for (String tech : techList)
            a.log(3, "Detected chip from family %s", tech);

        if (techList.contains(MifareUltralight.class.getName())) {
            isChip = true;
            mDriver = MifareUltralight.get(t);
        }
        return isChip;
    }

    /**
     * Reads the chip number from the 16-byte header window: the type letter sits in byte 3 with a
     * 3-byte number, or in byte 2 with a 2-byte number when byte 3 is zero. Letters other than A
     * to E, Z and S give -1, so a race chip, whose bytes 2 and 3 are 'E' and '&', gives -1.
     */
    public static int getChipNum(byte[] page) {
        int numlen;
        char type = (char) page[3];
        if (type == 0) {
            type = (char) page[2];
            numlen = 2;
        } else
            numlen = 3;

        if (type != 'A' && type != 'B' && type != 'C' && type != 'D' && type != 'E' && type != 'Z' && type != 'S')
            return -1;

        return getInt(page, 0, numlen);
    }

    /**
     * Same placement rule as getChipNum: byte 3, or byte 2 when byte 3 is zero.
     */
    public static char getChipType(byte[] page) {
        char type = (char) page[3];
        if (type == 0)
            type = (char) page[2];
        return type;
    }

    /**
     * Standalone lookup for other activities: it connects, reads pages 4 to 7 straight from the
     * tag and returns the chip number, or 0 when the tag isn't Ultralight, has a bad type or can't
     * be read; the shared driver is closed and cleared in every case.
     */
    public static int getChipNum(AntActivity a, Tag t) {
        if (!detectChip(a, t))
            return 0;
        int res = 0;
        try {
            mDriver.connect();
            byte[] p = mDriver.readPages(2 * 2);
            char type = getChipType(p);
            if (type != 'A' && type != 'B' && type != 'C' && type != 'D' && type != 'E' && type != 'Z' && type != 'S') {
                a.log(5, "Bad chip type (%02X)", type & 0xff);
                return 0;
            }
            res = getChipNum(p);
            a.log(4, "Found chip %d/%c", res, type);
        } catch (IOException e) {
            a.log(6, "Chip reading error");
            a.log(6, e.toString());
            e.printStackTrace();
        } finally {
            try {
                mDriver.close();
                mDriver = null;
            } catch (IOException ie) {
                a.log(6, ie.toString());
                ie.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Parses one chip of a set from mChipMem into maRec and refreshes panels, report and hints.
     * readOut calls it after each touch and dialog handlers call it again after a decision, so it
     * rereads everything from the cache and tolerates running twice on the same chip, with
     * duplicates filtered by Record.equals. It stops early for a bad type, a chip from another set
     * or an unresolved race ID.
     */
    protected void readRecords() {
        int x, y, i, ii;
        int time0, unit;
        char code;
        boolean hasNfcTag;
        byte[] p;
        Record temp = null;
        Calendar dateTime, day0;

        p = readPages(2 * 2);
        int type = getChipType(p);
        mChipType = (char) type;
        // Maps the type letter to the bit and panel index: A to E give 0 to 4, Z gives 5 and S
        // gives 6; course records get 'C' for control chips and 'S' for the start/finish chip.
        switch (type) {
            case 'Z':
                mChipCode = 5;
                code = 'C';
                break;
            case 'S':
                mChipCode = 6;
                code = 'S';
                break;
            default:
                if (mChipType >= 'A' && mChipType <= 'E') {
                    mChipCode = type - 'A';
                    code = 'C';
                    break;
                }
                log(5, "Bad chip type (%02X)", type & 0xff);
                showError(getString(R.string.nfc_chip_unrecognized));
                return;
        }
        int number = getChipNum(p);
        // A chip with another number than the set in progress is refused; the message says unsaved
        // when the set is complete (0x7f) and incomplete otherwise.
        if (mChipNum != 0 && number != mChipNum) {
            if (mChipMap == 0x7f)
                showError(getString(R.string.nfc_readout_unsaved));
            else
                showError(getString(R.string.nfc_readout_incomplete));
            return;
        }
        mChipRaceID = getInt(p, CHIP_RACE_ID_POS - CHIP_SYS_HDR_LEN, CHIP_RACE_ID_LEN);
        // Sets mRecords from the words actually used, before the competitor lookup and the record
        // loop.
        getNumberOfRecords(p);
        if (mChipNum == 0) {
            mChipNum = number;
            identifyCompetitor(number);
        }
        // A chip from a race other than the current one, and other than the ID already accepted
        // for this set, goes through solveBadRace; false means a dialog is open and its handler
        // will call readRecords again.
        if (mChipRaceID != mRaceNum && mChipRaceID != mChipsetRaceID)
            if (!solveBadRace())
                return;
        mChipsetRaceID = mChipRaceID;
        mCancel.setVisibility(View.VISIBLE);
        mSave.setVisibility(View.VISIBLE);
        mDone.setVisibility(View.GONE);
        mPrint.setVisibility(View.GONE);
        mUpload.setVisibility(View.GONE);
        mPanelsView.setVisibility(View.VISIBLE);
        mChipHintView.setVisibility(View.GONE);
        // dateTime becomes the race start: the fixed epoch plus the chip's 3-byte minute count.
        dateTime = Calendar.getInstance();
        dateTime.set(2020, 0, 1, 0, 0, 0);
        dateTime.set(Calendar.MILLISECOND, 0);
        dateTime.add(Calendar.MINUTE, getInt(p, CHIP_RACE_START_POS - CHIP_SYS_HDR_LEN, CHIP_RACE_START_LEN));
        // y walks the byte offset of each record word and i marks the end of the cached window in
        // p; the first word, bytes 28 to 31, still lies in the header window (ii = 12), and at y =
        // 32 the next 16 bytes are loaded, so y = 36 gives ii = 4.
        y = CHIP_REC_LIST_POS;
        i = CHIP_SYS_HDR_LEN + 16;
        for (x = 0; x < mRecords; x++, y += 4) {
            if (y == i) {
                p = readPages(y / 4);
                i += 16;
            }
            ii = y - (i - 16);
            if (!emptyWord(p, ii)) {
                unit = getInt(p, ii + 3, CHIP_REC_UNIT_LEN);
                if (unit != 0) {
                    // On S chips units below 128 form two-word timed records: units 0 to 63 carry
                    // the times and 64 to 127 the answers of the same station (64 | station, as
                    // writeResultOfTimedStation writes).
                    boolean timed = mChipType == 'S' && unit < 128;  // Timed cluster
                    // The answer word takes the tag bit of its time word; without a time word
                    // before it, it is skipped.
                    if (timed && unit >= 64) {
                        if (temp == null) {
                            log(5, "Missing first word of timed record");
                            continue;
                        }
                        hasNfcTag = temp.mTagged;
                    } else
                        hasNfcTag = (p[ii + 2] & 0x80) == 0x80; // High bit of word
                    // Untagged records are dropped only when solveBadRace flagged this set and the
                    // user chose to skip them (mAcceptAllRec 0); -1 and 1 both keep them.
                    if (hasNfcTag || !mClearingError || mAcceptAllRec != 0) {
                        if (timed) {  // Timed Cluster
                            if (unit < 64) {  // first word: times
                                time0 = getInt(p, ii, 2);
                                int time1 = getInt(p, ii + 2, 1);
                                temp = new Record(unit, time0, time1);
                                // Unit numbers above the class limit raise it, so checkRaceStatus
                                // also checks that station.
                                if (unit > maStations[mClassIdx * 2]) {
                                    log(5, "Found unknown Timed cluster #%d", unit);
                                    maStations[mClassIdx * 2] = unit;
                                }
                            } else {  // second word: answers
                                // temp is the time record of the same station; it is completed
                                // here, added once and cleared.
                                temp.setAnswers(p, ii);
                                if (!maRec.contains(temp))
                                    maRec.add(temp);
                                temp = null;
                            }
                        } else {
                            char type2 = code;
                            // Start/finish chip: units 192 and up are finishes, the rest starts,
                            // and the low six bits give the course number, e.g. 193 becomes finish
                            // 1 and 130 start 2.
                            if (mChipType == 'S') {  // Start or Finish cluster
                                if (unit >= 192)
                                    type2 = 'F';
                                unit &= 63;
                                if (unit > maCourses[mClassIdx * 2]) {
                                    log(5, "Found unknown Start/Finish #%d", unit);
                                    maCourses[mClassIdx * 2] = unit;
                                }
                            } else if (unit > maTasks[mClassIdx * 2]) {
                                log(5, "Found unknown Control #%d", unit);
                                maTasks[mClassIdx * 2] = unit;
                            }
                            // The low 23 bits are seconds from midnight; bytes 0x10, 0x0E, 0x80
                            // give 3600, i.e. 01:00:00, with the tag bit set.
                            time0 = getInt(p, ii, CHIP_REC_STAMP_LEN) & 0x7fffff;
                            day0 = (Calendar) dateTime.clone();
                            day0.set(Calendar.SECOND, 0);
                            day0.set(Calendar.MINUTE, 0);
                            day0.set(Calendar.HOUR_OF_DAY, 0);
                            day0.add(Calendar.SECOND, time0);
                            // Stamps more than two hours before the race start are taken as
                            // falling after midnight, e.g. a 23:00 start and a 00:30 stamp move
                            // the record to the next day.
                            if (day0.getTimeInMillis() - dateTime.getTimeInMillis() < -2 * 3600 * 1000)
                                day0.add(Calendar.DATE, 1);
                            // The last argument records whether the chip was cleared for the
                            // current race.
                            temp = new Record(day0, type2, mChipType, unit, hasNfcTag, mChipRaceID == mRaceNum);
                            if (!maRec.contains(temp))
                                maRec.add(temp);
                        }
                    }
                }
            }
        }

        // i is 1 only for the first chip of the set; it decides below whether to ask for the
        // competitor or class.
        i = mChipMap == 0 ? 1 : 0;
        mChipMap |= 1 << mChipCode;
        maPanels[mChipCode].setBackgroundColor(0xff00ff00);

        // The report is rebuilt from all records so far, ordered by time with timed records last.
        Collections.sort(maRec);
        mReport.setLength(0);
        for (Record r : maRec)
            mReport.append(r.display()).append(" \n");

        showInfo(String.format(getString(R.string.nfc_read_ok), mChipType));

        // With the minimal set A, Z and S the race check runs and its lines stay only when it
        // passes; with all seven chips they always stay.
        switch (mChipMap) {
            case 0x61:
                // type is reused to remember the report length for rolling back the check's lines.
                type = mReport.length();
                if (!checkRaceStatus())
                    mReport.setLength(type);
                else
                    showHint(getString(R.string.nfc_readout_completed));
                break;
            case 0x7f:
                checkRaceStatus();
                showHint(getString(R.string.nfc_readout_completed));
                break;
        }
        mListView.setText(mReport.toString());
        mReportView.post(new Runnable() {
            @Override
            public void run() {
                mReportView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        // An unknown competitor is handled once per set: the competitor picker when assignment is
        // on, else the class picker when there are several classes.
        if (i == 1 && mCompIdx == -1) {
            if (mAssign)
                selectCompetitor();
            else if (mClasses > 1)
                selectClass();
        }
        // Each new chip needs a fresh save confirmation in actionSave.
        mSaveApproved = false;
    }

    /**
     * Connects, caches the chip and parses it; the driver is closed and cleared whether or not
     * reading succeeded.
     */
    protected void readOut() {
        try {
            mDriver.connect();
            readChip();
            readRecords();
        } catch (IOException e) {
            log(6, "Chip reading error");
            log(6, e.toString());
            e.printStackTrace();
            showError(getString(R.string.nfc_read_error));
        } finally {
            try {
                mDriver.close();
                mDriver = null;
            } catch (IOException ie) {
                log(6, ie.toString());
                ie.printStackTrace();
            }
        }
    }

    /**
     * Appends a line with the count of saved results and a competitor count. For Dator int 1729
     * equal to 3 or 4 the total count is used, for 5 the per-class counts are summed, skipping
     * classes whose name contains a dot, and other values give 0. The result count comes from a
     * fresh sector loaded with class -1.
     */
    private void reportStatistics() {
        SectorData se;
        int cnt = 0;
        switch (Dator.getInt(1729)) {
            case 3:
            case 4:
                cnt = Dator.getInt(314);
                break;
            case 5:
                for (int i = 0; i <= mClasses; i++) {
                    int count = Dator.getInt(314, i);
                    String clName = Dator.getStr(230, i);
                    if (count > 0 && !clName.contains("."))
                        cnt += count;
                }
                break;
        }
        se = new SectorData(0);
        se.setClass(-1);
        Utility.loadResultIndex(mStorage, se, 5);
        mReport.append(String.format(getString(R.string.nfc_readout_stat), se.ResCount, cnt)).append("\n");
        mListView.setText(mReport.toString());
    }

    /**
     * Confirming reruns readRecords on the cached chip; solveBadRace then moves on to the
     * untagged-records question.
     */
    public void hndConfirmRaceConfig() {
        log(3, "User confirmed race configuration");
        mConfigApproved = 1;
        readRecords();
    }

    /**
     * Leaves the chip unread and the set unchanged, so touching the chip again asks again.
     */
    public void hndRejectRaceConfig() {
        log(3, "User rejected race configuration");
    }

    public void hndAcceptBadChipsets() {
        log(3, "User confirmed reading bad chipsets");
        // Records the choice and reparses the cached chip.
        mAcceptBadChipsets = 1;
        readRecords();
    }

    public void hndRejectBadChipsets() {
        log(3, "User rejected reading bad chipsets");
        mAcceptBadChipsets = 0;
        hndSkipChipset();
    }

    public void hndAcceptBadChips() {
        log(3, "User confirmed reading bad chips");
        // Records the choice and reparses the cached chip.
        mAcceptBadChips = 1;
        readRecords();
    }

    public void hndRejectBadChips() {
        log(3, "User rejected reading bad chips");
        mAcceptBadChips = 0;
        hndSkipChip();
    }

    public void hndAcceptAllRecords() {
        log(3, "User confirmed reading all records");
        // With 1 every record of the set is kept, tagged or not.
        mAcceptAllRec = 1;
        readRecords();
    }

    public void hndSkipUntaggedRecords() {
        log(3, "User rejected reading untagged records");
        // With 0 readRecords drops the set's untagged records.
        mAcceptAllRec = 0;
        readRecords();
    }

    public void hndAcceptChip() {
        readRecords();
    }

    /**
     * Abandons the whole set, since resetCompetitor clears maRec, mChipMap and the panels.
     */
    public void hndSkipChipset() {
        resetCompetitor();
    }

    /**
     * Marks the chip as handled without reading its records, so the set can still reach a complete
     * map and be saved.
     */
    public void hndSkipChip() {
        mChipMap |= 1 << mChipCode;
        maPanels[mChipCode].setBackgroundColor(0xff00ff00);
        mCancel.setVisibility(View.VISIBLE);
        mSave.setVisibility(View.VISIBLE);
        mDone.setVisibility(View.GONE);
        mPrint.setVisibility(View.GONE);
        mUpload.setVisibility(View.GONE);
        mPanelsView.setVisibility(View.VISIBLE);
        mChipHintView.setVisibility(View.GONE);
        showInfo(String.format(getString(R.string.nfc_read_ok), mChipType));
    }

    /**
     * Two-step dialog for a chip whose race ID doesn't match: first the race configuration must be
     * confirmed (once per activity), then the user picks all records, tagged ones only or skipping
     * the set (once per set). It returns true only when both answers exist; otherwise it opens a
     * dialog and returns false. E.g. the first call shows the check, confirming reruns
     * readRecords, the second call asks about untagged records, and the choice leads to a third
     * call that returns true.
     */
    private boolean solveBadRace() {
        mClearingError = true;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(getString(R.string.nfc_chip_bad_race), mChipRaceID, mRaceNum)).append("\n");
        // Entering here marks the set so the record filter in readRecords applies.
        if (mConfigApproved != -1) {
            if (mAcceptAllRec == -1)
                Utility.showYesNo(this, getString(R.string.nfc_chip_skip_untagged_title),
                        sb.append(getString(R.string.nfc_chip_skip_untagged)).append("\n")
                                .append(getString(R.string.nfc_chip_keep_chipset_aside)).toString(),
                        "hndSkipUntaggedRecords", "hndAcceptAllRecords", "hndSkipChipset");
            else
                return true;
        } else
            Utility.showYesNo(this, getString(R.string.nfc_chip_race_check_title),
                    sb.append(getString(R.string.nfc_chip_race_check_approval)).append("\n\n")
                            .append(getString(R.string.nfc_chip_saving_decision)).append("\n")
                            .append(getString(R.string.nfc_chip_changing_decision))
                            .toString(),
                    "hndConfirmRaceConfig", "hndRejectRaceConfig", "hndRejectRaceConfig");
        return false;
    }

    /**
     * Scans all 33 record words and sets mRecords to one past the last non-empty word, e.g. words
     * 0 to 4 in use give 5, so the stored counter byte only feeds the log. It also counts timed
     * words (S chips, unit below 128) and tagged words (top stamp bit), walking the cache as
     * readRecords does.
     */
    private void getNumberOfRecords(byte[] p) {
        int x, y, z, i, ii;

        mRecords = getInt(p, CHIP_REC_COUNTER_POS - CHIP_SYS_HDR_LEN, CHIP_REC_UNIT_LEN);
        z = 0;
        y = CHIP_REC_LIST_POS;
        i = CHIP_SYS_HDR_LEN + 16;
        x = 0;
        mTaggedRecords = mTimedRecords = 0;
        while (z < CHIP_CAPACITY) {
            if (y == i) {
                p = readPages(y / 4);
                i += 16;
            }
            ii = y - (i - 16);
            if (!emptyWord(p, ii)) {
                x = z + 1;
                if (mChipType == 'S' && getInt(p, ii + 3, CHIP_REC_UNIT_LEN) < 128)  // Timed cluster
                    ++mTimedRecords;
                else if ((getInt(p, ii, CHIP_REC_STAMP_LEN) & 0x800000) != 0)
                    ++mTaggedRecords;
            }
            z++;
            y += 4;
        }
        // A zero counter byte on a chip that holds records is logged; the scanned value is used
        // either way.
        if (x > 0 && mRecords == 0)
            log(5, "Null counter found on chip %d, reset to %d", mChipNum, x);
        mRecords = x;
    }

    /**
     * Rewrites one chip of a set for the current race: page 5 gets the race ID and a zero counter,
     * page 6 the race start in minutes with 2 in byte 3, and all 33 record pages are zeroed. A
     * chip with another number starts a new set, allowed only after A, Z and S (with a toast) or
     * all seven were cleared; otherwise it is refused.
     */
    protected void clearChips() {
        int x;

        try {
            mDriver.connect();
            readChip();

            byte[] p = readPages(2 * 2);
            char type = getChipType(p);
            switch (type) {
                case 'Z':
                    mChipCode = 5;
                    break;
                case 'S':
                    mChipCode = 6;
                    break;
                default:
                    if (type >= 'A' && type <= 'E') {
                        mChipCode = type - 'A';
                        break;
                    }
                    log(5, "Bad chip type (%02X)", type & 0xff);
                    showError(getString(R.string.nfc_chip_unrecognized));
                    return;
            }
            int number = getChipNum(p);
            if (mChipNum != 0 && number != mChipNum) {
                switch (mChipMap) {
                    case 0x61:
                        Utility.showToast(this, R.string.nfc_clear_incomplete, 0);
                        break;
                    case 0x7f:
                        break;
                    default:
                        showError(getString(R.string.nfc_clear_incomplete));
                        return;
                }
                resetCompetitor();
            }
            mChipNum = number;
            mChipRaceID = getInt(p, CHIP_RACE_ID_POS - CHIP_SYS_HDR_LEN, CHIP_RACE_ID_LEN);
            getInt(p, CHIP_REC_COUNTER_POS - CHIP_SYS_HDR_LEN, CHIP_REC_UNIT_LEN);
            mCancel.setVisibility(View.VISIBLE);
            mSave.setVisibility(View.GONE);
            mDone.setVisibility(View.GONE);
            mPrint.setVisibility(View.GONE);
            mUpload.setVisibility(View.GONE);
            mPanelsView.setVisibility(View.VISIBLE);
            mChipHintView.setVisibility(View.GONE);

            // zeroDelta is the time in milliseconds from the fixed epoch to the race start;
            // divided by 60000 it fills the 3-byte minute field that readRecords reads back.
            Calendar dz = Calendar.getInstance();
            dz.set(2020, 0, 1, 0, 0, 0);
            dz.set(Calendar.MILLISECOND, 0);
            Calendar dr = Calendar.getInstance();
            dr.set(2000 + mYear, mMon - 1, mDay, mHour, mMin, 0);
            dr.set(Calendar.MILLISECOND, 0);
            long zeroDelta = dr.getTimeInMillis() - dz.getTimeInMillis();
            p = new byte[4];
            // Write Race ID and reset the record counter
            putInt(mRaceNum, p, 0, CHIP_RACE_ID_LEN);
            p[3] = 0;
            mDriver.writePage(CHIP_COMP_ID_POS / 4 + 1, p);
            // Write zero Time (in minutes since 1/1/2020)
            putInt((int) (zeroDelta / 60000), p, 0, CHIP_RACE_START_LEN);
            p[3] = 2;
            mDriver.writePage(CHIP_RACE_START_POS / 4, p);
            // Clear the record list
            p[3] = 0;
            p[2] = 0;
            p[1] = 0;
            p[0] = 0;
            for (x = 0; x < CHIP_CAPACITY; x++)
                mDriver.writePage(CHIP_REC_LIST_POS / 4 + x, p);
            // The panel turns green and the bit is set only after every page write succeeded,
            // since an IOException jumps to the catch.
            mChipMap |= 1 << mChipCode;
            maPanels[mChipCode].setBackgroundColor(0xff00ff00);
            showInfo(String.format(getString(R.string.nfc_clear_ok), String.format("%d %c", mChipNum, type)));
            // With all seven chips cleared the set is finished and Done replaces Cancel.
            if (mChipMap == 0x7f) {
                showHint(getString(R.string.nfc_clear_completed));
                mCancel.setVisibility(View.GONE);
                mDone.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            log(6, "Chip clearing error");
            log(6, e.toString());
            e.printStackTrace();
            showError(getString(R.string.nfc_read_error));
        } finally {
            try {
                mDriver.close();
                mDriver = null;
            } catch (IOException ie) {
                log(6, ie.toString());
                ie.printStackTrace();
            }
        }
    }

    /**
     * Opens the competitor picker with a mark per competitor: 1 normally, 2 when the race has
     * variants and the competitor has one, or when the name is already among the names doRecord
     * appended to this sector. The choice returns through onActivityResult.
     */
    private void selectCompetitor() {
        int i;
        mCompCnt = Dator.getInt(314);
        byte[] abUsedCompetitor = new byte[mCompCnt];
        CompData cd;
        SectorData se = Dator.findSector(5, -1, 0);
        for (i = 0; i < mCompCnt; i++) {
            cd = Dator.getCompetitor(i);
            abUsedCompetitor[i] = 1;
            if ((mRaceVar > 0 && cd.mVar > 0) || Dator.containsLine(1341, se.Idx, cd.mName))
                abUsedCompetitor[i] = 2;
        }
        log(4, "Dispatching Competitor Activity");
        Intent intent = new Intent(this, Competitor.class);
        intent.putExtra("Action", 6);
        intent.putExtra("CompChip", mChipID);
        intent.putExtra("CompList", abUsedCompetitor);
        startActivityForResult(intent, Utility.Mod.Competitor.ordinal());
    }

    /**
     * Opens the class picker; the chosen sector's class is applied in onActivityResult.
     */
    private void selectClass() {
        log(4, "Dispatching Selector Activity");
        Intent intent = new Intent(this, Selector.class);
        intent.putExtra("Action", 7);
        intent.putExtra("CompName", mCompetitor);
        intent.putExtra("CompIdx", mCompIdx);
        intent.putExtra("CompChip", mChipID);
        intent.putExtra("Language", mActLan);
        intent.putExtra("ClassIdx", -1);
        startActivityForResult(intent, Utility.Mod.Selector.ordinal());
    }

    /**
     * Appends one timed-station result as two words to an S chip, bumps the counter and verifies
     * by reading back. It refuses other chip types, a chip number not matching the competitor's
     * chip, and full chips; when the last two words already belong to this station they are
     * overwritten instead of appended.
     */
    private boolean writeResultOfTimedStation() {
        byte[] hdr, p, pp, pa;
        int x, y, t, time;
        int number, number2, type;
        boolean cleared = true;
        mCancel.setVisibility(View.VISIBLE);
        mDone.setVisibility(View.GONE);
        mUpload.setVisibility(View.GONE);

        try {
            mDriver.connect();
            readChip();

            hdr = readPages(2 * 2);
            mChipRaceID = getInt(hdr, CHIP_RACE_ID_POS - CHIP_SYS_HDR_LEN, CHIP_RACE_ID_LEN);
            // A chip not cleared for this race still gets the result, with the top bit of byte 2
            // set in the time word.
            if (mChipRaceID != mRaceNum)
                cleared = false;
            type = getChipType(hdr);
            if (type != 'S') {
                if (type != 'A' && type != 'B' && type != 'C' && type != 'D' && type != 'E' && type != 'Z') {
                    log(5, "Bad chip type (%02X)", type & 0xff);
                    showError(getString(R.string.nfc_chip_unrecognized));
                    return false;
                }
                log(5, "Bad chip type (%02X)", type & 0xff);
                showError(String.format(getString(R.string.nfc_chip_bad_type), "START/FINISH/INFO"));
                return false;
            }
            number = getChipNum(hdr);
            // A result of 0 for the competitor's chip skips the number check.
            number2 = getNumber(mOrig.mCompChip);
            if (number2 != 0 && number2 != number) {
                log(6, "Found chip %d instead of %d.", number, number2);
                showError(String.format(getString(R.string.nfc_chip_bad_number), number2));
                return false;
            }
            // t is the counter, i.e. the index of the next free word.
            t = getInt(hdr, CHIP_REC_COUNTER_POS - CHIP_SYS_HDR_LEN, CHIP_REC_UNIT_LEN);
            if (t >= 2) {
                // If the time word two places back carries this station number, the new record
                // goes over it, e.g. counter 6 with word 4 holding the station gives t = 4.
                if (readPages((CHIP_REC_LIST_POS + (t - 2) * 4) / 4)[3] == mNum)
                    t -= 2;
                log(3, "Repeated record at position #%d", t);
            }
            // Two words are needed at t and t + 1, and the list holds words 0 to 32, so t may be
            // at most 31.
            if (t >= 32) {
                log(6, "Chip %d is full.", number);
                showError(getString(R.string.nfc_chip_full));
                return false;
            }
            // Write Time record
            pp = new byte[4];
            // Times are milliseconds and stored as seconds. With two times the smaller goes into
            // bytes 0 and 1 and their difference, capped at 60 s, into byte 2; e.g. 125400 and
            // 127900 store 125 and 2, and the shown time is their mean, 126.65 s.
            y = time = mOrig.mTotalTime;
            if (mOrig.mAltTime == 0) {
                putInt(time / 1000, pp, 0, 2);
                pp[2] = (byte) (cleared ? 0 : 0x80);
            } else {
                y = mOrig.mAltTime;
                time = Math.min(time, y);
                putInt(time / 1000, pp, 0, 2);
                x = Math.abs(y - mOrig.mTotalTime);
                pp[2] = (byte) ((Math.min(x, 60000) / 1000) | (cleared ? 0 : 0x80));
                time = (y + mOrig.mTotalTime) / 2;
            }
            // Time word unit byte: the station number's low six bits, below 64.
            pp[3] = (byte) (mNum & 63);
            mDriver.writePage(CHIP_REC_LIST_POS / 4 + t, pp);
            // Write Answers
            pa = new byte[4];
            for (x = 0; x <= 2; x++)
                pa[x] = 0;
            // Answer word: unit byte 64 | station; answers 1 to mCount fill nibbles, odd ones high
            // and even ones low, e.g. 'A' and 'B' (low nibbles 1 and 2) give byte 0 = 0x12, which
            // Record.setAnswers decodes back.
            pa[3] = (byte) (64 | (mNum & 63));
            for (x = 1; x <= mOrig.mCount; x++) {
                pa[(x - 1) / 2] += (mOrig.maAnswers[x] & 15) << (4 * (x & 1));
            }
            mDriver.writePage(CHIP_REC_LIST_POS / 4 + t + 1, pa);
            // Verify Time record
            p = mDriver.readPages(CHIP_REC_LIST_POS / 4 + t);
            for (x = 0; x <= 3; x++)
                if (p[x] != pp[x])
                    throw (new IOException("Read back failed"));
            // Verify Answers
            for (x = 0; x <= 3; x++)
                if (p[x + 4] != pa[x])
                    throw (new IOException("Read back failed"));
            // Update record counter
            pp = new byte[4];
            // Page 5 is rewritten with the race ID bytes from the header (hdr[4] to hdr[6]) and
            // the new counter t + 2 in byte 3; the counter is written last, so a failed record
            // write leaves it unchanged.
            for (x = 0; x <= 2; x++)
                pp[x] = hdr[x + 4];
            pp[3] = (byte) (t + 2);
            mDriver.writePage(CHIP_REC_COUNTER_POS / 4, pp);

            // Verification
            p = mDriver.readPages(CHIP_SYS_HDR_LEN / 4);
            // Reading from page 4, byte 7 is chip byte 23, the counter.
            if (p[7] != t + 2)
                throw (new IOException("Read back failed"));
            showInfo(getString(R.string.nfc_result_saved));
            showHint("");
            mListView.setText(String.format(DISPLAY_FORMAT_TIMED, number, mNum, (double) time / 1000,
                    new String(mOrig.maAnswers, 1, mOrig.mCount)));
            mChipHintView.setVisibility(View.GONE);
            mChipMap = 0;
            mCancel.setVisibility(View.GONE);
            mDone.setVisibility(View.VISIBLE);
            return true;
        } catch (IOException e) {
            log(6, "Chip writing error: %s", e.getMessage());
            e.printStackTrace();
            showError(getString(R.string.nfc_write_error));
            return false;
        } finally {
            try {
                mDriver.close();
                mDriver = null;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Appends the set to the result file: a competitor prefix line ending in "0;", then a prefixed
     * line per record with a kind code (2 timed, 5 control, 6 start, 7 finish) and a suffix. Timed
     * records carry the station number and both times in milliseconds with position 0, other
     * records use their unit number as position, and other types are skipped. On a write error it
     * adds the message to the report and returns false.
     */
    private boolean doRecord() {
        String resFile, fLine1;
        int res, unit, lp, t1, t2;
        PrintWriter dst;
        resFile = mStorage + "res/" + ResultData.getResultFilename(8, null, 0);
        try {
            dst = Utility.openResultFile(resFile, true, "");
            ResultData.writeRecordPrefix(dst, 8, null, mRaceID, "", 0, 0, mCompID, mChipID, mStartNum, mCompetitor, 0, 0);
            dst.format("0;\n");
            for (Record r : maRec) {
                lp = r.mUnitNum;
                unit = 0;
                t1 = t2 = 0;
                switch (r.mType) {
                    case 'T': // Timed TC
                        res = 2;
                        unit = r.mUnitNum;
                        t1 = r.getTotalTime() * 1000;
                        t2 = r.getAltTime() * 1000;
                        // E.g. count 2 and answers ";A;B" give "2;A;B;0;0;;".
                        fLine1 = r.mCount + r.getAnswers() + r.getAnswers().replaceAll("[A-Z]", "0") + ";;";
                        lp = 0;
                        break;
                    case 'C':
                        res = 5;
                        fLine1 = String.format("1;%c;0;", r.getAnswer());
                        break;
                    case 'S':
                        res = 6;
                        fLine1 = "0;";
                        break;
                    case 'F':
                        res = 7;
                        fLine1 = "0;";
                        break;
                    default:
                        continue;
                }
                ResultData.writeRecordPrefix(dst, res, r.getStamp(),
                        mRaceID, "", unit, lp, mCompID,
                        mChipID, mStartNum, mCompetitor, t1, t2);
                dst.format("%s\n", fLine1);
                // The competitor name, or an empty one when unidentified, is added to the sector
                // list once for each written record; selectCompetitor marks names found there.
                Dator.appendResName(1341, mSect.Idx, mCompIdx > -1 ? mCompetitor : "");
            }
            dst.close();
            log(3, "Written result of competitor %d to file %s", mChipNum, resFile);
            mReport.append(getString(R.string.nfc_readout_saved)).append("\n");
            return true;
        } catch (IOException e) {
            log(6, "Cannot write file %s!", resFile);
            log(6, e.toString());
            mReport.append(e.getMessage()).append("\n");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A ", "-prefixed list of missing items; printouts cut its first two characters.
     */
    private String mPunchStatusMsg;
    /**
     * Seconds summed over all course parts, or -1 when a part lacks its start or finish or the
     * class is unknown.
     */
    private long mCourseTime;
    /**
     * Checks the set against the course and appends missing-item lines, a missing-tasks line and
     * the course time to mReport. It returns true only when every part has its start, finish and
     * tasks and every speed section is complete; mCourseTime stays the sum of finish minus start
     * over all parts only while each part has both.
     */
    private boolean checkRaceStatus() {
        boolean res = true;
        int i, ii, p, lp, rdIdx;
        String msg = "";
        int doneTasks, unitNumber;
        RaceData rd;
        String clName;
        Record s, f;

        mPunchStatusMsg = "";
        rdIdx = mClassIdx * 2;
        // Class not known: every start, finish and control up to the maxima over all classes, plus
        // timed stations when mRaceChip is 3 or more, must be present.
        if (mClassIdx == 0 && mClasses > 0) {
            mStatus = true;
            mCourseTime = -1;
            for (i = 1; i <= maCourses[rdIdx]; i++) {
                findRecord('S', i, "START");
                findRecord('F', i, "FINISH");
            }
            for (i = 1; i <= maTasks[rdIdx]; i++)
                findRecord('C', i, "CONTROL");
            if (mRaceChip >= 3)
                for (i = 1; i <= maStations[rdIdx]; i++)
                    findRecord('T', i, "TC");
            return mStatus;
        }
        mCourseTime = 0;
        if (mRaceVar > 0)
            rdIdx += mCompIdx == -1 ? 1 : Dator.getInt(358, mCompIdx);
        rd = maRaceData[rdIdx];
        i = 0;
        for (int x = 1; x <= rd.mCourseParts; x++) {
            lp = mReport.length();
            p = rd.mCPMap[x];
            s = findRecord('S', rd.mSIDs[p], "START");
            f = findRecord('F', rd.mFIDs[p], "FINISH");
            doneTasks = 0;
            ii = 0;
            clName = "";
            for (int y = 1; y <= rd.mPartsTasks[p]; y++) {
                unitNumber = rd.mPartsOffsets[p] + y;
                // Probing with a null name counts the task as missing without adding a report
                // line; the missing unit numbers are gathered in clName instead.
                if (findRecord('C', rd.mPIDs[unitNumber], null) == null) {
                    clName += ", " + unitNumber;
                    ii++;
                } else
                    doneTasks++;
            }

            // A part with nothing at all is reported once as a missing part: restoring the report
            // length removes the start and finish lines just added.
            if (s == null && f == null && doneTasks == 0) {
                mReport.setLength(lp);
                mReport.append(String.format(getString(R.string.nfc_readout_missing), "PART", x)).append("\n");
                mCourseTime = -1;
                mPunchStatusMsg += ", Part #" + x;
                res = false;
                continue;
            }
            msg += clName;
            i += ii;
            mPunchStatusMsg += (s == null ? ", Start " + rd.mSIDs[p] : "") + clName +
                    (f == null ? ", Finish " + rd.mFIDs[p] : "");
            // A part without its start or finish makes the course time unknown for the whole
            // course.
            if (s == null || f == null) {
                res = false;
                mCourseTime = -1;
                continue;
            }
            if (ii != 0)
                res = false;
            if (mCourseTime != -1) // All parts verified
                mCourseTime += (f.mDateTime.getTimeInMillis() - s.mDateTime.getTimeInMillis()) / 1000;
        }
        if (i > 0)
            if (i == 1)
                mReport.append(String.format(getString(R.string.nfc_readout_miss_task), msg.substring(2))).append("\n");
            else
                mReport.append(String.format(getString(R.string.nfc_readout_miss_tasks), msg.substring(2), i)).append("\n");
        if (mCourseTime > 0)
            mReport.append(String.format(getString(R.string.nfc_readout_course_time), mCourseTime / 60, mCourseTime % 60)).append('\n');

        // Each speed section resets mStatus so only its own misses count, then folds that into
        // res.
        for (int x = 1; x <= rd.mSpeedSects; x++) {
            mStatus = true;
            p = rd.mSSMap[x];
            findRecord('S', rd.mSIDs[p], "SS-START");
            findRecord('F', rd.mFIDs[p], "SS-FINISH");
            for (int y = 1; y <= rd.mPartsTasks[p]; y++)
                findRecord('C', rd.mPIDs[rd.mPartsOffsets[p] + y], "SS-TASK");
            res = res && mStatus;
        }
        if (mRaceChip >= 3)
            for (i = 1; i <= maStations[rdIdx]; i++)
                findRecord('T', i, "TC");
        return res;
    }

    /**
     * Decides whether saving or leaving may go on at once. It returns true when nothing is
     * pending; otherwise, if more isn't -1, it opens a yes/no dialog whose yes handler is named by
     * yes, and returns false. For readout an empty map passes, a complete set (0x7f, or A, Z and S
     * passing the race check, or S alone when the class has no tasks) passes for saving but still
     * warns as unsaved when ask is true, and other maps warn as incomplete. Clearing passes at 0,
     * 0x61 or 0x7f.
     */
    private boolean checkOperationStatus(boolean ask, int more, final String yes, final String no) {
        int msg = -1, title = 0;

        switch (mAction) {
            case 3:
                switch (mChipMap) {
                    case 0:
                        return true;
                    case 0x40:
                        if (maTasks[mClassIdx * 2] > 0) {
                            msg = R.string.nfc_readout_incomplete;
                            title = R.string.nfc_readout_incomplete_title;
                        }
                        break;
                    case 0x61:
                        int x = mReport.length();
                        // On failure the check's lines are removed so the report isn't changed by
                        // asking.
                        if (!checkRaceStatus()) {
                            mReport.setLength(x);
                            msg = R.string.nfc_readout_incomplete;
                            title = R.string.nfc_readout_incomplete_title;
                        } else
                            msg = -1;
                        break;
                    case 0x7f:
                        msg = -1;
                        break;
                    case 0x80:
                        msg = R.string.nfc_readout_unsaved;
                        title = R.string.nfc_readout_unsaved_title;
                        break;
                    default:
                        msg = R.string.nfc_readout_incomplete;
                        title = R.string.nfc_readout_incomplete_title;
                }
                if (msg == -1) {
                    if (!ask)
                        return true;
                    msg = R.string.nfc_readout_unsaved;
                    title = R.string.nfc_readout_unsaved_title;
                }
                break;
            case 8:
                switch (mChipMap) {
                    case 0:
                        return true;
                    case 0x61:
                    case 0x7f:
                        return true;
                }
                msg = R.string.nfc_clear_incomplete;
                title = R.string.nfc_clear_incomplete_title;
                break;
            default:
                return true;
        }
        if (more != -1)
            Utility.showYesNo(this, getString(title),
                    getString(msg) + "\n" + getString(more), yes, no, no);
        return false;
    }

    /**
     * Saves the current set: a fresh report with the competitor line and race check, the result
     * file, an optional printout and the seen counter. If no automatic upload starts, the set is
     * reset now; otherwise onActivityResult resets it when the upload returns.
     */
    private void saveCompetitor() {
        mReport.setLength(0);
        mReport.append(String.format("%s: %s\n", getString(R.string.competitor), mCompetitor));
        checkRaceStatus();
        if (doRecord()) {
            if (mPrinting)
                doPrint();
            mResSeen++;
        }
        mListView.setText(mReport.toString());
        if (!doAutomaticUpload())
            resetCompetitor();
    }

    /**
     * Set by hndApprove and cleared for each new chip and by resetCompetitor.
     */
    private boolean mSaveApproved;

    /**
     * Saves at once when the set passes checkOperationStatus; otherwise the dialog's yes calls
     * hndApprove, which only sets mSaveApproved and redraws the report, so a second press saves.
     */
    public void actionSave(View v) {
        log(3, "SAVE button pressed");
        if (mSaveApproved || checkOperationStatus(
                false, R.string.nfc_sure_save, "hndApprove", null)) {
            saveCompetitor();
        }
    }

    public void hndApprove() {
        mSaveApproved = true;
        checkRaceStatus();
        mListView.setText(mReport.toString());
    }

    /**
     * Posts the prompt texts for the current action; actions 8 and 9 use red text.
     */
    private void showActionInfo() {
        switch (mAction) {
            case 4:
                showInfo(getString(R.string.nfc_writeres));
                showHint(getString(R.string.nfc_touch_writeres) + "...");
                break;
            case 3:
                showInfo(getString(R.string.nfc_chipset_expected));
                showHint(getString(R.string.nfc_touch_readout) + "...");
                break;
            case 9:
                showInfo(getString(R.string.nfc_admin_chip_expected));
                showHint(getString(R.string.nfc_touch_race_chip) + "...", Utility.Col.R);
                break;
            case 8:
                showInfo(getString(R.string.nfc_chipset_expected), Utility.Col.R);
                showHint(getString(R.string.nfc_touch_clear) + "...", Utility.Col.R);
                break;
        }
    }

    /**
     * Clears all per-set state so the next chip starts a new set; mConfigApproved and the upload
     * counters are kept. The report is shown before being emptied, so the last messages stay on
     * screen until the next chip.
     */
    private void resetCompetitor() {
        mChipsetRaceID = 0;
        mChipRaceID = 0;
        mChipMap = 0;
        mChipNum = 0;
        mRecords = -1;
        mOldRecordsWarning = false;
        mBadChipWarning = false;
        mClearingError = false;
        mAcceptAllRec = -1;
        mSaveApproved = false;
        mListView.setText(mReport.toString());
        mReport.setLength(0);
        maRec.clear();
        showActionInfo();
        if (mAction == 3)
            mUpload.setVisibility(View.VISIBLE);
        mDone.setVisibility(View.GONE);
        mSave.setVisibility(View.GONE);
        mCancel.setVisibility(View.GONE);
        String out = Dator.getStr(1038);
        mPrint.setVisibility(out != null && !out.isEmpty() ? View.VISIBLE : View.GONE);
        for (int i = 0; i <= 6; i++)
            maPanels[i].setBackgroundColor(0);
        mPanelsView.setVisibility(View.GONE);
        mChipHintView.setVisibility(View.VISIBLE);
        // Restores the setting that identifyCompetitor may have forced on.
        mAssign = Dator.getFlag(1404);
        setTitle(mAction == 3 ? R.string.action_chip_readout : R.string.action_chip_clear);
    }

    /**
     * Turns a chip into a race chip: page 4 gets a zero 2-byte number with 'E' and '&' in bytes 2
     * and 3, page 5 the race ID with counter 0, and page 6 the race start as a 4-byte second
     * count. A chip without that marking is written only after the user accepts in a dialog and
     * touches it again.
     */
    private void writeRaceChip() {
        byte[] p;
        mCancel.setVisibility(View.VISIBLE);
        mSave.setVisibility(View.GONE);
        mDone.setVisibility(View.GONE);
        mPrint.setVisibility(View.GONE);
        mUpload.setVisibility(View.GONE);
        mPanelsView.setVisibility(View.GONE);

        try {
            mDriver.connect();
            readChip();

            p = readPages(2 * 2);
            // mAcceptBadType lets exactly one following touch pass, as it is cleared right after
            // the check.
            if (!mAcceptBadType && (p[2] != 'E' || p[3] != '&')) {
                Utility.showYesNo(this, getString(R.string.nfc_race_bad_type_title),
                        getString(R.string.nfc_race_bad_type), "hndAcceptBadType", null, null);
                return;
            }
            mAcceptBadType = false;

            Calendar dz = Calendar.getInstance();
            dz.set(2020, 0, 1, 0, 0, 0);
            dz.set(Calendar.MILLISECOND, 0);
            Calendar dr = Calendar.getInstance();
            dr.set(2000 + mYear, mMon - 1, mDay, mHour, mMin, 0);
            dr.set(Calendar.MILLISECOND, 0);
            long zeroDelta = dr.getTimeInMillis() - dz.getTimeInMillis();
            p = new byte[4];
            // Write chip type
            putInt(0, p, 0, 2);
            p[2] = 0x45;
            p[3] = 0x26;  // Type E as race chip
            mDriver.writePage(CHIP_SYS_HDR_LEN / 4, p);
            // Write RaceID
            putInt(mRaceNum, p, 0, CHIP_RACE_ID_LEN);
            p[3] = 0;
            mDriver.writePage(CHIP_COMP_ID_POS / 4 + 1, p);
            // Write zero Time (in seconds since 1/1/2020)
            putInt((int) (zeroDelta / 1000), p, 0, 4);
            mDriver.writePage(CHIP_RACE_START_POS / 4, p);

            mCancel.setVisibility(View.GONE);
            mDone.setVisibility(View.VISIBLE);
            // Both dialog answers call finish, ending the activity after the chip is written.
            Utility.showYesNo(this, getString(R.string.nfc_race_completed), null, "finish", "finish");
        } catch (IOException e) {
            log(6, "Chip Race writing error");
            log(6, e.toString());
            e.printStackTrace();
            showError(getString(R.string.nfc_read_error));
        } finally {
            try {
                mDriver.close();
                mDriver = null;
            } catch (IOException ie) {
                log(6, ie.toString());
                ie.printStackTrace();
            }
        }
    }

    /**
     * Only arms the flag; the chip must be touched again for writeRaceChip to write it.
     */
    public void hndAcceptBadType() {
        log(3, "User confirmed rewriting bad chip type");
        mAcceptBadType = true;
        Utility.showToast(this, R.string.nfc_touch_again, 16);
    }

    /**
     * Keeps bytes 0 to 2 of page 4 from the cached header and writes byte 3 as 0x7e; useAsIs
     * entries left at -1 keep the chip's byte.
     */
    private boolean writeSpecial() {
        byte[] p, pp;
        int x;
        int[] useAsIs = {-1, -1, -1, -1};

        try {
            mDriver.connect();
            readChip();

            pp = new byte[4];
            p = readPages(2 * 2);
            for (x = 0; x <= 3; x++)
                pp[x] = p[x];
            useAsIs[3] = 0x7e;
            for (x = 0; x <= 3; x++) {
                if (useAsIs[x] != -1)
                    pp[x] = (byte) useAsIs[x];
            }
            mDriver.writePage(CHIP_SYS_HDR_LEN / 4, pp);

            showInfo(getString(R.string.nfc_result_saved));
            showHint("");
            return true;
        } catch (IOException e) {
            log(6, "Chip writing error: %s", e.getMessage());
            e.printStackTrace();
            showError(getString(R.string.nfc_write_error));
            return false;
        } finally {
            try {
                mDriver.close();
                mDriver = null;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Clearing resets at once; readout asks first when checkOperationStatus finds unsaved or
     * incomplete data and hndCancel then resets; actions 4 and 9 go through handleBack.
     */
    public void actionCancel(View v) {
        log(3, "CANCEL button pressed");

        switch (mAction) {
            case 8:
                resetCompetitor();
                break;
            case 3:
                if (checkOperationStatus(true, R.string.warn_sure_exit, "hndCancel", null))
                    resetCompetitor();
                break;
            case 4:
                if (handleBack("CANCEL"))
                    executeBack();
                break;
            case 9:
                if (handleBack("CANCEL"))
                    executeBack();
                break;
        }
    }

    /**
     * Resends the last printout stored by doPrint; nothing happens when none is stored or the
     * printer can't be opened.
     */
    public void actionPrint(View v) {
        String tmp;
        log(3, "PRINT button pressed");
        tmp = Dator.getStr(1038);
        if (tmp.isEmpty() || !openBluetoothPrinter())
            return;
        try {
            mBTOStream.write(tmp.getBytes());
            log(3, "Printing answers ...");
        } catch (Exception e) {
            log(6, "Bluetooth printing problem: %s", e.getMessage());
            e.printStackTrace();
            mReport.append(getString(R.string.nfc_bt_print_error)).append("\n").append(e.getMessage()).append("\n");
            mListView.setText(mReport.toString());
        } finally {
            closeBluetoothPrinter();
        }
    }

    /**
     * mResSeen counts saved results, mResSent is mResSeen at the last successful upload, and
     * mResChunk is the automatic upload size.
     */
    private int mResSeen, mResSent, mResChunk;
    public void actionUpload(View v) {
        log(3, "PRINT button pressed");
        doUpload();
    }

    /**
     * Clearing uses Done to start a new set; the other actions leave through handleBack.
     */
    public void actionDone(View v) {
        switch (mAction) {
            case 3:
            case 4:
            case 9:
                if (handleBack("DONE"))
                    executeBack();
                break;
            case 8:
                resetCompetitor();
                break;
        }
    }

    /**
     * Leaving is allowed at once only when checkOperationStatus finds nothing pending; otherwise
     * hndExit runs if the user says yes.
     */
    @Override
    protected boolean handleBack(final String fn) {
        if (!checkOperationStatus(true, R.string.warn_sure_exit,
                "hndExit", null))
            return false;
        return true;
    }

    public void hndExit() {
        log(3, "User confirmed exit");
        setRes(Activity.RESULT_CANCELED);
        finish("BACK action");
    }

    public void hndCancel() {
        log(3, "User confirmed cancelling");
        resetCompetitor();
    }

    /**
     * Check for phone's internal NFC capability
     *
     * @param a AntActivity instance
     * @return true if NFC feature found
     */
    static boolean hasNFC(AntActivity a) {
        // The adapter is kept in the static field used by the other NFC helpers.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(a);
        if (mNfcAdapter != null)
            return true;
        a.log(5, "No NFC found");
        Utility.showToast(a, R.string.err_no_nfc_found, 0);
        return false;
    }

    static boolean isEnabled(AntActivity a) {
        boolean isOn = false;
        if (mNfcAdapter == null)
            return isOn;
        if (mNfcAdapter.isEnabled()) {
            isOn = true;
            a.log(2, "NFC already enabled");
        }
        return isOn;
    }

    /**
     * Returns true once the settings screen is requested; the outcome is checked in
     * onActivityResult.
     */
    static boolean enableNFC(AntActivity a) {
        boolean isFound = false;
        if (mNfcAdapter == null)
            return isFound;
        Intent intentNfc = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        a.startActivityForResult(intentNfc, AntActivity.REQCODE_ENABLE_NFC);
        isFound = true;
        return isFound;
    }

    /**
     * Skipped when NFC is off or unavailable, since dispatch was then not enabled.
     */
    static void disableForegroundDispatch(AntActivity a) {
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            a.log(2, "Disabling Foreground Dispatch");
            mNfcAdapter.disableForegroundDispatch(a);
        }
    }

    /**
     * Routes ACTION_TAG_DISCOVERED intents to this same activity class, and with
     * FLAG_ACTIVITY_SINGLE_TOP the running instance receives them in onNewIntent. From API level S
     * a PendingIntent needs an explicit mutability flag, and it must be mutable so the system can
     * add the tag extras.
     */
    static void enableForegroundDispatch(AntActivity a, int flags) {
        IntentFilter[] ifs;
        PendingIntent intent;
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        Intent rawIntent = new Intent(a, a.getClass());
        if (flags != 0)
            rawIntent.addFlags(flags);
        intent = PendingIntent.getActivity(a, 0, rawIntent,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE);
        ifs = new IntentFilter[]{filter};
        a.log(2, "Enabling Foreground Dispatch");
        mNfcAdapter.enableForegroundDispatch(a, intent, ifs, null);
    }

    /**
     * Resolves the printer: with printing on and the adapter present and enabled, the paired
     * device whose name equals mPrinter is kept, the last one if several match. An adapter that is
     * off triggers the enable request, and onActivityResult calls this again on success.
     */
    private void setPrinting() {
        if (!mPrinting) {
            mReport.append(resolveString("nfc_bt_printing_disabled")).append("\n");
            return;
        }
        if (!getBluetoothAdapter()) {
            log(6, "Bluetooth adapter not found");
            mReport.append(getString(R.string.err_bt_adapter_missing)).append("\n");
            mListView.setText(mReport.toString());
            return;
        }
        if (!testBluetoothAdapter()) {
            enableBluetoothAdapter();
            return;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        mBluetoothDevice = null;
        for (BluetoothDevice d : pairedDevices) {
            log(3, "Found BT Device " + d.getName());
            if (mPrinter.equals(d.getName())) {
                mBluetoothDevice = d;
                log(3, "Assigned Printer " + d.getName());
            }
        }
        if (mBluetoothDevice == null)
            mReport.append(String.format(resolveString("pref_bt_printer_unpaired"), mPrinter)).append("\n");
        else
            mReport.append(String.format(getString(R.string.nfc_bt_printer_found), mPrinter)).append("\n");
        mListView.setText(mReport.toString());
    }

    /**
     * Opens an RFCOMM socket to the chosen device and keeps its output stream; any exception,
     * including one from having no matching device, closes the socket quietly, adds a line to the
     * report and returns false.
     */
    private boolean openBluetoothPrinter() {
        UUID standardUUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(standardUUID);
            mBluetoothSocket.connect();
            mBTOStream = mBluetoothSocket.getOutputStream();
        } catch (Exception e) {
            log(6, "Bluetooth Printer Problem with connect: %s", e.getMessage());
            e.printStackTrace();
            Utility.closeQuietly(mBluetoothSocket);
            mReport.append(getString(R.string.nfc_bt_connect_error)).append("\n");
            mListView.setText(mReport.toString());
            return false;
        }
        return true;
    }

    void closeBluetoothPrinter() {
        try {
            mBTOStream.close();
            mBluetoothSocket.close();
            log(3, "Printer Disconnected.");
        } catch (Exception e) {
            log(6, "Bluetooth disconnecting problem: %s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Two-column printout: records before the first timed record go down the left column, then the
     * right, e.g. 5 records give 3 rows pairing 0 with 3, 1 with 4 and 2 alone; timed records
     * follow one per line. It relies on maRec being sorted, which places timed records last.
     */
    private String preparePrintOut2() {
        int x, y, cnt;
        String dt0, dt;
        StringBuilder sb = new StringBuilder();
        if (mChipNum > 0) {
            // mRaceDate is read as six characters YYMMDD and printed as DD/MM/20YY.
            sb.append(String.format("Chip: %-8sDate: %s/%s/20%s\n\n", mChipNum,
                    mRaceDate.substring(4), mRaceDate.substring(2, 4), mRaceDate.substring(0, 2)));

            cnt = 0;
            for (Record r1 : maRec) {
                if (r1.mType == 'T')
                    break;
                cnt++;
            }
            x = (cnt + 1) / 2;
            for (y = 0; y < x; y++) {
                dt0 = maRec.get(y).print();
                dt = y + x < cnt ? maRec.get(y + x).print() : "";
                sb.append(String.format("%-16s%s\n", dt0, dt));
            }
            for (y = cnt; y < maRec.size(); y++)
                sb.append(maRec.get(y).print()).append("\n");
        }
        if (!mPunchStatusMsg.isEmpty())
            sb.append("Missing: ").append(mPunchStatusMsg.substring(2)).append("\n");
        if (mCourseTime > 0)
            sb.append(String.format("Course time: %d:%02d\n", mCourseTime / 60, mCourseTime % 60));

        return sb.append(String.format("\nANT %s (C) ant.yq.cz\n", Dator.APP_VERSION))
                .append("\n\n\n").toString();
    }

    /**
     * Formats a duration, e.g. 3725000 ms gives " 1:02:05" with hours and " 62:05" without; the
     * hour form is used only above 60 minutes.
     */
    private static String renderTime(long msec, boolean withHours) {
        long s = msec / 1000;
        long sec = s % 60;
        long min = s / 60;
        return withHours ? (min > 60 ? String.format(" %d:%02d:%02d", min / 60, min % 60, sec) :
                String.format("   %2d:%02d", min, sec)) : String.format(" %2d:%02d", min, sec);
    }

    /**
     * One line per record with a split since the previous punch and the running course time: S
     * starts a part, F adds the part's time to ofs and prints the total, controls print both times
     * and timed records print none. A record repeating the previous one's type, answer and unit is
     * skipped but moves the split reference.
     */
    private String preparePrintOut() {
        int line = -1;
        boolean isDup;
        Calendar t2 = null, t1 = null;
        long ofs = 0;
        StringBuilder sb = new StringBuilder();
        String tt0, tt;
        if (mChipNum > 0) {
            sb.append(mRaceName).append("\n");
            if (!mCompetitor.isEmpty())
                sb.append(mCompetitor).append("\n");
            else
                sb.append("Chip: ").append(mChipNum).append("\n");
            sb.append(String.format("%s/%s/20%s\n\n", mRaceDate.substring(4),
                    mRaceDate.substring(2, 4), mRaceDate.substring(0, 2)));
            for (Record r : maRec) {
                // line is incremented before the test, so it always equals the current index.
                isDup = ++line > 0 && r.duplicated(maRec.get(line - 1));
                if (isDup) {
                    t1 = r.mDateTime;
                    continue;
                }
                tt0 = "      ";
                tt = "        ";
                switch (r.mType) {
                    case 'T':
                        break;
                    case 'F':
                        if (t2 != null) {
                            ofs += r.mDateTime.getTimeInMillis() - t2.getTimeInMillis();
                            tt = renderTime(ofs, true);
                        }
                        t2 = t1 = null;
                        break;
                    case 'S':
                        t1 = t2 = r.mDateTime;
                        break;
                    default:
                        if (t1 != null)
                            tt0 = renderTime(r.mDateTime.getTimeInMillis() - t1.getTimeInMillis(), false);
                        if (t2 != null)
                            tt = renderTime(r.mDateTime.getTimeInMillis() + ofs - t2.getTimeInMillis(), true);
                        t1 = r.mDateTime;
                        break;
                }
                sb.append(r.print()).append(tt0).append(tt).append("\n");
            }
        }
        if (!mPunchStatusMsg.isEmpty())
            sb.append("Missing: ").append(mPunchStatusMsg.substring(2)).append("\n");
        if (mCourseTime > 0)
            sb.append(String.format("Course time: %d:%02d\n", mCourseTime / 60, mCourseTime % 60));

        return sb.append(String.format("\nANT %s (C) ant.yq.cz\n", Dator.APP_VERSION))
                .append("\n\n\n").toString();
    }

    /**
     * Stores the printout under Dator string 1038 before sending it, so the Print button can
     * resend it later.
     */
    public void doPrint() {
        String tmp;
        if (!openBluetoothPrinter())
            return;
        tmp = preparePrintOut();
        try {
            Dator.setData(1038, tmp);
            mBTOStream.write(tmp.getBytes());
            log(3, "Printing answers ...");
        } catch (Exception e) {
            log(6, "Bluetooth printing problem: %s", e.getMessage());
            e.printStackTrace();
            mReport.append(getString(R.string.nfc_bt_print_error)).append("\n").append(e.getMessage()).append("\n");
            mListView.setText(mReport.toString());
        } finally {
            closeBluetoothPrinter();
        }
    }

    /**
     * Starts the upload activity for the readout result file; "Automatic" passes the chunk size.
     */
    public void doUpload() {
        Intent intent = new Intent(this, Upload.class);
        Bundle bundle = new Bundle();
        bundle.putString("Filename1", ResultData.getResultFilename(8, null, 0));
        bundle.putInt("Count", 1);
        bundle.putInt("Automatic", mResChunk);
        intent.putExtras(bundle);
        startActivityForResult(intent, Utility.Mod.Upload.ordinal());
    }

    /**
     * Uploads when the results saved since the last upload fill whole chunks, e.g. chunk 5 with
     * seen 5 and sent 0 uploads, while seen 7 and sent 5 waits.
     */
    private boolean doAutomaticUpload() {
        log(3, "Result upload chunk size: %d, seen: %d, sent: %d", mResChunk, mResSeen, mResSent);
        if (mResChunk == 0)  // Automatic upload disabled
            return false;
        if (mResSeen == mResSent || ((mResSeen - mResSent) % mResChunk) != 0)
            return false; // Chunk still isn't complete
        doUpload();
        return true;
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);

        log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(req), res, data);
        if (req == Utility.Mod.Competitor.ordinal()) {
            if (res == Activity.RESULT_OK)
                mCompIdx = data.getIntExtra("CompIdx", -1);
            else
                mCompIdx = -1;
            if (mCompIdx != -1) {
                // identifyCompetitor repeats the chip search and sets the competitor, class and
                // mCompIdx from its own result.
                identifyCompetitor(mChipNum);
            } else
                mAssign = false;
            hideKeyboard();
        } else if (req == Utility.Mod.Selector.ordinal()) {
            if (res == Activity.RESULT_OK) {
                int idx = data.getIntExtra("SectIdx", -1);
                if (idx >= 0) {
                    SectorData se = Dator.getSector(4, idx);
                    // The class comes from the chosen type-4 sector.
                    mClassIdx = se.Class;
                }
            }
        } else if (req == Utility.Mod.Upload.ordinal()) {
            // A result of 1 means success here; mResSent catches up so the next chunk counts from
            // this point. Both outcomes reset the set, which saveCompetitor left open for this
            // return.
            if (res == 1) {
                mResSent = mResSeen;
                mReport.append(getString(R.string.recorder_upload_succeeded)).append("\n");
                mListView.setText(mReport.toString());
                resetCompetitor();
            } else {
                mReport.append(getString(R.string.results_upload_ko)).append("\n");
                mListView.setText(mReport.toString());
                resetCompetitor();
            }
        } else if (req == REQCODE_ENABLE_BT) {
            if (res == Activity.RESULT_OK)
                setPrinting();
        } else if (req == REQCODE_ENABLE_NFC) {
            if (!isEnabled(this)) {
                Utility.showToast(this, R.string.warn_nfc_setting, 0);
                finish("NFC disabled");
            }
        }
    }

    /**
     * One parsed chip record: course records ('C', 'S', 'F') carry a time and the chip letter as
     * answer, timed records ('T') carry station times in seconds and answers.
     */
    class Record implements Comparable<Record> {
        String mTimeStr, mAnswers;
        Calendar mDateTime;
        char mType;
        /**
         * mCleared is true when the chip's race ID matched mRaceNum and always true for timed
         * records; mTagged comes from the top bit of byte 2.
         */
        boolean mCleared, mTagged;
        char mAnswer;

        public char getAnswer() {
            return mAnswer;
        }

        public String getAnswers() {
            return mAnswers;
        }

        public String getStamp() {
            return mTimeStr;
        }

        /**
         * mCount is the number of answers decoded by setAnswers.
         */
        int mUnitNum, mCount;
        int mTotalTime, mAltTime;

        public int getTotalTime() {
            return mTotalTime;
        }

        public int getAltTime() {
            return mAltTime;
        }

        public boolean isSector(char type, int number) {
            return mType == type && mUnitNum == number;
        }

        Record(Calendar dt, char type, char type2, int number, boolean hasDeletionTag, boolean cleared) {
            mDateTime = dt;
            mTimeStr = mDateFormat.format(mDateTime.getTime());
            mType = type;
            // Start/finish chip records show a blank answer; others show the chip letter, 'A' to
            // 'E' or 'Z'.
            mAnswer = type2 == 'S' ? (char) 0x20 : type2;
            mUnitNum = number;
            mTagged = hasDeletionTag;
            mCleared = cleared;
        }

        Record(int unitNum, int time0, int time1) {
            mDateTime = null;
            mTimeStr = null;
            mType = 'T';
            mUnitNum = unitNum;
            mTagged = (time1 & 0x80) == 0x80;
            mTotalTime = time0;
            // e.g. time0 125 and time1 0x82 give total 125, alternative 127 and tagged.
            mAltTime = time0 + (time1 & 0x7f);
            mCleared = true;
        }

        /**
         * Six answer nibbles, read in the same order writeResultOfTimedStation writes them. A zero
         * nibble ends the list. Codes with no letter still count but add nothing to mAnswers.
         */
        public void setAnswers(byte[] p, int pos) {
            // e.g. a first byte 0x12 followed by a zero nibble gives ";A;B" and mCount 2.
            mAnswers = "";
            int x, y;
            mCount = 0;
            for (x = 1; x <= 6; x++) {
                // Odd x reads the high nibble and even x the low one of byte (x - 1) / 2.
                y = ((p[pos + (x - 1) / 2] >> ((x & 1) * 4)) & 0xf);
                switch (y) {
                    case 0:
                        return;  // No more answers
                    case 0x01:
                        mAnswers += ";A";
                        break;
                    case 0x02:
                        mAnswers += ";B";
                        break;
                    case 0x03:
                        mAnswers += ";C";
                        break;
                    case 0x04:
                        mAnswers += ";D";
                        break;
                    case 0x05:
                        mAnswers += ";E";
                        break;
                    case 0x06:
                        mAnswers += ";F";
                        break;
                    case 0x08:
                        mAnswers += ";X";
                        break;
                    case 0x0a:
                        mAnswers += ";Z";
                        break;
                }
                ++mCount;
            }
        }

        /**
         * Same type, answer and unit, ignoring time; preparePrintOut uses it to skip repeated
         * punches.
         */
        private boolean duplicated(Record r) {
            return mType == r.mType && mAnswer == r.mAnswer && mUnitNum == r.mUnitNum;
        }

        @Override
        public boolean equals(Object o) {
            // Timed records compare units, both times and answers; course records compare time
            // plus type, answer and unit.
            if (!(o == null) && o.getClass() == this.getClass()) {
                Record r = (Record) o;
                // Timed records: same unit, times and answers.
                if (mType == 'T' || r.mType == 'T')
                    return duplicated(r) && mTotalTime == r.mTotalTime && mAltTime == r.mAltTime
                            && mAnswers.equals(r.mAnswers);
                // Course records: same time plus the same type, answer and unit.
                return mDateTime.equals(r.mDateTime) && duplicated(r);
            } else
                return false;
        }

        @Override
        public int compareTo(Record rec) {
            // Timed records sort after all others and among themselves by station number; other
            // records sort by time.
            if (mType == 'T')
                return rec.mType == 'T' ? mUnitNum - rec.mUnitNum : 1;
            if (rec.mType == 'T')
                return -1;
            return mDateTime.compareTo(rec.mDateTime);
        }

        /**
         * The first '!' flags a chip not cleared for this race and the second appears when
         * mCleared equals mTagged; times are cut to HH:mm:ss. Timed records show the mean of both
         * times when mAltTime is positive and the answers without the leading ';'.
         */
        public String display() {
            return mType == 'T' ?
                    String.format(DISPLAY_FORMAT_TIMED, mChipNum, mUnitNum, mAltTime > 0 ? (double) (mTotalTime + mAltTime) / 2 : (double) mTotalTime, mAnswers.isEmpty() ? "" : mAnswers.substring(1)) :
                    String.format(DISPLAY_FORMAT_COURSE, mChipNum, mTimeStr.substring(11), mCleared
                            ? ' ' : '!', mCleared == mTagged ? '!' : ' ', mType, mUnitNum, mAnswer);
        }

        /**
         * Printed form without the chip number: start and finish show time, flags, type and course
         * number; timed records show station, time and answers; controls add the answer letter.
         */
        public String print() {
            return mType == 'F' || mType == 'S' ? String.format(PRINT_FORMAT_START_FINISH,
                    mTimeStr.substring(11), mCleared
                            ? ' ' : '!', mCleared == mTagged ? '!' : ' ', mType, mUnitNum) :
                    (mType == 'T' ? String.format(PRINT_FORMAT_TIMED, mUnitNum, mAltTime > 0 ? (double) (mTotalTime + mAltTime) / 2 : (double) mTotalTime, mAnswers.isEmpty() ? "" : mAnswers.substring(1)) :
                            String.format(PRINT_FORMAT_ANSWER,
                                    mTimeStr.substring(11), mCleared
                                            ? ' ' : '!', mCleared == mTagged ? '!' : ' ', mUnitNum, mAnswer));
        }
    }
}
