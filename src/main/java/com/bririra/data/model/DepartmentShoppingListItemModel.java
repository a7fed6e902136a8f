/*
 * Join record placing a shopping list item in a department, with a numeric department type.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class DepartmentShoppingListItemModel extends IModel {
  public long shoppingListItemIdentifier;
  public long departmentIdentifier;
  public long departmentType;

  public DepartmentShoppingListItemModel(long id) {
    super(id);
  }
}
