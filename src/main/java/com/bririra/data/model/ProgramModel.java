/*
 * Program record whose balance, earnings, redemption and threshold figures are all stored as
 * display strings rather than numbers.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class ProgramModel extends IModel
{
  public String programName;
  public String accrualDisplay;
  public String balance;
  public String promo;
  public String earningDescription;
  public String earnedPercentage;
  public String totalRedeemed;
  public String totalEarned;
  public String rewardThreshold;

  public ProgramModel(long id)
  {
    super(id);
  }
}
