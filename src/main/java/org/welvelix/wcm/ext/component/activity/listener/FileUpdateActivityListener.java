package org.welvelix.wcm.ext.component.activity.listener;

/**
 * The activity stream's list of the file properties whose change is an edit of the file, making a
 * "file updated" activity. The document analytics count the same edits.
 */
public class FileUpdateActivityListener {

  /** The edited file properties; the document analytics keep the same list. */
  private String[] editedField = { "jcr:data", "dc:description", "exo:title", "exo:summary", "exo:language", "dc:title",
      "dc:creator", "dc:source" };
}
