package com.att.android.mobile.attmessages;

/**
 * Generated resource-identifier class holding the ids of the application's resources.
 */
public final class R {

	/**
	 * Drawable resource ids.
	 */
	public static final class drawable {

        public static final int new_voicemessage_recording_panel_bottom_left_corner = 0x7f020230;
        public static final int new_voicemessage_recording_panel_bottom_right_corner = 0x7f020231;
        public static final int new_voicemessage_recording_panel_bottom_side_middle = 0x7f020232;
        public static final int new_voicemessage_recording_panel_left_side_middle = 0x7f020233;
        public static final int new_voicemessage_recording_panel_right_side_middle = 0x7f020234;
        public static final int new_voicemessage_recording_panel_top_left_corner = 0x7f020235;
        public static final int new_voicemessage_recording_panel_top_right_corner = 0x7f020236;
        public static final int new_voicemessage_recording_panel_top_side_middle = 0x7f020237;
        public static final int new_voicemessage_stop_button_selector = 0x7f020238;
        public static final int new_voicemessage_text_field_rectangle_left = 0x7f020239;
        public static final int new_voicemessage_text_field_rectangle_middle = 0x7f02023a;
        public static final int new_voicemessage_text_field_rectangle_right = 0x7f02023b;
        public static final int notification_avatar = 0x7f02023c;
        public static final int old_play = 0x7f02023d;
        public static final int old_play_default = 0x7f02023e;
        public static final int old_play_default_focus = 0x7f02023f;
        public static final int old_play_inactive_button = 0x7f020240;
        public static final int old_play_pressed = 0x7f020241;
        public static final int old_play_pressed_focus = 0x7f020242;
        public static final int open_keyboard = 0x7f020243;
        public static final int outgoing_hq_call = 0x7f020244;
        public static final int oval_blue_button_default = 0x7f020245;
        public static final int oval_blue_button_default_focus = 0x7f020246;
        public static final int oval_blue_button_inactive = 0x7f020247;
        public static final int oval_blue_button_pressed = 0x7f020248;
        public static final int oval_blue_button_pressed_focus = 0x7f020249;
        public static final int panel = 0x7f02024a;
        public static final int panel_bottom_short = 0x7f02024b;
        public static final int panel_convolist_top = 0x7f02024c;
        public static final int panel_nine = 0x7f02024d;
        public static final int panel_top_short = 0x7f02024e;
        public static final int paperclip = 0x7f02024f;
        public static final int permission_bg = 0x7f020250;
        public static final int phone_03 = 0x7f020251;
        public static final int placeholder = 0x7f020252;
        public static final int play_bar = 0x7f020253;
        public static final int play_bar_gray = 0x7f020254;
        public static final int play_bar_green = 0x7f020255;
        public static final int play_bar_head = 0x7f020256;
        public static final int play_bar_head_default = 0x7f020257;
        public static final int play_bar_head_pressed = 0x7f020258;
        public static final int play_gray = 0x7f020259;
        public static final int playbackbar_baractive = 0x7f02025a;
        public static final int playbackbar_barbackground = 0x7f02025b;
        public static final int playbackbar_generallayout = 0x7f02025c;
        public static final int playbackbar_playhead_paused = 0x7f02025d;
        public static final int playbar_background = 0x7f02025e;
        public static final int playbar_green_default = 0x7f02025f;
        public static final int playbar_green_pressed = 0x7f020260;
        public static final int pluse_icon = 0x7f020261;
        public static final int pm_selector = 0x7f020262;
        public static final int progress_indicator = 0x7f020263;
        public static final int progress_indicator_01 = 0x7f020264;
        public static final int progress_indicator_02 = 0x7f020265;
        public static final int progress_indicator_03 = 0x7f020266;
        public static final int progress_indicator_04 = 0x7f020267;
        public static final int progress_indicator_05 = 0x7f020268;
        public static final int progress_indicator_06 = 0x7f020269;
        public static final int progress_indicator_07 = 0x7f02026a;
        public static final int progress_indicator_08 = 0x7f02026b;
        public static final int progress_indicator_animator = 0x7f02026c;
        public static final int question_mark = 0x7f02026d;
        public static final int quickcontact_badge_small_unpressed = 0x7f02026e;
        public static final int quickcontact_badge_unpressed = 0x7f02026f;
        public static final int read_text_color = 0x7f020270;
        public static final int rec_button_selector = 0x7f020271;
        public static final int rec_led_button_nine = 0x7f020272;
        public static final int rec_led_button_nine_focus = 0x7f020273;
        public static final int rec_led_button_press_nine = 0x7f020274;
        public static final int rec_led_button_press_nine_focus = 0x7f020275;
        public static final int recipient_text_frame = 0x7f020276;
        public static final int recipient_text_frame_focus = 0x7f020277;
        public static final int recipientboxdropdown = 0x7f020278;
        public static final int record_btn_defaul_focus = 0x7f020279;
        public static final int record_btn_default = 0x7f02027a;
        public static final int record_btn_press = 0x7f02027b;
        public static final int record_btn_press_focus = 0x7f02027c;
        public static final int record_icon_default = 0x7f02027d;
        public static final int record_icon_press = 0x7f02027e;
        public static final int recover_tc_bg = 0x7f02027f;
        public static final int rect_blue_button_default = 0x7f020280;
        public static final int rect_blue_button_inactive = 0x7f020281;
        public static final int rect_blue_button_pressed = 0x7f020282;
        public static final int register_button_default = 0x7f020283;
        public static final int register_button_press = 0x7f020284;
        public static final int register_button_selector = 0x7f020285;
        public static final int reply_check_selector = 0x7f020286;
        public static final int reply_checkbox_checked = 0x7f020287;
        public static final int reply_checkbox_checked_focus = 0x7f020288;
        public static final int reply_checkbox_unchecked = 0x7f020289;
        public static final int reply_checkbox_unchecked_focus = 0x7f02028a;
        public static final int right_cloud = 0x7f02028b;
        public static final int right_msg_bubble = 0x7f02028c;
        public static final int right_side_1_frame = 0x7f02028d;
        public static final int right_side_2_frames = 0x7f02028e;
        public static final int row_background = 0x7f02028f;
        public static final int row_selector_background = 0x7f020290;
        public static final int saved_message_icon = 0x7f020291;
        public static final int scrollbar_vertical_thumb = 0x7f020292;
        public static final int search_button_default_background = 0x7f020293;
        public static final int search_button_default_background_focus = 0x7f020294;
        public static final int search_button_default_selector = 0x7f020295;
        public static final int search_edit_default_background = 0x7f020296;
        public static final int search_edit_default_background_focus = 0x7f020297;
        public static final int search_edit_default_selector = 0x7f020298;
        public static final int search_icon = 0x7f020299;
        public static final int seek_bar = 0x7f02029a;
        public static final int seekbar_background_nine = 0x7f02029b;
        public static final int seekbar_progress_nine = 0x7f02029c;
        public static final int seekbar_thumb = 0x7f02029d;
        public static final int selector_template = 0x7f02029e;
        public static final int send_button_active = 0x7f02029f;
        public static final int send_button_active_focus = 0x7f0202a0;
        public static final int send_button_color_selector = 0x7f0202a1;
        public static final int send_button_inactive = 0x7f0202a2;
        public static final int send_button_inactive_focus = 0x7f0202a3;
        public static final int send_button_pressed = 0x7f0202a4;
        public static final int send_button_pressed_focus = 0x7f0202a5;
        public static final int send_button_selector = 0x7f0202a6;
        public static final int send_button_selector_new = 0x7f0202a7;
        public static final int send_message_icon = 0x7f0202a8;
        public static final int sending_progress = 0x7f0202a9;
        public static final int separator = 0x7f0202aa;
        public static final int separator_line = 0x7f0202ab;
        public static final int shape = 0x7f0202ac;
        public static final int signingin_popup = 0x7f0202ad;
        public static final int silver_button_disabled = 0x7f0202ae;
        public static final int silver_button_disabled_focused = 0x7f0202af;
        public static final int silver_button_enabled = 0x7f0202b0;
        public static final int silver_button_enabled_focused = 0x7f0202b1;
        public static final int silver_button_pressed = 0x7f0202b2;
        public static final int silver_button_test = 0x7f0202b3;
        public static final int small_progress_01 = 0x7f0202b4;
        public static final int small_progress_02 = 0x7f0202b5;
        public static final int small_progress_03 = 0x7f0202b6;
        public static final int small_progress_04 = 0x7f0202b7;
        public static final int small_progress_05 = 0x7f0202b8;
        public static final int small_progress_06 = 0x7f0202b9;
        public static final int small_progress_07 = 0x7f0202ba;
        public static final int small_progress_08 = 0x7f0202bb;
        public static final int smile = 0x7f0202bc;
        public static final int sms_land_background = 0x7f0202bd;
        public static final int square_blue_button = 0x7f0202be;
        public static final int square_blue_button_pressed = 0x7f0202bf;
        public static final int square_blue_button_selector = 0x7f0202c0;
        public static final int star_icon = 0x7f0202c1;
        public static final int star_icon_selected = 0x7f0202c2;
        public static final int stop = 0x7f0202c3;
        public static final int stop_default = 0x7f0202c4;
        public static final int stop_default_focus = 0x7f0202c5;
        public static final int stop_press = 0x7f0202c6;
        public static final int stop_press_focus = 0x7f0202c7;
        public static final int ststusiconalert = 0x7f0202c8;
        public static final int ststusiconpersitent = 0x7f0202c9;
        public static final int surprised = 0x7f0202ca;
        public static final int tc_bg = 0x7f0202cb;
        public static final int tc_contacting_gauge_bg = 0x7f0202cc;
        public static final int tc_footer = 0x7f0202cd;
        public static final int tc_register_arrow = 0x7f0202ce;
        public static final int tc_screen_bg = 0x7f0202cf;
        public static final int tc_screen_footer_bg = 0x7f0202d0;
        public static final int text_color_offwhite = 0x7f020334;
        public static final int text_field_oval_left = 0x7f0202d1;
        public static final int text_field_oval_middle = 0x7f0202d2;
        public static final int text_field_oval_right = 0x7f0202d3;
        public static final int text_field_rectangle = 0x7f0202d4;
        public static final int text_field_rectangle_background = 0x7f0202d5;
        public static final int text_field_rectangle_focus = 0x7f0202d6;
        public static final int thread_bg = 0x7f0202d7;
        public static final int thread_bg_portrait = 0x7f0202d8;
        public static final int thread_bottom_panel = 0x7f0202d9;
        public static final int thread_msg_delete_button = 0x7f0202da;
        public static final int thread_msg_delete_button_default = 0x7f0202db;
        public static final int thread_msg_delete_button_press = 0x7f0202dc;
        public static final int thread_mutli_number_reply_background = 0x7f0202dd;
        public static final int thread_reply_text_field_bg = 0x7f0202de;
        public static final int threedevices = 0x7f0202df;
        public static final int time_selector_bottom_press = 0x7f0202e0;
        public static final int time_selector_default = 0x7f0202e1;
        public static final int time_selector_top_press = 0x7f0202e2;
        public static final int tongue_out = 0x7f0202e3;
        public static final int top_bg = 0x7f0202e4;
        public static final int unknown_avatar = 0x7f0202e5;
        public static final int unread_text_color = 0x7f0202e6;
        public static final int up_sch_bg = 0x7f0202e7;
        public static final int up_sch_default = 0x7f0202e8;
        public static final int upload_progress_01 = 0x7f0202e9;
        public static final int upload_progress_02 = 0x7f0202ea;
        public static final int upload_progress_03 = 0x7f0202eb;
        public static final int upload_progress_04 = 0x7f0202ec;
        public static final int upload_progress_05 = 0x7f0202ed;
        public static final int upload_progress_06 = 0x7f0202ee;
        public static final int upload_progress_07 = 0x7f0202ef;
        public static final int upload_progress_08 = 0x7f0202f0;
        public static final int upload_progress_09 = 0x7f0202f1;
        public static final int upload_progress_10 = 0x7f0202f2;
        public static final int upload_progress_11 = 0x7f0202f3;
        public static final int upload_progress_12 = 0x7f0202f4;
        public static final int upload_progress_13 = 0x7f0202f5;
        public static final int upload_progress_14 = 0x7f0202f6;
        public static final int upload_progress_15 = 0x7f0202f7;
        public static final int upload_progress_16 = 0x7f0202f8;
        public static final int upload_progress_17 = 0x7f0202f9;
        public static final int upload_progress_18 = 0x7f0202fa;
        public static final int upload_progress_19 = 0x7f0202fb;
        public static final int upload_progress_20 = 0x7f0202fc;
        public static final int vcalendar = 0x7f0202fd;
        public static final int vcard_info = 0x7f0202fe;
        public static final int voice_record_bubble_nine = 0x7f0202ff;
        public static final int voicenote_micpulse_introsequence_0001 = 0x7f020300;
        public static final int voicenote_micpulse_introsequence_0002 = 0x7f020301;
        public static final int voicenote_micpulse_introsequence_0003 = 0x7f020302;
        public static final int voicenote_micpulse_introsequence_0004 = 0x7f020303;
        public static final int voicenote_micpulse_introsequence_0005 = 0x7f020304;
        public static final int voicenote_micpulse_introsequence_0006 = 0x7f020305;
        public static final int voicenote_micpulse_introsequence_0007 = 0x7f020306;
        public static final int voicenote_micpulse_introsequence_0008 = 0x7f020307;
        public static final int voicenote_micpulse_introsequence_0009 = 0x7f020308;
        public static final int voicenote_micpulse_introsequence_0010 = 0x7f020309;
        public static final int voicenote_micpulse_introsequence_0011 = 0x7f02030a;
        public static final int voicenote_micpulse_introsequence_0012 = 0x7f02030b;
        public static final int voicenote_micpulse_loopsequence_0001 = 0x7f02030c;
        public static final int voicenote_micpulse_loopsequence_0002 = 0x7f02030d;
        public static final int voicenote_micpulse_loopsequence_0003 = 0x7f02030e;
        public static final int voicenote_micpulse_loopsequence_0004 = 0x7f02030f;
        public static final int voicenote_micpulse_loopsequence_0005 = 0x7f020310;
        public static final int voicenote_micpulse_loopsequence_0006 = 0x7f020311;
        public static final int voicenote_micpulse_loopsequence_0007 = 0x7f020312;
        public static final int voicenote_micpulse_loopsequence_0008 = 0x7f020313;
        public static final int voicenote_micpulse_loopsequence_0009 = 0x7f020314;
        public static final int voicenote_micpulse_loopsequence_0010 = 0x7f020315;
        public static final int voicenote_micpulse_loopsequence_0011 = 0x7f020316;
        public static final int voicenote_micpulse_loopsequence_0012 = 0x7f020317;
        public static final int voicenote_micpulse_loopsequence_0013 = 0x7f020318;
        public static final int voicenote_micpulse_loopsequence_0014 = 0x7f020319;
        public static final int voicenote_micpulse_loopsequence_0015 = 0x7f02031a;
        public static final int voicenote_micpulse_loopsequence_0016 = 0x7f02031b;
        public static final int voicenote_micpulse_loopsequence_0017 = 0x7f02031c;
        public static final int voicenote_micpulse_loopsequence_0018 = 0x7f02031d;
        public static final int voicenote_micpulse_loopsequence_0019 = 0x7f02031e;
        public static final int voicenote_micpulse_loopsequence_0020 = 0x7f02031f;
        public static final int voicenote_micpulse_loopsequence_0021 = 0x7f020320;
        public static final int voicenote_micpulse_loopsequence_0022 = 0x7f020321;
        public static final int voicenote_micpulse_loopsequence_0023 = 0x7f020322;
        public static final int voicenote_micpulse_loopsequence_0024 = 0x7f020323;
        public static final int voicenote_micpulse_loopsequence_0025 = 0x7f020324;
        public static final int voicenote_micrecordingoverlay = 0x7f020325;
        public static final int voicenote_micrplacementreference = 0x7f020326;
        public static final int voicenote_recording_backgroundsequence_0001 = 0x7f020327;
        public static final int voicenote_recording_backgroundsequence_0002 = 0x7f020328;
        public static final int voicenote_recording_backgroundsequence_0003 = 0x7f020329;
        public static final int voicenote_recording_backgroundsequence_0004 = 0x7f02032a;
        public static final int voicenote_recording_backgroundsequence_0005 = 0x7f02032b;
        public static final int voicenote_recording_backgroundsequence_0006 = 0x7f02032c;
        public static final int voicenote_recording_backgroundsequence_0007 = 0x7f02032d;
        public static final int voicenote_recording_backgroundsequence_0008 = 0x7f02032e;
        public static final int welcome_header = 0x7f02032f;
        public static final int welcome_icon = 0x7f020330;
        public static final int widget_icon = 0x7f020331;
        public static final int wink = 0x7f020332;
        public static final int yourbubble = 0x7f020333;
    }

