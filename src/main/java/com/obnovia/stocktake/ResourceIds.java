/*
 * Maps names such as abc_tint_edittext, switch_thumb_material_dark and viewfinder_mask to fixed
 * int values, so code can use a name in place of the raw number. Most constants get their value
 * where they are declared. Sixteen are blank finals that the static block at the end assigns.
 * Values rise in step with the alphabetical order of the names, so no two are equal.
 */
package com.obnovia.stocktake;

/**
 * Has no instance members; every value is read through the class name.
 */
public final class ResourceIds {
  /**
   * Initialised in its declaration, so it is a compile-time constant: javac copies 2131034113 into
   * each class that reads it, and a changed value reaches that class only when it is recompiled.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 2131034113;
  public static final int abc_background_cache_hint_selector_material_light = 2131034114;
  public static final int abc_btn_colored_borderless_text_material = 2131034115;
  public static final int abc_btn_colored_text_material = 2131034116;
  public static final int abc_color_highlight_material = 2131034117;
  public static final int abc_hint_foreground_material_dark = 2131034118;
  public static final int abc_hint_foreground_material_light = 2131034119;
  public static final int abc_input_method_navigation_guard = 2131034120;
  public static final int abc_primary_text_disable_only_material_dark = 2131034121;
  public static final int abc_primary_text_disable_only_material_light = 2131034122;
  public static final int abc_primary_text_material_dark = 2131034123;
  public static final int abc_primary_text_material_light = 2131034124;
  public static final int abc_search_url_text = 2131034125;
  public static final int abc_search_url_text_normal = 2131034126;
  public static final int abc_search_url_text_pressed = 2131034127;
  public static final int abc_search_url_text_selected = 2131034128;
  public static final int abc_secondary_text_material_dark = 2131034129;
  public static final int abc_secondary_text_material_light = 2131034130;
  public static final int abc_tint_btn_checkable = 2131034131;
  public static final int abc_tint_default = 2131034132;
  public static final int abc_tint_edittext = 2131034133;
  public static final int abc_tint_seek_thumb = 2131034134;
  public static final int abc_tint_spinner = 2131034135;
  public static final int abc_tint_switch_track = 2131034136;
  public static final int accent_material_dark = 2131034137;
  public static final int accent_material_light = 2131034138;
  /**
   * No entry has 2131034139: values jump from 2131034138 to 2131034140, so a value cannot be found
   * by counting from a neighbour.
   */
  public static final int androidx_core_ripple_material_light = 2131034140;
  public static final int androidx_core_secondary_text_default_material_light = 2131034141;
  public static final int background_floating_material_dark = 2131034142;
  public static final int background_floating_material_light = 2131034143;
  public static final int background_material_dark = 2131034144;
  public static final int background_material_light = 2131034145;
  /**
   * Blank final assigned in the static block, so it is not a compile-time constant: readers fetch
   * it at run time, and it cannot serve as a switch case label.
   */
  public static final int blue;
  public static final int bright_foreground_disabled_material_dark = 2131034155;
  public static final int bright_foreground_disabled_material_light = 2131034156;
  public static final int bright_foreground_inverse_material_dark = 2131034157;
  public static final int bright_foreground_inverse_material_light = 2131034158;
  public static final int bright_foreground_material_dark = 2131034159;
  public static final int bright_foreground_material_light = 2131034160;
  public static final int button_material_dark = 2131034164;
  public static final int button_material_light = 2131034165;
  /**
   * Another blank final; its static-block value 2131034166 keeps it between button_material_light
   * (2131034165) and color_error (2131034168) in value order.
   */
  public static final int color_black;
  public static final int color_error;
  public static final int color_graye;
  /**
   * This one and color_red have inline values and are compile-time constants, while color_black,
   * color_error, color_graye, color_green and color_white in the same run are not.
   */
  public static final int color_graye0 = 2131034170;
  public static final int color_green;
  public static final int color_red = 2131034176;
  public static final int color_white;
  public static final int common_google_signin_btn_text_dark = 2131034181;
  public static final int common_google_signin_btn_text_dark_default = 2131034182;
  public static final int common_google_signin_btn_text_dark_disabled = 2131034183;
  public static final int common_google_signin_btn_text_dark_focused = 2131034184;
  public static final int common_google_signin_btn_text_dark_pressed = 2131034185;
  public static final int common_google_signin_btn_text_light = 2131034186;
  public static final int common_google_signin_btn_text_light_default = 2131034187;
  public static final int common_google_signin_btn_text_light_disabled = 2131034188;
  public static final int common_google_signin_btn_text_light_focused = 2131034189;
  public static final int common_google_signin_btn_text_light_pressed = 2131034190;
  public static final int common_google_signin_btn_tint = 2131034191;
  public static final int dim_foreground_disabled_material_dark = 2131034204;
  public static final int dim_foreground_disabled_material_light = 2131034205;
  public static final int dim_foreground_material_dark = 2131034206;
  public static final int dim_foreground_material_light = 2131034207;
  public static final int error_color_material_dark = 2131034212;
  public static final int error_color_material_light = 2131034213;
  public static final int foreground_material_dark = 2131034214;
  public static final int foreground_material_light = 2131034215;
  public static final int gray_e3 = 2131034217;
  /**
   * green and green_fwm are blank finals; their static-block values 2131034218 and 2131034222 sit
   * between gray_e3 (2131034217) and highlighted_text_material_dark (2131034228).
   */
  public static final int green;
  public static final int green_fwm;
  public static final int highlighted_text_material_dark = 2131034228;
  public static final int highlighted_text_material_light = 2131034229;
  public static final int material_blue_grey_800 = 2131034252;
  public static final int material_blue_grey_900 = 2131034253;
  public static final int material_blue_grey_950 = 2131034254;
  public static final int material_deep_teal_200 = 2131034255;
  public static final int material_deep_teal_500 = 2131034256;
  public static final int material_grey_100 = 2131034257;
  public static final int material_grey_300 = 2131034258;
  public static final int material_grey_50 = 2131034259;
  public static final int material_grey_600 = 2131034260;
  public static final int material_grey_800 = 2131034261;
  public static final int material_grey_850 = 2131034262;
  public static final int material_grey_900 = 2131034263;
  public static final int notification_action_color_filter = 2131034272;
  public static final int notification_icon_bg_color = 2131034273;
  public static final int notification_material_background_media_default_color = 2131034274;
  public static final int orange = 2131034276;
  /**
   * Blank final set to 2131034293 in the static block, which places it after orange (2131034276)
   * and before primary_dark_material_dark (2131034296).
   */
  public static final int possible_result_points;
  public static final int primary_dark_material_dark = 2131034296;
  public static final int primary_dark_material_light = 2131034297;
  public static final int primary_material_dark = 2131034298;
  public static final int primary_material_light = 2131034299;
  public static final int primary_text_default_material_dark = 2131034300;
  public static final int primary_text_default_material_light = 2131034301;
  public static final int primary_text_disabled_material_dark = 2131034302;
  public static final int primary_text_disabled_material_light = 2131034303;
  /**
   * red and result_view are both blank finals; the value 2131034313 of result_view lies right next
   * to the 2131034314 of ripple_material_dark.
   */
  public static final int red;
  public static final int result_view;
  public static final int ripple_material_dark = 2131034314;
  public static final int ripple_material_light = 2131034315;
  public static final int secondary_text_default_material_dark = 2131034328;
  public static final int secondary_text_default_material_light = 2131034329;
  public static final int secondary_text_disabled_material_dark = 2131034330;
  public static final int secondary_text_disabled_material_light = 2131034331;
  public static final int switch_thumb_disabled_material_dark = 2131034351;
  public static final int switch_thumb_disabled_material_light = 2131034352;
  public static final int switch_thumb_material_dark = 2131034353;
  public static final int switch_thumb_material_light = 2131034354;
  public static final int switch_thumb_normal_material_dark = 2131034355;
  public static final int switch_thumb_normal_material_light = 2131034356;
  /**
   * theme is a blank final but theme_light is not, so readers of theme_light must be recompiled to
   * see a new value, while readers of theme see it at run time.
   */
  public static final int theme;
  public static final int theme_light = 2131034361;
  public static final int theme_title;
  public static final int tooltip_background_dark = 2131034366;
  public static final int tooltip_background_light = 2131034367;
  /**
   * The last three entries are blank finals whose consecutive values, 2131034375 to 2131034377,
   * are assigned at the end of the static block.
   */
  public static final int viewfinder_frame;
  public static final int viewfinder_laser;
  public static final int viewfinder_mask;

  static {
    // Runs once when the class is initialised; each blank final above must be assigned exactly
    // once here, or the class does not compile.
    blue = 2131034152;
    color_black = 2131034166;
    color_error = 2131034168;
    color_graye = 2131034169;
    color_green = 2131034171;
    color_white = 2131034178;
    green = 2131034218;
    green_fwm = 2131034222;
    possible_result_points = 2131034293;
    red = 2131034307;
    result_view = 2131034313;
    theme = 2131034360;
    theme_title = 2131034362;
    viewfinder_frame = 2131034375;
    viewfinder_laser = 2131034376;
    viewfinder_mask = 2131034377;
  }
}
