/*
 * Runs one timed station session: it shows a competitor up to six lettered answer buttons (plus a
 * zero button and an extra button for the marshal), records one answer letter and its delay per
 * task, and then hands the results to the Recorder activity. onCreate reads station, race and
 * competitor settings from Dator and the intent and builds the layout. It then either calls
 * doStart at once (no time limit) or waits for actionStart. doStart arms the warning and time-over
 * handlers, and each actionAnswer advances mTask until the last task, Stop or time-over reaches
 * doRecord. In map mode each task also gets a pre-rendered map image and description image,
 * switched by view IDs derived from the task number. When online, progress is uploaded in the
 * background through SubmitAnswer.
 */
package cz.yq.ant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

public class Marshal extends AntActivity {

	private static final String NAME = Marshal.class.getSimpleName();
	/**
	 * Counts activity creations across instances; the incremented value is passed to startCreation
	 * on every onCreate.
	 */
	private static int smCounter = 0;

	private String mCompetitor;
	private String mCompID;
	private String mCompChip;
	private String mCompNum;
	private int mCompIdx;
	private int mClass;
	private int mNum;
	private float mDensity;
	private int mWidth;
	private int mHeight;
	/**
	 * Audio output path; stays null unless recording is enabled and permitted, and it is passed to
	 * the Recorder activity as is.
	 */
	private String mRecFile = null;
	/**
	 * Set once doRecord has launched the Recorder; the timer callbacks and doRecord itself check
	 * it so the results are dispatched at most once.
	 */
	private boolean mStopped;
	/**
	 * True only when this is not the marshal and the maps link has a positive link type; it
	 * enables the map and description images, the north arrow and the map layout.
	 */
	private boolean mMaps;
	private boolean mPortrait;
	private boolean mVertical;
	private String mMapsURL;
	private String mMapsDir;
	private String mMapInfo;
	/**
	 * Rotation in degrees applied to maps and the arrow, stored as 360 minus the configured value;
	 * a configured 30 becomes 330.
	 */
	private int mAngle;
	private boolean mCircular;
	private int mZoom;
	private int mFlags;
	/**
	 * Current 1-based task: 0 before start, 1..mTasks while answering, and mTasks + 1 once all
	 * tasks are answered or time ran out.
	 */
	private int mTask;
	private int mTasks;
	/**
	 * Answer letters indexed by task number 1..MAX_TASKS; index 0 is unused, '*' marks an undone
	 * answer and 'X' a task lost to the time limit.
	 */
	private char[] maAnswers;
	/**
	 * Per-task delays in milliseconds, indexed like maAnswers; index 0 holds the total time.
	 */
	private int[] maTimes;
	private long mStartTime;
	private long mEndTime;
	/**
	 * Time of the previous accepted answer (or of the start), used to measure the delay of the
	 * next answer.
	 */
	private long mLastTime;
	private boolean mZero;
	/**
	 * Time limit in seconds; 0 means untimed, with no Do Not Disturb, no timers, no recording and
	 * Back may undo answers.
	 */
	private int mLimit;
	private int mWarn;
	private boolean mWarned;
	private Runnable mRunWarn;
	private Runnable mRunStop;
	private Handler mHndWarn;
	private Handler mHndStop;
	private String mTextWarn;
	private String mTextStop;
	private boolean mComplete;
	private int mSectIdx;
	private int mButtonSize;
	private int mArrowSize;
	private boolean mOnline;
	private boolean mPrelim;
	private String mURL;
	private String mPassword;
	private String mUsername;
	private String mRaceID;
	private String mRaceName;
	private String mRaceDate;
	private String mInstrLan;
	private String mWorkdir;

	private Container mNotificationPolicy = null;
	private Container mInterruptionFilter = null;
	private Container mRingerMode = null;
	private MediaRecorder mMediaRecorder = null;

	private ViewGroup[] mFrames;
	private ViewGroup mDscLay;
	private ViewGroup mMapLay;
	private LinearLayout mScreen;
	private Button[] mButtons;
	private Chronometer mChronometer;
	private TextView mWarnView;
	private ImageView mArrowView;

	/**
	 * Spoken names used to list the available flags in the hint text; entry i-1 names button i.
	 */
	private final String[] mButNames = new String[] { "Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot" };

	/**
	 * Size of mButtons and mFrames: slot 0 is the zero button, 1 to 6 are the lettered buttons and
	 * 7 is the extra button.
	 */
	private final static int BUTTONS = 8;

	/**
	 * Base for generated view IDs; answer labels, maps and descriptions use bases 4096 apart, so a
	 * task's three views never clash while task numbers stay below 4096.
	 */
	private static final int ID_BASE = 8454144;
	private static final int ID_BASE_ANS = ID_BASE;
	private static final int ID_BASE_MAP = ID_BASE + 4096;
	private static final int ID_BASE_DSC = ID_BASE + 8192;

	/**
	 * Seconds added to the time limit for the screen-off timeout; a 120 s limit keeps the screen
	 * on for 150000 ms.
	 */
	private static final int SCREEN_OFF_ADD = 30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// startCreation decides whether creation proceeds; if it refuses, none of the state below
		// is initialised.
		if (!startCreation(NAME, ++smCounter))
			return;

		setAppLocale();
		setResources(R.layout.activity_marshal, R.menu.menu_help);
        final int density = Utility.getDeviceDensity(this);

