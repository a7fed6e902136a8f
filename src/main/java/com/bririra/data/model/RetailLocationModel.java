/*
 * Retail location record with address and contact strings; opening hours arrive as a JSON array
 * string and are kept as a list of strings, so ["9-5","Closed"] becomes two entries.
 */
package com.bririra.data.model;

import android.util.Log;

import com.bririra.data.IModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RetailLocationModel extends IModel
{
  public long retailerNumber;
  public String locationName;
  public String locationAddress;
  public String locationCity;
  public String locationState;
  public String locationZip;
  public String locationPhone;
  public String locationEmail;
  public String locationFloorPlanURL;

  private final String TAG = "RetailLocationModel";

  private List<String> locationHours = new ArrayList<String>();


  public RetailLocationModel(long id)
  {
    super(id);
  }

  /**
   * Returns the internal list itself, so a caller that changes it changes this model's hours.
   */
  public List<String> getHours()
  {
    return locationHours;
  }

  public void setHours(String hours)
  {
    try {
      JSONArray jsonHours = new JSONArray(hours);
      // Cleared only after the string parses, so malformed JSON keeps the previous hours; if
      // reading an element throws, the entries added so far remain.
      locationHours.clear();
      for (int i=0; i < jsonHours.length(); i++) {
        locationHours.add(jsonHours.getString(i));
      }
    } catch (JSONException err) {
      Log.e(TAG, "Failed to set Hours: " + hours, err);
    }
  }


}
