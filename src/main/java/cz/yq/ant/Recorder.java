/*
 * Shows one competitor's result at a station or course and lets a marshal correct the answers,
 * split times, total and alternative times, name and comment, then appends the record to a
 * semicolon-separated result file. onCreate copies the intent extras into mOrig, doLoadData
 * duplicates them into the editable mCurr, and doFillData draws mCurr. doManageControls then
 * shows, hides and colours the controls for the current State. Editing moves the screen from READY
 * to EDITING or BROWSING and back through doCloseEdit. Saving runs doRecord, which writes the file
 * and the shared Dator store and leaves the state at ERROR, EXPORTING or UPLOADING; doClose reads
 * that state to choose between an error prompt, an upload and finishing, and the NFC and upload
 * sub-activities report back through onActivityResult.
 */
package cz.yq.ant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Recorder extends AntActivity {


    private static final String NAME = "Recorder";
    /**
     * Raised by one in every onCreate and passed to startCreation together with NAME.
     */
    private static int      smCounter = 0;
    /**
     * The four ID bases are 256 apart and each is a multiple of 256, so a dynamic view's slot
     * index comes back as id % 256 or as id minus its base. ID_ANS_BASE equals ID_BASE, which is
     * why doEditAnswer subtracts ID_BASE.
     */
    private static final int ID_BASE = 8458240;
    private static final int ID_ANS_BASE = ID_BASE;
    private static final int ID_TIM_BASE = 8458496;
    private static final int ID_DEL_BASE = 8458752;
    private static final int ID_INS_BASE = 8459008;
    /**
     * Matches a name made only of digits, such as "123" but not "12a"; doCloseEdit treats such
     * input as a competitor number rather than a name.
     */
    private static final Pattern smNumberPat = Pattern.compile("^\\d+$");

    /**
     * onSaveInstanceState stores the ordinal and onRestoreInstanceState maps it back through
     * values(), so reordering these constants changes which state a restored screen comes back in.
     */
    private enum       State {READY, EDITING, BROWSING, SAVING, EXPORTING, UPLOADING, EXITING, ERROR};
    private State			mState;
	private EditText		mCompViewE;
	private Spinner			mCompViewS;
	private EditBox			mCommView;
	private EditBox			mTimeView, mAltTimeView;
    private LinearLayout    mLayLetters, mLayComp, mLayTime;
    private ScrollView      mScroll;
	/**
	 * mOrig holds the record as received in the intent and is only re-rounded in doLoadData; mCurr
	 * is the working copy that every edit changes, and the controls turn red wherever the two
	 * differ.
	 */
	private RecordData      mOrig, mCurr;
    private SectorData      mSector;
	private String			mWorkdir;
    private MediaPlayer     mMediaPlayer = null;
    private String          mRecFile = null;
	private ArrayList<String> mlCompList;
	private ArrayList<Integer> mlCompIdx;
	/**
	 * mReport is the text for the report panel shown in the final states, either the saved message
	 * or the write error; mStamp goes unchanged into writeRecordPrefix.
	 */
	private String			mReport, mResFile, mStamp;
	private String			mEvent, mClassID;
	/**
	 * Answer and time slots are indexed from 1; mEditingAnswers is mTasks + 1, one slot beyond the
	 * task count, and mCurrAns is the slot being edited, reset to -1 once a letter is chosen.
	 */
	private int             mCurrAns, mNum, mFlags, mClass, mTasks, mEditingAnswers;
	private int             mDelAns; // answer for the "Remove" button
	/**
	 * mTouched marks an edit in the current editing session and switches the Done, Restore and
	 * Back buttons; mChanged marks that the record differs from what was received and makes
	 * doRecord write the "E" field.
	 */
	private boolean			mChanged, mTouched, mZero, mReview, mApproved, mCondensed, mAltTimer;
	/**
	 * mResChunk decides uploads in doClose (0 none, 1 every save, n every n-th saved result);
	 * mResCnt counts saved results for that test; mTaskOffset is the number printed before the
	 * first answer in the list.
	 */
	private int             mSectIdx, mTaskOffset, mResCnt, mResChunk, mCompCnt, mStartMode;

	/**
	 * Logs every transition made through this method; onRestoreInstanceState is the only place
	 * that assigns mState directly.
	 */
	private void setState(State aState) {
		log(3, "Changing state to %s", aState);
		mState = aState;
	}

	@Override protected void onCreate(Bundle aState) {
		super.onCreate(aState);
		if (startCreation(NAME, ++smCounter)) {
			setCurLocale();
			setResources(R.layout.activity_recorder, R.menu.menu_help);
			showUpAction(false);
			setTitle(getString(R.string.action_recorder));
			doSetMode(getParamInt("Mode", mAppMode));
			String aParam = mIntentParams.getString("Orientation");
			if (aParam != null) {
				setRequestedOrientation(aParam.charAt(0) == 'P' ? 
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : 
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
            // Condensed layout is used only in portrait on a window narrower than 3.75 inches; in
            // EDITING it blanks two labels to save width.
            mCondensed = !Utility.isLandscape(this) && Utility.getWindowWidthInch(this) < 3.75;
			mSectIdx = mIntentParams.getInt("SectIdx");
			mEvent = Dator.getStr(1423);
            mSector = Dator.getSector(mAppMode, mSectIdx);
            mNum = mSector.Num;
            mClass = mSector.Class;
            mTasks = mSector.Tasks;
            mFlags = mSector.Flags;
            mZero = mSector.Zero;
            mClassID = Dator.getStr(223, mClass);
            mResCnt = Dator.getInt(mDelta + 1841, mSectIdx);
			mReport = "";
            // Only modes 2, 3 and 4 get a title and continue setup; any other mode returns here
            // with the views unbuilt and mOrig, mCurr and the state unset.
            switch (mAppMode) {

                case 2:
                case 3:
                    setTitle(getString(R.string.station) + " #" + mSector.Num);
                    break;

                case 4:
                    setTitle(getString(R.string.course) + " #" + mSector.Num);
                    break;

                default:
                    return;
            }

            // The class setting picks the alternative timer: 0 defers to a global value (on when
            // above 1), 1 forces it off, 2 forces it on. Any other value leaves mAltTimer
            // unchanged, and untimed sectors never use it.
            if (isTimed()) {
				switch (Dator.getInt(253, mClass)) {

					case 0:
						mAltTimer = Dator.getInt(1453) > 1;
						break;

					case 1:
						mAltTimer = false;
						break;

					case 2:
						mAltTimer = true;
						break;
				}
			} else {
				mAltTimer = false;
			}
			// Automatic uploading starts from a stored chunk size and is cancelled both on a
			// backup device and when the configured link type is below 5.
			mResChunk = isBackupDevice() ? 0 : Dator.getInt(1514);
			// The index of names already recorded for the sector is loaded once; later saves
			// append to it through Dator.appendResName.
			if (mSector.SeenNames == null) {
				Utility.loadResultIndex(mStorage, mSector, mAppMode);
			}
			mCompCnt = Dator.getInt(314);
			mStartMode = Dator.getInt(1729);
			if (Linker.getLinkType(Dator.getStr(1556)) < 5) {
				mResChunk = 0;
			}
            if (isBackupDevice()) {
                mResChunk = 0; // back-up device does not upload automatically
            }
			mOrig = new RecordData();
			// The "Time" extra carries the total time in slot 0 and the alternative time in slot
			// 1, both in milliseconds like the per-answer "Times".
			mOrig.mCompIdx = mIntentParams.getInt("CompIdx");
			mOrig.mCompetitor = mIntentParams.getString("CompName");
            mOrig.mCompChip = mIntentParams.getString("CompChip");
			mOrig.mCompNum = mIntentParams.getString("CompNum", "");
			mOrig.maAnswers = mIntentParams.getCharArray("Answers");
            int[] aTime = mIntentParams.getIntArray("Time");
            mOrig.mTotalTime = aTime[0];
            mOrig.mAltTime = aTime[1];
            mOrig.maTimes = mIntentParams.getIntArray("Times");
			mOrig.mCount = mIntentParams.getInt("Count", 0);
			mTaskOffset = mIntentParams.getInt("Offset", 0);
			mReview = mIntentParams.getBoolean("Recall", false);
			mStamp = mIntentParams.getString("Stamp");
			log(2, "Starting recording for %s(%d), chip: %s",
                    mOrig.mCompetitor, mOrig.mCompIdx, mOrig.mCompChip);
			mWorkdir = Dator.getStr(48);
			// A replay file path is built only when the recording flag is set and the recording
			// permission status is 1; otherwise mRecFile stays null and the Replay button stays
			// hidden.
			if (Dator.getFlag(1439) && Permissions.getRecordingStatus(this) == 1) {
                mRecFile = String.format("%s/rec/rec.%s.%s.%s.%d.%s.mpg",
                        mWorkdir, Dator.getStr(1415), Dator.getStr(1423),
                        Dator.getStr(223, mClass), mNum, mOrig.mCompNum);
            }
			// Arrays get MAX_TASKS + 1 entries because slot 0 is unused and answers run from 1 to
			// mCount.
			mCurr = new RecordData();
            mCurr.maAnswers = new char[Dator.MAX_TASKS + 1];
            mCurr.maTimes = new int[Dator.MAX_TASKS + 1];
            mCurr.maRounded = new int[Dator.MAX_TASKS + 1];
			mCurr.mCount = mOrig.mCount;
			mEditingAnswers = mTasks + 1;
			// The answer, split-time, delete and insert rows are created in code, one column per
			// slot, only for timed sectors; untimed sectors show the answers only as text.
			if (isTimed()) {
				ViewGroup aLayout = findViewById(R.id.layoutEditAnswers);
				LayoutParams aParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				for (int ii=1; ii<=mEditingAnswers; ++ii) {
					Button aButt = new Button(this);
					aButt.setId(ID_ANS_BASE+ii);
					aButt.setLayoutParams(aParams);
					aButt.setEnabled(false);
					aButt.setSingleLine();
					aButt.setGravity(Gravity.CENTER);
					aButt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_maj_text_size));
					// Task slots are bold black; the extra slot after the tasks is bold italic so
					// surplus answers stand out.
					if (ii <= mTasks) {
						aButt.setTextColor(0xFF000000);
						aButt.setTypeface(null, Typeface.BOLD);
					} else {
						aButt.setTypeface(null, Typeface.BOLD_ITALIC);
					}
					if (ii > mEditingAnswers) {
						aButt.setVisibility(View.GONE);
					} else {
						aButt.setVisibility(View.INVISIBLE);
					}
					// The answer buttons start disabled and invisible; setAnswerText shows the
					// filled ones and doManageControls enables them only in EDITING.
					aButt.setOnClickListener(new OnClickListener() {
				        @Override public void onClick(View v) {
				            doEditAnswer(v);
				        }
				    });
					aLayout.addView(aButt);
				}
				aLayout = findViewById(R.id.layoutSplit);
				for (int ii=1; ii<=mEditingAnswers; ++ii) {
					TextView aText = new TextView(this);
					aText.setId(ID_TIM_BASE+ii);
					aText.setLayoutParams(aParams);
					aText.setGravity(Gravity.END);
					aText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_min_text_size));
					if (ii <= mTasks) {
						aText.setTypeface(null, Typeface.BOLD);
					} else {
						aText.setTypeface(null, Typeface.ITALIC);
					}
					aLayout.addView(aText);
				}
				aLayout = findViewById(R.id.layoutDelete);
				// Delete buttons use a fixed height from the corrections button size dimension,
				// centred in equal-weight columns.
				aParams = new LayoutParams(0, Math.round(getResources().getDimension(R.dimen.recorder_corr_button_size)), 1);
                aParams.gravity = Gravity.CENTER;
				for (int ii=1; ii<=mEditingAnswers; ++ii) {
					ImageButton aButt = new ImageButton(this);
					aButt.setId(ID_DEL_BASE + ii);
					aButt.setLayoutParams(aParams);
					aButt.setImageResource(R.drawable.ic_clear_black_24dp);
					if (ii > mEditingAnswers) {
						aButt.setVisibility(View.GONE);
					} else if (ii > mTasks + 1) {
						aButt.setVisibility(View.INVISIBLE);
					}
					aButt.setOnClickListener(new OnClickListener() {
				        @Override public void onClick(View v) {
							// The id modulo 256 gives the slot, for example ID_DEL_BASE + 3 gives
							// 3, as long as the slot index stays below 256.
							mDelAns = v.getId() % 256;
							log(3, "Button CLEAR(%d) pressed", mDelAns);
							// A slot holding 'X' with zero time is the placeholder actionAdd
							// creates, so it is removed at once with its timing shifted; any other
							// answer asks whether to keep or shift the times.
							if (mCurr.maTimes[mDelAns] == 0 && mCurr.maAnswers[mDelAns] == 'X') {
								doRemoveAnswer(mDelAns, false, false);
							} else {
								// The dialog gets the handler methods by name: "hndKeepTime" for
								// yes and "hndShiftTime" for no.
								Utility.showYesNo(Recorder.this, getString(R.string.recorder_remove_mode_title), String.format(resolveString("recorder_remove_mode"),
										mDelAns, mCurr.maAnswers[mDelAns]), "hndKeepTime", "hndShiftTime", null);
							}
				        }
				    });
					aLayout.addView(aButt);
				}
				aLayout = findViewById(R.id.layoutInsert);
				aParams.gravity = Gravity.CENTER;
				// Insert ids start at offset 0, and actionAdd turns offset n into slot n + 1, so
				// each button inserts before the answer in its column.
				for (int ii=0; ii<mEditingAnswers; ++ii) {
					ImageButton aButt = new ImageButton(this);
					aButt.setId(ID_INS_BASE + ii);
					aButt.setLayoutParams(aParams);
					aButt.setImageResource(R.drawable.ic_add_black_24dp);
					// Only the first mTasks insert buttons are visible; the button for the last
					// column keeps its space but is hidden.
					if (ii >= mTasks) {
						aButt.setVisibility(View.INVISIBLE);
					}
					aButt.setOnClickListener(new OnClickListener() {
				        @Override public void onClick(View v) {
				            actionAdd(v);
				        }
				    });
					aLayout.addView(aButt);
				}
				// A half-weight space closes the insert row after the buttons.
				Space aSpace = new Space(this);
				aSpace.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
				aLayout.addView(aSpace);
			}
			mLayLetters = findViewById(R.id.layoutLetters);
			mLayComp = findViewById(R.id.layoutCompetitor);
            mLayTime = findViewById(R.id.layoutTimes);
            // The time fields must be found before doFillData runs on the next lines, because in
            // modes 2 and 3 it writes the totals into them.
            mTimeView = findViewById(R.id.editTimeTotal);
            mAltTimeView = findViewById(R.id.editAltTimeTotal);
            // doLoadData has to run first: doFillData draws only from mCurr, which is still empty
            // until then.
            doLoadData();
            doFillData();
			// Every result for this class and sector number goes to the same file under res/, and
			// doRecord appends to it.
			mResFile = mStorage + "res/" + ResultData.getResultFilename(mAppMode, mClassID, mNum);
			mCompViewE = findViewById(R.id.editCompetitor);
			mCompViewE.setTextColor(0xFF000000);
			Utility.setNext(mCompViewE, -1);
			mCompViewS = findViewById(R.id.spinnerCompetitor);
			mlCompList = null;
			mlCompIdx = null;
			mTimeView.setTextColor(0xFF000000);
			Utility.setNext(mTimeView, -1);
			mTimeView.setHandlers(2);
			mAltTimeView.setTextColor(0xFF000000);
			Utility.setNext(mAltTimeView, -1);
			// The alternative timer row is made invisible rather than gone here; doManageControls
			// switches it to gone.
			Utility.setVisibility(this, R.id.layoutAltTimer, mAltTimer ? View.VISIBLE : View.INVISIBLE);
			mCommView = findViewById(R.id.editComment);
			mCommView.setHandlers(2);
			mScroll = findViewById(R.id.scrollView);
			Utility.setText(this, R.id.buttonSave, getString(R.string.save));
			setState(State.READY);
			mApproved = false;
            createHelp(HelpDialog.Topic.RECORDER);
            showUpAction(mReview);
			showHelpAction(isMarshal());
			log(2, "Created");
			// In modes 3 and 4 a new (non-review) record is written as soon as the screen opens,
			// before any edit; mode 2 and review mode wait for Save.
			switch (mAppMode) {

				case 3:
					if (!mReview) {
						doRecord();
					}
					doManageControls();
					mApproved = false;
					doManageControls();
					mApproved = false;
					break;

				case 4:
					if (!mReview) {
						doRecord();
					}
					doManageControls();
					mApproved = false;
					break;
			}
		}
	}

	/**
	 * The controls are refreshed on every resume, so the visible layout follows mState after
	 * returning from a dialog or sub-activity.
	 */
	@Override protected void onResume() {
		super.onResume();
		doManageControls();
	}

	//----------------------------------------------------------
	//
	//			Events handling
	//

	@SuppressWarnings({"UnusedDeclaration", "unused"})
	public void hndExit() {
		finish("approval by user");
	}

	/**
	 * Copies the received record into mCurr, computing rounded split times and whole totals, and
	 * clears both change flags. Restore calls it again to discard edits.
	 */
	private void doLoadData() {
		mCurr.mCompetitor = mOrig.mCompetitor;
        mCurr.mCompChip = mOrig.mCompChip;
        mCurr.mCompNum = mOrig.mCompNum;
		mCurr.mCompIdx = mOrig.mCompIdx;
        mCurr.mComment = mOrig.mComment;
		log(3, "Loaded competitor %s (%d), chip: %s, num: %s",
                mOrig.mCompetitor, mOrig.mCompIdx, mOrig.mCompChip, mOrig.mCompNum);
		StringBuilder aBuf = new StringBuilder(1000); 
        // Answers are copied one by one into the fixed-size arrays; only slots 1 to mOrig.mCount
        // are touched.
        for (int ii=1; ii<=mOrig.mCount; ++ii) {
			mCurr.maAnswers[ii] = mOrig.maAnswers[ii];
			aBuf.append(mCurr.maAnswers[ii]);
			aBuf.append(" ");
		}
		String aLine = aBuf.toString();
        Utility.setText(this, R.id.textAnswerList, aLine);
        log(3, "Loaded answers: %s", aLine);
        aLine = "";
        double aSum = 0, aRes = 0;
        for (int ii=1; ii<=mOrig.mCount; ++ii) {
            mCurr.maTimes[ii] = mOrig.maTimes[ii];
            aLine += String.format("%.2f ", mCurr.maTimes[ii]/1000f);
            // Rounded splits are kept for every task slot, and for extra slots only when they
            // carry a positive time.
            if ((ii <= mTasks) || (mOrig.maTimes[ii] > 0)) {
                aSum += mOrig.maTimes[ii];
                // split time rounded down to tenths, carrying the remainder over to the next split
                double aStep = (int)((aSum-aRes)/100)*100;
                // The remainder carries forward so the rounded splits always add up to the running
                // total rounded down to tenths. Example: splits 1250, 1380 and 990 ms give sums
                // 1250, 2630 and 3620, and rounded splits 1200, 1400 and 1000, which total 3600.
                aRes += aStep;
                mCurr.maRounded[ii] = (int)aStep;
                log(2, "ID=%d: %.1f ", ID_TIM_BASE + ii, aStep/1000.0);
            }
		}
        log(3, "Loaded times: %s", aLine);
		// Modes 2 and 3 cut totals down to whole seconds; mode 4 rounds the total up to the next
		// tenth and clears the alternative time.
		switch (mAppMode) {

			case 2:
			case 3:
                // For example 65432 ms becomes 65000 ms and shows as 65 in the time field.
                mOrig.mTotalTime -= mOrig.mTotalTime%1000;
                mCurr.mTotalTime = mOrig.mTotalTime;
                mOrig.mAltTime -= mOrig.mAltTime%1000;
                mCurr.mAltTime = mOrig.mAltTime;
                log(3, "Loaded total time: %d, alt time: %d", mCurr.mTotalTime/1000, mCurr.mAltTime/1000);
				break;

			case 4:
                // Adding 99 before cutting to hundreds rounds up: 65401 ms becomes 65500 ms, while
                // 65400 ms stays 65400 ms.
                mOrig.mTotalTime += 99;
                mOrig.mTotalTime -= mOrig.mTotalTime%100;
                mCurr.mTotalTime = mOrig.mTotalTime;
                mOrig.mAltTime = mCurr.mAltTime = 0;
                log(3, "Loaded total time: %d", mOrig.mTotalTime);
                break;

			default:
				return;
		}
        mCurr.mCount = mOrig.mCount;
        // A fresh load counts as unchanged, which in review mode also shows the Up action again.
        setChanged(false);
		mTouched = false;
	}

	/**
	 * Draws mCurr into the answer buttons, split labels, answer text, totals, name and comment; it
	 * reads only mCurr and the view fields found in onCreate.
	 */
	private void doFillData() {
		for (int ii=1; ii<=mEditingAnswers; ++ii) {
			if (isTimed()) {
				setAnswerText(ii);
			}
		}
		StringBuilder aBuf = new StringBuilder(1000); 
		// For card sectors the list starts with the number of the first task, such as "[ 1]:" when
		// the offset is 0.
		if (isCard()) {
			aBuf.append(String.format("[%2d]:\t", mTaskOffset+1));
		}
		for (int ii=1; ii<=mCurr.mCount; ++ii) {
			// In timed sectors "+ " separates the task answers from the extra answers that follow.
			if (isTimed() && ii == mTasks+1) {
				aBuf.append("+ ");
			}
			aBuf.append(mCurr.maAnswers[ii]);
			aBuf.append(" ");
			// Untimed lists break after every fifth task number, with a new "[nn]:" label. In
			// landscape the break after 5, 15 and so on is only three spaces, so a line holds ten
			// answers; no break follows the last answer.
			if (!isTimed() && ii < mCurr.mCount && (mTaskOffset+ii)%5 == 0) {
				if (isLandscape() && (((mTaskOffset+ii)%10) == 5)) {
					aBuf.append("   ");
				} else {
					aBuf.append(String.format("\n[%2d]:\t", mTaskOffset+ii+1));
				}
			}
		}
		String aLine = aBuf.toString();
		Utility.setText(this, R.id.textAnswerList, aLine);
		// Split labels are updated only for timed sectors, since only those have the split row.
		for (int ii=1; ii<=mOrig.mCount; ++ii) {
			if (isTimed()) {
				setTimeText(ii);
			}
		}
		switch (mAppMode) {

			case 2:
                // no break
			case 3:
				mTimeView.setVal(mCurr.mTotalTime/1000);
				mAltTimeView.setVal(mCurr.mAltTime/1000);
				break;

			case 4:
				// Mode 4 shows the total as minutes and seconds with one decimal: 65500 ms gives
				// "1:05.5".
				aLine = String.format("%d:%04.1f", mCurr.mTotalTime/60000, (mCurr.mTotalTime%60000)/1000f);
				Utility.setText(this, R.id.textTimeTotal, aLine);
                break;

			default:
				return;
        }
		Utility.setText(this, R.id.editCompetitor, mCurr.mCompetitor);
		Utility.setText(this, R.id.editComment, mCurr.mComment);
	}

    @SuppressWarnings("deprecation")
	private void doManageControls() {
		boolean isLand = isLandscape();
		boolean isLinear = false;
		if (isTimed()) {
			//noinspection ForLoopReplaceableByForEach
            for (int ii=1; ii<=mTasks && ii <= 10; ++ii) {
				final View aView = findViewById(ID_ANS_BASE+ii);
				aView.setVisibility(View.VISIBLE);
				aView.setEnabled(mState == State.EDITING);
				// An answer is black while it equals the received one and red once it differs.
				Utility.setText(aView, mCurr.maAnswers[ii] == mOrig.maAnswers[ii] ? Utility.Col.B : Utility.Col.R);
			}
			mTimeView.setVisibility(View.VISIBLE);
			Utility.setVisibility(this, R.id.textTimeTotal, View.GONE);
			if (mState == State.EDITING) {
				Utility.setText(mTimeView, mCurr.mTotalTime == mOrig.mTotalTime ? Utility.Col.B : Utility.Col.R);
				Utility.setText(mAltTimeView, mCurr.mAltTime == mOrig.mAltTime ? Utility.Col.B : Utility.Col.R);
			}
		} else {
			mTimeView.setVisibility(View.GONE);
			Utility.setVisibility(this, R.id.textTimeTotal, View.VISIBLE);
		}
		// The alternative timer row is hidden completely when not used, not just made invisible.
		Utility.setVisibility(this, R.id.layoutAltTimer, mAltTimer ? View.VISIBLE : View.GONE);
		// In landscape with the alternative timer, both timers sit in one line; isLinear then
		// makes the unused +/- buttons gone instead of invisible so they take no space.
		if (isLand) {
			if (mAltTimer) {
				Utility.setHorizontalSpan(this, R.id.layoutMainTimer, mState == State.EDITING ? 6 : 4);
				Utility.setHorizontalSpan(this, R.id.layoutAltTimer, 8);
				Utility.setHorizontalSpan(this, R.id.textTime, 2);
				Utility.setHorizontalSpan(this, R.id.spaceMainTime, 0);
				Utility.setHorizontalSpan(this, R.id.spaceAltTime, 0);
				((TextView)findViewById(R.id.textAltTime)).setGravity(Gravity.CENTER_HORIZONTAL);
				isLinear = true;
			} else {
				Utility.setHorizontalSpan(this, R.id.layoutMainTimer);
				Utility.setHorizontalSpan(this, R.id.spaceMainTime, mState == State.EDITING ? 6 : 4);
			}
		}
		Utility.setText(this, R.id.textCompetitor, getString(R.string.competitor) + ":");
		Utility.setText(this, R.id.textComment, getString(R.string.recorder_comment) + ":");
		Utility.setText(this, R.id.textViewAnswers, getString(R.string.answers) + ":");
		Utility.setText(this, R.id.textEditAnswers, getString(R.string.answers) + ":");
		Utility.setText(this, R.id.textTime, getString(R.string.time) + ":");
		Utility.setText(this, R.id.textAltTime, getString(R.string.recorder_alt_time) + ":");
        // buttons
        	Utility.setText(this, R.id.buttonBack, getString(R.string.back));
        	Utility.setText(this, R.id.buttonNext, getString(R.string.next));
        	Utility.setText(this, R.id.buttonLogout, getString(R.string.end));
        	Utility.setText(this, R.id.buttonOK, getString(R.string.ok));
        	Utility.setText(this, R.id.buttonReplay, getString(R.string.replay));
		// States not listed, such as SAVING, leave the layout as it was.
		switch (mState) {

			default:
			case SAVING:
				break;

			// READY shows the stored record read-only; only a marshal gets the Edit button.
			case READY:
                createHelp(HelpDialog.Topic.RECORDER);
				Utility.setVisibility(this, R.id.layoutDelete, View.GONE);
				Utility.setVisibility(this, R.id.layoutInsert, View.GONE);
				Utility.setVisibility(this, R.id.layoutSplit, View.GONE);
				Utility.setVisibility(this, R.id.layoutLetters, View.GONE);
				Utility.setVisibility(this, R.id.layoutComment, View.GONE);
				Utility.setVisibility(this, R.id.layoutReport, View.GONE);
				Utility.setVisibility(this, R.id.layoutEditAnswers, View.GONE);
				Utility.setVisibility(this, R.id.buttonBrowse, View.GONE);
				Utility.setVisibility(this, R.id.buttonAck, View.GONE);
				Utility.setVisibility(this, R.id.buttonAdd, isLinear ? View.GONE : View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonSub, isLinear ? View.GONE : View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonAltAdd, mReview ? View.INVISIBLE : View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonAltSub, mReview ? View.INVISIBLE : View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonEdit, isMarshal() ? View.VISIBLE : View.INVISIBLE);
				// On windows up to 5 inches wide the hidden Restore button takes no space; wider
				// windows keep its space.
				Utility.setVisibility(this, R.id.buttonRestore, Utility.getWindowWidthInch(this) <= 5.0 ? View.GONE : View.INVISIBLE);
                Utility.setVisibility(this, R.id.buttonRemove, View.GONE);
				Utility.setVisibility(this, R.id.buttonReplay, View.GONE);
				// In review mode an unchanged record offers OK instead of Save, since there is
				// nothing new to write.
				if (mReview && !mChanged) {
					Utility.setVisibility(this, R.id.buttonSave, View.GONE);
					Utility.setVisibility(this, R.id.buttonOK, View.VISIBLE);
				} else {
					Utility.setVisibility(this, R.id.buttonSave, View.VISIBLE);
					Utility.setVisibility(this, R.id.buttonOK, View.GONE);
				}
				Utility.setVisibility(this, R.id.buttonDone, View.GONE);
				Utility.setVisibility(this, R.id.buttonBack, View.GONE);
				mTimeView.setEnabled(false);
				mAltTimeView.setEnabled(false);
				Utility.setEnabled(this, R.id.editCompetitor, false);
				Utility.setHorizontalSpan(this, R.id.textAnswerList, isLand ? 8 : 6);
				Utility.setHorizontalSpan(this, R.id.textTimeTotal, isLand ? 8 : 6);
				Utility.setVisibility(this, R.id.layoutViewAnswers, View.VISIBLE);
				break;

			// EDITING shows the answer editor, the corrections rows and the comment field, and
			// enables the name and time fields.
			case EDITING:
				createHelp(HelpDialog.Topic.UPDATER);
				Utility.setVisibility(this, R.id.buttonBrowse, mCompCnt > 0 ? View.VISIBLE : View.GONE);
				Utility.setVisibility(this, R.id.buttonAck, View.GONE);
				Utility.setVisibility(this, R.id.layoutViewAnswers, View.GONE);
				Utility.setVisibility(this, R.id.layoutEditAnswers, View.VISIBLE);
				// The delete row appears only when there are more answers than tasks, matching
				// doRemoveAnswer's refusal to go below mTasks.
				Utility.setVisibility(this, R.id.layoutDelete, mCurr.mCount > mTasks ? View.VISIBLE : View.GONE);
				Utility.setVisibility(this, R.id.layoutInsert, View.VISIBLE);
				Utility.setVisibility(this, R.id.layoutSplit, View.VISIBLE);
				Utility.setVisibility(this, R.id.layoutLetters, View.GONE);
				Utility.setVisibility(this, R.id.buttonAdd, View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonSub, View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonAltAdd, View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonAltSub, View.VISIBLE);
				Utility.setVisibility(this, R.id.layoutComment, View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonEdit, View.GONE);
				Utility.setVisibility(this, R.id.buttonReplay, mRecFile != null ? View.VISIBLE : View.GONE);
				// After the first edit, Done and Restore replace Back and Remove, so the user must
				// confirm or undo changes.
				Utility.setVisibility(this, R.id.buttonRestore, mTouched ? View.VISIBLE : View.GONE);
				Utility.setVisibility(this, R.id.buttonRemove, mTouched ? View.GONE : mReview ? View.INVISIBLE : View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonBack, mTouched ? View.GONE : View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonDone, mTouched ? View.VISIBLE : View.GONE);
				Utility.setVisibility(this, R.id.buttonOK, View.GONE);
				Utility.setVisibility(this, R.id.buttonSave, View.GONE);
				Utility.setVisibility(this, R.id.editCompetitor, View.VISIBLE);
				Utility.setVisibility(this, R.id.spinnerCompetitor, View.GONE);
				mTimeView.setEnabled(true);
				mAltTimeView.setEnabled(true);
				Utility.setEnabled(this, R.id.editCompetitor, true);
				Utility.setEnabled(this, R.id.editComment, true);
                if (mCondensed) {
                    Utility.setText(this, R.id.textEditAnswers, "");
                    Utility.setText(this, R.id.buttonMove, "");
                }
				break;

			// BROWSING swaps the name field for the competitor spinner and locks the times and
			// comment until Ack is pressed.
			case BROWSING:
				createHelp(HelpDialog.Topic.RECORDER);
				Utility.setVisibility(this, R.id.layoutDelete, View.GONE);
				Utility.setVisibility(this, R.id.layoutInsert, View.GONE);
				Utility.setVisibility(this, R.id.layoutSplit, View.GONE);
				Utility.setVisibility(this, R.id.layoutLetters, View.GONE);
				Utility.setVisibility(this, R.id.buttonBrowse, View.GONE);
				Utility.setVisibility(this, R.id.layoutViewAnswers, View.VISIBLE);
				Utility.setVisibility(this, R.id.layoutEditAnswers, View.GONE);
				Utility.setVisibility(this, R.id.buttonAck, View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonAdd, isLinear ? View.GONE : View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonSub, isLinear ? View.GONE : View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonAltAdd, View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonAltSub, View.INVISIBLE);
				Utility.setVisibility(this, R.id.layoutComment, View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonRestore, View.GONE);
                Utility.setVisibility(this, R.id.buttonRemove, View.GONE);
				Utility.setVisibility(this, R.id.buttonReplay, View.GONE);
                Utility.setVisibility(this, R.id.buttonDone, View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonBack, View.GONE);
				Utility.setVisibility(this, R.id.editCompetitor, View.GONE);
				Utility.setVisibility(this, R.id.spinnerCompetitor, View.VISIBLE);
				mTimeView.setEnabled(false);
				mAltTimeView.setEnabled(false);
				Utility.setEnabled(this, R.id.editComment, false);
				break;

			// The final states show the report and only the OK button; the report is drawn in the
			// error colour for ERROR.
			case EXPORTING:
			case UPLOADING:
			case EXITING:
			case ERROR:
				createHelp(HelpDialog.Topic.RECORDER);
				Utility.setEnabled(this, R.id.editCompetitor, false);
				Utility.setVisibility(this, R.id.layoutDelete, View.GONE);
				Utility.setVisibility(this, R.id.layoutInsert, View.GONE);
				Utility.setVisibility(this, R.id.layoutSplit, View.GONE);
				Utility.setVisibility(this, R.id.layoutViewAnswers, View.VISIBLE);
				Utility.setVisibility(this, R.id.layoutEditAnswers, View.GONE);
				Utility.setVisibility(this, R.id.layoutComment, View.GONE);
				Utility.setVisibility(this, R.id.layoutReport, View.VISIBLE);
				Utility.setVisibility(this, R.id.buttonBrowse, View.GONE);
				Utility.setVisibility(this, R.id.buttonAdd, isLinear ? View.GONE : View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonSub, isLinear ? View.GONE : View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonAltAdd, View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonAltSub, View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonEdit, View.INVISIBLE);
				Utility.setVisibility(this, R.id.buttonRestore, View.GONE);
				Utility.setVisibility(this, R.id.buttonReplay, View.GONE);
                Utility.setVisibility(this, R.id.buttonRestore, View.GONE);
                Utility.setVisibility(this, R.id.buttonRemove, View.GONE);
				Utility.setVisibility(this, R.id.buttonSave, View.GONE);
				Utility.setVisibility(this, R.id.buttonDone, View.GONE);
				Utility.setVisibility(this, R.id.buttonOK, View.VISIBLE);
				Utility.setText(this, R.id.textReport, mState == State.ERROR ? Utility.Col.RW : Utility.Col.BW, mReport);
				Utility.setHorizontalSpan(this, R.id.textAnswerList, isLand ? 8 : 6);
				Utility.setHorizontalSpan(this, R.id.textTimeTotal, isLand ? 8 : 6);
                // The answer list is hidden when the record has no answers.
                Utility.setVisibility(this, R.id.layoutViewAnswers, mCurr.mCount != 0 ? View.VISIBLE : View.GONE);
                Utility.setVisibility(this, R.id.layoutTimes, View.VISIBLE);
				break;
		}
	}

	/**
	 * Highlights in red the letter among the eight choice buttons that matches the current answer,
	 * then scrolls the letter row into view. Each child of mLayLetters must be a RelativeLayout
	 * whose first child holds the letter.
	 */
	private void showLetters(char aFrom) {
		mLayLetters.setVisibility(View.VISIBLE);
		for (int ii=0; ii<8; ++ii) {
			View aView = ((RelativeLayout) (mLayLetters.getChildAt(ii))).getChildAt(0);
			Utility.setText(aView, Utility.getText(aView).charAt(0) == aFrom ? Utility.Col.R : Utility.Col.B);
		}
		Utility.postScrollItemBottom(mScroll, mLayLetters);
	}

    /**
     * In review mode the Up action is available only while the record is unchanged.
     */
    private void setChanged(boolean aFlag) {
        mChanged = aFlag;
        if (mReview) {
            showUpAction(!aFlag);
        }
    }

	@SuppressWarnings({"UnusedDeclaration", "unused"})
    public String hndEditCheck(final TextView aView) {
		int aId = aView.getId();
		String aText = aView.getText().toString();
		if (aId == R.id.editCompetitor) {
			if (mOrig.mCompetitor.equals(aText)) {
				return null;
			}
        } else if (aId == R.id.editTimeTotal) {
            // Times are entered in seconds and stored in milliseconds, so 65 becomes 65000; zero
            // or negative entries leave mCurr unchanged.
            if (mOrig.mTotalTime == mTimeView.getVal()*1000) {
                return null;
            }
            int t = mTimeView.getVal();
            if (t > 0) {
                mCurr.mTotalTime = t*1000;
            }
        } else if (aId == R.id.editAltTimeTotal) {
            if (mOrig.mAltTime == mAltTimeView.getVal()*1000) {
                return null;
            }
            int t = mAltTimeView.getVal();
            if (t > 0) {
                mCurr.mAltTime = t*1000;
            }
        } else if (aId == R.id.editComment) {
            if (mOrig.mComment.equals(aText)) {
                return null;
            } else {
                mCurr.mComment = aText;
            }
        } else {
            return null;
        }
		mTouched = true;
		doManageControls();
		return null;
	}

	/**
	 * Passed by name to the remove dialog; removes the chosen slot without merging its time into
	 * its neighbour.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void hndKeepTime() {
		doRemoveAnswer(mDelAns, true, false);
	}

	/**
	 * Passed by name to the remove dialog; removes the chosen slot and merges its time into the
	 * slot that follows.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void hndShiftTime() {
		doRemoveAnswer(mDelAns, false, false);
	}

	/**
	 * Shows the answer button for a filled slot and hides it beyond mCurr.mCount; slots past
	 * mEditingAnswers have no button and are skipped.
	 */
	private void setAnswerText(int ii) {
		if (ii > mEditingAnswers) return;
		if (ii <= mCurr.mCount) {
            int aId = ID_ANS_BASE + ii;
            Utility.setText(this, aId, Character.toString(mCurr.maAnswers[ii]));
            Utility.setVisibility(this, aId, View.VISIBLE);
		} else {
			Utility.setVisibility(this, ID_ANS_BASE + ii, View.INVISIBLE);
		}
	}

	/**
	 * Shows the rounded split in seconds with one decimal, such as 1400 ms as "1.4", not the raw
	 * time.
	 */
	private void setTimeText(int ii) {
		if (ii > mEditingAnswers) return;
		if (ii <= mCurr.mCount) {
            int aId = ID_TIM_BASE + ii;
            Utility.setText(this, aId, String.format("%.1f ", mCurr.maRounded[ii]/1000f));
            Utility.setVisibility(this, aId, View.VISIBLE);
		} else {
			Utility.setVisibility(this, ID_TIM_BASE + ii, View.INVISIBLE);
		}
	}

	/**
	 * After an insert or removal, sets both totals to the sum of the task-slot splits cut to whole
	 * seconds, refreshes the time fields and answer text, and marks the record changed.
	 */
	private void doChangeAnswer(boolean aIsInsert, int aFrom) {
		int aSum = 0, kk;
		String aLine = "";
		for (kk=1; kk<=mTasks; ++kk) {
			aSum += mCurr.maTimes[kk];
			aLine += mCurr.maAnswers[kk] + " ";
		}
        // Example: task splits adding up to 73450 ms give 73000 ms for both totals and show 73.
        mCurr.mAltTime = mCurr.mTotalTime = aSum - (aSum%1000);
        mTimeView.setVal(mCurr.mTotalTime/1000);
        mAltTimeView.setVal(mCurr.mAltTime/1000);
		log(4, "%s answer #%d: %s/%s", aIsInsert ? "Added" : "Deleted", aFrom, mCurr.mTotalTime/1000, aLine);
        setChanged(true);
        Utility.setText(this, R.id.textAnswerList, aLine);
	}

	/**
	 * Deletes slot ii, moving later answers and times down one place and hiding the freed last
	 * column. aKeepTime zeroes the slot's time first; aKeepTiming skips merging the slot's time
	 * with the next one.
	 */
	private void doRemoveAnswer(int ii, boolean aKeepTiming, boolean aKeepTime) {
        // A record never shrinks below the task count; the call returns without changing anything.
        if (mCurr.mCount <= mTasks) {
            return;
        }
		mTouched = true;
		--mCurr.mCount;
		for (int kk=ii; kk<=mCurr.mCount; ++kk) {
			mCurr.maAnswers[kk] = mCurr.maAnswers[kk+1];
			setAnswerText(kk);
		}
        mCurr.maAnswers[mCurr.mCount + 1] = 0;
		if (aKeepTime) {
			mCurr.maTimes[ii] = 0;
            mCurr.maRounded[ii] = 0;
        }
		// Trace with splits t1 to t5, removing slot 2 with both flags false: slot 2 becomes t2+t3,
		// slot 3 gets t4 and slot 4 gets t5, so the removed answer's time joins the answer that
		// moved into its place.
		if (!aKeepTiming) {
			mCurr.maTimes[ii] += mCurr.maTimes[ii+1];
			mCurr.maTimes[ii+1] = 0;
            mCurr.maRounded[ii] += mCurr.maRounded[ii+1];
            mCurr.maRounded[ii+1] = 0;
		}
        if ((ii+1) <= mCurr.mCount) {
            mCurr.maTimes[ii+1] += mCurr.maTimes[ii+2];
            mCurr.maRounded[ii+1] += mCurr.maRounded[ii+2];
        }
        setTimeText(ii);
        setTimeText(ii+1);
		for (int kk=ii+2; kk<=mCurr.mCount; ++kk) {
			mCurr.maTimes[kk] = mCurr.maTimes[kk+1];
            mCurr.maRounded[kk] = mCurr.maRounded[kk+1];
            setTimeText(kk);
        }
        mCurr.maTimes[mCurr.mCount+1] = 0;
        mCurr.maRounded[mCurr.mCount+1] = 0;

		// The column just freed after the last answer is hidden.
		if (mCurr.mCount < mEditingAnswers) {
			Utility.setVisibility(this, ID_ANS_BASE + mCurr.mCount + 1, View.INVISIBLE);
			Utility.setVisibility(this, ID_DEL_BASE + mCurr.mCount + 1, View.INVISIBLE);
			Utility.setVisibility(this, ID_TIM_BASE + mCurr.mCount + 1, View.INVISIBLE);
		}
		doChangeAnswer(false, ii);
		doManageControls();
	}

	@SuppressWarnings({"UnusedDeclaration", "unused"}) 
	public void actionAdd(View aView) {
        if (mCurr.mCount >= Dator.MAX_TASKS) {
            return;
        }
		int aId = aView.getId(), ii;
		// Insert button ID_INS_BASE + 0 gives slot 1, ID_INS_BASE + 2 gives slot 3.
		aId -= ID_INS_BASE - 1;
		log(3, "Add answer button #%d pressed", aId);
		mTouched = true;
		++mCurr.mCount;
		// The shift starts at the second-to-last array entry and moves every entry from aId up by
		// one, so the last entry is dropped and the arrays stay in bounds.
		for (ii=mCurr.maTimes.length-2; ii>=aId; --ii) {
			mCurr.maAnswers[ii+1] = mCurr.maAnswers[ii];
			setAnswerText(ii+1);
			mCurr.maTimes[ii+1] = mCurr.maTimes[ii];
            mCurr.maRounded[ii+1] = mCurr.maRounded[ii];
            setTimeText(ii+1);
		}
		// A newly added last answer still gets its columns shown when it fits in the built slots.
		if (mCurr.mCount <= mEditingAnswers) {
			Utility.setVisibility(this, ID_ANS_BASE + mCurr.mCount, View.VISIBLE);
			Utility.setVisibility(this, ID_TIM_BASE + mCurr.mCount, View.VISIBLE);
			Utility.setVisibility(this, ID_DEL_BASE + mCurr.mCount, View.VISIBLE);
		}
		// 'X' with zero time marks the new slot as a placeholder that its delete button removes
		// without asking.
		mCurr.maAnswers[aId] = 'X';
		setAnswerText(aId);
		mCurr.maTimes[aId] = 0;
        mCurr.maRounded[aId] = 0;
        setTimeText(aId);
        doChangeAnswer(true, aId);
		doManageControls();
	}

	private void doStartEdit() {
		setState(State.EDITING);
		doManageControls();
	}

	/**
	 * Passed by name to the name-change dialog; keeps the typed name and detaches the record from
	 * the imported competitor by clearing the index, number and chip.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void hndConfirmChange() {
		log(3, "User confirmed name change");
		mCurr.mCompIdx = -1;
		mCurr.mCompetitor = Utility.getText(this, R.id.editCompetitor).replaceAll(";", ",");
		mCurr.mCompNum = "";
		mCurr.mCompChip = "";
		doCloseEdit();
	}

	/**
	 * Passed by name to the same dialog; puts the previous name back and runs the close-edit
	 * checks again.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void hndIgnoreChange() {
		log(3, "User confirmed previously selected name");
		Utility.setText(this, R.id.editCompetitor, mCurr.mCompetitor);
		doCloseEdit();
	}

	@SuppressLint("DefaultLocale")
	private boolean doCloseEdit() {
		// Outside EDITING and BROWSING there is nothing to close, so the caller may go on.
		if ((mState != State.EDITING) && (mState != State.BROWSING)) {
			return true;
		}
		log(3, "Testing changes");
		String aName = Utility.getText(this, R.id.editCompetitor).replaceAll(";", ",");
		boolean aNameChanged = !mCurr.mCompetitor.equals(aName);
		if (aNameChanged) {
			Matcher m = smNumberPat.matcher(aName);

			// A purely numeric entry is taken as a competitor number and looked up; with no match
			// the index becomes -1.
			if (m.matches()) {
				mCurr.mCompNum = aName;
                mCurr.mCompChip = "";
				mCurr.mCompIdx = Dator.searchArray(331, aName, 0);
				if (mCurr.mCompIdx != -1) {
					mCurr.mCompetitor = Dator.getStr(330, mCurr.mCompIdx);
				}
			} else if (aName.length() < 4) {
				Utility.showToast(this, R.string.err_short_competitor, 0);
				return false;
			} else if (mCurr.mCompIdx > -1) { // an imported name
				Utility.showAlertDialog(this, getString(R.string.competitor_sure_change_title), getString(R.string.competitor_sure_change),
						3, "hndConfirmChange", "hndIgnoreChange", "hndIgnoreChange");
				return false;
			}
		}
		// The time fields are read again here, so a value typed without leaving the field still
		// counts.
		int aTot = mTimeView.getVal();
		if (aTot < 0) {
			Utility.showToast(this, R.string.recorder_bad_time, Toast.LENGTH_LONG);
			return false;
		}
		int aAlt = mAltTimeView.getVal();
		if (aAlt < 0) {
			Utility.showToast(this, R.string.recorder_bad_time, Toast.LENGTH_LONG);
			return false;
		}
		Utility.setText(mTimeView, Utility.Col.B);
		Utility.setText(mAltTimeView, Utility.Col.B);
        mCurr.mTotalTime = aTot*1000;
        mCurr.mAltTime = aAlt*1000;
		mCurr.mCompetitor = aName;
		int ii;
		char[] aAnsTmp = new char[mTasks+1];
		boolean aChange = false;
		// Answers are taken from the button captions, not from mCurr, and the first character of
		// each is upper-cased.
		for (ii=1; (ii<=mTasks) && (ii <= 10); ++ii) {
			String aAns = Utility.getText(this, ID_ANS_BASE+ii);
			log(3, "Checking answer #%d (%s)", ii, aAns);
			if ((aAnsTmp[ii] = aAns.toUpperCase().charAt(0)) != mOrig.maAnswers[ii]) {
				aChange = true;
			}
		}
		// Only the answers, the whole-second total and the name decide whether the record is
		// flagged as changed.
		if (mOrig.mTotalTime/1000 != aTot) aChange = true;
		if (!aName.equals(mOrig.mCompetitor)) aChange = true;
		if (mCurr.mCompIdx != -1) { // an imported name
			if (!aName.equals(Dator.getStr(330, mCurr.mCompIdx))) { // name fiddled with
				mCurr.mCompIdx = -1;
				mCurr.mCompNum = "";
                mCurr.mCompChip = "";
			}
		}
		String aLine = "";
		for (ii=1; (ii<=mTasks) && (ii <= 10); ++ii) {
			mCurr.maAnswers[ii] = aAnsTmp[ii];
			aLine += mCurr.maAnswers[ii];
		}
		// The change flag is only ever set here, never cleared, so earlier edits stay flagged.
		if (aChange) {
            setChanged(true);
        }
		log(4, "Change accepted: %d:%d/%s", aTot, aAlt, aLine);
		setState(State.READY);
		doManageControls();
		return true;
	}

	/**
	 * Public because actionSave passes it by name to the confirmation dialog; mApproved is reset
	 * after each save.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void doSave() {
		doRecord();
		doManageControls();
		mApproved = false;
	}

	/**
	 * Builds, once, a sorted spinner of competitors and opens it on the current competitor.
	 * mlCompIdx keeps the competitor index for each spinner position.
	 */
	private void doStartBrowse() {
		int ii;
		if (mlCompList == null) {
			mlCompList = new ArrayList<>(mCompCnt);
			mlCompIdx = new ArrayList<>(mCompCnt);
			int aIdx = 0;
			CompData aComp;
			String aName;
			for (ii=0; ii<mCompCnt; ++ii) {
				// With start mode 5 only competitors of this sector's class are listed; otherwise
				// all are.
				if ((mStartMode != 5) || (Dator.getInt(310, ii) == mClass)) {
					aComp = Dator.getCompetitor(ii);
					aName = aComp.mName;
					int kk;
					// alphabetic sorting
					for (kk = 0; kk < aIdx; ++kk) {
						// The scan stops at the first name not greater than the new one: with
						// "Ann" and "Cid" listed, "Bob" goes to position 1.
						if (aName.compareTo(mlCompList.get(kk)) > 0) {
							continue;
						}
						break;
					}

					mlCompList.add(kk, aName);
					mlCompIdx.add(kk, ii);
					log(2, "Mapped %d -> %d", kk, ii);
					++aIdx;
				}
			}
			ArrayAdapter<String> aCompList = new ArrayAdapter<>(this, R.layout.row_recorder, mlCompList);
			aCompList.setDropDownViewResource(R.layout.row_recorder);
			mCompViewS.setAdapter(aCompList);
		}
		// With no matching entry the position stays -1.
		int aIdx = -1;
		for (ii=0; ii<mlCompList.size(); ++ii) {
			if (mlCompIdx.get(ii) == mCurr.mCompIdx) {
				aIdx = ii;
			}
		}
		setState(State.BROWSING);
		doFillData();
		doManageControls();
		mCompViewS.setSelection(aIdx);
		mCompViewS.requestFocus();
		mCompViewS.performClick();
	}

	/**
	 * Takes the spinner choice into mCurr through the position map, clears the chip and returns to
	 * EDITING with the name field shown again.
	 */
	private void doCloseBrowse() {
		if (mState == State.BROWSING) {
			int aIdx = mCompViewS.getSelectedItemPosition();
			mCurr.mCompIdx = mlCompIdx.get(aIdx);
			CompData aComp = Dator.getCompetitor(mCurr.mCompIdx);
			mCurr.mCompetitor = aComp.mName;
			mCurr.mCompNum = aComp.mNum;
			mCurr.mCompChip = "";
			log(2, "Preferences selected: %s (%d, pos %d)", mCurr.mCompetitor, mCurr.mCompIdx, aIdx);
            mCompViewE.setText(mCurr.mCompetitor);
            mCompViewE.setVisibility(View.VISIBLE);
            mCompViewS.setVisibility(View.GONE);
            mCommView.requestFocus();
			setState(State.EDITING);
		}
	}
	
	/**
	 * Drops the first answer and its time, moving all later answers and splits down: with splits
	 * t1 to t5 the record becomes t2, t3, t4, t5.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionMove(View aView) {
		log(3, "Moving start of timer");
		mTouched = true;
		doRemoveAnswer(1, false, true);
		doManageControls();
	}

	/**
	 * Starts a fresh editing session: the touched flag is cleared so Back and Remove are offered
	 * until the first edit.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionEdit(View aView) {
		log(3, "EDIT button pressed");
		mApproved = false;
		mTouched = false;
		doStartEdit();
	}

	/**
	 * Opening the list counts as an edit, so the editor shows Done and Restore afterwards.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionBrowse(View aView) {
		log(3, "Browse button pressed");
		mTouched = true;
		doStartBrowse();
	}

	/**
	 * Accepts the spinner choice and redraws the editor.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionAck(View aView) {
		log(3, "ACK button pressed");
		doCloseBrowse();
		setState(State.EDITING);
		doManageControls();
	}

	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionDone(View aView) {
		log(3, "DONE button pressed");
		doCloseEdit();
	}

	/**
	 * In READY, Back leaves the screen when handleBack allows it; in the edit states it only tries
	 * to close the editor.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionBack(View aView) {
		log(3, "BACK button pressed");
		if (mState == State.READY) {
			if (handleBack("BACK")) {
				executeBack();
			}
		} else {
			doCloseEdit();
		}
	}

	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionReplay(View aView) {
		log(3, "PLAY button pressed");
		startPlaying();
	}

	/**
	 * Remembers which answer slot was clicked, marks its button green and opens the letter row
	 * with the current letter highlighted.
	 */
	private void doEditAnswer(View aView) {
		mCurrAns = aView.getId() - ID_BASE;
		log(3, "Clicked to answer button #%d", mCurrAns);
		doManageControls();
		Utility.setText(aView, Utility.Col.G);
		showLetters(mCurr.maAnswers[mCurrAns]);
	}

	@SuppressLint("DefaultLocale")
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionAnswer(View aView) {
		String aNewAns = Utility.getText(this, aView.getId());
		mCurr.maAnswers[mCurrAns] = aNewAns.charAt(0);
		Utility.setText(this, mCurrAns+ID_BASE, aNewAns);
		log(3, "Answer #%d changed to %s", mCurrAns, aNewAns);
		mCurrAns = -1;
		mTouched = true;
		Utility.setVisibility(this, R.id.layoutLetters, View.GONE);
		String aLine = "";
		for (int ii=1; ii<=mTasks; ++ii) {
			aLine += mCurr.maAnswers[ii] + " ";
		}
		Utility.setText(this, R.id.textAnswerList, aLine);
		doManageControls();
	}

	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionTime(View aView) {
		// Each press moves the total by one second and never below zero: 0 minus 1000 stays 0.
		int aDiff = aView.getId() == R.id.buttonAdd ? 1000 : -1000;
		mCurr.mTotalTime += aDiff;
		if (mCurr.mTotalTime < 0) mCurr.mTotalTime = 0;
		mTimeView.setVal(mCurr.mTotalTime/1000);
        setChanged(true);
		mTouched = true;
		doManageControls();
		log(3, "Time changed to: %d", mCurr.mTotalTime/1000);
	}

	/**
	 * Same stepping as actionTime, applied to the alternative time.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionAltTime(View aView) {
		int aDiff = aView.getId() == R.id.buttonAltAdd ? 1000 : -1000;
		mCurr.mAltTime += aDiff;
		if (mCurr.mAltTime < 0) mCurr.mAltTime = 0;
		mAltTimeView.setVal(mCurr.mAltTime/1000);
        setChanged(true);
		mTouched = true;
		doManageControls();
		log(3, "Alternative time changed to: %d", mCurr.mAltTime/1000);
	}

    /**
     * Reloads the received record, discarding all edits of this session.
     */
    @SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionRestore(View aView) {
		log(3, "Restore button pressed");
		doLoadData();
		doFillData();
		mTouched = false;
		doManageControls();
	}

	/**
	 * Passed by name to the delete confirmation; clears the stored count and a flag, returns
	 * result 0 and closes without writing a record.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void hndRemove() {
		log(4, "Removing record");
		Dator.setData(1014, 0);
		Dator.setData(1516, false);
		setRes(0);
		setState(State.EXITING);
		doClose();
	}

	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionRemove(View aView) {
		log(4, "Record removal requested");
		Utility.showYesNo(this, getString(R.string.recorder_sure_delete_title), getString(R.string.recorder_sure_delete), "hndRemove", null, null);
	}

    /**
     * Appends mCurr as one line to the result file and copies it into the Dator store, then sets
     * the state that doClose acts on.
     */
    private void doRecord() {
        setState(State.SAVING);
        setCurLocale();
        String aChange = "";
        mReport = "";
		// Semicolons separate the fields of the result line, so any in the comment become commas.
		mCurr.mComment = Utility.getText(this, R.id.editComment).replaceAll(";", ",");
        try {
            PrintWriter aWriter = Utility.openResultFile(this, mResFile, true, mClass);
            String aCompID = "";
            // For a competitor chosen from the list, a missing number is filled from the list and
            // the ID column is taken from it, empty when unset.
            if (mCurr.mCompIdx >= 0) {
            	if (mCurr.mCompNum.isEmpty()) {
					mCurr.mCompNum = Dator.getStr(331, mCurr.mCompIdx);
				}
            	aCompID = Dator.getStr(323, mCurr.mCompIdx);
            	if (aCompID == null) aCompID = "";
            }
            // The alternative time is written only when the alternative timer is in use, otherwise
            // 0.
            ResultData.writeRecordPrefix(aWriter, mAppMode, mStamp,
                mEvent, mClassID, mNum, 0, aCompID, mCurr.mCompChip, mCurr.mCompNum, mCurr.mCompetitor,
                mCurr.mTotalTime, mAltTimer ? mCurr.mAltTime : 0);
            aWriter.format("%d;", mCurr.mCount);
            for (int ii=1; ii<=mCurr.mCount; ++ii) {
                aWriter.format("%c;", mCurr.maAnswers[ii]);
            }
			for (int ii=1; ii<=mCurr.mCount; ++ii) {
				// Each split is written as seconds with three decimals: 12345 ms gives "12.345;".
				aWriter.format("%d.%03d;", mCurr.maTimes[ii]/1000, mCurr.maTimes[ii]%1000);
			}
            // The field before the comment is "E" for a changed record and empty otherwise.
            aWriter.format("%s;%s\n", mChanged ? "E" : aChange, mCurr.mComment);
            aWriter.close();
			log(3, "Written result of competitor %s", mCurr.mCompetitor);
            if (mSectIdx >= 0) {
                Dator.appendResName(mDelta + 1841, mSectIdx, mCurr.mCompetitor);
            }
        } catch (IOException e) {
            mReport = e.getLocalizedMessage() + "\n" + getString(R.string.recorder_failed);
            log(6, "Cannot write results!");
            log(6, e.toString());
            e.printStackTrace();
            setState(State.ERROR);
        }
        // update store
		if (mSectIdx >= 0) {
			Dator.setData(1030, mSectIdx, mCurr.mCompetitor);
		}
		Dator.setData(1030, mCurr.mCompetitor);
		Dator.setData(1010, mClass);
		Dator.setData(1029, mAppMode);
		Dator.setData(1024, mCurr.mCompIdx);
		Dator.setData(1031, mCurr.mCompNum);
        Dator.setData(1008, mCurr.mCompChip);
		Dator.setData(1014, mCurr.mCount);
        Dator.setData(1052, 0, mCurr.mTotalTime);
        Dator.setData(1052, 1, mCurr.mAltTime);
        for (int ii=1; ii<=mCurr.mCount; ++ii) {
			Dator.setData(1003, ii, Character.toString(mCurr.maAnswers[ii]));
			Dator.setData(1053, ii, mCurr.maTimes[ii]);
        }
        // update result count
        if (mState != State.ERROR) {
            ++mResCnt;
            Dator.setData(1516, false);
            mReport = getString(R.string.recorder_saved);
            log(4, "Recorded result #%d for %s into file %s",
                mResCnt, mCurr.mCompetitor, mResFile);
            if (!writePending()) {
                setState(State.UPLOADING);
            }
        }
    }

	/**
	 * Save first closes the editor and stops if that fails. With the alternative timer, totals
	 * differing by more than one second (for example 120 and 122) need confirmation before doSave
	 * runs.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionSave(View aView) {
		log(3, "Save button pressed");
		if (!doCloseEdit()) return;
		if (mAltTimer) {
			if (Math.abs(mAltTimeView.getVal() - mTimeView.getVal()) > 1) {
				Utility.showYesNo(this, getString(R.string.recorder_bad_alt_time_title),
                    getString(R.string.recorder_bad_alt_time) + getString(R.string.recorder_sure_save),
                    "doSave", null, null);
				return;
			}
		}
		doSave();
	}

	/**
	 * Opens the upload configuration screen, returns result 2 and closes this screen.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void doReconfig() {
		startActivity(new Intent(this, Feed.class));
		setRes(2);
		finish("reconfiguring the upload");
	}

	/**
	 * Starts the upload activity for this result file; its answer arrives in onActivityResult.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void doUpload() {
		Intent aIntent;
		aIntent = new Intent(this, Upload.class);
		Bundle aParams = new Bundle();
		// Only the file name is sent, without the directory: ".../res/abc.csv" gives "abc.csv".
		aParams.putString("Filename1", mResFile.substring(mResFile.lastIndexOf('/')+1));
		aParams.putInt("Count", 1);
		aParams.putInt("Automatic", mResChunk);
		aIntent.putExtras(aParams);
		startActivityForResult(aIntent, Utility.Mod.Upload.ordinal());
	}

	/**
	 * In review mode an NFC export may start first; the screen then closes later from
	 * onActivityResult.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionClose(View aView) {
		log(3, "OK button pressed");
		if (mReview && writePending()) return;
		setRes(RESULT_OK);
		doClose();
	}

	/**
	 * Clears a stored value and closes with result 3.
	 */
	private void doLogout() {
		Dator.setData(1025, "");
		setRes(3);
		doClose();
	}
	
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void actionLogout(View aView) {
		log(3, "Logout button pressed");
		doLogout();
	}

	/**
	 * Passed by name to the error message box; approving lets doClose finish with result 1 without
	 * a saved record.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void hndAcceptErr() {
		log(6, "Leaving results unsaved!");
		mApproved = true;
		setRes(1);
		setState(State.ERROR);
		doClose();
	}

	/**
	 * Decides how to leave: an unapproved ERROR asks for approval first, and UPLOADING may start
	 * or offer an upload; every other case finishes at once.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"}) public void doClose() {
        log(2, "Closing Recorder in state %s", mState);
		if (mState == State.ERROR && !mApproved) {
			Utility.showMsgBox(this, resolveString("recorder_failed"), "hndAcceptErr");
			return;
		}
		if (mState == State.UPLOADING) {
			log(3, "Result upload chunk size: %d", mResChunk);
			// With chunk 1 every result is uploaded at once; with chunk 5 the user is asked after
			// the 5th, 10th and so on saved result, and at other counts the screen just finishes.
			if (mResChunk != 0) {
				if (mResChunk == 1) {
					doUpload();
					return;
				}
				if (mResCnt % mResChunk == 0) {
					Utility.showYesNo(this, getString(R.string.recorder_approve_upload_title), getString(R.string.recorder_approve_upload),
							"doUpload", "hndExit", null);
					return;
				}
			}
		}
		finish("completing the task");
	}

    /**
     * For timed sectors with NFC export enabled, on a device that is not a backup, sends the
     * record to the NFC handler and moves to EXPORTING, returning true; otherwise returns false.
     */
    private boolean writePending() {
        if (isTimed() && Dator.getInt(1408) != 0 && !isBackupDevice()) {
            Intent aIntent = new Intent(getBaseContext(), NfcHandler.class);
            Bundle aParams = new Bundle();
            aParams.putString("Orientation", Utility.isLandscape(this) ? "Landscape" : "Portrait");
            aParams.putInt("SectIdx", mSectIdx);
            aParams.putString("CompName", mCurr.mCompetitor);
            aParams.putString("CompChip", mCurr.mCompChip);
            aParams.putInt("CompIdx", mCurr.mCompIdx);
            aParams.putInt("Count", mCurr.mCount);
            aParams.putIntArray("Time", new int[] { mCurr.mTotalTime, mCurr.mAltTime } );
            aParams.putIntArray("Times", mCurr.maTimes);
            aParams.putCharArray("Answers", mCurr.maAnswers);
            aParams.putInt("Action", 4);
            aIntent.putExtras(aParams);
            startActivityForResult(aIntent, Utility.Mod.NfcHandler.ordinal());
            setState(State.EXPORTING);
            return true;
        }
        return false;
    }

	//----------------------------------------------------------
	//
	//			Handlers
	//

	@Override public void onActivityResult(int req, int res, Intent data) {
		// An upload returning 1 just finishes; other results finish with result 2. After NFC
		// export a review goes back and a new record moves to UPLOADING for doClose.
		super.onActivityResult(req, res, data);
		log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(req), res, data);
		if (req == Utility.Mod.Upload.ordinal()) {
			if (res == 1) {
				finish("return from", Utility.Mod.Name(req));
			} else {
				setRes(2);
				finish("return from", Utility.Mod.Name(req));
			}
		} else if (req == Utility.Mod.NfcHandler.ordinal()) {
            if (mReview) {
                if (handleBack("BACK")) {
                    executeBack();
                }
            } else {
                setState(State.UPLOADING);
            }
        }
	}
	
	/**
	 * Back during an untouched edit only closes the editor. Otherwise leaving is allowed in review
	 * mode or while the record is unchanged, and refused with a toast after unsaved changes.
	 */
	@Override protected boolean handleBack(String aSource) {
		log(3, "%s button pressed, state=%s, touched=%s", aSource, mState, mTouched);
		if (mState == State.EDITING && !mTouched) {
			doCloseEdit();
			return false;
		}
		if ((mReview || !mChanged)) {
			return true;
		}
		Utility.showToast(this, R.string.err_no_way_back, 0);
		return false;
	}

    /**
     * Saves the state ordinal, report, review and touched flags and the working record; the
     * received record is not saved here.
     */
    @Override public void onSaveInstanceState(Bundle aState) {
        super.onSaveInstanceState(aState);
        log(2, "Saving instance, state=%s", mState);
        aState.putInt("State", mState.ordinal());
        aState.putString("Report", mReport);
        aState.putBoolean("Review", mReview);
        aState.putBoolean("Touched", mTouched);
        mCurr.saveInstanceState(aState); 
    }

    /**
     * Restores the values saved above and redraws mCurr; the restored state then shapes the layout
     * in the following onResume.
     */
    @Override public void onRestoreInstanceState(Bundle aState) {
        super.onRestoreInstanceState(aState);
        mState = State.values()[aState.getInt("State", 0)];
        log(2, "Restoring instance, state=%s", mState);
        mReport = aState.getString("Report");
        mReview = aState.getBoolean("Review");
        mTouched = aState.getBoolean("Touched");
        mCurr.restoreInstanceState(aState);
        doFillData();
    }

    /**
     * A running replay is released before the activity goes away.
     */
    @Override protected void onDestroy() {
        if (mMediaPlayer != null) {
            stopPlaying();
        }
        super.onDestroy();
    }

    /**
     * Each replay starts a new player, releasing the previous one. Any failure shows a toast
     * naming the file and releases the player, so mMediaPlayer is null again.
     */
    private void startPlaying() {
        if (mMediaPlayer != null) {
            stopPlaying();
        }
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mRecFile);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception ee) {
            Utility.showToast(this, R.string.err_replay_error, mRecFile, 0);
            log(6, "Media playing error!\n%s", ee);
            ee.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Callers must check that mMediaPlayer is not null first; afterwards it is null.
     */
    private void stopPlaying() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }
}
