/*
 * Lets the user pick a startlist source, download it into the competitor store kept by Dator, and
 * view the loaded runners, one row for everyone or one row per class. onCreate reads the saved
 * mode, URL and charset, builds the rows, then fills the option text and sets which panels and
 * rows are visible. The Settings button opens Linker; its result sets a new URL, charset and mode
 * and starts doLoadStartlist at once. Loading parses each line with readCompetitor. The static
 * fields set by initStartlistFormat are shared with readCompetitor, so the format must be set up
 * before any line is read.
 */
package cz.yq.ant;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

public class Startlist extends AntActivity {
	private static final String NAME = "Startlist";
	/**
	 * Mode values that are stored with the settings; no constant has the value 2. CLASS shows one
	 * row per class, and every other mode uses a single row.
	 */
	public static final int UNSET = 0, NONE = 1, EXTERN = 3, GLOBAL = 4, CLASS = 5;
	private int mMode, mClasses, mType;
	private String mEventID, mURL, mChs;
	private ViewGroup mVerticalLayout;
	private String[] maBuiltIn;

	/**
	 * Column codes held in smFldMap. A STARTLIST_VOID column is skipped unless its text is a time
	 * in hh:mm:ss form.
	 */
	private static final int STARTLIST_VOID = 0;
	private static final int STARTLIST_ID = 1;
	private static final int STARTLIST_NUM = 2;
	private static final int STARTLIST_CHIP = 3;
	private static final int STARTLIST_NAME = 4;
	private static final int STARTLIST_CLUB = 5;
	private static final int STARTLIST_CLASS = 6;
	private static final int STARTLIST_SUBCLASS = 7;
	private static final int STARTLIST_LEG = 8;
	private static final int STARTLIST_TIME = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// If startCreation returns false, the rest of setup is skipped and no view fields are set.
		if (!startCreation(NAME, ++smCounter)) return;
		setAppLocale();
		setResources(R.layout.activity_startlist, R.menu.menu_help);
		setTitle(R.string.action_startlist);

		mVerticalLayout = (ViewGroup)findViewById(R.id.layoutList);
		// mRows must exist before buildRows, because buildRow takes each row's tag from
		// mRows.size().
		mRows = new ArrayList<Row>();
		mEventID = Dator.getStr(1423);
		mClasses = Dator.getInt(214);
		mMode = Dator.getInt(1729);
		mURL = Dator.getStr(1756);
		mChs = Dator.getStr(1707);
		// mType is used only for the connectivity hint in doLoadStartlist, and it is replaced when
		// Linker returns.
		mType = Linker.getLinkType(mURL);

		Utility.setText(this, R.id.textHint, getString(R.string.startlist_title)+":");
		Utility.setVisibility(this, R.id.textClass, mMode==CLASS?View.VISIBLE:View.INVISIBLE);
		Utility.setVisibility(this, R.id.buttonDownload, mURL.isEmpty()?View.INVISIBLE:View.VISIBLE);

		// Rows must exist before doManageControls, which decides whether each row is shown.
		buildRows();
		doFillOptions();
		doManageControls();

