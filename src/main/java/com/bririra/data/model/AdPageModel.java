/*
 * Ad page record holding a page name and a thumbnail string.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class AdPageModel extends IModel {
  public String pageName;
  public String thumbnail;

  public AdPageModel(long id) {
    super(id);
  }
}
