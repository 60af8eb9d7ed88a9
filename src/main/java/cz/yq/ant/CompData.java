/*
 * Holds one competitor's start-list fields as strings and writes them as a semicolon-separated
 * record whose column order follows getStartlistFormat; copy and dup transfer every field except
 * the index.
 */
package cz.yq.ant;

public class CompData {

  int mIdx;

  int mClass = 0;
  int mVar = 0;

  String mID = "";
  String mName = "";
  String mChip = "";
  String mNum = "";
  String mLeg = "";
  String mClub = "";
  String mSubclass = "O";
  String mStartTime = "";

  CompData(int idx) { mIdx = idx; }

  /**
   * An index of -1 marks a record not tied to a list position, as produced by dup.
   */
  CompData() { mIdx = -1; }

  public void copy(CompData data) {
    mClass = data.mClass;
    mVar = data.mVar;
    mID = data.mID;
    mName = data.mName;
    mChip = data.mChip;
    mNum = data.mNum;
    mLeg = data.mLeg;
    mClub = data.mClub;
    mSubclass = data.mSubclass;
    mStartTime = data.mStartTime;
  }

  public static String getStartlistFormat() {
    return "ID;CHIP;NUM;LEG;CLASS;SUBCLASS;NAME;CLUB;VOID\n";
  }

  public String getStartlistRecord(String className) {
    String name = mName;
    // A leading number followed by spaces is stripped, so "12  Runner" is written as "Runner"; a
    // bare number with nothing after it is kept unchanged.
    if (mName.matches("^[0-9]+ +.+$")) {
      name = name.replaceFirst("^[0-9]+ +", "");
    }
    // The ninth column, headed VOID in the format line, carries mStartTime.
    return mID + ";" +
            mChip + ";" +
            mNum + ";" +
            mLeg + ";" +
            className + ";" +
            mSubclass + ";" +
            name + ";" +
            mClub + ";" +
            mStartTime + "\n";
  }

  public String getStartlistRecord() {
    return getStartlistRecord("");
  }

  /**
   * The duplicate keeps index -1 because copy never touches mIdx.
   */
  public CompData dup() {
    CompData dup = new CompData();
    dup.copy(this);
    return dup;
  }
}
