/*
 * Holds one competitor's record: answer characters, per-item times and rounded values, the
 * competitor's index, name, chip and number, total and alternative time, and a comment. It can be
 * saved into an Android Bundle and read back with matching keys, so the two methods must change
 * together.
 */
package cz.yq.ant;

import android.os.Bundle;

public class RecordData {
    int mCount;
    char maAnswers[];
    int maTimes[];
    int maRounded[];
    int mCompIdx;
    String mCompetitor;
    String mCompChip;
    String mCompNum = "";
    int mTotalTime = 0;
    int mAltTime = 0;
    String mComment = "";

    public void saveInstanceState(Bundle bundle) {
        bundle.putInt("RecordData.Count", mCount);
        bundle.putCharArray("RecordData.Answers", maAnswers);
        bundle.putIntArray("RecordData.Times", maTimes);
        bundle.putIntArray("RecordData.Rounded", maRounded);
        bundle.putInt("RecordData.CompIdx", mCompIdx);
        bundle.putString("RecordData.Competitor", mCompetitor);
        bundle.putString("RecordData.CompChip", mCompChip);
        bundle.putString("RecordData.CompNum", mCompNum);
        bundle.putInt("RecordData.TotalTime", mTotalTime);
        bundle.putInt("RecordData.AltTime", mAltTime);
        bundle.putString("RecordData.Comment", mComment);
    }

    /**
     * Keys missing from the bundle fall back to defaults: 0 for counts and times, -1 for the
     * competitor index, and an empty string for text. The three arrays come back as null instead,
     * so callers must allow for that.
     */
    public void restoreInstanceState(Bundle bundle)
    {
        mCount = bundle.getInt("RecordData.Count", 0);
        maAnswers = bundle.getCharArray("RecordData.Answers");
        maTimes = bundle.getIntArray("RecordData.Times");
        maRounded = bundle.getIntArray("RecordData.Rounded");
        mCompIdx = bundle.getInt("RecordData.CompIdx", -1);
        mCompetitor = bundle.getString("RecordData.Competitor", "");
        mCompChip = bundle.getString("RecordData.CompChip", "");
        mCompNum = bundle.getString("RecordData.CompNum", "");
        mTotalTime = bundle.getInt("RecordData.TotalTime", 0);
        mAltTime = bundle.getInt("RecordData.AltTime", 0);
        mComment = bundle.getString("RecordData.Comment", "");
    }


}
