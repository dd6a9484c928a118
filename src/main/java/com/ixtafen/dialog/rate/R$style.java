/*
 * Style resource identifiers for the rate dialog and its rating bar.
 */
package com.ixtafen.dialog.rate;

public final class R$style {
  public static final int IxtafenRateDialog = 0x7f140111;

  public static final int IxtafenRateRatingBar = 0x7f140112;

  private R$style() {}
}
