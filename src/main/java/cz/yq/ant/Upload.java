/*
 * Sends the result files named in the launching intent to a destination read from stored settings,
 * and shows progress as text in a scrolling report. onResume starts the work once: link types 5
 * and 6 go through doUploadNext, which reads one file and starts a SubmitResults background task
 * for a multipart upload, whose completion reaches doCheckResult, which advances to the next file.
 * Other types go through doUploadAll, which either hands every file to a sharing intent in one
 * step or copies them into the link directory. mCurrIdx is a 1-based file index read by both the
 * main thread and the background task, and report text always reaches the view through a Handler.
 */
package cz.yq.ant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Upload extends AntActivity
{
    private static final String NAME = "Upload";
    /**
     * Incremented by each onCreate and passed to startCreation together with NAME.
     */
    private static       int    smCounter = 0;

    private static final String LINE_FEED   = "\r\n";
    /**
     * Delay before the activity closes itself after a successful run while an event is active.
     */
    private static final int    IDLE_TIMEOUT= 5000; // msec

    /**
     * Per-file state; the date, race, class, prefix, sector and delta fields come from
     * ResultData.parseName applied to mFileName.
     */
    class Row extends ResultData
    {
        File mFile;
        String mFileName;
        /**
         * mSectIdx is -1 when no sector matches, which disables reading and storing the
         * sent-record count; mResStart is how many records were already sent and are skipped, and
         * mResCount counts non-comment lines read so far.
         */
        int mSectIdx, mResCount, mResStart;
        /**
         * First holds the text buffer to send, then is replaced by its MD5 checksum, which goes
         * out as CHECKSUM.
         */
        String mHash;
    }

    private ScrollView mScroll;
    private TextView mReportView;
    private String mReport;

    /**
     * mCurrIdx is 1-based, so the current row is mRows.get(mCurrIdx - 1); once it passes
     * mRowsCount no files are left.
     */
    private int mRowsCount, mCurrIdx;
    private ArrayList<Row> mRows;
    private String mURL, mLink, mWorkdir, mAndroidID, mChs, mPassword, mUsername, mEventID, mEventDate;
    /**
     * mCompleted stops onResume from starting again; mConnErr is raised before a submit and
     * cleared once the server replies.
     */
    private boolean mIncremental, mEventActive, mCompleted, mConnErr;
    private int mTimeout, mType, mAutomatic;

    private Handler mHndIdle, mMsgHandler;
    private Runnable mRunExit;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If startCreation returns false, none of the fields below are set up.
        if (!startCreation(NAME, ++smCounter)) return;
        setAppLocale();
        setResources(R.layout.activity_upload, R.menu.menu_null);
        setTitle(R.string.action_upload);

        setRequestedOrientation(Utility.isLandscape_ver2(this) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Rows come from the extras "Filename1" up to "Filename<Count>", in that order.
        mRowsCount = mIntentParams.getInt("Count");
        mRows = new ArrayList<Row>();
        for (int i = 1; i <= mRowsCount; i++)
        {
            Row row = new Row();
            row.mFileName = mIntentParams.getString("Filename" + i);
            mRows.add(row);
        }
        log(Log.INFO, "Creating Upload Activity for %d files (%s...)", mRowsCount, mRows.get(0).mFileName);
        mCurrIdx = 1;

        mWorkdir = Dator.getStr(48) + "res/";
        mAndroidID = Utility.getAndroidID(this);
        mURL = Dator.getStr(1556);
        mType = Linker.getLinkType(mURL);
        mLink = Linker.getLinkAddr(mURL);
        mChs = Dator.getStr(1507);
        // Falls back to a second stored charset when the first is empty.
        if (mChs.isEmpty()) mChs = Dator.getStr(1707);
        mPassword = Dator.getStr(1535);
        mUsername = Dator.getStr(1557);
        mEventID = Dator.getStr(1423);
        mEventDate = Dator.getStr(1415);
        // Incremental mode is on when flag 1529 is off; then only records past the stored count
        // are sent.
        mIncremental = !Dator.getFlag(1529);
        mAutomatic = mIntentParams.getInt("Automatic", 0);
        // The default passed to Dator.getInt depends on whether the run is automatic.
        mTimeout = Dator.getInt(1526, mAutomatic != 0 ? 1 : 0);
        mEventActive = Dator.getFlag(1401);

        mScroll = (ScrollView)findViewById(R.id.scrollView);
        mReportView = (TextView)findViewById(R.id.textReport);
        Utility.setHorizontalScrolling(mReportView);

        mMsgHandler = new Handler();
        mReport = "";
        mCompleted = false;
        mConnErr = false;

        // Posted by doCheckResult after a successful run while an event is active, so the screen
        // closes on its own.
        mRunExit = new Runnable()
        {
            public void run()
            {
                log(Log.VERBOSE, "Timeout expired");
                finish();
            }
        };
        mHndIdle = new Handler();

        setRes(0);
        createZoomHandler(findViewById(R.id.buttonZoom), mReportView);
    }

    /**
     * While work is pending only Cancel is shown.
     */
    private void doManageControls()
    {
        Utility.setVisibility(this, R.id.buttonDone, View.GONE);
        Utility.setVisibility(this, R.id.buttonCancel, View.VISIBLE);
        Utility.setVisibility(this, R.id.buttonSetting, View.INVISIBLE);
    }

    public void actionDone(View v)
    {
        finish("DONE button pressed");
    }

    public void actionCancel(View v)
    {
        finish("CANCEL button pressed");
    }

    /**
     * A sector is looked up only when the file's date and race ID equal the active event's; in
     * every other case mSectIdx stays -1.
     */
    private void parseRow(Row row)
    {
        row.parseName(row.mFileName);
        row.mSectIdx = -1;
        if (mEventDate.equals(row.mDate) && mEventID.equals(row.mRaceID))
        {
            SectorData sect = Dator.findSector(row);
            if (null == sect)
            {
                log(Log.DEBUG, "File %s unassigned - bad sector", row.mFileName);
            }
            else
            {
                log(Log.DEBUG, "File %s assigned to sector #%d", row.mFileName, row.mSectIdx=sect.Idx);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The guard keeps a return to this activity, for example after the sharing screen, from
        // starting the upload again.
        if (!mCompleted)
        {
            log(Log.INFO, "Starting upload");
            doManageControls();
            addMessage(Log.INFO, "==== URL: " + mURL);

            if ((mType != 5) && (mType != 6))
            {
                doUploadAll();
            }
            else
            {
                // true means a submit is running or the chain already finished, so doCheckResult
                // has taken over the buttons.
                if (doUploadNext()) return;
            }

            // Runs after doUploadAll whatever it returned; for type 1 the outcome is later
            // reported through onActivityResult.
            Utility.setVisibility(this, R.id.buttonDone, View.VISIBLE);
            Utility.setVisibility(this, R.id.buttonCancel, View.GONE);
        }
    }

    private boolean doUploadAll()
    {
        // No conversion is needed when the charset is null, empty or UTF-8 (ignoring case).
        boolean blnChsOK = (mChs == null) || mChs.isEmpty() || mChs.equalsIgnoreCase("UTF-8");

        if (mCurrIdx > mRowsCount)
        {
            return false;
        }
        else switch (mType)
        {
            case 1:
            {
                ArrayList<Uri> files = new ArrayList<Uri>();
                Intent intent = new Intent();
                // The loop consumes every remaining row, leaving mCurrIdx at mRowsCount + 1.
                for (; mCurrIdx <= mRowsCount; mCurrIdx++)
                {
                    Row row = mRows.get(mCurrIdx - 1);
                    parseRow(row);
                    log(Log.INFO, "Trying to upload result file #%d: %s", mCurrIdx, row.mFileName);
                    row.mFile = new File(mWorkdir, row.mFileName);
                    addMessage(Log.INFO, String.format("==== File #%d: %s %s %s %s%d", mCurrIdx, row.mDate, row.mRaceID, row.mClassID, row.mPrefix, row.mSectNum));

                    File srcFile;
                    if (blnChsOK)   srcFile = row.mFile;
                    else
                    {
                        // Otherwise a copy converted to mChs is sent instead of the original; a
                        // failure ends the run as an error.
                        if ((srcFile = Utility.doLocalCopy(this, row.mFile, mChs)) == null)
                        {
                            addMessage(Log.ERROR, "Making local copy failed");
                            return doCheckResult(true);
                        }
                    }

                    files.add(Utility.makeUriFromFile(this, srcFile));
                }

                // Steps back to the last file so the later doCheckResult(false) increments it
                // again; with 3 files the loop ends at 4, this gives 3, the callback gives 4 and
                // the report says 3 files.
                mCurrIdx--;
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                // The sharing result comes back to onActivityResult under the BTUpload request
                // code.
                Utility.doBTUpload(this, intent);
                return true;
            }
            case 3:
            {
                // Copying is needed when the charset must be converted or when the target differs
                // from the working directory (compared ignoring case).
                if (!blnChsOK || !mLink.equalsIgnoreCase(mWorkdir))
                {
                    for (; mCurrIdx <= mRowsCount; mCurrIdx++)
                    {
                        Row row = mRows.get(mCurrIdx - 1);
                        parseRow(row);
                        log(Log.INFO, "Trying to upload result file #%d: %s", mCurrIdx, row.mFileName);
                        row.mFile = new File(mWorkdir, row.mFileName);
                        addMessage(Log.INFO, String.format("==== File #%d: %s %s %s %s%d", mCurrIdx, row.mDate, row.mRaceID, row.mClassID, Dator.maModeFilePrefStd[row.mMode], row.mSectNum));

                        // Returns the number of records copied, or -1 on failure.
                        int count = Utility.doLocalCopy(this, row.mFile, mLink, mChs);
                        if (count == -1)
                        {
                            addMessage(Log.ERROR, "Making local copy failed");
                            return doCheckResult(true);
                        }
                        addMessage(Log.INFO, count + " record(s) copied");
                        // Stores the copied count in the same per-sector slot that doUploadNext
                        // reads as its starting record.
                        if (row.mSectIdx > -1) Dator.setData(row.mDelta + 1811, row.mSectIdx, count);
                    }

                    mCurrIdx--;
                    return doCheckResult(false);
                }
                // The target is the working directory itself
                addMessage(Log.INFO, "No need to copy files");
                // Set to the last file so doCheckResult increments past it and reports every file
                // as done.
                mCurrIdx = mRowsCount;
                doCheckResult(false);
                return false;
            }
            default:    return false;
        }
    }

    /**
     * Returns true when a submit was started or the chain continued synchronously; false when no
     * rows remain or the file could not be read, in which case mCurrIdx is not advanced.
     */
    private boolean doUploadNext()
    {
        if (mCurrIdx > mRowsCount) return false;

        Row row = mRows.get(mCurrIdx - 1);
        parseRow(row);
        log(Log.INFO, "Trying to upload result file #%d: %s", mCurrIdx, row.mFileName);
        row.mFile = new File(mWorkdir, row.mFileName);
        addMessage(Log.INFO, String.format("==== File #%d: %s %s %s %s%d", mCurrIdx, row.mDate, row.mRaceID, row.mClassID, row.mPrefix, row.mSectNum));
        StringBuilder sb;
        try
        {
            row.mHash = "";

            FileInputStream fStream = new FileInputStream(row.mFile);
            InputStreamReader iStream = new InputStreamReader(fStream);
            BufferedReader bReader = new BufferedReader(iStream);

            String line;
            row.mResCount = 0;
            // The skip count is used only in incremental mode and only for a file with an assigned
            // sector.
            row.mResStart = (mIncremental && (row.mSectIdx >= 0)) ?
                    Dator.getInt(row.mDelta + 1811, row.mSectIdx) : 0;
            ArrayList<String> lines = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>(); // copied for possible "dupcheck"
            ArrayList<String> chips = new ArrayList<String>(); // copied for possible "dupcheck"
            int cnt = 0; // all lines read
            // Skipping counts only lines not starting with "#"; with mResStart 2 and lines "#h",
            // "A", "B", "C", three lines are read and collection begins at "C".
            while (row.mResCount < row.mResStart)
            {
                line = bReader.readLine();
                // A file shorter than the stored count just ends the skip early.
                if (null ==line ) break;
                cnt++;
                if (!line.startsWith("#")) row.mResCount++;
                log(Log.VERBOSE, "Line #%d, record #%d/%d: %s", cnt, row.mResCount, row.mResStart, line);
            }
            while ((line = bReader.readLine()) != null)
            {
                cnt++;
                if (!line.startsWith("#")) row.mResCount++;
                log(Log.VERBOSE, "Line #%d, record #%d/%d: %s", cnt, row.mResCount, row.mResStart, line);
                lines.add(line.trim());

                // For prefix "TC", fields 10 and 8 of a ";"-separated record are kept as name and
                // chip; blank and comment lines get "" so both lists stay index-aligned with
                // lines.
                if (row.mPrefix.equals("TC"))
                {
                    if (line.isEmpty() || line.startsWith("#"))
                    {
                        names.add("");
                        chips.add("");
                        continue;
                    }

                    String parts[] = line.split(";");
                    names.add(parts[10]);
                    chips.add(parts[8]);
                }
            }
            bReader.close();

            sb = new StringBuilder(1000);

            // Duplicate checking runs only when the "TC" branch filled the lists.
            boolean dupCheck = names.size() > 0;
            for (int i = 0; i < lines.size(); i++)
            {
                line = lines.get(i);
                // A record is commented out with "#" when any later record has the same name or
                // chip, so only the last occurrence stays active; chips 101, 102, 101 mark the
                // first line only.
                if (!line.startsWith("#") && dupCheck)
                {
                    // Empty values become "#", which never equals the "" placeholders, so blank
                    // fields cannot cause a match.
                    String name = names.get(i); if (name.isEmpty()) name = "#";
                    String chip = chips.get(i); if (chip.isEmpty()) chip = "#";
                    for (int j = i + 1; j < names.size(); j++)
                    {
                        if (name.equals(names.get(j)) || chip.equals(chips.get(j)))
                        {
                            // Line numbers are reported offset by the records skipped.
                            log(Log.DEBUG, "Line #%d ignored (prefixed by hash) due to line #%d: %s", (0+row.mResStart+i+1), (0+row.mResStart+j+1), line);
                            line = '#' + line;
                            break;
                        }
                    }
                }

                sb.append(line);
                sb.append(LINE_FEED);
            }
            // Nothing left after skipping counts as a success, and doCheckResult moves straight to
            // the next file or finishes.
            if (sb.length() == 0)
            {
                // Upload completed synchronously //
                addMessage(Log.INFO, "No unsent records");
                doCheckResult(false);
                return true;
            }

            // Buffer the result in memory
            row.mHash = sb.toString();

            // Logs both the character count and the UTF-8 byte count of the buffer.
            log(Log.VERBOSE, "Hash string length: " + row.mHash.length() + " chars, " + row.mHash.getBytes("UTF-8").length + " bytes.");
        }
        catch (IOException e)
        {
            log(Log.ERROR, "I/O error reading file %s", row.mFile.getAbsolutePath());
            e.printStackTrace();
            addMessage(Log.ERROR, getString(R.string.results_read_ko) + "!\n" + e.getLocalizedMessage());
            return false;
        }

        // Only a warning toast; the upload is still attempted.
        if (Utility.getLocalIpAddress() == null)
            Utility.showToast(this, R.string.err_no_connectivity, Toast.LENGTH_SHORT);

        String session = row.mRaceID;

        // AMS endpoints are always sent in UTF-8
        if (mURL.endsWith("/AMS")) mChs = "UTF-8";

        // Passed to the task as URL built from the template, session (race ID) and content.
        String[] params = new String[3];
        params[0] = Linker.doSubstURL(mURL, mUsername, mPassword, row.mSource,
                session, row.mDate, row.mPrefix, row.mSectNum); // URL
        params[1] = session; // event/race ID
        // The checksum covers password, Android ID and the very text sent in params[2], encoded in
        // mChs.
        row.mHash = Utility.getMD5(mPassword, mAndroidID, row.mHash, mChs);
        params[2] = sb.toString(); // file buffer

        SubmitResults fooUpload = new SubmitResults();
        // The reply returns on the main thread through onPostExecute, which calls doCheckResult.
        fooUpload.execute(params);
        log(Log.VERBOSE, "Submit started");
        addMessage(Log.INFO, "Connecting to server...");
        return true;
    }

    private class SubmitResults extends AsyncTask<String, Integer, String>
    {
        /**
         * Starts true and becomes false only when a server reply contains an accepted marker.
         */
        private boolean mError = true;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... params)
        {
            String server = params[0];
            String session = params[1];
            String content = params[2]; // uploaded content
            String ret = null;
            log(Log.VERBOSE, "Trying to submit result file #%d", mCurrIdx);
            mConnErr = true;
            // mCurrIdx does not change while the task runs, because doCheckResult is only reached
            // after onPostExecute.
            Row row = mRows.get(mCurrIdx - 1);

            try
            {
                mError = true;
                MultipartUtility pMUp = new MultipartUtility(server, mChs, mTimeout);
                pMUp.addFormField("ANDROID_ID", mAndroidID);
                pMUp.addFormField("VERSION", Dator.APP_BUILD);
                pMUp.addFormField("EVENT_ID", session);
                pMUp.addFormField("RACE_ID", session);
                pMUp.addFormField("EVENT_DATE", row.mDate);
                pMUp.addFormField("RACE_DATE", row.mDate);
                pMUp.addFormField("CLASS_ID", row.mClassID);
                pMUp.addFormField("USERNAME", mUsername);
                pMUp.addFormField("STATION_NUM", Integer.toString(row.mSectNum));
                pMUp.addFormField("CHECKSUM", row.mHash);
                // Type 6 adds the device owner and model fields.
                if (mType == 6)
                {
                    pMUp.addFormField("DEVICE_OWNER", Utility.getOwnerName(Upload.this));
                    pMUp.addFormField("DEVICE_MODEL", Build.MANUFACTURER + "/" + Build.MODEL);
                }
                pMUp.addFilePart("RESULTS", row.mFile, content);

                log(Log.VERBOSE, "Submit prepared, waiting for response");
                ret = pMUp.finish(); // response from server.
                mConnErr = false;
                // Success needs "ANT: OK" or "Toe: OK" somewhere in the reply.
                mError = (!ret.contains("ANT: OK") && !ret.contains("Toe: OK"));
                log(Log.VERBOSE, "Overall status from server response: %s", !mError);
            }
            catch (Exception e)
            {
                // When a reply had already arrived it counts as connected and mError keeps its
                // value; otherwise the exception message goes to the report and mError stays true.
                if (ret != null)
                {
                    mConnErr = false;
                    log(Log.DEBUG, "I/O error when uploading results!\n%s", e);
                    log(Log.VERBOSE, "Overall status from server response: %s", !mError);
                }
                else
                {
                    addMessage(Log.ERROR, e.getMessage() + "\n");
                    log(Log.ERROR, "I/O error uploading results!\n%s", e);
                    e.printStackTrace();
                }
            }

            // After an accepted upload the stored count becomes the records read in this file, so
            // the next incremental run starts after them.
            if (!mError && (row.mSectIdx > -1))
            {
                Dator.setData(row.mDelta + 1811, row.mSectIdx, row.mResCount);
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            log(Log.VERBOSE, "Reading of server response finished");
            if (null != result)
            {
                addMessage(Log.INFO, "Server response:");
                addMessage(Log.INFO, result);
            }

            // Continues the chain, or ends it, on the main thread.
            doCheckResult(mError);
        }
    }

    /**
     * Common continuation after each file: a success advances mCurrIdx and tries the next file; an
     * error or the last file ends the run. Returns true only when another upload was started.
     */
    private boolean doCheckResult(boolean error)
    {
        log(Log.VERBOSE, "Checking upload #%d result, success: %s",
                (0+mCurrIdx), !error);
        if (!error) mCurrIdx++;

        // Passes the number of files finished so far.
        setRes(mCurrIdx - 1);

        if (!error && (mCurrIdx <= mRowsCount))
        {
            // A file with no unsent records recurses back here through doUploadNext.
            if (doUploadNext()) return true;
        }

        mCompleted = true;
        // After an error the count excludes the failed file and everything after it.
        addMessage(Log.INFO, "==== Files uploaded: " + (mCurrIdx - 1));
        Utility.setVisibility(this, R.id.buttonDone, View.VISIBLE);
        Utility.setVisibility(this, R.id.buttonCancel, View.GONE);
        if (error)
            Utility.setVisibility(this, R.id.buttonSetting, View.VISIBLE);
        else
        {
            Utility.setVisibility(this, R.id.buttonSetting, View.INVISIBLE);

            // Automatic mode 1 closes immediately with a toast; otherwise an active event closes
            // the screen after IDLE_TIMEOUT.
            if (mAutomatic == 1)
            {
                Utility.showToast(this, R.string.recorder_upload_succeeded, Toast.LENGTH_SHORT);
                finish("single upload finished");
            }
            else if (mEventActive)
            {
                float timeout = IDLE_TIMEOUT / 1000.0f;
                log(Log.DEBUG, "Starting timeout %g sec till exit", timeout);
                mHndIdle.postDelayed(mRunExit, IDLE_TIMEOUT);
            }
        }

        return false;
    }

    /**
     * Opens the Feed screen, sets result 2 and closes this one.
     */
    public void actionReconfigure(View v)
    {
        Intent intent = new Intent(this, Feed.class);
        startActivity(intent);
        setRes(2);
        finish("reconfiguring the upload");
    }

    /**
     * The runnable runs on the thread that created mMsgHandler in onCreate, so the background task
     * can also add messages.
     */
    private void addMessage(int level, String msg)
    {
        mMsgHandler.post(new updateUIThread(level, msg));
    }

    class updateUIThread implements Runnable
    {
        private String mMsg;
        private int mLev;

        public updateUIThread(int level, String msg)
        {
            mMsg = msg;
            mLev = level;
            // Logs on the calling thread at once, before the text is shown.
            log(Log.VERBOSE, "Displaying level %d message: %s", mLev, mMsg);
        }

        @Override
        public void run()
        {
            // Each message starts a new line; errors get a "**** Error: " prefix.
            mReport += "\n";
            if (mLev == Log.ERROR) mReport += "**** Error: ";
            mReport += mMsg;
            mReportView.setText(mReport);
            // Scrolling is posted so it runs after the view has laid out the new text.
            mScroll.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        log(Log.INFO, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(requestCode), resultCode, data);
        // Only the BTUpload request ends the run, and it counts as success whatever resultCode
        // says.
        if (requestCode == Utility.Mod.BTUpload.ordinal())
            doCheckResult(false);
    }

}
