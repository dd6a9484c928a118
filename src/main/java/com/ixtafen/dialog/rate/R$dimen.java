/*
 * Integer resource identifiers for the rate dialog's dimension entries; the private constructor
 * keeps the class from being instantiated, so it only holds constants.
 */
package com.ixtafen.dialog.rate;

public final class R$dimen {
  public static final int ixtafen_lib_rate_dp_16 = 0x7f07011f;

  public static final int ixtafen_lib_rate_dp_8 = 0x7f070120;

  public static final int ixtafen_lib_rate_sp_12 = 0x7f070121;

  public static final int ixtafen_lib_rate_sp_14 = 0x7f070122;

  public static final int ixtafen_lib_rate_sp_16 = 0x7f070123;

  public static final int ixtafen_lib_rate_sp_8 = 0x7f070124;

  private R$dimen() {}
}
