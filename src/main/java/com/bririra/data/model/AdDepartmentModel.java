/*
 * Ad department record holding a name and an item count.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class AdDepartmentModel extends IModel {
  public String departmentName;
  public long itemCount;

  public AdDepartmentModel(long id) {
    super(id);
  }
}
