/*
 * Runs a timed answer sheet for one course part. After Start, the competitor picks tasks and
 * presses letter buttons; each newly entered answer is stamped with milliseconds since start and
 * mirrored into Dator, so a re-created activity can resume, and Stop hands all answers and times
 * to the Recorder activity. onCreate reads competitor and part settings and, through doLoad, sums
 * the tasks and times of earlier parts of the same class into mTaskOffset and mTimeOffset, which
 * shift task numbers and the chronometer. onResume lays out the buttons and calls hndStart, whose
 * doRedraw picks the start screen, the free-order task list or the single current task (mFixed).
 * Confirmations go through doShowAck with a timed auto-cancel, and mCorrMode 0, 1 or 2 governs
 * which earlier answers may be changed.
 */
package cz.yq.ant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;

/*
 * Punch: timed entering of answers to the tasks of a course part
 */

public class Punch extends AntActivity {
	//-------------------------------------------------------------------
	// Constants and Fields
	private static final String NAME = Punch.class.getSimpleName();

	/**
	 * Base for the view ids of the task selector; doSelectTask subtracts it from a clicked id to
	 * get the task index, and doDisableAnswer adds 256 plus the task to it.
	 */
	private static final int ID_BASE   = 0x850000;

	/**
	 * In seconds; hndStart multiplies it by 1000 before extending the screen-off timeout, and
	 * onDestroy and doRecord restore the timeout.
	 */
	private static final int SCREEN_OFF_TIME	= 30*60;	// half hour
	/**
	 * Answer buttons in mButtons: index 0 is the Z button, 1 to 5 are A to E.
	 */
	private static final int BUTTONS			=  6;
	/**
	 * Delay before an unanswered task confirmation cancels itself through mRunAck.
	 */
	private static final int TASK_ACK_TIMEOUT	=  3;	// time in sec
	/**
	 * Delay before an unanswered stop confirmation cancels itself, which lets timing continue via
	 * hndCont.
	 */
	private static final int STOP_ACK_TIMEOUT	=  5;	// time in sec

	/**
	 * Values of mAckType, saying which prompt actionACK and doCancelAck are answering; ACK_NONE
	 * means no prompt is pending.
	 */
	private static final int ACK_NONE			=  0;
	private static final int ACK_STOP			=  1;
	private static final int ACK_TASK			=  2;

	/**
	 * Static, so it counts creations across all instances and is passed to startCreation.
	 */
	private static int smCounter	 = 0;			// number of invocations
	private boolean mPortrait;						// screen orientation
	private String mTitle;							// Activity Title
	private String mCompetitor;						// competitor name
	private String mCompChip;
	private String mCompNum;						// competitor number
	private int mSectIdx;                           // Sector Data Index
	private int mCompIdx;
	private ScrollView	mScroll;					// scroll panel
	private int mScrollPos;							// scroll position
	private LinearLayout mLetters;					// letter selection
	private TextView mAnswersView;					// answers display
	private Button mBack;							// Back to Timer App
	private Button mStart;							// Start Timing
	private Button mStop;							// Stop Timing
	/**
	 * Holds the same Button as mStop; onCreate assigns both from one view.
	 */
	private Button mDone;							// Stop Timing
	private Button mEdit;							// Edit Last Answer
	private Button mCancel;							// Stop Editing Answer
	private Button mLock;							// Lock the Screen
	private Button[] mButtons;						// individual buttons
	private ViewGroup[] mFrames;					// individual frames
	/**
	 * 1-based task index, 0 before start in free order, -1 after a cancelled task prompt, and
	 * mTasks+1 once a fixed-order sheet is complete.
	 */
	private int  mCurrTask;							// number of current task
	/**
	 * Task that received the most recent answer; mCorrMode 1 allows correcting only this one.
	 */
	private int  mLastTask;							// number of last task
	/**
	 * Index of the previous selector click and its time, used only by isDoubleClick.
	 */
	private int  mLastKey;							// last key pressed
	private long mLastTime;							// time of last click
	/**
	 * Index 0 is unused for answers; '_' marks an unanswered task.
	 */
	private char[] maAnswers;						// array of answers
	/**
	 * Milliseconds since mStartTime per task; index 0 holds the total time set by doStop.
	 */
	private int[] maTimes;							// array of raw times
	private boolean mHotStart;						// hot start of time
	/**
	 * Wall-clock start of this part in ms; 0 means timing has not started, which doRedraw and
	 * handleBack test.
	 */
	private long mStartTime;						// start time in msec
	private long mEndTime;							// end time in msec
	/**
	 * Start of the current day counted in UTC, used to store the start time as an int offset under
	 * Dator key 416.
	 */
	private long mMidNight;							// recent midnight
	private Chronometer mChronometer;				// Chronometer
	private TextView mLimitView;                    // Course Time Limit
	/**
	 * Summed times of earlier parts in ms; the chronometer base is shifted by it so the display
	 * shows the total time.
	 */
	private int mTimeOffset;
	/**
	 * Number of tasks in earlier parts, added to local task indices for displayed task numbers.
	 */
	private int mTaskOffset;
	private String mStorage;						// storage name and path
	private String mEventID;
	private String mEventName;
	private String mClassID;                        // class ID of competitor
	private int mClassIdx;                          // class index of competitor
	private Handler mHndAck;
	private Runnable mRunAck;
	private RaceData mRaceData;						// Course Data
	private String mMapInfo;						// Map Info
	private int  mNum;                              // number of the course part
	private int  mFlags;                            // highest answer button
	private boolean mZero;                          // show the Zero-th button
	private int  mTasks;							// number of tasks
	private boolean mFixed;							// Fixed letters
	private String mCard;							// text of entered answers
	private boolean mConfirm;
	private boolean mDoubleclick;
	private int mCorrMode;							// Answer Correction Mode
	private boolean mRptProblem;					// result of this part already exists
	private boolean mMissProblem;					// missing part problem
	/**
	 * Only the first of ACK, NAK or timeout acts on a prompt: actionACK sets mAckApproved and
	 * doCancelAck sets mAckCanceled, and each returns early if the other flag is already set.
	 */
	private int mAckType;
	private boolean mAckApproved;
	private boolean mAckCanceled;
	private boolean mAnswering;
	private boolean mDisplay;						// just display times
	private String mLastAns;						// last answer to confirm

