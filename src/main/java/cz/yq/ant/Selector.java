/*
 * Lists the race's sectors as rows and returns the one the user picks. onCreate reads the
 * competitor and class from the intent. doBuildSectors then filters and copies sectors from Dator
 * into mlSectors, and doBuildRows inflates one Row per entry. Each row's button carries its list
 * index as a tag, which actionForward maps back to the sector's Idx before returning RESULT_OK.
 * Until a row is picked the result stays RESULT_CANCELED, and logout returns result 3.
 */
package cz.yq.ant;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Selector extends AntActivity {

    private final static String NAME = Selector.class.getSimpleName();
    private final static int LOGOUT_TIMEOUT_FIX = 8000;
    private final static int LOGOUT_TIMEOUT_EXT = 500;

    private ViewGroup mVerticalLayout;
    private ArrayList<Row> mlRows;

    private ArrayList<SectorData> mlSectors;
    private String mRaceName;
    private String mCompetitor;
    private String mCompChip;
    private String mCompNum;
    private int mCompIdx;
    private int mAction;
    private int mClasses;
    private int mClassIdx;
    private String mClassID;
    private int mSectIdx;
    private boolean mMultiClass;
    private int mTaskOffset;
    private int mSectors;
    private char[] maAnswers;

    private static int smCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When startCreation refuses, the rest of setup is skipped and none of the fields below
        // are set.
        if (!startCreation(NAME, ++smCounter)) {
            return;
        }

        setCurLocale();

        setResources(R.layout.activity_selector, R.menu.menu_null);
        setLogoToolbar();

        mAction = getParamInt("Action", 0);
        mCompetitor = mIntentParams.getString("CompName");
        mCompChip = mIntentParams.getString("CompChip");
        mCompNum = mIntentParams.getString("CompNum");
        mCompIdx = mIntentParams.getInt("CompIdx");
        mClasses = Dator.getInt(214);
        // A class index of -1 means no class filter: sectors of every class are listed and
        // mClassID stays unset.
        mClassIdx = mIntentParams.getInt("ClassIdx");
        if (mClassIdx != -1) {
            mClassID = Dator.getStr(223, mClassIdx);
        }
        maAnswers = new char[Dator.MAX_TASKS + 1];

        mlRows = new ArrayList<Row>();
        log(3, "Creating Activity for '%s' as %s", mCompetitor, this);

        mRaceName = Dator.getStr(1430);
        mVerticalLayout = (ViewGroup) findViewById(R.id.layoutSelector);

        // Sectors must be built before rows, since doBuildRows walks mlSectors up to mSectors.
        doBuildSectors();
        doBuildRows();
        setRes(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        doManageControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        log(3, "Removing callbacks for Logout");
        super.onDestroy();
    }

    /**
     * Fills mlSectors with copies of the sectors that have On set, a nonzero Num and, unless
     * mClassIdx is -1, a matching class, and counts them in mSectors. Along the way it sets
     * mMultiClass when more than one class passes and lowers mTaskOffset to one below the smallest
     * Num seen.
     */
    private void doBuildSectors() {
        int c;

        // Action 7 shifts mDelta and switches the app mode, so every Dator key built from mDelta
        // moves as well: the sector count is then read from 1814 - 1400 = 414.
        if (mAction == 7) {
            mDelta = -1400;
            mAppMode = 4;
        }
        log(3, "Building sectors for class %d", mClassIdx);
        mSectors = 0;
        int sector_count = Dator.getInt(mDelta + 1814);
        Utility.getRaceDate(Dator.getStr(1415), true);
        int last_class = -1;
        mMultiClass = false;
        mTaskOffset = Dator.MAX_TASKS;

        mlSectors = new ArrayList<SectorData>();
        // Holds each class's position in mlSectors, or -1 until that class's first sector is
        // added. It is sized mClasses + 1 so that class numbers 0 through mClasses fit.
        int[] sector_idx = new int[mClasses + 1];
        for (c = 0; c <= mClasses; c++) {
            sector_idx[c] = -1;
        }

        for (int i = 0; i < sector_count; i++) {
            SectorData sd = Dator.getSector(mAppMode, i);
            if ((sd == null) || (!sd.On) || (sd.Num == 0)) continue;
            if ((mClassIdx > -1) && (mClassIdx != sd.Class)) continue;
            if (last_class == -1) {
                last_class = sd.Class;
            } else if (last_class != sd.Class) {
                mMultiClass = true;
            }
            // Only in action 7 does a repeated class fold into its first entry, with tasks summed
            // and mParts counted. For example, parts with 10 and 12 tasks give one row with 22
            // tasks and 2 parts.
            if ((mAction == 7) && (sector_idx[sd.Class] != -1)) {
                // Merge further parts of the same class into one entry
                SectorData sum = mlSectors.get(sector_idx[sd.Class]);
                sum.Tasks += sd.Tasks;
                sum.mParts++;
            }
            else {
                // The first sector of a class is copied before it is stored, so the later summing
                // of Tasks and mParts happens on the copy kept in mlSectors.
                sd = new SectorData(sd);
                String sc = Dator.getClass(sd.Class).mName;
                log(3, "Loaded sector #%d, station/course #%d: '%s'/%d", mSectors, i, sc, sd.Num);
                // Keeps mTaskOffset at the smallest Num minus one; with Nums 3 and 5 it ends at 2.
                if (mTaskOffset >= sd.Num) {
                    mTaskOffset = sd.Num - 1;
                }
                sd.mParts = 1;
                sector_idx[sd.Class] = mSectors++;
                mlSectors.add(sd);
            }
            // Loads the result index only while SeenNames is unset. In the merge branch, sd is
            // still the uncopied sector from Dator, not the stored entry.
            if (sd.SeenNames == null) {
                Utility.loadResultIndex(mStorage, sd, mAppMode);
            }
        }
    }

    /**
     * Creates one Row per entry of mlSectors, fills its labels and info text, and adds it to both
     * mVerticalLayout and mlRows. On wide screens it then gives every class label the same width.
     */
    private void doBuildRows() {
        DisplayMetrics metrics = new DisplayMetrics();
        Resources res = getResources();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float m = res.getDimension(R.dimen.activity_horizontal_margin);
        float w1 = res.getDimension(R.dimen.selector_detail_width);
        float w2 = res.getDimension(R.dimen.action_icon_size);
        // Space left for the class and number labels is the screen width minus both margins, two
        // detail columns, the action icon and a tenth of the density. For example, 1080 px wide
        // with m=16, w1=120 and w2=48 at 480 dpi gives 1080 - 320 - 48 = 712.
        int width = metrics.widthPixels - (int) (2 * m + 2 * w1 + w2) - metrics.densityDpi / 10;

        log(2, "Window parameters: m=%f, w1=%f, w2=%f, width=%d", m, w1, w2, width);
        log(3, "Building rows for class %d", mClassIdx);

        Utility.getRaceDate(Dator.getStr(1415), true);
        mVerticalLayout.removeAllViews();
        boolean large = Utility.isWide(this);
        int c, maxc, maxn, r;

        maxc = maxn = 0;
        int totals = Dator.getInt(1453);
        for (int i = 0; i < mSectors; i++) {
            SectorData sd = mlSectors.get(i);
            Row row = new Row();
            row.mSector = sd;
            int times = Dator.getClass(sd.Class).mTimes;
            row.mGroup = LayoutInflater.from(this).inflate(R.layout.row_selector, mVerticalLayout, false);
            row.mLayout = (LinearLayout) row.mGroup.findViewById(R.id.layoutRow);
            row.mClassView = (TextView) row.mGroup.findViewById(R.id.textClass);
            row.mNumView = (TextView) row.mGroup.findViewById(R.id.textNum);
            row.mInfo1View = (TextView) row.mGroup.findViewById(R.id.textInfo1);
            row.mInfo2View = (TextView) row.mGroup.findViewById(R.id.textInfo2);
            row.mBut = (ImageButton) row.mGroup.findViewById(R.id.buttonGo);
            row.mButLay = row.mGroup.findViewById(R.id.layoutGo);
            // The list index is stored on both the row and its button so that actionForward can
            // find the Row again.
            row.mGroup.setTag(i);
            row.mBut.setTag(i);
            row.mLayout.setOrientation(LinearLayout.HORIZONTAL);

            String sc = Dator.getClass(sd.Class).mName;
            // On narrow timed screens, an empty class name hides the class label and a non-empty
            // one stacks the labels vertically. In every other case an empty name is replaced by
            // the station or course word.
            if (isTimed() && !large) {
                if (sc.isEmpty()) {
                    row.mClassView.setVisibility(View.GONE);
                } else {
                    row.mLayout.setOrientation(LinearLayout.VERTICAL);
                }
            } else {
                if (sc.isEmpty()) {
                    sc = getString(isTimed() ? R.string.station : R.string.course);
                }
            }
            row.mClassView.setText(sc + "  ");
            c = Utility.getTextViewWidth(this, row.mClassView);
            if (c > maxc) {
                maxc = c;
            }
            row.mNumView.setText((mAction == 7) ? "" : String.format("%d", sd.Num));
            c = Utility.getTextViewWidth(this, row.mNumView);
            if (c > maxn) {
                maxn = c;
            }
            if (mAction == 7) {
                String info = getString(R.string.tasks) + ": " + sd.Tasks +
                        "\n" + getString(R.string.parts) + ": " + sd.mParts;
                row.mInfo1View.setText(info);
                row.mInfo1View.setVisibility(View.VISIBLE);
            } else {
                String info = getString(R.string.tasks) + ": " + sd.Tasks +
                        "\n" + getString(R.string.flags) + ": " + sd.Flags +
                        "\n" + getString(R.string.zero) + ": " + getString(sd.Zero ? R.string.yes : R.string.no);
                row.mInfo1View.setText(info);
                row.mInfo1View.setVisibility(View.VISIBLE);
            }

            // The timer count uses the class's own mTimes if it is positive, otherwise the global
            // total if that exceeds 1, and otherwise 1. So times 0 with totals 3 shows 3, and with
            // totals 0 shows 1.
            if (isTimed()) {
                String info = getString(R.string.limit) + ": " + sd.mLimits[0] + "\n" +
                        getString(R.string.warn) + ": " + sd.Warn +
                        "\n" + getString(R.string.timers) + ": " + (times > 0 ? times : (totals > 1 ? totals : 1));
                row.mInfo2View.setText(info);
                row.mInfo2View.setVisibility(View.VISIBLE);
            } else {
                row.mInfo2View.setVisibility(View.GONE);
            }
            mVerticalLayout.addView(row.mGroup);
            mlRows.add(row);

            // Green marks a sector whose line for this competitor is not found under the mDelta +
            // 1841 key; transparent means the line is there.
            boolean sent = Dator.containsLine(mDelta + 1841, sd.Idx, mCompetitor);
            row.mButLay.setBackgroundColor(sent ? Color.TRANSPARENT : Color.GREEN);
        }
        if (large) {
            log(3, "Maximum width: class=%d, num=%d, window=%d", maxc, maxn, width);
            // When the class and number widths together exceed the available width, the class
            // width is cut to what is left after the number. For example, maxc 500, maxn 300 and
            // width 712 give 412.
            if ((maxc + maxn) > width) {
                maxc = width - maxn;
            }
            for (r = 0; r < mlRows.size(); r++) {
                mlRows.get(r).mClassView.setWidth(maxc);
            }
        }
    }

    /**
     * Redraws the competitor header for portrait or landscape and picks the hint and language
     * buttons by timed mode. It also re-enables every row and refreshes its sent colour, undoing
     * the disabling done in actionForward.
     */
    private void doManageControls() {
        Utility.setVisibility(this, R.id.layoutTitle, View.GONE);
        if (!mCompetitor.isEmpty()) {
            Utility.setVisibility(this, R.id.layoutCompetitor, View.VISIBLE);
            Utility.setText(this, R.id.textCompHead, getString(R.string.competitor) + ": ");
            if (Utility.isLandscape(this)) {
                Utility.setText(this, R.id.textCompetitorP, "");
                Utility.setText(this, R.id.textCompetitorL, mCompetitor);
                Utility.setVisibility(this, R.id.textCompetitorP, View.GONE);
            } else {
                Utility.setText(this, R.id.textCompetitorP, mCompetitor);
                Utility.setVisibility(this, R.id.textCompetitorP, View.VISIBLE);
            }
        } else {
            Utility.setVisibility(this, R.id.layoutCompetitor, View.GONE);
        }
        Utility.setVisibility(this, R.id.layoutHeader, View.VISIBLE);
        if (isTimed()) {
            Utility.setText(this, R.id.textHint2, getString(R.string.selector_hint_station));
            doManageLanButtons(false, mActLan);
        } else {
            Utility.setText(this, R.id.textHint2, getString(R.string.selector_hint_course));
            doManageLanButtons(true, mActLan);
        }

        mVerticalLayout.setVisibility(View.VISIBLE);
        for (int r=0; r < mlRows.size(); r++) {
            Row row = mlRows.get(r);
            row.mBut.setEnabled(true);
            row.mGroup.setEnabled(true);
            boolean sent = Dator.containsLine(mDelta + 1841, row.mSector.Idx, mCompetitor);
            row.mButLay.setBackgroundColor(sent ? Color.TRANSPARENT : Color.GREEN);
        }
    }

    private void returnSelSect() {
        Bundle appData = new Bundle();
        appData.putInt("SectIdx", mSectIdx);
        // The chosen sector's Idx is returned through this activity's own intent extras before it
        // finishes.
        getIntent().putExtras(appData);
        setRes(RESULT_OK);
        finish("sector selected");
    }

    /**
     * Maps the pressed button's tag back to its Row and returns that sector's Idx rather than the
     * row position. The row is disabled first so that a second press cannot start another return.
     */
    public void actionForward(View v) {
        Integer r = (Integer) v.getTag();
        log(3, "Button for station #%d pressed", r);
        Row row = mlRows.get(r);
        mSectIdx = row.mSector.Idx;
        if (mClassIdx == -1) {
            mClassIdx = row.mSector.Class;
        }
        log(3, "Removing callbacks for Logout");
        row.mBut.setEnabled(false);
        row.mGroup.setEnabled(false);

        returnSelSect();
    }

    public void actionLan(View v) {
        // The English button switches to "en"; any other view switches to the event language
        // mEveLan.
        setCurLan(v.getId() == R.id.buttonLanEng ? "en" : mEveLan);
    }

    public void actionLogout(View v) {
        setRes(3);
        finish("LOGOUT button pressed");
    }

    class Row {
        LinearLayout mLayout;
        View mGroup;
        TextView mClassView;
        TextView mNumView;
        TextView mInfo1View;
        TextView mInfo2View;
        ImageButton mBut;
        View mButLay;
        SectorData mSector;
    }

    public void hndReset() {
    }

}
