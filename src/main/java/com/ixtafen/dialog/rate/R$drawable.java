/*
 * Integer identifiers for the rate dialog's drawable resources: backgrounds, a close icon, on and
 * off rating states, two images and a rating bar background. The class cannot be instantiated.
 */
package com.ixtafen.dialog.rate;

public final class R$drawable {
  public static final int ixtafen_lib_rate_bt_bg = 0x7f08014b;

  public static final int ixtafen_lib_rate_dialog_bg = 0x7f08014c;

  public static final int ixtafen_lib_rate_ic_close = 0x7f08014d;

  public static final int ixtafen_lib_rate_ic_rate_off = 0x7f08014e;

  public static final int ixtafen_lib_rate_ic_rate_on = 0x7f08014f;

  public static final int ixtafen_lib_rate_img_hand = 0x7f080150;

  public static final int ixtafen_lib_rate_img_rate = 0x7f080151;

  public static final int ixtafen_lib_rate_ratingbar_bg = 0x7f080152;

  private R$drawable() {}
}