		// The built-in list is read only when doConfigureStartlist launches Linker, so setting it
		// after the rows are built is enough.
		maBuiltIn = new String[] { "https://startlists.example/startlist.txt" };
		createHelp(HelpDialog.Topic.STARTLIST);
	}

	@Override
	protected void onResume() { 
		super.onResume(); // always do it in the first place
		// Refreshes the panels after returning from another activity, such as Linker or Starter.
		doFillOptions();
		doManageControls();
	}

	public void hndExit() {
		finish("approval by user");
	}

	// Dynamically create layout and class for each startlist line

	class Row {
		int mCount;
		/**
		 * Holds the class index, or -1 for the single all-runners row; doListCompetitors filters
		 * on it in CLASS mode.
		 */
		int mIdx;
		/**
		 * The mode the row was built for. doManageControls shows a row only while this equals the
		 * activity's current mode.
		 */
		int mMode;
		String mName;
		View mGroup;
		TextView mClassView;
		TextView mCountView;
		ImageButton mShowView;
	}

	private ArrayList<Row> mRows;

	/**
	 * The tag is the row's position in mRows before it is added, so the caller must add the row
	 * right after this call; actionShow uses the tag to find the row again. The row starts hidden.
	 */
	private void buildRow(Row row, String pName, int pCount, int pMode, int pIdx) {
		final int ix = mRows.size();
		row.mIdx = pIdx;
		row.mMode = pMode;
		row.mName = pName;

		LayoutInflater inflater = LayoutInflater.from(this);
		row.mGroup = inflater.inflate(R.layout.row_startlist, mVerticalLayout, false);
		row.mClassView = (TextView)row.mGroup.findViewById(R.id.textClass);
		row.mCountView = (TextView)row.mGroup.findViewById(R.id.textCount);
		row.mShowView = (ImageButton)row.mGroup.findViewById(R.id.buttonShow);
		row.mClassView.setText(pName);
		row.mCount = pCount;
		row.mCountView.setText(Integer.toString(row.mCount));
		row.mGroup.setTag(ix);
		row.mShowView.setTag(ix);
		// With no competitors there is nothing to show, so the show button is hidden.
		row.mShowView.setVisibility(row.mCount<=0?View.INVISIBLE:View.VISIBLE);
		row.mGroup.setVisibility(View.INVISIBLE);
		mVerticalLayout.addView(row.mGroup);
	}

	/**
	 * In CLASS mode the loop runs from 0 to mClasses inclusive, so mClasses=2 gives three rows
	 * with indexes 0, 1 and 2. Any other mode builds one row with index -1.
	 */
	private void buildRows() {
		final String allRunners = getString(mClasses>1?R.string.startlist_all:R.string.startlist);
		log(2, "Building rows");
		if (mMode!=CLASS) {
			Row row = new Row();
			buildRow(row, allRunners, Dator.getInt(314), mMode, -1);
			mRows.add(row);
		} else {
			for (int jx=0; jx<=mClasses; jx++) {
				int count = Dator.getInt(314, jx);
				Row row = new Row();
				buildRow(row, Dator.getStr(230, jx), count, CLASS, jx);
				mRows.add(row);
			}
		}
	}

	/**
	 * The settings panel is visible in UNSET, NONE and EXTERN, and the header is hidden only in
	 * UNSET. Any mode value outside these cases leaves both panels as they were.
	 */
	private void doManageControls() {
		switch (mMode) {
		case UNSET:
			Utility.setVisibility(this, R.id.layoutSettings, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutHeader,View.GONE);
			break;
		case NONE:
		case EXTERN:
			Utility.setVisibility(this, R.id.layoutSettings, View.VISIBLE);
			Utility.setVisibility(this, R.id.layoutHeader,View.VISIBLE);
			break;
		case CLASS:
		case GLOBAL:
			Utility.setVisibility(this, R.id.layoutSettings, View.GONE);
			Utility.setVisibility(this, R.id.layoutHeader,View.VISIBLE);
			break;
		}
		for (int ix=0; ix<mRows.size(); ix++) {
			Row row = mRows.get(ix);
			// A row is shown only if it belongs to the current mode and has at least one
			// competitor; otherwise it takes no space.
			row.mGroup.setVisibility(row.mMode==mMode&&row.mCount>0?View.VISIBLE:View.GONE);
		}
	}

	/**
	 * CLASS and GLOBAL leave the target text unchanged. EXTERN shows the URL right-aligned, and
	 * UNSET and NONE show the "none" text.
	 */
	private void doFillOptions() {
		log(2, "Filling options");
		switch (mMode) {
		case EXTERN:
			Utility.setText(this, R.id.textTargetURL, Utility.Vert.R, mURL);
			break;
		case UNSET:
		case NONE:
			Utility.setText(this, R.id.textTargetURL, Utility.Vert.L, R.string.startlist_none);
		}
	}

	private void doConfigureStartlist() {
		Intent intent = new Intent(getBaseContext(), Linker.class);
		intent.putExtra("Title", getString(R.string.startlist));
		intent.putExtra("Hint", getString(R.string.startlist_hint));
		intent.putExtra("Flags", 8192);
		intent.putExtra("DefFile", "startlist.txt");
		intent.putExtra("TxtNone", getString(R.string.startlist_none));
		intent.putExtra("Built-in", maBuiltIn);
		intent.putExtra("URL", mURL);
		intent.putExtra("Charset", mChs);

		// The result comes back in onActivityResult, which matches it by this request code.
		startActivityForResult(intent, Utility.Mod.Linker.ordinal());		
	}

	/**
	 * These statics are shared by every instance and by the static loaders, so parsing state
	 * carries over from one call to the next.
	 */
	private static int[] smFldMap;
	private static int smRaceVar;
	private static String smLastClassName;
	private static int smLastClassIdx;
	private static int smCounter=0;

	// Examine format of first line
	public static String initStartlistFormat(String pHeader) {
		// Resets the cached class name, so the first CLASS column after a format change always
		// runs a new class lookup.
		smRaceVar = Dator.getInt(1458);
		smLastClassName = null;
		String badFields = ""; // collect unrecognized fields
		// With an empty header the default layout is ID;NUM;NAME;CLUB;LEG.
		if (pHeader.isEmpty()) { // default format
			smFldMap = new int[5];
			smFldMap[0] = STARTLIST_ID;
			smFldMap[1] = STARTLIST_NUM;
			smFldMap[2] = STARTLIST_NAME;
			smFldMap[3] = STARTLIST_CLUB;
			smFldMap[4] = STARTLIST_LEG;
		} else {
			// String.split drops trailing empty strings, so a header ending in ";;" gives a
			// shorter map. readCompetitor limits itself to the shorter of the line and the map.
			String header[] = pHeader.split(";");
			smFldMap = new int[header.length];
			for (int xx=0; xx<smFldMap.length; xx++) {
				if (header[xx].isEmpty()) {
					smFldMap[xx] = STARTLIST_VOID; 
				} else {
					if (header[xx].isEmpty()) {
						smFldMap[xx] = STARTLIST_VOID;
					} else if (header[xx].equalsIgnoreCase("VOID")) {
						smFldMap[xx] = STARTLIST_VOID;
					} else if (header[xx].equalsIgnoreCase("NULL")) {
						smFldMap[xx] = STARTLIST_VOID;
					} else if (header[xx].equalsIgnoreCase("NONE")) {
						smFldMap[xx] = STARTLIST_VOID;
					} else if (header[xx].equalsIgnoreCase("ID")) {
						smFldMap[xx] = STARTLIST_ID;
					} else if (header[xx].equalsIgnoreCase("NUM")) {
						smFldMap[xx] = STARTLIST_NUM;
					} else if (header[xx].equalsIgnoreCase("CHIP")) {
						smFldMap[xx] = STARTLIST_CHIP;
					} else if (header[xx].equalsIgnoreCase("NAME")) {
						smFldMap[xx] = STARTLIST_NAME;
					} else if (header[xx].equalsIgnoreCase("CLUB")) {
						smFldMap[xx] = STARTLIST_CLUB;
					} else if (header[xx].equalsIgnoreCase("LEG")) {
						smFldMap[xx] = STARTLIST_LEG;
					} else if (header[xx].equalsIgnoreCase("CLASS")) {
						smFldMap[xx] = STARTLIST_CLASS;
					} else if (header[xx].equalsIgnoreCase("SUBCLASS")) {
						smFldMap[xx] = STARTLIST_SUBCLASS;
					} else if (header[xx].equalsIgnoreCase("ABILITY")) {
						smFldMap[xx] = STARTLIST_SUBCLASS;
					} else if (header[xx].equalsIgnoreCase("START_TIME")) {
						smFldMap[xx] = STARTLIST_TIME;
					} else {
						badFields += ","+header[xx];
						smFldMap[xx] = STARTLIST_VOID;
					}
				}
			}
		}
		return badFields.isEmpty()?null:badFields.substring(1); // return offending field name(s)
	}

	/**
	 * Returns 0 if the line is not used, 1 for a normal runner, and 3 when a race-variant leg code
	 * was decoded. A pCls of -1 means the class is taken from the CLASS column.
	 */
	public static int readCompetitor(String pLine, int pCls) {
		String[] data = pLine.split(";");
		int used = 0;
		// Taking the minimum prevents an out-of-range index when a line has fewer fields than the
		// header, or more.
		int limit = Math.min(data.length,smFldMap.length);

		CompData xData = new CompData();
		xData.mClass = pCls;
		// When smRaceVar is positive, mVar is UNSET; otherwise it follows the class.
		xData.mVar = smRaceVar>0?UNSET:pCls;
		for (int jx=0; jx<limit; jx++) {
			switch (smFldMap[jx]) {
			case STARTLIST_ID: xData.mID = data[jx]; break;
			case STARTLIST_NUM: xData.mNum = data[jx]; break;
			case STARTLIST_CHIP: xData.mChip = data[jx]; break;
			case STARTLIST_NAME: xData.mName = data[jx]; break;
			case STARTLIST_CLUB: xData.mClub = data[jx]; break;
			// The CLASS column is used only when no class was passed in. If the name equals
			// smLastClassName, smLastClassIdx is reused and findClassIdx is not called.
			case STARTLIST_CLASS: if (pCls==-1&&!data[jx].isEmpty()) {
				if (smLastClassName==null||!smLastClassName.equals(data[jx]))
					smLastClassIdx = Dator.findClassIdx(data[jx]);
				pCls = smLastClassIdx;
				xData.mClass = pCls;
				xData.mVar = smRaceVar>0?UNSET:pCls;
			} break;
			// An empty subclass becomes "O".
			case STARTLIST_SUBCLASS: xData.mSubclass = data[jx].isEmpty()?"O":data[jx]; break;
			case STARTLIST_LEG: xData.mLeg = data[jx]; break;
			case STARTLIST_TIME: xData.mStartTime = data[jx]; break;
			// Columns are read left to right, so a later time field overwrites an earlier one;
			// "10:05:30" matches, but "9:05:30" does not.
			case STARTLIST_VOID: if (data[jx].matches("^[0-9][0-9]:[0-9][0-9]:[0-9][0-9]$")) {
				xData.mStartTime=data[jx];}; break;
			}
		}
		// A line without a name adds nothing and returns 0.
		if (xData.mName.isEmpty()) { used=0; } else {
			// Normalize competitor name
			if (!xData.mNum.isEmpty()) { 
				String number;
				// Pads the number to three digits: "7" becomes "007", "42" becomes "042", and
				// "1234" stays as it is. With leg "B2" and name "Smith", the result is "007.B
				// Smith", because only the first character of the leg is used.
				switch (xData.mNum.length()) {
				case 1: number = "00"+xData.mNum; break;
				case 2: number = "0"+xData.mNum; break;
				default: number = xData.mNum;
				}
				if (xData.mLeg.isEmpty())
					xData.mName = number + " " + xData.mName; 
				else
					xData.mName = number + "." + xData.mLeg.substring(0, 1) + " " + xData.mName;
			} else if (!xData.mChip.isEmpty()) {
				// When there is no number, the chip prefixes the name instead.
				xData.mName = xData.mChip + " " + xData.mName;
			}

			// Finish runner import
			Dator.addArray(xData);

			if (smRaceVar>0) {
				// The leg code must be exactly five characters; characters 1, 2 and 3 give the
				// wave, ball and team letters.
				if (xData.mLeg.length()!=5) { used=0; } else {
					final int RACE = xData.mIdx;
					char wave = xData.mLeg.charAt(1);
					char ball = xData.mLeg.charAt(2);
					char team = xData.mLeg.charAt(3);
					boolean known = true;
					switch (ball) {
					// The stored value is (wave-'A')*3 plus 1, 2 or 3 for ball A, B or L. For
					// example, wave 'B' with ball 'L' gives 1*3+3=6.
					case 'A': Dator.setData(358, RACE, (wave-'A')*3+1); break;
					case 'B': Dator.setData(358, RACE, (wave-'A')*3+2); break;
					case 'L': Dator.setData(358, RACE, (wave-'A')*3+3); break;
					default: used=0; known = false; break;
					}
					if (known) {
						used = 3;

						// Copy of the runner for the team class
						CompData xTeam = xData.dup();
						// The team class is offset from pCls by the team letter: with pCls=10,
						// team 'C' gives 10+2+1=13.
						xTeam.mClass = team - 'A' + pCls + 1;
						xTeam.mVar = UNSET;
						Dator.addArray(xTeam);

						// taft is the same character as ball (index 2), and third is the last
						// character of the code.
						char taft	= xTeam.mLeg.charAt(2);
						char third	= xTeam.mLeg.charAt(4);

						// When both letters are L, pCls itself moves up by 6 and the extra copy
						// goes into that class.
						if (taft=='L'&&third=='L') {
							CompData xExtra = xTeam.dup();
							pCls += 6;
							xExtra.mClass = pCls;
							Dator.addArray(xExtra);		
						} else if (taft>='A'&&taft<='B'&&third>='A'&&third<='B') {
							CompData xExtra = xTeam.dup();
							// The class is pCls+4 for third 'A' and pCls+5 for third 'B'; with
							// pCls=10 and third 'B', that gives 15.
							xExtra.mClass = pCls+3+1+(third-'A');
							xExtra.mVar = UNSET;
							Dator.addArray(xExtra);
						} else used=0;
					}
				}
			} else {
				used = 1;
			}
		}
		return used;
	}

	public static int addCompetitor(String pName, String pChip, int pCls) {
		CompData data = new CompData();
		data.mClass = pCls;
		data.mName = pName;
		data.mChip = pChip;
		// A leading run of digits followed by spaces becomes the number: "042 Smith" gives mNum
		// "042".
		if (pName.matches("[0-9]+ +.+"))
			data.mNum = pName.substring(0,pName.indexOf(' '));
		Dator.addArray(data);
		Dator.setData(314); // after insertion
		return data.mIdx;
	}

	private void doLoadStartlist() {
		// The settings are saved before any reading, so they are kept even if the download fails.
		Dator.setData(1729, mMode);
		Dator.setData(1756, mURL);
		Dator.setData(1707, mChs);
		switch (mMode) {
		case NONE:
			finish("no startlist");
			break;
		// Because default falls into EXTERN, the UNSET, CLASS and GLOBAL modes also download from
		// mURL.
		default:
		case EXTERN:
			// A raw copy of every line read is written to this per-event file under mStorage.
			String defName = mStorage+"ini/startlist."+mEventID+".ini";
			String xResURL = Linker.doSubstURL(mURL, mEventID);
			log(3, "Trying to open file with startlist %s", xResURL);
			// The stored header is installed first and is replaced only if the first line starts
			// with "ID;".
			initStartlistFormat(Dator.getStr(1722));
			BufferedReader xStream = null;
			PrintWriter vStream = null;
			try {
				InputStreamReader isReader = Utility.openReader(xResURL, mChs);
				xStream = new BufferedReader(isReader);
				vStream = Utility.openOutputFile(defName, false, null);
				String line = xStream.readLine();
				// An empty source throws before clearAll, so the competitors already loaded stay
				// in place.
				if (line==null) throw new Exception("Empty startlist");
				Dator.clearAll(330);
				if (line.startsWith("ID;")) { // header line defines the format
					log(3, "Installing format from header line: %s", line);
					initStartlistFormat(line);
					// The header is also copied, so the saved file carries its own format for
					// doLoadStartlistFile.
					vStream.format("%s\n", line);
					line = xStream.readLine();
				}
				for (;line!=null;line = xStream.readLine()) {
					vStream.format("%s\n", line);
					readCompetitor(line, -1);
				}
				xStream.close();
				vStream.close();
			} catch (Exception e) {
				log(6, "I/O error reading startlist!\n%s", e);
				e.printStackTrace();
				String hint = getString(R.string.err_file_read)+"\n";
				// The connectivity hint is added unless mType equals 3.
				if (mType!=3) hint += getString(R.string.hint_connectivity)+"\n";
				Utility.showToast(this, hint+e.getLocalizedMessage(), Gravity.TOP, Color.RED);
			} finally {
				// Closing again after a normal close has no effect for these stream types, so both
				// are released on every path.
				if (vStream!=null) vStream.close();
				Utility.closeQuietly(xStream);
			}
			// The count is read before setData(314) is called.
			int count = Dator.getInt(314);
			Dator.setData(314);
			if (count>0) Utility.showToast(this, R.string.startlist_loaded, Gravity.TOP);
			switch (mMode) {
			case CLASS:
				for (int ix=0; ix<mRows.size(); ix++) {
					Row row = mRows.get(ix);
					row.mCount = Dator.getInt(314, row.mIdx);
					row.mCountView.setText(Integer.toString(row.mCount));
				}
				break;
			case EXTERN:
				Row row = mRows.get(0);
				// Setting the mode makes doManageControls show this row after the mode changes.
				row.mMode = mMode; // built for the mode at creation, which may have been NONE or UNSET
				row.mCount = count;
				row.mCountView.setText(Integer.toString(row.mCount));
				row.mShowView.setVisibility(row.mCount==0?View.INVISIBLE:View.VISIBLE);
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Reparses a local file without writing a copy, and errors are only printed. An empty file
	 * returns before clearAll, so the current data is kept.
	 */
	static void doLoadStartlistFile(String pFilename, String pCharset) {
		BufferedReader xStream = null;
		try {
			InputStreamReader isReader = Utility.openReader("file:"+pFilename, pCharset);
			xStream = new BufferedReader(isReader);
			String line = xStream.readLine();
			if (line==null) return;
			Dator.clearAll(330);
			// The stored header applies unless the first line is an "ID;" header, which replaces
			// it.
			initStartlistFormat(Dator.getStr(1722));
			if (line.startsWith("ID;")) { // header line defines the format
				initStartlistFormat(line);
				line = xStream.readLine();
			}
			for (;line!=null;line = xStream.readLine()) {
				readCompetitor(line, -1);
			}
			xStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utility.closeQuietly(xStream);
		}
	}

	private void doListCompetitors(int pIdx) {
		final Row row = mRows.get(pIdx);
		ArrayList<String> xList = new ArrayList<String>();
		// The loop reads competitors by position from 0 up to this count.
		int count = Dator.getInt(314);
		String title = "";
		switch (mMode) {
		case EXTERN:
		case GLOBAL:
			title = getString(R.string.startlist);
			break;
		case CLASS:
			title = mClasses>1?getString(R.string.startlist)+" ("+row.mName+")":getString(R.string.startlist);
			break;
		}
		for (int ix=0; ix<count; ix++) {
			CompData xData = Dator.getCompetitor(ix);
			// Outside CLASS mode every competitor is listed; in CLASS mode only those whose class
			// equals the row's index are listed.
			if (mMode!=CLASS || xData.mClass==row.mIdx) {
				xList.add(xData.mNum+";"+xData.mChip+";"+xData.mSubclass+";"+xData.mName);
			}
		}
		// This is plain string order on "num;chip;subclass;name", so the number "10" comes before
		// "9".
		Collections.sort(xList);
		StringBuilder xBuff = new StringBuilder();
		for (String line: xList) { xBuff.append(line).append("\n"); }
		Lister.showText(this, xBuff.toString(), title, false, false);
	}

	/**
	 * Called by name from the yes/no dialog in handleBack. The activity closes even if loading
	 * failed.
	 */
	public void hndLoadStartlist() {
		doLoadStartlist();
		finish("startlist loaded");
	}

	@Override
	protected boolean handleBack(String pSrc) {
		log(3, "%s button pressed", pSrc);
		// Returning false stops the caller from leaving.
		switch (mMode) {
		case UNSET:
			// Leaving while still UNSET records NONE, so the next visit does not start unset.
			mMode = NONE;
			Dator.setData(1729, mMode);
			return true;
		case EXTERN:
			if (Dator.getInt(314)==0) {
				// In EXTERN mode with nothing loaded, the user is asked first; the dialog then
				// calls hndLoadStartlist or hndExit.
				Utility.showYesNo(this, R.string.startlist_load_warn, "hndLoadStartlist", "hndExit");
				return false;
			}
			// fall through
		default:
			return true;
		}
	}

	@Override
	public void onActivityResult(int pReq, int pRes, Intent pData) {
		super.onActivityResult(pReq, pRes, pData);
		log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(pReq), pRes, pData);
		if (pReq == Utility.Mod.Linker.ordinal() && pRes == RESULT_OK) {
			mType = pData.getIntExtra("Type", 0);
			mURL = pData.getStringExtra("URL");
			mChs = pData.getStringExtra("Charset");
			// A type of 0 switches to NONE, and any other type switches to EXTERN.
			mMode = mType!=0?EXTERN:NONE;
			// Loads at once so the new source takes effect without pressing Download.
			doLoadStartlist();
			doFillOptions();
			doManageControls();
		}
	}

	public void actionShow(View pView) {
		int ix = (Integer)pView.getTag();
		log(3, "SHOW buttonpressed on line #%d", ix);
		doListCompetitors(ix);
	}

	public void actionDownload(View pView) {
		log(3, "DOWNLOAD button pressed");
		doLoadStartlist();
		doManageControls();
	}

	public void actionSettings(View pView) {
		log(3, "SETTINGS button pressed");
		doConfigureStartlist();
	}

	public void actionDone(View pView) {
		if (handleBack("DONE")) executeBack();
	}

	/**
	 * Starter is launched and this activity then goes through the normal back handling.
	 */
	public void actionStarter(View pView) {
		Intent it = new Intent(this, Starter.class);
		startActivityForResult(it, 0);
		if (handleBack("STARTER")) executeBack();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Mode", mMode);
		savedInstanceState.putInt("Type", mType);
		savedInstanceState.putString("URL", mURL);
		savedInstanceState.putString("Charset", mChs);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so these values replace the ones read from Dator. The rows
		// keep the mode they were built with, and onResume refreshes the panels.
		mMode = savedInstanceState.getInt("Mode", UNSET);
		mType = savedInstanceState.getInt("Type", 0);
		mURL = savedInstanceState.getString("URL");
		mChs = savedInstanceState.getString("Charset");
	}
}
