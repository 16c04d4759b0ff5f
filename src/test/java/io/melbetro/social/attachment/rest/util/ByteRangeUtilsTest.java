package io.melbetro.social.attachment.rest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.melbetro.social.attachment.rest.model.ByteRange;

import org.junit.Test;

public class ByteRangeUtilsTest {

  private static final long LENGTH = 1000;

  @Test
  public void aRangeInsideTheFileIsReadWithItsTwoBounds() {
    assertEquals(new ByteRange(100, 199), ByteRangeUtils.parse("bytes=100-199", LENGTH));
    // Both bounds are inclusive, so 100-199 holds 199 - 100 + 1 = 100 bytes.
    assertEquals(100, ByteRangeUtils.parse("bytes=100-199", LENGTH).length());
    assertEquals(new ByteRange(0, 0), ByteRangeUtils.parse("bytes=0-0", LENGTH));
    // Spaces around the header are ignored.
    assertEquals(new ByteRange(999, 999), ByteRangeUtils.parse(" bytes=999-999 ", LENGTH));
  }

  @Test
  public void anOpenEndedRangeEndsWithTheFile() {
    assertEquals(new ByteRange(100, 999), ByteRangeUtils.parse("bytes=100-", LENGTH));
    assertEquals(new ByteRange(0, 999), ByteRangeUtils.parse("bytes=0-", LENGTH));
  }

  @Test
  public void aLastByteAfterTheEndIsBroughtBackToIt() {
    // The last byte is capped at LENGTH - 1 = 999.
    assertEquals(new ByteRange(900, 999), ByteRangeUtils.parse("bytes=900-5000", LENGTH));
  }

  @Test
  public void aSuffixRangeCountsFromTheEnd() {
    // The last 100 of 1000 bytes run from 1000 - 100 = 900 to 999.
    assertEquals(new ByteRange(900, 999), ByteRangeUtils.parse("bytes=-100", LENGTH));
    // A suffix longer than the file starts at 0, since 1000 - 5000 would be negative.
    assertEquals(new ByteRange(0, 999), ByteRangeUtils.parse("bytes=-5000", LENGTH));
  }

  @Test
  public void aRangeOutsideTheFileIsNotSatisfiable() {
    // A range starting at or after the end, or asked of an empty file, has no byte to answer for
    assertSame(ByteRange.UNSATISFIABLE, ByteRangeUtils.parse("bytes=1000-", LENGTH));
    assertSame(ByteRange.UNSATISFIABLE, ByteRangeUtils.parse("bytes=1000-1200", LENGTH));
    // A suffix of zero asks for no byte. A bare "bytes=-" is unreadable instead and gets the whole
    // file.
    assertSame(ByteRange.UNSATISFIABLE, ByteRangeUtils.parse("bytes=-0", LENGTH));
    assertSame(ByteRange.UNSATISFIABLE, ByteRangeUtils.parse("bytes=0-", 0));
    assertSame(ByteRange.UNSATISFIABLE, ByteRangeUtils.parse("bytes=-10", 0));
    assertFalse(ByteRange.UNSATISFIABLE.satisfiable());
    assertTrue(new ByteRange(0, 1).satisfiable());
  }

  @Test
  public void whatIsNoSingleByteRangeAsksForTheWholeFile() {
    // An absent or ignored Range question is answered with the whole file
    assertNull(ByteRangeUtils.parse(null, LENGTH));
    assertNull(ByteRangeUtils.parse("", LENGTH));
    assertNull(ByteRangeUtils.parse("bytes=0-99,200-299", LENGTH));                 // several ranges
    assertNull(ByteRangeUtils.parse("items=0-99", LENGTH));                         // another unit
    assertNull(ByteRangeUtils.parse("bytes=-", LENGTH));
    assertNull(ByteRangeUtils.parse("bytes=200-100", LENGTH));                      // an empty range
    assertNull(ByteRangeUtils.parse("bytes=a-b", LENGTH));                          // neither a range
    // Twenty digits overflow a long. The overflow is handled like any other unreadable range: the
    // whole file is answered rather than an exception thrown.
    assertNull(ByteRangeUtils.parse("bytes=99999999999999999999-", LENGTH));        // out of range
  }

  @Test
  public void aRangeIsConditionedByTheTagTheClientHolds() {
    assertTrue(ByteRangeUtils.matches(null, "12-0x0"));
    assertTrue(ByteRangeUtils.matches("", "12-0x0"));
    assertTrue(ByteRangeUtils.matches("\"12-0x0\"", "12-0x0"));
    assertFalse(ByteRangeUtils.matches("\"11-0x0\"", "12-0x0"));                    // the file changed
    // Only a strong tag can answer a partial content
    assertFalse(ByteRangeUtils.matches("12-0x0", "12-0x0"));                        // not a quoted tag
    assertFalse(ByteRangeUtils.matches("W/\"12-0x0\"", "12-0x0"));                  // a weak tag
    // If-Range dates are never compared, so a date always loses the range.
    assertFalse(ByteRangeUtils.matches("Wed, 21 Oct 2026 07:28:00 GMT", "12-0x0")); // no date is understood
  }

}
