/*
 * Holds a single int identifier, 0x7f090000, the first value under its 0x7f09 prefix.
 */
package com.learn.draw.sub;

/**
 * Resource IDs.
 *
 */
public final class R$font {
  private R$font() {}

  public static final int roboto_medium_numbers = 0x7f090000;
}