	/**
	 * Dimension resource ids.
	 */
	public static final class dimen {

        public static final int activity_horizontal_margin = 0x7f0c0008;
        public static final int activity_vertical_margin = 0x7f0c0009;
        public static final int candidate_font_height = 0x7f0c0002;
        public static final int candidate_vertical_padding = 0x7f0c0003;
        public static final int key_height = 0x7f0c0000;
        public static final int message_text_size = 0x7f0c0007;
        public static final int tc_text_margin_top = 0x7f0c0005;
        public static final int tc_text_margin_top_small = 0x7f0c0006;
        public static final int tc_title_margin_top = 0x7f0c0004;
        public static final int vertical_gap = 0x7f0c0001;
    }

	/**
	 * Color resource ids.
	 */
	public static final class color {

        public static final int actionbar_color = 0x7f0b004f;
        public static final int att_about_color = 0x7f0b0047;
        public static final int att_blue_color = 0x7f0b0037;
        public static final int att_text_title_color = 0x7f0b0038;
        public static final int black_color = 0x7f0b003b;
        public static final int blue = 0x7f0b0054;
        public static final int blue_button_bg = 0x7f0b0058;
        public static final int blue_button_disabled_bg = 0x7f0b005c;
        public static final int blue_button_pressed_bg = 0x7f0b005b;
        public static final int blue_button_text_color = 0x7f0b005a;
        public static final int blue_privacy_policy = 0x7f0b0059;
        public static final int button_focused_outline_color = 0x7f0b0063;
        public static final int button_text_shadow = 0x7f0b0057;
        public static final int callmanagerbuttonbg = 0x7f0b002d;
        public static final int clearall_button_default_color = 0x7f0b0036;
        public static final int confirmation_dialog_buttons_background = 0x7f0b0021;
        public static final int confirmation_dialog_checkbox_forecolor = 0x7f0b0024;
        public static final int confirmation_dialog_message_background = 0x7f0b0022;
        public static final int confirmation_dialog_message_forecolor = 0x7f0b0023;
        public static final int confirmation_dialog_message_shadowcolor = 0x7f0b0025;
        public static final int contactpicker_background = 0x7f0b0010;
        public static final int contactpicker_item_selected = 0x7f0b000e;
        public static final int contactpicker_item_unselected = 0x7f0b000d;
        public static final int contactpicker_letterhead = 0x7f0b000c;
        public static final int contactpicker_letterhead_text = 0x7f0b0011;
        public static final int contactpicker_text_color = 0x7f0b000f;
        public static final int contactpicker_title = 0x7f0b000a;
        public static final int contactpicker_title_pulse = 0x7f0b000b;
        public static final int conversation_list_background = 0x7f0b0012;
        public static final int conversation_list_background_pressed = 0x7f0b0013;
        public static final int cts_inline_background = 0x7f0b004e;
        public static final int darkGray_text_color = 0x7f0b0006;
        public static final int default_text_color = 0x7f0b0001;
        public static final int delete_button_disabled_color = 0x7f0b0035;
        public static final int dialog_background = 0x7f0b0030;
        public static final int dialog_buttons_bg = 0x7f0b0034;
        public static final int dialog_frame_color = 0x7f0b0032;
        public static final int dialog_msg_bg = 0x7f0b0033;
        public static final int dialog_title_bg = 0x7f0b002f;
        public static final int dialog_title_color = 0x7f0b0031;
        public static final int eol_primary_color = 0x7f0b0068;
        public static final int eol_secondary_color = 0x7f0b0069;
        public static final int error_color = 0x7f0b0050;
        public static final int filterbar_selected_color = 0x7f0b0009;
        public static final int gray_text_color = 0x7f0b0002;
        public static final int hint = 0x7f0b0017;
        public static final int hyperlink_text_color = 0x7f0b0052;
        public static final int info_color = 0x7f0b0051;
        public static final int insert_extra_pic_background = 0x7f0b001b;
        public static final int insert_extra_pic_disabled = 0x7f0b001d;
        public static final int insert_extra_pic_selected = 0x7f0b001c;
        public static final int insert_extra_tab_description = 0x7f0b0019;
        public static final int insert_extra_tab_description_text = 0x7f0b001a;
        public static final int last_search_term_color = 0x7f0b001f;
        public static final int lightGray_devider_color = 0x7f0b003d;
        public static final int lightGray_text_color = 0x7f0b0005;
        public static final int light_blue_frame = 0x7f0b003c;
        public static final int message_button_caption = 0x7f0b0046;
        public static final int message_phonetype = 0x7f0b0040;
        public static final int message_sender_name = 0x7f0b003f;
        public static final int message_text = 0x7f0b0042;
        public static final int message_text_draft = 0x7f0b0044;
        public static final int message_text_voice = 0x7f0b0043;
        public static final int message_text_voice_draft = 0x7f0b0045;
        public static final int message_timestamp = 0x7f0b0041;
        public static final int message_timestamp_separator = 0x7f0b0016;
        public static final int message_title = 0x7f0b0014;
        public static final int newSms_SizeLimitAlert_pulse = 0x7f0b0039;
        public static final int newSms_SizeLimitAlert_text_color = 0x7f0b003a;
        public static final int new_voice_message_record_text = 0x7f0b001e;
        public static final int orange = 0x7f0b0055;
        public static final int pressed_text_color = 0x7f0b0008;
        public static final int read_text_color = 0x7f0b0007;
        public static final int recipient_box_add_contact_focus = 0x7f0b002c;
        public static final int recipient_box_add_contact_selected = 0x7f0b002b;
        public static final int recipient_box_hint_color = 0x7f0b0056;
        public static final int recipient_box_read_state_phone_type_text = 0x7f0b0053;
        public static final int recipient_box_recipient_limit = 0x7f0b0027;
        public static final int recipient_box_recipients_entry = 0x7f0b0029;
        public static final int recipient_box_recipients_main = 0x7f0b002a;
        public static final int recipient_box_recipients_out_of_focus = 0x7f0b0028;
        public static final int recipient_dropdown_bg = 0x7f0b002e;
        public static final int red_button_bg = 0x7f0b0064;
        public static final int red_button_disabled_bg = 0x7f0b0065;
        public static final int red_button_pressed_bg = 0x7f0b0066;
        public static final int red_button_text_color = 0x7f0b0067;
        public static final int register_butt_txt_color = 0x7f0b0015;
        public static final int search_term_highlight = 0x7f0b0020;
        public static final int silver_button_bg = 0x7f0b005d;
        public static final int silver_button_border = 0x7f0b005f;
        public static final int silver_button_disabled_bg = 0x7f0b0062;
        public static final int silver_button_inactive_text_color = 0x7f0b0061;
        public static final int silver_button_pressed_bg = 0x7f0b005e;
        public static final int silver_button_selecter_color = 0x7f0b006a;
        public static final int silver_button_text_color = 0x7f0b0060;
        public static final int sms_composer_background = 0x7f0b0018;
        public static final int sms_send_button_text = 0x7f0b0026;
        public static final int tc_ATTMTitle = 0x7f0b004d;
        public static final int tc_bg = 0x7f0b0048;
        public static final int tc_first_title = 0x7f0b0049;
        public static final int tc_link = 0x7f0b004c;
        public static final int tc_secend_title = 0x7f0b004a;
        public static final int tc_txt = 0x7f0b004b;
        public static final int translucent_blue = 0x7f0b0003;
        public static final int transparent_black = 0x7f0b0000;
        public static final int unread_text_color = 0x7f0b0004;
        public static final int white = 0x7f0b003e;
    }

