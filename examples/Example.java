import java.io.ByteArrayInputStream;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;

import io.melbetro.social.SocialApplication;

/**
 * The README's example: starts the program in-process, then makes the calls that hosts outside
 * this code make, one method per job. The program stays up for the README's curl calls until
 * Ctrl-C.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    ConfigurableApplicationContext context = SpringApplication.run(SocialApplication.class, args);
    attachment(context);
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
