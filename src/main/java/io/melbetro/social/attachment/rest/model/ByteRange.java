package io.melbetro.social.attachment.rest.model;

/**
 * A single byte range of a file, both bounds inclusive.
 *
 * @param start first byte
 * @param end   last byte
 */
public record ByteRange(long start, long end) {

  /** A range that no byte of the file answers. */
  public static final ByteRange UNSATISFIABLE = new ByteRange(0, -1);

  public long length() {
    return end - start + 1;
  }

  public boolean satisfiable() {
    return this != UNSATISFIABLE;
  }
}
