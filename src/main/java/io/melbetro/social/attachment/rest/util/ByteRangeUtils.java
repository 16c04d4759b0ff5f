package io.melbetro.social.attachment.rest.util;

import io.melbetro.social.attachment.rest.model.ByteRange;

/**
 * Reads the single byte range of a Range header and the condition of an If-Range header.
 */
public class ByteRangeUtils {

  private static final String BYTES_UNIT = "bytes=";

  private ByteRangeUtils() {
  }

  /**
   * @param header Range header value
   * @param length file length
   * @return the range to answer, {@link ByteRange#UNSATISFIABLE} when no byte
   *         of the file is asked for, or null when the whole file is answered
   */
  public static ByteRange parse(String header, long length) {
    if (header == null || !header.trim().startsWith(BYTES_UNIT)) {
      return null;
    }
    String spec = header.trim().substring(BYTES_UNIT.length());
    int dash = spec.indexOf('-');
    if (dash < 0 || spec.indexOf(',') >= 0) {
      return null;
    }
    try {
      String first = spec.substring(0, dash);
      String last = spec.substring(dash + 1);
      if (first.isEmpty()) {
        long suffix = Long.parseLong(last);
        if (suffix < 0) {
          return null;
        }
        if (suffix == 0 || length == 0) {
          return ByteRange.UNSATISFIABLE;
        }
        return new ByteRange(Math.max(0, length - suffix), length - 1);
      }
      long start = Long.parseLong(first);
      long end = last.isEmpty() ? length - 1 : Long.parseLong(last);
      if (start >= length) {
        return ByteRange.UNSATISFIABLE;
      }
      if (end < start) {
        return null;
      }
      return new ByteRange(start, Math.min(end, length - 1));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * @param ifRange   If-Range header value
   * @param etagValue current entity tag value, unquoted
   * @return true when the range may be answered: no condition, or the same
   *         strong entity tag
   */
  public static boolean matches(String ifRange, String etagValue) {
    return ifRange == null || ifRange.isEmpty() || ifRange.equals("\"" + etagValue + "\"");
  }
}
