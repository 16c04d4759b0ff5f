// Stand-in for the portal's layout ModelObject: an element of a page's layout.
package org.welvelix.portal.config.model;

public abstract class ModelObject {
}
