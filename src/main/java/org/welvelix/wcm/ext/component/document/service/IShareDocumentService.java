package org.welvelix.wcm.ext.component.document.service;

import javax.jcr.Node;

/**
 * Shares documents of the repository with spaces.
 */
public interface IShareDocumentService {

  /**
   * @return whether the user may read the document of that identifier in the workspace: he owns it,
   *         or it gives the permission to read to him or to one of his memberships
   */
  boolean canRead(String user, String workspace, String id);

  /**
   * Gives the members of a space's group a permission on the document and, when asked, a link to it
   * in the space's documents ({@code /Groups<groupId>/Documents/Shared}).
   *
   * @param sharer the user name of who shares it, written to the log
   * @param permission the permission given, e.g. {@code read}
   * @return the identifier of the link, null without one
   */
  String publishDocumentToSpace(String groupId, Node node, String sharer, String permission, Boolean link);
}
