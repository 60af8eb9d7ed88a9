/*
 * Shows and edits a list of sector rows stored in Dator, one inflated row layout per entry, each
 * holding on/off, class, number, flags, zero, tasks, limit, warning, solutions and uploader
 * controls. onCreate measures the class names and fills mRows from Dator through doBuildRows.
 * doManageControls then shows or hides columns according to mEditMode and the timed or card mode.
 * The edit boxes call back into hndEditCheck and hndEditClose, which decode row and column from
 * the view id. Done runs isChanged, doCheckAll and saveData in that order, and its yes/no dialogs
 * re-enter through hndApprove or hndSubmit; mRows order matches the view order in mVerticalLayout
 * and each Row's mIdx, tag and ids.
 */
package cz.yq.ant;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class Sectors extends AntActivity {

    final private static String NAME = "Sectors";

    /**
     * Column numbers serve three purposes: indexes into mColShow, the low byte of each control's
     * view id in doAssignControls, and the col argument of doCheckValue. They must stay equal to
     * the id offsets given there.
     */
    final private int ON = 1;
    final private int CLASS = 2;
    final private int NUM = 3;
    final private int TASKS = 4;
    final private int FLAGS = 5;
    final private int ZERO = 6;
    final private int LIMIT = 7;
    final private int WARN = 8;
    final private int SOL = 9;
    final private int UPLOADER = 10;
    final private int COLUMNS = 11;

    /**
     * Each row owns a block of 256 ids starting at ID_BASE + row * 256. ID_BASE is a multiple of
     * 256 whose quotient has a zero low byte, so (id / 256) % 256 gives the row back for rows
     * below 256.
     */
    final private static int ID_BLOCK = 256;
    final private static int ID_BASE =  0x820000;
    /**
     * Incremented on every onCreate and passed to startCreation together with NAME.
     */
    private static int smCounter = 0;

    /**
     * One sector entry: its data (mData) plus the views inflated for it. mIdx is its position in
     * mRows. mNew marks rows made by addRow rather than loaded from Dator. mVirt marks loaded rows
     * whose stored number is 0; they stay in mRows but are hidden.
     */
    class Row {
        int  mIdx;
        boolean  mNew;
        boolean mVirt;
        SectorData mData;
        View mLayout;
        ToggleButton mOnView;
        Spinner mClassView;
        TextView mClassLabel;
        EditBox mNumView;
        EditBox mFlagsEditView;
        TextView mFlagsTextView;
        ToggleButton mZeroView;
        EditBox mTasksEditView;
        TextView mTasksTextView;
        EditBox mLimitView;
        EditBox mWarnView;
        EditBox mSolView;
        ToggleButton mUploaderView;
        View mSpace;
        View mZeroLay;
    }
    
    /**
     * When this is 0 or less, class controls are hidden and class 0 is stored.
     */
    private int mClasses;
    /**
     * Row count last loaded from Dator. Rows in mRows beyond it were added by the user, and
     * handleBack removes those first.
     */
    private int mSectors;
    
    private ArrayList <Row> mRows;
    private ViewGroup    mVerticalLayout;
    private ScrollView   mScroll;
    /**
     * Row whose toggle started the binding query. hndSwitchAll reads it, so actionToggle sets it
     * before any dialog is shown.
     */
    private Row          mCurrent;
    private ArrayAdapter<String> mClassAdapt;
    
    private int     mMaxClassWidth;
    private int     mCurClassWidth;  
    private ArrayList<String> mClassSet;
    /**
     * View visibility per column, indexed by the column constants. Recomputed by
     * doManageControls() before any row is updated.
     */
    private int[]   mColShow;
    private boolean mEditMode;
    private boolean mAdded;
    /**
     * mBoundQueried turns true once the binding question has been answered. mBoundStatus records
     * whether rows sharing a number are switched together.
     */
    private boolean mBoundStatus;
    private boolean mBoundQueried;
    /**
     * Set by hndApprove so a second doCheckAll pass skips the ignore-errors question; actionDone
     * clears it.
     */
    private boolean mApproved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When startCreation refuses, creation stops here and none of the fields below are set.
        if ( !startCreation(NAME, ++smCounter) ) {
            return ;
        }
        
        setAppLocale();
        setResources(R.layout.activity_sectors, R.menu.menu_help);
        setTitle(isCard()
                    ? R.string.action_courses
                    : R.string.action_stations);
        
        mVerticalLayout = findViewById(R.id.layoutList);
        mRows = new ArrayList<>();
        
        mClasses = Dator.getInt(214);
        // Mode 1 is resolved here into 4 or 2, depending on the menu item that opened the
        // activity. Mode 4 also sets mDelta, which shifts every Dator key built as mDelta + n in
        // this class, so this must run before any such read.
        if (mAppMode == 1) {
            int menuIdx = getParamInt("MenuIdx", 0);
            if (menuIdx == R.id.action_courses ||
                    menuIdx == R.id.buttonCourses) {
                mDelta = -1400;
                mAppMode = 4;
            } else {
               mAppMode = 2;
            }
        }
        mSectors = Dator.getInt(mDelta + 1814);

        mApproved = false;
        mAdded = false;
        mEditMode = false;
        mColShow = new int[COLUMNS];
        mBoundQueried = false;
        Utility.setText(this, R.id.textStationHdr, 
                (isTimed() ? R.string.station : R.string.course));

        // This row layout is inflated only to measure class names in its textClass view and is
        // never attached. The widest name becomes mMaxClassWidth.
        View myView = LayoutInflater.from(this)
                .inflate(R.layout.row_sectors, mVerticalLayout, false);    
        TextView classView = myView.findViewById(R.id.textClass);
       
        mClassSet = new ArrayList<>();
        mMaxClassWidth = 0;
        // Class names are read from Dator at indexes 1..mClasses and kept at positions
        // 0..mClasses-1. Throughout the class, spinner position p therefore stands for class p+1.
        for (int i=1; i<=mClasses; i++) {
            String val = Dator.getStr(230, i);
            mClassSet.add(val);
            classView.setText(val);
            int width = Utility.getTextViewWidth(this, classView);
            log(Log.DEBUG, "mClass '%s', width %d", val, width);
            if (width > mMaxClassWidth) {
                mMaxClassWidth = width;
            }
        }
        
        // One adapter is shared by every row's spinner.
        mClassAdapt = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mClassSet);
        mClassAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        doBuildRows();
        
        View stations = findViewById(R.id.layoutStations);
        // Landscape places the station header left of the Edit button; portrait places it below.
        if (Utility.isLandscape(this)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stations.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.buttonEdit);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            stations.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stations.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.buttonEdit);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stations.setLayoutParams(params);
        }
        
        mScroll = findViewById(R.id.scrollView);
        createHelp(HelpDialog.Topic.SECTORS);
        log(Log.VERBOSE, "Created");
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        log(Log.VERBOSE, "Saving instance, E=%s", mEditMode);
		savedInstanceState.putBoolean("Edit", mEditMode);
		
        // Each row is saved under a key name plus its index, for example "On0" and "Num0". Values
        // come from mData, not from the views.
        for (int i=0; i<mRows.size(); i++) {
            Row lp = mRows.get(i);
            String sidx = Integer.toString(i);

            log(Log.DEBUG, "Saving station #%d, on=%s", i, lp.mData.On);
            savedInstanceState.putBoolean("On"+sidx, lp.mData.On);
            savedInstanceState.putBoolean("New"+sidx, lp.mNew);
            savedInstanceState.putInt("mClass"+sidx, lp.mData.Class);
            savedInstanceState.putInt("Num"+sidx, lp.mData.Num);
            savedInstanceState.putInt("Tasks"+sidx, lp.mData.Tasks);
            savedInstanceState.putInt("Flags"+sidx, lp.mData.Flags);
            savedInstanceState.putBoolean("Zero"+sidx, lp.mData.Zero);
            savedInstanceState.putInt("Limit"+sidx, lp.mData.mLimits[0]);
            savedInstanceState.putInt("Warn"+sidx, lp.mData.Warn);
            savedInstanceState.putBoolean("Master"+sidx, lp.mData.mMaster);
		}
	}
	
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mEditMode = savedInstanceState.getBoolean("Edit", false);
        
        // Restores into the rows that onCreate already rebuilt from Dator, so only mRows.size()
        // indexes are read. A missing key yields false or 0.
        for (int i=0; i<mRows.size(); i++) {
            Row lp = mRows.get(i);
            String sidx = Integer.toString(i);
            
            lp.mNew = savedInstanceState.getBoolean("New"+sidx);
            lp.mData.On = savedInstanceState.getBoolean("On"+sidx);
            lp.mData.mMaster = savedInstanceState.getBoolean("Master"+sidx);
            log(Log.DEBUG, "Restoring station #%d, on=%s", i, lp.mData.On);
            lp.mData.Class = savedInstanceState.getInt("mClass"+sidx);
            lp.mData.Num = savedInstanceState.getInt("Num"+sidx);
            lp.mData.Tasks = savedInstanceState.getInt("Tasks"+sidx);
            lp.mData.Flags = savedInstanceState.getInt("Flags"+sidx);
            lp.mData.Zero = savedInstanceState.getBoolean("Zero"+sidx);
            lp.mData.mLimits[0] = savedInstanceState.getInt("Limit"+sidx);
            lp.mData.Warn = savedInstanceState.getInt("Warn"+sidx);
            lp.mData.mMaster = savedInstanceState.getBoolean("Master"+sidx);
        }
	}
    
    @Override
    protected void onResume() {
        super.onResume();

        // An empty configuration opens editing without the busy notice (isUserAction false).
        // doManageControls runs on every resume, so visibility follows mEditMode after a
        // recreation too.
        if (mRows.size() == 0) {
            log(Log.DEBUG, "Switching to editing mode due to empty configuration");
            doStartEdit(false);
        }
        doManageControls();
    }

    /**
     * Inflates a fresh row layout and binds every control into lp, but does not attach it; the
     * caller adds lp.mLayout to mVerticalLayout. lp.mIdx must be set first, because descriptions
     * and ids derive from it.
     */
    private void doAssignControls(Row lp) {

        log(Log.VERBOSE, "Assigning controls of row #%d", lp.mIdx);

        lp.mLayout = LayoutInflater.from(this)
            .inflate(R.layout.row_sectors, mVerticalLayout, false);    
        lp.mOnView = lp.mLayout.findViewById(R.id.toggleOn);
        lp.mOnView.setContentDescription("On/off #" + lp.mIdx);
        lp.mUploaderView = lp.mLayout.findViewById(R.id.checkBoxUploader);
        lp.mUploaderView.setContentDescription("Upload #" + lp.mIdx);
        lp.mClassView = lp.mLayout.findViewById(R.id.spinnerClass);
        lp.mClassView.setContentDescription("Class #" + lp.mIdx);
        lp.mClassLabel = lp.mLayout.findViewById(R.id.textClass);
        lp.mNumView = lp.mLayout.findViewById(R.id.editTextNum);
        lp.mNumView.setHandlers(2);
        lp.mNumView.setContentDescription("Number #" + lp.mIdx);
        lp.mSpace = lp.mLayout.findViewById(R.id.spaceGap);
        lp.mFlagsEditView = lp.mLayout.findViewById(R.id.editTextFlags);
        lp.mFlagsEditView.setHandlers(2);
        lp.mFlagsEditView.setContentDescription("Flags #" + lp.mIdx);
        lp.mFlagsTextView = lp.mLayout.findViewById(R.id.viewTextFlags);
        lp.mZeroLay = lp.mLayout.findViewById(R.id.layoutZero);
        lp.mZeroView = lp.mLayout.findViewById(R.id.checkBoxZero);
        lp.mZeroView.setContentDescription("Zero #" + lp.mIdx);
        lp.mTasksEditView = lp.mLayout.findViewById(R.id.editTextTasks);
        lp.mTasksEditView.setHandlers(6);
        lp.mTasksEditView.setContentDescription("Tasks #" + lp.mIdx);
        lp.mTasksTextView = lp.mLayout.findViewById(R.id.viewTextTasks);
        lp.mLimitView = lp.mLayout.findViewById(R.id.editTextLimit);
        lp.mLimitView.setHandlers(2);
        lp.mLimitView.setContentDescription("Limit #" + lp.mIdx);
        lp.mWarnView = lp.mLayout.findViewById(R.id.editTextWarn);
        lp.mWarnView.setHandlers(2);
        lp.mWarnView.setContentDescription("Warning #" + lp.mIdx);
        lp.mSolView = lp.mLayout.findViewById(R.id.editTextSolutions);
        lp.mSolView.setContentDescription("Solutions #" + lp.mIdx);

        lp.mClassView.setAdapter(mClassAdapt);
        
        // Ids encode row and column, decoded again in the edit handlers
        final int baseId = ID_BASE + lp.mIdx * ID_BLOCK; 
        // Example: in row 3 the tasks box gets 0x820000 + 3*256 + 4 = 0x820304. The handlers then
        // get 0x820304 % 256 = 4 (TASKS) and (0x820304 / 256) % 256 = 3.
        lp.mLayout.setId(baseId + 0x00);
        lp.mOnView.setId(baseId + 0x01);
        lp.mClassView.setId(baseId + 0x02);
        lp.mNumView.setId(baseId + 0x03);
        lp.mTasksEditView.setId(baseId + 0x04);
        lp.mFlagsEditView.setId(baseId + 0x05);
        lp.mZeroView.setId(baseId + 0x06);
        lp.mLimitView.setId(baseId + 0x07);
        lp.mWarnView.setId(baseId + 0x08);
        lp.mSolView.setId(baseId + 0x09);
        lp.mUploaderView.setId(baseId + 0x0A);
       
        // Focus chain: number to flags to tasks. After tasks it goes to limit when timed, to
        // solutions when card, and to -1 otherwise. Limit goes on to warning.
        Utility.setNext(lp.mLayout, baseId + 0x03, baseId + 0x05);
        Utility.setNext(lp.mLayout, baseId + 0x05, baseId + 0x04);
        Utility.setNext(lp.mLayout, baseId + 0x04, 
                isTimed() ? baseId + 0x07 
                          : isCard() ? baseId + 0x09 : -1);
        Utility.setNext(lp.mLayout, baseId + 0x07, baseId + 0x08);

        
        DisplayMetrics metrics = new DisplayMetrics();
        Resources resources = getResources();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int idx = (int)resources.getDimension(R.dimen.station_2dig_field_width);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(idx, idx);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        

    }
    
    /**
     * Copies lp.mData into the views. Class is applied only when classes exist and the stored
     * class is positive; class k selects spinner position k-1 and label mClassSet[k-1]. Flags and
     * tasks go into both the edit box and the read-only text, so either mode shows the same value.
     */
    private void doSetValues(Row lp) {
        lp.mOnView.setChecked(lp.mData.On);
        if (mClasses > 0 && lp.mData.Class > 0) {
            lp.mClassView.setSelection(lp.mData.Class - 1);
            lp.mClassLabel.setText(mClassSet.get(lp.mData.Class - 1));
        }
        lp.mNumView.setVal(lp.mData.Num);
        lp.mFlagsEditView.setVal(lp.mData.Flags);
        lp.mFlagsTextView.setText(Integer.toString(lp.mData.Flags));
        lp.mZeroView.setChecked(lp.mData.Zero);
        lp.mTasksEditView.setVal(lp.mData.Tasks);
        lp.mTasksTextView.setText(Integer.toString(lp.mData.Tasks));
        lp.mLimitView.setVal(lp.mData.mLimits[0]);
        lp.mWarnView.setVal(lp.mData.Warn);
        lp.mSolView.setVal(lp.mData.mAnswers);
        lp.mUploaderView.setChecked(lp.mData.mMaster);
    }

    /**
     * Appends a row with defaults. Its number continues from the previous row's stored number (12
     * gives 13), and the first row gets 1. Flags default to 6 when timed and 5 otherwise, as in
     * doBuildRows. The tag is the index, which actionToggle parses back.
     */
    private void addRow() {
        int idx = mRows.size();
        Row newRow = new Row();
        newRow.mIdx = idx;
        newRow.mNew = true;
        newRow.mData = new SectorData(-1);
        newRow.mData.Zero = newRow.mData.mMaster = true;
        newRow.mData.On = true;
        newRow.mData.Warn = 0;
        newRow.mData.Flags = isTimed() ? 6 : 5;
        newRow.mData.Num = (idx > 0 ? mRows.get(idx - 1).mData.Num + 1 : 1);
        newRow.mData.Tasks = 0;
        newRow.mData.mAnswers = "";
        doAssignControls(newRow);
        newRow.mOnView.setTag(idx);
        doSetValues(newRow);
        newRow.mZeroView.setChecked(true);
        newRow.mUploaderView.setChecked(newRow.mData.mMaster);
        mVerticalLayout.addView(newRow.mLayout);
        mRows.add(newRow);
        
        log(Log.DEBUG, "Added station #%d", idx);
        Utility.setVisibility(this, R.id.textHint, View.GONE);
        mAdded = true;
    }
    
    /**
     * Requires at least one row; both callers only call it while rows exceed a smaller count. It
     * removes from mRows and from the layout together so both keep the same order.
     */
    private void removeLastRow() {
        final int idx = mRows.size() - 1;
        Row delRow = mRows.get(idx);
        log(Log.DEBUG, "Removing station #%d (%c/%d.%s)", idx, 
                delRow.mOnView.isChecked() ? '+' : '-',
                delRow.mClassView.getSelectedItemPosition(),
                delRow.mNumView.getText());
        View delView = delRow.mLayout;
        mRows.remove(idx);
        mVerticalLayout.removeView(delView);
    }
    
    /**
     * Reloads mSectors and brings mRows to that size. Existing Row objects and views are reused
     * for the first indexes, new ones are created and attached for the rest, and surplus rows are
     * trimmed from the end. Example: 5 rows shown and 3 stored means rows 0-2 are reloaded and
     * rows 4 and 3 are removed.
     */
    private void doBuildRows() {
        mSectors = Dator.getInt(mDelta + 1814);
        for (int i=0; i<mSectors; i++) {
            Row newRow = (i < mRows.size() ? mRows.get(i) : new Row());
            if (i >= mRows.size()) {
                newRow.mIdx = i;
                doAssignControls(newRow);
            }
            newRow.mOnView.setTag(i);
            newRow.mNew = false;
            newRow.mData = Dator.getSector(mAppMode, i);
            // A stored number of 0 makes the row virtual. It keeps its index but is hidden, and
            // doCheckAll skips it while its box still reads 0.
            newRow.mVirt = (newRow.mData.Num == 0);
            newRow.mLayout.setVisibility( newRow.mVirt ? View.GONE : View.VISIBLE );
            // Stored flags of 0 get the same default that addRow uses.
            if (newRow.mData.Flags == 0) {
                newRow.mData.Flags = isTimed() ? 6 : 5;
            }
            log(Log.DEBUG, "Built station #%d (%c/%d.%d)", i, 
                    newRow.mData.On ? '+' : '-',
                    newRow.mData.Class,
                    newRow.mData.Num);

            if (i >= mRows.size()) {
                mVerticalLayout.addView(newRow.mLayout);
                mRows.add(newRow);
            }
            doSetValues(newRow);
        }
        
        for (int i = mRows.size() - 1; i >= mSectors; i--) {
            removeLastRow();
        }
        Utility.setVisibility(this, R.id.textHint, View.GONE);
    }   

    /**
     * Sets mCurClassWidth to the widest class name, adding densityDpi/2 pixels in edit mode for
     * the spinner. It then caps the result to the space left after the margins, the on and number
     * fields, and 3 or 5 two-digit columns. Example: widthPixels 1080, dpi 480, m 48, w1 96, w2
     * 120, w3 90, editing but not timed (3 columns) gives max = 1080 - 582 - 48 = 450. A 300 px
     * name becomes 540 and is capped to 450.
     */
    private void getCurClassWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        Resources resources = getResources();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        mCurClassWidth = mMaxClassWidth;
        if (mEditMode) {
            mCurClassWidth += metrics.densityDpi / 2;
        }
        
        float m = resources.getDimension(R.dimen.activity_horizontal_margin);
        float w1 = resources.getDimension(R.dimen.station_on_field_width);
        float w2 = resources.getDimension(R.dimen.station_num_field_width);
        float w3 = resources.getDimension(R.dimen.station_2dig_field_width);
        int columns = (isTimed() && mEditMode) ? 5 : 3;
        int maxWidth = metrics.widthPixels - (int)(2 * m + w1 + w2 + columns * w3) - metrics.densityDpi / 10;
        // Outside edit mode, landscape reserves another densityDpi/3 pixels.
        if (! mEditMode && Utility.isLandscape(this)) {
            maxWidth -= metrics.densityDpi / 3;
        }
        log(Log.VERBOSE, "Window parameters: m=%f, w1=%f, w2=%f, w3=%f", m, w1, w2, w3);
        log(Log.VERBOSE, "Window: %d, mClass width: %d, Max width: %d", metrics.widthPixels, mCurClassWidth, maxWidth);
        if (mCurClassWidth > maxWidth) {
            mCurClassWidth = maxWidth;
        }
    }    
    
    /**
     * Applies mColShow and mCurClassWidth to one row, so those must already be computed; actionAdd
     * relies on the values from the last full pass. Edit mode shows the spinner and edit boxes;
     * otherwise the class label and read-only texts show instead. The zero toggle is enabled only
     * while editing.
     */
    private void doManageControls(final int idx) {
        Row lp = mRows.get(idx);
        
        if (mClasses <= 0) {
            lp.mClassView.setVisibility(View.GONE);
            lp.mClassLabel.setVisibility(View.GONE);
        } else {
            
            lp.mClassView.setEnabled(mEditMode);
            lp.mClassView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            ViewGroup.LayoutParams params = lp.mClassView.getLayoutParams();
            params.width = mCurClassWidth;
            lp.mClassView.setLayoutParams(params);
            
            lp.mClassLabel.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
            lp.mClassLabel.setWidth(mCurClassWidth);
        }

        lp.mNumView.setEnabled(mEditMode);
        lp.mNumView.setTextColor(Color.BLACK);
        
        lp.mUploaderView.setVisibility(mColShow[UPLOADER]);
        lp.mFlagsEditView.setEnabled(true);
        
        if (mEditMode) {
            lp.mFlagsTextView.setVisibility(View.GONE);
            lp.mFlagsEditView.setVisibility(mColShow[FLAGS]);
            lp.mZeroLay.setVisibility(mColShow[ZERO]);
            lp.mZeroView.setEnabled(true);
            lp.mTasksTextView.setVisibility(View.GONE);
            lp.mTasksEditView.setVisibility(mColShow[TASKS]);
            lp.mLimitView.setVisibility(mColShow[LIMIT]);
            lp.mWarnView.setVisibility(mColShow[WARN]);
            lp.mSolView.setVisibility(mColShow[SOL]);
        } else {
            lp.mFlagsTextView.setVisibility(mColShow[FLAGS]);
            lp.mFlagsEditView.setVisibility(View.GONE);
            lp.mZeroLay.setVisibility(mColShow[ZERO]);
            lp.mTasksTextView.setVisibility(mColShow[TASKS]);
            lp.mTasksEditView.setVisibility(View.GONE);
            lp.mZeroView.setEnabled(false);
            lp.mLimitView.setVisibility(mColShow[LIMIT]);
            lp.mWarnView.setVisibility(mColShow[WARN]);
            lp.mSolView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Recomputes class width and column visibility, updates every row, then sets buttons and
     * header icons from the same mColShow values so headers line up with the columns. Flags, limit
     * and warning appear only when editing a timed setup, solutions when editing timed or card,
     * and the uploader never.
     */
    private void doManageControls() {
        log(Log.VERBOSE, "Managing controls, classes=%d, edit=%s, timed=%s", 
                mClasses, mEditMode, isTimed());
        boolean landscape = Utility.isLandscape(this);

        getCurClassWidth();
        
        mColShow[FLAGS] = (mEditMode && isTimed()) ? View.VISIBLE : View.GONE;
        mColShow[ZERO] = View.VISIBLE;
        mColShow[TASKS] = View.VISIBLE;
        mColShow[LIMIT] = (mEditMode && isTimed()) ? View.VISIBLE : View.GONE;
        mColShow[WARN] = (mEditMode && isTimed()) ? View.VISIBLE : View.GONE;
        mColShow[SOL] = (mEditMode && (isTimed() || isCard())) ? View.VISIBLE : View.GONE;
        mColShow[UPLOADER] = View.GONE;
        
        for (int i=0; i<mRows.size(); i++) {
            doManageControls(i);
        }
        
        if (mEditMode) {
            Utility.setVisibility(this, R.id.buttonAdd, View.VISIBLE);
            Utility.setVisibility(this, R.id.buttonEdit, View.GONE);
            Utility.setVisibility(this, R.id.buttonEnableAllL, View.GONE);
            Utility.setVisibility(this, R.id.buttonDisableAllL, View.GONE);
            Utility.setVisibility(this, R.id.buttonEnableAllP, View.GONE);
            Utility.setVisibility(this, R.id.buttonDisableAllP, View.GONE);
            Utility.setVisibility(this, R.id.buttonRestore, View.VISIBLE);
        } else {
            Utility.setVisibility(this, R.id.buttonEdit, View.VISIBLE);
            Utility.setVisibility(this, R.id.buttonAdd, View.INVISIBLE);
            // INVISIBLE keeps the Restore button's space in landscape, while GONE frees it in
            // portrait.
            Utility.setVisibility(this, R.id.buttonRestore, landscape ? View.INVISIBLE : View.GONE);
            Utility.setVisibility(this, R.id.buttonEnableAllL, View.GONE);
            Utility.setVisibility(this, R.id.buttonDisableAllL, View.GONE);
            Utility.setVisibility(this, R.id.buttonEnableAllP, View.GONE);
            Utility.setVisibility(this, R.id.buttonDisableAllP, View.GONE);
        }
        
        Utility.setVisibility(this, R.id.iconUploader, mColShow[UPLOADER]);
        Utility.setVisibility(this, R.id.iconFlags, mColShow[FLAGS]);
        Utility.setVisibility(this, R.id.iconZero, mColShow[ZERO]);
        Utility.setVisibility(this, R.id.iconTasks, mColShow[TASKS]);
        Utility.setVisibility(this, R.id.iconLimit, mColShow[LIMIT]);
        Utility.setVisibility(this, R.id.iconWarn, mColShow[WARN]);
        Utility.setVisibility(this, R.id.iconSolution, mColShow[SOL]);

        log(Log.VERBOSE, "Managed controls");
    }
    
    /**
     * Writes the views into mData and Dator. The count is raised first if rows were added, then
     * data at mDelta + 1801 is cleared and rows are written at a compacted index. New rows with
     * number 0 are skipped without advancing that index, and the count is lowered afterwards.
     * Example: 3 rows whose third is new with number 0 are saved as two rows with count 2.
     */
    private void saveData() {
        if (mRows.size() > Dator.getInt(mDelta + 1814)) {
            Dator.setData(mDelta + 1814, Integer.toString(mRows.size()));
        }

        Dator.clearAll(mDelta + 1801);

        int row = 0;
        for (int i=0; i<mRows.size(); i++) {
            Row lp = mRows.get(i);
            lp.mData.Num = lp.mNumView.getVal();
            if (lp.mNew && lp.mData.Num == 0)
                continue;
            // A row whose number is 0 or less is saved as off, whatever its toggle shows.
            lp.mData.On = ((lp.mData.Num > 0) && lp.mOnView.isChecked());
            lp.mData.mMaster = lp.mUploaderView.isChecked();
            lp.mData.Class = (mClasses > 0 ? lp.mClassView.getSelectedItemPosition() + 1 : 0);
            lp.mData.Tasks = lp.mTasksEditView.getVal();
            lp.mData.Flags = lp.mFlagsEditView.getVal();
            lp.mData.mLimits[0] = lp.mLimitView.getVal();
            lp.mData.Warn = lp.mWarnView.getVal();
            lp.mData.Zero = lp.mZeroView.isChecked();
            lp.mData.mAnswers = lp.mSolView.getText().toString();
            Dator.setData(mDelta + 1832, row, lp.mData.On);
            Dator.setData(mDelta + 1810, row, lp.mData.Class);
            Dator.setData(mDelta + 1831, row, lp.mData.Num);
            Dator.setData(mDelta + 1850, row, lp.mData.Tasks);
            Dator.setData(mDelta + 1820, row, lp.mData.Flags);
            Dator.setData(mDelta + 1860, row, lp.mData.Zero);
            if (isTimed()) {
                Dator.setData(1826, row, lp.mData.mLimits[0]);
                Dator.setData(1859, row, lp.mData.Warn);
                Dator.setData(mDelta + 1803, row, lp.mData.mAnswers);
                Dator.setData(mDelta + 1828, row, lp.mData.mMaster);
            }
            if (isCard()) {
                Dator.setData(mDelta + 1803, row, lp.mData.mAnswers);
            }
            row++;
        }
        if (row < mRows.size()) {
            Dator.setData(mDelta + 1814, row);
        }
    }

    /**
     * Builds the R.string.row text followed by " #n (class number): message (box text)" and a
     * newline, with n one-based. The class name appears only when the selection lies in
     * 0..mClasses-1, and the separating space only when classes exist.
     */
    private String printError(final Row lp, final int errStr, final EditBox box) {
        int selClass = lp.mClassView.getSelectedItemPosition();
        return getString(R.string.row) + 
                String.format(" #%d (%s%s%d): %s (%s)\n",
                lp.mIdx + 1,
                (mClasses > 0 && selClass >= 0 && selClass < mClasses ? mClassSet.get(selClass) : ""),
                (mClasses > 0) ? " " : "", lp.mNumView.getVal(),
                getString(errStr),
                box.getText().toString());
    }

    /**
     * Validates one box by column. Number, flags and tasks go to Dator.checkData with the raw
     * text. Limit must be positive and warning must be below half the limit, both only when timed.
     * Returns 0 when the value is valid or the column is unchecked, otherwise the error string id.
     * Text is reset to black first, turns red on failure, and a toast appears only when show is
     * true.
     */
    private int doCheckValue(final Row lp, int col, final EditBox box, final boolean show) {

        int errStr = 0;
        box.setTextColor(Color.BLACK);

        int val = box.getVal();
        switch(col) {
        case NUM:
            if (Dator.checkData(mDelta + 1831, box.getText().toString()))
                return 0;
            errStr = R.string.err_bad_station;
            break;
        case FLAGS:
            if (Dator.checkData(mDelta + 1820, box.getText().toString()))
                return 0;
            errStr = R.string.err_bad_flags;
            break;
        case TASKS:
            if (Dator.checkData(mDelta + 1850, box.getText().toString()))
                return 0;
            errStr = R.string.err_bad_tasks;
            break;
        case LIMIT:
            if (!isTimed() || val > 0)
                return 0;
            errStr = R.string.err_bad_limit;
            break;
        case WARN:
            // Integer division: limit 60 accepts warning 29 and rejects 30, and limit 61 gives the
            // same bound of 30.
            if (!isTimed() || val < (lp.mLimitView.getVal() / 2))
                return 0;
            errStr = R.string.err_bad_warn;
            break;
        default:
            return 0;
        }

        if (show) {
            Utility.showToast(this, errStr, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Color.RED);
        }
        box.setTextColor(Color.RED);
        
        return errStr;
    }

    /**
     * True when the row count differs from the loaded count or any row's views differ from its
     * mData. Null answers compare as empty text. Rows added and then removed by back leave no
     * difference.
     */
    private boolean isChanged() {
        if (mSectors != mRows.size()) {
            return true;
        }
        for (int i=0; i<mRows.size(); i++) {
            Row lp = mRows.get(i);
            int selClass = (mClasses > 0 ? lp.mClassView.getSelectedItemPosition() + 1 : 0);
            if (lp.mOnView.isChecked() != lp.mData.On || 
                selClass != lp.mData.Class ||
                lp.mUploaderView.isChecked() != lp.mData.mMaster ||
                lp.mNumView.getVal() != lp.mData.Num ||
                lp.mZeroView.isChecked() != lp.mData.Zero ||
                lp.mTasksEditView.getVal() != lp.mData.Tasks ||
                lp.mFlagsEditView.getVal() != lp.mData.Flags ||
                lp.mLimitView.getVal() != lp.mData.mLimits[0] ||
                lp.mWarnView.getVal() != lp.mData.Warn ||
                !lp.mSolView.getText().toString().equals(lp.mData.mAnswers == null ? "" : lp.mData.mAnswers))
                return true;
        }
        return false;
    }

    /**
     * Decodes row and column from the box's id. Returns null when the value is acceptable or the
     * row no longer exists, otherwise the error text; no toast is shown.
     */
    public String hndEditCheck(TextView view) {
    	
    	EditBox box = (EditBox)view;
    	int id = view.getId();
        int col = id % ID_BLOCK;
        int row = (id / ID_BLOCK) % ID_BLOCK;
        log(Log.VERBOSE, "Invoked hndEditCheck(%x) row %d/%d", id, row, mRows.size());
        if (row >= mRows.size()) return null;
        Row lp = mRows.get(row);

        int errStr = doCheckValue(lp, col, box, false);
        if (errStr == 0) return null;
        
        return getString(errStr);
    }

    /**
     * A tasks value above 0 prefills limit with 30 per task, and warning with 20 when there are
     * more than 2 tasks or 10 otherwise. The sibling boxes are reached by id offset (LIMIT - TASKS
     * = 3). Example: tasks 2 gives limit 60 and warning 10; tasks 4 gives 120 and 20. The value is
     * then checked with a toast.
     */
    public void hndEditClose(TextView view) {

        EditBox box = (EditBox)view;
        int id = view.getId();
        int col = id % ID_BLOCK;
        int row = (id / ID_BLOCK) % ID_BLOCK;
        log(Log.VERBOSE, "Invoked hndEditClose(%x) row %d/%d", id, row, mRows.size());
        if (row >= mRows.size()) return ;
        Row lp = mRows.get(row);

        if (col == TASKS) {
            int preset = box.getVal(); 
            if (preset > 0) {
                Utility.setText(this, id + LIMIT - TASKS, Integer.toString(30 * preset));
                Utility.setText(this, id + WARN - TASKS, Integer.toString( preset > 2 ? 20 : 10 ));
            }
        }
        doCheckValue(lp, col, box, true);
    }
    
    /**
     * Yes handler of the flags warning. It saves without running doCheckAll again.
     */
    public void hndSubmit() {
        saveData();
        finish("approval by user");
    }
    
    /**
     * Yes handler of the ignore-errors dialog. With mApproved set, doCheckAll skips that question
     * but still stops on errors in rows that are on, on collisions between rows that are both on,
     * and on the flags warning.
     */
    public void hndApprove() {
        mApproved = true;
        if (!doCheckAll()) {
            return;
        }
        saveData();
        finish("approval by user");
    }

    /**
     * Returns true only when saving may proceed at once. Rows with number 0 are skipped if virtual
     * or if their flags also read 0. Errors in a row that is on, or a collision between two rows
     * that are on, show a message box at the first hit. Errors in rows that are off are collected
     * for a yes/no leading to hndApprove. Changed flags ask separately, leading to hndSubmit.
     */
    private boolean doCheckAll() {
        final boolean checkFlags = isTimed();  
        String errStr = "";
        
        boolean flagsChanged = false;
        for (int i=0; i<mRows.size(); i++) {
            Row lp = mRows.get(i);
            int num = lp.mNumView.getVal();
            if (num == 0 && lp.mVirt) {
                continue;
            }
            if (num == 0 && lp.mFlagsEditView.getVal() == 0) {
                continue;
            }

            boolean on = lp.mOnView.isChecked();
            int selClass = lp.mClassView.getSelectedItemPosition();
            String rowErr = "";
            int err = doCheckValue(lp, NUM, lp.mNumView, false);
            if (err > 0) {
                rowErr += printError(lp, err, lp.mNumView);
            } else {
                // A collision means another row has the same number and the same spinner position;
                // both boxes turn red.
                for (int k=0; k<mRows.size(); k++) {
                    Row tp = mRows.get(k);
                    if (k != i && 
                        (num == tp.mNumView.getVal()) && 
                        (selClass == tp.mClassView.getSelectedItemPosition())) {
                        log(Log.VERBOSE, "Found collision %dx%d (%s)", k, i, lp.mNumView.getText().toString());
                        lp.mNumView.setTextColor(Color.RED);
                        tp.mNumView.setTextColor(Color.RED);
                        if (on && tp.mOnView.isChecked()) {
                            Utility.showMsgBox(this, printError(lp, R.string.err_num_collision, lp.mNumView), null);
                            return false;
                        } else {
                            errStr += printError(lp, R.string.err_num_collision, lp.mNumView);
                        }
                    }
                }
            }
            
            // Only rows whose loaded flags are nonzero count as flag changes, so new rows never
            // trigger the warning.
            if (lp.mData.Flags != 0) {
                if (lp.mFlagsEditView.getVal() != lp.mData.Flags) {
                    flagsChanged = true;
                }
            }
            if (checkFlags) {
                err = doCheckValue(lp, FLAGS, lp.mFlagsEditView, false);
                if (err > 0) {
                    rowErr += printError(lp, err, lp.mFlagsEditView);
                }
            }
            err = doCheckValue(lp, TASKS, lp.mTasksEditView, false);
            if (err > 0) {
                rowErr += printError(lp, err, lp.mTasksEditView);
            }
            err = doCheckValue(lp, LIMIT, lp.mLimitView, false);
            if (err > 0) {
                rowErr += printError(lp, err, lp.mLimitView);
            }
            err = doCheckValue(lp, WARN, lp.mWarnView, false);
            if (err > 0) {
                rowErr += printError(lp, err, lp.mWarnView);
            }
            if (on) {
                if (!rowErr.isEmpty()) {
                    Utility.showMsgBox(this, rowErr, null);
                    return false;
                }
            } 
            errStr += rowErr;
        }
        // Collected errors are only asked about before approval; after hndApprove they pass.
        if (!mApproved && !errStr.isEmpty()) {
            Utility.showYesNo(this, getString(R.string.stat_ignore_errors) + "\n\n" + errStr,
                    "hndApprove", null, null);
            return false;
        }
        if (flagsChanged) {
            Utility.showYesNo(this, getString(R.string.stat_flags_warn), "hndSubmit", null);
            return false;
        }
        return true;
    }

    /**
     * Enters edit mode and may request sensor landscape. Rotation is requested when the setup is
     * timed or card on a screen that is not wide, or when the screen is already landscape. The
     * busy notice shows only for a user request made in portrait, the case where rotating actually
     * turns the screen. mEditMode carries across recreation through the "Edit" bundle key.
     */
    private void doStartEdit(boolean isUserAction) {
        mEditMode = true;

        boolean landscape = Utility.isLandscape(this);
        boolean fitsPortrait = !(isTimed() || isCard()) || Utility.isWide(this);
        boolean rotate = !fitsPortrait || landscape;

        if (isUserAction && !landscape && rotate) {
            showBusy(R.string.stat_preparing_warn);
        }
        if (rotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    
    /**
     * Both enable buttons (L and P) turn every toggle on; any other view turns them all off. Only
     * the views change; mData follows at saveData.
     */
    public void actionSwitchAll(View view) {
        boolean newStatus = (view.getId() == R.id.buttonEnableAllL) || 
                (view.getId() == R.id.buttonEnableAllP);
        log(Log.DEBUG, "Switching all stations to %s", newStatus ? "ON" : "OFF");
        for (int i=0; i<mRows.size(); i++) {
            Row lp = mRows.get(i);
            lp.mOnView.setChecked(newStatus);
        }
    }

    public void actionEdit(View view) {
        log(Log.DEBUG, "Switching to editing mode due to user request");
        doStartEdit(true);
        doManageControls();
    }
    
    /**
     * Reloads from Dator, discarding unsaved edits and added rows, and stays in edit mode.
     */
    public void actionRestore(View view) {
        log(Log.DEBUG, "Restoring %d rows due to user request", mRows.size());
        doBuildRows();
        doManageControls();
    }
    
    /**
     * With no changes it finishes without checking; otherwise it checks, saves and finishes.
     * mApproved is cleared so the ignore-errors question is asked again.
     */
    public void actionDone(View view) {
        log(Log.DEBUG, "Pressed Done, E=%s", mEditMode);
        mApproved = false;
        if (!isChanged()) {
            finish("DONE action");
            return;
        }
        if (!doCheckAll()) {
            return;
        }
        saveData();
        finish("DONE action");
    }

    public void actionAdd(View view) {
        log(Log.DEBUG, "Adding row");
        // The index is captured before addRow grows mRows.
        final int idx = mRows.size();
        addRow();
        doManageControls(idx);

        // Focus is posted to the scroll view's queue so it runs after the new row is laid out.
        mScroll.post(new Runnable() {
            
            @Override
            public void run() {
                mRows.get(mRows.size() - 1).mNumView.requestFocus();
            }
        });
    }
    
    /**
     * Binds rows that share a stored number. It acts only for timed setups with at least 2
     * classes, when binding was not declined and Dator flag 1458 is clear. The first time, it asks
     * yes (hndSwitchAll) or no (hndDisableBinding); after a yes, toggles propagate without asking.
     */
    public void actionToggle(View view) {
        final int idx = Integer.parseInt(view.getTag().toString());
        log(Log.DEBUG, "Toggling row #%d", idx);
        
        if (!isTimed() || mClasses < 2 || 
                (mBoundQueried && !mBoundStatus) ||
                Dator.getFlag(1458)) {
            return;
        }
        mCurrent = mRows.get(idx);
        if (mBoundQueried) {
            hndSwitchAll();
            return;
        }
        for (int i=0; i< mRows.size(); i++) {
            Row lp = mRows.get(i);
            // Compares stored mData.Num, not the edited number boxes.
            if (i != idx && lp.mData.Num == mCurrent.mData.Num) {
                Utility.showYesNo(this, getString(R.string.sect_reset_all_title),
                        getString(R.string.sect_reset_all),
                        "hndSwitchAll", "hndDisableBinding", null);
                return;
            }
        }
    }   
    
    public void hndDisableBinding() {
        mBoundQueried = true;
        mBoundStatus = false;
    }
    
    /**
     * Copies mCurrent's toggle state to every other row with the same stored number, updating both
     * view and mData.
     */
    public void hndSwitchAll() {
        mBoundStatus = true;
        mBoundQueried = true;
        final int num = mCurrent.mData.Num;
        final boolean on = mCurrent.mOnView.isChecked();
        for (Row lp : mRows) {
            if (lp != mCurrent 
                    && lp.mData.Num == num
                    && (lp.mOnView.isChecked() != on)) {
                lp.mOnView.setChecked(on);
                lp.mData.On = on;
            }
        }
    }

    /**
     * While added rows exist, each press removes only the last one. Otherwise it returns true only
     * when nothing changed; with changes, it shows a toast naming the Done button's text and
     * returns false.
     */
    @Override  
    protected boolean handleBack(String sRef) {
        log(Log.DEBUG, "%s button pressed", sRef);

        if (mRows.size() > mSectors) {
           removeLastRow();
           doManageControls();
           mAdded = false;
           return false;
       }

        if (!isChanged()) {
            return true;
        }
        Utility.showToast(this, R.string.warn_save_settings,
                Utility.getText(this, R.id.buttonDone), 0);
        
        return false;
    }
}
