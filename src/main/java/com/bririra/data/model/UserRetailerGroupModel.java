/*
 * Join row tying a user to a retailer group, with a default-group flag and the id of the selected
 * location.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;
import com.bririra.data.ORM;

public class UserRetailerGroupModel extends IModel
{
  public long userIdentifier;
  public long retailerGroupIdentifier;
  public long defaultGroup;
  public long selectedLocationIdentifier;

  public UserRetailerGroupModel()
  {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
  }

  public UserRetailerGroupModel(long id)
  {
    super(id);
  }

  /**
   * Not cached: each call queries again, so a changed identifier takes effect at once.
   */
  public RetailerGroupModel getRetailerGroup()
  {
    return ORM.RetailerGroup.findById(retailerGroupIdentifier);
  }

  public RetailLocationModel getRetailLocation() {
    return ORM.RetailLocation.findById(selectedLocationIdentifier);
  }
}
