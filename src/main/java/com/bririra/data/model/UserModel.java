/*
 * User account record with name, contact and address strings, numeric flags, a jsonCards string
 * and retailer group lists. getSelectedLocationId reads the user's retailer group join rows to
 * find the location chosen for the default group.
 */
package com.bririra.data.model;

import android.content.Context;

import com.bririra.data.IModel;
import com.bririra.data.ORM;

import java.util.List;

public class UserModel extends IModel {
	public String userEmail;
	public String userNamePrefix;
	public String userFirstName;
	public String userMiddleName;
	public String userLastName;
	public String userNameSuffix;
	public String userHomePhone;
	public String userMobilePhone;
	public String userAddress1;
	public String userAddress2;
	public String userCity;
	public String userState;
	public String userZip;
	public long userEmailVerified;
	public long marketExpertPerson;

    public long userImported;
    public long householdNumber;

	public String jsonCards;

	public String passHash;

  public List<RetailerGroupModel> userRetailerGroups;
  public List<UserRetailerGroupModel> userJoinRetailerGroups;

  public UserModel(long id) {
    super(id);
  }

  /**
   * Scans every join row whose ORM.User.COLUMN_ID column equals this key, and the last row with a
   * nonzero defaultGroup wins; it returns 0 when there are no rows or none is marked default. For
   * example, rows (default 0, location 5) and (default 1, location 9) give 9.
   */
  public long getSelectedLocationId(Context context) {
    long selectedLocationId = 0;
    List<UserRetailerGroupModel> raJoins = ORM.UserRetailerGroup.getAll(String.format("%s = %s", ORM.User.COLUMN_ID,
                                                                                      getPrimaryKey()));
    for (UserRetailerGroupModel join : raJoins) {
      if (join.defaultGroup != 0) {
        selectedLocationId = join.selectedLocationIdentifier;
      }
    }
    return selectedLocationId;
  }
}
