/*
 * Retailer group record with description, logo and site URL strings and a feature set decoded from
 * an int flag value. getRetailLocations walks join rows to load the group's locations and runs new
 * queries on each call.
 */
package com.bririra.data.model;

import com.bririra.data.EnumCruncher;
import com.bririra.data.IModel;
import com.bririra.data.ORM;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class RetailerGroupModel extends IModel
{
  public String retailerGroupDescription;
  public String retailerLogoURL;
  public String retailerPlainLogoURL;
  public String retailerURL;

  public EnumSet<RetailerFeatures> retailerFeatures;

  private static final String TAG = "RetailerGroupModel";

  public enum RetailerFeatures
  {
    NONE,
    ECOUPONS,
    POINTS_PROGRAMS,
    REWARDS_CARD,
    WEEKLY_AD,
    SAVINGS,
    MY_COMMUNITY_REWARDS
  }

  public RetailerGroupModel(long id)
  {
    super(id);
  }

  /**
   * Null until setRetailerFeatures is first called, since the field has no initializer.
   */
  public EnumSet<RetailerFeatures> getRetailerFeatures()
  {
    return retailerFeatures;
  }

  public void setRetailerFeatures(int flags)
  {

    retailerFeatures = EnumCruncher.decode(flags, RetailerFeatures.class);
  }

  /**
   * Selects join rows whose ORM.RetailerGroup.COLUMN_ID column equals this key, then looks up each
   * location by id in join order; no joins returns an empty list.
   */
  public List<RetailLocationModel> getRetailLocations()
  {
    List<RetailerGroupLocationModel> raJoins = ORM.RetailerGroupLocation.getAll(String.format("%s = %s", ORM.RetailerGroup.COLUMN_ID, getPrimaryKey()));
    List<RetailLocationModel> raList = new ArrayList<RetailLocationModel>();
    for (RetailerGroupLocationModel join : raJoins)
    {
      raList.add(ORM.RetailLocation.findById(join.retailLocationIdentifier));
    }
    return raList;
  }

}
