/*
 * Shows one row of map settings per active station, plus shared orientation, scale and
 * equidistance fields, and tracks where the map files come from. Settings are read from Dator into
 * mCurr and into the rows, edited in the views, and written back to Dator on DONE or SHOW; mOrig
 * keeps the last stored copy so that unsaved edits can be detected. The source is picked through
 * the Linker activity. Depending on its link kind, maps are either read from a local directory or
 * downloaded as a tar archive and unpacked into mMapsDir. Static helpers work out race, station
 * and map-file paths and check whether maps are present.
 */
package cz.yq.ant;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Maps extends AntActivity {

	private static final String NAME = Maps.class.getSimpleName();
	private static int smCounter = 0;

	/**
	 * Operation offsets inside a row's block of view IDs; actionOperation gets them back as id %
	 * ID_BLOCK, so they must stay below ID_BLOCK.
	 */
	private final int ZOOM = 1;
	private final int COMPLETE = 2;
	private final int ANGLE = 3;
	private final int CIRCULAR = 4;
	private final int SHOW = 5;
	/**
	 * Row i owns the view IDs from ID_BASE + i * ID_BLOCK upward, so row 2 starts at 0x840200 and
	 * its SHOW button is 0x840205.
	 */
	private static final int ID_BASE = 0x840000;
	private static final int ID_BLOCK = 0x100;

	// Tar header layout
	private static final int NAME_POS = 0;
	private static final int NAME_LEN = 100;
	private static final int SIZE_POS = 124;
	private static final int SIZE_LEN = 12;
	private static final int TYPE_POS = 156;
	private static final int TYPE_LEN = 1;
	/**
	 * These are the ASCII codes of '0' and '5', the tar type bytes that doUnpack switches on.
	 */
	private static final int FLAG_REG = 48;
	private static final int FLAG_DIR = 53;
	
	// Data
	private int mType;
	private String mEventID;
	private String mMapsDir;
	private String mMapIni;
	/**
	 * Holds mClassCnt + 1 names, for indices 0 through mClassCnt, looked up by each row's class
	 * index.
	 */
	private ArrayList<String> mClassSet;
	private int mClassCnt;
	/**
	 * mCurr holds the values being edited; mOrig holds the values last loaded from or saved to
	 * Dator, and isChanged compares the two.
	 */
	private ParamSet mCurr;
	private ParamSet mOrig;
	
	// Views
	private ViewGroup mVerticalLayout;
	private ScrollView mScroll;

	private int mCurClassWidth;
	private int mMaxClassWidth;
	private int mCurNumWidth;
	private int mMaxNumWidth;
	private EditText mScaleView;
	private EditText mEquidistView;
	private RadioButton mPortrait;
	private RadioButton mLandscape;

	// Common
	private ArrayList<Row> mRows;
	/**
	 * Built-in source addresses handed to the Linker activity as its "Built-in" extra.
	 */
	private String[] maBuiltIn;
	
	// Inner structures
	private class ParamSet {
		int kind;
		String URL;
		String username;
		String password;
		boolean orient;
		String scale;
		String equidist;
		
		private void dup(ParamSet other) {
			URL = other.URL;
			kind = other.kind;
			username = other.username;
			password = other.password;
			orient = other.orient;
			scale = other.scale;
			equidist = other.equidist;
		}
		
		private void dump() {
			log(3, "Dump=%s:%s:%s:%s:%s:%s:%s",
					kind, URL, username, password, orient ? "P" : "L",
					scale, equidist);
		}
		
		/**
		 * Compares only the source URL, so any other change does not count as a new source.
		 */
		private boolean hasNewSrc(ParamSet other) {
			return !URL.equals(other.URL);
		}
		
		/**
		 * Overloads rather than overrides Object.equals, so collections will not use it; kind is
		 * left out of the comparison.
		 */
		private boolean equals(ParamSet other) {
			return URL.equals(other.URL)
					&& orient == other.orient
					&& username.equals(other.username)
					&& password.equals(other.password)
					&& scale.equals(other.scale)
					&& equidist.equals(other.equidist);
		}
		
		/**
		 * Covers only the fields edited on this screen, which lets a URL change made through the
		 * Linker go unreported.
		 */
		private boolean isChanged(ParamSet other) {
			return orient != other.orient
					|| !scale.equals(other.scale)
					|| ! equidist.equals(other.equidist);
		}
	}
	
	
	/**
	 * mRows keeps a Row for every station, including those that are off, so a list index always
	 * matches the station index; rows with mOn false have no views.
	 */
	class Row {
		int mIdx;
		boolean mOn;

		View mLayout;
		TextView mClassView;
		TextView mNumView;
		EditBox mZoomView;
		EditBox mAngleView;
		ToggleButton mCompleteView;
		ToggleButton mCircularView;
		ImageButton mShowView;
		
		int mNum;
		int mClassIdx;
		String mClassName;
		int mZoomData;
		int mAngleData;
		boolean mCompleteData;
		boolean mCircularData;
	}

	// Activity life
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when startCreation refuses, leaving every field unset.
        if (!startCreation(NAME, ++smCounter)) return;
        
        setAppLocale();
        setResources(R.layout.activity_maps, R.menu.menu_help);
        setTitle(R.string.action_maps);
       
        mCurr = new ParamSet();
        mOrig = new ParamSet();
        
        // Init access to controls common for all calls
		mVerticalLayout = (ViewGroup)findViewById(R.id.maps_layout);
		
		mEventID = Dator.getStr(1423);
		doLoadOptions();
		// Must run after doLoadOptions, because it needs mCurr.URL.
		mMapsDir = getRaceDir(mCurr.URL, mEventID);

		mRows = new ArrayList<>();
		mClassCnt = Dator.getInt(214);
		mClassSet = new ArrayList<>();
		// The loop bound is inclusive so that index mClassCnt is also filled, and it has to run
		// before doBuildRows, which takes class names from this list.
		for (int i = 0; i <= mClassCnt; i++)
			mClassSet.add(i, Dator.getStr(230, i));
		doBuildRows();
		findViewById(R.id.buttonDone).requestFocus();
		
		mScroll = (ScrollView)findViewById(R.id.scrollView);
		
		createHelp(HelpDialog.Topic.MAPS);
		
		Utility.setText(this, R.id.textSourceHead, getString(R.string.maps_title) + ":");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Initialize controls and constants for Linker
        maBuiltIn = new String[] {
            "https://orienteering.example/download-maps.cgi?id=$race_id"
        };

		// Store view object references for easier access
		mScaleView = (EditText)findViewById(R.id.editScale);
		mEquidistView = (EditText)findViewById(R.id.editEquidist);
		mPortrait = (RadioButton)findViewById(R.id.radioPortrait);
		mLandscape = (RadioButton)findViewById(R.id.radioLandscape);

		// Set texts
		Utility.setText(this, R.id.textScale, getString(R.string.scale) + ":");
		Utility.setText(this, R.id.textEquidist, getString(R.string.equidist) + ":");

		// Set links for Enter key
		Utility.setNext(this, R.id.editScale, R.id.editEquidist);
		Utility.setNext(this, R.id.editEquidist, -1);

		// With no source configured, the Linker activity opens at once; its result comes back in
		// onActivityResult.
		if (mCurr.URL.isEmpty())
			callLinker("initial configuration");
	}
	
	/**
	 * The directory counts as present if mapsDir + subDir exists; mapsDir is expected to end with
	 * a slash.
	 */
	private static boolean testSubdir(String mapsDir, String subDir)
	{
		log(NAME, 2, "Testing directory %s%s", mapsDir, subDir);
		return new File(mapsDir + subDir + "/").exists();
	}
	
	/**
	 * Kind 3 uses the link address as the base directory and kinds 5 and 6 use a "maps/" folder
	 * under the path stored at Dator key 48. Either way, an eventId subfolder is appended only if
	 * it exists and is not already the last path part; any other kind returns null. For example,
	 * "/data/m" with eventId "E1" and an existing "/data/m/E1" gives "/data/m/E1/".
	 */
	public  static String getRaceDir(String URL, String eventId)
	{
		String path = null;
		int kind = Linker.getLinkType(URL);
		switch (kind) {
		
		case 3: // Directory
			path = Linker.getLinkAddr(URL);
			if (!path.endsWith("/"))
				path += "/";
			if (!eventId.isEmpty() && !path.endsWith("/" + eventId + "/")
					&& testSubdir(path, eventId))
				path += eventId + "/";
			break;

		case 5:
		case 6:
			path = Dator.getStr(48) + "maps/";
			if (!eventId.isEmpty() && !path.endsWith("/" + eventId + "/")
						&& testSubdir(path, eventId))
				path += eventId + "/";
			break;
		}

		log(NAME, 3, "Returning maps base dir %s", path);
		return path;
	}
	
	/**
	 * When classes exist, a "map" subfolder is preferred over "maps", and then a folder named
	 * after the class name is preferred over the class code; each step is skipped when its folder
	 * is missing. Without classes, baseDir is returned unchanged.
	 */
	public static String getStatDir(String baseDir, int statIdx)
	{
		String dir = baseDir;
	
		if (Dator.getInt(214) > 0) {
			// Solve class for current station
			int classIdx = Dator.getInt(1810, statIdx);
			String className = Dator.getStr(230, classIdx);
			String classCode = Dator.getStr(223, classIdx);
			
			// Compose directory name within base directory
			if (testSubdir(baseDir, "map"))
				dir += "map/";
			else if (testSubdir(baseDir, "maps"))
				dir += "maps/";

			if (testSubdir(dir, className))
				dir += className + "/";
			else if (testSubdir(dir, classCode))
				dir += classCode + "/";
		}

		log(NAME, 3, "Returning maps station dir %s", dir);
		return dir;
	}
	
	/**
	 * For scale 1 and id 1 with ext "gif" this gives mapDir + "map-1.1.gif".
	 */
	public static String getMapFileName(String mapDir, int scale, int id, String ext)
	{
		String fn = mapDir + String.format("map-%d.%d.%s", scale, id, ext);
		
		return fn;
	}
	
	/**
	 * Looks for the GIF before the PNG, so the GIF wins when both exist; on a miss only the PNG
	 * name is logged, and only when show is set.
	 */
	public static File getMapFile(String mapDir, int scale, int id, boolean show)
	{
		String fn = getMapFileName(mapDir, scale, id, "gif");
		File mapFile = new File(fn);
		if (mapFile.exists()) {
			log(NAME, 3, "Returning file %s", fn);
			return mapFile;
		}
		fn = getMapFileName(mapDir, scale, id, "png");
		mapFile = new File(fn);
		if (mapFile.exists()) {
			log(NAME, 3, "Returning file %s", fn);
			return mapFile;
		}

		if (show)
			log(NAME, 6, "File %s does not exist!", fn);
		return null;
	}

	/**
	 * Builds the name without checking that the file exists.
	 */
	public static String getDescrFilename(String mapDir, int scale, int id)
	{
		String fn = mapDir + String.format("dsc-%d.%d.gif", scale, id);
		log(NAME, 3, "Returning file %s", fn);
		return fn;
	}

	// Interface with Android system
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Copies the edit fields into mCurr first so that the scale and equidistance written below
		// are current.
		doTakeOptions();
		for (int i = 0; i < mRows.size(); i++) {
			Row r = mRows.get(i);
			String idx = Integer.toString(i);
			log(3, "Saving station #%d", i);
			// Keys carry the row index, so restoring needs the same rows in the same order, which
			// onCreate rebuilds from Dator before this runs.
			outState.putBoolean("Complete" + idx, r.mCompleteData);
			outState.putBoolean("Circular" + idx, r.mCircularData);
			outState.putInt("Zoom" + idx, r.mZoomData);
			outState.putInt("Angle" + idx, r.mAngleData);
		}
		
		outState.putString("Scale", mCurr.scale);
		outState.putString("Equidist", mCurr.equidist);
		outState.putBoolean("Orientation", mCurr.orient);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		for (int i = 0; i < mRows.size(); i++) {
			Row r = mRows.get(i);
			String idx = Integer.toString(i);
			log(3, "Restoring station #%d", i);
			r.mCompleteData = savedInstanceState.getBoolean("Complete" + idx);
			r.mCircularData = savedInstanceState.getBoolean("Circular" + idx);
			r.mZoomData = savedInstanceState.getInt("Zoom" + idx);
			r.mAngleData = savedInstanceState.getInt("Angle" + idx);
		}
		
		mCurr.scale = savedInstanceState.getString("Scale");
		mCurr.equidist = savedInstanceState.getString("Equidist");
		mCurr.orient = savedInstanceState.getBoolean("Orientation", false);
		
		// Overwrites the scale and equidistance just read from the bundle with the text the edit
		// views hold after the platform restored them.
		doTakeOptions();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Pushes mCurr into the views before the controls are laid out, so every resume shows the
		// model values.
		doFillOptions();
		doManageControls();
	}

	public void hndExit() {
		finish("approval by user");
	}

	
	// Control handlers
	private void doAssignControls(Row r)
	{
		log(2, "Assigning controls of row %d", r.mIdx);
		// Inflated without attaching; doBuildRows adds the layout to mVerticalLayout itself.
		r.mLayout = LayoutInflater.from(this).inflate(R.layout.row_maps, 
					mVerticalLayout, false);
		r.mClassView = (TextView)r.mLayout.findViewById(R.id.textClass);
		r.mNumView = (TextView)r.mLayout.findViewById(R.id.textNum);
		r.mZoomView = (EditBox)r.mLayout.findViewById(R.id.editZoom);
		r.mZoomView.setContentDescription("Zoom #" + r.mIdx);
		r.mAngleView = (EditBox)r.mLayout.findViewById(R.id.editAngle);
		r.mAngleView.setContentDescription("Angle #" + r.mIdx);
		r.mCompleteView = (ToggleButton)r.mLayout.findViewById(R.id.toggleComplete);
		r.mCompleteView.setContentDescription("Complete #" + r.mIdx);
		r.mCircularView = (ToggleButton)r.mLayout.findViewById(R.id.toggleCircular);
		r.mCircularView.setContentDescription("Circular #" + r.mIdx);
		r.mShowView = (ImageButton)r.mLayout.findViewById(R.id.buttonShow);
		r.mShowView.setContentDescription("Show #" + r.mIdx);

		// The layout gets offset 0 and the buttons get their operation offsets, so actionOperation
		// can decode a clicked view's ID back to row and operation.
		int base = ID_BASE + r.mIdx * ID_BLOCK;
		r.mLayout.setId(base + 0);
		r.mZoomView.setId(ID_BASE, ID_BLOCK, r.mIdx, ZOOM);
		r.mAngleView.setId(ID_BASE, ID_BLOCK, r.mIdx, ANGLE);
		r.mCompleteView.setId(base + 0x2);
		r.mCircularView.setId(base + 0x4);
		r.mShowView.setId(base + 0x5);
		// base + 0x1 and base + 0x3 are the ZOOM and ANGLE offsets, so Enter moves from zoom to
		// angle and stops there.
		Utility.setNext(r.mLayout, base + 0x1, base + 0x3);
		Utility.setNext(r.mLayout, base + 0x3, -1);
	}

	private void doSetValues(Row r)
	{
		r.mClassView.setText(r.mClassName);
		r.mNumView.setText(Integer.toString(r.mNum));
		r.mZoomView.setVal(r.mZoomData);
		r.mAngleView.setVal(r.mAngleData);
		r.mCompleteView.setChecked(r.mCompleteData);
		r.mCircularView.setChecked(r.mCircularData);
	}

	private void doBuildRows()
	{
		log(3, "Building rows");

		// Clears the rows, the measured widths and the layout so that a rebuild, as from
		// actionRestore or a Lister result, starts empty.
		mRows.clear();
		mMaxClassWidth = 0;
		mMaxNumWidth = 0;
			
		mVerticalLayout.removeAllViews();
		int cnt = Dator.getInt(1814);
		// Read new data
		Utility.setVisibility(this, R.id.textNoStation, View.VISIBLE);
		for (int i = 0; i < cnt ; i++) {
			Row r = new Row();
			
			// Row setup
			r.mIdx = i;
			r.mOn = Dator.getFlag(1832, i);
			if (r.mOn) {
				doAssignControls(r);
				Utility.setVisibility(this, R.id.textNoStation, View.GONE);
				r.mNum = Dator.getInt(1831, i);
				if (mClassCnt > 0) {
					r.mClassIdx = Dator.getInt(1810, i);
					// Assumes Dator key 1810 gives an index between 0 and mClassCnt.
					r.mClassName = mClassSet.get(r.mClassIdx);
				} else {
					r.mClassIdx = 0;
					r.mClassName = "";
				}
				// Read and fill data
				r.mZoomData = Dator.getInt(1261, i);
				r.mAngleData = Dator.getInt(1202, i);
				r.mCompleteData = Dator.getFlag(1211, i);
				r.mCircularData = Dator.getFlag(1209, i);
				log(3, "Loaded station #%d (%d%%, %d%c)", i, r.mZoomData, r.mAngleData, '\u00B0');

				// Let the controls be managed by the platform
				mVerticalLayout.addView(r.mLayout);
				doSetValues(r);
				
				// Measure fields
				int lw = Utility.getTextViewWidth(this, r.mClassView);
				log(3, "mClass '%s', width %d", r.mClassName, lw);
				if (lw > mMaxClassWidth)
					mMaxClassWidth = lw;

				lw = Utility.getTextViewWidth(this, r.mNumView);
				log(3, "Num '%d', width %d", r.mNum, lw);
				if (lw > mMaxNumWidth)
					mMaxNumWidth = lw;
			}
			mRows.add(r);
		}
	}
	
	/**
	 * The class column may take whatever screen width is left after both margins, the number
	 * column, four 3-digit fields, one 2-digit field and a tenth of the density in DPI. For
	 * example, width 1080, margins 32, number 60, wI 100, w2 70 and 420 dpi give 1080 - (64 + 60 +
	 * 400 + 70) - 42 = 444, so a measured 500 is cut to 444.
	 */
	private void getCurClassWidth()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Resources res = getResources();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mCurClassWidth = mMaxClassWidth;
		
		float wMargins = res.getDimension(R.dimen.activity_horizontal_margin);
		float wNum = mMaxNumWidth;
		float wI = res.getDimension(R.dimen.station_3dig_field_width);
		float w2 = res.getDimension(R.dimen.station_2dig_field_width);
		int margin = metrics.densityDpi / 10;
		int maxWidth = metrics.widthPixels - (int)(2 * wMargins + wNum + 4 * wI + w2) - margin;
		log(2, "Window parameters: m=%f, wn=%f, wi=%f, w2=%f", wMargins, wNum, wI, w2);
		
		log(3, "Window: %d, mClass width: %d, Max width: %d", metrics.widthPixels, mCurClassWidth, maxWidth);
		if (mCurClassWidth > maxWidth)
			mCurClassWidth = maxWidth;
	}

	/**
	 * Returns early for indices past the list and for inactive rows, whose views were never
	 * created.
	 */
	private void doManageControls(int rowIdx)
	{
		if (rowIdx >= mRows.size())
			return;
		
		Row r = mRows.get(rowIdx);
		if (!r.mOn)
			return;
		
		if (mClassCnt > 0) {
			r.mClassView.setVisibility(View.VISIBLE);
			r.mClassView.setWidth(mCurClassWidth);
		} else
			r.mClassView.setVisibility(View.GONE);
		
		log(2, "Managing row %d, complete=%d", rowIdx, (r.mCompleteData ? 1 : 0));

		// Show works only when a source kind is set. A complete row hides angle and circular but
		// keeps their space, because INVISIBLE is used rather than GONE.
		r.mShowView.setEnabled(mCurr.kind != 0);
		r.mAngleView.setVisibility(r.mCompleteData ? View.INVISIBLE : View.VISIBLE);
		r.mCircularView.setVisibility(r.mCompleteData ? View.INVISIBLE : View.VISIBLE);
	}
	
	private void doManageControls()
	{
		log(2, "Managing controls");

		getCurClassWidth();
		for (int i = 0; i < mRows.size(); i++) {
			doManageControls(i);
		}
		
		Utility.setText(this, R.id.textSourceURL, mCurr.URL);
		// The URL is shown only for kinds 3 and up, and download is enabled only for kinds 5 and
		// up, the two kinds getRaceDir maps to the downloaded folder.
		Utility.setVisibility(this, R.id.textSourceURL, (mCurr.kind >= 3 ? View.VISIBLE : View.INVISIBLE));
		Utility.setEnabled(this, R.id.buttonDownload, mCurr.kind >= 5);

		log(2, "Managed controls");
	}
	
	// Helpers
	private void doLoadOptions()
	{
		mCurr.orient = Dator.getFlag(34);
		mCurr.URL = Dator.getStr(1256);
		mCurr.kind = Linker.getLinkType(mCurr.URL);
		mCurr.scale = Dator.getStr(1240);
		mCurr.equidist = Dator.getStr(1219);
		// Takes a snapshot so that isChanged starts out false.
		mOrig.dup(mCurr);
	}
	
	/**
	 * Reads the row's views into its data fields, then stores them in Dator under the station
	 * index.
	 */
	private void doSaveData(Row r)
	{
		int idx = r.mIdx;
		r.mZoomData = r.mZoomView.getVal();
		r.mAngleData = r.mAngleView.getVal();
		r.mCompleteData = r.mCompleteView.isChecked();
		r.mCircularData = r.mCircularView.isChecked();
		
		Dator.setData(1261, idx, r.mZoomData);
		Dator.setData(1202, idx, r.mAngleData);
		Dator.setData(1211, idx, r.mCompleteData);
		Dator.setData(1209, idx, r.mCircularData);		
	}
	
	/**
	 * Stores only the shared orientation, scale and equidistance; the URL is stored in
	 * onActivityResult.
	 */
	private void doSaveData()
	{
		Dator.setData(34, mCurr.orient);
		Dator.setData(1240, mCurr.scale);
		Dator.setData(1219, mCurr.equidist);
	}
	
	private void doSaveOptions()
	{
		doSaveData();
		for (int i = 0; i < mRows.size(); i++) {
			Row r = mRows.get(i);
			if (r.mOn)
				doSaveData(r);
		}
		// Resets the snapshot after saving, so isChanged reports no changes until the next edit.
		mOrig.dup(mCurr);
	}
	
	private void doFillOptions()
	{
		if (mCurr.orient)
			mPortrait.setChecked(true);
		else
			mLandscape.setChecked(true);
		
		Utility.setText(this, R.id.editScale, mCurr.scale);
		Utility.setText(this, R.id.editEquidist, mCurr.equidist);
	}
	
	private void doTakeOptions()
	{
		mCurr.scale = mScaleView.getText().toString();
		mCurr.equidist = mEquidistView.getText().toString();
	}
	
	/**
	 * Row views are compared with the row data last loaded or saved, not with mOrig, so any edited
	 * row counts as a change.
	 */
	private boolean isChanged()
	{
		if (mCurr.isChanged(mOrig))
			return true;

		for (int i = 0; i < mRows.size(); i++) {
			Row r = mRows.get(i);
			if (r.mOn) {
				if (r.mZoomView.getVal() != r.mZoomData
						|| r.mAngleView.getVal() != r.mAngleData
						|| r.mCompleteView.isChecked() != r.mCompleteData
						|| r.mCircularView.isChecked() != r.mCircularData)
					return true;
			}
		}
		return false;
	}

	private void callLinker(String where)
	{
		log(3, "Calling linker due to %s", where);
		Intent intent = new Intent(getBaseContext(), Linker.class);
		intent.putExtra("Title", getString(R.string.maps_title));
		intent.putExtra("Hint", getString(R.string.maps_hint));
		// The Linker's reply returns under the Linker request code and is handled in
		// onActivityResult.
		intent.putExtra("Flags", 12304);
		intent.putExtra("DefFile", "");
		intent.putExtra("TxtNone", getString(R.string.maps_none));
		intent.putExtra("Built-in", maBuiltIn);
		intent.putExtra("URL", mCurr.URL);
		startActivityForResult(intent, Utility.Mod.Linker.ordinal());
	}
	
	// Action handlers
	public void actionSettings(View v)
	{
		callLinker("button pressed");
	}
	
	/**
	 * The view ID is split into row and operation. For example, 0x840305 becomes id 0x305, row
	 * (0x305 / 0x100) % 0x100 = 3 and operation 0x305 % 0x100 = 5, which is SHOW.
	 */
	public void actionOperation(View view)
	{
		int id = view.getId() - ID_BASE;
		int rowIdx = (id / ID_BLOCK) % ID_BLOCK;
		int operation = id % ID_BLOCK;
		
		log(3, "Invoked operation %d on row %d", operation, rowIdx);
		Row row = mRows.get(rowIdx);
		switch (operation) {
			case ZOOM:
				return;

			case ANGLE:
				return;

			case COMPLETE:
				// Only the complete toggle changes the layout at once; other edits are read from
				// the views when saving.
				row.mCompleteData = row.mCompleteView.isChecked();
				doManageControls(rowIdx);
				return;
				
			case CIRCULAR:
				return;

			case SHOW:
				// The row and the shared options are stored in Dator before the Marshal activity
				// starts, so it sees the values on screen. A failed map check shows a prompt
				// instead.
				if (checkCurrMaps(null)) {
					doSaveData(row);
					doSaveData();
					log(3, "Dispatching Marshal Activity for showing maps at Station #%d/%s", row.mNum, row.mClassName);
					Intent intent = new Intent(this, Marshal.class);
					Bundle data = new Bundle();
					data.putInt("SectIdx", row.mIdx);
					data.putString("CompName", "");
					data.putInt("CompIdx", -1);
					intent.putExtras(data);
					startActivityForResult(intent, Utility.Mod.Marshal.ordinal());
				}
				return;

			default:
				return;
		}
	}
	
	public void actionRadio(View view)
	{
		log(3, "Radiobutton Orientation pressed");
		int id = view.getId();
		if (id == R.id.radioPortrait)
			mCurr.orient = true;
		else if (id == R.id.radioLandscape)
			mCurr.orient = false;
	}
	
	/**
	 * Parses mMapsDir + mMapIni. A result of 2 shows the last report; any other result restarts
	 * this activity so that every row is read again from Dator.
	 */
	public void hndLoadIni()
	{
		if (mMapIni != null) {
			try {
	    		InputStreamReader r = Utility.openReader(mMapsDir + mMapIni, null);
	        	if (Configure.parseIniFile(r, 3, null) == 2)
	        		Lister.showLastReport(this);
	    		else {
           			Intent intent = new Intent(this, Maps.class);
           			startActivity(intent);
	        		finish();
	    		}
        	} catch (Exception e) {
        	}
        }

	}

	/**
	 * Picks the first ".ini" entry that listFiles returns, and that order is not defined. It also
	 * clears mMapIni before the search, unless the directory check fails.
	 */
	private boolean doFindIni()
	{
		File dir = new File(mMapsDir);
		log(3, "Opening directory %s", dir.getAbsolutePath());
		if (!dir.isDirectory() || !dir.canRead())
			return false;
			
		File[] dirList = dir.listFiles();
		mMapIni = null;
		if (dirList != null) {
			for (File f : dirList) {
				if (f.getPath().endsWith(".ini")) {
					mMapIni = f.getName();
					return true;
				}
			}
		}
		
		return false;
    }
    
   /**
    * Compares canonical paths, so ".." parts and links are resolved first. Appending the separator
    * keeps "/x/maps2/a" from passing as inside "/x/maps".
    */
   private static boolean isInsideDir(File dir, File f) throws IOException
    {
    	String base = dir.getCanonicalPath();
    	String path = f.getCanonicalPath();
    	return path.equals(base) || path.startsWith(base + File.separator);
    }

   /**
    * Tar header fields are padded with NUL bytes, so the text is cut at the first NUL; it is
    * decoded with the platform default charset.
    */
   private String decodeString(byte[] bytes, int offset, int size)
    {
    	 String s = new String(bytes, offset, size);
    	 int pos = s.indexOf('\0');
    	 if (pos == -1)
    		 return s;
    	 
         return s.substring(0, pos);
    }
    
    /**
     * Empties mMapsDir, or creates it, and then reads the archive in 512-byte blocks. The control
     * flag switches between a header block and the data blocks of the current file. After each
     * file is completed, the substituted URL is stored at Dator key 1027, the value checkMaps
     * compares for kinds 5 and 6.
     */
    private void doUnpack(String fileName)
    {
    	FileInputStream in = null;
    	// tar archive blocks
    	String current = "";		// Currently unpacked file name
    	byte[] block = new byte[512];	// Buffer holding data from just one tar block
    	int done = 0;					// Count of currenly saved bytes of the current file
    	int total = 0;					// Total size of current file
    	boolean control = true;			// Is the contents of the buffer a control block?
    	int files = 0;
    	FileOutputStream file = null;
    	
    	mMapIni = null;
    	log(3, "Unpacking mPartsMap tarball");
    	try {
	    	in = new FileInputStream(new File(fileName));
	    	File mapDir = new File(mMapsDir);
	    	if (mapDir.exists()) {
	    		log(3, "Removing content of '%s'", mMapsDir);
	    		Utility.removeDirContent(mapDir);
	    	} else {
	    		if (!mapDir.mkdirs()) {
	    			Utility.showMsgBox(this, getString(R.string.err_dir_create) + "\n"
	    						+ getString(R.string.path) + ": " + mMapsDir, null);
	    			in.close();
	    			return;
	    		}
	    	}
	    	
	    	log(3, "Unpacking tar archive");
	    	for(;;) {
	    		int l = in.read(block);
				if (l == -1)
					break;
				// Tar blocks are exactly 512 bytes, so a short read is treated as a damaged
				// archive.
				if (l != block.length) {
					Utility.showMsgBox(this, getString(R.string.maps_tar_error), null);
    	    		in.close();
    	    		if (file != null)
    					file.close();
    	    		return;
				}
				
				if (control) {
		    		// Decode the control block
	    			if (block[0] == 0)
	    				break;

	    			current = decodeString(block, 0, 100);
	    			log(3, "Found control block of file '%s'", current);
	    			
	    			// Names are made relative to mMapsDir by removing a leading "./" and a leading
	    			// mEventID folder.
	    			if (current.startsWith("./"))
	    				current = current.substring(2);
		    		if (current.startsWith(mEventID + "/"))
		    			current = current.substring(mEventID.length() + 1);

					File f;
					switch (block[156]) {
					case (byte)'0': // Regular file
						// The size field holds octal digits, so "00000002024" gives 1044 bytes;
						// spaces are removed before parsing.
						total = Integer.parseInt(decodeString(block, 124, 12).replaceAll(" ", ""), 8);
						f = new File(mMapsDir + current);
						// Entries whose resolved path falls outside mapDir are refused and end the
						// unpacking.
						if (!isInsideDir(mapDir, f)) {
							Utility.showMsgBox(this, getString(R.string.maps_tar_error), null);
							in.close();
							return;
						}
						file = new FileOutputStream(f);
						done = 0;
						control = false;
						// An empty file gets no data blocks, so it is closed and counted right
						// away and the next block is read as a header.
						if (total == 0) {
							file.close();
							file = null;
							control = true;
							files++;
							Dator.setData(1027, Linker.doSubstURL(mCurr.URL, mEventID));
						}
						// Keeps the last ".ini" name seen, relative to mMapsDir, for hndLoadIni.
						if (current.endsWith(".ini"))
							mMapIni = current;
						break;
	
					case (byte)'5': // Directory
					    f = new File(mMapsDir + current);
					    if (!isInsideDir(mapDir, f)) {
					    	Utility.showMsgBox(this, getString(R.string.maps_tar_error), null);
					    	in.close();
					    	return;
					    }
				    	if (f.exists())
				    		log(3, "Directory '%s%s' exists", mMapsDir, current);
				    	else if (f.mkdirs())
		    				log(3, "Created directory '%s%s'", mMapsDir, current);
				    	else {
			    			Utility.showMsgBox(this, getString(R.string.err_dir_create) + "\n"
		    						+ getString(R.string.path) + ": " + mMapsDir + current, null);
		    	    		in.close();
			    			return;
				    	}
						break;
	
					default:
						log(6, "Unknown control block type '%c'(0x%02X) with name '%s'",
								block[156], block[156], mMapsDir + current);
						Utility.showMsgBox(this, getString(R.string.maps_tar_error), null);
	    	    		in.close();
	    	    		return;
					}
			   } else {
				    // Store the data
		    		int toSave;
		    		// The last block is only partly used. For example, 1300 bytes are written as
		    		// 512, 512 and then 276, after which the next block is a header.
		    		if (done + 512 <= total)
		    			toSave = 512;
		    		else
		    			toSave = total - done;
		    		file.write(block, 0, toSave);
		    		done += toSave;
		    		if (done == total) {
		    			control = true;
		    			file.close();
		    	   		log(3, "Saved file '%s%s' (%d bytes)", mMapsDir, current, total);
	    	    		files++;
	    	    		Dator.setData(1027, Linker.doSubstURL(mCurr.URL, mEventID));
		    			file = null;
		    		}
		   }
    	}
    	in.close();
    	
    	// hndLoadIni is named as the handler of this message box.
    	Utility.showMsgBox(this, String.format("Saved %d files.", files), "hndLoadIni");


		} catch (Exception e) {
			Utility.closeQuietly(in);
			Utility.closeQuietly(file);
			String msg = getString(R.string.err_file_read) + "\n";
			msg += e.getLocalizedMessage();
			log(6, "Cannot load file!\n%s", e);
			e.printStackTrace();
			Utility.showMsgBox(this, msg, null);
			return;
		}
    }
    
    @Override
    protected void postLoad(boolean failed, String data)
    {
    	log(2, "Reading of mPartsMap tarball finished");

    	killBusy();
    	if (failed)
    		Utility.showMsgBox(this, data, null);
    	else
    		doUnpack(data);
    }
    
    public void actionDownload(View view) 
    {
    	log(3, "Pressed Download");
    	showBusy(R.string.warn_loading_data);
    	// The result arrives in postLoad.
    	new LoadFile(this). execute(mCurr.URL, mEventID, "tmp.maps.tar");
    }
    
    public void actionRestore(View view)
    {
   		log(3, "Restoring due to user request");
        doBuildRows();
    	doManageControls();
   	}

    public void hndLoadMaps()
    {
    	showBusy(R.string.warn_loading_data);
		new LoadFile(this).execute(mCurr.URL, mEventID, "tmp.maps.tar");
    }

     /**
      * An empty URL always fails. For kind 3 the directory must exist and hold map 1.1, either
      * directly when there are no classes or in some station's directory, checked from the last
      * station to the first. Kinds 5 and 6 pass only if the stored marker matches the substituted
      * URL, and every other kind passes.
      */
     private static boolean checkMaps(int kind, String URL, String eventID, String mapDir)
     {
         if (URL.isEmpty())
             return false;

         switch (kind) {
         case 3: // Dir.
             File dir = new File(mapDir);
             if (!dir.isDirectory())
                 return false;

             if (Dator.getInt(214) == 0) {
                 File mapFile = getMapFile(mapDir, 1, 1, false);
                 return mapFile != null;
             }

             int statCnt = Dator.getInt(1814);
             while (statCnt-- > 0) {
                 String statPath = getStatDir(mapDir, statCnt);
                 File mapFile = getMapFile(statPath, 1, 1, false);
                 if (mapFile != null)
                     return true;
             }
             return false;

         case 5:
         case 6:
        	 return Dator.getStr(1027).equals(Linker.doSubstURL(URL, eventID));

         default:
        	 return true;
         }
     }

    /**
     * Builds the inputs from Dator instead of from this screen, so it can be called without an
     * instance.
     */
    public static boolean checkMaps()
    {
    	String URL = Dator.getStr(1256);
    	int kind = Linker.getLinkType(URL);
    	String eventID = Dator.getStr(1423);
    	String mapsDir = getRaceDir(URL, eventID);
    	
    	return checkMaps(kind, URL, eventID, mapsDir);
    }
    
    /**
     * On failure, kinds 5 and 6 ask whether to download through hndLoadMaps, while kind 3 reports
     * the missing directory with handler as the positive choice. Other kinds never fail here.
     */
    private boolean checkCurrMaps(String handler)
    {
    	if (checkMaps(mCurr.kind, mCurr.URL, mEventID, mMapsDir))
    		return true;

		switch (mCurr.kind) {
		case 5:
		case 6:
			Utility.showYesNo(this, R.string.maps_load_warn, "hndLoadMaps", handler);
			return false;
			
		case 3: // Dir.
			Utility.showYesNo(this, String.format(getString(R.string.maps_not_found), mMapsDir), handler, null);
			return false;
			
		default:
			return true;
		}
    }


	public String hndEditCheck(TextView field) {
		return null;
	}


	public void actionDone(View view) {
		if (handleBack("DONE"))
			executeBack();
	}

	@Override
	protected boolean handleBack(String button) {
		log(3, "%s button pressed", button);
		doTakeOptions();
		if (!doTestOptions())
			return false;

		// DONE stores everything and then leaves the way Back does. Back is refused with a hint
		// while edits are unsaved, and it leaves only when the maps check passes; otherwise that
		// check may ask whether to run hndExit.
		if (button.equals("DONE")) {
			doSaveOptions();
			return true;
		} else if (isChanged())
			Utility.showToast(this, R.string.warn_save_settings, Utility.getText(this, R.id.buttonDone), 0);
		else if (checkCurrMaps("hndExit"))
			return true;
		return false;
	}
	

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(reqCode), resCode, data);

		if (reqCode == Utility.Mod.Linker.ordinal() && resCode == RESULT_OK) {
			// Copy link data
			mCurr.URL = data.getStringExtra("URL");
			mCurr.kind = Linker.getLinkType(mCurr.URL);
			mMapsDir = getRaceDir(mCurr.URL, mEventID);
			
        	// Store data to Dator
			Dator.setData(1256, mCurr.URL);
			
			// Store data to original data set
			mOrig.URL = mCurr.URL;
			mOrig.kind = mCurr.kind;

			switch (mCurr.kind) {
			// Kind 0 means no source was chosen, and the screen closes.
			case 0:
				finish("return from", Utility.Mod.Name(reqCode));
				return;
				
			case 3: // Dir
				// For a directory source, an ".ini" found there is applied at once.
				if (doFindIni())
					hndLoadIni();
				break;
			}
			
			doManageControls();
		}
		
		// A Lister result may have changed station data in Dator, so the rows are rebuilt.
		if (reqCode == Utility.Mod.Lister.ordinal() && resCode == RESULT_OK) {
			doBuildRows();
	    	doManageControls();
		}
	}


	/**
	 * Accepts every option set, so handleBack never stops at this step.
	 */
	private boolean doTestOptions()
	{
		return true;
	}

}
