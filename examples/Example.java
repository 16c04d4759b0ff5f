import java.io.ByteArrayInputStream;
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
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;

import io.melbetro.social.SocialApplication;
import io.melbetro.social.usercard.service.UserCardSettingServiceImpl;

/**
 * The README's example: starts the program in-process, then makes the calls that hosts outside
 * this code make, one method per job. The program stays up for the README's curl calls until
 * Ctrl-C.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    ConfigurableApplicationContext context = SpringApplication.run(SocialApplication.class, args);
    userCard(context);
    attachment(context);
  }

  /**
   * User card (#3): root saves the user card settings over HTTP, then they are read back from the
   * settings store, where the code showing the user cards reads them.
   */
  static void userCard(ConfigurableApplicationContext context) throws Exception {
    String body = """
        {"firstField":"position","secondField":"team","thirdField":"city","displayedPhone":null,"displayedEmail":"workEmail"}""";
    String port = context.getEnvironment().getProperty("local.server.port");
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/user-card/settings"))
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

  /** Attachments (#4): john attaches a file of 1000 bytes, byte i holding i % 256, to his content block. */
  static void attachment(ConfigurableApplicationContext context) throws Exception {
    byte[] content = new byte[1000];
    for (int i = 0; i < content.length; i++) {
      content[i] = (byte) i;
    }
    ObjectAttachmentDetail attachment = context.getBean(AttachmentService.class)
                                               .saveAttachment("contentBlock",
                                                               "block",
                                                               "video.mp4",
                                                               "video/mp4",
                                                               new ByteArrayInputStream(content),
                                                               false,
                                                               new Identity("john"));
    System.out.println("Attached: /rest/v1/social/attachments/contentBlock/block/" + attachment.id());
  }
}
