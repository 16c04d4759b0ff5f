// Stand-in for the platform's UserProfile: the attributes (position, phone...) the directory keeps for a user.
package org.welvelix.services.organization;

import java.util.Map;

public interface UserProfile {

  String getUserName();

  void setAttribute(String name, String value);

  Map<String, String> getUserInfoMap();
}