		mMapsURL = Dator.getStr(1256);
		// Map mode needs a non-marshal device and a usable maps link; in map mode orientation
		// comes from a stored flag and buttons never stack vertically.
		mMaps = ! isMarshal() && Linker.getLinkType(mMapsURL) > 0;
		if (mMaps) {
			mPortrait = Dator.getFlag(34);
			mVertical = false;
		} else
			mPortrait = mVertical = ! Utility.isLandscape_ver2(this);
		setRequestedOrientation(mPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setRes(RESULT_CANCELED);

		mScreen = (LinearLayout) findViewById(R.id.content);
		mRaceID = Dator.getStr(1423);
		mRaceName = Dator.getStr(1430);
		mRaceDate = Dator.getStr(1415);
		mOnline = ! isBackupDevice() && Dator.getFlag(1503);
		mPrelim = Dator.getFlag(1537);
		mURL = Dator.getStr(1556);
		mPassword = Dator.getStr(1535);
		mUsername = Dator.getStr(1557);

		setRes(RESULT_OK);
		mSectIdx = mIntentParams.getInt("SectIdx");
		mCompetitor = mIntentParams.getString("CompName");
		mCompChip = mIntentParams.getString("CompChip");
		mCompNum = mIntentParams.getString("CompNum", "");
		mCompIdx = mIntentParams.getInt("CompIdx");
		mInstrLan = mIntentParams.getString("Language", "");
		if (mInstrLan.isEmpty())
			mInstrLan = mEveLan;
		// An unregistered starter keeps the number given in the intent and has an empty competitor
		// ID; a registered one takes both from Dator by index.
		if (mCompIdx == -1) {
			// non-registered starting competitor
			mCompID = "";
		} else {
			mCompNum = Dator.getStr(331, mCompIdx);
			mCompID = Dator.getStr(323, mCompIdx);
		}
		mNum = Dator.getInt(1831, mSectIdx);
		mZero = Dator.getFlag(1860, mSectIdx);
		mFlags = Dator.getInt(1820, mSectIdx);
		mTasks = Dator.getInt(1850, mSectIdx);
		mTask = 0;
		mWarned = false;
		mStopped = false;
		// One extra slot so tasks can be indexed from 1 and slot 0 can hold the total time.
		maAnswers = new char[Dator.MAX_TASKS + 1];
		maTimes = new int[Dator.MAX_TASKS + 1];
		mLimit = Dator.getInt(1826, mSectIdx);
		mWarn = Dator.getInt(1859, mSectIdx);
		// Default warning lead time when none is set: 20 s for limits over a minute, otherwise 10
		// s, so a 90 s limit warns at 70 s.
		if (mWarn == 0)
			mWarn = mLimit > 60 ? 20 : 10;
		mClass = Dator.getInt(1810, mSectIdx);
		mMapInfo = "";
		mWorkdir = Dator.getStr(48);

		// Same condition as startRecording, so a file name exists whenever a recording can start;
		// the name is built from race date, race ID, class, station number and start number.
		if (Dator.getFlag(1439) && Permissions.getRecordingStatus(this) == 1)
			mRecFile = String.format("%s/rec/rec.%s.%s.%s.%d.%s.mpg", mWorkdir, Dator.getStr(1415),
					Dator.getStr(1423), Dator.getStr(223, mClass), mNum, mCompNum);
		log(Log.INFO, "Creating Activity for %s (idx=%d,chip=%s,num=%s) at station #%d", mCompetitor, mCompIdx,
				mCompChip, mCompNum, mSectIdx);
		setTitle(String.format("%s#%d: %s", Dator.getInt(214) == 0 ? ""
				: (Dator.getStr(230, mClass) + " "), mNum, mCompetitor));
		LinearLayout.LayoutParams laPar;
		// Portrait puts the core area and a vertical button column side by side at a 2:1 weight,
		// with answers split over two rows; landscape places buttons in a row, each with equal
		// weight.
		if (mVertical) {
			// Screen layout for portrait mode
			((LinearLayout) findViewById(R.id.content)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.layoutCore).setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 2));
			findViewById(R.id.layoutButtons).setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));
			((LinearLayout) findViewById(R.id.layoutButtons)).setOrientation(LinearLayout.VERTICAL);
			laPar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
			Utility.setVisibility(this, R.id.textWarningH, View.GONE);
			mWarnView = (TextView) findViewById(R.id.textWarningV);
			Utility.setVisibility(this, R.id.textAnswersHdrH, View.GONE);
			Utility.setVisibility(this, R.id.textAnswersHdrV, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutAnswers2, View.VISIBLE);
			Utility.setText(this, R.id.textAnswersHdrV, getString(R.string.answers) + ":");
			Utility.setVisibility(this, R.id.layoutXV, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutXH, View.GONE);
		} else {
			// Screen layout for landscape mode
			laPar = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			Utility.setVisibility(this, R.id.textWarningV, View.GONE);
			mWarnView = (TextView) findViewById(R.id.textWarningH);
			Utility.setVisibility(this, R.id.textAnswersHdrV, View.GONE);
			Utility.setVisibility(this, R.id.textAnswersHdrH, View.VISIBLE);
			Utility.setText(this, R.id.textAnswersHdrH, getString(R.string.answers) + ":");
			Utility.setVisibility(this, R.id.layoutXV, View.GONE);
			Utility.setVisibility(this, R.id.layoutXH, View.VISIBLE);
		}
		Utility.setVisibility(this, R.id.textTime, View.INVISIBLE);
		Utility.setVisibility(this, R.id.layoutInfo, View.VISIBLE);
		mWarnView.setVisibility(View.INVISIBLE);

		// Index 0 is filled last because the lettered buttons are numbered from 1; the extra
		// button uses whichever variant matches the orientation.
		mButtons = new Button[BUTTONS];
		int ids = 1;
		mButtons[ids++] = (Button) findViewById(R.id.buttonA);
		mButtons[ids++] = (Button) findViewById(R.id.buttonB);
		mButtons[ids++] = (Button) findViewById(R.id.buttonC);
		mButtons[ids++] = (Button) findViewById(R.id.buttonD);
		mButtons[ids++] = (Button) findViewById(R.id.buttonE);
		mButtons[ids++] = (Button) findViewById(R.id.buttonF);
		mButtons[ids++] = (Button) findViewById(mVertical ? R.id.buttonXV : R.id.buttonXH);
		mButtons[0] = (Button) findViewById(R.id.buttonZ);
		final Resources resources = getResources();
		float tSize = resources.getDimension(mVertical ? R.dimen.marshal_button_port_text_size
				: R.dimen.marshal_button_land_text_size);
		mFrames = new ViewGroup[BUTTONS];
		for (int i = 0; i < BUTTONS; i++) {
			// The tag holds the button's slot so actionAnswer can find the matching frame to
			// flash.
			mButtons[i].setTag(Integer.valueOf(i));
			mButtons[i].setVisibility(View.INVISIBLE);
			// Click sounds are kept only for untimed sessions.
			mButtons[i].setSoundEffectsEnabled(mLimit == 0);
			mFrames[i] = (ViewGroup) mButtons[i].getParent();
			// Only frames 0 to 6 get the shared weighted layout; the extra button's frame keeps
			// its layout from the resource.
			if (i <= 6)
				mFrames[i].setLayoutParams(laPar);
			mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);
		}
		if (isMarshal())
			mFrames[7].setVisibility(View.VISIBLE);

		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mChronometer.setVisibility(View.GONE);
		mRunWarn = new Runnable() {
			public void run() {
				doTimeWarn();
			}
		};
		mHndWarn = new Handler();
		mRunStop = new Runnable() {
			public void run() {
				doTimeOver();
			}
		};
		mHndStop = new Handler();
		Utility.setVisibility(this, R.id.buttonStop, View.INVISIBLE);

		// Creating answers TextViews
		ViewGroup ansLay = (ViewGroup) findViewById(R.id.layoutAnswers1);
		// Labels exist for every possible task: unused ones are blank and italic, those beyond 10
		// start hidden, and in portrait labels 6 onward go to the second row.
		for (int i = 1; i <= Dator.MAX_TASKS; i++) {
			final TextView t = new TextView(this);
			t.setId(ID_BASE_ANS + i);
			t.setGravity(Gravity.CENTER);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.marshal_answers_size));
			t.setText(i <= mTasks ? Integer.toString(i) + ":* " : "");
			t.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			t.setSingleLine();
			if (i > mTasks)
				t.setTypeface(null, Typeface.ITALIC);
			if (i > 10)
				t.setVisibility(View.GONE);
			ansLay.addView(t);
			// In portrait mode the rest of answers goes to the second row
			if (i == 5 && mVertical)
				ansLay = (ViewGroup) findViewById(R.id.layoutAnswers2);
		}

		if (mMaps) {
			// A map presentation with no competitor runs untimed.
			if (mCompetitor.isEmpty())
				mLimit = 0;
			mMapsDir = Maps.getStatDir(Maps.getRaceDir(mMapsURL, mRaceID), mSectIdx);
			mMapLay = (ViewGroup) findViewById(R.id.layoutMaps);
			mDscLay = (ViewGroup) findViewById(R.id.layoutDescr);
			mArrowView = (ImageView) findViewById(R.id.imageArrow);
			mZoom = Dator.getInt(1261, mSectIdx);
			if (mZoom == 0)
				mZoom = 100;
			mComplete = Dator.getFlag(1211, mSectIdx);
			// Complete maps are shown unrotated, without arrow or footer; otherwise the arrow size
			// also shrinks the map area in doLoadMap.
			if (mComplete) {
				mAngle = 0;
				mCircular = false;
				mArrowSize = 0;
				Utility.setVisibility(this, R.id.layoutFooter, View.GONE);
			} else {
				mAngle = 360 - Dator.getInt(1202, mSectIdx);
				mCircular = Dator.getFlag(1209, mSectIdx);
				mArrowSize = (int) resources.getDimension(R.dimen.north_arrow_size);
			}
			mButtonSize = (int) resources.getDimension(R.dimen.marshal_button_height);

			// Loading Android density and dimensions
			mDensity = Utility.getDeviceDensity(this) / 160f;
			// Usable width is the window minus both horizontal margins, rounded up by adding 0.99
			// before truncation.
			mWidth = Utility.getWindowWidthPix(this) - (int) (resources.getDimension(R.dimen.activity_horizontal_margin) * 2 + 0.99);
			int vsp = (int) (resources.getDimension(R.dimen.activity_vertical_margin) * 2 + 0.99);
			int winHeight = Utility.getWindowHeightPix(this);
			int insets = 0;
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0)
				insets = resources.getDimensionPixelSize(resourceId);
			else
				insets = (int) ((density * 25f) / 160f);
			log(Log.DEBUG, "Title bar height=%d, margin=%f", insets,
					(double) resources.getDimension(R.dimen.activity_vertical_margin));
			// The measured status bar height is only logged; the height calculation uses a fixed
			// 100 dp worth of pixels, such as 200 px at 320 dpi.
			insets = (int) ((density * 100f) / 160f);
			log(Log.DEBUG, "Changing title bar height for calculation to %d", insets);
			mHeight = winHeight - vsp - insets;
			log(Log.DEBUG, "Usable window size=%dx%d", mWidth, mHeight);

			laPar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			laPar.gravity = Gravity.CENTER;
			String errmsg = "";
			// Each task gets a hidden map view and, unless maps are complete, a hidden description
			// view; load errors are collected and shown together once all have been tried.
			for (int i = 1; i <= mTasks; i++) {
				final ImageView im = new ImageView(this);
				im.setId(ID_BASE_MAP + i);
				im.setLayoutParams(laPar);
				im.setVisibility(View.GONE);
				im.setScaleType(ScaleType.CENTER);
				errmsg += doLoadMap(im, i);
				mMapLay.addView(im);
				if (! mComplete) {
					final ImageView de = new ImageView(this);
					de.setId(ID_BASE_DSC + i);
					de.setLayoutParams(laPar);
					de.setVisibility(View.GONE);
					de.setScaleType(ScaleType.CENTER);
					errmsg += doLoadDescr(de, i);
					mDscLay.addView(de);
				}
			}
			if (! errmsg.isEmpty())
				Utility.showMsgBox(this, errmsg, null);
			final LinearLayout.LayoutParams butPar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					mButtonSize);
			findViewById(R.id.layoutButtons).setLayoutParams(butPar);

			mWarnView = (TextView) findViewById(R.id.textWarningM);
			// Scale and contour interval, when set, are appended to the title text after the task
			// number.
			if (! Dator.getStr(1240).isEmpty())
				mMapInfo += ", " + Utility.getLocalizedString(this, R.string.scale, mInstrLan) + "="
						+ Dator.getStr(1240);
			if (! Dator.getStr(1219).isEmpty())
				mMapInfo += ", " + Utility.getLocalizedString(this, R.string.equidist, mInstrLan) + "="
						+ Dator.getStr(1219);
		}

		// Creating help dialog box
		createHelp(HelpDialog.Topic.MARSHAL);

		log(Log.INFO, "Created Activity for %s(%d) at sector #%d", mCompetitor, mCompIdx, mSectIdx);

		// Switching into Do Not Disturb mode
		if (mLimit > 0) {
			if (Permissions.isNeeded() && ! Permissions.isDefined(this)) {
				// Error exit
				setRes(RESULT_CANCELED);
				finish("insufficient rights");
			} else {
				// The saved ringer, policy and filter values are restored in onDestroy under the
				// same flag, and doRecord also restores the policy and filter.
				if (! Dator.getFlag(1429)) {
					mRingerMode = Utility.muteRingerMode(this);
					increaseScreenOffTimeout(1000 * (mLimit + SCREEN_OFF_ADD));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Utility.hasPolicySettingAccess(this)) {
						mNotificationPolicy = Utility.resetNotificationPolicy(this, new Container(0, 0, 0));
						mInterruptionFilter = Utility.clearInterruptionFilter(this);
					}
				}
				if (mOnline)
					new SubmitAnswer().execute("-1", "", "");
			}
		} else
			// No time limit, starting immediately
			doStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so the texts follow the current instruction language.
		doManageControls();
	}

	@Override
	protected void onDestroy() {
		if (! Dator.getFlag(1429)) {
			Utility.resetRingerMode(this, mRingerMode);
			resetScreenOffTimeout();
			if (mNotificationPolicy != null)
				Utility.resetNotificationPolicy(this, mNotificationPolicy);
			if (mInterruptionFilter != null)
				Utility.resetInterruptionFilter(this, mInterruptionFilter);
		}
		super.onDestroy();
	}

	/**
	 * Builds the localized pre-start hints and the button texts in mInstrLan. The five hint lines
	 * are ordered by their sort positions read from Dator; manual mode adds the flag list and the
	 * Start button.
	 */
	private void doManageControls() {
		boolean manual = isMarshal() && Dator.getFlag(943);

		Dator.doSortInstructions();
		int siMap = Dator.getInt(944);
		int siChip = Dator.getInt(906);
		// A sort position of 0 drops a hint: the arrow hint goes in map mode and the speaking hint
		// on non-marshal devices.
		int siArr = mMaps ? 0 : Dator.getInt(927);
		int siSou = isMarshal() ? Dator.getInt(945) : 0;
		int siMark = Dator.getInt(950);
		int[] si = { siMap, siChip, siArr, siSou, siMark };
		String mapEn = Utility.getLocalizedString(this, R.string.marshal_hint_sit, mInstrLan);
		String chipEn = Utility.getLocalizedString(this, R.string.marshal_hint_card, mInstrLan);
		String maps = Utility.getLocalizedString(this, R.string.marshal_hint_maps, mInstrLan);
		String sound = Utility.getLocalizedString(this, R.string.marshal_hint_speak, mInstrLan);
		// A stored value of 1 shows the whole limit in seconds; otherwise 150 s reads as 2 minutes
		// and 30 seconds.
		int m = (Dator.getInt(953) == 1) ? 0 : (mLimit / 60);
		int s = mLimit - m * 60;
		String minutes = (m > 0) ? " " + Utility.getQuantityString(this, R.plurals.marshal_hint_limit_min, mInstrLan, m)
				: "";
		String seconds = (s > 0) ? " " + Utility.getQuantityString(this, R.plurals.marshal_hint_limit_sec, mInstrLan, s)
				: "";
		String time = Utility.getLocalizedString(this, R.string.marshal_hint_limit, mInstrLan);
		String task = Utility.getQuantityString(this, R.plurals.marshal_hint_tasks, mInstrLan, mTasks);
		String[] st = { mapEn, chipEn, maps, sound, task + (mVertical ? "\n" : " ") + time + minutes + seconds + "." };
		StringBuilder sb = new StringBuilder(1000);
		int sc = 0;
		// Positions 1 to 5 are walked in order and each hint with that position is appended; hints
		// with other positions are never shown.
		for (int i = 1; i <= BUTTONS - 3; i++) {
			for (int j = 0; j < BUTTONS - 3; j++) {
				if (si[j] == i) {
					sb.append("\n").append(st[j]);
					sc++;
				}
			}
		}
		// On small landscape manual screens with all five hints, the leading newline becomes a
		// space to save one line.
		if (manual && ! mPortrait && Utility.getSmallestWidthInch(this) < 4 && sc == 5)
			sb.setCharAt(0, ' ');
		String hintIntro = Utility.getLocalizedString(this, R.string.marshal_hint_intro, mInstrLan);
		Utility.setText(this, R.id.textHint1, hintIntro + sb.toString());
		Utility.setVisibility(this, R.id.textHintMaps, Dator.isInstrMaps() ? View.GONE : View.VISIBLE);

		sb.setLength(0);
		sb.append(Utility.getQuantityString(this, R.plurals.marshal_hint_flags, mInstrLan, mFlags));
		// Lists the flags by name, so mFlags 3 gives "Alpha, Bravo, Charlie".
		sb.append("\n").append(mButNames[0]);
		for (int i = 2; i <= mFlags; i++)
			sb.append(", ").append(mButNames[i - 1]);
		sb.append(".\n").append(Utility.getLocalizedString(this, R.string.marshal_hint_start, mInstrLan)).append("\n\n");
		Utility.setText(this, R.id.textHint2, sb.toString());

		Utility.setVisibility(this, R.id.textHint2, manual ? View.VISIBLE : View.GONE);
		mTextWarn = Utility.getQuantityString(this, R.plurals.warn_time_warn, mInstrLan, mWarn);
		mTextStop = Utility.getLocalizedString(this, R.string.warn_time_over, mInstrLan);
		Utility.setText(this, R.id.buttonStart, Utility.getLocalizedString(this, R.string.marshal_start, mInstrLan));
		Utility.setVisibility(this, R.id.buttonStart, manual ? View.VISIBLE : View.INVISIBLE);

		// Restores the app locale after the texts above were fetched in the instruction language.
		setAppLocale();
		Utility.setVisibility(this, R.id.rulerHint, manual ? View.VISIBLE : View.GONE);
		Utility.setVisibility(this, R.id.buttonShow, manual ? View.INVISIBLE : View.VISIBLE);
		doManageLanButtons(true, mInstrLan);
	}

	// Showing task number after start and after successful answer
	private void doShowTaskNo() {
		// On the marshal device the task number and title are left unchanged.
		if (isMarshal())
			return;
		// Preparing task number for spectators
		String ts = (mTask > mTasks) ? "" : String.format("%d/%d", mTask, mTasks);
		// Checking for warning colors
		Utility.setText(this, R.id.textTaskNo, mWarned ? Utility.Col.RW : Utility.Col.BW, ts);
		// A task past mTasks gives an empty counter and a title naming the competitor; otherwise
		// the title shows the task, map info and, once warned, the warning text.
		Utility.setText(this, R.id.textWarningH, Utility.Col.BW, ts);
		if (mTask > mTasks)
			setTitle(String.format("%s: %s", Utility.getLocalizedString(this, R.string.competitor, mInstrLan), mCompetitor));
		else {
			final String title = Utility.getLocalizedString(this, R.string.task, mInstrLan) + " " + ts;
			if (! mWarned)
				setTitle(title + mMapInfo);
			else
				setTitle(title + mMapInfo + ", " + mTextWarn);
		}
	}

	// Sending the online result
	private void sendAnswer() {
		// Uploads all answers and times so far as comma lists for tasks 1..mTask; substring(1)
		// drops the leading comma, so mTask must be at least 1.
		String an = "";
		String tt = "";
		for (int i = 1; i <= mTask; i++) {
			an += "," + Character.toString(maAnswers[i]);
			tt += String.format(",%d", maTimes[i]);
		}
		new SubmitAnswer().execute(String.format("%d", mTask), an.substring(1), tt.substring(1));
	}

	// Starting the tasks and the timer
	private void doStart() {
		// Switches from hints to the answer view, sets mTask to 1, shows the first map, shows
		// buttons 1..mFlags (and 0 when mZero), and starts the timers when a limit is set.
		log(Log.VERBOSE, "Timer started");
		Utility.setVisibility(this, R.id.layoutInfo, View.GONE);
		Utility.setVisibility(this, R.id.layoutButtons, View.VISIBLE);
		Utility.setVisibility(this, R.id.layoutCore, isMarshal() ? View.VISIBLE : View.GONE);
		Utility.setVisibility(this, R.id.buttonStop, View.INVISIBLE);
		mTask = 1;
		doShowTaskNo();
		if (! isMarshal())
			Utility.setVisibility(this, R.id.layoutCompetitor, View.VISIBLE);
		if (mMaps) {
			Utility.setVisibility(this, ID_BASE_MAP + mTask, View.VISIBLE);
			if (! mComplete)
				Utility.setVisibility(this, ID_BASE_DSC + mTask, View.VISIBLE);
			doShowArrow();
			if (! Utility.isWide(this) && mPortrait)
				Utility.setVisibility(this, R.id.textTaskNo, View.GONE);
		}
		// Total time starts at 0 and is set on the last answer or at time-over.
		maTimes[0] = 0;
		for (int i = (mZero ? 0 : 1); i <= mFlags; i++)
			mButtons[i].setVisibility(View.VISIBLE);
		if (mLimit != 0 && isMarshal())
			mButtons[BUTTONS - 1].setVisibility(View.VISIBLE);
		// The answer clock uses wall time, while the chronometer uses elapsed realtime.
		mLastTime = mStartTime = System.currentTimeMillis();
		if (mOnline)
			new SubmitAnswer().execute("0", "", "");

		if (mLimit == 0)
			return;

		showUpAction(false);
		showHelpAction(false);
		// With a 90 s limit and 20 s warning, the warning runs after 70000 ms and time-over after
		// 90000 ms.
		mHndWarn.postDelayed(mRunWarn, 1000 * (mLimit - mWarn));
		mHndStop.postDelayed(mRunStop, 1000 * (mLimit));
		mChronometer.setVisibility(isMarshal() ? View.VISIBLE : View.INVISIBLE);
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();

		// Making the recording
		startRecording();
	}

	// Answer button clicked
	public void actionAnswer(View v) {
		// Records the pressed button's first letter as the answer to mTask, flashes its frame,
		// updates the labels and advances to the next task or, for competitors on the last task,
		// to doRecord.
		final Button b = (Button) v;
		if (mTask > Dator.MAX_TASKS)
			return;
		mEndTime = System.currentTimeMillis();
		maTimes[mTask] = (int) (mEndTime - mLastTime);
		// Ignoring too fast double clicks
		final char answer = b.getText().charAt(0);
		// Presses within 300 ms of the previous accepted answer or start are dropped without
		// changing mLastTime, so the next delay still counts from that earlier time.
		if (maTimes[mTask] < 300) {
			log(Log.INFO, "Ignored answer #%d (%c) coming after %d msec", mTask, answer, maTimes[mTask]);
			return;
		} else
			log(Log.INFO, "Accepted answer #%d (%c) coming after %d msec", mTask, answer, maTimes[mTask]);
		maAnswers[mTask] = answer;

		// Uploading the result so far when online
		if (mOnline)
			sendAnswer();

		// Coloring the frame
		mFrames[(int) b.getTag()].setBackgroundColor((mMaps && mWarned) ? Color.WHITE : Color.RED);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				for (int i = 0; i < BUTTONS; i++)
					mFrames[i].setBackgroundColor(Color.TRANSPARENT);
			}
		}, 300);

		mLastTime = mEndTime;
		// On the last task the total is measured from the start: 12345 ms appears as "12.3 s ".
		if (mTask == mTasks) {
			// This was the last station task
			maTimes[0] = (int) (mEndTime - mStartTime);
			Utility.setVisibility(this, R.id.buttonStop, View.VISIBLE);
			Utility.setVisibility(this, R.id.textTime, View.VISIBLE);
			Utility.setText(this, R.id.textTime, Utility.Col.BG, String.format("%.1f s ", ((double) maTimes[0]) / 1000));
			// When uploads are prelim but not online, the full result is sent only here.
			if (mPrelim && ! mOnline)
				// Perform postponed prelim upload
				sendAnswer();
			// For competitors, stop
			if (! isMarshal()) {
				// Advancing past mTasks first lets doRecord's decrement leave the count at mTasks.
				mTask++;
				doRecord("Number of tasks reached");
				return;
			}
		}
		// Past ten answers the label row scrolls: an earlier label is hidden and the current
		// task's label revealed.
		if (mTask > 10) {
			Utility.setVisibility(this, ID_BASE_ANS + mTask - 10 / (mVertical ? 2 : 1), View.GONE);
			if (mTask <= Dator.MAX_TASKS)
				Utility.setVisibility(this, ID_BASE_ANS + mTask, View.VISIBLE);
		}
		Utility.setText(this, ID_BASE_ANS + mTask, Utility.Col.BG, String.format("%d:%c ", mTask, maAnswers[mTask]));
		// The marshal continues past the last task, so mTask can exceed mTasks while the Stop
		// button is visible.
		mTask++;
		doShowTaskNo();
		// Showing next map
		if (mMaps) {
			Utility.setVisibility(this, ID_BASE_MAP + mTask - 1, View.GONE);
			Utility.setVisibility(this, ID_BASE_MAP + mTask, View.VISIBLE);
			if (! mComplete) {
				Utility.setVisibility(this, ID_BASE_DSC + mTask - 1, View.GONE);
				Utility.setVisibility(this, ID_BASE_DSC + mTask, View.VISIBLE);
			}
		}
	}

	// Back (with the same behavior as Back system button)
	@Override
	protected boolean handleBack(String name) {
		// Once started, timed sessions refuse Back with a toast; untimed ones undo one task. true
		// is returned before start or when doBack reaches task 0.
		log(Log.DEBUG, "%s key pressed, task=%d, limit=%d", name, mTask, mLimit);
		if (mTask > 0) {
			if (mLimit > 0) {
				Utility.showToast(this, R.string.err_no_way_back, Toast.LENGTH_SHORT);
				return false;
			} else if (doBack())
				return false;
		}
		return true;
	}

	// Going back by one task
	private boolean doBack() {
		// Steps to the previous task and marks its answer '*' again; reaching 0 reports that
		// nothing could be undone and leaves mTask at 0.
		mTask--;
		if (mTask == 0)
			// Can't go back from the first task
			return false;
		maAnswers[mTask] = '*';
		Utility.setVisibility(this, R.id.buttonStop, View.INVISIBLE);
		// Reverses the label scrolling done in actionAnswer for the same task number.
		if (mTask > 10) {
			Utility.setVisibility(this, ID_BASE_ANS + mTask - 10 / (mVertical ? 2 : 1), View.VISIBLE);
			if (mTask <= Dator.MAX_TASKS)
				Utility.setVisibility(this, ID_BASE_ANS + mTask, View.GONE);
		}
		Utility.setText(this, ID_BASE_ANS + mTask, Utility.Col.BW, String.format("%d:* ", mTask));

		doShowTaskNo();
		if (mMaps) {
			Utility.setVisibility(this, ID_BASE_MAP + mTask + 1, View.GONE);
			Utility.setVisibility(this, ID_BASE_MAP + mTask, View.VISIBLE);
			if (! mComplete) {
				Utility.setVisibility(this, ID_BASE_DSC + mTask + 1, View.GONE);
				Utility.setVisibility(this, ID_BASE_DSC + mTask, View.VISIBLE);
			}
		}
		return true;
	}

	/**
	 * Marks the session as warned, turns map backgrounds red or shows the warning text, and plays
	 * a 200 ms tone; the generator is released once the tone has ended.
	 */
	private void doTimeWarn() {
		log(Log.VERBOSE, "Time warning");
		if (mStopped)
			// Already stopped
			return;
		mWarned = true;
		doShowTaskNo();
		if (mMaps) {
			mMapLay.setBackgroundColor(Color.RED);
			mScreen.setBackgroundColor(Color.RED);
		} else {
			mWarnView.setText(mTextWarn);
			mWarnView.setVisibility(View.VISIBLE);
		}
		final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		toneG.startTone(97, 200);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				toneG.release();
			}
		}, 200);
	}

	/**
	 * Shows the time-over text, plays a 400 ms tone, and fills every unanswered task with 'X' and
	 * time 0.
	 */
	private void doTimeOver() {
		log(Log.VERBOSE, "Time over");
		if (mStopped)
			// Already stopped
			return;
		if (mMaps)
			setTitle(mTextStop);
		else
			mWarnView.setText(mTextStop);
		final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		toneG.startTone(92, 400);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				toneG.release();
			}
		}, 400);
		// Time stopping active answer
		if (mTask <= mTasks)
			maTimes[0] = mLimit * 1000;
		// Leaves mTask at mTasks + 1, so doRecord's decrement sends a count of mTasks.
		for (; mTask <= mTasks; mTask++) {
			maTimes[mTask] = 0;
			maAnswers[mTask] = 'X';
		}
		Utility.setVisibility(this, R.id.buttonStop, View.VISIBLE);

		// Dispatching the Recorder
		if (! isMarshal())
			doRecord("Time limit fired");
	}

	public void actionShow(View v) {
		v.setVisibility(View.INVISIBLE);
		Utility.setVisibility(this, R.id.buttonStart, View.VISIBLE);
		// Screens taller than 2.5 inches keep the first hint and add the ruler; shorter ones hide
		// the first hint to make room.
		if (Utility.getWindowHeightInch(this) > 2.5)
			Utility.setVisibility(this, R.id.rulerHint, View.VISIBLE);
		else
			Utility.setVisibility(this, R.id.textHint1, View.GONE);
		Utility.setVisibility(this, R.id.textHint2, View.VISIBLE);
		doShowTaskNo();
	}

	// Start button clicked
	public void actionStart(View v) {
		v.setVisibility(View.INVISIBLE);
		Utility.setVisibility(this, R.id.buttonStop, View.INVISIBLE);
		doStart();
	}

	// Stop button clicked
	public void actionStop(View v) {
		v.setEnabled(false);
		doRecord("Stop button pressed");
	}

	public void actionLan(View v) {
		// The English button selects "en", any other selects the event language; the choice is
		// stored and all texts are rebuilt.
		mInstrLan = v.getId() == R.id.buttonLanEng ? "en" : mEveLan;
		Dator.setData(1025, mInstrLan);
		log(Log.INFO, "Resuming Marshal in language %s", mInstrLan);
		doManageControls();
	}

	// Showing rotated north arrow
	private void doShowArrow() {
		// Rotating makes the bitmap's bounding box larger than the arrow, so the centered
		// mArrowSize square is cut out and clipped to a circle.
		if (mComplete)
			return;
		// Load arrow bitmap and rotate by angle
		final Bitmap bm1 = BitmapFactory.decodeResource(getResources(), R.drawable.north_arrow_blue);
		int bw = bm1.getWidth();
		int bh = bm1.getHeight();
		log(Log.DEBUG, "Loaded arrow mArrowSize: %dx%d, target mArrowSize: %d", bw, bh, mArrowSize);
		final Matrix matrix = new Matrix();
		matrix.postRotate(mAngle);
		matrix.postScale(mArrowSize / (float) bw, mArrowSize / (float) bw); // must be square
		final Bitmap bm2 = Bitmap.createBitmap(bm1, 0, 0, bw, bh, matrix, true);
		bw = bm2.getWidth();
		bh = bm2.getHeight();
		log(Log.DEBUG, "Rotated image mArrowSize: %dx%d", bw, bh);
		// Making clipped circular image
		final Bitmap bm3 = getCircleBitmap(Bitmap.createBitmap(bm2, (bw - mArrowSize) / 2, (bh - mArrowSize) / 2,
				mArrowSize, mArrowSize), 0);
		mArrowView.setImageBitmap(bm3);
	}

	// Getting circular bitmap from (square) input one
	private Bitmap getCircleBitmap(Bitmap bm, int size) {
		// Draws a filled circle with diameter size (width when size is 0 or larger), then SRC_IN
		// keeps only the bitmap pixels inside it, leaving the corners transparent.
		int wb = bm.getWidth();
		int hb = bm.getHeight();
		log(Log.DEBUG, "Making circle bitmap %dx%d(%d)", wb, hb, size);
		if (size == 0 || size > wb)
			size = wb;
		final Bitmap output = Bitmap.createBitmap(wb, hb, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, wb, hb);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(wb / 2, hb / 2, size / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);
		return output;
	}

	// Loading task map to ImageView
	private String doLoadMap(ImageView im, int no) {
		// Loads the map for task no, scaled by density and zoom, rotated by mAngle and cropped to
		// the free area; returns an error line or an empty string.
		final int dpi = Utility.getDeviceDensity(this);
		// Loading map
		Bitmap bi = null;
		final String mapFilename;
		final File mapFile = Maps.getMapFile(mMapsDir, mNum, no, true);
		if (mapFile == null) {
			mapFilename = Maps.getMapFileName(mMapsDir, mNum, no, "png|gif");
			String errmsg = "File " + mapFilename + " does not exist!";
			log(Log.ERROR, errmsg);
			return errmsg + "\n";
		}
		mapFilename = mapFile.getAbsolutePath();
		log(Log.DEBUG, "Loading file %s", mapFilename);
		// Calculation of requested size, ratio (for Matrix) and useful side (for cut)
		int aw = mWidth;
		int ah = mHeight - mButtonSize;
		if (! mComplete) {
			aw = Math.min(aw, ah - mArrowSize);
			ah = aw;
		}
		log(Log.DEBUG, "Requested image size=%dx%d", aw, ah);
		// Scale from device dpi and zoom percent: 320 dpi at 100 gives 2.0, and 160 dpi at 25
		// gives 0.25.
		final float ratio = dpi * mZoom / (100f * 160f);
		// Factor for the larger source cut needed to fill the area after rotation: 1.0 at 0
		// degrees and about 1.414 at 45 degrees.
		final double sinus = Math.sqrt(2) * Math.sin(Math.PI * (((float) (mAngle % 90)) + 45) / 180);
		log(Log.DEBUG, "Zoom: %d, ratio=%f, sinus=%f", mZoom, ratio, sinus);

		int owb = 0;
		int ohb = 0;
		int wb;
		int hb;
		int sc;
		float ra;
		try {
			// First scan
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fs = new FileInputStream(mapFile);
			BitmapFactory.decodeStream(fs, null, options);
			Utility.closeQuietly(fs);
			owb = options.outWidth;
			ohb = options.outHeight;
			log(Log.DEBUG, "Recognized image size=%dx%d", owb, ohb);
			ra = ratio;
			sc = 1;
			// Doubles the sample size until the remaining scale exceeds 0.5, so a ratio of 0.25
			// decodes at sample 4 and is then scaled by 1.0.
			while (ra <= 0.5) {
				sc *= 2;
				ra *= 2;
			}
			log(Log.DEBUG, "Used scale=%d, ratio=%f", sc, ra);
			final BitmapFactory.Options opScaled = new BitmapFactory.Options();
			opScaled.inSampleSize = sc;
			fs = new FileInputStream(mapFile);
			bi = BitmapFactory.decodeStream(fs, null, opScaled);
			Utility.closeQuietly(fs);
			if (bi == null) {
				log(Log.ERROR, "Image file %s decoding failed (usually due to size)", mapFilename);
				String errmsg = "File " + mapFilename + " read failed (wrong size?)!";
				return errmsg + "\n";
			}
		} catch (final FileNotFoundException e) {
			log(Log.ERROR, "File %s not found!\n%s", mapFilename, e);
			e.printStackTrace();
			String errmsg = "File " + mapFilename + " does not exist!";
			return errmsg + "\n";
		}
		wb = bi.getWidth();
		hb = bi.getHeight();
		// Sampled load did not reduce the size
		if (owb == wb && sc > 1) {
			while (sc > 1) {
				sc /= 2;
				ra /= 2;
			}
			log(Log.WARN, "Scaled image load failed, reverting ratio to %f", ra);
		}
		int ma = Math.max(wb, hb);
		log(Log.DEBUG, "Loaded image size: %dx%d(%d)", wb, hb, ma);

		// Resizing
		Bitmap ri, ci;
		final Matrix matrix = new Matrix();
		matrix.postScale(ra, ra);
		matrix.postRotate(mAngle);
		// Useful size on original
		int cw = (int) (aw * sinus / ra);
		int ch = (int) (ah * sinus / ra);
		try {
			int ax = 0;
			if (cw >= wb)
				cw = wb;
			else
				ax = (wb - cw) / 2;
			int ay = 0;
			if (ch >= hb)
				ch = hb;
			else
				ay = (hb - ch) / 2;
			// Complete maps are cut from the bottom of the image instead of the middle.
			if (mComplete)
				ay = hb - ch;
			log(Log.DEBUG, "Resizing with ratio=%g and angle=%d", ra, mAngle);
			log(Log.DEBUG, "Resizing image cut=%dx%d at [%d,%d]", cw, ch, ax, ay);
			ci = Bitmap.createBitmap(bi, ax, ay, cw, ch, matrix, true);
			wb = ci.getWidth();
			hb = ci.getHeight();
			// Largest side after scaling; it caps the height for circular maps and sets the circle
			// size.
			ma = (int) (ma * ra);
			log(Log.DEBUG, "Resized image size: %dx%d(%d)", wb, hb, ma);
		} catch (final Exception e) {
			log(Log.ERROR, "File %s resize failed!\n%s", mapFilename, e);
			e.printStackTrace();
			String errmsg = "File " + mapFilename + " resize failed!";
			return errmsg + "\n";
		}
		// Cutting for fullscreen showing
		if (mCircular && ah > ma)
			ah = ma;
		int ax = 0;
		if (aw >= wb)
			aw = wb;
		else
			ax = (wb - aw) / 2;
		int ay = 0;
		if (ah >= hb)
			ah = hb;
		else
			ay = (hb - ah) / 2;

		// Cut only if at least some significant part exists
		if (ax > 5 || ay > 5) {
			try {
				if (mComplete)
					ay = hb - ch;
				log(Log.DEBUG, "Resizing image cut=%dx%d at [%d,%d]", aw, ah, ax, ay);
				ri = Bitmap.createBitmap(ci, ax, ay, aw, ah);
				wb = ri.getWidth();
				hb = ri.getHeight();
				log(Log.DEBUG, "Cropped image size: %dx%d", wb, hb);
				ci = ri;
			} catch (final Exception e) {
				log(Log.ERROR, "File %s crop failed!\n%s", mapFilename, e);
				e.printStackTrace();
				String errmsg = "File " + mapFilename + " crop failed!";
				return errmsg + "\n";
			}
		}
		bi = mCircular ? getCircleBitmap(ci, ma) : ci;
		im.setImageBitmap(bi);
		im.setScaleType(ScaleType.CENTER);
		return "";
	}

	// Loading task description to ImageView
	private String doLoadDescr(ImageView im, int no) {
		if (mComplete)
			return "";
		final String mapFilename = Maps.getDescrFilename(mMapsDir, mNum, no);
		final File mapFile = new File(mapFilename);
		if (mapFile.exists()) {
			log(Log.DEBUG, "Loading file %s", mapFilename);
			final Bitmap bi = BitmapFactory.decodeFile(mapFile.getAbsolutePath());
			if (bi == null) {
				String errmsg = "File " + mapFilename + " read failed!";
				log(Log.ERROR, errmsg);
				return errmsg + "\n";
			}
			final int wb = bi.getWidth();
			final int hb = bi.getHeight();
			log(Log.DEBUG, "Loaded image size: %dx%d", wb, hb);
			// Room for one arrow beside the description on narrow portrait screens and for two
			// otherwise, less 10 px.
			final int aw = mWidth - (Utility.isWide(this) || ! mPortrait ? 2 : 1) * mArrowSize - 10;
			final float dw = 0.75f * mArrowSize;
			float ratio = dw / hb;
			final float imw = ratio * wb;
			if (imw > aw)
				ratio = aw / (float) wb;
			log(Log.DEBUG, "Ratio=%f", ratio);
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			final Bitmap ri = Bitmap.createBitmap(bi, 0, 0, wb, hb, matrix, true);
			final int rw = ri.getWidth();
			final int rh = ri.getHeight();
			log(Log.DEBUG, "Resized image size: %dx%d", rw, rh);
			im.setImageBitmap(ri);
			return "";
		} else {
			String errmsg = "File " + mapFilename + " does not exist!";
			log(Log.ERROR, errmsg);
			return errmsg + "\n";
		}
	}

	// Doing the recording. finish() is only called for a map
	// presentation without a competitor.
	private void doRecord(String s) {
		// Stops audio, passes the competitor, answers and times to the Recorder activity, mirrors
		// them into Dator, then cancels the timers and restores notification settings.
		if (mCompetitor.isEmpty()) {
			finish("end of Map presentation");
			return;
		}
		if (mStopped)
			return;
		stopRecording();
		log(Log.DEBUG, "Dispatching Recorder Activity due to: %s", s);
		final Intent intent = new Intent(this, Recorder.class);
		// mTask is one past the last counted task here, so the decrement yields the answer count.
		mTask--;
		Bundle bundle = new Bundle();
		bundle.putInt("SectIdx", mSectIdx);
		bundle.putString("CompName", mCompetitor);
		bundle.putString("CompChip", mCompChip);
		bundle.putString("CompNum", mCompNum);
		bundle.putInt("CompIdx", mCompIdx);
		bundle.putString("Language", mActLan);
		bundle.putInt("Count", mTask);
		// The same total time fills both entries of the Time array.
		bundle.putIntArray("Time", new int[] { maTimes[0], maTimes[0] });
		bundle.putIntArray("Times", maTimes);
		bundle.putCharArray("Answers", maAnswers);
		bundle.putString("RecFile", mRecFile);
		intent.putExtras(bundle);

		// Storing properties
		Dator.setData(1516, true);
		Dator.setData(1824, mSectIdx);
		Dator.setData(1025, mActLan);
		Dator.setData(1030, mCompetitor);
		Dator.setData(1008, mCompChip);
		Dator.setData(1024, mCompIdx);
		Dator.setData(1031, mCompNum);
		Dator.setData(1010, mClass);
		Dator.setData(1029, mAppMode);
		Dator.setData(1001, mSectIdx);
		Dator.setData(1014, mTask);
		Dator.setData(1052, 0, maTimes[0]);
		Dator.setData(1052, 1, maTimes[0]);
		for (int j = 1; j <= mTask; j++) {
			Dator.setData(1003, j, Character.toString(maAnswers[j]));
			Dator.setData(1053, j, maTimes[j]);
		}

		startActivityForResult(intent, Utility.Mod.Recorder.ordinal());
		// Set after the launch so later timer or Stop calls return early above.
		mStopped = true;
		mHndWarn.removeCallbacks(mRunWarn);
		mHndStop.removeCallbacks(mRunStop);
		resetScreenOffTimeout();
		if (mNotificationPolicy != null)
			Utility.resetNotificationPolicy(this, mNotificationPolicy);
		if (mInterruptionFilter != null)
			Utility.resetInterruptionFilter(this, mInterruptionFilter);
		mNotificationPolicy = null;
		mInterruptionFilter = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log(Log.INFO, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(requestCode), resultCode, data);
		if (requestCode == Utility.Mod.Recorder.ordinal()) {
			// The Recorder's result becomes this activity's result before it finishes.
			setRes(resultCode, data);
			finish("return from", Utility.Mod.Name(requestCode));
		}
	}

	// Audio recording, depending on setting
	private void startRecording() {
		// Recording needs both the stored flag and a permission status of 1.
		if (! Dator.getFlag(1439) || Permissions.getRecordingStatus(this) != 1)
			// No way, no audio recording at all or not permitted to start
			return;

		mMediaRecorder = new MediaRecorder();
		try {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setOutputFile(mRecFile);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			log(Log.VERBOSE, "Started audio recording to file %s", mMediaRecorder);
		} catch (final Exception e) {
			log(Log.ERROR, "Media recording error!\n%s", e);
			e.printStackTrace();
			// On failure the recorder is released and stays null, so stopRecording does nothing.
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	// Stopping MediaRecorder, if running
	private void stopRecording() {
		// stop can throw if recording never produced data; the recorder is released regardless.
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (final RuntimeException e) {
				log(Log.ERROR, "Media recording stop error!\n%s", e);
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * One GET request per instance: the constructor configures the connection and finish sends it
	 * by reading the response code, always disconnects, and returns null.
	 */
	private class InstantAnswer {
		private HttpURLConnection httpConn;

		public InstantAnswer(String httpURL, int timeout) throws IOException, GeneralSecurityException {
			// Preparing the request
			log(Log.INFO, "Connecting URL='%s', Timeout=%d", httpURL, timeout);
			httpConn = Utility.getHTTPConnection(httpURL);
			// A timeout of 0 leaves the connection's default timeouts in place.
			if (timeout > 0) {
				// Setting various timeouts
				int to = 1000 * timeout;
				httpConn.setConnectTimeout(to);
				httpConn.setReadTimeout(to);
			}
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(false);
			httpConn.setDoInput(true);
			httpConn.setRequestProperty("User-Agent", "CodeJava Agent");
		}

		public String finish() throws IOException {
			try {
				httpConn.getResponseCode();
			} finally {
				httpConn.disconnect();
			}
			return null;
		}
	}

	// Asynchronous class for sending answers in background
	private class SubmitAnswer extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			final String tsk = params[0];
			final String ans = params[1];
			final String tim = params[2];
			// The query is appended with '&' if the URL already has a '?', otherwise with '?', and
			// the whole string is then passed to Linker.doSubstURL with the credentials and race
			// data.
			final String rUrl = Linker.doSubstURL(String.format(
					"%s%crace=%s&answers=%s&times=%s&stat=%d&task=%s&chip=%s&startnum=%s&compid=%s&devid=%s", mURL,
					mURL.indexOf('?') != -1 ? '&' : '?', mRaceID, ans, tim, mNum, tsk, mCompChip, mCompNum, mCompID,
					Dator.mAndroidID), mUsername, mPassword, Dator.mAndroidID, mRaceID, mRaceDate, "AO", mNum);
			try {
				log(Log.VERBOSE, "Trying to submit URL %s", rUrl);
				final InstantAnswer ia = new InstantAnswer(rUrl, 0);
				log(Log.VERBOSE, "Submit prepared, waiting for response");
				ia.finish();
			} catch (final Exception e) {
				String errmsg = "I/O error uploading results!";
				log(Log.ERROR, errmsg + "\n%s", e);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			log(Log.VERBOSE, "Reading of server response finished");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

	}

}
