/*
 * Shows the help topics as a scrolling list of collapsible rows, one per HelpDialog.Topic, each
 * built from a string resource. onCreate picks which topic to open, sets the text sizes and calls
 * buildRows, which splits each body into sections at ► markers and lines at • markers and inflates
 * one line layout per line. doShowTopics then applies the current sizes, opens the focus topic
 * once and shows or hides each body by its checkbox; zooming, taps, long presses, state restore
 * and onResume all rerun it. An action reference in a line becomes a link that starts a nested
 * Tutorial, and a cancelled child cancels its parent too.
 */
package cz.yq.ant;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tutorial extends AntActivity {
    private static final String NAME = Tutorial.class.getSimpleName();
    /**
     * Static, so it keeps counting across instances; each onCreate increments it before passing it
     * to startCreation.
     */
    private static int smCounter = 0;

    private boolean mZoomed;
    private ViewGroup mVerticalLayout;
    private TopicView mScroll;
    private ImageButton mZoom;
    private ArrayList<Row> mRows;

    /**
     * Ordinal of the topic to open and scroll to on the next doShowTopics; set back to -1 once
     * used, so later redraws don't reopen it.
     */
    private int mFocusID;

    /**
     * Section splitter: ► with any spaces or newlines around it. The • splitter below also eats
     * tabs, and the link pattern captures the action_ resource name.
     */
    private static final Pattern mH1Regexp =
            Pattern.compile("[ \n]*\u25ba *");
    private static final Pattern mH2Regexp =
            Pattern.compile("[ \n\t]*\u2022 *");
    private static final Pattern mLinkRegexp =
            Pattern.compile("@string/(action_[a-z]*)");
    /**
     * Factor from minimum to maximum text size; a 20 px line size zooms to 30 px.
     */
    private static final float ZOOM = 1.5f;

    /**
     * Pixel text sizes; B is for body lines and H for headings, and mBSize and mHSize hold the
     * sizes in use.
     */
    public int mMaxBSize;
    public int mMaxHSize;
    public int mMinBSize;
    public int mMinHSize;
    public int mBSize;
    public int mHSize;

    /**
     * Views and data of one topic row: mID is the topic ordinal, mTopic the body string name,
     * which may be empty.
     */
    class Row {
        View mGroup;
        int mID;
        CheckBox mOpen;
        TextView mHead;
        LinearLayout mBody;
        String mTopic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When startCreation returns false, none of the setup below runs.
        if (!startCreation(NAME, ++smCounter)) return;

        setAppLocale();
        setResources(R.layout.activity_tutorial, R.menu.menu_full);
        setTitle(R.string.menu_help);
        setAuthorization(getParamFlag("Authorized", false));

        mVerticalLayout = (ViewGroup)findViewById(R.id.layoutTopics);
        mScroll = (TopicView)findViewById(R.id.scrollView);
        mRows = new ArrayList<>();

        // Main and Competitor get fixed topics; any other caller passes the topic ordinal in the
        // Topic extra, where -1 matches no row and so opens nothing.
        switch (mCaller.getClassName()) {
        case "cz.yq.ant.Competitor":
            mFocusID = HelpDialog.Topic.COMPETITOR.ordinal();
            break;
        case "cz.yq.ant.Main":
            mFocusID = HelpDialog.Topic.INTRO.ordinal();
            break;
        default:
            mFocusID = getParamInt("Topic", -1);
            break;
        }

        Resources res = getResources();
        mMinBSize = res.getDimensionPixelSize(R.dimen.line_text_size);
        // The cast truncates, so a 15 px size zooms to 22 px, not 22.5.
        mMaxBSize = (int)(mMinBSize * ZOOM);
        mBSize = mMinBSize;
        mMinHSize = res.getDimensionPixelSize(R.dimen.heading_text_size);
        mMaxHSize = (int)(mMinHSize * ZOOM);
        mHSize = mMinHSize;

        buildRows();

        mZoomed = false;
        mZoom = (ImageButton)findViewById(R.id.buttonZoom);
        mZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipZoom();
            }
        });

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRes(RESULT_CANCELED);
                finish("CANCEL action");
            }
        });

        // OK is the default result, and only the Cancel button replaces it with RESULT_CANCELED.
        setRes(RESULT_OK);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The tutorial menu entry is disabled, since this screen is the tutorial.
        menu.findItem(R.id.action_tutorial).setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Relies on every body child being a LinearLayout whose children are all TextViews, as the
     * inflated line layouts provide; anything else would fail the casts.
     */
    private void doShowTopics() {
        mHSize = (mZoomed ? mMaxHSize : mMinHSize);
        mBSize = (mZoomed ? mMaxBSize : mMinBSize);

        for (int r = 0; r < mRows.size(); r++) {
            Row row = mRows.get(r);
            if (row.mID == mFocusID) {
                row.mOpen.setChecked(true);
                mScroll.selectTopic(r);
                // Cleared so that zooming or resuming later does not select and scroll to this
                // topic again.
                mFocusID = -1;
            }
            row.mHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHSize);
            int cm = row.mBody.getChildCount();
            for (int i = 0; i < cm; i++) {
                LinearLayout comRow = (LinearLayout)row.mBody.getChildAt(i);
                int le = comRow.getChildCount();
                for (int j = 0; j < le; j++) {
                    TextView lineText = (TextView)comRow.getChildAt(j);
                    lineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBSize);
                }
            }
            // The first row's body is never shown, whatever its checkbox says.
            if ((r == 0) || !row.mOpen.isChecked()) row.mBody.setVisibility(View.GONE);
            else row.mBody.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scroll state is saved before the resize and restored after it, so the view stays on the same
     * place despite the new text heights.
     */
    private void flipZoom() {
        Bundle saver = new Bundle();
        mScroll.doSaveState(saver);
        mZoomed = !mZoomed;
        doShowTopics();
        if (mZoomed) {
            mZoom.setImageResource(R.drawable.ic_zoom_out_black_24dp);
            mZoom.setContentDescription("Reduce");
        }
        else {
            mZoom.setImageResource(R.drawable.ic_zoom_in_black_24dp);
            mZoom.setContentDescription("Enlarge");
        }
        mScroll.doRestoreState(saver);
    }

    /**
     * A HelpDialog head name, when present, is resolved as a string; otherwise only ACK and ABOUT
     * build a heading from several strings, and other topics get an empty one.
     */
    private String getHead(HelpDialog.Topic topic) {
        String inf = HelpDialog.getHeadName(topic);
        if (!inf.isEmpty()) return resolveString(inf);
        switch (topic) {
        case ACK:
            return getString(R.string.ack_title) + getString(R.string.ack_list);
        case ABOUT:
            String trn = getString(R.string.translation);
            // The newline is added only when there is a translation credit, so an empty one leaves
            // no trailing blank line.
            if (!trn.isEmpty()) trn = "\n" + trn;
            return getString(R.string.fullname) + "\n" +
                    getString(R.string.copyright) + "\n" +
                    getString(R.string.descr) + trn;
        }
        return "";
    }

    private void doAssignControls(Row row) {
        // attachToRoot is false, so the row takes layout params from the list but is added later
        // in buildRows.
        row.mGroup = LayoutInflater.from(this)
                .inflate(R.layout.row_tutorial, mVerticalLayout, false);
        row.mOpen = (CheckBox)row.mGroup.findViewById(R.id.checkBox);
        row.mBody = (LinearLayout)row.mGroup.findViewById(R.id.layoutBody);
        row.mHead = (TextView)row.mGroup.findViewById(R.id.textHead);
    }

    private void addTextRow(Row row, int ih, int il, String line) {
        log(Log.DEBUG, "Adding row for string/%s(%d.%d)", row.mTopic, ih, il);
        LinearLayout field = (LinearLayout)LayoutInflater.from(this)
                .inflate((il == 1 ? R.layout.row_tutorial1 : R.layout.row_tutorial2),
                row.mBody, false);
        TextView text = (TextView)field.getChildAt(il == 1 ? 1 : 2);
        Matcher m = mLinkRegexp.matcher(line);
        if (!m.find()) text.setText(line);
        else {
            // The first action reference becomes an underlined link to its help topic
            int linkStart = m.start();
            String actName = m.group(1), actText;
            // -1 means the action name is unknown; the line then shows a placeholder and gets no
            // click handler.
            int actID = HelpDialog.getHelpID(actName);
            if (actID == -1) {
                log(Log.ERROR, "Invalid reference to %s in string/%s(%d.%d)", actName, row.mTopic, ih, il);
                actText = "<@string/" + actName + ">";
            } else {
                actText = Utility.resolveString(this, actName, row.mTopic, null);
                log(Log.VERBOSE, "Setting tag %d for %s in %s", actID, actName, row.mTopic);
                text.setTag(actID);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tutorial.start(Tutorial.this, (Integer)v.getTag());
                    }
                });
            }
            // quoteReplacement keeps any $ or backslash in the resolved text literal.
            line = m.replaceFirst(Matcher.quoteReplacement(actText));
            SpannableString sLine = new SpannableString(line);
            // The replacement starts where the match did, so the underline covers exactly actText;
            // in "See @string/action_x" with text "Save" it spans 4 to 8.
            sLine.setSpan(new UnderlineSpan(), linkStart, linkStart + actText.length(), 0);
            text.setText(sLine);
            // Only the first reference in a line is linked; a further match is just logged.
            if (m.find()) {
                log(Log.ERROR, "Too many action_* references in string/%s(%d.%d)", row.mTopic, ih, il);
            }
        }
        row.mBody.addView(field);
        row.mOpen.setContentDescription("open/close " + row.mTopic);
    }

    private void buildRows() {
        log(Log.VERBOSE, "Building rows");
        int rh = 0;

        for (HelpDialog.Topic topic : HelpDialog.Topic.values()) {
            // PERM is skipped below API 23, so row indexes and ordinals differ on older devices.
            if ((topic == HelpDialog.Topic.PERM) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) continue;

            Row row = new Row();
            row.mID = topic.ordinal();
            doAssignControls(row);
            row.mOpen.setTag(-1);
            // Head tags are list indexes counted by rh, not topic ordinals, so they stay correct
            // when PERM is skipped; the checkbox tag -1 makes actionClick only redraw.
            row.mHead.setTag(rh);
            row.mOpen.setOnLongClickListener(mLongClickListener);
            row.mHead.setText(getHead(topic));
            row.mTopic = HelpDialog.getHelpName(topic);
            if (!row.mTopic.isEmpty()) {
                String body = Utility.getStringByName(this, row.mTopic, null);
                if (body == null) {
                    log(Log.ERROR, "Cannot find string/%s for parent string/%s", row.mTopic, null);
                    // A missing body string is shown as a placeholder naming the resource.
                    body = "<@string/" + row.mTopic + ">";
                }
                // A leading marker yields an empty first piece, which is skipped, so ih counts
                // only real sections; for "►A•b►C" section 1 adds lines A and b, section 2 adds C.
                String[] secs = mH1Regexp.split(body);
                int ih = 0;
                for (int i = 0; i < secs.length; i++) {
                    if (secs[i].isEmpty()) continue;
                    ih++;
                    secs[i] = Utility.resolveText(this, secs[i], row.mTopic, null, false);
                    String[] lines = mH2Regexp.split(secs[i]);
                    addTextRow(row, ih, 1, lines[0]);
                    for (int j = 1; j < lines.length; j++) addTextRow(row, ih, j + 1, lines[j]);
                }
            }
            row.mOpen.setButtonDrawable(R.drawable.expand_selector);
            // Topic ordinal 0 and topics without a body get no expand control.
            if ((row.mID == 0) || (row.mTopic.isEmpty())) row.mOpen.setVisibility(View.INVISIBLE);
            mVerticalLayout.addView(row.mGroup);
            rh++;
            mRows.add(row);
        }
        Space spc = new Space(this);
        // An 80 px spacer after the last row leaves room below it.
        spc.setMinimumHeight(80);
        mVerticalLayout.addView(spc);
    }

    public void actionClick(View v) {
        int r = (int)v.getTag();
        // Row 0 and the -1 checkbox tag never toggle; they only redraw.
        if (r > 0) {
            Row row = mRows.get(r);
            row.mOpen.setChecked(!row.mOpen.isChecked());
        }
        doShowTopics();
    }

    @Override
    public void onSaveInstanceState(Bundle saver) {
        super.onSaveInstanceState(saver);
        saver.putBoolean("Zoom", mZoomed);
        // Open states are keyed by list index as Topic0, Topic1 and so on, which match on restore
        // because buildRows rebuilds the same list.
        for (int r = 0; r < mRows.size(); r++) {
            Row row = mRows.get(r);
            saver.putBoolean("Topic" + Integer.toString(r), row.mOpen.isChecked());
        }
        mScroll.doSaveState(saver);
    }

    @Override
    public void onRestoreInstanceState(Bundle loader) {
        super.onRestoreInstanceState(loader);
        mZoomed = loader.getBoolean("Zoom");
        // Only the zoomed case changes the icon; unzoomed keeps the one the layout set.
        if (mZoomed) {
            mZoom.setImageResource(R.drawable.ic_zoom_out_black_24dp);
            mZoom.setContentDescription("Reduce");
        }
        for (int r = 0; r < mRows.size(); r++) {
            Row row = mRows.get(r);
            // A missing key reads as false, so such a row comes back closed.
            row.mOpen.setChecked(loader.getBoolean("Topic" + Integer.toString(r)));
        }
        doShowTopics();
        mScroll.doRestoreState(loader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        doShowTopics();
    }

    // A long press opens all topics
    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press so no normal click follows it.
            for (int r = 0; r < mRows.size(); r++) {
                mRows.get(r).mOpen.setChecked(true);
            }
            Tutorial.this.doShowTopics();
            return true;
        }
    };

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        log(Log.INFO, "Returned from req=%s, res=%d, data=%s",
                Utility.Mod.Name(request), result, intent);
        // A nested Tutorial that was cancelled cancels this one too, so Cancel closes the whole
        // chain at once.
        if (request == Utility.Mod.Tutorial.ordinal() && result == RESULT_CANCELED) {
            setRes(result);
            finish("return from", Utility.Mod.Name(request));
        }
    }

    static void start(final AntActivity context, final int topic) {
        // Launch is posted with a 100 ms delay on the main looper; the request code matches the
        // check in onActivityResult, and the topic reaches onCreate through the Topic extra.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(context, Tutorial.class);
                intent.putExtra("Topic", topic);
                context.startActivityForResult(intent, Utility.Mod.Tutorial.ordinal());
            }
        }, 100L);
    }
}
