/*
 * Join row linking a category group to a recipe category, with the category fetched lazily on
 * first access and then cached.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;
import com.bririra.data.ORM;

public class CategoryGroupRecipeCategoryModel extends IModel
{
  private RecipeCategoryModel mRecipeCategoryModel;
  public long categoryGroupIdentifier;
  public long recipeCategoryIdentifier;

  public CategoryGroupRecipeCategoryModel()
  {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
  }

  public CategoryGroupRecipeCategoryModel(long id)
  {
    super(id);
  }

  public RecipeCategoryModel getRecipeCategory()
  {
    // Only a non-null result is cached, so a failed lookup is retried on the next call; changing
    // recipeCategoryIdentifier afterwards still returns the old cached category.
    if (mRecipeCategoryModel == null)
    {
      mRecipeCategoryModel = ORM.RecipeCategory.findById(recipeCategoryIdentifier);
    }
    return mRecipeCategoryModel;
  }
}
