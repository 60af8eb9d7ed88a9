/*
 * Mutable record of one sector's settings, result counters and display values, identified by Idx.
 * The index constructor starts with a zeroed four-slot limits array. The copy constructor runs
 * copy(), then takes the source's Idx and leaves mAnswers null.
 */
package cz.yq.ant;

class SectorData {
    boolean On = false;
    boolean mMaster = true;
    int Idx;
    int Class = 0;
    int Num = 0;
    String mVar = "";
    int Unit = 0;
    int Tasks = 0;
    int Flags = 0;
    boolean Zero = true;
    int Penalty = 0;
    int[] mLimits;
    int Warn = 0;
    String mAnswers = null;
    String Last = "";
    String mUnits = null;
    String mTimes = null;
    boolean Complete = false;
    int mParts = 0;
    boolean Generic = false;
    String SeenNames = null;
    int ResCount = 0;
    int ResSent = 0;
    int Zoom;
    int Angle;
    boolean Circular;

    public SectorData(int i) {
        Idx = i;
        mLimits = new int[4];
        mLimits[0] = mLimits[1] = mLimits[2] = mLimits[3] = 0;
    }

    public SectorData(SectorData d) {
        copy(d);
        Idx = d.Idx;
        mAnswers = null;
    }

    /**
     * Copies every field except Idx, mAnswers, mUnits, mTimes and mParts. mLimits is assigned by
     * reference, so both objects then share one limits array, and a change made through either one
     * shows in both.
     */
    public void copy(SectorData d) {
        On = d.On;
        mMaster = d.mMaster;
        Class = d.Class;
        Num = d.Num;
        mVar = d.mVar;
        Unit = d.Unit;
        Tasks = d.Tasks;
        Flags = d.Flags;
        Zero = d.Zero;
        Penalty = d.Penalty;
        mLimits = d.mLimits;
        Warn = d.Warn;
        Last = d.Last;
        Zoom = d.Zoom;
        Angle = d.Angle;
        Complete = d.Complete;
        Circular = d.Circular;
        Generic = d.Generic;
        SeenNames = d.SeenNames;
        ResCount = d.ResCount;
        ResSent = d.ResSent;
    }

    public void setClass(int i) {
        Class = i;
    }

}
