/*
 * Join record linking a retailer group to a retail location; the no-arg constructor draws a random
 * non-negative key.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class RetailerGroupLocationModel extends IModel {
  public long retailerGroupIdentifier;
  public long retailLocationIdentifier;

  public RetailerGroupLocationModel() {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
  }

  public RetailerGroupLocationModel(long id) {
    super(id);
  }
}
