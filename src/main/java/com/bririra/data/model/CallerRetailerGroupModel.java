/*
 * Join record pairing a company identifier with a retailer group identifier.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class CallerRetailerGroupModel extends IModel
{
  public long companyIdentifier;
  public long retailerGroupIdentifier;

  /**
   * Integer.MAX_VALUE + 1L is 2147483648 as a long, so an int from nextInt in
   * -2147483648..2147483647 lands in 0..4294967295 without int overflow.
   */
  public CallerRetailerGroupModel()
  {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
  }

  public CallerRetailerGroupModel(long id)
  {
    super(id);
  }
}
