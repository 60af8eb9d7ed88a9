package cz.yq.ant;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Upload ("feed") settings of the results: how often results are uploaded (RESULTS.COUNT 1514),
 * what is uploaded (RESULTS.MODE 1529), online answers of timed stations (RESULTS.ANSWERS 1503,
 * RESULTS.PRELIMINARY 1537) and the timeout of an automatic upload (RESULTS.LIMIT 1526[1]).
 */
public class Feed extends AntActivity {

	private static final String NAME = Feed.class.getSimpleName();
	private static int smCounter = 0;

	// Data
	private ParamSet mCurr;
	private ParamSet mOrig;

	// Views
	private EditText mChunkView;
	private Spinner mContView;
	private CheckBox mOnlineView;
	private CheckBox mPrelimView;
	private EditText mTmoutView;

	// Inner structures
	private class ParamSet {
		/** Results per upload as typed: "0" manual, "1" after every result, "N" every N results. */
		String chunk;
		/** Entire file (true) or increment only (false). */
		boolean entire;
		boolean online;
		boolean prelim;
		/** Timeout of an automatic upload in seconds, as typed. */
		String tmout;

		private void dup(ParamSet other) {
			chunk = other.chunk;
			entire = other.entire;
			online = other.online;
			prelim = other.prelim;
			tmout = other.tmout;
		}

		/**
		 * Overloads rather than overrides Object.equals. The numbers are compared as values, so
		 * "03" equals "3".
		 */
		private boolean equals(ParamSet other) {
			return toCount(chunk) == toCount(other.chunk)
					&& entire == other.entire
					&& online == other.online
					&& prelim == other.prelim
					&& toCount(tmout) == toCount(other.tmout);
		}
	}

