/*
 * Partner record that carries only its key plus an enum naming partner integration features.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class PartnerModel extends IModel {
  public enum PartnerFeatures {
    NONE,
    SHOPPING_LIST_INTEGRATION,
    RECIPE_INTEGRATION,
    WEEKLYAD_INTEGRATION
  }

  private static final String TAG = "PartnerModel";

  public PartnerModel(long id) {
    super(id);
  }
}
