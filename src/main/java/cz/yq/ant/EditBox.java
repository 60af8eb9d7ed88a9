/*
 * Extends an edit field so that a hosting activity is notified through named handlers when editing
 * starts, each time the text changes, and when editing ends. Editing becomes active on first focus
 * or text change, optionally only if hndEditStart returns true. Each change can run hndEditCheck,
 * whose returned string becomes the error status that turns the text red. Losing focus, Back, Next
 * or Done shows any status as a toast and can call hndEditClose. The hint is kept aside and shown
 * as a toast when focus arrives after Next.
 */
package cz.yq.ant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class EditBox extends AppCompatEditText {
  private static final String NAME = "EditBox";
  /**
   * Shared by all instances; each constructed box takes the next value as its log instance number.
   */
  private static int smCounter = 0;
  private int mInstance;

  /**
   * Static, so a Next pressed in one box is seen by whichever box gains focus next, which shows
   * its hint and clears the flag.
   */
  private static boolean wasNext = false;

  /**
   * Bit flags for mHandlers: START gates activation on hndEditStart, CHECK runs hndEditCheck on
   * text changes, and CLOSE calls hndEditClose when an active edit ends; they combine, e.g. START
   * | CLOSE = 5.
   */
  public static final int START = 1;
  public static final int CHECK = 2;
  public static final int CLOSE = 4;

  private int mID;

  private Activity mActivity;

  private CharSequence mHint;

  private String mName;
  private String mStatus;
  private boolean mActive;
  private String mInitVal;
  private int mHandlers;

  public EditBox(Context context) {
    super(context);
    doInitialize();
  }

  public EditBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    doInitialize();
  }

  public EditBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    doInitialize();
  }

  private void log(int level, String msg, Object... params) {
    if (Logs.isLevelOn(level)) {
      Logs.println(level,
                   "YQ-ANT",
                   String.format("%s[%d]: %s",
                                 NAME,
                                 mInstance,
                                 msg),
                   params);
    }
  }

  private void refreshID() {
    mID = getId();
    mName = String.format("#%X", mID);
    log(Log.VERBOSE,
        "Changing ID to %s, text='%s'",
        mName,
        getText());
    // Only ids above this value get the resource entry name appended, e.g. #7F0A0012 becomes
    // #7F0A0012(entry name).
    if (mID > 0xf00000) {
      mName += "(" +
              getResources().getResourceEntryName(mID) +
              ")";
    }
  }

  private void doInitialize() {
    mInstance = ++smCounter;
    setOnEditorActionListener(mKeyboardHandler);
    setOnFocusChangeListener(mFocusHandler);
    addTextChangedListener(mTextHandler);
    // The hint from the layout is saved and cleared, so it is never drawn inside the box and only
    // appears as a toast.
    mHint = getHint();
    setHint(null);
    mStatus = null;
    mActive = false;
    // The box must be created with an Activity as its context, or this cast fails.
    mActivity = (Activity) getContext();
    mInitVal = "";
    // By default only the check handler is enabled.
    mHandlers = CHECK;
    refreshID();
  }

  public void setHandlers(int handlers) {
    mHandlers = handlers;
  }

  private void doClose() {
    log(Log.VERBOSE,
        "View %s: Active=%s Status=%s Text='%s'",
        mName,
        mActive,
        mStatus,
        getText());
    // The toast and close handler run only for an active edit; mActive is cleared either way, so
    // the next focus or change starts a new edit.
    if (mActive) {
      if( mStatus != null) {
        Utility.showToast(mActivity, mStatus, Gravity.TOP, Color.RED);
      }
      if ((mHandlers & CLOSE) == CLOSE) {
        Utility.callHandler(this, "hndEditClose");
      }
    }
    mActive = false;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    int key = event.getKeyCode();
    int action = event.getAction();
    log(Log.VERBOSE, "EditBox %s, Key %d, Action %d", mName, key, action);
    // Back is caught before the input method consumes it, and only on key release, so one press
    // closes once; the event is still passed on.
    if (key == KeyEvent.KEYCODE_BACK) {
      if(action == KeyEvent.ACTION_UP) {
        doClose();
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  private final TextView.OnEditorActionListener mKeyboardHandler =
          new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView view,
                                  int actionID,
                                  KeyEvent event) {
      // Hardware key presses arrive with a non-null event and are ignored here.
      if (event == null) {       // action from the soft keyboard
        log(Log.VERBOSE, "Handled onEditorAction view=%s, actionID=%d, event=null", mName, actionID);
        switch (actionID) {
          // Next falls through to the Done case after setting the flag, so both close the edit;
          // returning false leaves the widget's default action, such as moving focus, in place.
          case EditorInfo.IME_ACTION_NEXT: wasNext = true;
          case EditorInfo.IME_ACTION_DONE: doClose(); break;
        }
      }
      return false;
    }
  };

  private final android.view.View.OnFocusChangeListener mFocusHandler =
          new android.view.View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View view, boolean gainFocus) {
      if (gainFocus) {
        if (!mActive) {
          // Without START the box activates unconditionally; with it, hndEditStart must return
          // true, otherwise focus is kept without activation and the rest is skipped.
          if(((mHandlers & START) != START) ||
                  ((boolean) Utility.callHandler(EditBox.this, "hndEditStart"))) {
            mActive = true;
            log(Log.VERBOSE, "Setting view %s to Active", mName);
          } else return;
        }
        // The id is re-read on each focus gain because it may have been changed after
        // construction.
        refreshID();
        if(wasNext) {
          if (mHint != null && view.isEnabled()) {
            Utility.showToast(mActivity, mHint.toString(), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
          }
          wasNext = false;
        }
      } else {
        doClose();
      }
    }
  };

  private final android.text.TextWatcher mTextHandler =
          new android.text.TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Activation follows the same rule as on focus, so typing, or a setText from setVal, can
      // start an edit without focus.
      if (!mActive) {
        if(((mHandlers & START) != START) ||
                ((boolean) Utility.callHandler(EditBox.this, "hndEditStart"))) {
          mActive = true;
          log(Log.VERBOSE, "Setting view %s to Active", mName);
        } else return;
      }
      EditBox thisView = EditBox.this;
      if ((mHandlers & CHECK) != 0) {
        log(Log.VERBOSE, "Called onTextChanged(): '%s', s=%d, b=%d, c=%d",
            thisView.getText(), start, before, count);
        // The handler's string is the error message; null means valid and restores black text.
        mStatus = (String) Utility.callHandler(thisView, "hndEditCheck");
        log(Log.VERBOSE, "Status for %s is set to %s", thisView.mName, mStatus);
        thisView.setTextColor(mStatus == null ? Color.BLACK : Color.RED);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  public void setId(int app, int area, int ln, int col) {
    // The id is app + area * ln + col, e.g. app 1000, area 10, ln 3, col 2 gives 1032.
    super.setId(mID = app + area * ln + col);
    refreshID();
  }

  public int getVal() {
    String ret = getText().toString();
    log(Log.VERBOSE, "Found value '%s' in EditBox %s", ret, mName);
    // Empty text reads as 0 and unparsable text as -1, so an empty box and an entered 0 return the
    // same value.
    if (ret.isEmpty()) {
      return (0);
    }
    try {
      return Integer.parseInt(ret);
    } catch (Exception ex) {
      log(Log.WARN, "Cannot parse value '%s'", ret);
      return (-1);
    }
  }

  public void setVal(int val) {
    // Zero and negative values clear the box rather than showing a number.
    setVal(val > 0 ? Integer.toString(val) : "");
  }

  public void setVal(String val) {
    if (val == null) {
      val = "";
    }
    // The color is forced to black after setText, overriding any red set by the check that setText
    // triggers; the cursor goes to the end.
    mInitVal = val;
    setText(val);
    setSelection(val.length());
    setTextColor(Color.BLACK);
  }
}
