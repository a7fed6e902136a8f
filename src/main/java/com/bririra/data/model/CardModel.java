/*
 * Card record tied to a person identifier, with a nickname, cardholder name, phone numbers, a
 * postal address, and flags for primary status and required verification.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class CardModel extends IModel
{
  public long marketExpertPerson;
  public boolean primaryCard;
  public String cardNickname;
  public String cardFirstName;
  public String cardMiddleName;
  public String cardLastName;
  public String cardHomePhone;
  public String cardMobilePhone;
  public String cardAddress1;
  public String cardAddress2;
  public String cardCity;
  public String cardState;
  public String cardZip;
  public boolean cardRequiresVerification;

  public CardModel(long id)
  {
    super(id);
  }
}
