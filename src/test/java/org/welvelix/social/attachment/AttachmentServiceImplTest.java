/*
 * Saves a generated PNG as an attachment under one identity, then reads it back as that owner,
 * both whole and resized to a bounding box. It also checks that the object is not public and that
 * a second identity is refused.
 */
package org.welvelix.social.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.welvelix.commons.file.services.FileService;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;

public class AttachmentServiceImplTest {

  @Test
  public void theOwnerReadsTheFileResizedWhenAskedAndNobodyElseDoes() throws Exception {
    AttachmentService attachmentService = new AttachmentServiceImpl(new FileService());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A new TYPE_INT_RGB image is all black, and its encoded bytes are both what is stored and the
    // size the plain read must return.
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
    Identity john = new Identity("john");

    // The returned detail's id is the key for every later read of this attachment.
    ObjectAttachmentDetail attachment = attachmentService.saveAttachment("contentBlock",
                                                                         "block",
                                                                         "image.png",
                                                                         "image/png",
                                                                         new ByteArrayInputStream(png.toByteArray()),
                                                                         false,
                                                                         john);

    // With no size given, the owner gets the stored bytes unchanged, so the count equals what
    // ImageIO wrote.
    assertEquals(png.size(), attachmentService.getAttachment("contentBlock", "block", attachment.id(), john).size());
    // 200x100 fits in 100x100 as 100x50.
    BufferedImage resized = ImageIO.read(attachmentService.getAttachmentInputStream("contentBlock",
                                                                                    "block",
                                                                                    attachment.id(),
                                                                                    "100x100",
                                                                                    john));
    // Width is the limiting side: 100/200 scales both sides by one half, so 100 becomes 50 and the
    // 2:1 ratio holds.
    assertEquals(100, resized.getWidth());
    assertEquals(50, resized.getHeight());
    // The attachment's object is not public, which is the case where a reader other than the owner
    // is expected to be refused below.
    assertFalse(attachmentService.isPublic("contentBlock", "block"));
    // The same attachment id read by another identity fails with IllegalAccessException instead of
    // returning data.
    assertThrows(IllegalAccessException.class,
                 () -> attachmentService.getAttachment("contentBlock", "block", attachment.id(), new Identity("mary")));
  }
}
