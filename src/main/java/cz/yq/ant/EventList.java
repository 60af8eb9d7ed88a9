/*
 * Shows a list of events as radio buttons and returns the ID of the one the user picks to the
 * calling activity. The source of the list depends on the link type of the URL. Type 2 fills Dator
 * from the built-in samples, and type 4 scans saved cfg.*.ini files. Any other type downloads a
 * list with LoadFile, and postLoad then parses it through Configure. Every source fills mEventRows
 * through addRow, and buildEventSelector then inserts the row views ordered by date. actionSelect
 * puts the chosen ID into the intent as "EventID" and finishes with RESULT_OK.
 */
package cz.yq.ant;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import java.io.File;
import java.util.ArrayList;

//------------------------------------------------------------------------
//  Event List (select from list of events)
//------------------------------------------------------------------------

public class EventList extends AntActivity
{
  static final private String NAME = "EventList";
  /**
   * Counts created instances across the process; the pre-incremented value goes to startCreation
   * with each onCreate.
   */
  static private int smCounter = 0;

  /**
   * Holds the "Type" extra written by start: 1 when old is set, plus 2 when ftr is set, defaulting
   * to 3.
   */
  private int mListType;
  private int mType;
  private String mURL;
  private String mChs;
  private String mEventID;
  private Button mRefreshView;

  private ViewGroup mEventListView;
  /**
   * Position in this list equals the tag stored on each row's views, so tags map views back to
   * rows.
   */
  private ArrayList<EventRow> mEventRows;

//------------------------------------------------------------------------
//  Content of row of list
//------------------------------------------------------------------------

  class EventRow
  {
    int mIdx;                // Index of row in list
    String mName;            // Event name
    String mID;              // Event ID
    String mDate;            // Event date
    View mGroup;             // Container of all objects
    RadioButton mBut;        // Button
  }

//------------------------------------------------------------------------
//  Initialize activity
//------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // If startCreation refuses, the activity stops here before any view or field is set up.
    if (! startCreation(NAME, ++smCounter)) return;
    setAppLocale();
    setResources(
        R.layout.activity_event_list,
        R.menu.menu_null);
    setTitle(R.string.event_list_title);
    log(4, "Creating Event List Activity");

  // Construct
    mURL = getParamString("URL", null);
    mChs = getParamString("Charset", null);
    mEventID = getParamString("EventID", "");
    mListType = getParamInt ("Type", 3);
    // The link type of the URL decides below whether the list comes from samples, saved files or a
    // download.
    mType = Linker.getLinkType(mURL);
    mEventRows = new ArrayList<>();

    mEventListView = (ViewGroup) findViewById(R.id.layoutEventList);
    mRefreshView = (Button) findViewById(R.id.buttonRefresh);

    switch (mType)
    {
      case 2: // Sample list
        loadSampleList();
        buildEventList();
        buildEventSelector();
        // Lists from samples or saved files have no remote source, so the refresh button is
        // hidden.
        Utility.setVisibility(this, R.id.buttonRefresh, View.GONE);
        break;

      case 4: // Old saved cfg.xxx.ini
        loadSavedCfgList();
        buildEventSelector();
        Utility.setVisibility(this, R.id.buttonRefresh, View.GONE);
        break;

      default: // Load list from URL
        loadEventList();
    }
  }

//------------------------------------------------------------------------
//  Load events list
//------------------------------------------------------------------------

  private void loadEventList()
  {
    showBusy(R.string.warn_loading_data);
    // The list type picks the second argument: 2 gives ".S.", 1 gives ".E.", and 0 or 3 give
    // ".A.". LoadFile reports back through postLoad.
    new LoadFile(this).execute(mURL,
        mListType == 2 ? ".S." : mListType == 1 ? ".E." : ".A.",
        "event.list.tmp");
  }

//------------------------------------------------------------------------
//  INI file was loaded and signals that this loading has finished.
//  Try parsing INI file.
//------------------------------------------------------------------------

  @Override
  protected void postLoad(boolean error, String file)
  {
    int rc;
    // Only rc 2 counts as failure below; a download error is forced into that same path.
    if (! error) rc = Configure.loadIniFile(mURL, file, 0, mChs);
     else
    {
      Dator.setData(1050, file);
      rc = 2;
    }
    // The busy indicator is removed only after parsing, so it covers both download and parse.
    killBusy();

    log(2, "Reading of INI file finished, rc=%d", rc);

    if (rc == 2)
    {
      Utility.showToast(this, R.string.event_list_failed, Gravity.TOP, Color.RED);
      setRes(RESULT_CANCELED);
      finish("load list failure");
    }
    else
    {
      buildEventList();
      buildEventSelector();
    }
  }

