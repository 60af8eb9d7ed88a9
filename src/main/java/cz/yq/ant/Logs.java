/*
 * Lists logcat dumps saved in a working directory, lets the user save a new dump, view, delete or
 * send each one, and gives the rest of the app static log-level helpers. onCreate reads the
 * working directory and upload target from stored settings. onStart rebuilds the rows from that
 * directory, and onResume calls doManageControls to set button visibility for the target type and
 * the current mode. Each row's views carry its index into mRows as a tag, which actionOperation
 * uses to pick the row to upload, delete or show. Saving a dump sets mSavingFile, which switches
 * the screen into comment entry until actionDone appends the comment; the instance state keeps
 * mSavingFile when the activity is recreated.
 */
package cz.yq.ant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Logs extends AntActivity {
    private static final String NAME = "Logs";
    /**
     * Incremented on every onCreate and passed to startCreation together with NAME.
     */
    private static int          smCounter = 0;
    
    // Logging =========================================================================================
    public  static final int D = Log.DEBUG;
    /**
     * Aliases for the android.util.Log priorities, so callers can pass Logs.E and similar values
     * to println and setLogLevel.
     */
    public  static final int E = Log.ERROR;
    public  static final int I = Log.INFO;
    public  static final int V = Log.VERBOSE;
    public  static final int W = Log.WARN;
    /**
     * Starts at DEBUG, so VERBOSE messages are dropped until doIncreaseLog lowers the threshold to
     * V.
     */
    private static int mLogLevel = D;
    
    // Specifics ====================================================================================

    // Constants
    public static final String  LOGS_FILENAME_FORMAT = "log.%s.%s.%d.%s.txt";
    /**
     * Dumps written by doSaveLog must match this pattern (the literal "log.", dot-separated fields
     * of fixed width, then ".txt"), or addRow ignores the file.
     */
    public static final String  LOGS_FILENAME_REGEXP = "log\\........\\.................\\..*\\.............\\.txt";

    // Members
    private String[]            maBuiltIn;
    /**
     * Holds one inflated row view per listed file, kept in descending file-name order by addRow.
     */
    private ViewGroup           mVerticalLayout;
    private SimpleDateFormat    mDateFormat;
    private String              mWorkdir;
    private ArrayList<Row>      mRows;
    /**
     * Kept equal to mRows.size(); reset in doBuildRows and incremented only at the end of addRow.
     */
    private int                 mRowsCount;
    /**
     * Set by actionOperation before any operation, because hndDelete is called later with no
     * arguments and reads the row from here.
     */
    private Row                 mCurrent;
    private String              mURL;
    private String              mLink;
    /**
     * Link type from Linker: doUpload sends over the network for 5 and 6, copies locally for 3 and
     * uses Bluetooth for 1. For 0, the send buttons are hidden.
     */
    private int                 mType;
    /**
     * True when the target is a local copy into the working directory itself; sending would copy a
     * file onto itself, so send buttons are hidden.
     */
    private boolean             mInSitu;
    /**
     * Non-null only in comment-entry mode, and then holds the path of the dump just saved;
     * actionDone appends the comment to it.
     */
    private String              mSavingFile;
    private String              mAndroidID;
    
    // File item: metadata, handling structures
    class Row {
        /**
         * Set only in addRow when the file is on disk; decides whether the send button and the
         * version line are shown.
         */
        boolean         mExists;
        File            mFile;
        String          mFileName;
        /**
         * Second dot-separated field of the file name, which doSaveLog fills with the app build.
         */
        String          mVersion;
        /**
         * Index of this row in mRows, equal to the tag on its views; it also travels to SubmitLogs
         * as the last upload parameter.
         */
        int             mIdx;
        
        View            mGroupView;
        TextView        mInfo1View;
        TextView        mInfo2View;
        TextView        mInfo3View;
        ImageButton     mShowView;
        ImageButton     mClearView;
        ImageButton     mSendView;
    }

    // static methods (aliases) =======================================================================
    public static void setLogLevel(int iLevel) { mLogLevel = iLevel; }
    /**
     * Android priorities rise from VERBOSE to ERROR, so a message passes when its priority is at
     * or above the current threshold.
     */
    public static boolean isLevelOn(int iRequested) { return mLogLevel <= iRequested; }
    
    public static void println( 
            int         iPriority, 
            String      sTag, 
            String      sFormat,
            Object...   aoParams) {
        // Checking the level first means String.format runs only for messages that will actually
        // be printed.
        if (isLevelOn(iPriority))
            Log.println(iPriority, sTag, String.format(sFormat, aoParams));
    }

    /**
     * Returns text up to the first newline with "..." appended, for example "abc\ndef" gives
     * "abc...". Text with no newline is returned unchanged, and a null argument throws
     * NullPointerException.
     */
    public static String str(String sText) { // Return 1st line of multi-line text
        
        int iEndLine = sText.indexOf('\n');
        
        return (iEndLine == -1) ? sText : sText.substring(0, iEndLine) + "...";
    }
    
    // Activity override: onCreate, onResume, onPause, onStart, ...
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startCreation decides whether creation continues; when it returns false, none of the
        // fields below are set.
        if (!startCreation(NAME, ++smCounter)) return;

        setAppLocale();

        setResources(R.layout.activity_logs, R.menu.menu_help);
        setTitle(R.string.action_logs);

        maBuiltIn = new String[]{"https://ant.example/upload-logs.cgi"};
        mVerticalLayout = (ViewGroup) findViewById(R.id.logs_layout);
        
        mWorkdir = Dator.getStr(48);
        
        mDateFormat = new SimpleDateFormat("d.M.yy HH:mm:ss", Locale.getDefault());

        mAndroidID = Utility.getAndroidID(this);

        // Set connectivity fields from settings
        mURL = Dator.getStr(1156);
        // An empty stored target falls back to the single built-in URL, which is also offered to
        // Linker in actionTarget.
        if (mURL.isEmpty()) mURL = maBuiltIn[0];
        mType = Linker.getLinkType(mURL);
        mLink = Linker.getLinkAddr(mURL);
        // A new instance starts outside comment mode; onRestoreInstanceState may set it again
        // after a recreation.
        mSavingFile = null; // No comment entering is allowed
        
        findViewById(R.id.buttonSaveLog).setOnLongClickListener(new LongClickListener());
        
        Utility.adaptOrientation(this, R.id.layoutButtons);
        
        createHelp(HelpDialog.Topic.LOGS);
        
        // The fallback must come before mInSitu is computed, since that compares the link with the
        // working directory.
        if (mWorkdir.isEmpty()) 
            mWorkdir = Utility.checkStorage(this); 
        mInSitu = (mType == 3 && mLink.equals(mWorkdir));
    }

    /**
     * A long press on the save button raises logcat's buffer to 500 KB and lets verbose messages
     * through, before a dump is saved.
     */
    private class LongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View theView) {
            log(D, "Long click detected"); 
            doIncreaseLog(500);
            return true;
        }
    }

    
    // Controls rendering (view update) =========================================================================
    private void doManageControls() {
        Utility.setText(this, R.id.textTargetURL, mURL);
        // Only link types 3 and above show the target URL; INVISIBLE keeps its space in the
        // layout.
        Utility.setVisibility(this, R.id.textTargetURL, 
                mType >= 3 ? View.VISIBLE : View.INVISIBLE);

        for (Row oRow: mRows) {
            // Repeated here because the target type can change in onActivityResult after the rows
            // were built.
            oRow.mSendView.setVisibility( 
                   (mInSitu || mType == 0 || !oRow.mExists) 
                            ? View.INVISIBLE : View.VISIBLE);
        }
        
        // Comment entering mode shows the comment editor instead of the list
        boolean bEntering = (mSavingFile != null);
        
        // Comment mode shows only the comment editor. Outside it, the settings, ruler, list and
        // save button return.
        findViewById(R.id.layoutComment).setVisibility(bEntering ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutSettings).setVisibility(bEntering ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutRuler).setVisibility(bEntering ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutList).setVisibility(bEntering ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonSaveLog).setVisibility(bEntering ? View.INVISIBLE : View.VISIBLE);

    }
    
    private void setInfo(Row oRow) {

        oRow.mInfo1View.setText(mDateFormat.format(new Date(oRow.mFile.lastModified())));
        oRow.mInfo2View.setText(String.format("%s: %d B", 
                getString(R.string.filesize), oRow.mFile.length()));
        if (oRow.mExists)
                oRow.mInfo3View.setText(String.format("%s %s",
                        getString(R.string.sysinfo_version_code), oRow.mVersion));
    }

