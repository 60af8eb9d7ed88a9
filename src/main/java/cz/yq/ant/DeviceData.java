/*
 * Pairs a model name with a position; the no-argument constructor leaves both unset.
 */
package cz.yq.ant;

public class DeviceData {
  String mModel;
  int mPos;
  DeviceData() {}
  DeviceData(String name, int pos) {
    mModel = name;
    mPos = pos;
  }
}
