/*
 * Saved recipe entry linking a user to a recipe, with a modification date and a stored name and
 * thumbnail.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class UserRecipeBoxModel extends IModel {
  public long recipeIdentifier;
  public long userIdentifier;
  public long dateModified;
  public String recipeName;
  public String thumbnailUrl;

  public UserRecipeBoxModel() {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
  }

  public UserRecipeBoxModel(long id) {
    super(id);
  }
}