// Views creation procedures ===========================================================

    
    private void addRow(File file) {
        String              sFile = file.getName();

        log(D, "Found file %s", sFile);
        // Skip non matching files (filename pattern LOGS_FILENAME_REGEXP)
        if (!(file.isFile() && sFile.matches(LOGS_FILENAME_REGEXP))) 
            return;

        Row oRow = new Row();
        
        oRow.mFile = file;
        oRow.mFileName = sFile;
        // Splitting "log.B.X.30.T.txt" on dots gives ["log","B","X","30","T","txt"], so index 1
        // yields "B".
        oRow.mVersion = sFile.split("[.]")[1];        
        // Inflated with attachToRoot false so the view can be inserted at the computed position
        // below rather than appended.
        oRow.mGroupView = LayoutInflater.from(this).inflate(R.layout.row_ant_file, mVerticalLayout, false);
        oRow.mInfo1View = (TextView) oRow.mGroupView.findViewById(R.id.textFile1);
        oRow.mInfo2View = (TextView) oRow.mGroupView.findViewById(R.id.textFile2);
        oRow.mInfo3View = (TextView) oRow.mGroupView.findViewById(R.id.textFile3);
        oRow.mShowView = (ImageButton) oRow.mGroupView.findViewById(R.id.buttonFileShow);
        oRow.mClearView = (ImageButton) oRow.mGroupView.findViewById(R.id.buttonFileClear);
        oRow.mSendView = (ImageButton) oRow.mGroupView.findViewById(R.id.buttonFileSend);

        // The file may not exist yet; the list item is created anyway
        log(V, "Getting info about file '%s'", oRow.mFileName);        
        // Show, clear and send buttons stay in their layout default state for files that are
        // missing.
        if (oRow.mFile.exists()) {
            oRow.mExists = true;
            oRow.mShowView.setVisibility(View.VISIBLE);
            oRow.mClearView.setVisibility(View.VISIBLE);
            oRow.mSendView.setVisibility(mInSitu || mType == 0 ? View.INVISIBLE : View.VISIBLE);
            setInfo(oRow);
        }
        
        // Enter to list in appropriate position
        int iInsert = 0;
        // Counts rows whose names sort after the new one. With existing rows "c" and "a", adding
        // "b" gives index 1, which keeps the layout in descending order ("c","b","a"), newest
        // timestamp first.
        for(int j=0; j<mRowsCount; j++) { // mRows.size() = mRowsCount
            if (mRows.get(j).mFileName.compareTo(oRow.mFileName) > 0) iInsert++;
        }
        mVerticalLayout.addView(oRow.mGroupView, iInsert);
        // mRows keeps insertion order, not display order, so the tags below index mRows rather
        // than layout positions.
        mRows.add(oRow);     
        
        oRow.mShowView.setTag(mRowsCount);
        oRow.mClearView.setTag(mRowsCount);
        oRow.mSendView.setTag(mRowsCount);
        oRow.mInfo1View.setTag(mRowsCount);
        oRow.mInfo2View.setTag(mRowsCount);
        oRow.mInfo3View.setTag(mRowsCount);
        // Every clickable part of the row gets the same index, so actionOperation can map any of
        // them back to this Row.
        oRow.mIdx = mRowsCount++;
    }

    // List preparation
    private void doBuildRows() {
        // listFiles returns null when the directory is missing or unreadable; the list is then
        // left empty and the "none" text is shown.
        File[] aChildren = new File(mWorkdir).listFiles();
        String sDirName = new File(mWorkdir).getAbsolutePath();

        log(D, "Opening directory %s", sDirName);
        
        // Clears views left from a previous start; mRows itself was replaced with a new list in
        // onStart just before.
        mVerticalLayout.removeAllViews();
        mRowsCount = 0;
        if (aChildren != null) 
            for(File child : aChildren) {
                addRow(child); 
            }

        Utility.setVisibility(this, R.id.textNone, mRows.size() == 0 ? View.VISIBLE : View.GONE );
    }

    

