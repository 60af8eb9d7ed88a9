/*
 * Plain holder of per-class identity, variant and counters, indexed at construction.
 */
package cz.yq.ant;

public class ClassData {
  String mID;
  String mName;

  String mVar = null;

  int mCompCnt = 0;
  int mStatCnt = 0;
  int mTimes = 0;
  int mIdx;

  public ClassData(int idx) {
    mIdx = idx;
  }
}
