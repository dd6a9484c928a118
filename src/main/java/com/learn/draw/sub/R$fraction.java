/*
 * Holds two int identifiers, 0x7f0a0000 and 0x7f0a0001; the fields store only these numbers and no
 * fractional amount.
 */
package com.learn.draw.sub;

/**
 * Resource IDs.
 *
 */
public final class R$fraction {
  private R$fraction() {}

  public static final int ewpolicy_dialog_width_percent = 0x7f0a0000;

  public static final int sdk_dialog_width_percent = 0x7f0a0001;
}