//------------------------------------------------------------------------
//  Add line to list of events
//------------------------------------------------------------------------

  private void addRow(String id, String date, String name)
  {
  // Generate row
    String nam = date.isEmpty() ? "" : date + " ";
    nam += name;
    // An ID is shown only when it is all digits. For example, id "123", date "2020-05-01" and name
    // "Cup" give "2020-05-01 Cup (123)", while id "A1" gives just "2020-05-01 Cup".
    if (id.matches("^[0-9]+$")) nam += " (" + id + ")";

  // Add to mEventRows
    int i = mEventRows.size();
    EventRow row = new EventRow();
    row.mIdx = i;
    row.mName = nam;
    row.mDate = date;
    row.mID = id;

    row.mGroup = LayoutInflater.from(this).inflate(R.layout.row_event, mEventListView, false);
    row.mBut = (RadioButton) row.mGroup.findViewById(R.id.buttonSelect);
    row.mBut.setText(row.mName);
    // The row that matches the event passed in by the caller starts checked. mEventID defaults to
    // "", so a row with an empty ID would also be checked.
    row.mBut.setChecked(mEventID != null && mEventID.equals(row.mID));
    // The index is stored as a tag on both the container and the button. buildEventSelector reads
    // the container tag, and actionSelect reads the button tag.
    row.mGroup.setTag(i);
    row.mBut.setTag(i);

    mEventRows.add(row);
    log(2, "Added event #%d: %s", row.mIdx, row.mName);
  }

//------------------------------------------------------------------------
//  Method builds list of events
//------------------------------------------------------------------------

  private void buildEventList()
  {
    log(3, "Building list of events");
    // Key 614 holds the event count, written as ne by loadSampleList; 623, 630 and 615 hold ID,
    // name and date per index.
    int ne = Dator.getInt(614);
    mEventRows.clear();
    for (int e = 0; e < ne; e++)
    {
      // Sample rows get an empty date, so in sample mode all dates compare equal and the list
      // keeps insertion order.
      String dat = mType == 2 ? "" : Dator.getStr(615, e);
      addRow(Dator.getStr(623, e), dat, Dator.getStr(630, e));
    }
    if (ne == 0) Utility.showToast(this, R.string.event_list_empty, 0);
  }

//------------------------------------------------------------------------
//  Sort list of events
//------------------------------------------------------------------------

  private void buildEventSelector()
  {
    // Clearing first makes the method repeatable. In saved-file mode it runs twice: once inside
    // loadSavedCfgList and once from onCreate.
    mEventListView.removeAllViews();

  // Walk through saved array of lines
    int ev = 0;
    // This is an insertion sort on views. Each row goes before the first shown row whose date
    // string is greater. For dates "B", "A", "B": [B], then [A,B], then [A,B,B], so equal dates
    // keep their order.
    for (EventRow row: mEventRows)
    {
    // Find place where to insert line
      int e;
      for (e = 0; e < ev; e++)
      {
        EventRow erow = mEventRows.get((Integer) mEventListView.getChildAt(e).getTag());
        // Dates are compared as plain strings, not parsed, and mDate must be non-null.
        if (erow.mDate.compareTo(row.mDate) > 0) break;
      }
      mEventListView.addView(row.mGroup, e);
      ev++;
    }
  }

