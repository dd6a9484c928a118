/*
 * Maps names to int identifiers under the 0x7f03 prefix, with values rising by one in name order.
 * The fields hold only these numbers and no array data of their own.
 */
package com.learn.draw.sub;

/**
 * Resource IDs.
 *
 */
public final class R$array {
  private R$array() {}

  public static final int al_exo_playback_speeds = 0x7f030000;

  public static final int al_exo_speed_multiplied_by_100 = 0x7f030001;

  public static final int coloringPensDarkColorArray = 0x7f030002;

  public static final int coloringPensDarkNameArray = 0x7f030003;

  public static final int coloringPensLightColorArray = 0x7f030004;

  public static final int coloringPensLightNameArray = 0x7f030005;

  public static final int darkColoringColors = 0x7f030006;

  public static final int darkLineColors = 0x7f030007;

  public static final int follow_array = 0x7f030008;

  public static final int lightColoringColors = 0x7f030009;

  public static final int lightLineColors = 0x7f03000a;

  public static final int linePensDarkColorArray = 0x7f03000b;

  public static final int linePensDarkNameArray = 0x7f03000c;

  public static final int linePensLightColorArray = 0x7f03000d;

  public static final int linePensLightNameArray = 0x7f03000e;

  /**
   * This is the sixteenth field, so its value is 0x7f030000 + 15 = 0x7f03000f.
   */
  public static final int randomColor = 0x7f03000f;
}
