/*
 * Lists the race result files found in the res/ work directory as sorted rows and lets the user
 * view, delete, upload, renumber and merge them. doBuildRows reads the directory into Row objects
 * and links rows of the current race to station sectors. A row is marked dirty when its record
 * count differs from the count already sent. Merging starts in processResultFiles(), which picks
 * one reference file and then works class by class: it may first merge scattered punch files into
 * one sorted scratch file, then loads punch, section and station lines into Record objects, scores
 * and sorts them, and writes HTML and classic result files while it builds a text report. Uploads
 * and the choice of target run in separate activities whose answers arrive in onActivityResult,
 * and while a race is active an idle timer closes the screen after five seconds.
 */
package cz.yq.ant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Shows the list of all result files
 * @see ResultData
 */
public class Results extends AntActivity
  {
    /**
     * Used as the log tag, including in the static helpers, and handed to startCreation together
     * with the instance counter.
     */
    private static final String NAME = "Results";
    /**
     * Incremented once per onCreate, before startCreation is called, so each created instance
     * passes a distinct number.
     */
    private static       int    smCounter = 0;
    
    // HTML border widths in pixels (0: none, 1: solid)
    private static final int borders[] = { 0, 2 };
    
    /**
     * One-row description of the specific race and mode
     */
    class Row extends ResultData
      {
        /**
         * Position in mRows, which is also the view tag. It is -1 for a scratch row that
         * mergePunchFiles has built but not yet added, and addRow is only called for such rows.
         */
        int           mIdx;              // Row index
        View          mGroupView;        // All controls together
        TextView      mInfo1View;        // Line 1: event description
        TextView      mInfo2View;        // Line 2: class description
        TextView      mInfo3View;        // Line 3: file info
        ImageButton   mShowView;         // Show button
        ImageButton   mClearView;        // Delete button
        ImageButton   mSendView;         // Send button
        /**
         * Its background turns green when this row has records that are not yet sent, and
         * transparent otherwise.
         */
        View          mSendLayout;       // Surrounding layout
        String        mFileName;         // File name
        File          mFile;             // File itself
        /**
         * Set to true only in addRow, and only when the file is present. mergePunchFiles,
         * hndDelete and doStationRenumbering update it later.
         */
        boolean       mExists;           // Whether the file exists
        /**
         * In doBuildRows this is true when the sector's sent count differs from the file's record
         * count. Merging, uploads and deletion later clear or set it.
         */
        boolean       mDirty;            // Whether the file needs to be sent
        String        mEventName;        // Event name
        String        mClassName;        // Class name
        /**
         * Reset to 0 for every row at the start of mergePunchFiles and counted only for the files
         * actually read there. Rows left with a count above zero get it stored as their sent
         * count.
         */
        int           mRecords;          // Number of records (valid after merging)
        /**
         * Stays -1 when the file does not belong to the current race date and ID, or when no
         * sector matches it. Long click and renumbering refuse such rows.
         */
        int           mSectIdx;          // Station structure index
      }
    private ViewGroup         mVerticalLayout;         // Linear layout for all
    /**
     * Recreated empty in onStart before doBuildRows, so rows from an earlier start never mix with
     * the new list.
     */
    private ArrayList<Row>    mRows;                   // All displayed rows
    /**
     * Grows together with mRows, so it always equals mRows.size(). addRow relies on this when it
     * uses the count as the new row's index and view tag.
     */
    private int               mRowsCount;              // Number of files
    private String            mWorkdir;                // Target directory
    /**
     * Shown on screen and passed to Linker. Linker derives mType and mLink from it.
     */
    private String            mURL;                    // Target URL address
    private String            mChs;                    // Target charset
    private String            mUsername, mPassword;
    /**
     * Template targets offered by the Linker screen as built-in choices.
     */
    private String[]          maBuiltIn;
    /**
     * 0 disables sending. 2 hides the URL text. Values of 5 and above show the feed-mode controls,
     * and 3 together with the work directory as link means in-situ storage.
     */
    private int               mType;                   // Target type (0: none)
    private String            mLink;                   // Link to file or URL
    private SimpleDateFormat  mDateFormat;             // For printing file modification times
    /**
     * Row that the last button, long click or upload targets. doUploadAll sets it to null, so an
     * Upload result with null here applies to every eligible row instead of one.
     */
    private Row               mCurrent;                // Clicked row
    /**
     * Recomputed by every doManageControls call. It is true when at least one visible Send button
     * belongs to a dirty row.
     */
    private boolean           mPending;                // If there are pending records
    /**
     * True when the target is type 3 pointing at the work directory itself with an empty or UTF-8
     * charset. Send buttons are then hidden and no file is queued for upload.
     */
    private boolean           mInSitu;
    private boolean           mBackupDevice;           // Whether this is the BACKUP device
    /**
     * Read from the start parameters: 2 merges right after the rows are built in onStart, 1
     * uploads dirty files in onResume and closes the screen when Upload returns.
     */
    private int               mAction;
    private String            mRaceID;
    private String            mRaceDate;               // From setup
    private String            mRaceName;               // From setup
    /**
     * Only while this is set does the idle timer start or stop.
     */
    private boolean           mRaceActive;
    private int               mRaceType;
    /**
     * Number of classes, read in onStart. Zero means class index 0 stands for all competitors.
     */
    private int               mClasses;
    /**
     * True only for the duration of the processResultFiles call made by hndMergeRewrite. It allows
     * an existing scratch file to be deleted when no data is found.
     */
    private boolean           mMergeApproved;          // If the scratch file need to be rewritten
    private boolean           mMergeStrict;
    /**
     * Set to -1 when the typed text is not a number. In that case no sector is searched and the
     * request is rejected as invalid.
     */
    private int               mNewNumber;              // New section (station) number, if entered
    /**
     * Rebuilt for each class in processResultFiles and set to null afterwards. getRecord, the
     * loaders and the Record methods all read it, so they may only run inside that loop.
     */
    private RaceData          mRaceData;               // Race structure of the processed class
// Column positions
    public static final int RECORD_STAMP   = 0,
                            RECORD_SOURCE  = 1,
                            RECORD_RACE_ID = 2,
                            RECORD_CLASS_ID= 3,
                            RECORD_NUMBER  = 4,
                            RECORD_TOE_ID  = 5,
                            RECORD_SI_ID   = 6,
                            RECORD_COMP_ID = 7,
                            RECORD_CHIP_NUM= 8,
                            RECORD_START_NUM = 9,
                            RECORD_NAME    =10,
                            RECORD_TYPE    =11,
                            RECORD_TIME    =12,
                            RECORD_COUNT   =13,
                            RECORD_ANSWER  =14;
// File header fields
    public static final int HEADER_VERSION = 2,
                            HEADER_MODEL   = 3,
                            HEADER_RACE    = 4,
                            HEADER_CLASS   = 5;
// Maximum number of lines merged at once
    private static final int MAX_MERGED_RECORDS = 75000;
    
    /**
     * Created on the UI thread, so the exit runnable posted to it also runs there.
     */
    private Handler            mHndIdle;
    /**
     * Number of files handed to the last Upload request. onResume uses zero to tell the user that
     * nothing new was found.
     */
    private int                mUploadCnt;
    private Runnable           mRunExit;
    private static final int   IDLE_TIMEOUT = 5000;  // msec
    
    /**
     * Created at the start of each processResultFiles(flrc, all) call and set to null at its end.
     * The merge, load and write steps append to it, so they must not run outside that call.
     */
    private StringBuilder      mReport;
    
    /**
     * Copied from the class or from a global setting in doCalculateResults, and read by
     * Record.printTimedTime.
     */
    private int                mTimers;         // Timer precision (2: one decimal)
    
    /**
     * Per-class list of competitor records. It is filled by getRecord and set back to null after
     * each class is processed.
     */
    ArrayList<Record> mResultRecords = null;

    /*
     * Find the result record of a competitor, create it if needed
     */
    private Record getRecord(String chip, String num, String name)
      {
        // Finds a competitor's record by start number, chip or name, and creates it when the
        // competitor is registered. Returns null for unknown competitors, and the loaders then
        // skip the line.
        int i, idx;
        
        // Linear search using the same start number, chip, name priority as Record.isOwner, so
        // each competitor gets one record per class.
        for (i = 0; i < mResultRecords.size(); i ++)
         { Record r = mResultRecords.get(i);
           if (r.isOwner(chip, num, name))
               return r;
         }
        // A non-empty chip is looked up first. When the chip matches, the registered name replaces
        // the name from the file line, so records carry the registry spelling.
        idx = -1;
        if (!chip.isEmpty()) 
           idx = Dator.searchArray(308, chip);
        if (idx != -1)
           name = Dator.getStr(330, idx);
        else if (!name.isEmpty())
           idx = Dator.searchArray(330, name);
        if (idx == -1) 
           return null;
        // The answer and time arrays are sized from the current mRaceData, so a record built for
        // one class must not be reused for another.
        Record r = new Record(idx, chip, num, name, mRaceData.getSectors(), 
                                                    mRaceData.getTasks());
        mResultRecords.add(r);
        return r;
      }
    
    
    /*
     * Create all controls
     */
    @Override protected void onCreate(Bundle savedInstanceState) 
      {
        super.onCreate(savedInstanceState);
        // When startCreation refuses, the activity skips all setup and every field stays unset.
        if (!startCreation(NAME, ++smCounter))
            return;
        setAppLocale();
        setResources(R.layout.activity_results, R.menu.menu_help);
        setTitle(R.string.action_results);
        log(4, "Creating Results Activity");
        setAuthorization(getParamFlag("Authorized", false));
        mAction = getParamInt("Action", 0);
        mVerticalLayout = (ViewGroup)findViewById(R.id.results_layout);
        // Result files are read from this res/ subfolder of the stored data directory. Several
        // writers instead build their paths from mStorage plus "res/".
        mWorkdir = Dator.getStr(48)+ "res/";
        mDateFormat = new SimpleDateFormat("d.M. HH:mm", Locale.getDefault());
        mType = Linker.getLinkType(mURL = Dator.getStr(1556));
        mLink = Linker.getLinkAddr(mURL);
        mChs = Dator.getStr(1507);
        // When the first charset setting is empty, a second setting supplies the charset.
        if (mChs.isEmpty()) 
            mChs = Dator.getStr(1707);
        // In-situ means the upload target is this same directory, already in UTF-8, so sending
        // would only copy files onto themselves. The same rule is applied again when Linker
        // returns.
        mInSitu = ((mType == 3) && (mLink.equals(mWorkdir))
                   && (mChs.isEmpty() || mChs.equalsIgnoreCase("UTF-8")));
        mBackupDevice = isBackupDevice();
        mPassword = Dator.getStr(1535);
        mUsername = Dator.getStr(1557);
        mRaceID   = Dator.getStr(1423);
        mRaceDate = Dator.getStr(1415);
        mRaceName = Dator.getStr(1430);
        mRaceActive = Dator.getFlag(1401);
        mRaceType = Dator.getInt(1454);
        // Merges that start normally must not overwrite a scratch file. Only hndMergeRewrite sets
        // this to true, and only briefly.
        mMergeApproved = false;
        Utility.setText(this, R.id.textModeHead, getString(R.string.feed_mode)+":");
    //---------- Prepare Exit event
        mRunExit = new Runnable() 
          { @Override public void run()
              { log(2, "Timeout expired");
                finish();
              }
          };
        mHndIdle = new Handler();
    //---------- Build Linker built-in list
        maBuiltIn = new String[] { "https://results.example/upload-results.cgi?race=$R&date=$D&type=$T&num=$N&devid=$I",
                                   "https://preoresultat.se/ANT/upload_$type.php?user=$username&pass=$password",
                                   "https://scores.example/api/ant/import-answers",
                                   "http://192.168.43.1:1968/AMS" };
        setRes(-1);
        createHelp(HelpDialog.Topic.RESULTS);
      }

    
    /*
     * Reset idle timer
     */
    private void resetTimer()
      {
        // Each call removes every pending callback first, so at most one exit is ever queued and
        // the 5000 ms countdown starts again from zero.
        if (mRaceActive)
          {
            mHndIdle.removeCallbacksAndMessages(null);
            log(3, "Starting timeout %g sec till exit", (float)IDLE_TIMEOUT/(float)1000);
            mHndIdle.postDelayed(mRunExit, IDLE_TIMEOUT);
          }
      }
    
    
    /*
     * Cancel idle timer
     */
    private void unsetTimer()
      {
        // Called before another screen or viewer is opened, so the activity is not finished while
        // the user is away. onActivityResult restarts the countdown.
        if (mRaceActive)
          {
            mHndIdle.removeCallbacksAndMessages(null);
            log(3, "Canceling timeout handler");
          }
      }
    
    
    /*
     * Update and enable/disable controls as needed
     */
    private void doManageControls() 
      { String modes[] = getResources().getStringArray(R.array.feed_mode);
        // Stored feed modes above 1 all show the third label, so a value of 4 displays modes[2].
        int m = Dator.getInt(1514);
        if (m > 1) 
            m = 2;
        Utility.setText(this, R.id.textModeName, modes[m]);
        Utility.setText(this, R.id.textTargetURL, mURL);
        // The URL is hidden for type 0 (no target) and type 2, and shown for all other types.
        Utility.setVisibility(this, R.id.textTargetURL, (mType != 0)&&(mType != 2)? View.VISIBLE : View.INVISIBLE);
        Utility.setVisibility(this, R.id.textModeName,  (mType >= 5) ? View.VISIBLE : View.INVISIBLE);
        Utility.setVisibility(this, R.id.buttonMode,    (mType >= 5) ? View.VISIBLE : View.INVISIBLE);
        ((TextView)findViewById(R.id.textModeHead)).setTypeface(null, mType >= 5 ? Typeface.BOLD : Typeface.ITALIC);
        // Recomputed from the rows on every call, so a stale flag never survives a delete or an
        // upload.
        mPending = false;
        for (Row r : mRows) // control visibility, set Send default color
          {                                      
            r.mSendLayout.setBackgroundColor(Color.TRANSPARENT);
            // Sending is impossible for in-situ targets, on a backup device, without a target, or
            // for a missing file. Only rows that pass this test can make the screen pending.
            if (mInSitu|| mBackupDevice || (mType == 0) || !r.mExists)
                r.mSendView.setVisibility(View.INVISIBLE);
            else
              { r.mSendView.setVisibility(View.VISIBLE);
                if (r.mDirty)
                  { mPending = true;
                    r.mSendLayout.setBackgroundColor(Color.GREEN);
                  }
              }
          }
        // The shared upload area turns green whenever any visible Send button is green.
        findViewById(R.id.layoutUpload).setBackgroundColor(mPending ? Color.GREEN : Color.TRANSPARENT);
        findViewById(R.id.layoutUpload).setVisibility(mBackupDevice ? View.INVISIBLE : View.VISIBLE);
        // Settings and mode changes stay enabled unless authorization is required and not yet
        // granted.
        Utility.setEnabled(this, R.id.buttonSetting, mAuthorized || !mAuthReqd);
        Utility.setEnabled(this, R.id.buttonMode,    mAuthorized || !mAuthReqd);
      }
    
    
    /*
     * Display target specification window
     */
    public void actionTarget(View v)
      {
        // Opens Linker with the current target and credentials. Its answer is handled in
        // onActivityResult under the Linker request code.
        log(3, "Target button pressed");
        Intent intent = new Intent(getBaseContext(), Linker.class);
        intent.putExtra("Title", getString(R.string.results_upload_title));
        intent.putExtra("Hint",  getString(R.string.upload_hint));
        intent.putExtra("Flags", 50);
        intent.putExtra("DefFile", "");
        intent.putExtra("TxtNone", getString(R.string.upload_none));
        intent.putExtra("Built-in", maBuiltIn);
        intent.putExtra("URL", mURL);
        intent.putExtra("Charset", mChs);
        intent.putExtra("Username", mUsername);
        intent.putExtra("Password", mPassword);
        intent.putExtra("Timeout", Dator.getStr(1526, 0));
        // The request code is the Linker position in Utility.Mod, and onActivityResult compares it
        // against the same ordinal.
        startActivityForResult(intent, Utility.Mod.Linker.ordinal());
        unsetTimer();
      }
    
    
    /*
     * Display feeding mode window
     */
    public void actionMode(View v)
      {
        log(3, "Mode button pressed");
        // Opens the feed-mode screen. The idle timer is stopped while it is shown.
        startActivityForResult(new Intent(getBaseContext(), Feed.class), 0);
        unsetTimer();
      }
    
    
    /*
     * Action triggered by the Done button
     * @param v View
     */
    public void actionDone(View v)
      {
        finish("DONE button pressed");
      }
    
    
    /*
     * Set info lines
     */
    private void setInfo(Row r)
      {
        r.mInfo1View.setText(Utility.getRaceDate(r.mDate, false)+" "+r.mEventName);
        // The prefix depends on the TOE flag and the mode, followed by the section number and the
        // class name, for example the mode-5 prefix, then 3, then the class name for section 3.
        r.mInfo2View.setText(String.format("#%s%s %s", (r.mToe ? Dator.maModeFilePrefToe[r.mMode] : Dator.maModeFilePrefStd[r.mMode]), 
                                                       r.mSectNum, r.mClassName));
        // Missing files keep an empty third line. Otherwise it shows the modification time as
        // "d.M. HH:mm" and the size in bytes.
        if (r.mExists)
            r.mInfo3View.setText(String.format("%s %5d B", mDateFormat.format(new Date(r.mFile.lastModified())), r.mFile.length()));
      }
    
    
    /*
     * Add new row to the dialog
     */
    private void addRow(Row r)
      { int row;
        int cnt = 0;
        
        // Inflated without attaching to the layout, so the view can be inserted at the sorted
        // position computed below.
        r.mGroupView = LayoutInflater.from(this).inflate(R.layout.row_ant_file, mVerticalLayout, false);
        r.mInfo1View    = (TextView)r.mGroupView.findViewById(R.id.textFile1);
        r.mInfo2View    = (TextView)r.mGroupView.findViewById(R.id.textFile2);
        r.mInfo3View    = (TextView)r.mGroupView.findViewById(R.id.textFile3);
        r.mShowView     = (ImageButton)r.mGroupView.findViewById(R.id.buttonFileShow);
        r.mClearView    = (ImageButton)r.mGroupView.findViewById(R.id.buttonFileClear);
        r.mSendView     = (ImageButton)r.mGroupView.findViewById(R.id.buttonFileSend);
        r.mSendLayout   = r.mGroupView.findViewById(R.id.layoutFileSend);
        r.mSendLayout.setBackgroundColor(r.mDirty ? Color.GREEN : Color.TRANSPARENT);
        
        // Only the Show button reacts to a long press. The long press starts result calculation
        // for the row's class.
        r.mShowView.setOnLongClickListener(new LongClickListener());

        // Without the required authorization, viewing and deleting are disabled for this row.
        if (mAuthReqd && !mAuthorized)
          { Utility.setEnabled(r.mClearView, false);
            Utility.setEnabled(r.mShowView, false);
          }
        log(2, "Getting info about file '%s'", r.mFileName);
        // A row whose file is null or absent keeps its Show and Clear buttons in their inflated
        // state and gets no file information.
        if (r.mFile != null && r.mFile.exists())
          { r.mExists = true;
            r.mShowView.setVisibility(View.VISIBLE);
            r.mClearView.setVisibility(View.VISIBLE);
            setInfo(r);
          }
        // Counts the rows that sort before the new one: newer dates first, then ascending class
        // ID, then ascending mode, then ascending section number. A row equal in all four keys
        // does not count, so the new row goes in front of it. Example: one existing row with a
        // later date and one with the same date and a smaller class ID put the new row at position
        // 2.
        for (row = 0; row < mRowsCount; row ++)
          { Row rt = mRows.get(row);
            if      (rt.mDate.compareTo(r.mDate) > 0) 
                cnt ++;
            else if (rt.mDate.compareTo(r.mDate) == 0)
              { if      (rt.mClassID.compareTo(r.mClassID) < 0)
                    cnt ++;
                else if (rt.mClassID.compareTo(r.mClassID) == 0)
                  { if      (rt.mMode - r.mMode < 0)
                        cnt ++;
                    else if (rt.mMode - r.mMode == 0)
                      { if      (rt.mSectNum - r.mSectNum < 0)
                            cnt ++;
                      }
                  }
              }
          }
        log(2, "Final position: #%d", cnt);
        // Hidden rows keep their views, so positions still count them and the sort order holds.
        mVerticalLayout.addView(r.mGroupView, cnt);
        mRows.add(r);
        // Every clickable part carries the row's index in mRows, which lets actionOperation and
        // the long-click listener find the row again.
        r.mShowView.setTag(Integer.valueOf(mRowsCount));
        r.mClearView.setTag(Integer.valueOf(mRowsCount));
        r.mSendView.setTag(Integer.valueOf(mRowsCount));
        r.mInfo1View.setTag(Integer.valueOf(mRowsCount));
        r.mInfo2View.setTag(Integer.valueOf(mRowsCount));
        r.mInfo3View.setTag(Integer.valueOf(mRowsCount));
        mRowsCount ++; 
      }
    
    
    /*
     * Count number of records in the specified result file
     */
    private int countRecords(Row r)
      { int c = 0;
        String line;
        
        // Only lines that do not start with "#" count as records, so header lines never change the
        // count.
        log(4, "Trying to count records in result file %s", r.mFileName);
        // Points the row at the file in the work directory, replacing whatever file the row held
        // before.
        r.mFile = new File(mWorkdir, r.mFileName);
        try 
          { FileInputStream       fis;
            InputStreamReader     isr;
            BufferedReader        br;
            fis = new FileInputStream(r.mFile); 
            isr = new InputStreamReader(fis); 
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) 
                if (!line.startsWith("#"))
                    c ++;
            br.close();
            return c;
          }
        catch (IOException e)
          {
            log(6, "I/O error reading file %s", r.mFile.getAbsolutePath());
            e.printStackTrace();
            // Returning -1 makes doBuildRows see a count that differs from any normal sent count,
            // so the row is shown as dirty.
            return -1;
          }
      }
    
    
    /*
     * Build list of files
     */
    private void doBuildRows()
      { Row         r;
        InputStreamReader br;
        File        firc, filist[];
        String      line;
        
        // Every call rebuilds the list from the directory contents and clears all row views first.
        firc = new File(mWorkdir);
        filist = firc.listFiles();
        log(3, "Opening directory %s", firc.getAbsolutePath());
        mRowsCount = 0;
        mVerticalLayout.removeAllViews();
        // listFiles returns null when the directory is missing or unreadable, and the list then
        // stays empty.
        if (filist != null) 
           for (File f : filist)
             { if (ResultData.isResultFile(f, false))
                 { r = new Row();
                   r.mIdx = mRowsCount;
                   r.mFile = f;
                   r.mFileName = f.getName();
                   r.mClassName = "";
                   r.mEventName = "";
                   // Files whose names cannot be parsed into race, class, mode and section are
                   // silently left out.
                   if (r.parseName(f.getName()))
                     { if (r.mRaceID.equals(Dator.getStr(1423)))
                          { r.mEventName = mRaceName;
                            if (r.mClassIdx != -1)
                                r.mClassName = Dator.getStr(230, r.mClassIdx);
                          }
                       else
                          try
                            { br = Utility.openReader(f.getAbsolutePath(), null);
                              BufferedReader reader = new BufferedReader(br);
                              line = reader.readLine();
                              if (null != line && line.startsWith("#"))
                                { String [] haParts = line.split(";");
                                  r.mEventName = haParts[HEADER_RACE];
                                  r.mClassName = haParts[HEADER_CLASS];
                                }
                              reader.close();
                            }
                          catch (Exception e)
                            { // keep the defaults if the header cannot be read
                            }
                       // Each row starts unassigned and clean. The second loop below sets the
                       // sector and the dirty state for rows of the current race.
                       r.mSectIdx = -1;
                       r.mDirty = false;     // updated later
                       if (r.mEventName.isEmpty()) 
                           r.mEventName = r.mRaceID;
                       // For non-TOE rows without a class name: when classes exist, the class ID
                       // is looked up in the class table and shown by name, or as the raw ID if
                       // unknown. Without classes, every file maps to class index 0 and the ID is
                       // shown unless it is empty or "0".
                       if (!r.mToe && r.mClassName.isEmpty()) 
                           if (mClasses > 0)
                              { r.mClassIdx = Dator.searchArray(223, r.mClassID);
                                if (r.mClassIdx != -1)
                                    r.mClassName = Dator.getStr(230, r.mClassIdx);
                                else
                                    r.mClassName = r.mClassID;
                              }
                           else
                              { if (!r.mClassID.isEmpty() && !r.mClassID.equals("0")) 
                                    r.mClassName = r.mClassID;
                                r.mClassIdx = 0;
                              }
                       addRow(r);
                     }
                 }
             }
        // An empty list shows the "none" message instead.
        Utility.setVisibility(this, R.id.textNone, (mRows.size() == 0) ? View.VISIBLE : View.GONE);
        // Only rows whose date and race ID match the current race get a sector. The others stay
        // unassigned with mSectIdx -1.
        for (int i = 0; i < mRowsCount; i ++)
          { r = mRows.get(i);
            if (mRaceDate.equals(r.mDate) && mRaceID.equals(r.mRaceID))
              { SectorData s = Dator.findSector(r);
                // A non-TOE file without a matching sector is skipped. A TOE file instead gets a
                // new sector, whose section number is stored and whose class index is set to -1.
                if (s == null)
                  { if (!r.mToe)
                      { log(3, "File #%d (%s) unassigned - bad sector", i, r.mFileName);
                        continue;
                      }
                    s = Dator.newSector(r.mMode == 8 ? 5 : r.mMode); // readouts (TR) use the punch list
                    Dator.setData(r.mDelta+1831, s.Idx, r.mSectNum);
                    Dator.setData(r.mDelta+1810, s.Idx, -1); 
                    Dator.setData(r.mDelta+1814);
                  }
                r.mSectIdx = s.Idx;
                // Dirty means the number of records last sent differs from the number now in the
                // file. For example 10 sent and 12 present turns the Send area green.
                int lc = s.ResSent;
                int rc = countRecords(r);
                log(3, "Found current station index #%d for file #%d (%s), lc=%d, rc=%d", r.mSectIdx, i, r.mFileName, lc, rc);
                r.mDirty = (lc != rc);
                r.mSendLayout.setBackgroundColor(r.mDirty ? Color.GREEN : Color.TRANSPARENT);
              }
            else
              { log(3, "File #%d (%s) unassigned - bad mTime", i, r.mFileName);
              }
          }
      }
    
    
    /*
     * Find row that holds the desired result file
     */
    private Row findRow(int mode, int classIdx, int sectNum)
      {
        // Returns the first row of the current race with the given mode, class index and section
        // number, or null when none exists.
        for (Row row : mRows)
            if (mRaceID.equals(row.mRaceID) && row.mMode == mode && (row.mClassIdx == classIdx) && (row.mSectNum == sectNum))
               return row;
        return null;
      }
    
    
    /*
     * Handler, after the user approved merging scratch file
     */
    public void hndMergeRewrite()
      {
        // Merging with this flag set lets mergePunchFiles delete an existing scratch file that no
        // longer has data. The flag is reset right after, so later merges cannot do that.
        mMergeApproved = true;
        processResultFiles();
        mMergeApproved = false;
        doManageControls();
      }
    
    
    /*
     * Handler that will create a scratch file for scattered punches (if it does not exist yet)
     */
    public void hndMergeCreate()
      {
        // Merging without approval never deletes an existing scratch file.
        mMergeApproved = false;
        processResultFiles();
        doManageControls();
      }

    
    /**
     * Merge punches from all files belonging to this class 
     * @param c Class data
     * @param config Passed to the result file writer
     * @return row descriptor of the scratch file
     */
    private ResultData mergePunchFiles(ClassData c, boolean config)
      { Row rrow;
        PrintWriter out;
        InputStreamReader br;
        SectorData sect;
        String line,fn;
        // All lines of all punch files go into one array of MAX_MERGED_RECORDS entries. A larger
        // total raises an exception inside the read loop, which the catch handles like an I/O
        // error.
        String[] lines = new String[MAX_MERGED_RECORDS];
        int l, rc;
        // A null class means TOE mode: only TOE files are merged, and the scratch sector uses
        // class index -1.
        String clname = (c == null) ? null : c.mID;
        int   clid    = (c == null) ? -1 : c.mIdx;
        boolean all;
        
  // 1. read all punch files of the class
        rc = 0;
        l  = 0;
        sect  = null;
        rrow  = null;
        all   = false;
        // Only files of the current race with mode 5 or higher are taken. In TOE mode only TOE
        // files are used. Otherwise only non-TOE files whose class ID matches, ignoring case, are
        // used.
        for (Row r : mRows)
          { r.mRecords = 0;
            if (!mRaceID.equals(r.mRaceID)) continue;
            if (r.mMode < 5) continue;
            if (c == null) 
              { if (!r.mToe) continue;
              }
            else if (r.mToe || !c.mID.equalsIgnoreCase(r.mClassID)) continue;
            // The mode-5 file with section 0 is the scratch file itself. It is remembered as the
            // target but never read as input.
            if (r.mMode == 5 && r.mSectNum == 0)
              { rrow = r;
                continue;
              }
            if (!r.mExists) continue;
            // On the first input file the scratch sector (mode 5, section 0) is found or created,
            // and its sent count is reset to 0 so the merged file counts as unsent.
            if (!all) 
              { all = true;
                sect = Dator.findSector(5, clid, 0);
                if (sect == null)
                  { sect = Dator.newSector(5);
                    Dator.setData(1310, sect.Idx, clid);
                    Dator.setData(1331, sect.Idx, 0);
                    Dator.setData(1314);
                  }
                sect.ResSent = 0;
              }
            BufferedReader reader = null;
            // Header lines are stored as well, but only non-"#" lines count as records.
            try
              { log(2, "Reading file '%s'", r.mFileName);
                br = Utility.openReader(r.mFile.getAbsolutePath(), null);
                reader = new BufferedReader(br);
                while ((line = reader.readLine()) != null)
                  { lines[l ++] = line;
                    if (!line.startsWith("#"))
                       r.mRecords ++;
                  }
                reader.close();
                rc += r.mRecords;
              }
            catch (Exception e)
              { log(6, "I/O error reading file '%s'!\n%s", r.mFileName, e);
                e.printStackTrace();
                Utility.closeQuietly(reader);
                r.mRecords = 0;
                // A read failure sets l to -1, so the write branch is skipped and the else branch
                // reports that no data was found.
                l = -1;
                break;
              }
          }
        // No input file was found at all, so no scratch sector is touched and the caller skips
        // this class.
        if (!all)
          { mReport.append("No punch files for class '").append(clname).append("' found!\n");
            return  null;
          }
  // 2. Write sorted lines to the scratch file
        if (l > 0)                  // there are some records to merge
          { mReport.append(String.format("Found %d lines and %d records.\n", l, rc));
            log(2, "Sorting %d lines of result file", l);
            // Sorted as plain strings. Because the stamp is column 0, records end up ordered by
            // their stamp text, and header lines starting with "#" are sorted and written along
            // with them.
            Arrays.sort(lines, 0, l);
            // When no scratch file exists yet, a new row is built for it from the mode-5,
            // section-0 file name of this class.
            if (rrow == null)
              { rrow = new Row();
                rrow.mIdx = -1;
                rrow.mEventName = Dator.getStr(1430);
                rrow.mClassName = (c==null) ? "" : c.mName;
                rrow.mSectIdx   = sect.Idx;
                rrow.mDirty     = true;
                rrow.mFileName  = ResultData.getResultFilename(5, clname, 0);
                rrow.parseName(rrow.mFileName);
                rrow.mRecords   = 0;
                rrow.mExists    = false;
                rrow.mFile      = null;
              }
            fn = mStorage+ "res/"+ ResultData.getResultFilename(5, clname, 0);
            try 
              { rrow.mFile = new File(fn);
                // A new scratch row is added to the list before writing, so the screen shows it
                // even if writing then fails.
                if (rrow.mIdx == -1)
                    addRow(rrow);
                out = Utility.openResultFile(this, fn, config, clid);
                for (int i = 0; i < l; i ++)
                    out.format("%s\n", lines[i]);
                out.close();
                log(3, "Result file '%s' saved, file size: %d lines, %d records", fn, l, rc);
                mReport.append("Saved result file ").append(fn).append(".\n");
                rrow.mExists = true;
              }
            catch (Exception e)
              { log(6, "Cannot write target file '%s'!", fn);
                log(6, e.toString());
                e.printStackTrace(); 
                mReport.append(String.format("Cannot write file '%s'.\n", fn));
                mReport.append(e.toString()).append("\n");
                // A partially written scratch file is deleted, so later runs never read incomplete
                // merged data.
                if (rrow.mFile.exists())
                  { log(5, "Removing file '%s'.", rrow.mFileName);
                    rrow.mFile.delete();
                    rrow.mExists = false;
                  }
                return null;
              }
            // The scratch sector now holds every merged record. Its seen-names cache is cleared,
            // and a related per-sector value is reset to 0.
            sect.ResCount = rc;         
            sect.SeenNames = null;
            Dator.setData(411, sect.Idx, 0);
            rrow.mDirty = true;
            setInfo(rrow);
            // Each input file that was read successfully now counts as fully sent, because its
            // records travel inside the scratch file.
            for (Row r : mRows)
              { if (r.mRecords > 0 && r.mSectIdx != -1) 
                  { Dator.setData(r.mDelta+1811, r.mSectIdx, r.mRecords);
                    r.mDirty = false;
                  }
              }
            return rrow;
          }
        else
          { if (all && rrow != null && rrow.mExists && rrow.mFile.exists())
              if (mMergeApproved)
                { log(5, "Removing file '%s'.", rrow.mFileName);
                  rrow.mFile.delete();
                  rrow.mExists = false;
                }
            mReport.append("No data for class '").append(clname).append("' found!\n");
            return  null;
          }
      }
    

    /**
     * Load all punches from file of the specified MODE and CLASS
     * @param c Class data
     */
    private void loadPunches(ClassData c, boolean TOE)
      { Row r;
        String line;
        InputStreamReader br;
        
  // 1. store file name to open
        r = null;
        // An existing mode-5, section-0 file of the current race with the requested TOE flag is
        // chosen. An exact class match, ignoring case, wins and stops the search. A file with an
        // empty class ID is only a fallback, and a later empty-class file replaces an earlier one.
        for (Row lr : mRows) 
           if (lr.mExists && 
               mRaceID.equals(lr.mRaceID) && 
               lr.mMode == 5 && 
               lr.mSectNum == 0 &&
               lr.mToe == TOE)
               if (c.mID.equalsIgnoreCase(lr.mClassID))
                 { r = lr;
                   break;
                 }
               else if (lr.mClassID.isEmpty())
                  r = lr;
        if (r == null)
          { mReport.append("No punch files for class '").append(c.mID).append("' found!\n");
            return;
          }
  // 2. open file and load each line
        BufferedReader reader = null;
        try
          { int p, pcnt, start, stad, all;
            char chip;
            String[] haLineParts;
            Record lr;
            log(2, "Reading file '%s'", r.mFileName);
            br = Utility.openReader(r.mFile.getAbsolutePath(), null);
            reader = new BufferedReader(br);
            // all counts data lines and pcnt counts lines that matched a registered competitor.
            // Both appear in the report.
            all = 0;
            pcnt = 0;
            while ((line = reader.readLine()) != null)
              { if (line.startsWith("#")) continue;
                all ++;
                haLineParts = line.split(";");
                lr = getRecord(haLineParts[RECORD_CHIP_NUM], haLineParts[RECORD_START_NUM], haLineParts[RECORD_NAME]);
                if (null == lr)
                   continue;
                pcnt ++;
                chip = haLineParts[RECORD_TYPE].charAt(0);
                start = getNumber(haLineParts[RECORD_NUMBER]);
                // For TOE data a non-'T' line without a positive number is resolved through
                // mRaceData.findDevice, using the type character and the TOE ID column. Lines it
                // cannot resolve are reported and skipped.
                if (chip != 'T' && TOE && start <= 0)
                  { start = mRaceData.findDevice(chip, getNumber(haLineParts[RECORD_TOE_ID]));
                    if (start <= 0)
                      { log(5, "Unknown device number for line %s", line);
                        mReport.append("Unknown device number for line ").append(line).append(".\n");
                        continue;
                      }
                  }
                // 'P' stores the answer and the punch time, 'S' and 'F' store start and finish
                // times. 'T' stores a station time plus answers, and any other type character is
                // ignored.
                switch (chip)
                  { case  'P' : //PUNCH
                        lr.addPunch(haLineParts[RECORD_STAMP], start, haLineParts[RECORD_ANSWER]);
                        break;
                    case  'S' : //START
                        lr.addStart(haLineParts[RECORD_STAMP], start);
                        break;
                    case  'F' : //FINISH
                        lr.addFinish(haLineParts[RECORD_STAMP], start);
                        break;
                    case  'T' :
                        // Station numbers above the number of timed stations are rejected. The
                        // continue inside the switch moves on to the next line of the file.
                        if (start > mRaceData.mTimedStats)
                           { log(5, "Too high station number for line %s", line);
                             mReport.append("Too high station number for line ").append(line).append(".\n");
                             continue;
                           }
                        lr.addStationTime(start, haLineParts[RECORD_TIME]);
                        // Station parts follow the mParts course parts, so the index is shifted.
                        // With mParts 3 and station 2, part 5 is used, and its first answer is
                        // read from column 14 (RECORD_COUNT+1) into mAnswers[mPartsOffsets[5]+1].
                        start += mRaceData.mParts;
                        stad = mRaceData.mPartsOffsets[start];
                        for (p = 1; p <= mRaceData.mPartsTasks[start]; p++)
                            lr.addAnswer(stad+p, haLineParts[RECORD_COUNT+p]);
                        break;
                   }
              }
            reader.close();
            // Example report line: 40 data lines, 38 of them matched to registered competitors,
            // gives "Imported 38/40 records".
            mReport.append(String.format("Imported %d/%d records from '%s'.\n", pcnt, all, r.mFileName));
          }
        catch (Exception e)
          { log(6, "I/O error reading file '%s'!\n%s", r.mFileName, e);
            e.printStackTrace();
            Utility.closeQuietly(reader);
            mReport.append(String.format("Cannot read from file '%s'.\n", r.mFileName));
            mReport.append(e.toString()).append("\n");
            return;
          }
      }
    
    
    /**
     * Load all section times from file of the specified MODE and CLASS
     * @param c Class data
     */
    private void loadSections(ClassData c)
      { int p;
        Row r;
        String line;
        InputStreamReader br;
        
        // Unlike loadPunches, every existing mode-4 file of the class in the current race is read,
        // not just one.
        for (Row lr : mRows) 
          if (lr.mExists && 
              mRaceID.equals(lr.mRaceID) && 
              c.mID.equalsIgnoreCase(lr.mClassID) && 
              lr.mMode == 4)
            { r = lr;
              BufferedReader reader = null;
              try
                { int pcnt, start, stad, all;
                  String[] haLineParts;
                  Record rec;
                  log(2, "Reading file '%s'", r.mFileName);
                  br = Utility.openReader(r.mFile.getAbsolutePath(), null);
                  reader = new BufferedReader(br);
                  pcnt = 0;
                  all = 0;
                  while ((line = reader.readLine()) != null)
                    { if (line.startsWith("#")) continue;
                      all ++;
                      haLineParts = line.split(";");
                      rec = getRecord(haLineParts[RECORD_CHIP_NUM], haLineParts[RECORD_START_NUM], haLineParts[RECORD_NAME]);
                      if (null == rec)
                         continue;
                      pcnt ++;
                      start = getNumber(haLineParts[RECORD_NUMBER]);
                      // Section numbers above mCourseParts are reported and skipped. The section
                      // number indexes the part arrays directly, without the mParts shift used for
                      // stations.
                      if (start > mRaceData.mCourseParts) 
                         { log(5, "Too high course part number for line %s", line);
                           mReport.append("Too high course part number for line ").append(line).append("\n");
                           continue;
                         }
                      rec.addSectionTime(start, haLineParts[RECORD_TIME]);
                      stad = mRaceData.mPartsOffsets[start];
                      // Answers for section n come from columns RECORD_COUNT+1 onward and go to
                      // task slots mPartsOffsets[n]+1 onward.
                      for (p = 1; p <= mRaceData.mPartsTasks[start]; p ++)
                          rec.addAnswer(stad+p, haLineParts[RECORD_COUNT+p]);
                    }
                  reader.close();
                  mReport.append(String.format("Imported %d/%d records from '%s'.\n", pcnt, all, r.mFileName));
                }
              catch (Exception e)
                { log(6, "I/O error reading file '%s'!\n%s", r.mFileName, e);
                  e.printStackTrace();
                  Utility.closeQuietly(reader);
                  mReport.append(String.format("Cannot read from file '%s'.\n", r.mFileName));
                  mReport.append(e.toString()).append("\n");
                }
            }
      }
    
    
    /**
     * Load all station times from file of the specified MODE and CLASS
     * @param c Class data
     */
    private void loadStations(ClassData c)
      { Row r;
        String line;
        InputStreamReader br;
        
        // Every existing mode-2 (station) file of the class in the current race is read. It is
        // loaded for every processed mode, after any punches or sections.
        for (Row r2 : mRows)  
          if (r2.mExists && 
              mRaceID.equals(r2.mRaceID) && 
            c.mID.equalsIgnoreCase(r2.mClassID) && 
            r2.mMode == 2)
            { r = r2;
              BufferedReader reader = null;
              try
                { int pcnt, p, start, stad, all;
                  String[] haLineParts;
                  Record lr;
                  log(2, "Reading file '%s'", r.mFileName);
                  br = Utility.openReader(r.mFile.getAbsolutePath(), null);
                  reader = new BufferedReader(br);
                  pcnt = 0;
                  all = 0;
                  while ((line = reader.readLine()) != null)
                    { if (line.startsWith("#")) continue;
                      all ++;
                      haLineParts = line.split(";");
                      lr = getRecord(haLineParts[RECORD_CHIP_NUM], haLineParts[RECORD_START_NUM], haLineParts[RECORD_NAME]);
                      if (null == lr)
                         continue;
                      pcnt ++;
                      start = getNumber(haLineParts[RECORD_NUMBER]);
                      if (start > mRaceData.mTimedStats)
                         { log(5, "Too high station number for line %s", line);
                           mReport.append("Too high station number for line ").append(line).append("\n");
                           continue;
                         }
                      lr.addStationTime(start, haLineParts[RECORD_TIME]);
                      // Stations come after the course parts, so station n uses part mParts+n for
                      // both its answer offset and its task count.
                      stad = mRaceData.mParts + start;
                      start = mRaceData.mPartsOffsets[stad];
                      for (p = 1; p <= mRaceData.mPartsTasks[stad]; p ++)
                          lr.addAnswer(start+p, haLineParts[RECORD_COUNT+p]);
                    }
                  reader.close();
                  mReport.append(String.format("Imported %d/%d records from '%s'.\n", pcnt, all, r.mFileName));
                }
              catch (Exception e)
                { log(6, "I/O error reading file '%s'!\n%s", r.mFileName, e);
                  e.printStackTrace();
                  Utility.closeQuietly(reader);
                  mReport.append(String.format("Cannot read from file '%s'.\n", r.mFileName));
                  mReport.append(e.toString()).append("\n");
                }
            }
      }

    
    /**
     * Build ResultCourse table from previously loaded results
     * @param c ClassData
     */
    private void buildCourseParts(ClassData c)
      { Record rec;
        PrintWriter out;
        String fn;
        int field, cnt, p;
        int[] haAnswerIndexes;
        String lineOut;
        
        fn = ResultData.getResultFilename(4, c.mID, 0);
        
        try
          { out = Utility.openResultFile(this, mStorage+ "res/"+ fn, false, c.mIdx);
            cnt = 0;
            for (Iterator<Record> it = mResultRecords.iterator(); it.hasNext(); )
              { rec = it.next();
                lineOut = mRaceData.mCourseTasks+ ";";
                for (p = 1; p <= mRaceData.mCourseParts; p ++)
                  { field = mRaceData.mCPMap[p];
                    haAnswerIndexes = mRaceData.mPartsOffsets;
                    if (rec.mSTimes[field] == -1) mReport.append("Start #").append(field).append(" not found for ").append(rec.mCompName).append("!\n");
                    if (rec.mFTimes[field] == -1) mReport.append("Finish #").append(field).append(" not found for ").append(rec.mCompName).append("!\n");
                    for (int k=1;k<=mRaceData.mPartsTasks[field];k ++)
                        if (rec.mAnswers[haAnswerIndexes[field]+k] > 0)
                            lineOut = lineOut+String.format("%c;", rec.mAnswers[haAnswerIndexes[field]+k]);
                        else
                            lineOut = lineOut+ ";";
                  }
                rec.calculateResult();
                cnt ++;
                CompData comp = Dator.getCompetitor(rec.mCompIdx);
                ResultData.writeRecordPrefix(out, 4, rec.mStamp, 
                            "", "", 0, 0, "", comp.mChip, comp.mNum, comp.mName, 
                            rec.mCourseTime*1000, 0);
                out.format("%s\n", lineOut);
              }
            out.close();
            log(3, "Result file '%s' saved, file size: %d competitors", fn, cnt);
            mReport.append("Saved result file ").append(fn).append(".\n");
          }
        catch (Exception e)
          { log(6, "Cannot write target file '%sres/%s'!", mStorage, fn);
            log(6, e.toString());
            e.printStackTrace();
            mReport.append(String.format("Cannot write file '%s'.\n", fn));
          }
        for (p = 1; p <= mRaceData.mSpeedSects; p ++)
          { field = mRaceData.mSSMap[p];
            haAnswerIndexes = mRaceData.mPartsOffsets;
            Dator.getSector(4, mRaceData.mPartsMap[field]);
            fn = ResultData.getResultFilename(2, c.mID, p);
            try
              { out = Utility.openResultFile(this, mStorage+ "res/"+ fn, false, c.mIdx);
                cnt = 0;
                for (Iterator<Record> it = mResultRecords.iterator(); it.hasNext(); )
                  { rec = it.next();
                    lineOut = mRaceData.mCourseTasks+ ";";
                    if (rec.mSTimes[field] == -1) mReport.append("Start #").append(field).append(" not found for ").append(rec.mCompName).append("!\n");
                    if (rec.mFTimes[field] == -1) mReport.append("Finish #").append(field).append(" not found for ").append(rec.mCompName).append("!\n");
                    for (int k=1;k<=mRaceData.mPartsTasks[field];k ++)
                      { String aux = "";
                        if (rec.mAnswers[haAnswerIndexes[field]+k] > 0)
                            aux = Character.toString(rec.mAnswers[haAnswerIndexes[field]+k]);
                        if ((rec.mSTimes[field] != -1)&&(rec.mATimes[haAnswerIndexes[field]+k] != -1)&&
                            (rec.mATimes[haAnswerIndexes[field]+k]-rec.mSTimes[field] > mRaceData.mCourseLimits[field]*1000))
                            aux = "X"+aux;
                        lineOut = lineOut+aux+";";
                      }
                    cnt ++;
                    CompData comp = Dator.getCompetitor(rec.mCompIdx);
                    ResultData.writeRecordPrefix(out, 4, rec.mStamp, 
                            "", "", field, 0, "", comp.mChip, comp.mNum, comp.mName, 
                            rec.getTime(field)*1000, 0);
                    out.format("%s\n", lineOut);
                  }
                out.close();
                log(3, "Result file '%s' saved, file size: %d competitors", fn, cnt);
                mReport.append("Saved result file ").append(fn).append(".\n");
              }
            catch (Exception e)
              { log(6, "Cannot write target file '%sres/%s'!", mStorage, fn);
                log(6, e.toString());
                e.printStackTrace();
                mReport.append(String.format("Cannot write file '%s'.\n", fn));
              }
          }
      }

    
    /*
     * Calculates results of all loaded records and prints them
     * @param c
     */
    private void doCalculateResults(ClassData c)
      {
        // A class setting above 0 overrides the global precision. The value 2 makes printTimedTime
        // show one decimal.
        mTimers = (c.mTimes > 0) ? c.mTimes : Dator.getInt(1453);
        boolean localOnly = Dator.getFlag(1511);
        File dr = new File(mStorage+ "pub/");
        String fn = "res."+ mRaceID+ "."+ c.mID+ ".html";
        try
          { int cnt = 0;
            // Results must be calculated before sorting, because compareTo reads mScore and
            // mTimedTime.
            for (Record r : mResultRecords) 
                r.calculateResult();
            log(2, "Sorting %d lines of result file", mResultRecords.size());
            Collections.sort(mResultRecords);
            // Normally a compact table (rank and name) goes to the pub/ folder and a full table to
            // the storage root. With the local-only flag a single full table is written to pub/.
            if (!localOnly) 
              { cnt = doPrintResults(dr.getAbsolutePath()+ "/"+ fn, true, mRaceName);
                doPrintResults(mStorage+ fn, false, mRaceName);
              }
            else
                cnt = doPrintResults(dr.getAbsolutePath()+"/"+fn, false, mRaceName);
            // cnt is -1 when the race has no answer key, because doPrintResults then writes
            // nothing.
            mReport.append("Written ").append(cnt).append(" lines to file '").append(fn).append("'.\n");
          }
        catch (IOException e)
          { log(6, "Cannot write target file '%s!", fn);
            log(6, e.toString());
            e.printStackTrace();
            mReport.append("Cannot write HTML file ").append(fn).append(".\n");
          }
      }

    
    /**
     * Process all result files according to the specified mode and class ID
     * @param flrc Result file that determines the mode
     * @param all Whether all classes are processed
     */
    private boolean processResultFiles(ResultData flrc, boolean all)
      { ClassData c;
        boolean config, merge, toe;
        ResultData rres;
        int count, m, s;
        
        // Each processing run starts a new report, which is shown at the end and then dropped.
        mReport = new StringBuilder(1000);
        // Classes are numbered from 1 when any exist. Without classes only index 0 is processed,
        // so the loop runs from s to count inclusive.
        count = mClasses;
        s = 0;
        if (count > 0) s = 1;
        rres = null;
        config = false;
        merge  = false;
        toe    = false;
        m = flrc.mMode;
        // Punch-mode files with a section above 0 are scattered parts that must first be merged
        // into the section-0 scratch file.
        if ((flrc.mMode >= 5)&&(flrc.mSectNum > 0)) 
            merge = true;
        // TOE data is merged once for all competitors, not per class. If that merge fails, count
        // becomes -1 and the class loop runs zero times.
        if (flrc.mToe) 
          { config = true;
            toe = true;
            if (merge)
                { rres = mergePunchFiles(null, true);
                  if (rres == null) count = -1;
                  merge = false;
                }
          }
        else if (!all)
          { s = flrc.mClassIdx;
            count = s;
          }
        for (; s <= count; s ++)
          { c = Dator.getClass(s);
            mReport.append("==== Processing class '").append(c.mName).append("' result files...\n");
            // A class whose merge produced nothing is skipped, with the reason already written to
            // the report.
            if (merge)
              { rres = mergePunchFiles(c, config);
                if (rres == null) 
                    continue;
              }

            // A new RaceData is built for each class before any record exists, because getRecord
            // sizes records from it and the loaders index by its tables.
            mRaceData = new RaceData();
            mRaceData.analyzeRace(c, null);
            mResultRecords = new ArrayList<>();
            mReport.append(mRaceData.mReport);
            // Punch modes load the scratch file and mode 4 loads sections. Station files are
            // loaded in every case.
            if (m>=5) loadPunches(c, toe);
            if (m==4) loadSections(c);
            loadStations(c);
            doCalculateResults(c);
            // Writes the classic course file with the finish of sector 1 as the stamp.
            saveClassicCourse(s, c.mID, 1);
            mResultRecords = null;
            mRaceData = null;
          }
        // The full report is shown once, after all classes are done.
        Lister.showText(this, mReport.toString(), getString(R.string.results_merge_title), false, false);
        unsetTimer();
        mReport = null;
        return true;
      }
    
    
    /**
     * Check merging validity
     * @return true of merging may be carried out further
     */
    private boolean processResultFiles()
      { ResultData flrc = null;
        // Picks one existing file of the current race as the reference that decides the merge
        // mode. It returns false, after showing a message, when the files do not agree.
        int m;
        
    // Check if all race files are file type or none and have class given
        for (Row row : mRows)
          {
            if (!mRaceID.equals(row.mRaceID) || !row.mExists) continue;
            // Every non-TOE file needs a known class, otherwise the merge is called ambiguous.
            if (!row.mToe && row.mClassIdx == -1)
               { 
                 Utility.showMsgBox(this, getString(R.string.results_merge_ambiguous), null);
                 return false;
               }
            m = row.mMode;
            switch (m)
              { case 5    : 
                case 6    :
                // A punch file (mode 5–7) replaces a missing or mode-2 reference. A later punch
                // file with the same TOE flag keeps the first one. A punch file meeting a mode-4
                // reference, or a punch reference with a different TOE flag, is ambiguous.
                case 7    : if (flrc == null || flrc.mMode == 2) 
                                flrc = row;
                            else if (flrc.mMode >= 5 && flrc.mToe == row.mToe)
                               ; // keep the first one
                            else
                               { Utility.showMsgBox(this, getString(R.string.results_merge_ambiguous), null);
                                 return false;
                               }
                            break;
                // A section file (mode 4) replaces a missing or mode-2 reference, coexists with
                // another mode-4 file, and conflicts with a punch-mode reference.
                case 4    : if (flrc == null || flrc.mMode == 2) 
                                flrc = row;
                            else if (flrc.mMode == 4)
                               ; // keep the first one
                            else
                               { Utility.showMsgBox(this, getString(R.string.results_merge_ambiguous), null);
                                 return false;
                               }
                            break;
                // Station files are used only when nothing else is found. For example, files of
                // modes 2, 5 and 6 with the same TOE flag give the mode-5 file as reference.
                case 2    : if (flrc == null) 
                               { flrc = row;
                               }
                            break;
                default   : Utility.showMsgBox(this, getString(R.string.results_merge_ambiguous), null);
                            return false;
              }
          }
        // With no usable file, the message box's handler closes the screen.
        if (flrc == null) 
           { Utility.showMsgBox(this, getString(R.string.results_no_file), "hndExit");
             return false;
           }
        return processResultFiles(flrc, true);
      }
    
    
    /*
     * Build the list of result files, process them if requested
     */
    @Override protected void onStart()
      {
        super.onStart();
        log(2, "Starting");
        mRows = new ArrayList<>();
        // Read before the rows are built, because doBuildRows uses it when it looks up class
        // names.
        mClasses = Dator.getInt(214);
        doBuildRows();
        // Action 2 merges right after the list is built. Since mResultRecords is null outside
        // processing, the merge runs on every start made with this action.
        if (mAction == 2 && mResultRecords == null)
            processResultFiles();
      }
    

    /*
     * Update buttons, number fields, and comments according to the status
     */
    @Override protected void onResume()
      {
        super.onResume();
        log(2, "Resuming");
        // A backup device sees a warning instead of the upload settings. doManageControls also
        // hides its Send buttons and upload area.
        if (mBackupDevice)
          { findViewById(R.id.layoutSettings).setVisibility(View.GONE);
            findViewById(R.id.textBackupDevice).setVisibility(View.VISIBLE);
            Utility.setText(this, R.id.textBackupDevice, resolveString("warn_backup_device_do_not_upload"));
          }
        else
          { findViewById(R.id.textBackupDevice).setVisibility(View.GONE);
            findViewById(R.id.layoutSettings).setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.layoutSettings)).setOrientation(isLandscape() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
          }
        doManageControls();
        // Action 1 sends only dirty files. When nothing is dirty, the user is told and the
        // message's handler closes the screen. Otherwise the Upload result closes it.
        if (mAction == 1) 
          { doUploadAll(false);
            if (mUploadCnt == 0)
                Utility.showMsgBox(this, R.string.warn_no_new_result, "hndExit");
            
          }
        resetTimer();
      }
    
    
    /*
     * Pause activity
     */
    @Override protected void onPause()
      {
        super.onPause();
        log(2, "Pausing");
      }

    
    /*
     * Remove dialog data
     */
    @Override protected void onStop()
      {
        super.onStop();
        log(2, "Stopping");
        // Views are removed here and rebuilt by onStart, so each return to this screen reads the
        // directory again.
        mVerticalLayout.removeAllViewsInLayout();
      }

    
    /*
     * Remove all result files and record files
     */
    public static void doRemoveAll()
      {
        File firc, filist[];
        
        // Deletes every file in res/ that counts as a result file when the second check flag is
        // true. It then clears two data ranges and deletes every file in rec/ without any check.
        firc = new File(Dator.getStr(48)+ "res/");
        filist = firc.listFiles();
        log(NAME, 3, "Opening directory %s", firc.getAbsolutePath());
        if (filist != null) 
           for (File f : filist)
               if (ResultData.isResultFile(f, true))
                   f.delete();
        Dator.clearAll(1841);
        Dator.clearAll(441);
        firc = new File(Dator.getStr(48)+ "rec/");
        filist = firc.listFiles();
        log(NAME, 3, "Opening directory %s", firc.getAbsolutePath());
        if (filist != null) 
          for (File tf : filist)
            { tf.delete();
            }
      }
    
    
    /**
     * Action triggered by the Merge button
     * @param view View
     */
    public void actionMerge(View view)
      {
        // Pressing Merge counts as user activity, so the idle countdown restarts.
        resetTimer();
        log(3, "Merge Files button pressed");
        processResultFiles();
        doManageControls();
      }
    
    
    /*
     * Deletion confirmed - remove the file and its copies
     */
    public void hndDelete()
      {
        log(4, "Deleting file %s", mCurrent.mFile.getAbsolutePath());
        // If the file cannot be deleted, a toast is shown and the row and its data stay as they
        // were.
        if (!mCurrent.mFile.delete())
          { Utility.showToast(this, R.string.file_delete_failed, Toast.LENGTH_SHORT);
            return;
          }
        // The view is only hidden, not removed, so indexes and tags of the other rows stay valid.
        mCurrent.mGroupView.setVisibility(View.GONE);
        mCurrent.mExists = false;
        mCurrent.mDirty = false;
        // Only a row linked to a sector has sector data: it is cleared and the sent count is set
        // back to 0.
        if (mCurrent.mSectIdx >= 0)
          { Dator.clearData(mCurrent.mDelta+1841, mCurrent.mSectIdx);
            Dator.setData(mCurrent.mDelta+1811, mCurrent.mSectIdx, 0);
          }
        // The first ".UTF-8." in the name becomes "..*." (the backslashes only escape the dots in
        // the replacement). The result is used as a regular expression on the parent data
        // directory, for example "a.UTF-8.csv" gives "a..*.csv", which matches "a.CP1250.csv".
        String deleteFilePattern = mCurrent.mFileName.replaceFirst("\\.UTF-8\\.", "\\..*\\.");
        File[] filist = null;
        File firc = new File(Dator.getStr(48));
        filist = firc.listFiles();
        log(3, "Opening directory %s", firc.getAbsolutePath());
        if (filist != null)
          { for (File f : filist)
              { if (f.getName().matches(deleteFilePattern))
                  { log(3, "Deleting file %s", f.getAbsolutePath());
                    f.delete();
                  }
              }
          }
        doManageControls();
      }
    
    
    /**
     * Long click on a file row starts result calculation for that file
     */
    private class LongClickListener implements View.OnLongClickListener
      {
        /**
         * Reads the row index from the view tag. Rows without a sector get a toast; otherwise only
         * that row's class is processed, using the row as the reference file, even when other
         * files disagree. Returning true consumes the press, so no normal click follows.
         */
        @Override public boolean onLongClick(View v)
          { int clid;
            
            clid = (Integer)v.getTag();
            v.getId();
            log(3, "Long click detected on line #%d", clid);
            mCurrent = mRows.get(clid);
            if (mCurrent.mSectIdx == -1)
                Utility.showToast(Results.this, R.string.calculate_wrong_file, "PS0", Toast.LENGTH_SHORT);
            else
                processResultFiles(mCurrent, false);
            return true;
          }
      }
    
    
    /**
     * Action after clicking one of the line buttons: open, clear, send
     * @param v Source of the event (clicked button)
     */
    public void actionOperation(View v)
      {
        // The tag holds the row index and the view ID chooses the action, for example
        // R.id.buttonFileSend uploads only that row.
        int row = (Integer)v.getTag();
        int obid = v.getId();
        
        log(3, "Operation %x requested on line #%d", obid, row);
        mCurrent = mRows.get(row);
        if (obid == R.id.buttonFileShow) 
          { Lister.showFile(this, mCurrent.mFile.getAbsolutePath(), false, true);
            unsetTimer();
            return;
          }
        else if (obid == R.id.buttonFileSend)
          { mUploadCnt = 1;
            doUpload(mCurrent);
            unsetTimer();
            return;
          }
        else if (obid == R.id.buttonFileClear)
           Utility.showYesNo(this, String.format(getString(R.string.file_sure_delete), mCurrent.mFileName), "hndDelete", null);
        else if (obid == R.id.textFile1)
           { Utility.showYesNo(this, "sure?", "hnd...", null);
           }
        else if (obid == R.id.textFile2)
           { if (mCurrent.mSectIdx == -1) return;
             if (mCurrent.mMode != 2) return;
             if (mCurrent.mSectNum == 0) return;
             showRenumberDialog();
           }
        resetTimer();
      }
    
    
    /*
     * Display renumbering dialog
     */
    private void showRenumberDialog()
      { final View      viewVal = getLayoutInflater().inflate(R.layout.view_sect_renumber, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // The title shows the current section number. The typed text is passed unchecked to
        // callStationRenumbering.
        builder.setTitle(getString(R.string.results_renumber_title, mCurrent.mSectNum));
        builder.setView(viewVal);
        builder.setPositiveButton(getString(R.string.results_renumber_do), new DialogInterface.OnClickListener()
          { @Override public void onClick(DialogInterface dialog, int id)
              { callStationRenumbering(((EditText)viewVal.findViewById(R.id.editSectNum)).getText().toString());
              }
          });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
          { @Override public void onClick(DialogInterface dialog, int id)
              {
              }
          });
        builder.show();
      }
    
    
    /*
     * Check station renumbering request
     * @param number String number of station
     */
    public void callStationRenumbering(String number)
      { if (number.isEmpty())
           return;
        // The row is checked again, because mCurrent may have changed since the dialog was opened.
        if (mCurrent == null || mCurrent.mSectIdx == -1 || mCurrent.mMode != 2 || mCurrent.mSectNum == 0 ||
            Dator.getSector(2, mCurrent.mSectIdx) == null)
          { Utility.showMsgBox(this, "This file cannot be renumbered", null);
            return;
          }
        SectorData s = null;
        try 
          { mNewNumber = Integer.parseInt(number);
            // The new number must already exist as a mode-2 sector of the same class. Text that is
            // not a number leaves s null and is reported as invalid.
            s = Dator.findSector(2, mCurrent.mClassIdx, mNewNumber);
          }
        catch (NumberFormatException g)
          { mNewNumber = -1;
          }
        if (s == null)
          { Utility.showMsgBox(this, "Invalid station number", null);
            return;
          }
        String fnout = mStorage+"res/"+ResultData.getResultFilename(2, mCurrent.mClassID, mNewNumber);
        File f = new File(fnout);
        // If the target station already has a result file, the user must confirm before it is
        // written. Otherwise renumbering runs at once.
        if (f.exists())  // Result file exists
            Utility.showYesNo(this, "Result file for the new station already exists. Shall I append the original file to it?", "doStationRenumbering", null);
        else
            doStationRenumbering();
      }
    
    
    /*
     * Perform station renumbering
     */
    public void doStationRenumbering()
      { String snewn = Integer.toString(mNewNumber);
        // The sector was found in callStationRenumbering, so it exists here. Its current record
        // count is the starting total.
        SectorData s = Dator.findSector(2, mCurrent.mClassIdx, mNewNumber);
        int alines = s.ResCount;
        String fn = ResultData.getResultFilename(2, mCurrent.mClassID, mNewNumber);
        PrintWriter out = null;
        String line;
        BufferedReader reader = null;
        
        try
          { log(2, "Reading file '%s'", mCurrent.mFileName);
            out = Utility.openResultFile(this, mStorage+"res/"+fn, true, mCurrent.mClassIdx);
            InputStreamReader br = Utility.openReader(mCurrent.mFile.getAbsolutePath(), null);
            reader = new BufferedReader(br);
            // Each data line is copied with its station number replaced by the new number. Header
            // lines are skipped, and the source file is left in place.
            while ((line = reader.readLine()) != null)
              { if (line.startsWith("#")) continue;
                alines ++;
                out.format("%s\n", ResultData.changeStationNumber(line, snewn));
              }
            
            out.close();
            reader.close();
            }
        catch (Exception e)
            { log(6, "I/O error copying failed!\n%s", e);
              if (out != null) out.close();
              Utility.closeQuietly(reader);
              log(6, e.toString());
              e.printStackTrace();
              Utility.showMsgBox(this, "Renumbering failed", null);
              return;
            }
        // Reuses the list row of the target file when one exists. Otherwise it creates and adds a
        // row, whose index is set by addRow.
        Row r = findRow(2, mCurrent.mClassIdx, mNewNumber);
        if (r == null)
          { r = new Row();
            r.mSectIdx = s.Idx;
            r.mEventName = mCurrent.mEventName;
            r.mClassName = mCurrent.mClassName;
            r.mFileName = fn;
            r.parseName(r.mFileName);
            r.mRecords = 0;
            r.mFile = new File(mStorage+"res/"+r.mFileName);
            addRow(r);
          }
        // The target row is shown even if it was hidden by a delete, and marked dirty so it gets
        // sent again.
        r.mGroupView.setVisibility(View.VISIBLE);
        r.mExists = true;
        r.mDirty = true;
        // The new total is the previous count plus the copied lines. For example 20 existing and 7
        // copied gives 27.
        s.ResCount = alines;
        s.SeenNames = null;
        Dator.setData(411, s.Idx, 0);
        setInfo(r);
        doManageControls();
      }
    
    
    /*
     * Try to upload given result file
     */
    public boolean doUpload(Row r)
      { Bundle bundl;
        // The row is remembered so that only its dirty flag is cleared when Upload returns 1.
        mCurrent = r;
        Intent target = new Intent(this, Upload.class);
        bundl = new Bundle();
        // Upload reads the number of files and the names Filename1 to FilenameN. A single send
        // passes just Filename1.
        bundl.putInt("Count", 1);
        bundl.putInt("Automatic", 0);
        bundl.putString("Filename1", r.mFileName);
        target.putExtras(bundl);
        startActivityForResult(target, Utility.Mod.Upload.ordinal());
        return true;            
      }
    
    
    /**
     * Try to upload all result files
     * @param all If false, than only some fresh result files will be uploaded
     */
    private void doUploadAll(boolean all)
      { Row r;
        Intent target;
        Bundle bundl;

        bundl = new Bundle();
        mUploadCnt = 0;
        for (int i=0;i<mRowsCount;i++)
          { r = mRows.get(i);
            // Only files that exist and a real, non-in-situ target are queued. With all false,
            // only dirty files go, numbered Filename1, Filename2 and so on.
            if (!mInSitu&&(mType != 0)&&r.mExists)
              { if (all||r.mDirty)
                  { mUploadCnt ++;
                    bundl.putString("Filename"+mUploadCnt, r.mFileName);
                  }
              }
          }
        // With nothing to send no activity starts, and the caller sees mUploadCnt at 0.
        if (mUploadCnt == 0) return;
        // A null mCurrent tells onActivityResult that this was a batch upload.
        mCurrent = null;
        target = new Intent(this, Upload.class);
        bundl.putInt("Count", mUploadCnt);
        bundl.putInt("Automatic", 0);
        target.putExtras(bundl);
        startActivityForResult(target, Utility.Mod.Upload.ordinal());
        unsetTimer();
      }
    
    
    /*
     * Upload pending results
     */
    public void actionUpload(View v)
      {
        log(3, "Upload All button pressed");
        // When nothing is pending the button resends every eligible file. Otherwise only the dirty
        // ones are sent.
        doUploadAll(!mPending);
      }
    
    
    /*
     * Called when OK/Cancel button is pressed 
     */
    public void hndExit()
      {
        finish();
      }
    
    
    /*
     * Called when a started activity returns
     * @param reqCode Identifies the request, as numbered in Utility.Mod
     * @param resCode Result code (-1 = OK, 0 = Cancel)
     * @param data Intent with returned data 
     */
    @Override public void onActivityResult(int reqCode, int resCode, Intent data)
      {
        super.onActivityResult(reqCode, resCode, data);
        log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(reqCode), resCode, data);
        // Every return from another screen counts as activity and restarts the idle countdown.
        resetTimer();
        
        // Linker returns the new target specification
        if (reqCode == Utility.Mod.Linker.ordinal())
            if (resCode == Activity.RESULT_OK)
              { mURL = data.getStringExtra("URL");
                mType = data.getIntExtra("Type", 0);
                mChs = data.getStringExtra("Charset");
                mUsername = data.getStringExtra("Username");
                mPassword = data.getStringExtra("Password");
                mLink = Linker.getLinkAddr(mURL);
                mInSitu = ((mType == 3) && (mLink.equals(mWorkdir))
                           && (mChs.isEmpty() || mChs.equalsIgnoreCase("UTF-8")));
                Dator.setData(1556, mURL);
                Dator.setData(1507, mChs);
                Dator.setData(1557, mUsername);
                Dator.setData(1535, mPassword);
                Dator.setData(1526, 0, data.getStringExtra("Timeout"));
                // When Linker reports a changed target, every sent count is reset and every row is
                // marked dirty, so all files are sent to the new target.
                if (data.getBooleanExtra("Changed", false))
                    for (int i=0;i<mRowsCount;i ++)
                      { Row row = mRows.get(i);
                        if (row.mSectIdx >= 0) 
                            Dator.setData(row.mDelta+1811, row.mSectIdx, 0);
                        row.mDirty = true;
                        row.mSendLayout.setBackgroundColor(Color.GREEN);
                      }
                doManageControls();
              }
        // Upload returns the upload result
        if (reqCode == Utility.Mod.Upload.ordinal())
          { if (mAction == 1)
              { finish();
                return;
              }
            // For a batch, a positive result clears the dirty flag of every eligible row, while a
            // result of 0 or below leaves all rows unchanged. For a single file, only a result of
            // exactly 1 clears it.
            if (mCurrent == null)
                for (int i=0;i<mRowsCount;i ++)
                  { Row row = mRows.get(i);
                    if (resCode <= 0) break;
                    if (!mInSitu&&(mType != 0)&&row.mExists)
                        if (row.mDirty)
                          { row.mDirty = false;
                          }
                  }
            else
                if (resCode == 1)
                    mCurrent.mDirty = false;
            doManageControls();
          }
      }

    
    /*
     * Count files within folder - only result files
     * @return File count
     */
    static int countFiles()
      { File firc;
        File filist[];
        int cnt = 0;
        
        // Counts only the res/ entries that pass the result-file check, and returns 0 when the
        // directory cannot be listed.
        firc = new File(Dator.getStr(48)+ "res/");
        filist = firc.listFiles();
        if (null == filist)
            return cnt;
        for (File f : filist)
            if (ResultData.isResultFile(f, false))
                cnt ++;
        return cnt;
      }
    
    
    /*
     * Define a HTML table cell style
     * @param out Output writer
     * @param name Name in CSS classes
     * @param up border style 0(none), 1(solid)
     * @param ri border style
     * @param dw border style
     * @param le border style
     */
    private static void defineCell(PrintWriter out, String name, int up, int ri, int dw, int le)
      {
        // Each side picks a width from borders, so 0 gives 0px and 1 gives 2px. For example
        // defineCell(out, "hcnr", 0,0,0,1) writes "td.hcnr { border-width: 0px 0px 0px 2px;}", a
        // left border only.
        out.format("  td.%s { border-width: %dpx %dpx %dpx %dpx;}\n", name, borders[up], borders[ri], borders[dw], borders[le]);
      }
    
    
    /**
     * Write table of results in simple HTML format into specified output file
     * @param fn Output file name
     * @param compact If true, do print just the essentials (used for upload)
     * @param racename Heading of the table
     * @return Number of results included
     */
    private int doPrintResults(String fn, boolean compact, String racename) throws IOException
      { PrintWriter out;
        int numberstr, i, k, task, print;
        String ts;
        Record rec, prevRec;
        
        // Without an answer key no file is written and -1 is returned.
        if (mRaceData.mAnswers == null)
            return -1;
        out = Utility.openOutputFile(fn, false, "");
        out.format("<html>\n");
        out.format("<head>\n");
        out.format("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n");
        out.format("<style type=\"text/css\">\n");
        out.format("  * { font-family: Arial, Helvetica, sans-serif; }\n");
        out.format("  td { border-style: solid; border-color: black; padding: 3px }\n");
        out.format("  td.fix { width: 1em }\n");
        out.format("  td.mid { text-align: center }\n");
        out.format("  td.num { text-align: right }\n");
        out.format("  td.E { color: red; font-style: italic }\n");
        // Class names combine a column style (nc none, hc left border, tc right border, sc both)
        // with a row style (nr none, hr top border), and the rows below put these halves together.
        defineCell(out, "ncnr", 0,0,0,0);
        defineCell(out, "hcnr", 0,0,0,1);
        defineCell(out, "tcnr", 0,1,0,0);
        defineCell(out, "scnr", 0,1,0,1);
        defineCell(out, "nchr", 1,0,0,0);
        defineCell(out, "hchr", 1,0,0,1);
        defineCell(out, "tchr", 1,1,0,0);
        defineCell(out, "schr", 1,1,0,1);
        out.format("</style>\n");
        out.format("</head>\n");
        
        out.format("<body>\n");
        out.format("<h3>%s</h3>\n", racename);

        // table HEADERS
        out.format("<table style=\"border-spacing: 0px;\">\n");
        out.format("<tr>");
        // The compact table has only rank and name. The full table also has points, seconds and
        // penalty, then one column per task.
        if (compact)
            out.format("<td colspan=\"2\" class=\"ncnr\"></td>");
        else
          { out.format("<td colspan=\"5\" class=\"ncnr\"></td>");
            // k runs through the answer key in the same order that calculateResult uses: course
            // tasks, then speed-sector tasks, then timed-station tasks. Every fifth course task
            // (1, 6, 11...) gets a left border.
            for (k = i = 1; i <= mRaceData.mCourseTasks; i ++, k ++) 
               out.format("<td class=\"%snr fix mid\">%c</td>\n", (i%5 == 1 ? "hc" : "nc"), mRaceData.mAnswers[k]);
            // Each speed sector and timed station gets a spacer column followed by its tasks. The
            // first task has a left border and the last one a right border.
            for (numberstr = 1; numberstr <= mRaceData.mSpeedSects; numberstr ++) 
              { task = mRaceData.mSSMap[numberstr];
                i = mRaceData.mPartsTasks[task];
                out.format("<td class=\"hcnr\"></td>");
                for (int kk=1;kk<=i;kk++,k++)
                   out.format("<td class=\"%snr fix mid\">%c</td>\n", (kk== 1 ? "hc" : (kk==i ? "tc" : "nc")), mRaceData.mAnswers[k]);
              }
            for (numberstr = 1; numberstr <= mRaceData.mTimedStats; numberstr ++) 
              { task = mRaceData.mTCMap[numberstr];
                i = mRaceData.mPartsTasks[task];
                out.format("<td class=\"hcnr\"></td>");
                for (int kk=1;kk<=i;kk++,k++)
                   out.format("<td class=\"%snr fix mid\">%c</td>\n", (kk== 1 ? "hc" : (kk==i?"tc" : "nc")), mRaceData.mAnswers[k]);
              }
          }
        out.format("</tr>\n");
        
        out.format("<tr>");
        out.format("<td class=\"ncnr num\">%s</td>\n", getString(R.string.calculate_rank));
        out.format("<td class=\"hcnr\">%s</td>\n", getString(R.string.calculate_name));
        if (!compact)
          { out.format("<td class=\"hcnr num\">%s</td>\n", getString(R.string.calculate_points));
            out.format("<td class=\"ncnr num\">%s</td>\n", getString(R.string.calculate_seconds));
            out.format("<td class=\"ncnr num\">%s</td>\n", getString(R.string.calculate_penalization));
            for (int p = 1; p <= mRaceData.mCourseTasks; p ++)
               out.format("<td class=\"%shr mid\">%d</td>\n", (p % 5 == 1 ? "hc" : "nc"), p);
            // The group headers span the sector's tasks plus one for the time column.
            for (int p = 1; p <= mRaceData.mSpeedSects; p ++)
               out.format("<td class=\"schr mid\" colspan=\"%d\">SS %d</td>\n", mRaceData.mPartsTasks[mRaceData.mSSMap[p]]+1, p);
            for (int p = 1; p <= mRaceData.mTimedStats; p ++)
               out.format("<td class=\"schr mid\" colspan=\"%d\">TC %d</td>\n", mRaceData.mPartsTasks[mRaceData.mTCMap[p]]+1, p);
          }
        out.format("</tr>\n");
        
        numberstr = 0;
        prevRec = null;
        for (Iterator<Record> it = mResultRecords.iterator(); it.hasNext(); )
          { rec = it.next();
            numberstr++;
            // Every fifth result row (1, 6, 11...) gets a top border.
            ts = numberstr%5 == 1 ? "hr" : "nr";
            out.format("<tr>");
            // Records that compare equal (same score and timed time) share the previous rank,
            // whose cell stays empty. The count keeps going, so scores 10, 10 and 9 show ranks 1,
            // blank and 3.
            if (prevRec != null && prevRec.compareTo(rec) == 0)
                out.format("<td class=\"nc%s\"></td>\n", ts);
            else
                out.format("<td class=\"nc%s num\">%d</td>\n", ts, numberstr);
            out.format("<td class=\"hc%s\">%s</td>\n", ts, rec.getName());
            if (!compact)
              { out.format("<td class=\"hc%s num\">%d</td>\n", ts, rec.getPoints());
                out.format("<td class=\"nc%s num\">%s</td>\n", ts, rec.printTimedTime(0));
                if (rec.getPenalty() == 0)
                    out.format("<td class=\"nc%s\"></td>\n", ts);
                else
                    out.format("<td class=\"nc%s num\">%d</td>\n", ts, rec.getPenalty());
                for (k = i = 1; i <= mRaceData.mCourseTasks; i++, k++)
                    out.format("<td class=\"%s%s mid %c\">%c</td>\n", (i%5 == 1) ? "hc" : "nc", ts, rec.getError(k), rec.getAnswer(k));
                for (task=1;task<=mRaceData.mSpeedSects;task++)
                  { print = mRaceData.mSSMap[task];
                    out.format("<td class=\"hc%s num\">%d</td>", ts, rec.getTime(print));
                    for (int kk=1;kk<=mRaceData.mPartsTasks[print];kk++,k++)
                        out.format("<td class=\"%s%s mid %c\">%c</td>\n", kk == 1 ? "hc" : (kk==mRaceData.mPartsTasks[print]? "tc" : "nc"), ts, rec.getError(k), rec.getAnswer(k));
                  }
                for (task=1;task<=mRaceData.mTimedStats;task++)
                  { print = mRaceData.mParts + task;
                    out.format("<td class=\"hc%s num\">%s</td>", ts, rec.printTimedTime(task));
                    for (int kk=1;kk<=mRaceData.mPartsTasks[print];kk++,k++)
                        out.format("<td class=\"%s%s mid %c\">%c</td>\n", kk == 1 ? "hc" : (kk==mRaceData.mPartsTasks[print]? "tc" : "nc"), ts, rec.getError(k), rec.getAnswer(k));
                  } 
              }
            out.format("</tr>\n");
            prevRec = rec;
          }
        out.format("</table>\n");
        
        out.format("</body>\n");
        out.format("</html>\n");

        out.close();
        // Returns the number of result rows written.
        return numberstr;
      }

    
    /**
     * Store result to the text file, following the classic pattern
     * @param clid Class IDX
     * @param clname Class ID
     * @param mode Sector number of the finish stamp
     */
    private boolean saveClassicCourse(int clid, String clname, int mode)
      { CompData comp;
        IOException e;
        String line, fn;
        PrintWriter out;
        int cnt, nstat;
        Record rec;
        
        // The classic file uses mode 4, the class ID, the given section and a UTF-8 name.
        fn = mStorage+"res/"+ResultData.getResultFilename(4, clname, mode, "UTF-8");
        try 
          { out = Utility.openResultFile(this, fn, false, clid);
            cnt = 0;
            for (Iterator<Record> it = mResultRecords.iterator(); it.hasNext(); )
              { rec = it.next();
                comp = Dator.getCompetitor(rec.mCompIdx);
                // Records without a known competitor are left out of this file.
                if (comp == null)
                    continue;
                line = rec.mFStamps[mode];
                if ((null == line)||rec.mFStamps[mode].isEmpty()) 
                    line = "2011/11/11 11:11:11"; // default stamp when no finish is recorded
                ResultData.writeRecordPrefix(out, 4, line, mRaceID, clname, mode, 0, comp.mID, comp.mChip, comp.mNum, comp.mName, rec.mCourseTime*1000, 0);
                // After the prefix come the task count, one field per course answer (empty when
                // none), then the same number of empty fields.
                nstat = mRaceData.mCourseTasks;
                out.format("%d;", nstat);
                for (int j=1; j<=mRaceData.mCourseTasks; j++)
                  { if (rec.mAnswers[j] > 0)
                        out.format("%c;", rec.mAnswers[j]);
                    else
                        out.format(";");
                  }
                for (int j=1; j<=mRaceData.mCourseTasks; j++)
                    out.format(";");
                out.format("\n");
                cnt ++;
              }
            out.close();
            mReport.append("Written ").append(cnt).append(" lines to file '").append(fn).append("'.\n");
            return true;
          }
        catch (IOException g)
          { e = g;
          }
        // Failures are only logged. The report and the caller's loop go on without this file.
        log(6, "Cannot write file %s!", fn);
        log(6, e.toString());
        e.printStackTrace();
        return false;
      }
    

    /**
     * Unified record-like class, independent from its origin
     * (one competitor, one group of competitors, unassigned record...)
     * for finals
     */
    class Record implements Comparable<Record>
      {
        /**
         * mValid turns false once any time stamp fails to convert.
         */
        boolean mStarted, mValid;
        String  mCompChip, mCompNum, mCompName, mStamp;
        /**
         * Index into the competitor table, taken from the chip or name lookup in getRecord.
         */
        int     mCompIdx;           //  competitor pointer, taken or generated
        /**
         * Milliseconds: the sum of speed-sector and station times plus penalties, used to break
         * ties between equal scores.
         */
        int     mTimedTime;         //  TC times, S->F
        /**
         * Seconds spent on the course parts. Penalty points are derived from it.
         */
        int     mCourseTime;        //  Course times, S->F
        int     mScore;             //  current score
        int     mPen, mPts;
        /**
         * Indexed from 1 by task number. An answer of 0 means none, and an error of 'E' means a
         * wrong or late answer.
         */
        char    mAnswers[], mErrors[];
        /**
         * Start and finish times per part, and answer times per task, in milliseconds. -1 means
         * not recorded.
         */
        int     mSTimes[], mFTimes[], mATimes[];
        String  mFStamps[];
        
        /**
         * Construct and calculate record for finals
         */
        Record(int compIdx, String chip, String num, String name, int nSys, int maxNTasks)
          { mCompIdx = compIdx;
            mCompName = name;
            mCompChip = chip;
            mCompNum  = num;
            int i;
            mTimedTime = 0;
            mCourseTime  = 0;
            mScore = 0;
            mPen = mPts = 0;
            // Arrays get one extra slot because task and part numbers start at 1, and slot 0 is
            // never filled.
            mAnswers = new char[maxNTasks + 1];
            mErrors  = new char[maxNTasks + 1];
            mATimes  = new int[maxNTasks + 1];
            mSTimes  = new int[nSys+1];
            mFTimes  = new int[nSys+1];
            mFStamps = new String[nSys+1];
            mValid   = true;
            mStarted = false;
            // Every time starts at -1, so calculations can tell a missing time from a recorded
            // one.
            for (int f = 1; f <= nSys; f ++)
                mFTimes[f]=mSTimes[f]=-1;
            for (i = 1; i <= maxNTasks; i ++)
              { mAnswers[i]=0;
                mErrors[i]=0;
                mATimes[i]=-1;
              }
          }
        
        
        /**
         * Return competitor name
         * @return Name, trimmed from shortcut
         */
        public String getName()
          {
            // Leading digits and the spaces after them are removed, so "12 Ann" prints as "Ann".
            return mCompName.replaceFirst("^[0-9]* *", "");
          }
        
        
        /**
         * Return record-based sum of points
         * @return Sum of points
         */
        public int getPoints()
          { 
            return mScore;
          }
        
        
        /**
         * Obtain time (seconds) for SS and TC sectors
         * @param sect Sector number
         * @return int seconds
         */
        public int getTime(int sect)
          {
            // Whole seconds between start and finish, for example 65400 ms minus 5400 ms gives 60.
            // A missing time gives 0.
            if (mFTimes[sect] != -1 && mSTimes[sect] != -1)
                return (mFTimes[sect] - mSTimes[sect])/1000;
            return 0;
          }
        
        
        /**
         * Return formatted timed time
         * @return String of time
         */
        public String printTimedTime(int index)
          { int t;
            // Index 0 prints the total timed time. Any other index prints station index, found
            // after the mParts course parts, and a missing time shows "?".
            if (index == 0) 
                t = mTimedTime;
            else if (mSTimes[mRaceData.mParts+index] == -1 || mFTimes[mRaceData.mParts+index]== -1) 
                return "?";
            else
                t = mFTimes[mRaceData.mParts+index]-mSTimes[mRaceData.mParts+index];
            // With precision 2, 12345 ms prints as "12.3". Otherwise integer division gives "12".
            if (mTimers == 2)
                return String.format("%.1f", (double)t/1000);
            return String.format("%d", t/1000);
          }
        
        
        /**
         * Return calculated penalty points
         * @return Penalty points
         */
        public int getPenalty()
          {
            return mPen;
          }
        
        
        /**
         * Return answer of the task
         * @param idx Task number
         * @return Answer, '-' if none
         */
        public char getAnswer(int idx)
          { char c = mAnswers[idx];
            // Tasks without an answer print as '-'.
            return c == 0 ? '-' : c;
          }
        
        
        /**
         * Return error mark of the task
         * @param idx Task number
         * @return Error mark, ' ' if none
         */
        public char getError(int idx)
          { char c = mErrors[idx];
            return c == 0 ? ' ' : c;
          }
        
        
        /**
         * Check if this is the record needed
         * @param chip Chip number
         * @param num Start number
         * @param name Competitor name
         */
        public boolean isOwner(String chip, String num, String name)
          { if (num.isEmpty())
              { if (chip.isEmpty())
                    return mCompName.equals(name);
                else
                    return mCompChip.equals(chip);
              }
            else
                return mCompNum.equals(num);
          }
        
        
        /**
         * Return record's registration state
         * @return true if valid
         */
        public boolean isValid()
          {
            return mValid;
          }
        
        
        /**
         * Check object equality
         */
        @Override public boolean equals(Object o)
          {
            // Two records are equal when they are of the same class and point to the same
            // competitor.
            if (   ( o != null && o.getClass() == getClass() ) && 
                   ( this.mCompIdx == ((Record)o).mCompIdx )
               ) return true;
            return false;
          }
        
        
        /**
         * Compare itself to another Record object
         */
        @Override public int compareTo(Record r)
          { 
            // Higher scores sort first, and equal scores sort by smaller timed time. For example
            // scores 8 and 6 give a negative result for the 8, so it comes first.
            if (this.mScore == r.mScore)
                return this.mTimedTime - r.mTimedTime;
            else
                return r.mScore - this.mScore;
          }
        
        
        /**
         * Set invalid state of this record
         */
        public void invalidate()
          {
            mValid = false;
          }
        
        
        /**
         * Add start to the record
         * @param st time Stamp
         * @param sect Sector number
         */
        public void addStart(String st, int sect)
          {
            // The stamp of the last line added becomes the record's stamp.
            mStamp = st;
            mSTimes[sect] = convertTime(st);
          }
        
        
        /**
         * Add finish to the record
         * @param st time Stamp
         * @param sect Sector number
         */
        public void addFinish(String st, int sect)
          { mStamp = st;
            // The finish stamp text is kept per sector so that saveClassicCourse can print it.
            mFStamps[sect] = mStamp;
            mFTimes[sect] = convertTime(st);
          }
        
        
        /**
         * Add punch to the record
         * @param st time Stamp
         * @param idx Task number
         * @param p chars of punch buttons
         */
        public void addPunch(String st, int idx, String p)
        {
          mStamp = st;
          // Only the first character of the answer field is stored. An empty field throws, which
          // the loaders treat as a failed file read.
          mAnswers[idx] = p.charAt(0);
          mATimes[idx] = convertTime(st);
        }
        
        
       /**
        * Add saved answer to the record
        * @param idx Task number
        * @param p chars of buttons
        */
       public void addAnswer(int idx, String p)
         { mAnswers[idx] = p.charAt(0);
         }
       
       
       /**
        * Add station time to the record
        * @param idx Station number
        * @param p characters of station time
        */
      public void addStationTime(int idx, String p)
        {
          int m;
          // Station times count from zero. A plain value is in seconds, while "a:b" stores the
          // average in milliseconds, so "60:62" gives (60+62)*500 = 61000.
          mSTimes[mRaceData.mParts+idx] = 0;
          m = p.indexOf(':');
          if (m == -1)
              mFTimes[mRaceData.mParts+idx] = Integer.parseInt(p)*1000;
          else
              mFTimes[mRaceData.mParts+idx] = (Integer.parseInt(p.substring(0, m))+Integer.parseInt(p.substring(m+1)))*500;
        }
      
      
      /**
       * Add (simplified) stage time to the record
       * @param idx Station number
       * @param p characters of station time
       */
     public void addSectionTime(int idx, String p)
       { int m;
         
         // A value without a dot is whole seconds. With a dot, the digits after it are added as
         // milliseconds, so "12.5" gives 12005 and "12" gives 12000.
         mSTimes[idx] = 0;
         m = p.indexOf('.');
         if (m == -1)
             mFTimes[idx] = Integer.parseInt(p)*1000;
         else
             mFTimes[idx] = (Integer.parseInt(p.substring(0, m))*1000+Integer.parseInt(p.substring(m+1)));
       }
     
       
     /**
      * Convert string time to internal format, invalidate the record on failure
      * @param str Time string
      * @return Internal time, -1 if invalid
      */
     private int convertTime(String str)
       {
         // A time that cannot be converted yields -1 and marks the whole record invalid.
         int d = Utility.convertTime(str);
         if (d == -1)
             invalidate();
         return d;
       }
     
     
     /**
      * Calculate result points, seconds, and errors 
      */
    public void calculateResult()
     {
       int name, sect, limit;
       mCourseTime  = 0;
       mTimedTime = 0;
       // Course time is the sum, in whole seconds, of every course part that has both a start and
       // a finish.
       for (int part = 1; part <= mRaceData.mCourseParts; part ++)
         { name = mRaceData.mCPMap[part];
           if ((mFTimes[name] >= 0)&&(mSTimes[name] >= 0))
               mCourseTime  += (mFTimes[name] - mSTimes[name])/1000;
         }
       mPts = 0;
       int p = 1;
       // Each course task answered as in the key earns one point. Points come only from course
       // tasks, while p keeps counting into the speed-sector and station tasks.
       for (int part = 1; part <= mRaceData.mCourseTasks; part ++, p ++)
          if (mRaceData.mAnswers != null && mAnswers[p] == mRaceData.mAnswers[p])
            { mErrors[p] = ' ';
              mPts ++;
            }
         else
            { mErrors[p] = 'E';
            }
       for (int part = 1; part <= mRaceData.mSpeedSects; part ++)
         { sect = mRaceData.mSSMap[part];         
           limit = mRaceData.mLimit[sect]*1000;
           // A speed sector finished within its limit adds its time, and the running total is then
           // cut down to whole seconds. A missing or late sector adds the full limit instead.
           if (mSTimes[sect] >= 0 && mFTimes[sect] >= 0 && mFTimes[sect] - mSTimes[sect] <= limit)
             { mTimedTime += mFTimes[sect] - mSTimes[sect];
               mTimedTime -= mTimedTime % 1000;
             }
           else
               mTimedTime += limit;
           for (int tt=1;tt<=mRaceData.mPartsTasks[sect];tt++,p++)
              if (mRaceData.mAnswers != null && mAnswers[p] == mRaceData.mAnswers[p])
                 if (mRaceData.mPTimer[p])
                    if (mSTimes[sect] == -1 || mATimes[p] == -1 || mATimes[p]-mSTimes[sect] <= limit)
                        mErrors[p] = ' ';
                    else
                      { mErrors[p] = 'E';
                        mTimedTime += mRaceData.mPenalty[sect]*1000;  
                      }
                 else
                    mErrors[p] = ' ';
              else
                 { mErrors[p] = 'E';
                   mTimedTime += mRaceData.mPenalty[sect]*1000;  
                 }
         }
       for (int part = 1; part <= mRaceData.mTimedStats; part ++)
         { sect = mRaceData.mParts + part;
           mTimedTime += mFTimes[sect] - mSTimes[sect];
           for (int kk=1;kk<=mRaceData.mPartsTasks[sect];kk++,p++)
              if (mRaceData.mAnswers != null && mAnswers[p] == mRaceData.mAnswers[p])
                 mErrors[p] = ' ';
              else
                 { mErrors[p] = 'E';
                   mTimedTime += mRaceData.mPenalty[sect]*1000;  
                 }
         }
       // The first character of the competitor's category string picks a course limit: W uses 3, J
       // uses 2, P uses 1, and anything else, including an empty string, uses 0.
       String   cl = Dator.getStr(349, mCompIdx);
       char     c = cl.isEmpty() ? 'O' : cl.charAt(0);
       int   dist = c == 'W' ? 3 : (c == 'J') ? 2 : (c == 'P') ? 1 : 0;
       // The limit is in minutes. Each started 300 seconds over it costs one point, or each 60
       // seconds in race type 3. For example 3700 s against 3600 s gives 100/300+1 = 1 point.
       int allowed = mRaceData.mCourseLimits[dist]*60;
       if (mCourseTime > allowed) 
           mPen = (mCourseTime  - allowed)/((mRaceType != 3)?300:60)+1;
       // The score never drops below 0.
       mScore = (mPts > mPen) ? (mPts - mPen) : 0;
       // In race type 3 the timed time is replaced by the course time scaled from the competitor's
       // limit to limit 0, rounded up. For example 100 s with limits 60 and 50 gives 120000 ms.
       if (mRaceType == 3)
           mTimedTime = ((mCourseTime*1000)*mRaceData.mCourseLimits[0]+mRaceData.mCourseLimits[dist]-1)/
                                            mRaceData.mCourseLimits[dist];
     }
    }

    }