	//-------------------------------------------------------------------
	// lifecycle
	//-------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle aState) {
		// basic initialization
		super.onCreate(aState);
		// startCreation decides whether creation goes on; on false nothing below runs and no field
		// is set.
		if (!startCreation(NAME, ++smCounter)) return;

		// prepare and check input from arguments
		setCurLocale();
		setResources(R.layout.activity_punch, R.menu.menu_help);
		// Display mode only shows an existing result: no Start button, no lock, no timing.
		mDisplay  = mIntentParams.getBoolean("Display", false);

		// prepare and check input from arguments
		mSectIdx  = mIntentParams.getInt("SectIdx");
		mCompetitor = mIntentParams.getString("CompName");
		mCompChip = mIntentParams.getString("CompChip");
		mCompIdx = mIntentParams.getInt("CompIdx");
		mCompNum  = mIntentParams.getString("CompNum", "");

		// recent database queries
		mHotStart = ((Dator.getInt(416) != 0) &&
				(Dator.getInt(1014) > 0));
		mStorage  = Dator.getStr(48);

		// parameters of this competitor
        mNum   = Dator.getInt(mDelta + 1831, mSectIdx);
        mZero  = Dator.getFlag(mDelta + 1860, mSectIdx);
		mFlags = Dator.getInt(mDelta + 1820, mSectIdx);
		// Clamps the highest visible answer button to 1..5; 0 or anything above 5 shows all of A
		// to E.
		if ((mFlags == 0) || (mFlags > BUTTONS-1)) mFlags = BUTTONS-1;
		mTasks = Dator.getInt(mDelta + 1850, mSectIdx);
        mClassIdx = Dator.getInt(mDelta + 1810, mSectIdx);
		mClassID = Dator.getStr(223, mClassIdx);
		mFixed = Dator.getFlag(1433);
		// Confirmation and double-click selection are only used in free order; a fixed sequence
		// never asks which task to answer.
		mConfirm = !mFixed && Dator.getFlag(12);
		mDoubleclick = !mFixed && Dator.getFlag(18);
		mCorrMode = Dator.getInt(1413);
		mLastTime = 0;
		mCurrTask = 0;
		mLastTask = 0;
		mLastKey = -1;
		// Sized MAX_TASKS+1 so tasks index from 1 and index 0 stays free for the total time.
		maAnswers = new char[Dator.MAX_TASKS+1];
		maTimes = new int[Dator.MAX_TASKS+1];
		mAnswering = false;
		mAckType = ACK_NONE;
		mCard = "";

		// resources managed by Activity
		mLetters = (LinearLayout) findViewById(R.id.layoutLetters);
		mScroll = (ScrollView) findViewById(R.id.scrollView);
		mAnswersView = null;
		// One button serves as Stop and Done; later code shows and hides it through mStop and
		// labels it through mDone.
		mDone = mStop = (Button) findViewById(R.id.buttonDone);
		mCancel = (Button) findViewById(R.id.buttonCancel);
		mStart = (Button) findViewById(R.id.buttonStart);
		mBack = (Button) findViewById(R.id.buttonBack);
		mLock = (Button) findViewById(R.id.buttonLock);
		mEdit = null;

		// initial view settings
		mScroll.setVisibility(View.GONE);
		mLetters.setVisibility(View.GONE);
		mStart.setVisibility(mDisplay? View.GONE: View.VISIBLE);
		mStop.setVisibility(View.GONE);
		mCancel.setVisibility(View.GONE);
		Utility.setVisibility(this, R.id.layoutAck, View.GONE);
		doManageLanButtons(true, mActLan);
		Utility.setText(this, R.id.textHint, Utility.resolveString(this, "course_hint_sleep", null, mActLan));
		Utility.setVisibility(this, R.id.textTaskNoC, View.GONE);
		Utility.setVisibility(this,R.id.textTaskNoP, View.GONE);
		Utility.setVisibility(this, R.id.textTaskNoC, View.GONE);
		Utility.setVisibility(this, R.id.layoutHint, View.VISIBLE);

		// control buttons
		mButtons = new Button[BUTTONS];
		mButtons[1] = (Button) findViewById(R.id.buttonA);
		mButtons[2] = (Button) findViewById(R.id.buttonB);
		mButtons[3] = (Button) findViewById(R.id.buttonC);
		mButtons[4] = (Button) findViewById(R.id.buttonD);
		mButtons[5] = (Button) findViewById(R.id.buttonE);
		mButtons[0] = (Button) findViewById(R.id.buttonZ);
		mFrames = new ViewGroup[BUTTONS];
		// The tag stores the button index, which actionAnswer reads to know which letter frame to
		// flash; the parent frame is kept so its layout and background can be changed.
		for (int i = 0; i < BUTTONS; i++) {
			mButtons[i].setTag(i);
			mButtons[i].setVisibility(View.INVISIBLE);
			mButtons[i].setSoundEffectsEnabled(true);
			mFrames[i] = (ViewGroup) mButtons[i].getParent();
		}
		// Button 0 (Z) is shown only when mZero is set; buttons 1..mFlags are shown and the rest
		// stay invisible.
		for (int i = (mZero? 0: 1); i <= mFlags; i++)
			mButtons[i].setVisibility(View.VISIBLE);

		// initialize standard help
		createHelp(HelpDialog.Topic.ECARD);

		// set data for Recorder
		Dator.setData(1030, mCompetitor);
		// Competitor and part details are written to Dator before the Recorder is started, so it
		// can read them there besides the intent extras.
		Dator.setData(1024, mCompIdx);
		Dator.setData(1008, mCompChip);
		Dator.setData(1031, mCompNum);
		Dator.setData(1025, mActLan);
		Dator.setData(1029, mAppMode);
		Dator.setData(1001, mSectIdx);
		Dator.setData(424, mSectIdx);

		// setup
		mStartTime = 0;
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mChronometer.setVisibility(View.VISIBLE);
		mLimitView =  (TextView) findViewById(R.id.textLimit);
		mLimitView.setVisibility(View.VISIBLE);

