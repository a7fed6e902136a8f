/*
 * Department record holding only a department name beyond its key.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class DepartmentModel extends IModel {
  public String departmentName;

  public DepartmentModel(long id) {
    super(id);
  }
}
