/*
 * Join record pairing an ad item identifier with an ad page identifier.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class AdPageItemModel extends IModel {
  public long adItemIdentifier;
  public long adPageIdentifier;

  public AdPageItemModel(long id) {
    super(id);
  }
}
