/*
 * Recipe search result holding summary fields and a recipe identifier; getRecipe loads the full
 * recipe on demand.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;
import com.bririra.data.ORM;

public class RecipeSearchModel extends IModel
{
  public long recipeIdentifier;
  public String recipeName;
  public String thumbnailUrl;
  public String imageCredit;

  private RecipeModel mRecipeModel;

  public RecipeSearchModel()
  {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
  }

  public RecipeSearchModel(long id)
  {
    super(id);
  }

  public RecipeModel getRecipe()
  {
    // Only a non-null result is cached, so a recipe that is not found is looked up again on the
    // next call.
    if (mRecipeModel == null)
    {
      mRecipeModel = ORM.Recipe.findById(recipeIdentifier);
    }
    return mRecipeModel;
  }
}
