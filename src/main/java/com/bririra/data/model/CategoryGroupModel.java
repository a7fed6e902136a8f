/*
 * Category group record with a position; getRecipeCategories resolves its recipe categories
 * through join rows and builds a fresh list on each call.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;
import com.bririra.data.ORM;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroupModel extends IModel
{
  public long categoryPosition;

  public CategoryGroupModel()
  {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
  }

  public CategoryGroupModel(long id)
  {
    super(id);
  }

  /**
   * Filters join rows by the literal categoryGroupIdentifier column equal to this key and maps
   * each row through its cached getter; no joins yields an empty list.
   */
  public List<RecipeCategoryModel> getRecipeCategories()
  {
    List<RecipeCategoryModel> listReturn = new ArrayList<RecipeCategoryModel>();
    String whereCond = String.format("categoryGroupIdentifier = %s", getPrimaryKey());
    List<CategoryGroupRecipeCategoryModel> listJoins = ORM.CategoryGroupRecipeCategory.getAll(whereCond);
    for (CategoryGroupRecipeCategoryModel model : listJoins)
    {
      listReturn.add(model.getRecipeCategory());
    }
    return listReturn;
  }
}
