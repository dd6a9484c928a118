/*
 * Holds the single layout resource identifier for the rate dialog.
 */
package com.ixtafen.dialog.rate;

public final class R$layout {
  public static final int ixtafen_lib_rate_layout = 0x7f0e0079;

  private R$layout() {}
}
