import io.melbetro.social.SocialApplication;
import io.melbetro.social.usercard.service.UserCardSettingServiceImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;

/**
 * Starts the program in-process on port 8083, saves the user card settings as root over HTTP, then
 * reads them back from the settings store, where the code showing the user cards reads them.
 */
public class UserCardExample {

  public static void main(String[] args) throws Exception {
    try (ConfigurableApplicationContext context = SpringApplication.run(SocialApplication.class, "--server.port=8083")) {
      String body = """
          {"firstField":"position","secondField":"team","thirdField":"city","displayedPhone":null,"displayedEmail":"workEmail"}""";
      HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8083/user-card/settings"))
                                       .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("root:rootpass".getBytes()))
                                       .header("Content-Type", "application/json")
                                       .PUT(HttpRequest.BodyPublishers.ofString(body))
                                       .build();
      int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
      System.out.println("PUT /user-card/settings as root: " + status);
      SettingService settingService = context.getBean(SettingService.class);
      for (String name : List.of("UserCardFirstFieldSetting",
                                 "UserCardSecondFieldSetting",
                                 "UserCardThirdFieldSetting",
                                 "UserCardDisplayedPhoneSetting",
                                 "UserCardDisplayedEmailSetting")) {
        SettingValue<?> value = settingService.get(Context.GLOBAL, UserCardSettingServiceImpl.USER_CARD_SCOPE, name);
        System.out.println(name + " = " + (value == null ? null : value.getValue()));
      }
    }
  }
}
