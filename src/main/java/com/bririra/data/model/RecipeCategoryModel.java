/*
 * Recipe category record holding a category name and a recipe count.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class RecipeCategoryModel extends IModel 
{
  public String categoryName;
  public int recipeCount;

  public RecipeCategoryModel(long id)
  {
    super(id);
  }
}