// Activity lifecycle ===========================================================

    @Override
    protected void onResume() {
        super.onResume();
        log(V, "Resuming");
        // Runs after onStart has rebuilt mRows and after any onRestoreInstanceState, so a restored
        // comment mode is applied here.
        doManageControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        log(V, "Pausing");
    }

    @Override 
    protected void onStart() {
        super.onStart();
        log(V, "Starting");
        // A new list each start, so rows from before onStop do not stay alongside the rebuilt
        // ones.
        mRows = new ArrayList<Row>();

        doBuildRows();
    }

    @Override 
    protected void onStop() {
        super.onStop();
        log(V, "Stopping");
        // Views are dropped on stop and rebuilt from the directory on the next start, which picks
        // up files changed meanwhile.
        mVerticalLayout.removeAllViewsInLayout();
    }


    // Callbacks (operations on files) ===============================================================
    public void hndDelete() { // Called via code
        // Reached through the method name "hndDelete" that actionOperation passes to showYesNo
        // once the user confirms.
        log(4, "Deleting %s", mCurrent.mFile.getAbsolutePath());
        // On success the row is only hidden, not removed from mRows, so the indexes stored in
        // other rows' tags stay valid.
        if (mCurrent.mFile.delete()) 
            mCurrent.mGroupView.setVisibility(View.GONE);
        else 
            Utility.showToast(this, R.string.file_delete_failed, Toast.LENGTH_SHORT, Color.RED);
    }
    

    // Increase log size and log level
    private void doIncreaseLog(int iKBytes) {
        
        Utility.showToast(this, "Increasing log level and size", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Sets the threshold to VERBOSE so every println and log message passes from now on.
        mLogLevel = V;
        try {
            log(D, "Trying to increase log size to %dK", iKBytes);
            String[] asParms = {"logcat", "-G", "" + iKBytes + "K"};

            // Runs "logcat -G 500K" for the value passed from the long click and waits for it to
            // end; an exception is shown as a toast and logged.
            Runtime.getRuntime().exec(asParms).waitFor();
        } catch(Exception ee) {
            Utility.showToast(this, ee.toString(), Gravity.TOP);
            log(E, "Cannot increase log\n!%s", ee);
            ee.printStackTrace();
        }
    }

    
    public void actionSaveLog(View theView) { // Callback from buttonSaveLog
        
        log(D, "Button SAVE_LOG pressed");
        
        // doSaveLog returns null on failure, which leaves the screen unchanged.
        mSavingFile = doSaveLog();
        if (mSavingFile == null) {
            return;
        }
        
        // addRow applies the same file-name filter as the directory scan, so the new dump is
        // listed in its sorted position.
        addRow(new File(mSavingFile));
        Utility.setVisibility(this, R.id.textNone, View.GONE);

        // mSavingFile is now set, so this switches to comment entry for the new dump.
        doManageControls();
    }
    
    // Callbacks (operations on files) ===============================================================
    public void actionOperation(android.view.View theView) {
        // The tag set in addRow is the row's index in mRows, and the view id selects the
        // operation.
        Integer oIdx = (Integer) theView.getTag();
        int     iKey = theView.getId();
        
        log(D, "Operation %x requested on line #%d", iKey, oIdx);
        
        mCurrent = mRows.get(oIdx);
        if (iKey == R.id.buttonFileSend) {
            doUpload(mCurrent);
        } else if (iKey == R.id.buttonFileClear) {
            Utility.showYesNo(this, 
                     String.format(getString(R.string.file_sure_delete), mCurrent.mFileName), 
                     "hndDelete", null);
        } else {
            // Any tagged view other than send or clear, including the show button, opens the file
            // in the viewer.
            showBusy(R.string.warn_loading_data);
            Lister.showFile(this, mCurrent.mFile.getAbsolutePath(), false, true);
        }
    }
    
    // Reporting on file upload ========================================


    private void doShowReport(boolean conError, boolean srvError, String msg) {

        log(V, "Showing upload report, success: %s/%s", conError, srvError);
        // The dialog title says whether the transfer failed or the server answered; the server
        // result flag is only logged.
        Lister.showText(this, msg, 
                getString(conError ? R.string.upload_transfer_error : R.string.upload_server_response),
                false, false);
    }

    
    // Upload the log file to the selected target
    public void doUpload(Row oRow) {

        log(I, "Trying to upload log file %s", oRow.mFileName);

        switch(mType) {

        case 5:
        case 6: {
            // Check that the file is readable before uploading
            try {
                FileInputStream     fis;
                InputStreamReader   isr;
                BufferedReader      buffReader;

                fis = new FileInputStream(oRow.mFile);
                isr = new InputStreamReader(fis);
                buffReader = new BufferedReader(isr);
                try {
                    buffReader.readLine();
                } finally {
                    buffReader.close();
                }
            } catch (IOException ioe) {
                log(E, "I/O error reading file %s!\n%s", oRow.mFile.getAbsolutePath(), ioe);
                ioe.printStackTrace();
                Utility.showToast(this, getString(R.string.logs_read_ko) + "!\n" + ioe.getLocalizedMessage(),
                        Toast.LENGTH_SHORT);
                return;
            }
            Utility.isOnLine(this);
            String sReportID = Dator.getStr(1423);
            // AsyncTask parameters are strings: the target URL with the file name as a query, the
            // report id from settings, an MD5 checksum built from the file name, and the row index
            // as text.
            String[] aParms = {
                    mURL + "?log=" + oRow.mFileName,
                    sReportID,
                    Utility.getMD5("ant", "", oRow.mFileName, null),
                    Integer.toString(oRow.mIdx)};

            showBusy(R.string.logs_warn_upload);
            new SubmitLogs().execute(aParms);
            // When done, the report is displayed from onPostExecute()
            log(2, "Submit started");
        } break;

        // A local copy to the link address, with no readability check or background task.
        case 3: {
            Utility.doLocalCopy(this, oRow.mFile, mLink, null);
        } break;

        case 1:
            Utility.doBTUpload(this, oRow.mFile);
            break;
        }
    }

    /**
     * Uploads one log file as a multipart form off the UI thread, then shows the result in
     * onPostExecute on the UI thread.
     */
    private class SubmitLogs extends AsyncTask <String, Integer, String> {
        /**
         * Both flags start true and are cleared only after the server responds, so an exception
         * leaves both errors set.
         */
        private boolean     mConError = true;
        private boolean     mSrvError = true;
        
        @Override
        protected void onPreExecute() {
            
        }

        @Override
        protected String doInBackground(String... aParms) {
            
            String      sURL = aParms[0];
            String      sEventId = aParms[1];
            String      sChecksum = aParms[2];
            int         iRow = Integer.parseInt(aParms[3]);
            Row         oRow = mRows.get(iRow);

            log(V, "Trying to submit log file %s", oRow.mFileName);
            String sResponse;
            try {
                MultipartUtility mpu = new MultipartUtility(sURL, null, 0);
                mpu.addFormField("ANDROID_ID", mAndroidID);
                mpu.addFormField("EVENT_ID", sEventId);
                // The same report id is sent under two field names.
                mpu.addFormField("RACE_ID", sEventId);
                mpu.addFormField("CHECKSUM", sChecksum);
                mpu.addFormField("DEVICE_OWNER", Utility.getOwnerName(Logs.this));
                mpu.addFile("LOG", oRow.mFile);
                log(2, "Submit prepared, waiting for response");
                sResponse = mpu.finish();
                mConError = false;
                // A response counts as a server success only when its body contains the marker
                // "ANT: OK ".
                mSrvError = !sResponse.contains("ANT: OK ");
                log(2, "Overall status from server response: %s", mSrvError);
            } catch (Exception ioe) {
                log(E, "I/O error uploading logs!\n%s", ioe);
                // On failure the returned text becomes the report body: target URL, failure
                // message, connectivity hint and exception text.
                sResponse = getString(R.string.upload_target) + " " +  sURL + "\n" +
                        getString(R.string.logs_upload_ko) + "\n" +
                        getString(R.string.hint_connectivity) + "\n" +
                        ioe.getLocalizedMessage();
                ioe.printStackTrace();
            }
            return sResponse;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            
        }
        
        @Override
        protected void onPostExecute(String result) {
            
            log(V, "Reading of server response finished");

            doShowReport(mConError, mSrvError, result);
        }
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

                  
        log(4, "Returned from req=%s, res=%d, data=%s", Utility.Mod.Name(requestCode), resultCode, data);
        // Only the Linker request started in actionTarget is handled, and only when it returned
        // RESULT_OK.
        if (requestCode == Utility.Mod.Linker.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                mURL = data.getStringExtra("URL");
                // A result without "Type" gives 0, which hides every send button.
                mType = data.getIntExtra("Type", 0);
                mLink = Linker.getLinkAddr(mURL);
                mInSitu = (mType == 3 && mLink.equals(mWorkdir)); 
                // Stores the choice under the same settings key that onCreate reads, so the next
                // start uses this target.
                Dator.setData(1156, mURL);
                doManageControls(); // get infobar on screen
            } 
        }
    }

    
    // Other callbacks and subroutines =======================================================================

    public void actionTarget(View theView) {
        log(D, "Button TARGET pressed");
        Intent intent = new Intent(getBaseContext(), Linker.class);
        intent.putExtra("Title", getString(R.string.logs_upload_title));
        intent.putExtra("Hint", getString(R.string.upload_hint));
        intent.putExtra("Flags", 12338);
        intent.putExtra("DefFile", "");
        intent.putExtra("TxtNone", getString(R.string.upload_none));
        intent.putExtra("Built-in", maBuiltIn);
        intent.putExtra("URL", mURL);
        // The request code is the Linker ordinal, which onActivityResult checks to recognise this
        // result.
        startActivityForResult(intent, Utility.Mod.Linker.ordinal()); // -> onActivityResult()
    }
    
    public void actionDone(View theView) {
        // Outside comment mode the Done button closes the activity.
        if (mSavingFile==null) { // EXIT
            finish("DONE button pressed");
            return;
        }
        // Save comment to the file
        log(D, "Button DONE pressed");

        String oComment = Utility.getText(this, R.id.editComment);
        
        try {
            log(D, "Opening file %s", mSavingFile);
            File        file = new File(mSavingFile);

            // Append mode keeps the logcat dump and adds the comment after it; an empty comment
            // still writes the header line.
            FileOutputStream    fos = new FileOutputStream(file, true); // Append mode

            PrintWriter         myWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos)));
            myWriter.format("---- Comment:\n%s", oComment);
            myWriter.close();
        } catch (IOException ee) {
            log(E, "Cannot write comment!");
            log(E, ee.toString());
            ee.printStackTrace();
        }

        // Comment mode ends even if writing failed, so the user is not left in the editor.
        mSavingFile=null;
        
        doManageControls();
    }

    // Save transient data to the instance state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Current mSavingFile
        savedInstanceState.putString("SavedFile", mSavingFile);
    }    
    

    // Callback when Activity is (re)created, pickup the comment saving mode if set
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mSavingFile = savedInstanceState.getString("SavedFile");
    }


    public String doSaveLog() {
        Utility.logDeviceInfo();
        
        // A timestamp of year to seconds makes each dump name unique per second and lets the
        // descending name order list newer dumps first.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        // The file is placed in the working directory that the list is built from.
        String           sFile = new File(mWorkdir,
                                 String.format(LOGS_FILENAME_FORMAT,
                                         Dator.APP_BUILD,
                                         mAndroidID,
                                         Build.VERSION.SDK_INT,
                                         dateFormat.format(new Date()))).getPath();

        try {
            log(NAME, D, "Trying to copy log to %s", sFile);
            // "-d" dumps the buffer and exits, "-v time" adds timestamps, and "-f" writes to the
            // file. The filters keep every level for the tag YQ-ANT and only errors for other
            // tags.
            String[] asParms = {"logcat", "-d", "-v", "time", "-f", sFile, "YQ-ANT:V", "*:E"};

            // A non-zero exit status, like any exception, yields null, which actionSaveLog treats
            // as nothing saved.
            if (Runtime.getRuntime().exec(asParms).waitFor() != 0) {
                log(NAME, E, "Cannot copy log");
                return null;
            }
            return sFile;
        } catch(Exception ee) {
            log(NAME, E, "Cannot copy log");
            ee.printStackTrace();
            return null;
        }
    }

}