//------------------------------------------------------------------------
//  Build sample list
//------------------------------------------------------------------------

  static void loadSampleList()
  {
    // The method is static and only writes Dator; buildEventList later turns that data into rows.
    Dator.clearAll(630);

    int ne = 0;
  // Prepare data
    for (int i = 0; i < Samples.maSamples.length; i++)
    {
      log(NAME, 2, "Reading sample #%d", i);
      String text = Samples.maSamples[i];
      String[] lines = text.split("\n");
      String evid = null;
      String name = null;
      boolean release = false;

      for (int l = 0; l < lines.length; l++)
      {
      // Cancel reading and back
        if (release && lines[l].isEmpty())
        {
          release = false;
        }

      // Header = new section
        else if (lines[l].startsWith("["))
        {
          release = lines[l].equalsIgnoreCase("[Event]");
        }

      // Line with data
        else if (release)
        {
          // If a section repeats a key, the later ID= or Name= line overwrites the earlier value.
          if (lines[l].startsWith("ID=")) evid = lines[l].substring(3);
          if (lines[l].startsWith("Name=")) name = lines[l].substring(5);
        }
      }

    // Store data
      if (evid != null && name != null)
      {
        // The name and the fixed date are stored, and the count advanced, only when Dator accepts
        // the ID.
        if (Dator.setData(623, ne, evid))
        {
          Dator.setData(630, ne, name);
          Dator.setData(615, ne, "2001-01-01");
          ne++;
        }
      }
      else
      {
        log(NAME, 6, "Sample #%d incorrect: id='%s' name='%s'!", i, evid, name);
      }
    }
    // The final count is stored under key 614, which buildEventList reads as the number of events.
    Dator.setData(614, ne);
    if (ne == 0) log(NAME, 6, "No samples found!");
  }

//------------------------------------------------------------------------
//  Load list of earlier saved files (from cfg.xxx.ini)
//------------------------------------------------------------------------

  private void loadSavedCfgList()
  {
    mEventRows.clear();

    // The folder is the Dator string under key 47 with "ini" appended. listFiles returns null when
    // that is not a readable directory, and then no rows are added.
    String ppname = Dator.getStr(47) + "ini";
    int ne = 0;
    java.io.File wdir = new File(ppname);
    File [] list = wdir.listFiles();
    if (list != null) for (File wfile : list)
    {
      String name = wfile.getName();
      if (name.matches("^cfg\\..*\\.ini$"))
      {
        log(NAME, 2, "Reading file %s", name);
        String[] data = Configure.getEventData(wfile, "UTF-8");
        // Entries 0, 1 and 2 are passed to addRow as ID, date and name; a file missing an ID or a
        // name is skipped.
        if (! data[0].isEmpty() && ! data[2].isEmpty())
        {
          addRow(data[0], data[1], data[2]);
          ne++;
        }
      }
    }

  // Build selector
    if (ne == 0)
    {
      log(NAME, 6, "No old files found!");
      Utility.showToast(this, R.string.event_list_empty, 0);
    }
    else
    {
      buildEventSelector();
    }
  }

//------------------------------------------------------------------------
//  Refresh button pressed
//------------------------------------------------------------------------

  public void actionRefresh(View view)
  {
    loadEventList();
  }

//------------------------------------------------------------------------
//  Select button pressed
//------------------------------------------------------------------------

  public void actionSelect(View view)
  {
    log(3, "Select button pressed");
  // Get number of row where button was placed
    int row = (Integer) view.getTag();

  // Return to source activity with selected event ID
    mEventID = mEventRows.get(row).mID;
    // Refresh is disabled so that no reload can start while the activity is finishing.
    mRefreshView.setEnabled(false);
    // The ID is written into this activity's own intent under "EventID", and the result is then
    // set with RESULT_OK.
    getIntent().putExtra("EventID", mEventID);
    setRes(RESULT_OK);
    log(3, "Returning rc %d, %s", RESULT_OK, mEventID);
    finish("return");
  }

//------------------------------------------------------------------------
//  Start activity
//------------------------------------------------------------------------

  static void start(AntActivity parent, String url, String event, String chs, boolean old, boolean ftr)
  {
    Intent intent = new Intent(parent, EventList.class);
    // A null URL or charset falls back to the Dator strings under keys 854 and 807.
    intent.putExtra("URL", (url == null ? Dator.getStr(854) : url));
    intent.putExtra("Charset", (chs == null ? Dator.getStr(807) : chs));
    intent.putExtra("EventID", event);
    // The two flags are packed into one number, 0 to 3; loadEventList maps it to the list suffix.
    intent.putExtra("Type", (old ? 1 : 0) + (ftr ? 2 : 0));
    parent.startActivityForResult(intent, Utility.Mod.EventList.ordinal());
  }
}
