/*
 * Names int identifiers that share the prefix 0x7f0c. The number in each field is the identifier,
 * not the integer its name describes, so mtrl_badge_max_character_count does not itself hold a
 * character count. Fields run in name order with values increasing by one. As static final ints
 * set from literals, they are inlined into any class compiled against them.
 */
package com.learn.draw.sub;

/**
 * Resource IDs.
 *
 */
public final class R$integer {
  /**
   * Private, so the class serves only as a holder of static constants.
   */
  private R$integer() {}

  /**
   * Starts the run at 0x7f0c0000, and each following field adds one.
   */
  public static final int abc_config_activityDefaultDur = 0x7f0c0000;

  public static final int abc_config_activityShortDur = 0x7f0c0001;

  public static final int al_exo_media_button_opacity_percentage_disabled = 0x7f0c0002;

  public static final int al_exo_media_button_opacity_percentage_enabled = 0x7f0c0003;

  public static final int app_bar_elevation_anim_duration = 0x7f0c0004;

  public static final int bottom_sheet_slide_duration = 0x7f0c0005;

  public static final int cancel_button_image_alpha = 0x7f0c0006;

  public static final int config_tooltipAnimTime = 0x7f0c0007;

  public static final int design_snackbar_text_max_lines = 0x7f0c0008;

  public static final int design_tab_indicator_anim_duration_ms = 0x7f0c0009;

  public static final int dummy_integer = 0x7f0c000a;

  public static final int google_play_services_version = 0x7f0c000b;

  public static final int hide_password_duration = 0x7f0c000c;

  public static final int ia_ib_button_size_dp = 0x7f0c000d;

  public static final int ia_ib_toolbar_height_dp = 0x7f0c000e;

  public static final int material_motion_duration_long_1 = 0x7f0c000f;

  public static final int material_motion_duration_long_2 = 0x7f0c0010;

  public static final int material_motion_duration_medium_1 = 0x7f0c0011;

  public static final int material_motion_duration_medium_2 = 0x7f0c0012;

  public static final int material_motion_duration_short_1 = 0x7f0c0013;

  public static final int material_motion_duration_short_2 = 0x7f0c0014;

  public static final int material_motion_path = 0x7f0c0015;

  public static final int mtrl_badge_max_character_count = 0x7f0c0016;

  public static final int mtrl_btn_anim_delay_ms = 0x7f0c0017;

  public static final int mtrl_btn_anim_duration_ms = 0x7f0c0018;

  public static final int mtrl_calendar_header_orientation = 0x7f0c0019;

  public static final int mtrl_calendar_selection_text_lines = 0x7f0c001a;

  public static final int mtrl_calendar_year_selector_span = 0x7f0c001b;

  public static final int mtrl_card_anim_delay_ms = 0x7f0c001c;

  public static final int mtrl_card_anim_duration_ms = 0x7f0c001d;

  public static final int mtrl_chip_anim_duration = 0x7f0c001e;

  public static final int mtrl_tab_indicator_anim_duration_ms = 0x7f0c001f;

  public static final int show_password_duration = 0x7f0c0020;

  public static final int status_bar_notification_info_maxnum = 0x7f0c0021;

  /**
   * This is the 35th and final field, so its value is 0x7f0c0000 + 34 = 0x7f0c0022; the next value
   * in this sequence would be 0x7f0c0023.
   */
  public static final int tt_video_progress_max = 0x7f0c0022;
}
