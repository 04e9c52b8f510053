/*
 * Carries state ids through the shared integer-array datum base, passing the array on unchanged.
 */
package com.brivanex.oms.handler.getnextorder;

import com.brivanex.oms.handler.util.IntegerArrayCustomDatum;

public class StatesCustomDatum extends IntegerArrayCustomDatum {
  public StatesCustomDatum(long[] stateIDs) {
    super(stateIDs);
  }
}
