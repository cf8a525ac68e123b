/*
 * Holds a table of named int constants that other code can refer to by field name instead of by
 * raw number; the class has no methods, no changing state and no call order to respect. Values
 * rise strictly from the first field to the last, so no two fields here share a value, and they
 * run in consecutive blocks separated by gaps. Every field is a static final int set from a
 * literal, so Java treats each one as a compile-time constant and copies its value into every
 * class that reads it. Editing a value here therefore has no effect on already built callers until
 * they are recompiled.
 */
package app.resource;

/**
 * Declared final so it cannot be subclassed, and it has only static fields, so callers read them
 * through the class name and never need an instance.
 */
public final class Dimens {
   /**
    * First block: values go up by exactly one per line, from 2131099649 here to 2131099726 at
    * abc_text_size_title_material_toolbar, which is 78 consecutive values for the 78 abc_ names
    * listed in name order.
    */
   public static final int abc_action_bar_content_inset_material = 2131099649;
   public static final int abc_action_bar_content_inset_with_nav = 2131099650;
   public static final int abc_action_bar_default_height_material = 2131099651;
   public static final int abc_action_bar_default_padding_end_material = 2131099652;
   public static final int abc_action_bar_default_padding_start_material = 2131099653;
   public static final int abc_action_bar_elevation_material = 2131099654;
   public static final int abc_action_bar_icon_vertical_padding_material = 2131099655;
   public static final int abc_action_bar_overflow_padding_end_material = 2131099656;
   public static final int abc_action_bar_overflow_padding_start_material = 2131099657;
   public static final int abc_action_bar_stacked_max_height = 2131099658;
   public static final int abc_action_bar_stacked_tab_max_width = 2131099659;
   public static final int abc_action_bar_subtitle_bottom_margin_material = 2131099660;
   public static final int abc_action_bar_subtitle_top_margin_material = 2131099661;
   public static final int abc_action_button_min_height_material = 2131099662;
   public static final int abc_action_button_min_width_material = 2131099663;
   public static final int abc_action_button_min_width_overflow_material = 2131099664;
   public static final int abc_alert_dialog_button_bar_height = 2131099665;
   public static final int abc_alert_dialog_button_dimen = 2131099666;
   public static final int abc_button_inset_horizontal_material = 2131099667;
   public static final int abc_button_inset_vertical_material = 2131099668;
   public static final int abc_button_padding_horizontal_material = 2131099669;
   public static final int abc_button_padding_vertical_material = 2131099670;
   public static final int abc_cascading_menus_min_smallest_width = 2131099671;
   public static final int abc_config_prefDialogWidth = 2131099672;
   public static final int abc_control_corner_material = 2131099673;
   public static final int abc_control_inset_material = 2131099674;
   public static final int abc_control_padding_material = 2131099675;
   public static final int abc_dialog_corner_radius_material = 2131099676;
   public static final int abc_dialog_fixed_height_major = 2131099677;
   public static final int abc_dialog_fixed_height_minor = 2131099678;
   public static final int abc_dialog_fixed_width_major = 2131099679;
   public static final int abc_dialog_fixed_width_minor = 2131099680;
   public static final int abc_dialog_list_padding_bottom_no_buttons = 2131099681;
   public static final int abc_dialog_list_padding_top_no_title = 2131099682;
   public static final int abc_dialog_min_width_major = 2131099683;
   public static final int abc_dialog_min_width_minor = 2131099684;
   public static final int abc_dialog_padding_material = 2131099685;
   public static final int abc_dialog_padding_top_material = 2131099686;
   public static final int abc_dialog_title_divider_material = 2131099687;
   /**
    * The _dark and _light pair sits side by side in both name order and value, 2131099688 then
    * 2131099689, because the names differ only in their last word and sort next to each other.
    */
   public static final int abc_disabled_alpha_material_dark = 2131099688;
   public static final int abc_disabled_alpha_material_light = 2131099689;
   public static final int abc_dropdownitem_icon_width = 2131099690;
   public static final int abc_dropdownitem_text_padding_left = 2131099691;
   public static final int abc_dropdownitem_text_padding_right = 2131099692;
   public static final int abc_edit_text_inset_bottom_material = 2131099693;
   public static final int abc_edit_text_inset_horizontal_material = 2131099694;
   public static final int abc_edit_text_inset_top_material = 2131099695;
   public static final int abc_floating_window_z = 2131099696;
   public static final int abc_list_item_height_large_material = 2131099697;
   public static final int abc_list_item_height_material = 2131099698;
   public static final int abc_list_item_height_small_material = 2131099699;
   public static final int abc_list_item_padding_horizontal_material = 2131099700;
   public static final int abc_panel_menu_list_width = 2131099701;
   public static final int abc_progress_bar_height_material = 2131099702;
   public static final int abc_search_view_preferred_height = 2131099703;
   public static final int abc_search_view_preferred_width = 2131099704;
   public static final int abc_seekbar_track_background_height_material = 2131099705;
   public static final int abc_seekbar_track_progress_height_material = 2131099706;
   public static final int abc_select_dialog_padding_start_material = 2131099707;
   public static final int abc_switch_padding = 2131099708;
   public static final int abc_text_size_body_1_material = 2131099709;
   public static final int abc_text_size_body_2_material = 2131099710;
   public static final int abc_text_size_button_material = 2131099711;
   public static final int abc_text_size_caption_material = 2131099712;
   public static final int abc_text_size_display_1_material = 2131099713;
   public static final int abc_text_size_display_2_material = 2131099714;
   public static final int abc_text_size_display_3_material = 2131099715;
   public static final int abc_text_size_display_4_material = 2131099716;
   public static final int abc_text_size_headline_material = 2131099717;
   public static final int abc_text_size_large_material = 2131099718;
   public static final int abc_text_size_medium_material = 2131099719;
   public static final int abc_text_size_menu_header_material = 2131099720;
   public static final int abc_text_size_menu_material = 2131099721;
   public static final int abc_text_size_small_material = 2131099722;
   public static final int abc_text_size_subhead_material = 2131099723;
   public static final int abc_text_size_subtitle_material_toolbar = 2131099724;
   public static final int abc_text_size_title_material = 2131099725;
   public static final int abc_text_size_title_material_toolbar = 2131099726;
   /**
    * A gap opens here: the value jumps from 2131099726 to 2131099770, a step of 44, so no field in
    * this class holds the numbers in between; the compat_ block then runs consecutively up to
    * 2131099776.
    */
   public static final int compat_button_inset_horizontal_material = 2131099770;
   public static final int compat_button_inset_vertical_material = 2131099771;
   public static final int compat_button_padding_horizontal_material = 2131099772;
   public static final int compat_button_padding_vertical_material = 2131099773;
   public static final int compat_control_corner_material = 2131099774;
   public static final int compat_notification_large_icon_max_height = 2131099775;
   public static final int compat_notification_large_icon_max_width = 2131099776;
   /**
    * Next jump is 18, from 2131099776 to 2131099794; these disabled_ values differ from the
    * abc_disabled_ pair above (2131099688 and 2131099689), so the prefixed and unprefixed names
    * are distinct constants, not aliases of one another.
    */
   public static final int disabled_alpha_material_dark = 2131099794;
   public static final int disabled_alpha_material_light = 2131099795;
   /**
    * Step of 15 from 2131099795; highlight_ and hint_ then fill seven consecutive values,
    * 2131099810 through 2131099816, keeping name order and value order in step.
    */
   public static final int highlight_alpha_material_colored = 2131099810;
   public static final int highlight_alpha_material_dark = 2131099811;
   public static final int highlight_alpha_material_light = 2131099812;
   public static final int hint_alpha_material_dark = 2131099813;
   public static final int hint_alpha_material_light = 2131099814;
   public static final int hint_pressed_alpha_material_dark = 2131099815;
   public static final int hint_pressed_alpha_material_light = 2131099816;
   /**
    * Largest gap in this class, 121 (2131099816 to 2131099937); the notification_ block that
    * follows is 15 consecutive values ending at 2131099951.
    */
   public static final int notification_action_icon_size = 2131099937;
   public static final int notification_action_text_size = 2131099938;
   public static final int notification_big_circle_margin = 2131099939;
   public static final int notification_content_margin_start = 2131099940;
   public static final int notification_large_icon_height = 2131099941;
   public static final int notification_large_icon_width = 2131099942;
   public static final int notification_main_column_padding_top = 2131099943;
   public static final int notification_media_narrow_margin = 2131099944;
   public static final int notification_right_icon_size = 2131099945;
   public static final int notification_right_side_padding_top = 2131099946;
   public static final int notification_small_icon_background_padding = 2131099947;
   public static final int notification_small_icon_size_as_large = 2131099948;
   public static final int notification_subtext_size = 2131099949;
   public static final int notification_top_pad = 2131099950;
   public static final int notification_top_pad_large_text = 2131099951;
   /**
    * Step of 111 from 2131099951; the eight tooltip_ values end at 2131100069, the highest here,
    * which is still below the lowest value in Drawables (2131165184), so no constant in this class
    * equals one in Drawables.
    */
   public static final int tooltip_corner_radius = 2131100062;
   public static final int tooltip_horizontal_padding = 2131100063;
   public static final int tooltip_margin = 2131100064;
   public static final int tooltip_precise_anchor_extra_offset = 2131100065;
   public static final int tooltip_precise_anchor_threshold = 2131100066;
   public static final int tooltip_vertical_padding = 2131100067;
   public static final int tooltip_y_offset_non_touch = 2131100068;
   /**
    * Last field; because names and values both ascend down the list, a name that sorts after this
    * one would need a value above 2131100069 to keep that order.
    */
   public static final int tooltip_y_offset_touch = 2131100069;
}
