/*
 * Edits one event's settings: values are read from the Dator store into a working ParamSet (mCurr)
 * and a baseline copy (mOrig), shown in the views, and written back on save. A refresh cycle runs
 * doLoadOptions, then doFillOptions, then doManageControls, while doTakeOptions copies user edits
 * from the views back into mCurr before any check, save or comparison. saveOptions persists mCurr
 * and reports whether the config source changed. In that case doLoadConfig starts an asynchronous
 * LoadFile, and postLoad then reloads the settings. The flags mLoadPending and mExitPending let
 * the screen close only after a pending load has finished.
 */
package cz.yq.ant;

import android.annotation.SuppressLint;
import android.content.Intent;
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

@SuppressLint("DefaultLocale")
public class Event
		extends AntActivity {
	/**
	 * Number of instruction slots; sizes mInstructions, mInstrRows and every ParamSet's option
	 * list, and matches the five Instr constants.
	 */
	private static final int INSTRUCTIONS = 5;

	/**
	 * Ordinals index mInstructions and each ParamSet's mInstrList, so the constant order fixes
	 * which store key and text belong to which slot.
	 */
	private enum Instr {
		SIT, CARD, MAPS, SPEAK, TASKS
	}

	/**
	 * Static description of one instruction slot: mID is the Dator key its encoded Option is
	 * stored under, mText is the checkbox caption, and mEnabled is recomputed by doManageControls
	 * from the app mode.
	 */
	class Instruction {
		int mID;
		String mText;
		boolean mEnabled;
	}

	/**
	 * One on-screen row; mIdx is its fixed screen position (also the view tag), and mLink is the
	 * mInstructions/mInstrList index of the instruction currently shown there.
	 */
	class InstrRow {
		CheckBox mCheckBox;
		ImageButton mUp, mDown;
		View mGroupView;
		int mIdx;
		int mLink;
	}


	/**
	 * Snapshot of all editable settings; two instances exist, the working mCurr and the baseline
	 * mOrig, and comparisons between them drive save prompts, reloads and data clearing.
	 */
	private class ParamSet {
		String mID, mURL, mChs, mUsername, mPassword;
		int mIniType, mDay, mMon, mYear, mTimeout, mTimes;
		boolean mInstrLocalData, mInstrSingleData, mInstrSecondsData;
		int mAppMode, mCorrMode, mEventChip;
		boolean mAssignChips, mFixedOrder, mTestMode, mResAns, mAuthOn;
		String mAuthPIN, mAuthChip;

		/**
		 * Position and on/off state of one instruction; mOrder is the zero-based screen row the
		 * instruction appears in.
		 */
		class Option {
			int mOrder;
			boolean mOn;

			/**
			 * Field copy, so each ParamSet keeps its own Option objects and editing mCurr never
			 * changes mOrig.
			 */
			private void dup(Option next) {
				mOrder = next.mOrder;
				mOn = next.mOn;
			}

			/**
			 * Overload, not an override of Object.equals; it only works when called with an Option
			 * argument.
			 */
			private boolean equals(Option next) {
				return mOrder == next.mOrder && mOn == next.mOn;
			}

			/**
			 * Exchanges only the row positions; each instruction keeps its own mOn value, so a
			 * checked instruction stays checked after moving.
			 */
			private void swap(Option other) {
				int tmp = other.mOrder;
				other.mOrder = mOrder;
				mOrder = tmp;
			}

			/**
			 * Decodes the stored signed value: the magnitude minus one is the row and the sign is
			 * the state, so 3 gives row 2 on and -3 gives row 2 off; 0, which has no sign, is
			 * treated as row 0 and on.
			 */
			private void init(int data) {
				if (data == 0) {
					mOrder = 0;
					mOn = true;
				} else {
					mOrder = Math.abs(data) - 1;
					mOn = data >= 0;
				}
				log(2, "Option initialized to %s/%d", mOn, mOrder);
			}

			/**
			 * Inverse of init: row 2 on gives 3 and row 2 off gives -3; the +1 keeps row 0
			 * distinguishable by sign (1 or -1).
			 */
			private int encode() {
				return (mOn ? 1 : -1) * (mOrder + 1);
			}
		}

		private Option[] mInstrList;

		/**
		 * Fills the option array up front so that init, dup and the state restore can write into
		 * existing objects.
		 */
		private ParamSet() {
			mInstrList = new Option[INSTRUCTIONS];
			for (int i = 0; i < INSTRUCTIONS; i++) {
				mInstrList[i] = new Option();
			}
		}

		/**
		 * Copies every field, including the date and option list, so that after a load or a save
		 * mOrig.equals(mCurr) holds.
		 */
		private void dup(ParamSet next) {
			mID = next.mID;
			mURL = next.mURL;
			mChs = next.mChs;
			mUsername = next.mUsername;
			mPassword = next.mPassword;
			mIniType = next.mIniType;
			mDay = next.mDay;
			mMon = next.mMon;
			mYear = next.mYear;
			mTimes = next.mTimes;
			mTimeout = next.mTimeout;
			mAppMode = next.mAppMode;
			mCorrMode = next.mCorrMode;
			mInstrLocalData = next.mInstrLocalData;
			mInstrSingleData = next.mInstrSingleData;
			mInstrSecondsData = next.mInstrSecondsData;
			mFixedOrder = next.mFixedOrder;
			mTestMode = next.mTestMode;
			mEventChip = next.mEventChip;
			mAssignChips = next.mAssignChips;
			mAuthOn = next.mAuthOn;
			mAuthPIN = next.mAuthPIN;
			mAuthChip = next.mAuthChip;
			mResAns = next.mResAns;
			for (int i = 0; i < INSTRUCTIONS; i++) {
				mInstrList[i].dup(next.mInstrList[i]);
			}
		}

		/**
		 * Renders a boolean as "+KEY" or "-KEY" for compact log lines.
		 */
		private String dumpFlag(String key, boolean value) {
			return (value ? "+" : "-") + key;
		}

		private String dumpInt(String key, int value) {
			return String.format("%s(%d)", key, value);
		}

		private String dumpStr(String key, String value) {
			return String.format("%s(%s)", key, value);
		}

		/**
		 * Writes one log line at level mode; the instruction part lists, for each slot in index
		 * order, its row number or "-" when switched off, e.g. ",2,0,-,1,3".
		 */
		private void dump(String p, int mode) {
			StringBuilder s = new StringBuilder(256);

			s.append(";");
			s.append(dumpFlag("IL", mInstrLocalData));
			s.append(";");
			s.append(dumpFlag("IS", mInstrSingleData));
			s.append(";");
			s.append(dumpFlag("IT", mInstrSecondsData));
			s.append(";");
			s.append(dumpFlag("FO", mFixedOrder));
			s.append(";");
			s.append(dumpInt("EC", mEventChip));
			s.append(";");
			s.append(dumpFlag("AC", mAssignChips));
			s.append(";");
			s.append(dumpFlag("AO", mAuthOn));
			s.append(";");
			// secrets are masked in the log
			s.append(dumpStr("AP", "***"));
			s.append(";");
			s.append(dumpFlag("RA", mResAns));
			for (int i = 0; i < 5; i++) {
				if (mInstrList[i].mOn) {
					s.append(",").append(mInstrList[i].mOrder);
				} else {
					s.append(",").append("-");
				}
			}
			log(mode,
					"%s=%s;%d;%s;%s;%s/%s;%d.%d.%d;T%d;A%d;C%d;%s",
					p, mID, mIniType, mURL, mChs, mUsername, "***",
					mDay, mMon, mYear, mTimes, mAppMode, mCorrMode,
					s.toString());
		}

		/**
		 * True when the source URL needs an event ID substituted for "$event_id" but none is set;
		 * checkOptions blocks saving and onActivityResult skips the download prompt in that case.
		 */
		private boolean isIDNeeded() {
			return (mURL.contains("$event_id") && mID.isEmpty());
		}

		/**
		 * The config source counts as changed when the URL or charset differs, or, for a URL
		 * templated with "$event_id", when the ID differs; a new ID with a fixed URL does not
		 * count.
		 */
		private boolean hasNewSrc(ParamSet next) {
			return (mURL.contains("$event_id") && !mID.equals(next.mID))
					|| !(mURL.equals(next.mURL) && mChs.equals(next.mChs));
		}

		/**
		 * A change of event ID or date; saveOptions then clears the per-event data stores.
		 */
		private boolean hasNewID(ParamSet next) {
			return !mID.equals(next.mID) || mDay != next.mDay
					|| mMon != next.mMon || mYear != next.mYear;
		}

		/**
		 * Used by actionDone to ask for confirmation only when the lock flag, chip list or PIN
		 * changed.
		 */
		private boolean hasNewAuth(ParamSet next) {
			return mAuthOn != next.mAuthOn || !mAuthChip.equals(next.mAuthChip)
					|| !mAuthPIN.equals(next.mAuthPIN);
		}

		/**
		 * Overload compared against mOrig by handleBack to decide whether to offer saving; it
		 * checks every field that dup copies.
		 */
		private boolean equals(ParamSet next) {
			for (int i = 0; i < INSTRUCTIONS; i++) {
				if (!mInstrList[i].equals(next.mInstrList[i])) {
					return false;
				}
			}
			return mID.equals(next.mID) && mURL.equals(next.mURL)
					&& mChs.equals(next.mChs) && mUsername.equals(next.mUsername)
					&& mPassword.equals(next.mPassword)
					&& mIniType == next.mIniType && mTimes == next.mTimes
					&& mAppMode == next.mAppMode
					&& mCorrMode == next.mCorrMode
					&& mFixedOrder == next.mFixedOrder
					&& mTestMode == next.mTestMode
					&& mAssignChips == next.mAssignChips
					&& mEventChip == next.mEventChip
					&& mTimeout == next.mTimeout
					&& mResAns == next.mResAns && mAuthOn == next.mAuthOn
					&& mAuthPIN.equals(next.mAuthPIN)
					&& mAuthChip.equals(next.mAuthChip)
					&& mInstrLocalData == next.mInstrLocalData
					&& mInstrSingleData == next.mInstrSingleData
					&& mInstrSecondsData == next.mInstrSecondsData
					&& mDay == next.mDay && mMon == next.mMon
					&& mYear == next.mYear;
		}
	}

	private static final String NAME = "Event";
	/**
	 * Static so it counts activity creations across instances; the incremented value goes to
	 * startCreation.
	 */
	private static int smCounter = 0;
	private Instruction[] mInstructions;
	private InstrRow[] mInstrRows = new InstrRow[INSTRUCTIONS];

	private ParamSet mCurr, mOrig;
	private EditBox mIDView;
	private EditBox mDayView, mMonView, mYearView;
	private CheckBox mFixedOrderView, mTestModeView, mAssignChipsView;
	private CheckBox mInstrLocalView, mInstrSingleView, mInstrSecondsView;
	private Spinner mAppModeView, mCorrView, mAuthModeView;
	private CheckBox mLockView;
	private ImageButton mDownload, mSearch;
	/**
	 * mLoadPending marks an asynchronous config load in flight; mExitPending asks doManageControls
	 * to finish once no load is pending; mKeepStartlist selects the load mode and skips the
	 * keep-chips question; mScrollPending makes onResume move focus only once.
	 */
	private boolean mExitPending, mKeepStartlist, mLoadPending, mScrollPending;
	/**
	 * Built-in URL choices passed to the Linker screen.
	 */
	private String[] maBuiltIn;
	private ViewGroup mInstructionLayout, mEventIDLayout;

	/**
	 * Counts read from the store by doLoadOptions for the summary lines; doManageControls shows
	 * zero instead while the source has changed.
	 */
	private int mCourses, mCompetitors, mStations, mFinishCnt, mStartCnt;
	/**
	 * Chip reported by the Competitor screen, kept between the yes/no prompt and hndAddChip.
	 */
	private String mChip;

	/**
	 * All slots start enabled; doManageControls later disables some depending on the app mode.
	 */
	private void addInstruction(int idx, int id, String text) {
		mInstructions[idx] = new Instruction();
		mInstructions[idx].mID = id;
		mInstructions[idx].mText = text;
		mInstructions[idx].mEnabled = true;
	}

	/**
	 * Rebuilds all rows from scratch; the tags on the checkbox and arrow buttons carry the row
	 * position, which actionCheck, actionUp and actionDown read back.
	 */
	private void doBuildRows() {
		mInstructionLayout.removeAllViews();
		for (int i = 0; i < INSTRUCTIONS; i++) {
			mInstrRows[i] = new InstrRow();
			InstrRow act = mInstrRows[i];
			act.mIdx = i;
			act.mGroupView = LayoutInflater.from(this).inflate(
					R.layout.row_instructions, mInstructionLayout, false);
			act.mCheckBox = (CheckBox) act.mGroupView.findViewById(R.id.checkBox);
			act.mUp = (ImageButton) act.mGroupView.findViewById(R.id.buttonUp);
			act.mDown = (ImageButton) act.mGroupView.findViewById(R.id.buttonDown);

			mInstructionLayout.addView(act.mGroupView);
			act.mCheckBox.setTag(act.mIdx);
			act.mUp.setTag(act.mIdx);
			act.mDown.setTag(act.mIdx);
		}
		// Hiding the up arrow on the first row and the down arrow on the last keeps doSwapRows
		// from indexing outside the rows.
		mInstrRows[0].mUp.setVisibility(View.INVISIBLE);
		mInstrRows[INSTRUCTIONS - 1].mDown.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When startCreation refuses, the activity stops setting itself up and no fields are
		// initialised.
		if (!startCreation(NAME, ++smCounter))
			return;
		setAppLocale();
		setResources(R.layout.activity_event, R.menu.menu_help);
		setTitle(R.string.action_event);

		// mInstructions must be filled before doLoadOptions, which reads each slot's mID to fetch
		// its stored Option.
		mInstructions = new Instruction[INSTRUCTIONS];
		addInstruction(Instr.SIT.ordinal(), 943, String.format("%s \"%s\"", getString(R.string.instruction), getString(R.string.marshal_hint_sit)));
		addInstruction(Instr.CARD.ordinal(), 906, String.format("%s \"%s\"", getString(R.string.instruction), getString(R.string.marshal_hint_card)));
		addInstruction(Instr.MAPS.ordinal(), 927, String.format("%s \"%s\"", getString(R.string.query), getString(R.string.marshal_hint_maps)));
		addInstruction(Instr.SPEAK.ordinal(), 944, String.format("%s \"%s\"", getString(R.string.query), getString(R.string.marshal_hint_speak)));
		addInstruction(Instr.TASKS.ordinal(), 949, getString(R.string.pref_instr_tasks));

		// Both snapshots must exist before doLoadOptions fills mCurr and copies it into mOrig.
		mCurr = new ParamSet();
		mOrig = new ParamSet();
		doLoadOptions();

		mInstrLocalView = (CheckBox) findViewById(R.id.checkInstrLocal);
		mInstrSingleView = (CheckBox) findViewById(R.id.checkInstrSingle);
		mInstrSecondsView = (CheckBox) findViewById(R.id.checkInstrSeconds);

		mFixedOrderView = (CheckBox) findViewById(R.id.checkFixedOrder);
		mTestModeView = (CheckBox) findViewById(R.id.checkTestMode);
		mAssignChipsView = (CheckBox) findViewById(R.id.checkAssignChips);
		mAppModeView = (Spinner) findViewById(R.id.spinnerAppMode);
		mAuthModeView = (Spinner) findViewById(R.id.spinnerAuthMode);
		mCorrView = (Spinner) findViewById(R.id.spinnerCorrections);
		mLockView = (CheckBox) findViewById(R.id.checkLock);
		mIDView = (EditBox) findViewById(R.id.editEventID);
		mDayView = (EditBox) findViewById(R.id.editEventDay);
		mMonView = (EditBox) findViewById(R.id.editEventMon);
		mYearView = (EditBox) findViewById(R.id.editEventYear);

		// Field chaining; -1 gives the field no follow-on target.
		Utility.setNext(this, R.id.editEventID, -1);
		Utility.setNext(this, R.id.editEventDay, R.id.editEventMon);
		Utility.setNext(this, R.id.editEventMon, R.id.editEventYear);
		Utility.setNext(this, R.id.editTimeout, -1);
		Utility.setText(this, R.id.textEventDay, getString(R.string.event_date_day) + ":");
		Utility.setText(this, R.id.textEventMon, getString(R.string.event_date_mon) + ":");
		Utility.setText(this, R.id.textEventYear, getString(R.string.event_date_year) + ":");
		Utility.setText(this, R.id.textTimeout, getString(R.string.event_auth_logout_timeout) + ":");

		// Initial flag state: no load or exit pending, and focus moves on the first resume.
		mScrollPending = true;
		mLoadPending = false;
		mExitPending = false;
		mKeepStartlist = false;
		mSearch = (ImageButton) findViewById(R.id.buttonSearch);
		mDownload = (ImageButton) findViewById(R.id.buttonDownload);
		mEventIDLayout = (ViewGroup) findViewById(R.id.layoutEventID);
		maBuiltIn = new String[] { "http://ini.example/download-ini.cgi?id=$event_id",
				"https://events.example/ANT/download.php?c_id=$event_id",
				"https://api.example/api/ant/generate-ini?id=$event_id",
				"http://192.168.43.1:1968/AMS" };
		createHelp(HelpDialog.Topic.EVENT);
		mInstructionLayout = (ViewGroup) findViewById(R.id.layoutInstrList);
		// Rows must exist before onResume, because doManageControls writes into mInstrRows.
		doBuildRows();

		// One listener serves all three spinners: the selected position becomes the matching mCurr
		// value and the dependent controls are refreshed at once.
		AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				int viewId = adapter.getId();
				if (viewId == R.id.spinnerAppMode) {
					log(2, "App mode selected: %d/%d", position, id);
					mCurr.mAppMode = position;
				} else if (viewId == R.id.spinnerCorrections) {
					log(2, "Corr mode selected: %d/%d", position, id);
					mCurr.mCorrMode = position;
				} else if (viewId == R.id.spinnerAuthMode) {
					log(2, "Auth mode selected: %d/%d", position, id);
					mCurr.mEventChip = position;
				}
				doManageControls();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		};
		mAppModeView.setOnItemSelectedListener(spinnerListener);
		Utility.setSpinnerAdapter(this, mAppModeView, R.array.app_mode);

		mAuthModeView.setOnItemSelectedListener(spinnerListener);
		Utility.setSpinnerAdapter(this, mAuthModeView, R.array.auth_mode);

		mCorrView.setOnItemSelectedListener(spinnerListener);
		Utility.setSpinnerAdapter(this, mCorrView, R.array.corr_mode);

		Dator.setData(601, false);
		resetScreenOffTimeout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Views are refilled from mCurr first, so that doManageControls sees current values.
		doFillOptions();
		doManageControls();
		if (mScrollPending) {
			mScrollPending = false;
			findViewById(R.id.textTargetURL).requestFocus();
		}
	}

	public void hndExit() {
		finish("approval by user");
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Captures pending edits from the views into mCurr before storing, otherwise typed but
		// untaken values would be lost on recreation.
		doTakeOptions();
		super.onSaveInstanceState(state);
		state.putString("URL", mCurr.mURL);
		state.putInt("Type", mCurr.mIniType);
		state.putString("ID", mCurr.mID);
		state.putInt("Year", mCurr.mYear);
		state.putInt("Mon", mCurr.mMon);
		state.putInt("Day", mCurr.mDay);
		state.putInt("Times", mCurr.mTimes);
		state.putInt("Timeout", mCurr.mTimeout);
		state.putString("Charset", mCurr.mChs);
		state.putString("Username", mCurr.mUsername);
		state.putString("Password", mCurr.mPassword);
		log(2,
				"Saving instance, URL=%s, Event=%s/%d.%d.%d",
				mCurr.mURL, mCurr.mID, mCurr.mDay, mCurr.mMon, mCurr.mYear);
		state.putInt("AppMode", mCurr.mAppMode);
		state.putInt("CorrMode", mCurr.mCorrMode);
		state.putBoolean("FixedOrder", mCurr.mFixedOrder);
		state.putBoolean("TestMode", mCurr.mTestMode);
		state.putInt("CompChip", mCurr.mEventChip);
		state.putBoolean("AssignChips", mCurr.mAssignChips);
		state.putBoolean("AuthOn", mCurr.mAuthOn);
		state.putString("AuthPIN", mCurr.mAuthPIN);
		state.putString("AuthChip", mCurr.mAuthChip);
		state.putBoolean("InstrLocal", mCurr.mInstrLocalData);
		state.putBoolean("InstrSingle", mCurr.mInstrSingleData);
		state.putBoolean("InstrSeconds", mCurr.mInstrSecondsData);
		// Order and state are stored per slot index, so the row mapping can be rebuilt by
		// doManageControls after restore.
		for (int i = 0; i < INSTRUCTIONS; i++) {
			state.putInt("InstrOrder" + i, mCurr.mInstrList[i].mOrder);
			state.putBoolean("InstrOn" + i, mCurr.mInstrList[i].mOn);
		}
		state.putBoolean("ResAns", mCurr.mResAns);
		mCurr.dump("Saving state", 2);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mCurr.mURL = state.getString("URL");
		mCurr.mIniType = state.getInt("Type");
		mCurr.mID = state.getString("ID");
		mCurr.mYear = state.getInt("Year");
		mCurr.mMon = state.getInt("Mon");
		mCurr.mDay = state.getInt("Day");
		// Defaults apply when a key is missing: 1 for times, 8 for timeout, 2 for app mode and 0
		// for corrections, matching the fallbacks in doLoadOptions for the first two.
		mCurr.mTimes = state.getInt("Times", 1);
		mCurr.mTimeout = state.getInt("Timeout", 8);
		mCurr.mUsername = state.getString("Username");
		mCurr.mPassword = state.getString("Password");
		mCurr.mChs = state.getString("Charset");
		mCurr.mAppMode = state.getInt("AppMode", 2);
		mCurr.mCorrMode = state.getInt("CorrMode", 0);
		mCurr.mFixedOrder = state.getBoolean("FixedOrder");
		mCurr.mTestMode = state.getBoolean("TestMode");
		mCurr.mEventChip = state.getInt("CompChip");
		mCurr.mAssignChips = state.getBoolean("AssignChips");
		mCurr.mAuthOn = state.getBoolean("AuthOn");
		mCurr.mAuthPIN = state.getString("AuthPIN");
		mCurr.mAuthChip = state.getString("AuthChip");
		mCurr.mInstrLocalData = state.getBoolean("InstrLocal");
		mCurr.mInstrSingleData = state.getBoolean("InstrSingle");
		mCurr.mInstrSecondsData = state.getBoolean("InstrSeconds");
		for (int i = 0; i < INSTRUCTIONS; i++) {
			mCurr.mInstrList[i].mOrder = state.getInt("InstrOrder" + i);
			mCurr.mInstrList[i].mOn = state.getBoolean("InstrOn" + i);
		}
		mCurr.mResAns = state.getBoolean("ResAns");
		mCurr.dump("Restored state", 2);
		doFillOptions();
	}

	/**
	 * Returns a string resource id describing the error, or 0 when valid; targets without a branch
	 * always pass.
	 */
	private int checkOption(int target) {
		if (target == R.id.editEventID) {
			return Dator.checkData(623, Utility.getText(mIDView)) ? 0
					: R.string.event_err_invalid_id;
		} else if (target == R.id.editEventDay) {
			int day = mDayView.getVal();
			// Range check only; a day of 31 passes for any month.
			return (day < 1 || day > 31) ? R.string.event_err_invalid_date : 0;
		} else if (target == R.id.editEventMon) {
			int mon = mMonView.getVal();
			return (mon < 1 || mon > 12) ? R.string.event_err_invalid_date : 0;
		} else if (target == R.id.editEventYear) {
			int year = mYearView.getVal();
			// Years outside 2000 to 2099 are rejected, because the store keeps only the last two
			// digits (see doTakeOptions).
			return (year < 2000 || year > 2099) ? R.string.event_err_invalid_date
					: 0;
		}
		return 0;
	}

	private boolean checkOptions() {
		int e = 0;
		String msg = "";
		e = checkOption(R.id.editEventID);
		if (e != 0) {
			msg += "\n" + getString(e);
		}
		// The three date checks return either 0 or the same resource id, so OR-ing them yields
		// that id if any part fails: day 0 and month 13 give the id, while all valid gives 0.
		e = checkOption(R.id.editEventDay) | checkOption(R.id.editEventMon)
				| checkOption(R.id.editEventYear);
		if (e != 0) {
			msg += "\n" + getString(e);
		}
		e = checkOption(R.id.editAuthPIN);
		if (e != 0) {
			msg += "\n" + getString(e);
		}
		if (mCurr.isIDNeeded()) {
			msg += "\n" + getString(R.string.event_err_missing_id);
		}
		// Each error was prefixed with "\n"; substring(1) drops the first newline so the toast has
		// one message per line.
		if (msg.isEmpty()) {
			return true;
		} else {
			Utility.showToast(this, msg.substring(1), Gravity.TOP,
					Color.RED);
			return false;
		}
	}

	/**
	 * Per-field validation hook: returns null when the field is valid or the message to show; the
	 * event ID is also copied into mCurr so the download button state updates immediately.
	 */
	public String hndEditCheck(TextView view) {
		int e = 0;
		int id = view.getId();
		if (id == R.id.editEventID) {
			mCurr.mID = Utility.getText(view);
			e = checkOption(id);
			doManageControls();
		} else if (id == R.id.editEventYear) {
			e = checkOption(id);
		} else if (id == R.id.editAuthPIN) {
			if (Utility.encodePIN(Utility.getText(view)) == -1) {
				e = R.string.event_err_pin_invalid;
			}
		}
		return (e == 0) ? null : getString(e);
	}

	private void doManageControls() {
		// A pending exit finishes the screen only after any running load is done; postLoad and
		// hndCancelDownload call this method to trigger it.
		if (!mLoadPending && mExitPending) {
			finish("postponed DONE");
		}
		log(2, "Managing controls");
		// instruction queries apply only to app modes 1 and 2
		boolean disabled = mCurr.mAppMode != 2 && mCurr.mAppMode != 1;
		boolean initial = false;

		// The source type decides whether the event ID row is shown and the download/search
		// buttons are enabled; for type 2, 5 or 6, download needs an ID only when the URL is
		// templated; types not listed leave the buttons unchanged and the ID row hidden.
		switch (mCurr.mIniType) {
		case 0:
			Utility.setEnabled(mDownload, false);
			Utility.setEnabled(mSearch, false);
			initial = true;
			break;
		case 2:
		case 5:
		case 6:
			initial = mCurr.mURL.contains("$event_id");
			Utility.setEnabled(mDownload, !initial || !mCurr.mID.isEmpty());
			Utility.setEnabled(mSearch, initial);
			break;
		case 3:
		case 4:
			Utility.setEnabled(mDownload, true);
			initial = true;
			break;
		}
		mEventIDLayout.setVisibility(initial ? View.VISIBLE : View.GONE);

		// After a source change, the stored counts describe the old event, so they are shown as
		// zero.
		boolean isNew = mCurr.hasNewSrc(mOrig);
		int courseCnt = isNew ? 0 : mCourses;
		int stationCnt = isNew ? 0 : mStations;
		String text = "";
		// The chip field and the assign-chips box show only when an event chip mode (spinner
		// position > 0) is chosen; mode 7 hides assign-chips regardless.
		int authChip = mCurr.mEventChip > 0 ? View.VISIBLE : View.GONE;
		int assign = authChip;
		Utility.setVisibility(this, R.id.checkAssignChips, View.VISIBLE);
		Utility.setText(this, R.id.textSummaryName, Dator.getStr(630));
		mLockView.setChecked(mCurr.mAuthOn);

		// Visibility of the mode-dependent sections; app modes not listed leave them as they were.
		switch (mCurr.mAppMode) {
		case 1:
			Utility.setVisibility(this, R.id.layoutTimeout, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutAltTimer, View.VISIBLE);
			mInstructionLayout.setVisibility(View.VISIBLE);
			mFixedOrderView.setVisibility(View.VISIBLE);
			mCorrView.setVisibility(View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutAuth, View.VISIBLE);
			mLockView.setVisibility(View.VISIBLE);
			break;
		case 2:
		case 3:
			Utility.setVisibility(this, R.id.layoutTimeout, View.GONE);
			Utility.setVisibility(this, R.id.layoutAltTimer, View.VISIBLE);
			mInstructionLayout.setVisibility(View.VISIBLE);
			mFixedOrderView.setVisibility(View.GONE);
			mCorrView.setVisibility(View.GONE);
			Utility.setVisibility(this, R.id.layoutAuth, View.GONE);
			break;
		case 4:
			Utility.setVisibility(this, R.id.layoutTimeout, View.GONE);
			Utility.setVisibility(this, R.id.layoutAltTimer, View.GONE);
			mInstructionLayout.setVisibility(View.GONE);
			mFixedOrderView.setVisibility(View.VISIBLE);
			mCorrView.setVisibility(View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutAuth, View.VISIBLE);
			mLockView.setVisibility(View.VISIBLE);
			mLockView.setChecked(mCurr.mAuthOn);
			break;
		case 5:
			Utility.setVisibility(this, R.id.layoutTimeout, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutAltTimer, View.GONE);
			mInstructionLayout.setVisibility(View.GONE);
			mFixedOrderView.setVisibility(View.GONE);
			mCorrView.setVisibility(View.GONE);
			Utility.setVisibility(this, R.id.layoutAuth, View.VISIBLE);
			mLockView.setVisibility(View.VISIBLE);
			mLockView.setChecked(mCurr.mAuthOn);
			break;
		case 6:
			Utility.setVisibility(this, R.id.layoutTimeout, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutAltTimer, View.GONE);
			mInstructionLayout.setVisibility(View.GONE);
			mFixedOrderView.setVisibility(View.GONE);
			mCorrView.setVisibility(View.GONE);
			Utility.setVisibility(this, R.id.layoutAuth, View.VISIBLE);
			mLockView.setVisibility(View.VISIBLE);
			mLockView.setChecked(mCurr.mAuthOn);
			break;
		case 7:
			Utility.setVisibility(this, R.id.layoutTimeout, View.VISIBLE);
			mInstructionLayout.setVisibility(View.GONE);
			mFixedOrderView.setVisibility(View.GONE);
			mCorrView.setVisibility(View.GONE);
			Utility.setVisibility(this, R.id.layoutAuth, View.VISIBLE);
			mLockView.setVisibility(View.VISIBLE);
			mLockView.setChecked(mCurr.mAuthOn);
			assign = View.GONE;
			break;
		}

		// Stations and courses are listed when a count is nonzero, or both are listed as 0 when
		// nothing is known; with non-negative counts at least one part is appended, so
		// substring(2) only drops the leading ", ".
		if ((courseCnt == 0 && stationCnt == 0) || mStations > 0) {
			text += String.format(", %s: %d", getString(R.string.stations),
					stationCnt);
		}
		if ((courseCnt == 0 && stationCnt == 0) || mCourses > 0) {
			text += String.format(", %s: %d", getString(R.string.courses),
					courseCnt);
		}
		Utility.setText(this, R.id.textSummaryInfo1, text.substring(2));
		text = String.format(", %s: %d", getString(R.string.competitors),
				isNew ? 0 : mCompetitors);
		Utility.setText(this, R.id.textSummaryInfo2, text.substring(2));
		mAssignChipsView.setVisibility(assign);

		Utility.setVisibility(this, R.id.textAuthChip, authChip);
		Utility.setVisibility(this, R.id.editAuthChip, authChip);

		mInstructions[Instr.MAPS.ordinal()].mEnabled = !disabled;
		mInstructions[Instr.SPEAK.ordinal()].mEnabled = !disabled;
		mInstructions[Instr.TASKS.ordinal()].mEnabled = !disabled;
		mInstrSingleView.setVisibility(disabled ? View.GONE : View.VISIBLE);
		mInstrSecondsView.setVisibility(disabled ? View.GONE : View.VISIBLE);
		// Re-derives each row's mLink from the option orders; this relies on the mOrder values
		// being a permutation of 0..4, so every row finds exactly one instruction.
		for (int i = 0; i < INSTRUCTIONS; i++) {
			InstrRow act = mInstrRows[i];
			int j;
			for (j = 0; j < INSTRUCTIONS; j++) {
				if (mCurr.mInstrList[j].mOrder == i) {
					act.mLink = j;
					break;
				}
			}
			act.mCheckBox.setChecked(mCurr.mInstrList[j].mOn);
			act.mCheckBox.setText(mInstructions[j].mText);
			act.mCheckBox.setEnabled(mInstructions[j].mEnabled);
		}
	}

	private void doFillOptions() {
		log(2, "Filling options");
		Utility.setText(this, R.id.textTargetURL, mCurr.mURL);

		Utility.setText(this, R.id.editEventID, mCurr.mID);
		// The year is kept as two digits, so 24 is shown as "2024".
		Utility.setText(this, R.id.editEventYear,
				String.format("20%02d", mCurr.mYear));
		Utility.setText(this, R.id.editEventMon,
				String.format("%d", mCurr.mMon));
		Utility.setText(this, R.id.editEventDay,
				String.format("%d", mCurr.mDay));
		Utility.setText(this, R.id.editTimeout,
				String.format("%d", mCurr.mTimeout));

		Utility.setChecked(this, R.id.checkTestMode, mCurr.mTestMode);
		Utility.setChecked(this, R.id.checkAltTimer, mCurr.mTimes > 1);
		Utility.setChecked(this, R.id.checkFixedOrder, mCurr.mFixedOrder);
		Utility.setChecked(this, R.id.checkAssignChips, mCurr.mAssignChips);
		Utility.setChecked(this, R.id.checkAltTimer, mCurr.mTimes > 1);
		Utility.setChecked(this, R.id.checkLock, mCurr.mAuthOn);
		Utility.setText(this, R.id.editAuthPIN, mCurr.mAuthPIN);
		Utility.setText(this, R.id.editAuthChip, mCurr.mAuthChip);
		Utility.setChecked(this, R.id.checkResAnswers, mCurr.mResAns);
		mInstrLocalView.setChecked(mCurr.mInstrLocalData);
		mInstrSingleView.setChecked(mCurr.mInstrSingleData);
		mInstrSecondsView.setChecked(mCurr.mInstrSecondsData);

		mAppModeView.setSelection(mCurr.mAppMode);
		mAuthModeView.setSelection(mCurr.mEventChip);
		mCorrView.setSelection(mCurr.mCorrMode);
	}

	private void doTakeOptions() {
		mCurr.mID = Utility.getText(this, R.id.editEventID);
		// Day, month and year are reduced modulo 100, so 2024 is stored as 24, matching the
		// six-digit yymmdd string written by saveOptions.
		mCurr.mDay = Utility.getInt(this, R.id.editEventDay) % 100;
		mCurr.mMon = Utility.getInt(this, R.id.editEventMon) % 100;
		mCurr.mYear = Utility.getInt(this, R.id.editEventYear) % 100;
		mCurr.mTimeout = Utility.getInt(this, R.id.editTimeout);
		// The alternative-timer checkbox maps to a count of 2 times, otherwise 1.
		mCurr.mTimes = Utility.isChecked(this, R.id.checkAltTimer) ? 2 : 1;

		mCurr.mAuthOn = Utility.isChecked(this, R.id.checkLock);
		mCurr.mAuthPIN = Utility.getText(this, R.id.editAuthPIN);
		mCurr.mAuthChip = Utility.getText(this, R.id.editAuthChip);
		mCurr.mInstrLocalData = mInstrLocalView.isChecked();
		mCurr.mInstrSingleData = mInstrSingleView.isChecked();
		mCurr.mInstrSecondsData = mInstrSecondsView.isChecked();
		mCurr.mTestMode = mTestModeView.isChecked();
		mCurr.mFixedOrder = mFixedOrderView.isChecked();
		mCurr.mAssignChips = mAssignChipsView.isChecked();

		// Writes the screen layout back: the instruction linked from row i gets order i and the
		// row's checkbox state.
		for (int i = 0; i < INSTRUCTIONS; i++) {
			InstrRow act = mInstrRows[i];
			mCurr.mInstrList[act.mLink].mOrder = i;
			mCurr.mInstrList[act.mLink].mOn = act.mCheckBox.isChecked();
		}
		mCurr.mResAns = Utility.isChecked(this, R.id.checkResAnswers);
	}

	/**
	 * A type-0 source has nothing to download, so it never needs a load.
	 */
	private boolean isLoadNeeded() {
		return mCurr.mIniType != 0 && mCurr.hasNewSrc(mOrig);
	}

	/**
	 * Writes every mCurr value to the store, then makes mOrig equal to mCurr; returns whether the
	 * config source changed and should be downloaded.
	 */
	private boolean saveOptions() {
		Dator.setData(632, 1);
		Dator.setData(623, mCurr.mID);
		Dator.setData(854, mCurr.mURL);
		Dator.setData(807, mCurr.mChs);
		Dator.setData(855, mCurr.mUsername);
		Dator.setData(835, mCurr.mPassword);
		// Date as yymmdd, e.g. year 24, month 3, day 7 gives "240307".
		Dator.setData(615, String.format("%02d%02d%02d",
				mCurr.mYear, mCurr.mMon, mCurr.mDay));
		Dator.setData(652, mCurr.mTimes);
		Dator.setData(326, mCurr.mTimeout);
		Dator.setData(29, mCurr.mAppMode);
		Dator.setData(613, mCurr.mCorrMode);
		Dator.setData(633, mCurr.mFixedOrder);
		Dator.setData(629, mCurr.mTestMode);
		Dator.setData(608, mCurr.mEventChip);
		Dator.setData(604, mCurr.mAssignChips);
		Dator.setData(925, mCurr.mInstrLocalData);
		Dator.setData(942, mCurr.mInstrSingleData);
		Dator.setData(952, mCurr.mInstrSecondsData ? 1 : 2);
		// An empty PIN is stored as 0; an unencodable PIN is also stored as 0.
		if (mCurr.mAuthPIN.isEmpty()) {
			Dator.setData(135, 0);
		} else {
			Utility.encodePIN(mCurr.mAuthPIN);
			int e = Utility.encodePIN(mCurr.mAuthPIN);
			Dator.setData(135, e == -1 ? 0 : e);
		}
		Dator.setData(108, mCurr.mAuthChip);
		Dator.setData(132, mCurr.mAuthOn);
		// Each instruction's Option is stored in signed form under its own key (see
		// Option.encode).
		for (int i = 0; i < INSTRUCTIONS; i++) {
			Dator.setData(mInstructions[i].mID,
					mCurr.mInstrList[i].encode());
		}
		Dator.setData(1411, mCurr.mResAns);

		if (mOrig.mAppMode != mCurr.mAppMode) {
			Dator.setData(1014, 0);
		}
		// A new event ID or date clears four per-event stores, so data from the previous event is
		// not mixed in.
		if (mCurr.hasNewID(mOrig)) {
			Dator.clearAll(1740);
			Dator.clearAll(440);
			Dator.clearAll(1711);
			Dator.clearAll(411);
		}

		// Must be computed before mOrig.dup(mCurr), because afterwards hasNewSrc compares mCurr
		// with itself and is always false.
		boolean loadNeeded = isLoadNeeded();
		mOrig.dup(mCurr);
		if (mCurr.mAppMode == 5) {
			Dator.setData(1414, 0);
		}
		return loadNeeded;
	}

	/**
	 * Loads mCurr from the store, applying defaults of 8 for timeout and 1 for times when stored
	 * as 0, then copies it to mOrig so that the two start out equal.
	 */
	private void doLoadOptions() {
		mCurr.mURL = Dator.getStr(854);
		// The source type is derived from the stored URL rather than stored separately.
		mCurr.mIniType = Linker.getLinkType(mCurr.mURL);
		mCurr.mChs = Dator.getStr(807);
		mCurr.mUsername = Dator.getStr(855);
		mCurr.mPassword = Dator.getStr(835);
		mCurr.mID = Dator.getStr(623);
		String data = Dator.getStr(615);
		mCurr.mYear = Utility.getEventYear(data);
		mCurr.mMon = Utility.getEventMon(data);
		mCurr.mDay = Utility.getEventDay(data);

		mCurr.mTimeout = Dator.getInt(326);
		if (mCurr.mTimeout == 0)
			mCurr.mTimeout = 8;
		mCurr.mTimes = Dator.getInt(652);
		if (mCurr.mTimes == 0)
			mCurr.mTimes = 1;
		mCurr.mAppMode = Dator.getInt(29);
		mCurr.mCorrMode = Dator.getInt(613);
		mCurr.mEventChip = Dator.getInt(608);
		mCurr.mAssignChips = Dator.getFlag(604);
		mCurr.mTestMode = Dator.getFlag(629);
		mCurr.mFixedOrder = Dator.getFlag(633);
		mCurr.mInstrLocalData = Dator.getFlag(925);
		mCurr.mInstrSingleData = Dator.getFlag(942);
		mCurr.mInstrSecondsData = Dator.getInt(952) == 1;
		mCurr.mAuthOn = Dator.getFlag(132);
		mCurr.mAuthChip = Dator.getStr(108);
		mCurr.mAuthPIN = Utility.decodePIN(Dator.getInt(135));
		mCurr.mResAns = Dator.getFlag(1411);
		mCourses = Dator.getInt(414);
		mStations = Dator.getInt(1714);
		mStartCnt = Dator.getInt(1514);
		mFinishCnt = Dator.getInt(714);
		mCompetitors = Dator.getInt(314);
		if (Dator.getFlag(656)) {
			mCompetitors = mCompetitors / 3;
		}
		// Sorting comes before the per-slot values are read into the options below.
		Dator.doSortInstructions();
		for (int i = 0; i < INSTRUCTIONS; i++) {
			mCurr.mInstrList[i].init(Dator.getInt(mInstructions[i].mID));
		}
		mOrig.dup(mCurr);
	}

	/**
	 * Opens the source picker after taking current edits, so they survive; the picked values come
	 * back in onActivityResult under the Linker request code.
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
		intent.putExtra("EventID", mCurr.mID);
		intent.putExtra("Username", mCurr.mUsername);
		intent.putExtra("Password", mCurr.mPassword);
		startActivityForResult(intent, Utility.Mod.Linker.ordinal());
	}

	/**
	 * Appends the chip to the list with ";" as separator, e.g. "A" plus "B" gives "A;B"; an empty
	 * list just takes the chip.
	 */
	public void hndAddChip() {
		log(3, "Adding chip %s", mChip);
		if (!mCurr.mAuthChip.isEmpty()) {
			mCurr.mAuthChip += ";" + mChip;
		} else {
			mCurr.mAuthChip = mChip;
		}
		Utility.setText(this, R.id.editAuthChip, mCurr.mAuthChip);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent intent) {
		String url;
		log(4, "Returned from req=%s, res=%d, data=%s",
				Utility.Mod.Name(reqCode), resCode, intent);
		// Linker result: a different URL resets store key 614, and a download is offered only when
		// an ID is available and the source actually changed.
		if (reqCode == Utility.Mod.Linker.ordinal()) {
			if (resCode == RESULT_OK) {
				url = intent.getStringExtra("URL");
				if (!url.equals(mCurr.mURL)) {
					Dator.setData(614, 0);
				}
				mCurr.mURL = url;
				mCurr.mIniType = intent.getIntExtra("Type", 0);
				mCurr.mChs = intent.getStringExtra("Charset");
				mCurr.mID = intent.getStringExtra("EventID");
				mCurr.mUsername = intent.getStringExtra("Username");
				mCurr.mPassword = intent.getStringExtra("Password");
				if (!mCurr.isIDNeeded() && isLoadNeeded()) {
					Utility.showYesNo(this, R.string.ini_err_not_loaded,
							"hndDownload", null);
				}
			}
		} else if (reqCode == Utility.Mod.EventList.ordinal()) {
			if (resCode == RESULT_OK) {
				mCurr.mID = intent.getStringExtra("EventID");
				if (!mCurr.isIDNeeded() && isLoadNeeded()) {
					Utility.showYesNo(this, R.string.ini_err_not_loaded,
							"hndDownload", null);
				}
			}
		} else if (reqCode == Utility.Mod.Competitor.ordinal()) {
			if (resCode == RESULT_OK) {
				Utility.showMsgBox(this, R.string.event_auth_succ, null);
			} else {
				mChip = intent.getStringExtra("CompChip");
				if (mChip == null || mChip.isEmpty()) {
					Utility.showMsgBox(this, R.string.event_auth_fail, null);
				} else {
					Utility.showYesNo(this, getString(R.string.event_auth_fail)
							+ "\n"
							+ String.format(getString(R.string.event_add_chip),
									mChip), "hndAddChip", null);
				}
			}
		}
	}

	/**
	 * Starts an asynchronous config download; it returns early while a load is pending or when the
	 * source type is 0.
	 */
	private void doLoadConfig(String id) {
		if (mLoadPending) {
			log(5, "Load is already pending");
			return;
		}
		if (mCurr.mIniType == 0) {
			return;
		}
		// When key 1604 is set, the user first chooses how to handle the start list;
		// hndBaseDownload and hndFullDownload re-enter here, and each makes this branch false
		// (keep flag set, or flag cleared).
		if (!mKeepStartlist && Dator.getFlag(1604)) {
			Utility.showYesNo(this, R.string.query_keep_chips_title,
					R.string.query_keep_chips, "hndBaseDownload",
					"hndFullDownload", "hndCancelDownload");
			return;
		}
		// Set before starting, so repeated taps are ignored until postLoad clears it.
		mLoadPending = true;
		showBusy(R.string.warn_loading_data);
		// LoadFile gets the URL, the ID and a local file name such as "cfg.42.ini" for ID "42";
		// postLoad receives its result.
		new LoadFile(this).execute(mCurr.mURL, id, "cfg." + id + ".ini");
	}

	@Override
	protected void postLoad(boolean inline, String buffer) {
		int result;
		if (!inline) {
			result = Configure.loadIniFile(mCurr.mURL, buffer,
					mKeepStartlist ? 2 : 1,
					mCurr.mChs);
		} else {
			Dator.setData(1050, buffer);
			result = 2;
		}
		log(2, "Reading of INI file finished, rc=%d", result);
		killBusy();
		mKeepStartlist = false;
		// When the loaded settings enable the lock (app mode at least 4, flag 132 and a stored
		// PIN), the screen schedules its own exit; doManageControls finishes it because
		// mLoadPending is already false.
		if (mLoadPending && Dator.getInt(29) >= 4
				&& Dator.getFlag(132)
				&& !Dator.getStr(135).isEmpty()) {
			if (result != 0) {
				Lister.showLastReport(this);
			}
			if (result != 2) {
				Utility.showToast(this, R.string.ini_loaded, 48);
			}
			log(3, "Exiting due to AUTH_ON in INI");
			mLoadPending = false;
			mExitPending = true;
			doManageControls();
			return;
		}
		// A nonzero result shows the last report and cancels a requested exit; result 2 skips
		// reloading, so 0 reloads silently, 2 only reports, and any other value reports and
		// reloads.
		if (result != 0) {
			Lister.showLastReport(this);
			if (mExitPending)
				log(3, "Canceling Exit request due INI load failure");
			mExitPending = false;
		}
		if (result != 2) {
			doLoadOptions();
			doFillOptions();
			Utility.showToast(this, R.string.ini_loaded, 48);
		}
		// Cleared before the refresh so the exit check in doManageControls can fire.
		mLoadPending = false;
		doManageControls();
	}

	public void hndCancelDownload() {
		mExitPending = false;
		doManageControls();
	}

	/**
	 * Keeps the start list; setting the flag also skips the keep-chips question when doLoadConfig
	 * runs again.
	 */
	public void hndBaseDownload() {
		mKeepStartlist = true;
		hndDownload();
	}

	/**
	 * Clearing key 1604 skips the keep-chips question when doLoadConfig runs again.
	 */
	public void hndFullDownload() {
		Dator.setData(1604, false);
		hndDownload();
	}

	/**
	 * Exit after the load; postLoad cancels it if the load fails.
	 */
	public void hndDownloadExit() {
		mExitPending = true;
		hndDownload();
	}

	/**
	 * Writes the ID and URL to the store before starting the load.
	 */
	public void hndDownload() {
		Dator.setData(623, mCurr.mID);
		Dator.setData(854, mCurr.mURL);
		doLoadConfig(mCurr.mID);
	}

	/**
	 * Without a source change the screen closes at once; otherwise the user chooses between
	 * downloading and then exiting, or exiting without downloading.
	 */
	private void doSave() {
		if (!saveOptions()) {
			finish("completing the task");
			return;
		}
		Utility.showYesNo(this, R.string.ini_err_not_loaded, "hndDownloadExit",
				"hndExit");
	}

	/**
	 * Confirmation target of the lock prompt; it validates again before saving.
	 */
	public void hndSave() {
		if (!checkOptions())
			return;
		doSave();
	}

	public void actionDone(View view) {
		log(3, "Done button pressed");
		doTakeOptions();
		if (!checkOptions())
			return;
		// With the lock enabled in app mode 4 or above, the PIN must encode to a positive value;
		// an auth change is confirmed first, with the encoded PIN shown.
		if (mCurr.mAppMode >= 4 && mCurr.mAuthOn) {
			if (Utility.encodePIN(mCurr.mAuthPIN) <= 0) {
				Utility.showToast(this, R.string.event_err_lock_invalid, 48);
			} else {
				if (mCurr.hasNewAuth(mOrig)) {
					Utility.showYesNo(
							this,
							getString(R.string.event_lock_sure_title),
							getString(R.string.event_pin_encoded) + " "
									+ Utility.encodePIN(mCurr.mAuthPIN) + "\n"
									+ getString(R.string.event_lock_sure),
							"hndSave", null, null);
				} else {
					doSave();
				}
			}
		} else
			doSave();
	}

	/**
	 * Resets store state and reloads every view from it; the arguments to doReset are passed as
	 * they stand.
	 */
	public void hndClear() {
		Dator.doReset(false, false, true, true);
		Dator.setData(632, 0);
		doLoadOptions();
		doFillOptions();
		doManageControls();
	}

	public void hndDelete() {
		hndClear();
		Results.doRemoveAll();
	}

	/**
	 * When result files exist, the user chooses between deleting them too (hndDelete) and clearing
	 * settings only (hndClear).
	 */
	public void actionClear(View view) {
		log(3, "Clear button pressed");
		int cnt = Results.countFiles();
		if (cnt > 0) {
			Utility.showYesNo(this, getString(R.string.event_clear_results_title),
					resolveString("event_clear_results"), "hndDelete", "hndClear", null);
		} else {
			hndClear();
		}
	}

	public void doSearch() {
		log(4, "Calling EventList Activity");
		EventList.start(this, mCurr.mURL, mCurr.mID, mCurr.mChs, true, true);
	}

	public void actionSearch(View view) {
		log(3, "Search button pressed");
		doSearch();
	}

	public void actionCheck(View view) {
		CheckBox cb = (CheckBox) view;
		boolean on = cb.isChecked();

		if (view.getId() == R.id.checkLock) {
			log(3, "Clicked to Lock Menu checkbox, status: %s", on);
			doTakeOptions();
			// Only warns; an invalid PIN is rejected later by actionDone.
			if (mCurr.mAuthOn
					&& (mCurr.mAuthPIN.isEmpty() || Utility
							.encodePIN(mCurr.mAuthPIN) == -1)) {
				Utility.showToast(this, R.string.event_err_lock_invalid, 0);
			}
		} else if (view.getId() == R.id.checkAssignChips) {
			log(3, "Clicked to Assign Chips checkbox, status: %s", on);
		} else {
			// The tag is the row position; mLink maps it to the instruction whose state changes.
			int tag = (int) cb.getTag();
			log(3, "Clicked to Instruction checkbox #%d, status: %s",
					tag, on);
			mCurr.mInstrList[mInstrRows[tag].mLink].mOn = on;
		}
	}

	/**
	 * Moves a row up (next = -1) or down (next = 1): the two rows swap their linked instructions,
	 * and those instructions swap their orders, so the orders still match the layout when
	 * doManageControls re-derives the links.
	 */
	private void doSwapRows(int index, int next) {
		int val1 = mInstrRows[index].mLink;
		int val2 = mInstrRows[index + next].mLink;
		log(3, "Swapping rows %d and %d", val1, val2);
		mInstrRows[index].mLink = val2;
		mInstrRows[index + next].mLink = val1;
		mCurr.mInstrList[val1].swap(mCurr.mInstrList[val2]);
		doManageControls();
	}

	public void actionUp(View view) {
		doSwapRows((int) view.getTag(), -1);
	}

	public void actionDown(View view) {
		doSwapRows((int) view.getTag(), 1);
	}

	/**
	 * Saves first, so the store matches mCurr before the load, then loads even when saveOptions
	 * reports no source change.
	 */
	public void actionDownload(View view) {
		log(3, "Download button pressed");
		doTakeOptions();
		if (!checkOptions())
			return;
		saveOptions();
		doLoadConfig(mCurr.mID);
	}

	/**
	 * Tests the lock with the PIN and chip list currently typed in the views, not with mCurr; the
	 * outcome returns under the Competitor request code.
	 */
	public void actionTestLock(View view) {
		String pin = Utility.getText(this, R.id.editAuthPIN);
		if (pin.isEmpty() || Utility.encodePIN(pin) == -1) {
			Utility.showToast(this, R.string.event_err_lock_invalid, 0);
		} else {
			log(4, "Dispatching Competitor Activity");
			Intent intent = new Intent(this, Competitor.class);
			intent.putExtra("Action", 5);
			intent.putExtra("EventChip", mCurr.mEventChip);
			intent.putExtra("AuthChip", Utility.getText(this, R.id.editAuthChip));
			intent.putExtra("Password", pin);
			startActivityForResult(intent, Utility.Mod.Competitor.ordinal());
		}
	}

	/**
	 * Leaves directly when nothing changed since the last load or save; otherwise asks whether to
	 * save (hndSave) or discard (hndExit).
	 */
	@Override
	protected void handleBack(String caption) {
		log(3, "%s button pressed", caption);
		doTakeOptions();
		mCurr.dump("Curr", 2);
		mOrig.dump("Orig", 2);
		if (mCurr.equals(mOrig)) {
			super.handleBack(null);
		} else {
			Utility.showYesNo(this, R.string.query_save_setting, "hndSave",
					"hndExit");
		}
	}
}
