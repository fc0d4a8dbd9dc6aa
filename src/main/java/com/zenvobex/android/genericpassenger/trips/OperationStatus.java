/*
 * Enum that pairs each status with an integer code; it has one constant, coded -1.
 */
package com.zenvobex.android.genericpassenger.trips;

public enum OperationStatus {

  BEFORE_OPERATION(-1);

  private final int mId;

  OperationStatus(int id) {
    mId = id;
  }

  public int id() {
    return mId;
  }
}
