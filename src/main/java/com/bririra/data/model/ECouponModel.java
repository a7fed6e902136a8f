/*
 * Electronic coupon record with provider ids, display text, a numeric value, and long fields such
 * as clipped, active and expired that the helper methods treat as flags.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class ECouponModel extends IModel
{

  public long   providerIdentifier;
  public long   providerOfferIdentifier;
  public String couponName;
  public String purchaseDescription;
  public String consumerInstructions;
  public String unclipNote;
  public String usageMessage;
  public String imageURL;
  public double value;
  public long   clipped;
  public long   redeemed;
  public long   targetExpertIdentifier;
  public long   created;
  public long   start;
  public long   end;
  public long   active;
  public long   expiration;
  public long   expired;
  public long   lastModified;
  public long   daysUntilExpiry;
  public String displayValue;
  public long   endingSoon;
  public long   newCoupon;


  public ECouponModel(long id)
  {
    super(id);
  }

  /**
   * True only when active is positive and expired is exactly 0: active=1 and expired=0 give true,
   * while active=1 and expired=1, or active=0, give false.
   */
  public boolean isAvailable()
  {
    return active > 0 && expired == 0;
  }

  public boolean isClipped()
  {
    return clipped > 0;
  }

  public boolean isRedeemed()
  {
    return false;
  }
}
