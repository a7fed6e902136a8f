/*
 * Recipe record that keeps the ingredients, instructions, nutrition and wine pairings each in a
 * single string, alongside image and credit fields.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class RecipeModel extends IModel
{
  public String recipeName;
  public String header;
  public String thumbnailURL;
  public String imageURL;
  public String imageCredit;
  public String ingredients;
  public String instructions;
  public String nutrition;
  public String winePairings;

  public RecipeModel(long id)
  {
    super(id);
  }
}