        //-----------------------------------------------------------
        // Load Course Definitions
        mRaceData = new RaceData();
        ClassData lClass = Dator.getClass(mClassIdx);
        mRaceData.analyzeRace(lClass, null);
        String lKind = Dator.getStr(349, mCompIdx);
		// The first letter of the competitor's kind selects the limit: W uses entry 3, J entry 2,
		// P entry 1, and anything else or an empty string entry 0.
		char lKindID = lKind.isEmpty()? 'O': lKind.charAt(0);
        int lTimeLimit = mRaceData.mCourseLimits[lKindID=='W'? 3: lKindID=='J'? 2: lKindID=='P'? 1: 0];
        // The limit is in minutes: 90 shows as "1:30:00", 45 as "45:00".
        if (lTimeLimit >= 60) {
        	mLimitView.setText(String.format("%s: %d:%02d:00", getString(R.string.limit), lTimeLimit/60, lTimeLimit%60));
		} else {
        	mLimitView.setText(String.format("%s: %02d:00", getString(R.string.limit), lTimeLimit));
		}

		// preset Default Time
		mMidNight = new Date().getTime();
		// Cuts the epoch time down to whole days, giving 00:00 UTC of today; e.g. 1.5 days in ms
		// becomes 86400000.
		mMidNight = mMidNight - (mMidNight % 86400000); // 24*60*60*1000 = 86400000 msec

        //-----------------------------------------------------------
		// handler and runnables
		mRunAck = new Runnable() {
			// Fired by mHndAck when a prompt is not answered in time; handled exactly like
			// pressing NAK.
			public void run() {
				log(3, "ACK timer fired");
				doCancelAck();
			}
		};
		mHndAck = new Handler();

		if (mDisplay) {
			doLoad();

			mFixed = false;
			mLock.setVisibility(View.GONE);
			mBack.setVisibility(View.VISIBLE);
			// Rounds the total up to the next tenth of a second: 75030 ms becomes 75129, then
			// 75100, shown as "1:15.1 s".
			mTimeOffset = (mTimeOffset + 99);
			mTimeOffset = mTimeOffset - (mTimeOffset % 100);
			String lTimeTaken = String.format("%s: %d:%04.1f s", getString(R.string.time),
					mTimeOffset/(60*1000), (mTimeOffset % (60*1000))/1000f);
			Utility.setText(this, R.id.textTimeTotal, lTimeTaken);
			Utility.setVisibility(this, R.id.textTimeTotal, View.VISIBLE);
		} else {
			doLoad();
			// doLoad has already set mTasks, mTaskOffset and mTimeOffset; the answer arrays are
			// filled below from Dator or reset.
			if (mHotStart) {
				// timing already running, restore answers from database
				mLastTask = Dator.getInt(1011);
				int k = 0;
				for (int i = 1; i <= mTasks; i++) {
					// Only the first character of each stored answer is kept; k ends as the
					// highest answered task.
					maAnswers[i] = Dator.getStr(1003, i).charAt(0);
					maTimes[i] = Dator.getInt(1053, i);
					if (maAnswers[i] != '_') k = i;
				}
				if (mFixed) mCurrTask = k + 1; // missing increment from the last answer
			} else {
			    // begin anew
				Dator.setData(1011, 0);
				Dator.setData(1014, mTasks);
				Dator.clearAll(1003);
				Dator.clearAll(1053);
				Dator.clearAll(1052);
				for (int i = 1; i <= mTasks; i++) {
					maAnswers[i] = '_';
					maTimes[i] = 0;
				}
			}
			Utility.setVisibility(this, R.id.buttonLock, View.VISIBLE);
		}

