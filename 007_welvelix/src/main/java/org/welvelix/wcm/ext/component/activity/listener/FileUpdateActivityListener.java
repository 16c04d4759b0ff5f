package org.welvelix.wcm.ext.component.activity.listener;

import java.util.List;

/**
 * The activity stream's list of the file properties whose change is an edit of the file, making a
 * "file updated" activity. The document analytics count the same edits.
 */
public class FileUpdateActivityListener {

  /** The edited file properties, shared with the document analytics, in the order of {@link #editedField}. */
  public static final List<String> EDITED_FILE_PROPERTIES = List.of("jcr:data",
                                                                   "dc:description",
                                                                   "exo:title",
                                                                   "exo:summary",
                                                                   "exo:language",
                                                                   "dc:title",
                                                                   "dc:creator",
                                                                   "dc:source");

  private String[]                 editedField            = EDITED_FILE_PROPERTIES.toArray(new String[0]);
}