	/**
	 * Boolean resource ids.
	 */
	public static final class bool {
		public static final int respondViaEnabledValue = 0x7f0a0000;
	}

	/**
	 * Attribute resource ids.
	 */
	public static final class attr {}

	/**
	 * Array resource ids.
	 */
	public static final class array {

        public static final int audioTabList = 0x7f090002;
        public static final int confidence_levels = 0x7f090005;
        public static final int daysaweek = 0x7f090007;
        public static final int hosts_array = 0x7f090006;
        public static final int insertExtraDescription = 0x7f090003;
        public static final int locationTabList = 0x7f090004;
        public static final int newActions = 0x7f090000;
        public static final int pictureOrVideoTabList = 0x7f090001;
        public static final int serviceProviders = 0x7f09000a;
        public static final int versionsNames = 0x7f090009;
        public static final int voiceMessageProviders = 0x7f090008;
    }

	/**
	 * Animation resource ids.
	 */
	public static final class anim {

        public static final int bubbles_animation = 0x7f040000;
        public static final int custom_keyboard_hide_animation = 0x7f040001;
        public static final int custom_keyboard_show_animation = 0x7f040002;
        public static final int new_message_bubble_animation = 0x7f040003;
        public static final int popup_hide = 0x7f040004;
        public static final int popup_show = 0x7f040005;
        public static final int slide_top_down = 0x7f040006;
        public static final int slide_top_up = 0x7f040007;
    }

}