		log(4, "Created Activity for %s(%d) at sector #%d", mCompetitor, mCompIdx,mSectIdx);
	}

	/**
	 * Scans every sector of the current app mode, keeps those of this competitor's class, reads
	 * this competitor's stored result for each, then walks parts 1..mNum in order. Earlier parts
	 * add their task count to mTaskOffset and their time to mTimeOffset; in display mode the
	 * current part also supplies the answers and resets mTasks to their count. A missing part
	 * configuration shows a message and returns at once with mMissProblem set; a missing earlier
	 * result sets mMissProblem, and an existing result for the current part (outside display) sets
	 * mRptProblem.
	 */
	private void doLoad() {
		// prepare parameters
		int lParts = Dator.getInt(414);
		int[] aGivenParts = new int[lParts];
		int[] aGivenTimes = new int[lParts];
		int[] aGivenNums = new int[lParts];
		String[][] aGivenAnswers = new String[lParts][Dator.MAX_TASKS+1];
		for (int i = 0; i < lParts; i++) {
			// -1 marks a sector that is skipped or of another class, so the search by part number
			// below never matches it.
			aGivenNums[i] = -1;
			SectorData lSectorData = Dator.getSector(mAppMode, i);
			if ((lSectorData == null) || (lSectorData.Num == 0)) continue;
			if (lSectorData.Class == mClassIdx) {
				aGivenNums[i] = lSectorData.Num;
				aGivenParts[i] = lSectorData.Tasks;

				String[] lResults = Utility.getResult(mStorage+"res/", mAppMode, mClassID, lSectorData.Num,
						mCompetitor, mDisplay);
				if (lResults != null) {
					// Column 12 holds the part time in seconds with a comma or point as decimal
					// mark; "83,5" becomes 83500 ms. Columns 13+j hold the answer to task j.
					aGivenTimes[i] = (int) (Float.parseFloat(lResults[12].replace(',','.'))*1000f);
					if (mDisplay) for (int j = 1; j <= lSectorData.Tasks; j++) {
						aGivenAnswers[i][j] = lResults[13+j];
					}
				} else aGivenTimes[i] = -1;
			}
		}
		mMissProblem = false;
		mRptProblem = false;

		// cumulate answers from previous parts
		mTimeOffset = 0;
		mTaskOffset = 0;
		if (mDisplay) mTasks = 0;
		for (int i = 1; i <= mNum; i++) {
			int k;
			// k equal to lParts after the loop means no sector carries part number i.
			for (k = 0; k < lParts; k++) if (aGivenNums[k] == i) break; // find this course part
			if (k == lParts) {
				log(6, "Configuration of course part #%d not found!", i);
				Utility.showMsgBox(this, getString(R.string.course_part_cfg_miss), "hndExit");
				mMissProblem = true;
				return;
			}
			log(3, "Part #%d: time %d", i, aGivenTimes[k]);

			if (mDisplay) {
				if (aGivenTimes[k] != -1) mTimeOffset += aGivenTimes[k];

				if (i < mNum) {
					mTaskOffset += aGivenParts[k];
				} else for (int j = 1; j <= aGivenParts[k]; j++) {
					maAnswers[++mTasks] = (aGivenAnswers[k][j] != null && !aGivenAnswers[k][j].isEmpty())?
							aGivenAnswers[k][j].charAt(0): '_';
				}
			} else {
				if (i < mNum) {
					mTaskOffset += aGivenParts[k];
					if (aGivenTimes[k] == -1) {
						log(5, "SeenNames of competitor from course part #%d not found!", i);
						mMissProblem = true;
					} else mTimeOffset += aGivenTimes[k];
				} else if (aGivenTimes[k] != -1) mRptProblem = true;
			}
		}
		log(4, "Offset for part #%d: tasks=%d, time=%d", mNum, mTaskOffset, mTimeOffset);
		// When an earlier part's result is missing, the accumulated time is discarded and the
		// chronometer starts from zero.
		if (mMissProblem) mTimeOffset = 0;
	}

	/**
	 * Only the competitor and sector identity are saved; answers and timing are restored through
	 * Dator and the hot-start path instead.
	 */
	@Override // store details of running line to handle screen rotation
	public void onSaveInstanceState(final Bundle aState) {
		super.onSaveInstanceState(aState);
		aState.putInt("CompIdx", mCompIdx);
		aState.putString("CompName", mCompetitor);
		aState.putString("CompChip", mCompChip);
		aState.putString("CompNum", mCompNum);
		aState.putInt("SectIdx", mSectIdx);
	}

	@Override // restore details of running line after screen rotation
	public void onRestoreInstanceState(final Bundle aState) {
		super.onRestoreInstanceState(aState);
		// Missing keys fall back to -1 for indices and to empty strings for names.
		mCompIdx = aState.getInt("CompIdx", -1);
		mCompetitor = aState.getString("CompName", "");
		mCompChip = aState.getString("CompChip", "");
		mCompNum = aState.getString("CompNum", "");
		mSectIdx = aState.getInt("SectIdx", -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		double lWTI = Utility.getWindowWidthInch(this);

		// configure screen orientation
		if (Utility.isLandscape(this)) {
			mPortrait = false;
		} else{
			mPortrait = true;
		}
		// Outside display mode the orientation is locked to the one found now, so a rotation
		// during timing cannot re-create the screen; onPause unlocks it.
		if (!mDisplay) setRequestedOrientation(mPortrait?
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// construct the task selector
		initTaskSelector(lWTI);
		// Text labels are shown only on windows wider than 3 inches; narrower screens get empty
		// button texts.
		mStart.setText(lWTI > 3? getString(R.string.start): "");
		mDone.setText(lWTI > 3? getString(R.string.stop): "");
		mLock.setText(lWTI > 3? getString(R.string.lock): "");
		mCancel.setText(lWTI > 3? getString(R.string.cancel): "");
		mBack.setText(lWTI > 3? getString(R.string.back): "");
		Utility.setVisibility(this, R.id.layoutFixedP, View.GONE);
		Utility.setVisibility(this, R.id.textTaskNoP, View.GONE);
		Utility.setVisibility(this, R.id.textTaskNoC, View.GONE);
		Utility.setVisibility(this, R.id.buttonEditP, View.GONE);
		Utility.setVisibility(this, R.id.buttonEditL, View.GONE);
		Utility.setVisibility(this, R.id.textAnswersL, View.GONE);
		Utility.setVisibility(this, R.id.textAnswersP, View.GONE);

		// prepare display switches
		if (mFixed) {
			Utility.setVisibility(this, R.id.layoutHeader, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutFixedP, mPortrait? View.VISIBLE: View.GONE);
			mAnswersView = (TextView) findViewById(mPortrait ? R.id.textAnswersP : R.id.textAnswersL);
			mAnswersView.setVisibility(View.VISIBLE);
			mAnswersView.setText(mCard);
			if (mPortrait) mAnswersView.setMovementMethod(new ScrollingMovementMethod());
			// The edit button exists only for correction modes 1 and 2; mode 0 clears mEdit so
			// later null checks skip it.
			if (mCorrMode != 0) {
				if ((mCorrMode == 1) || (mCorrMode == 2)) {
					mEdit = (Button) findViewById(mPortrait ? R.id.buttonEditP : R.id.buttonEditL);
					mEdit.setVisibility((mCurrTask > 1)? View.VISIBLE: View.INVISIBLE);
				}
			} else mEdit = null;
		}

		// build new button layout from single parameter
		LinearLayout.LayoutParams lParams;
		// Portrait stacks the answer buttons vertically, each sharing height equally; landscape
		// lays them in one row with a fixed button height from resources.
		if (mPortrait) {
			lParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			mLetters.setLayoutParams(lParams);
			mLetters.setOrientation(LinearLayout.VERTICAL);
			lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
			mTitle = mCompetitor;
		} else {
			int lPixels = Math.round(getResources().getDimension(R.dimen.punch_answer_button_size));
			lParams = new LinearLayout.LayoutParams(0, lPixels, 1);
			mLetters.setLayoutParams(lParams);
			mLetters.setOrientation(LinearLayout.HORIZONTAL);
			mTitle = String.format("%s: %s", getString(R.string.competitor), mCompetitor);
		}

		// set the title
        if (mDisplay) {
            setTitle(mTitle);
        } else {
            String lKind = Dator.getStr(230, mClassIdx);
            // Uses the class kind text if present, otherwise "station" or "course" depending on
            // isTimed, followed by the part number.
            setTitle((lKind.isEmpty()? getString(isTimed()? R.string.station: R.string.course) : lKind) + " #" + mNum);
        }
		Utility.setText(this, R.id.textCompetitor, mTitle);

		// write data to respective buttons
		float lTSize = getResources().getDimension(mPortrait ?
				R.dimen.marshal_button_port_text_size : R.dimen.marshal_button_land_text_size);
		for (int i = 0; i < BUTTONS; i++) {
			mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, lTSize);
			mFrames[i].setLayoutParams(lParams);
		}
		log(3, "Activity resumed");                 // log last
		// Runs the start checks on every resume, so the missing-result prompt and the timing
		// restore happen after each return to the screen.
		hndStart();
	}

	/**
	 * Also invoked by name as the Yes callback of the missing-result prompt; mMissProblem is
	 * cleared before the prompt, so that second call goes straight on to build rows and redraw. A
	 * missing earlier result therefore asks whether to go on, and No or dismiss ends the activity
	 * via hndExit.
	 */
	public void hndStart() {
		if (mRptProblem) mRptProblem = false;
		if (mMissProblem) {                   // present this message (even) on restart
			mMissProblem = false;
			Utility.showYesNo(this, getString(R.string.course_part_res_miss_title),
					getString(R.string.course_part_res_miss), "hndStart", "hndExit", "hndExit");
			return;
		}

		// check permissions and availability
		doBuildRows();
		if (Permissions.isNeeded() && !Permissions.isDefined(this)) {
			callActivity(R.id.action_permissions);
		} else {

			// reset screen timeout, check screen state
			increaseScreenOffTimeout(SCREEN_OFF_TIME * 1000);
			// A hot start rebuilds mStartTime and the chronometer from Dator before the redraw,
			// which needs a nonzero mStartTime to leave the start screen.
			if (mHotStart) doRestart();

			// redraw screen
			doRedraw();
		}
	}

	/**
	 * Chooses the screen for the current state: nothing changes before Start (outside display);
	 * display mode and free order show the scrolling task list, and fixed order shows either the
	 * current task's letter buttons via doAnswerTask or the completed message once mCurrTask
	 * passes mTasks.
	 */
	private void doRedraw() {
		log(2, "Redrawing screen");
		if (!mDisplay && (mStartTime == 0)) return;

		// show the basic view state
		mStart.setVisibility(View.GONE);
		Utility.setVisibility(this, R.id.layoutAck, View.GONE);
		Utility.setVisibility(this, R.id.layoutButtons, View.VISIBLE);
		Utility.setVisibility(this, R.id.layoutHint, View.GONE);
		Utility.setVisibility(this, R.id.layoutCourse, View.VISIBLE);
		for (int i = 0; i < BUTTONS; i++) mButtons[i].setTextColor(0xff000000);

		if (mDisplay) {
			mScroll.setVisibility(View.VISIBLE);
			View lLetters = (View) mLetters.getParent();
			lLetters.setVisibility(View.GONE);

			showHelpAction(false);
			setCurLocale();

			setTitle(mTitle);
			Utility.setVisibility(this, R.id.textTaskNoC, View.GONE);
			Utility.setVisibility(this, R.id.textCompetitor, View.GONE);
			Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
			mAnswering = false;
			mAckType = ACK_NONE;
			mChronometer.setVisibility(View.GONE);
			mLimitView.setVisibility(View.GONE);
		} else {
			if (!mFixed) {
				mScroll.setVisibility(View.VISIBLE);
				View lLetters = (View) mLetters.getParent();
				lLetters.setVisibility(View.GONE);
				mCancel.setVisibility(View.GONE);
				mStop.setVisibility(View.VISIBLE);
				mStop.setEnabled(true);
				setCurLocale();

				setTitle(getString(R.string.course_select_task));
				Utility.setVisibility(this, R.id.textTaskNoC, View.GONE);
				Utility.setVisibility(this, R.id.textCompetitor, View.GONE);
				Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
				mAnswering = false;
				mAckType = ACK_NONE;
				return;
			} else Utility.setVisibility(this, R.id.textTaskNoC, View.VISIBLE);

			mCancel.setVisibility(View.GONE);
			mStop.setVisibility(View.VISIBLE);
			mStop.setEnabled(true);

			mAnswersView.setText(mCard);
			mAnswersView.setVisibility(View.VISIBLE);
			if (mEdit != null) {
				// The edit label names the previous task with its course number, e.g. mCurrTask 4
				// and offset 10 give "#13".
				if (mCurrTask > 0) {
					mEdit.setVisibility(View.VISIBLE);
					mEdit.setText(String.format("%s #%d", getString(R.string.edit), mCurrTask+mTaskOffset-1));
				} else mEdit.setVisibility(View.INVISIBLE);
			}

			if (mCurrTask <= mTasks) {
				doAnswerTask();
			} else {
				Utility.setText(this, R.id.textTaskNoC, Utility.Col.BW, R.string.course_completed);
				mLetters.setVisibility(View.INVISIBLE);
				setCurLocale();
				setTitle(mTitle);
			}
		}
	}

    @Override
    protected void onPause() {
        // Removes the task selector and unlocks orientation; onResume rebuilds the selector and
        // locks orientation again.
        cleanTaskSelector();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		resetScreenOffTimeout();
		super.onDestroy();
	}

	/**
	 * Rebuilds the task selector and re-creates mCard from every answered task. In fixed order, if
	 * the current task already holds a letter (a restored answer), its entry is cut again from
	 * mCard so it is shown as being answered.
	 */
	private void doBuildRows() {
        // show the task selector
		buildTaskSelector(ID_BASE, mTasks, mTaskOffset, maAnswers, mDisplay);

        // add answers from earlier sections
        mCard = "";
        for (int i = 1; i <= mTasks; i++) {
        	if (maAnswers[i] != '_') doShowAnswer(i);
        }
        if (mFixed && (mCurrTask > 0) && (mCurrTask <= mTasks)) {
        	char lAnswer = maAnswers[mCurrTask];
        	if ((lAnswer >= 'A') && (lAnswer <= 'Z')) {
        		if (mCurrTask != 1) mCard = mCard.substring(0, mCard.lastIndexOf(' ')-1);
        		else mCard = "";
        	}
        }
	}

	public void hndExit() { finish("approval by user"); }

	private void doDisableAnswer(int aTask) {
		// Acts only in free order with correction mode 1, where it clears the background of the
		// task selector view at ID_BASE+256+aTask.
		if (mFixed || (aTask < 1) || (mCorrMode != 1)) return;
		findViewById(ID_BASE+256+aTask).setBackgroundColor(0);
	}

	private void doShowAnswer(int aTask) {
		showTaskSelectorAnswer(ID_BASE, mTaskOffset, aTask, maAnswers[aTask],
				(mCorrMode == 1) && (aTask == mLastTask)? 0xffffff00: 0x00000000);
		mCard += ("  " + (mTaskOffset+aTask) +":\u00A0" + maAnswers[aTask]);
	}

	private void doShowTasks(boolean aCompleted) {
		// show tasks to be solved
		doRedraw();
		if (mFixed && (mCurrTask > mTasks)) {
			// In fixed order the last answer's time ends the part; mode 0 stops immediately, other
			// modes ask for a stop confirmation only right after an answer, not after a cancel.
			mEndTime = maTimes[mTasks] + mStartTime;
			if (mCorrMode == 0) {
				doStop("Last answer punched");
			} else if (aCompleted){
				doShowAck(ACK_STOP, true, getString(R.string.course_ack_stop));
			}
		}
	}

	@Override
	protected void doSelectTask(int aButtonID) {
		int lIdx = aButtonID - ID_BASE;
		log(2, "SelectTask(%d) called", lIdx);
		// With double-click selection, the first click only records the key and returns; a second
		// click on the same task within a second goes on.
		if (mDoubleclick && !isDoubleClick(lIdx)) return;
		log(3, "Task #%d(%d) selected", lIdx+mTaskOffset, lIdx);

		// check if answer already entered
		if (maAnswers[lIdx] != '_') {
			if (mCorrMode == 0) {
				log(3, "Answer corrections denied");
				return;
			} else if (mCorrMode == 1) {
				log(3, "Answer correction requested, curr=%d, last=%d", mCurrTask, mLastTask);
				if (lIdx != mLastTask) return;
			}
		}

		mCurrTask = lIdx;
		if (!mConfirm) {
			doAnswerTask();
			return;
		}

		int lMid = mTSCB.mTasksPerRow/2;
		// Puts the Yes button on the other side when the task's column lies in the right half:
		// with 6 tasks per row, lMid is 3, and task 5 at offset 0 gives column 4, so sides switch.
		boolean lSwitchSides = (((lIdx + mTaskOffset-1) % mTSCB.mTasksPerRow) >= lMid);
		doShowAck(ACK_TASK, lSwitchSides, getString(R.string.course_answering_task)+(mCurrTask+mTaskOffset)+ '?');
	}

	private void doShowAck(int aAckType, boolean aSwitchSides, String aMessage) {
		mAckType = aAckType;
		Utility.setVisibility(this, R.id.layoutAck, View.VISIBLE);
		Utility.setText(this, R.id.textAck, aMessage);
		if (aSwitchSides) {
			Utility.setVisibility(this, R.id.buttonYesR, View.GONE);
			Utility.setVisibility(this, R.id.buttonNoL, View.GONE);
			Utility.setVisibility(this, R.id.buttonYesL, View.VISIBLE);
			Utility.setVisibility(this, R.id.buttonNoR, View.VISIBLE);
		} else {
			Utility.setVisibility(this, R.id.buttonYesL, View.GONE);
			Utility.setVisibility(this, R.id.buttonNoR, View.GONE);
			Utility.setVisibility(this, R.id.buttonYesR, View.VISIBLE);
			Utility.setVisibility(this, R.id.buttonNoL, View.VISIBLE);
		}
		Utility.setVisibility(this, R.id.layoutButtons, View.GONE);
		// An earlier prompt's timeout is removed first; it is not removed when the user answers.
		// The two flags below decide whether ACK, NAK or the timeout came first, and the later
		// ones return without effect.
		mHndAck.removeCallbacks(mRunAck);
		// A stop prompt waits STOP_ACK_TIMEOUT seconds, a task prompt TASK_ACK_TIMEOUT seconds,
		// before mRunAck cancels it.
		mHndAck.postDelayed(mRunAck, 1000*((mAckType == ACK_STOP)? STOP_ACK_TIMEOUT: TASK_ACK_TIMEOUT));
		mAckApproved = false; mAckCanceled = false;
		log(2, "Unlocking mAckApproved and mAckCanceled");
	}

	/**
	 * Switches to the letter panel for mCurrTask: hides the prompt and task list, shows the
	 * letters, marks an existing answer in red, and records the scroll position so doAcceptAnswer
	 * can restore the list where it was.
	 */
	private void doAnswerTask() {
		log(2, "AnswerTask called");
		Utility.setVisibility(this, R.id.layoutAck, View.GONE);
		Utility.setVisibility(this, R.id.layoutButtons, View.VISIBLE);

		mLetters.setVisibility(View.VISIBLE);
		View lLetters = (View) mLetters.getParent();
		lLetters.setVisibility(View.VISIBLE);
		mScroll.setVisibility(View.GONE);
		mCancel.setVisibility(mFixed? View.GONE: View.VISIBLE);
		mStop.setVisibility(mFixed? View.VISIBLE: View.GONE);
		// Editing back is offered in fixed order after task 1; mode 1 also requires that the
		// current task is beyond the last answered one, mode 2 has no further condition.
		boolean lEditOK = mFixed && (mCurrTask > 1) &&
				((mCorrMode == 1)? (mCurrTask > mLastTask):
						((mCorrMode == 2)));
		if (mEdit != null) mEdit.setVisibility(lEditOK? View.VISIBLE: View.INVISIBLE);

		if (mFixed) mAnswersView.setText(mCard);
		if ((mCurrTask > 0) && (mCurrTask <= mTasks)) {
			// highlight the answer already given
			char lAnswer = maAnswers[mCurrTask];
			if (lAnswer == 'Z') mButtons[0].setTextColor(0xffff0000);
			else if ((lAnswer >= 'A') && (lAnswer <= 'E')) mButtons[lAnswer-'@'].setTextColor(0xffff0000);
		}
		Utility.setVisibility(this, R.id.textCompetitor, View.GONE);
		Utility.setVisibility(this, R.id.layoutUpperRuler, View.GONE);
		String lMsg = getString(R.string.course_answering_task) +(mCurrTask+mTaskOffset);
		Utility.setText(this, R.id.textTaskNoC, Utility.Col.BW, lMsg);
		Utility.setVisibility(this, R.id.textTaskNoC, View.VISIBLE);
		setTitle(mTitle);
		mAnswering = true;
		mAckType = ACK_NONE;

		mScrollPos = mScroll.getScrollY();
		log(2, "Got position %d", mScrollPos);
	}

	//-------------------------------------------------------------------
	// Event Handlers
	//-------------------------------------------------------------------

	//  Button ACK() //

	public void actionACK(View aButton) {
		// Button ACK pressed, jump to the corresponding handler
		log(3, "Button ACK pressed");

		log(2, "Locking mAckApproved");
		// Set before the cancel check so a later timeout or NAK for this prompt returns without
		// effect.
		mAckApproved = true;
		if (mAckCanceled) return;
		if (mAckType == ACK_STOP) hndStop();
		else if (mAckType == ACK_TASK) doAnswerTask();
		mAckType = ACK_NONE;
	}

	private void doCancelAck() {
		// Button NAK pressed or ACK timeouted, interpret the same
		log(2, "Locking mAckCanceled");
		// Set before the approval check so a late ACK for this prompt returns without effect.
		mAckCanceled = true;
		if (mAckApproved) return;

		if (mAckType == ACK_STOP) hndCont();
		else if (mAckType == ACK_TASK) mCurrTask = -1;
		mAckType = ACK_NONE;
		doShowTasks(false);
	}

	public void actionNAK(View aButton) {
		// Button NAK pressed, jump to the corresponding handler
		log(3, "Button NAK pressed");
		doCancelAck();
	}

	//  Button Answer() //

	private void doAcceptAnswer(boolean aOnLine) {
		if (aOnLine) {
			log(4, "Reaccepted answer #%d/%d (%c)", mCurrTask, mTasks, maAnswers[mCurrTask]);
		} else {
			long lMomTime = System.currentTimeMillis();
			char lAnswer = mLastAns.charAt(0);
			log(4, "Accepted answer #%d/%d (%c)", mCurrTask, mTasks, lAnswer);
			maAnswers[mCurrTask] = lAnswer;
			maTimes[mCurrTask] = (int) (lMomTime - mStartTime);
		}
		log(2, "Recorded time: %d msec", maTimes[mCurrTask]);

		Dator.setData(1003, mCurrTask, Character.toString(maAnswers[mCurrTask]));
		Dator.setData(1053, mCurrTask, maTimes[mCurrTask]);
		// Called with the previous last task before mLastTask is replaced by the current one.
		doDisableAnswer(mLastTask);
		Dator.setData(1011, mLastTask = mCurrTask);
		doShowAnswer(mCurrTask);
		if (mFixed) {
			mCurrTask += 1;
			if (mEdit != null) {
				mEdit.setText(String.format("%s #%d", getString(R.string.edit), mCurrTask + mTaskOffset - 1));
				mEdit.setVisibility(View.VISIBLE);
			}
		}
		doShowTasks(true);
		Utility.postScroll(mScroll, mScrollPos);
	}

	/**
	 * Mode 0 asks for confirmation and accepts through hndAnswer; past the last task the button is
	 * just disabled. Otherwise the pressed frame flashes red and its button stays disabled for 300
	 * ms, until the runnable resets every frame and re-enables every button, which ignores
	 * repeated presses in that window.
	 */
	public void actionAnswer(View aButton) {
		// user pressed an answer button
		int lAnswer = (int) aButton.getTag();			// button index
		mLastAns = Utility.getText(aButton);
		if (mCorrMode == 0) {
			Utility.showYesNo(this, String.format(getString(R.string.course_sure_answer), mLastAns),
					"hndAnswer", null, null);
		} else if (mCurrTask > mTasks) {
			aButton.setEnabled(false);
		} else {
			mFrames[lAnswer].setBackgroundColor(0xffff0000);
			mButtons[lAnswer].setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < BUTTONS; i++) {
						mFrames[i].setBackgroundColor(0);
						mButtons[i].setEnabled(true);
					}
				}
			}, 300);
			doAcceptAnswer(false);
		}
	}

	public void hndAnswer() {
		doAcceptAnswer(false);
	}

	// CANCELS //

	public void actionCancel(View aButton) {
		log(3, "Button CANCEL pressed");
		// In display mode Cancel leaves the activity; otherwise it returns from the letter panel
		// to the task view.
		if (mDisplay) finish("CANCEL action");
		else doShowTasks(false);
	}
	public void actionEdit(View aButton) {
		log(3, "Button EDIT pressed");
		doEdit();
	}

	/**
	 * Steps back one task in fixed order to re-answer it: mode 0 never allows it, and mode 1 only
	 * while the current task is past the last answered one. The last mCard entry is cut the same
	 * way as in doBuildRows, except when the step lands on task 1, where the card is emptied.
	 */
	private void doEdit() {
		if (mCorrMode == 0) {
			log(3, "Answer corrections denied");
			return;
		} else if (mCorrMode == 1) {
			log(3, "Answer correction requested, curr=%d, last=%d", mCurrTask, mLastTask);
			if (mCurrTask <= mLastTask) return;
		}

		// actions
		mCurrTask -= 1;
		// Stepping back from task 1 keeps it at 1 without touching mCard.
		if (mCurrTask == 0) mCurrTask = 1;
		else if (mCurrTask == 1) mCard = "";
		else mCard = mCard.substring(0, mCard.lastIndexOf(' ')-1);

		// The task after the new current one is set back to '_' in memory and under Dator key
		// 1003.
		if (mCurrTask < mTasks) {
			maAnswers[mCurrTask+1] = '_';
			Dator.setData(1003, mCurrTask+1, "_");
		}
		if (mEdit != null)
			mEdit.setText(String.format("%s #%d", getString(R.string.edit), mCurrTask + mTaskOffset-1));
		for (int j = 0; j < BUTTONS; j++) mButtons[j].setTextColor(0xff000000);
		mLetters.setVisibility(View.VISIBLE);
		doAnswerTask();
	}

	// STARTS //

	public void actionStart(View aButton) {
		log(3, "Button START pressed");
		doStart();
	}

	/**
	 * The chronometer base is moved back by mTimeOffset so it shows the total of all parts; the
	 * start is stored under key 416 as ms since mMidNight, which doRestart reads back.
	 */
	private void doStart() {
        if (mFixed) mCurrTask = 1;
		mChronometer.setBase(SystemClock.elapsedRealtime() - mTimeOffset);
		mChronometer.start();
		showUpAction(false);

		// memorize the exact start time
		Date lMomTime = new Date();
		Dator.setData(416, (int) ((mStartTime = lMomTime.getTime()) - mMidNight));
		log(3, "Timer started, cur=%d, start=%d, offset=%.1f, mid=%d",
				lMomTime.getTime(), mStartTime, mTimeOffset/1000f, mMidNight);
		doRedraw();
	}

	private void doRestart() {
		Date lMomTime = new Date();
        // Rebuilds the start time from the stored offset; the base is then set so the chronometer
        // shows elapsed time plus offset: started 40 s ago with a 60000 ms offset, it shows 1:40.
        mStartTime = mMidNight + Dator.getInt(416);
        mChronometer.setBase(SystemClock.elapsedRealtime() + mStartTime - (lMomTime.getTime()) - mTimeOffset);
        mChronometer.start();
		showUpAction(false);
		log(3, "Timer restarted, cur=%d, start=%d, offset=%.1f, mid=%d",
				lMomTime.getTime(), mStartTime, mTimeOffset/1000f, mMidNight);
		doRedraw();
	}

	// STOPS //

	private void doStop(String aCause) {
		Utility.showToast(this, R.string.course_timer_stopped, 0);
		// Total time of this part in ms, from mEndTime set by actionStop or by doShowTasks from
		// the last answer's time.
		maTimes[0] = (int) (mEndTime - mStartTime);
		doRecord(aCause);
	}

	public void hndStop() {
		// stop approved
		doStop("Stop button pressed");
	}
	/**
	 * Called when a stop prompt is cancelled or times out: Stop becomes usable again and the
	 * chronometer is started again.
	 */
	public void hndCont() {
		// stop rejected, continue timing
		log(3, "Button STOP reenabled");
		mStop.setEnabled(true);
		log(3, "Starting chronometer again");
		mChronometer.start();
	}


	// STOPS //

	public void actionStop(View aButton) {
		// mark end moment
		setCurLocale();
		// The end moment is taken at the press, before the confirmation, so the time spent on the
		// prompt is not counted.
		mEndTime = System.currentTimeMillis();
		mStop.setEnabled(false);
		log(3, "Button STOP pressed and disabled");

		// display error in case of missing results
		String lMsg = null;
		// Any '_' among tasks 1..mTasks makes the stop prompt warn that answers are missing.
		for (int i = 1; i <= mTasks; i++) {
			if (maAnswers[i] == '_') {
				lMsg = getString(R.string.course_incomplete) + "!\n" + getString(R.string.course_sure_stop);
				break;
			}
		}
		if (lMsg == null) Utility.setText(this, R.id.textTaskNoC, Utility.Col.BW, R.string.course_completed);
		else Utility.setText(this, R.id.textTaskNoC, Utility.Col.RW, lMsg);
		Utility.setVisibility(this, R.id.textTaskNoC, View.VISIBLE);
		mLetters.setVisibility(View.INVISIBLE);
		if (mEdit != null) mEdit.setVisibility(View.INVISIBLE);
		if (mAnswersView != null) mAnswersView.setVisibility(View.GONE);
		doShowAck(ACK_STOP, true, getString(R.string.course_ack_stop));
	}

	// STOPS //

	public void actionLock(View aButton) {
		// the top buttons
		log(3, "Button LOCK pressed");
		// Sends the whole task to the background instead of finishing, so timing state stays in
		// memory and Dator.
		moveTaskToBack(true);
	}

	public void actionLan(View aButton) { setCurLan((aButton.getId() ==
		R.id.buttonLanEng)? "en": mEveLan); }

	//-------------------------------------------------------------------
	// Control calls
	//-------------------------------------------------------------------

	private void doRecord(String aReason) {
		// call Recorder Activity
		log(3, "Dispatching Recorder Activity due to: %s", aReason);
		// Clearing key 416 makes mHotStart false on a later creation, so a recorded part does not
		// resume as running.
		Dator.setData(416, 0);
		Intent intent = new Intent(this, Recorder.class);
		Bundle lBundle = new Bundle();
		lBundle.putString("Orientation", mPortrait? "Portrait": "Landscape");
		lBundle.putInt("SectIdx", mSectIdx);
		lBundle.putString("CompName", mCompetitor);
		lBundle.putString("CompChip", mCompChip);
		lBundle.putInt("CompIdx", mCompIdx);
		lBundle.putString("CompNum", mCompNum);
		lBundle.putString("Language", mActLan);						// pass explicitly
		lBundle.putInt("Offset", mTaskOffset);
		lBundle.putInt("Count", mTasks);
		// The total time of this part is sent twice in the Time array, followed by per-task times
		// and answers indexed from 1.
		lBundle.putIntArray("Time", new int[] {maTimes[0], maTimes[0]});
		lBundle.putIntArray("Times", maTimes);
		lBundle.putCharArray("Answers", maAnswers);
		intent.putExtras(lBundle);
		Dator.setData(1516, true);
		Dator.setData(1052, 0, maTimes[0]);
		Dator.setData(1052, 1, 0);
		for (int i = 1; i <= mTasks; i++) {
			Dator.setData(1003, i, Character.toString(maAnswers[i]));
			Dator.setData(1053, i, maTimes[i]);
		}
		resetScreenOffTimeout();
		startActivityForResult(intent, Utility.Mod.Recorder.ordinal());
	}

	/**
	 * True only when the same index is pressed again within 1000 ms of the previous press: press
	 * 4, then 4 after 600 ms gives true, after 1200 ms gives false and starts a new pair. On
	 * success mLastTime is reset to 0 so a third press starts over, and a valid task index becomes
	 * mCurrTask.
	 */
	private boolean isDoubleClick(int aIndex) {
		long lMomTime = System.currentTimeMillis();
		long lDelta = lMomTime - mLastTime;
		boolean lIsDoubleClick = (aIndex == mLastKey);
		log(4, "Pressed key #%d after %d msec", aIndex, (int) lDelta);
		if ((lDelta > 1000) || !lIsDoubleClick) {
			mLastTime = lMomTime;
			mLastKey = aIndex;
			return false;
		}
		mLastTime = 0;
		if ((aIndex > 0) && (aIndex <= mTasks)) mCurrTask = aIndex;
		return true;
	}

	//-------------------------------------------------------------------
	// Result Handlers
	//-------------------------------------------------------------------

	@Override // called on return from called Activities
	public void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(req), res, data);

		// After the Recorder returns, its result code is passed on and this activity finishes,
		// whatever that result is.
		if (req == Utility.Mod.Recorder.ordinal()) {
			setRes(res);
			finish("return from", Utility.Mod.Name(req));
		}
	}

	//-------------------------------------------------------------------
	// Key Handlers
	//-------------------------------------------------------------------

	@Override
	public boolean handleBack(String aKey) {
		log(3, "%s key pressed, task=%d, limit=%d", aKey, mCurrTask, 0);
		// Before timing starts the method returns true at once; once started it always returns
		// false.
		if (mStartTime <= 0) return true;

		// close warning prompt if open, or move to previous letter
		if (mFixed) {
			// In fixed order Back steps to the previous task while the current one is past the
			// last answered, otherwise it re-accepts the current answer; in free order it closes
			// the letter panel or prompt, or else sends the app to the background.
			if (mCurrTask > mLastTask) doEdit();
			else doAcceptAnswer(true);
		} else {
			if (mAnswering || (mAckType != ACK_NONE)) doShowTasks(false);
			else moveTaskToBack(true);
		}
		return false;
	}
}
