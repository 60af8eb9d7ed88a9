/*
 * Android screen that lists races and, on a tap, stores the chosen ID as RaceID in its intent with
 * RESULT_OK and closes. The link type of the URL extra picks the source: built-in samples parsed
 * from Samples, saved cfg.*.ini files in the ini folder under a stored base path, or a download by
 * LoadFile whose content arrives in postLoad. Every source fills mRaceRows through addRow, and
 * buildRaceSelector then inserts the row views sorted by date. start is the entry point other
 * screens use to open it.
 */
package cz.yq.ant;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class RaceList extends AntActivity
{

	/**
	 * mIdx is the row's position in mRaceRows and is also the tag on both its views, which is how
	 * actionSelect and the sorter find it.
	 */
	class RaceRow
	{
		int mIdx;
		RadioButton mBut;
		String mName, mDate, mID;
		View mGroup;
	}

	private Button mRefreshView;
	private ViewGroup mRaceListView;
	private ArrayList<RaceRow> mRaceRows;
	private String mRaceID, mURL, mChs;
	private int mType, mListType;

	private final static String NAME = "RaceList";
	private static int smCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The class-wide counter goes to startCreation; when it returns false, nothing below runs.
		smCounter += 1;

		if (!startCreation(NAME, smCounter))
			return;

		setAppLocale();
		setResources(R.layout.activity_race_list, R.menu.menu_null);

		setTitle(R.string.race_list_title);

		log(4, "Creating Race List Activity");

		mURL = getParamString("URL", null);
		mChs = getParamString("Charset", null);
		mRaceID = getParamString("RaceID", "");
		// Type defaults to 3 when absent; it only picks the suffix for the download request.
		mListType = getParamInt("Type", 3);

		mType = Linker.getLinkType(mURL);

		mRaceRows = new ArrayList<RaceRow>();

		mRaceListView = (ViewGroup) findViewById(R.id.layoutRaceList);
		mRefreshView = (Button) findViewById(R.id.buttonRefresh);

		// Types 2 and 4 are local sources, so refresh is hidden; every other type downloads.
		switch (mType)
		{
		case 2: // Built-in samples
			loadSampleList();
			buildRaceList();
			buildRaceSelector();
			Utility.setVisibility(this, R.id.buttonRefresh, View.GONE);
			break;
		case 4: // Saved configurations
			if (!loadSavedCfgList())
				finish("No configurations");
			buildRaceSelector();
			Utility.setVisibility(this, R.id.buttonRefresh, View.GONE);
			break;
		default:
			loadRaceList();
		}
	}

	private void loadRaceList()
	{
		showBusy(R.string.warn_loading_data);
		// The suffix comes from the list type: 2 gives ".S.", 1 gives ".E.", anything else ".A.";
		// the last argument names a temporary file.
		new LoadFile(this).execute(mURL, (mListType == 2) ? ".S."
				: ((mListType == 1) ? ".E." : ".A."),
				"race.list.tmp");
	}

	@Override
	protected void postLoad(boolean isData, String data)
	// Processing of data just loaded.
	{
		// Text is parsed as an INI list; raw data is stored under key 1051 and rc is set to 2,
		// which takes the failure path below.
		int rc = 0;

		if (!isData)
			rc = Configure.loadIniFile(mURL, data, 0, mChs);
		else
		{
			Dator.setData(1051, data);
			rc = 2;
		}

		killBusy();

		log(2, "Reading of INI file finished, rc=%d", rc);
		if (rc == 2)
		{
			Utility.showToast(this, R.string.race_list_failed, Gravity.TOP, Color.RED);
			setRes(0);

			finish("load list failure");
		}
		else
		{
			buildRaceList();
			buildRaceSelector();
		}
	}

	private void addRow(String id, String date, String name)
	{
		RaceRow rl;
		int idx = mRaceRows.size();
		// The label is the date and name, plus " (id)" when the ID is all digits; e.g. empty date,
		// name "Cup", id "17" gives "Cup (17)", while id "X1" gives "Cup".
		String text = (date.isEmpty()) ? "" : (date + " ");

		text += name;
		if (id.matches("^[0-9]+$"))
			text += " (" + id + ")";

		rl = new RaceRow();

		rl.mIdx = idx;
		rl.mName = text;
		rl.mDate = date;
		rl.mID = id;

		// Inflated with attachToRoot false, so the row is not shown until buildRaceSelector adds
		// it.
		rl.mGroup = LayoutInflater.from(this).inflate(R.layout.row_race, mRaceListView, false);
		rl.mBut = (RadioButton) rl.mGroup.findViewById(R.id.buttonSelect);
		rl.mBut.setText(rl.mName);
		rl.mBut.setChecked((mRaceID != null) && mRaceID.equals(rl.mID));
		rl.mGroup.setTag(idx);
		rl.mBut.setTag(idx);

		mRaceRows.add(rl);
		log(2, "Added race #%d: %s", rl.mIdx, rl.mName);
	}

	private void buildRaceList()
	// Should run on the UI thread.
	{
		log(3, "Building list of races");
		int sz = Dator.getInt(1414);

		mRaceRows.clear();

		for (int i = 0; i < sz; ++i)
		{
			// Sample rows get an empty date in the label.
			String date = (mType == 2) ? "" : Dator.getStr(1415, i);
			addRow(Dator.getStr(1423, i), date, Dator.getStr(1430, i));
		}

		if (sz == 0)
			Utility.showToast(this, R.string.race_list_empty, Toast.LENGTH_SHORT);
	}

	private void buildRaceSelector()
	// Should run on the UI thread.
	{
		// Insertion sort on the views: each row goes before the first added row whose date
		// compares greater, so dates end in ascending string order and equal dates keep list
		// order.
		mRaceListView.removeAllViews();

		int idx = 0;

		for (RaceRow r : mRaceRows)
		{
			int i = 0;
			for (i = 0; i < idx; ++i)
				if (mRaceRows.get((Integer) (mRaceListView.getChildAt(i).getTag())).mDate.compareTo(r.mDate) > 0)
					break;
			mRaceListView.addView(r.mGroup, i);
			++idx;
		}
	}

	static void loadSampleList()
	{
		// Rebuilds the list entries in Dator from the built-in texts: only lines inside a "[Race]"
		// section count, ID= and Name= give the entry, and a blank line ends the section.
		Dator.clearAll(1430);
		int idx = 0;

		for (int i = 0; i < Samples.maSamples.length; ++i)
		{
			log(NAME, 2, "Reading sample #%d", i);
			String[] lines = Samples.maSamples[i].split("\n");
			String id = null;
			String name = null;
			boolean hits = false, rc = false;

			for (int j = 0; (j < lines.length); ++j)
			{
				if (hits && (lines[j].isEmpty()))
				{
					hits = false;
					continue;
				}
				if (lines[j].startsWith("["))
				{
					hits = lines[j].equalsIgnoreCase("[Race]") || lines[j].equalsIgnoreCase("[Race]");
					continue;
				}

				if (!hits)
					continue;
				if (lines[j].startsWith("ID="))
					id = lines[j].substring(3);
				if (lines[j].startsWith("Name="))
					name = lines[j].substring(5);
			}
			// A sample lacking either value is logged and skipped without using a slot.
			if ((id == null) || (name == null))
			{
				log(NAME, 6, "Sample #%d incorrect: id='%s' name='%s'!", i + 1, id, name);
				continue;
			}
			// idx advances only when the ID is stored, so entries stay contiguous; the count is
			// stored after the loop.
			rc = Dator.setData(1423, idx, id);
			if (rc)
			{
				Dator.setData(1430, idx, name);
				Dator.setData(1415, idx, "2001-01-01");
				++idx;
			}
		}
		Dator.setData(1414, idx);
		if (idx == 0)
			log(NAME, 6, "No samples found!");
	}

	private boolean loadSavedCfgList()
	{
		File f = null;

		int idx = 0;
		mRaceRows.clear();

		// listFiles returns null when the folder is missing or unreadable, which leaves idx at 0
		// and the method returning false.
		f = new File(Dator.getStr(48) + "ini");

		File fl[] = f.listFiles();

		if (fl != null)
		{
			for (File ff : fl)
			{
				String fn = ff.getName();
				if (!fn.matches("^cfg\\..*\\.ini$"))
					continue;
				log(NAME, 2, "Reading file %s", fn);

				// data holds the ID, date and name at 0, 1 and 2.
				String data[] = Configure.getRaceData(ff, "UTF-8");

				if (data[0].isEmpty() || data[2].isEmpty())
					continue; // ID or name empty
				addRow(data[0], data[1], data[2]);
				++idx;
			}
		}
		if (idx == 0)
		{
			log(NAME, 6, "No old files found!");
			Utility.showToast(this, R.string.race_list_empty, Toast.LENGTH_SHORT);
			return false;
		}

		buildRaceSelector();
		return true;
	}

	public void actionRefresh(View src)
	{
		loadRaceList();
	}

	public void actionSelect(View src)
	{
		log(3, "Select button pressed");

		// The tag is the row's index in mRaceRows set in addRow.
		int id = (Integer) src.getTag();

		mRaceID = mRaceRows.get(id).mID;
		mRefreshView.setEnabled(false);

		getIntent().putExtra("RaceID", mRaceID);

		setRes(RESULT_OK);

		log(3, "Returning rc %d, %s", RESULT_OK, mRaceID);
		this.finish("return");
	}

	/**
	 * Activity starter. Opens the RaceList after a short delay.
	 * 
	 * @param src
	 *            Activity starting the list
	 * @param url
	 *            URL of the list source, the default one when null
	 * @param lastRace
	 *            ID of the race to be preselected
	 * @param charset
	 *            Source encoding, the default one when null
	 * @param race
	 *            Adds 1 to the list type
	 * @param sample
	 *            Adds 2 to the list type
	 */

	static void start(AntActivity src, String url, final String lastRace, String charset, final boolean race,
			final boolean sample)
	{
		if (url == null)
			url = Dator.getStr(856);
		if (charset == null)
			charset = Dator.getStr(807);

		final AntActivity context = src;
		final String finalUrl = url;
		final String finalChs = charset;

		// Posting to the main looper lets start be called from any thread; the list opens 100 ms
		// later with the race-list request code.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(context, RaceList.class);
				intent.putExtra("URL", finalUrl);
				intent.putExtra("Charset", finalChs);
				intent.putExtra("RaceID", lastRace);
				// e.g. race true and sample false give Type 1.
				intent.putExtra("Type", ((race ? 1 : 0) + (sample ? 2 : 0)));

				context.startActivityForResult(intent, Utility.Mod.RaceList.ordinal());
			}
		}, 100L);
	}
}
