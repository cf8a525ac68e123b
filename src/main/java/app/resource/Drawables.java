/*
 * Holds a second table of named int constants in the same form as Dimens, but over its own value
 * range: every field lies between 2131165184 and 2131166230, above the highest Dimens value, so
 * the two classes never share a value. Fields are listed in name order and their values ascend
 * strictly from top to bottom, in consecutive runs broken by gaps. As compile-time constants the
 * values are copied into reading classes when those are compiled, so a change here reaches callers
 * only after they are rebuilt.
 */
package app.resource;

/**
 * Final and holding only static fields, like Dimens, so there is nothing to construct or
 * initialise before a field is read.
 */
public final class Drawables {
   /**
    * First run: 86 consecutive values from 2131165184 here to 2131165269 at abc_vector_test, one
    * per abc_ name in listed order.
    */
   public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
   public static final int abc_action_bar_item_background_material = 2131165185;
   public static final int abc_btn_borderless_material = 2131165186;
   public static final int abc_btn_check_material = 2131165187;
   public static final int abc_btn_check_material_anim = 2131165188;
   /**
    * Numbered suffixes such as _000 and _015 are plain text in the name; they sort as text, so
    * _000 comes first and gets the smaller value, 2131165189 against 2131165190.
    */
   public static final int abc_btn_check_to_on_mtrl_000 = 2131165189;
   public static final int abc_btn_check_to_on_mtrl_015 = 2131165190;
   public static final int abc_btn_colored_material = 2131165191;
   public static final int abc_btn_default_mtrl_shape = 2131165192;
   public static final int abc_btn_radio_material = 2131165193;
   public static final int abc_btn_radio_material_anim = 2131165194;
   public static final int abc_btn_radio_to_on_mtrl_000 = 2131165195;
   public static final int abc_btn_radio_to_on_mtrl_015 = 2131165196;
   /**
    * The same text ordering holds for the five-digit suffixes: _00001 gets 2131165197 and _00012
    * gets 2131165198, one apart despite the larger gap between the digits.
    */
   public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165197;
   public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165198;
   public static final int abc_cab_background_internal_bg = 2131165199;
   public static final int abc_cab_background_top_material = 2131165200;
   public static final int abc_cab_background_top_mtrl_alpha = 2131165201;
   public static final int abc_control_background_material = 2131165202;
   public static final int abc_dialog_material_background = 2131165203;
   public static final int abc_edit_text_material = 2131165204;
   public static final int abc_ic_ab_back_material = 2131165205;
   public static final int abc_ic_arrow_drop_right_black_24dp = 2131165206;
   public static final int abc_ic_clear_material = 2131165207;
   public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165208;
   public static final int abc_ic_go_search_api_material = 2131165209;
   public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165210;
   public static final int abc_ic_menu_cut_mtrl_alpha = 2131165211;
   public static final int abc_ic_menu_overflow_material = 2131165212;
   public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165213;
   public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165214;
   public static final int abc_ic_menu_share_mtrl_alpha = 2131165215;
   public static final int abc_ic_search_api_material = 2131165216;
   public static final int abc_ic_star_black_16dp = 2131165217;
   public static final int abc_ic_star_black_36dp = 2131165218;
   public static final int abc_ic_star_black_48dp = 2131165219;
   public static final int abc_ic_star_half_black_16dp = 2131165220;
   public static final int abc_ic_star_half_black_36dp = 2131165221;
   public static final int abc_ic_star_half_black_48dp = 2131165222;
   public static final int abc_ic_voice_search_api_material = 2131165223;
   public static final int abc_item_background_holo_dark = 2131165224;
   public static final int abc_item_background_holo_light = 2131165225;
   public static final int abc_list_divider_material = 2131165226;
   public static final int abc_list_divider_mtrl_alpha = 2131165227;
   public static final int abc_list_focused_holo = 2131165228;
   public static final int abc_list_longpressed_holo = 2131165229;
   public static final int abc_list_pressed_holo_dark = 2131165230;
   public static final int abc_list_pressed_holo_light = 2131165231;
   public static final int abc_list_selector_background_transition_holo_dark = 2131165232;
   public static final int abc_list_selector_background_transition_holo_light = 2131165233;
   public static final int abc_list_selector_disabled_holo_dark = 2131165234;
   public static final int abc_list_selector_disabled_holo_light = 2131165235;
   public static final int abc_list_selector_holo_dark = 2131165236;
   public static final int abc_list_selector_holo_light = 2131165237;
   public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;
   public static final int abc_popup_background_mtrl_mult = 2131165239;
   public static final int abc_ratingbar_indicator_material = 2131165240;
   public static final int abc_ratingbar_material = 2131165241;
   public static final int abc_ratingbar_small_material = 2131165242;
   public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;
   public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;
   public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;
   public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;
   public static final int abc_scrubber_track_mtrl_alpha = 2131165247;
   public static final int abc_seekbar_thumb_material = 2131165248;
   public static final int abc_seekbar_tick_mark_material = 2131165249;
   public static final int abc_seekbar_track_material = 2131165250;
   public static final int abc_spinner_mtrl_am_alpha = 2131165251;
   public static final int abc_spinner_textfield_background_material = 2131165252;
   public static final int abc_switch_thumb_material = 2131165253;
   public static final int abc_switch_track_mtrl_alpha = 2131165254;
   public static final int abc_tab_indicator_material = 2131165255;
   public static final int abc_tab_indicator_mtrl_alpha = 2131165256;
   public static final int abc_text_cursor_material = 2131165257;
   public static final int abc_text_select_handle_left_mtrl_dark = 2131165258;
   public static final int abc_text_select_handle_left_mtrl_light = 2131165259;
   public static final int abc_text_select_handle_middle_mtrl_dark = 2131165260;
   public static final int abc_text_select_handle_middle_mtrl_light = 2131165261;
   public static final int abc_text_select_handle_right_mtrl_dark = 2131165262;
   public static final int abc_text_select_handle_right_mtrl_light = 2131165263;
   public static final int abc_textfield_activated_mtrl_alpha = 2131165264;
   public static final int abc_textfield_default_mtrl_alpha = 2131165265;
   public static final int abc_textfield_search_activated_mtrl_alpha = 2131165266;
   public static final int abc_textfield_search_default_mtrl_alpha = 2131165267;
   public static final int abc_textfield_search_material = 2131165268;
   public static final int abc_vector_test = 2131165269;
   /**
    * Gap of 64 after 2131165269; the btn_checkbox_ names fill four consecutive values, 2131165333
    * to 2131165336.
    */
   public static final int btn_checkbox_checked_mtrl = 2131165333;
   public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165334;
   public static final int btn_checkbox_unchecked_mtrl = 2131165335;
   public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165336;
   /**
    * Only a gap of 4 separates this run from the checkbox one (2131165336 to 2131165340), so the
    * three numbers 2131165337 to 2131165339 belong to no field here; the btn_radio_ run then ends
    * at 2131165343.
    */
   public static final int btn_radio_off_mtrl = 2131165340;
   public static final int btn_radio_off_to_on_mtrl_animation = 2131165341;
   public static final int btn_radio_on_mtrl = 2131165342;
   public static final int btn_radio_on_to_off_mtrl_animation = 2131165343;
   /**
    * Jump of 532 from 2131165343; the notification_ and notify_ names form one unbroken run of 12
    * values, 2131165875 to 2131165886, because notify_ sorts directly after every notification_
    * name.
    */
   public static final int notification_action_background = 2131165875;
   public static final int notification_bg = 2131165876;
   public static final int notification_bg_low = 2131165877;
   public static final int notification_bg_low_normal = 2131165878;
   public static final int notification_bg_low_pressed = 2131165879;
   public static final int notification_bg_normal = 2131165880;
   public static final int notification_bg_normal_pressed = 2131165881;
   public static final int notification_icon_background = 2131165882;
   public static final int notification_template_icon_bg = 2131165883;
   public static final int notification_template_icon_low_bg = 2131165884;
   public static final int notification_tile_bg = 2131165885;
   public static final int notify_panel_notification_icon_bg = 2131165886;
   /**
    * Final jump of 343 to 2131166229; the two tooltip_frame_ values are the largest in either
    * class, so any number above 2131166230 matches no field in Dimens or Drawables.
    */
   public static final int tooltip_frame_dark = 2131166229;
   public static final int tooltip_frame_light = 2131166230;
}
