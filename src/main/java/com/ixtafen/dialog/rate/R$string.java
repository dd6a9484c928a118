/*
 * Identifiers for the rate dialog's string resources, covering its button label, tip and title.
 */
package com.ixtafen.dialog.rate;

public final class R$string {
  public static final int ixtafen_lib_rate_bt = 0x7f1300c3;

  public static final int ixtafen_lib_rate_tip = 0x7f1300c4;

  public static final int ixtafen_lib_rate_title = 0x7f1300c5;

  private R$string() {}
}
