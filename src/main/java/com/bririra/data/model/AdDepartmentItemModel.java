/*
 * Join record pairing an ad department identifier with an ad item identifier.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class AdDepartmentItemModel extends IModel {
  public long adDepartmentIdentifier;
  public long adItemIdentifier;

  public AdDepartmentItemModel(long id) {
    super(id);
  }
}
