import java.io.ByteArrayInputStream;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;

import io.melbetro.social.SocialApplication;
import io.melbetro.social.hidden.service.HiddenApplicationService;
import io.melbetro.spring.web.security.PortalAuthenticationManager;

/**
 * The README's example: starts the program in-process, then makes the calls that hosts outside
 * this code make, one method per job. The program stays up for the README's curl calls until
 * Ctrl-C.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    ConfigurableApplicationContext context = SpringApplication.run(SocialApplication.class, args);
    attachment(context);
    hiddenApplications(context);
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

  /**
   * Hidden applications (#5): the links application's administration. john and mary sign in and hide
   * the widget Untitled-1-abc; Untitled-2-def is allowed to be hidden and their choices copied to it;
   * disallowing it again clears them; clearing Untitled-1-abc leaves the state the program started with.
   */
  static void hiddenApplications(ConfigurableApplicationContext context) throws Exception {
    HiddenApplicationService service = context.getBean(HiddenApplicationService.class);
    for (String user : List.of("john", "mary")) {
      context.getBean(PortalAuthenticationManager.class)
             .authenticate(UsernamePasswordAuthenticationToken.unauthenticated(user, user + "pass"));
      service.hide("links", "Untitled-1-abc", user);
    }
    System.out.println("isHideAllowed(links, Untitled-2-def): " + service.isHideAllowed("links", "Untitled-2-def"));
    service.setHideAllowed("links", "Untitled-2-def", true);
    System.out.println("setHideAllowed(links, Untitled-2-def, true); isHideAllowed: "
        + service.isHideAllowed("links", "Untitled-2-def"));
    service.copyHiddenChoices("links", "Untitled-1-abc", "Untitled-2-def");
    System.out.println("copyHiddenChoices(links, Untitled-1-abc, Untitled-2-def); hidden by john, mary: "
        + service.isHidden("links", "Untitled-2-def", "john") + ", " + service.isHidden("links", "Untitled-2-def", "mary"));
    service.setHideAllowed("links", "Untitled-2-def", false);
    System.out.println("setHideAllowed(links, Untitled-2-def, false); isHideAllowed: "
        + service.isHideAllowed("links", "Untitled-2-def") + "; hidden by john, mary: "
        + service.isHidden("links", "Untitled-2-def", "john") + ", " + service.isHidden("links", "Untitled-2-def", "mary"));
    service.clearHiddenChoices("links", "Untitled-1-abc");
    System.out.println("clearHiddenChoices(links, Untitled-1-abc); hidden by john, mary: "
        + service.isHidden("links", "Untitled-1-abc", "john") + ", " + service.isHidden("links", "Untitled-1-abc", "mary")
        + "; isHideAllowed: " + service.isHideAllowed("links", "Untitled-1-abc"));
  }
}
