/*
 * Shows text in a scrollable TextView, taken from a named file, from text passed in the intent, or
 * from a report string held by Dator. The static show methods build the intent extras, and
 * onCreate reads them, loads the text and hooks up a scroll bar whose touches jump to a
 * proportional position. mRollOut is the largest vertical scroll distance; the scroll bar needs
 * it, and it is recomputed on a post after each resume and zoom, once layout has run. preZoom and
 * postZoom work as a pair: the first saves the top visible line and the second scrolls back to it.
 */
package cz.yq.ant;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Lister extends AntActivity {

    private static final String NAME = "Lister";
    /**
     * Counts instances; each onCreate passes the next number to startCreation.
     */
    private static int smCounter = 0;

    private TextView mLister;
    private View mScrollBar;
    private String mContent;
    private String mFileName;
    private boolean mBottom;
    /**
     * Maximum vertical scroll in pixels, never negative, set by mPostDrawCalculator.
     */
    private int mRollOut;
    /**
     * Index of the line near the top of the window, saved by preZoom for postZoom.
     */
    private int mListerPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When startCreation refuses, the rest of setup is skipped.
        if (!startCreation(NAME, ++smCounter))
            return;
        setAppLocale();
        setResources(R.layout.activity_lister, R.menu.menu_null);

        Bundle extras = getIntent().getExtras();
        mFileName = extras.getString("Filename");
        mContent = extras.getString("Content");
        boolean fixed = extras.getBoolean("Fixed", false);
        String title = extras.getString("Title");
        if (title != null)
            setTitle(title);
        // Cleared after the first onResume, so the view is pinned to the bottom only once.
        mBottom = extras.getBoolean("Bottom", false);
        log(Log.DEBUG, "Listing file %s for %s", mFileName, title);

        mLister = findViewById(R.id.textLister);
    	doLoadContent();  // Set mContent and mRes accordingly
        if (fixed)
        	mLister.setTypeface(Typeface.MONOSPACE);
        Utility.setHorizontalScrolling(mLister);

        mScrollBar = findViewById(R.id.scrollBar);
        mScrollBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	int height = mScrollBar.getHeight();
                	float dy = event.getY();
                	log(Log.DEBUG, "DOWN event at %fx%f/%d", event.getX(), dy, height);
                	// Maps the touch height to the same fraction of mRollOut, e.g. a bar 200 px
                	// high, a touch at y=50 and mRollOut 1000 give scrollTo y=250.
                	mLister.scrollTo(mScrollBar.getScrollX(), (int) (mRollOut * dy / height));
                }
                return true;    // We've consumed the event
			}
		});

    	// Exit and zoom button handlers
        createExitHandler(findViewById(R.id.buttonCancel));
        createZoomHandler(findViewById(R.id.buttonZoom), mLister);
    }

    @Override
    protected void preZoom() {
    	// Remember scroll position; select line nearly at top of window
    	int ypos = mLister.getScrollY();
    	int lineheight = mLister.getLineHeight();
    	mListerPos = ypos / lineheight;
    	log(Log.DEBUG, "Pre Zoom scrolling: Y=%d, lineheight=%d, line#=%d", ypos, lineheight, mListerPos);
    }

    @Override
    protected void postZoom() {
		// Posted so the new text size has been laid out before getLayout and getLineTop are used.
		mLister.post(new Runnable() {
			@Override
			public void run() {
				// Restore scroll position for selected line
				Layout lay = mLister.getLayout(); 
				int ypos = lay.getLineTop(mListerPos);
				mLister.scrollTo(0, ypos);
				log(Log.DEBUG, "Scrolling to %d", ypos);
			}
		});
		// Posted after the restore runnable, so mRollOut is recomputed for the new line height.
		mLister.post(mPostDrawCalculator);
    }

    private final Runnable mPostDrawCalculator = new Runnable() {
    	@Override
    	public void run() {
    		int textheight = mLister.getHeight();
    		int lineheight = mLister.getLineHeight();
    		int linecount = mLister.getLineCount();
    		log(Log.DEBUG, "Lister height=%d, lineheight=%d, linescount=%d", textheight, lineheight, linecount);
    		// Full text height less the visible height, e.g. 100 lines of 20 px in a 600 px view
    		// give 1400; text shorter than the view gives 0.
    		mRollOut = lineheight * linecount - textheight;
    		if (mRollOut < 0)
    			mRollOut = 0;
    	}
    };

	@Override
    protected void onResume() {
        super.onResume();
        log(Log.VERBOSE, "Resuming, bottom=%s", mBottom);
        // NO_GRAVITY is set on each later resume, so once mBottom is cleared the text no longer
        // stays at the bottom.
        mLister.setGravity(mBottom   ?  Gravity.BOTTOM : Gravity.NO_GRAVITY);
        mBottom = false;  // Bottom gravity is applied only once
    	mLister.post(mPostDrawCalculator);
    }

    @Override
    protected void onPause() {
        super.onPause();
        log(Log.VERBOSE, "Pausing");
    }

    @Override
    protected void onStart() {
        super.onStart();
        log(Log.VERBOSE, "Starting");
    }
	
    @Override
    protected void onStop() {
        super.onStop();
        log(Log.VERBOSE, "Stopping");
    }

	/**
	 * The request code is the ordinal of Utility.Mod.Lister, the same for all three show methods.
	 */
	static void showFile(AntActivity caller, String fname,
			boolean mono, boolean bottom) {
		Intent intent = new Intent(caller, Lister.class);
		intent.putExtra("Filename", fname);
		intent.putExtra("Fixed", mono);
		intent.putExtra("Bottom", bottom);
		caller.startActivityForResult(intent, Utility.Mod.Lister.ordinal());
	}

	static void showText(AntActivity caller, String content, String title,
			boolean mono, boolean bottom) {
		Intent intent = new Intent(caller, Lister.class);
		intent.putExtra("Content", content);
		intent.putExtra("Title", title);
		intent.putExtra("Fixed", mono);
		intent.putExtra("Bottom", bottom);
		caller.startActivityForResult(intent, Utility.Mod.Lister.ordinal());
		
	}

	/**
	 * Sends neither Filename nor Content, so doLoadContent falls back to the Dator report string;
	 * nothing opens when that string is empty.
	 */
	static void showLastReport(AntActivity caller) {
		if (Dator.getLength(1051) == 0)
			return;
		Intent intent = new Intent(caller, Lister.class);
		intent.putExtra("Title", caller.getString(R.string.inifile_report));
		intent.putExtra("Fixed", true);
		intent.putExtra("Bottom", true);
		caller.startActivityForResult(intent, Utility.Mod.Lister.ordinal());
	}

    /**
     * A file name takes priority over text passed in the intent.
     */
    private void doLoadContent() {
    	if (mFileName != null) {
    		StringBuilder content = new StringBuilder(1000);
    		setTitle(mFileName);
    		try {
    			InputStreamReader inpr = Utility.openReader(mFileName, null);
    			BufferedReader inpb = new BufferedReader(inpr);
    			String line;
    			try {
    				while ((line = inpb.readLine()) != null) {
    					content.append(line).append("\n");
    				}
    			} finally {
    				// The reader is closed even when readLine throws; the exception then reaches
    				// the outer catch.
    				inpb.close();
    			}
    			mContent = content.toString();
    			setRes(-1);
    		} catch (IOException e) {
    			log(Log.ERROR, "I/O error reading file from '%s'!\n%s", mFileName, e);
    			e.printStackTrace();
    			// On a read error the error text plus the exception message is shown in place of
    			// the file, and the result is set to 0 instead of -1.
    			mContent = getString(R.string.err_file_read)
    					+ "\n" + e.getLocalizedMessage();
    			setRes(0);
    		}
    	} else {
    		// Content passed in the intent is used as it is; only when it is missing does the
    		// Dator string take its place.
    		if (mContent == null)
    			mContent = Dator.getStr(1051);
    		setRes(-1);
    	}
		mContent += "\n\n\n";  // Trailing empty lines
		mLister.setText(mContent);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The text size is saved along with the scroll offsets, since zooming can change it.
    	outState.putInt("TextSize", mTextSize);
    	int y = mLister.getScrollY();
    	int x = mLister.getScrollX();
    	outState.putInt("TextPosY", y);
    	outState.putInt("TextPosX", x);
    	log(Log.DEBUG, "Saving size %d and position %d,%d", mTextSize, x, y);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// With no saved size, mMinSize is used.
    	mTextSize = savedInstanceState.getInt("TextSize", mMinSize);
    	int x = savedInstanceState.getInt("TextPosX", 0);
    	int y = savedInstanceState.getInt("TextPosY", 0);
    	log(Log.DEBUG, "Restored size %d and position %d,%d", mTextSize, x, y);
    	mLister.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    	mLister.scrollTo(x, y);
    	// Clears mBottom before onResume runs, so bottom gravity cannot override the restored
    	// scroll position.
    	mBottom = false;
    }
}
