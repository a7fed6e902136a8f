/*
 * Help topic record holding a topic name and its URL string.
 */
package com.bririra.data.model;

import com.bririra.data.IModel;

public class HelpTopicModel extends IModel
{
  public String topicName;
  public String topicUrl;

  public HelpTopicModel(long id)
  {
    super(id);
  }
}
