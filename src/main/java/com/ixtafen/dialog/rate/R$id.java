/*
 * Integer identifiers of the views inside the rate dialog layout, passed to findViewById; the
 * class only holds constants.
 */
package com.ixtafen.dialog.rate;

public final class R$id {
  public static final int btRate = 0x7f0b00dd;

  public static final int conLayout = 0x7f0b0124;

  public static final int ivClose = 0x7f0b0274;

  public static final int ivHand = 0x7f0b0275;

  public static final int ratingBar = 0x7f0b03b8;

  public static final int tvTip = 0x7f0b058f;

  private R$id() {}
}
