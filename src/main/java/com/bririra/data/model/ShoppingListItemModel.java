/*
 * Shopping list entry that can be built from an ad item, an electronic coupon, a bare name, an
 * existing key or nothing. Each constructor calls initialize to zero the ids and counters and set
 * the strings to empty before it copies any source fields, so fields that no source supplies are 0
 * or empty rather than null. Constructors without an id draw a random key.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class ShoppingListItemModel extends IModel {
  public long itemIdentifier;
  public long recipeIdentifier;
  public long couponIdentifier;
  public long adItemIdentifier;
  public long departmentIdentifier;
  public long quantity;
  public String itemName;
  public String details;
  public String dealDetails;
  public String thumbnailURL;
  public long expiration;
  public String createdBy;
  public String lastUpdatedBy;
  public long createdDate;
  public long checked;
  public String usageMessage;

  // Its saves wait on the model's timer, so a delete cancels the save still pending.
  { setUsesTimer(true); }

  /**
   * Copies ad item data: details takes itemPriceDetails and thumbnailURL takes imageURL, and the
   * ad item's own key becomes adItemIdentifier, while couponIdentifier and usageMessage keep their
   * reset values.
   */
  public ShoppingListItemModel(AdItemModel aiModel) {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
    initialize();
    recipeIdentifier = aiModel.recipeIdentifier;
    adItemIdentifier = aiModel.getPrimaryKey();
    departmentIdentifier = aiModel.departmentIdentifier;
    itemName = aiModel.itemName;
    details = aiModel.itemPriceDetails;
    dealDetails = aiModel.dealDetails;
    thumbnailURL = aiModel.imageURL;
    expiration = aiModel.expiration;
  }

  /**
   * Copies coupon data: details takes consumerInstructions and dealDetails takes
   * purchaseDescription, and the coupon's key becomes couponIdentifier, while departmentIdentifier
   * and adItemIdentifier stay 0.
   */
  public ShoppingListItemModel(ECouponModel ecModel) {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
    initialize();
    couponIdentifier = ecModel.getPrimaryKey();
    itemName = ecModel.couponName;
    details = ecModel.consumerInstructions;
    dealDetails = ecModel.purchaseDescription;
    usageMessage = ecModel.usageMessage;
    thumbnailURL = ecModel.imageURL;
    expiration = ecModel.expiration;
  }

  public ShoppingListItemModel(String itemNameIn) {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
    initialize();
    itemName = itemNameIn;
  }

  public ShoppingListItemModel(long id) {
    super(id);
    initialize();
  }

  public ShoppingListItemModel() {
    super(mRandom.nextInt() + (Integer.MAX_VALUE + 1L));
    initialize();
  }

  /**
   * Must run before any field copying in the constructors, or it would blank the values just
   * copied.
   */
  private void initialize() {
    itemIdentifier    = 0;
    recipeIdentifier  = 0;
    couponIdentifier  = 0;
    adItemIdentifier  = 0;
    departmentIdentifier = 0;
    quantity = 0;
    checked  = 0;
    createdDate = 0;
    expiration = 0;
    itemName = "";
    details = "";
    dealDetails = "";
    createdBy = "";
    lastUpdatedBy = "";
    usageMessage = "";
    thumbnailURL = "";
  }
}
