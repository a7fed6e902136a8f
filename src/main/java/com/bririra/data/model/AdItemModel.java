/*
 * Ad item record holding the ids of its page and department, a linked recipe's id, name, keywords
 * and image, plus price and deal text, an image URL and an expiration value.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class AdItemModel extends IModel {
  public long adPageIdentifier;
  public long departmentIdentifier;
  public long recipeIdentifier;
  public String recipeName;
  public String recipeKeywords;
  public String recipeImageURL;
  public long expiration;
  public String itemName;
  public String itemPrice;
  public String itemPriceDetails;
  public String itemHeading;
  public String dealDetails;
  public String imageURL;

  public AdItemModel(long id) {
    super(id);
  }
}
