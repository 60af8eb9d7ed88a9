/*
 * A scrollable help dialog shows the localized text for one Topic, sized to 90% of the parent's
 * visible frame, with a two-step text zoom. Topics map to resource names through getTopicName with
 * a "help_" or "action_" prefix, and getHelpID maps such a name back to a topic ordinal. The
 * constructor fixes the text sizes, onCreate builds the view and uses mSize to choose which zoom
 * button to show, and onStart/onStop track whether the dialog is on screen. The owner saves and
 * restores that flag and the size through doSaveState and doRestoreState, and restoring re-shows
 * the dialog only if it was active.
 */
package cz.yq.ant;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class HelpDialog extends Dialog {
    private static final String NAME = "HelpDialog";

    public enum Topic {ABOUT, INTRO, PERM, PREF, RACE, SECTORS, STARTLIST, MAPS, LINKER, COMPETITOR,
                       MARSHAL, RECORDER, UPDATER, CHIP_WRITERES, ECARD, CHIP_READOUT, CHIP_CLEAR, CHIP_RACE,
                       RESULTS, FEED, SERVER, LOGS, ACK}

    /**
     * Shared by all instances and incremented once per construction, so each dialog gets its own
     * number for log lines; it is never reset.
     */
    private static int smCounter;
    /**
     * Scales the minimum text size to the maximum and also scales the scroll offset when zooming
     * in.
     */
    private final float ZOOM = 1.5f;

    private final Activity mParent;
    private final Topic mTopic;
    private final String mLan;
    private int mInstance;

    private TextView mContent;
    private ImageButton mCancel, mZoomI, mZoomO;
    private String mText;

    /**
     * mSize only ever holds mMinSize or mMaxSize, unless doRestoreState loads another value from
     * the bundle.
     */
    private int mSize, mMinSize, mMaxSize;
    private boolean mActive;

    public HelpDialog(Activity parent, Topic id, String lan) {
        super(parent);
        mInstance = ++smCounter;
        mParent = parent;
        mTopic = id;
        mLan = lan;
        doInitialize();
    }

    /**
     * The level is checked before formatting, so disabled levels do no string work.
     */
    private static void log(int level, int idx, String format, Object... vars) {
        if (Logs.isLevelOn(level)) Logs.println(level, "YQ-ANT", String.format("%s[%d]: %s", NAME, idx, format), vars);
    }
    private void log(int level, String format, Object... vars) {
        log(level, mInstance, format, vars);
    }

    // initialize data structures
    private void doInitialize() {
        log(2, "Calling constructor");
        mText = null;
        mActive = false;
        // determine default text sizes
        Resources res = mParent.getResources();
        mMinSize = res.getDimensionPixelSize(R.dimen.line_text_size);
        // The cast truncates, so a 25px line_text_size gives a maximum of 37px, and 30px gives
        // 45px.
        mMaxSize = (int)(mMinSize*ZOOM);
        mSize = mMinSize;
        log(2, "Text sizes: min=%d, max=%d", mMinSize, mMaxSize);
    }

// *********************************************************************************************************************

    //text of a given help
    public static String getHelp(Activity parent, HelpDialog.Topic id, String lan) {
        String name = HelpDialog.getHelpName(id);
        // ABOUT and ACK have no mapped name, so they yield an empty string without a resource
        // lookup; any other topic gets a leading space before the resolved text.
        return name.isEmpty() ? "" : " "+Utility.resolveString(parent, name, null, lan);
    }

    private static String getTopicName(Topic id, String prefix) {
        switch (id) {
            case INTRO: return prefix+"help";
            case PREF:  return prefix+"preferences";
            case PERM:  return prefix+"permissions";
            case ECARD: return prefix+"ecard";
            case LINKER: return prefix+"linker";
            case SECTORS: return prefix+"sectors";
            case MAPS: return prefix+"maps";
            case STARTLIST: return prefix+"startlist";
            case COMPETITOR: return prefix+"competitor";
            case MARSHAL: return prefix+"marshal";
            case RACE: return prefix+"race";
            case RECORDER: return prefix+"recorder";
            case UPDATER: return prefix+"updater";
            case RESULTS: return prefix+"results";
            case FEED: return prefix+"feed";
            case SERVER: return prefix+"server";
            case LOGS: return prefix+"logs";
            case CHIP_READOUT: return prefix+"chip_readout";
            case CHIP_CLEAR: return prefix+"chip_clear";
            case CHIP_RACE: return prefix+"chip_race";
            case CHIP_WRITERES: return prefix+"chip_writeres";
        }
        // Reached by ABOUT and ACK, which no case above covers.
        return "";
    }

    public static String getHelpName(Topic id) {
        return getTopicName(id, "help_");
    }

    public static String getHeadName(Topic id) {
        return getTopicName(id, "action_");
    }

    /**
     * Only the suffix after the prefix matters, so "help_maps" and "action_maps" both give MAPS; a
     * name matching nothing returns -1, and ABOUT and ACK are never returned.
     */
    public static int getHelpID(String name) {
        if (name.endsWith("_help")) return Topic.INTRO.ordinal();
        if (name.endsWith("_preferences")) return Topic.PREF.ordinal();
        if (name.endsWith("_permissions")) return Topic.PERM.ordinal();
        if (name.endsWith("_linker")) return Topic.LINKER.ordinal();
        if (name.endsWith("_sectors")) return Topic.SECTORS.ordinal();
        if (name.endsWith("_maps")) return Topic.MAPS.ordinal();
        if (name.endsWith("_startlist")) return Topic.STARTLIST.ordinal();
        if (name.endsWith("_competitor")) return Topic.COMPETITOR.ordinal();
        if (name.endsWith("_marshal")) return Topic.MARSHAL.ordinal();
        // This must stay above the "_race" test, because "help_chip_race" also ends with "_race"
        // and would otherwise be reported as RACE.
        if (name.endsWith("_chip_race")) return Topic.CHIP_RACE.ordinal();
        if (name.endsWith("_race")) return Topic.RACE.ordinal();
        if (name.endsWith("_recorder")) return Topic.RECORDER.ordinal();
        if (name.endsWith("_ecard")) return Topic.ECARD.ordinal();
        if (name.endsWith("_results")) return Topic.RESULTS.ordinal();
        if (name.endsWith("_feed")) return Topic.FEED.ordinal();
        if (name.endsWith("_server")) return Topic.SERVER.ordinal();
        if (name.endsWith("_logs")) return Topic.LOGS.ordinal();
        if (name.endsWith("_chip_readout")) return Topic.CHIP_READOUT.ordinal();
        if (name.endsWith("_chip_clear")) return Topic.CHIP_CLEAR.ordinal();
        if (name.endsWith("_chip_writeres")) return Topic.CHIP_WRITERES.ordinal();
        return -1;
    }

// *********************************************************************************************************************

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        log(2, "Creating");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog_main);

        // The three trailing newlines leave blank space at the bottom so the last lines can scroll
        // clear of the dialog edge.
        mText = getHelp(mParent, mTopic, mLan)+"\n"+"\n"+"\n"; //extra empty lines at the bottom

        //force dialog size
        Rect displayRectangle = new Rect();
        // The parent's decor view reports the visible frame, which excludes system bars, so the
        // dialog is sized against the space actually shown.
        Window window = mParent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        final float PERC = 0.9f;
        // A 1080x1920 visible frame gives a 972x1728 dialog, with the products truncated to whole
        // pixels.
        getWindow().setLayout((int)(PERC*displayRectangle.width()), (int)(PERC*displayRectangle.height()));
        //can be dismissed with BACK key
        setCancelable(true);

        //fill in the content
        mContent = findViewById(R.id.textLister);
        mContent.setText(mText);
        // The unit is pixels because the sizes came from getDimensionPixelSize; a scaled unit
        // would enlarge them a second time.
        mContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSize);
        // Without a movement method the TextView would not scroll text longer than its height.
        mContent.setMovementMethod(new ScrollingMovementMethod());

        //cancel button
        mCancel = findViewById(R.id.buttonCancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();  //always return to the parent
            }
        });
        //no save button - keep it open

        //zoom button
        mZoomI = findViewById(R.id.buttonZoomI);
        // mSize is still at its minimum on a fresh dialog, but it can be the maximum if
        // doRestoreState ran before the first show, so the buttons follow whichever size is in
        // effect.
        mZoomO = findViewById(R.id.buttonZoomO);

        //view size button
        if (mSize==mMinSize) {
            //at minimum - use zoom in
            mZoomI.setVisibility(View.VISIBLE);
            mZoomO.setVisibility(View.GONE);
        } else {
            //with bigger text - offer smaller
            mZoomI.setVisibility(View.GONE);
            mZoomO.setVisibility(View.VISIBLE);
        }

        mZoomI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxSize);
                //get to the right position
                int y = (int)(mContent.getScrollY() * ZOOM);
                Utility.postScroll(mContent, y);
                //rebuild the buttons
                mZoomI.setVisibility(View.GONE);
                mZoomO.setVisibility(View.VISIBLE);
                mSize = mMaxSize;
            }
        });

        mZoomO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooming out does not scale the offset back; the view returns to the top instead.
                mContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinSize);
                //back to top
                Utility.postScroll(mContent, 0);
                //rebuild the buttons
                mZoomO.setVisibility(View.GONE);
                mZoomI.setVisibility(View.VISIBLE);
                mSize = mMinSize;
            }
        });
    } // onCreate

    // *********************************************************************************************************************
    @Override
    protected void onStart() {
        super.onStart();
        // mActive is true only between onStart and onStop, which is what doSaveState records.
        mActive = true;
        log(2, "Starting");
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActive = false;
        log(2, "Stopping");
    }

    // *********************************************************************************************************************
    // save state
    public void doSaveState(Bundle outState) {
        log(2, "Saving instance: act=%s, size=%d", mActive, mSize);
        // The keys must match those read in doRestoreState.
        outState.putBoolean("HelpState", mActive);
        outState.putInt("HelpSize", mSize);
    }

    // restore state
    public void doRestoreState(Bundle inState) {
        // The bundle is expected to come from doSaveState; a missing key reads as false or 0.
        mActive = inState.getBoolean("HelpState");
        mSize = inState.getInt("HelpSize");
        log(2, "Restoring instance: act=%s, size=%d", mActive, mSize);
        // When the dialog is first shown, onCreate runs and picks up the restored mSize for the
        // text and the zoom buttons.
        if (mActive) {
            //show the dialog again
            show();
        }
    }


    // *********************************************************************************************************************
}
