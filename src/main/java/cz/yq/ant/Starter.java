/*
 * Shows the sorted start list beside a real-time clock and, once started, a race clock that lags
 * it by a chosen delay. onCreate builds "HH:MM:SS name" strings from Dator's competitors and sorts
 * them. actionStart reads the delay and calls doStart, which rebases both chronometers and runs
 * doDisplayStartlist. That method splits the list at the delayed time and re-posts itself through
 * mHndShift until the next start, and onDestroy removes any pending post.
 */
package cz.yq.ant;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Starter extends AntActivity {
    private static final String NAME = Starter.class.getSimpleName();
    private static final int SCREEN_OFF_TIME_DEFAULT = 300000;
    private static final int DAY_MSEC = 1000 * 3600 * 24;

    private int mTimeOffset;
    private Handler mHndShift;
    private Runnable mRunShift;
    private TextView mCurrView;
    private TextView mListView;
    private String[] mStartlist;
    private Chronometer mChronometerReal;
    private Chronometer mChronometerRace;
    private int mCompetitors;
    private int mDelay = 0;
    private static int smCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (!startCreation(NAME, ++smCounter)) {
            return;
        }
        setLocale(mEveLan);
        setResources(R.layout.activity_starter, R.menu.menu_help);
        setRes(RESULT_OK);

        mRunShift = new Runnable() {
            public void run() {
                doDisplayStartlist();
            }
        };
        mHndShift = new Handler();
        showHelpAction(true);
        setTitle(R.string.menu_startlist);
        createHelp(HelpDialog.Topic.STARTLIST);

        increaseScreenOffTimeout(SCREEN_OFF_TIME_DEFAULT);

        // Zone offset in milliseconds for the current moment, daylight saving included, which is
        // added to UTC time to get local time.
        mTimeOffset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());

        mChronometerReal = (Chronometer) findViewById(R.id.chronometerReal);
        mChronometerRace = (Chronometer) findViewById(R.id.chronometerRace);
        int now = getCurrentLocalTimeStamp();
        // Setting the base back by the local time of day makes the chronometer read the local
        // clock time rather than the time since start.
        mChronometerReal.setBase(SystemClock.elapsedRealtime() - now);
        mChronometerReal.start();

        mCompetitors = Dator.getInt(314);
        if (mCompetitors == 0) {
            Utility.showToast(this, R.string.err_no_competitors, Toast.LENGTH_SHORT);
            finish();
        }
        mListView = (TextView) findViewById(R.id.textStartlist);
        mCurrView = (TextView) findViewById(R.id.textCurrent);
        mStartlist = new String[mCompetitors];
        for (int i = 0; i < mCompetitors; i++) {
            CompData d = Dator.getCompetitor(i);
            // Competitors without a start time get "00:00:00", so they sort to the front.
            if (d.mStartTime.isEmpty()) {
                mStartlist[i] = "00:00:00 " + d.mName;
            } else {
                mStartlist[i] = d.mStartTime + " " + d.mName;
            }
        }
        // A plain string sort orders entries by time because each one begins with the fixed-width
        // HH:MM:SS field; ties are ordered by name.
        Arrays.sort(mStartlist);
        StringBuilder sb = new StringBuilder(1000);
        for (int i = 0; i < mCompetitors; i++) {
            sb.append(mStartlist[i]);
            sb.append("\n");
        }
        mListView.setText(sb.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mHndShift != null) {
            mHndShift.removeCallbacks(mRunShift);
        }
        resetScreenOffTimeout();
        super.onDestroy();
    }

    private int getCurrentLocalTimeStamp() {
        // Local milliseconds since midnight, found as UTC epoch time plus the zone offset, reduced
        // modulo one day. For example, 10:00 UTC with a +2 h offset gives 43,200,000.
        return (int) ((System.currentTimeMillis() + mTimeOffset + DAY_MSEC) % DAY_MSEC);
    }

    /**
     * Reads the HH:MM:SS prefix of entry idx as milliseconds since midnight. For example,
     * "07:30:15" gives 25,200,000 + 1,800,000 + 15,000 = 27,015,000.
     */
    private int parseStartTime(int idx) {
        int msec = Integer.parseInt(mStartlist[idx].substring(0, 2)) * 3600 * 1000 +
                Integer.parseInt(mStartlist[idx].substring(3, 5)) * 60 * 1000 +
                Integer.parseInt(mStartlist[idx].substring(6, 8)) * 1000;
        return msec;
    }

    public void actionStart(View v) {
        v.setVisibility(View.INVISIBLE);
        // The delay field is entered in minutes; a value of 2 becomes 120,000 ms.
        mDelay = Utility.getInt(this, R.id.editDelay) * 60 * 1000;
        doStart();
    }

    /**
     * Formats the delayed clock as "HH:MM:SS" and compares it with each sorted entry to find i,
     * the first entry not yet passed. An entry at exactly that second has the clock string as its
     * prefix, so it compares greater and still counts as upcoming.
     */
    private void doDisplayStartlist() {
        int now = getCurrentLocalTimeStamp();
        int r = -1;
        Date d = new Date();
        d.setTime(d.getTime() - mDelay);
        String md = String.format("%02d:%02d:%02d", d.getHours(), d.getMinutes(), d.getSeconds());
        StringBuilder sb = new StringBuilder(1000);
        int i = 0;
        for (; i < mCompetitors; i++) {
            int res = md.compareTo(mStartlist[i]);
            if (res >= 0) continue;
            break;
        }
        int first = i - 1;
        // Walks backwards so that the current panel shows every entry sharing the latest passed
        // time.
        if (first >= 0) {
            // Include all competitors sharing the latest passed start time
            String s = mStartlist[first].substring(0, 8);
            for (int k = first - 1; k >= 0; k--) {
                if (!mStartlist[k].startsWith(s)) break;
                first = k;
            }
            for (; first < i; first++) {
                sb.append("\n");
                sb.append(mStartlist[first]);
            }
            mCurrView.setText(sb.toString().substring(1));
        } else {
            mCurrView.setText("");
        }
        sb.setLength(0);
        if (i < mCompetitors) {
            for (int k = i; k < mCompetitors; k++) {
                sb.append("\n");
                sb.append(mStartlist[k]);
            }
            mListView.setText(sb.toString().substring(1));
            r = parseStartTime(i);
        } else {
            mListView.setText("");
        }
        int timeout = 0;
        if (r != -1) {
            // Waits until entry i's start time plus the delay. For example, a next start of
            // 10:05:00 with a 2-minute delay at 10:06:30 gives 30,000 ms. The wait is never
            // shorter than 1 s, even when the result is zero or negative.
            timeout = r + mDelay - now;
            log(3, "Timer paused for %d msec", timeout);
            mHndShift.postDelayed(mRunShift, Math.max(timeout, 1000));
        }
        increaseScreenOffTimeout(SCREEN_OFF_TIME_DEFAULT + timeout);
    }

    /**
     * Hides the delay input and shows the race clock. Both chronometers are rebased on one
     * elapsed-time sample, with the race clock offset by mDelay so it reads local time minus the
     * delay.
     */
    private void doStart() {
        Utility.setVisibility(this, R.id.layoutDelay, View.GONE);
        Utility.setVisibility(this, R.id.layoutRaceClock, View.VISIBLE);

        long real = getCurrentLocalTimeStamp();
        long systime = SystemClock.elapsedRealtime();
        mChronometerReal.stop();
        mChronometerRace.stop();
        mChronometerReal.setBase(systime - real);
        mChronometerRace.setBase(systime - real + mDelay);
        mChronometerReal.start();
        mChronometerRace.start();

        doDisplayStartlist();
    }
}
