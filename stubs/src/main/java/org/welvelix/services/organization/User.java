// Stand-in for the platform's User of the organization directory.
package org.welvelix.services.organization;

public interface User {

  String getUserName();

  String getFirstName();

  String getLastName();

  String getEmail();
}