	// Activity life
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!startCreation(NAME, ++smCounter)) return;

		setAppLocale();
		setResources(R.layout.activity_feed, R.menu.menu_help);
		setTitle(R.string.action_feed);

		mCurr = new ParamSet();
		mOrig = new ParamSet();
		doLoadOptions();

		// Store view object references for easier access
		mChunkView = (EditText)findViewById(R.id.editChunk);
		mContView = (Spinner)findViewById(R.id.spinnerCont);
		mOnlineView = (CheckBox)findViewById(R.id.checkOnline);
		mPrelimView = (CheckBox)findViewById(R.id.checkPreliminary);
		mTmoutView = (EditText)findViewById(R.id.editTmout);

		// Spinner position equals the stored 1529 value: 0 increment, 1 entire file.
		Utility.setSpinnerAdapter(this, mContView, R.array.feed_cont);

		// Set texts
		Utility.setText(this, R.id.textChunkHead, getString(R.string.feed_chunk) + ":");
		Utility.setText(this, R.id.textChunkPref, R.string.feed_number);
		Utility.setText(this, R.id.textContHead, getString(R.string.feed_content) + ":");
		Utility.setText(this, R.id.textOnlineHead, getString(R.string.feed_online) + ":");
		Utility.setText(this, R.id.textTmoutHead, getString(R.string.feed_timeout) + ":");
		Utility.setText(this, R.id.textTmoutPref, R.string.feed_seconds);

		// Set links for Enter key
		Utility.setNext(mChunkView, R.id.editTmout);
		Utility.setNext(mTmoutView, -1);

		findViewById(R.id.buttonDone).requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		createHelp(HelpDialog.Topic.FEED);
	}

	// Interface with Android system
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The views are read first so that the Bundle holds what is on screen.
		doTakeOptions();
		outState.putString("Chunk", mCurr.chunk);
		outState.putBoolean("Entire", mCurr.entire);
		outState.putBoolean("Online", mCurr.online);
		outState.putBoolean("Prelim", mCurr.prelim);
		outState.putString("Tmout", mCurr.tmout);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mCurr.chunk = savedInstanceState.getString("Chunk", mCurr.chunk);
		mCurr.entire = savedInstanceState.getBoolean("Entire", mCurr.entire);
		mCurr.online = savedInstanceState.getBoolean("Online", mCurr.online);
		mCurr.prelim = savedInstanceState.getBoolean("Prelim", mCurr.prelim);
		mCurr.tmout = savedInstanceState.getString("Tmout", mCurr.tmout);
	}

	@Override
	protected void onResume() {
		super.onResume();

		doFillOptions();
		doManageControls();
	}

	// Helpers
	private void doLoadOptions()
	{
		mCurr.chunk = Integer.toString(Dator.getInt(1514));
		mCurr.entire = Dator.getFlag(1529);
		mCurr.online = Dator.getFlag(1503);
		mCurr.prelim = Dator.getFlag(1537);
		mCurr.tmout = Integer.toString(Dator.getInt(1526, 1));
		mOrig.dup(mCurr);
		log(3, "Loaded options: count=%s, entire=%s, online=%s, prelim=%s, timeout=%s",
				mCurr.chunk, mCurr.entire, mCurr.online, mCurr.prelim, mCurr.tmout);
	}

	private void doFillOptions()
	{
		Utility.setText(this, R.id.editChunk, mCurr.chunk);
		mContView.setSelection(mCurr.entire ? 1 : 0);
		mOnlineView.setChecked(mCurr.online);
		mPrelimView.setChecked(mCurr.prelim);
		Utility.setText(this, R.id.editTmout, mCurr.tmout);
	}

	private void doTakeOptions()
	{
		mCurr.chunk = Utility.getText(mChunkView);
		mCurr.entire = mContView.getSelectedItemPosition() == 1;
		mCurr.online = mOnlineView.isChecked();
		mCurr.prelim = mPrelimView.isChecked();
		mCurr.tmout = Utility.getText(mTmoutView);
	}

	private void doManageControls()
	{
		// Online answers come from timed stations (Marshal), so other modes do not offer them.
		Utility.setVisibility(this, R.id.layoutOnline,
				(isSuper() || isTimed()) ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty field counts as 0, like an empty integer in the Dator. Anything that is not a
	 * whole number of 0 or more gives -1.
	 */
	private static int toCount(String text)
	{
		if (text == null || text.isEmpty())
			return 0;
		try {
			int n = Integer.parseInt(text);
			return n < 0 ? -1 : n;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Both numbers are tested so that all complaints appear in one toast; bad fields turn red.
	 */
	private boolean doTestOptions()
	{
		String warn = "";
		boolean ok = toCount(mCurr.chunk) >= 0;
		mChunkView.setTextColor(ok ? 0xff000000 : 0xffff0000);
		if (!ok)
			warn += "\n" + getString(R.string.feed_chunk) + ": " + getString(R.string.ini_err_illegal_value);
		ok = toCount(mCurr.tmout) >= 0;
		mTmoutView.setTextColor(ok ? 0xff000000 : 0xffff0000);
		if (!ok)
			warn += "\n" + getString(R.string.feed_timeout) + ": " + getString(R.string.ini_err_illegal_value);

		if (!warn.isEmpty()) {
			Utility.showToast(this, warn.substring(1), Gravity.TOP, 0xffff0000);
			return false;
		}
		return true;
	}

	private void doSaveOptions()
	{
		Dator.setData(1514, toCount(mCurr.chunk));
		Dator.setData(1529, mCurr.entire);
		Dator.setData(1503, mCurr.online);
		Dator.setData(1537, mCurr.prelim);
		Dator.setData(1526, 1, toCount(mCurr.tmout));
		log(3, "Saved options: count=%d, entire=%s, online=%s, prelim=%s, timeout=%d",
				Dator.getInt(1514), mCurr.entire, mCurr.online, mCurr.prelim, Dator.getInt(1526, 1));
		mOrig.dup(mCurr);
	}

	private boolean isChanged()
	{
		return !mCurr.equals(mOrig);
	}

	// Action handlers
	public void actionDone(View view)
	{
		log(3, "DONE button pressed");
		doTakeOptions();
		if (!doTestOptions())
			return;

		doSaveOptions();
		setRes(RESULT_OK);
		finish("DONE action");
	}

	/**
	 * Back leaves only without unsaved changes; otherwise a hint points at the Done button and the
	 * screen stays.
	 */
	@Override
	protected boolean handleBack(String button) {
		log(3, "%s button pressed", button);
		doTakeOptions();
		if (!isChanged())
			return true;

		Utility.showToast(this, R.string.warn_save_settings, Utility.getText(this, R.id.buttonDone), 0);
		return false;
	}

}
