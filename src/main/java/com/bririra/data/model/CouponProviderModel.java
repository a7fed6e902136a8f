/*
 * Coupon provider record holding a provider name and an image name.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class CouponProviderModel extends IModel
{
  public String providerName;
  public String imageName;

  public CouponProviderModel(long id)
  {
    super(id);
  }
}
