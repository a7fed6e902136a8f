/*
 * Caller record with branding and support contact strings, the ids of a retailer group and a
 * marketing group, and a feature set decoded from an int. getRetailerGroups loads related groups
 * through join rows on every call and neither reads nor fills the retailerGroups field.
 */
package com.bririra.data.model;

import com.bririra.data.EnumCruncher;
import com.bririra.data.IModel;
import com.bririra.data.ORM;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CallerModel extends IModel
{
  public long retailerGroupIdentifier;
  public long marketingGroupIdentifier;
  public String foregroundColor;
  public String loginLogo;
  public String callerDescription;
  public String supportPhone;
  public String supportEmail;
  public String feedbackEmail;

  public List<RetailerGroupModel> retailerGroups;
  public PartnerModel partner;
  public List<CouponProviderModel> couponProviders;

  public enum CallerFeatures
  {
    NONE,
    STORE_MAINTENANCE
  }

  /**
   * Null until setCallerFeatures runs, since the field has no initializer.
   */
  public EnumSet<CallerFeatures> callerFeatures;

  public CallerModel(long id)
  {
    super(id);
  }

  public EnumSet<CallerFeatures> getCallerFeatures()
  {
    return callerFeatures;
  }

  public void setCallerFeatures(int flags)
  {
    callerFeatures = EnumCruncher.decode(flags, CallerFeatures.class);
  }

  /**
   * Queries join rows whose ORM.Caller.COLUMN_ID column equals this key, then does one findById
   * per row, so three joins mean three lookups; no joins gives an empty list.
   */
  public List<RetailerGroupModel> getRetailerGroups()
  {
    List<CallerRetailerGroupModel> raJoins =
        ORM.CallerRetailerGroup.getAll(String.format("%s = %s", ORM.Caller.COLUMN_ID, getPrimaryKey()));
    List<RetailerGroupModel> raList = new ArrayList<RetailerGroupModel>();
    for (CallerRetailerGroupModel join : raJoins) raList.add(ORM.RetailerGroup.findById(join.retailerGroupIdentifier));
    return raList;
  }
}
