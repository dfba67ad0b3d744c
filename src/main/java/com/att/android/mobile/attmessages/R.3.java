package com.att.android.mobile.attmessages;

/**
 * Provides access to the View and Resource ids.
 *
 */
public final class R {

	public static final class integer {
        public static final int animation_duration=2131623940;
        public static final int conversation_screen_numer_of_lines=2131623936;
        public static final int conversation_screen_numer_of_lines_ladnscape=2131623937;
        public static final int inline_font_size=2131623938;
        public static final int inline_margin=2131623939;
    }

	public static final class string {
		public static final int texts=2131165218;
        public static final int yes = 2131165448;
        public static final int viewcontactinfo = 2131165457;
        public static final int titleAddContactDlg = 2131165483;
        public static final int thraedOptions = 2131165486;

        public static final int tcTermsAndConditions = 2131165509;
        public static final int tcRegisterTitle = 2131165508;
        public static final int tcRegisterSecondTitle = 2131165510;
        public static final int tcRegisterTextParagraph = 2131165511;
        public static final int tcRegisterTextArrow = 2131165512;
        public static final int tcRegisterButtonSkip = 2131165513;
        public static final int tcRegisterButtonRegister = 2131165514;

        public static final int tcIAcceptButton = 2131165515;
        public static final int tcIneligibleCruActivationUnsuccessful = 2131165516;
        public static final int tcIneligibleCruPleaseContact = 2131165517;
        public static final int tcSetupVoicemail = 2131165518;
        public static final int tcMailBoxSetting = 2131165519;

        public static final int tcVoiceMailGreeting= 2131165520;
        public static final int tcVoiceMailGreetingInfo= 2131165521;
        public static final int tcVoicePinNumber= 2131165522;
        public static final int tcVoicePinNumberInfo= 2131165523;

        public static final int tcVoiceMailSetupTitle = 2131165524;
        public static final int tcVoiceMailSetupMessage = 2131165525;
        public static final int tcVoiceMailSetupMessage_Note = 2131165526;
        public static final int tcVoiceMailSetupMessage_Note2 = 2131165527;
        public static final int tcVoiceMailSetupTurnOnMessage = 2131165528;
        public static final int tcVoiceMailSetupCall = 2131165529;
        public static final int tcVoiceMailSetupFailTitle = 2131165530;
        public static final int tcVoiceMailSetupFailMessage = 2131165531;

        public static final int tcVoiceMailSetupFailMessage_bullet1 = 2131165532;
        public static final int tcVoiceMailSetupFailMessage_bullet2 = 2131165533;
        public static final int tcVoiceMailSetupFailMessage_bullet3 = 2131165534;
        public static final int tcVoiceMailSetupFailMessage_bullet3_link = 2131165535;
        public static final int tcVoiceMailSetupFailMessage_bullet4 = 2131165536;
        public static final int tcVoiceMailSetupCallAgain = 2131165537;
        public static final int tcVoiceMailSetupIncompleteTitle = 2131165538;
        public static final int tcVoiceMailSetupIncompleteMessage2 = 2131165539;

        public static final int tcVoiceMailSetupIncompleteMessageLinkedPart = 2131165540;

        public static final int tcContactingTitle = 2131165550;

        public static final int tcValidatingGaugeText = 2131165553;

        public static final int tcIneligibleSubscribeTitle = 2131165557;
        public static final int tcIneligibleSubscribeBodyOne = 2131165558;

        public static final int tcUnifiedInboxTitle = 2131165560;

        public static final int tc_unified_inbox_body = 2131165561;

        public static final int tc_setup_issue_title = 2131165562;
        public static final int tc_setup_issue_text = 2131165563;
        public static final int tc_call_611 = 2131165564;

        public static final int tcprovisioningnotfinishUnifiedInboxBodyOne = 2131165565;

        public static final int tc_default_sms_app = 2131165566;

        public static final int tc_block_secondary_user = 2131165567;

        public static final int tc_unable_verify_user_title = 2131165569;
        public static final int tc_unable_verify_user_body = 2131165570;

        public static final int tcTapRegist = 2131165579;

        public static final int toLearnMore_aboutScreen = 2131165605;
        public static final int toLearnMore_aboutScreen_link = 2131165606;
        public static final int videoAboutScreen = 2131165610;

        public static final int textMessage = 2131165233;
        public static final int videoCall = 2131165223;

        public static final int update_db = 2131165835;
		public static final int view_contact = 2131165841;

		public static final int  upgradeVvmTitle = 2131165856;
		public static final int  upgradeVvmBody = 2131165857;
		public static final int  upgrade = 2131165858;

        public static final int trascriptionErrorText= 2131165868;

		public static final int useEngScreenVideoParams= 2131165915;

		public static final int warningMaxMessagePopUpTitle= 2131165923;
		public static final int warningMaxMessagePopUpBody= 2131165924;
		public static final int warningMaxMessagePopUpCheckBox= 2131165925;
		public static final int warningMaxMessagePopUpListen= 2131165926;

		public static final int tryAgainScreen= 2131165950;
		public static final int tryAgainScreenTitle= 2131165952;
		public static final int vcard= 2131165623;
		public static final int vcal= 2131165624;

		public static final int web_messages_for_db= 2131165256;
		public static final int timestampDaysBack= 2131165784;

		public static final int tcIssueMailboxUnavailable= 2131166016;

		public static final int tc_legal_stuff_upgrade_body1= 2131166017;

		public static final int tc_legal_stuff_upgrade_body2= 2131166018;
		public static final int tcSetupNewVMButton= 2131165751;

		public static final int tc_wantToRevert= 2131166020;

		public static final int tc_ATTVVM= 2131166021;

		public static final int tc_legal_stuff_body_first_part= 2131166023;
		public static final int tc_decline_body_first_part= 2131166024;

		public static final int tc_revert_to= 2131166025;
		public static final int tc_revertVVM_body= 2131166026;
		public static final int tc_confirm_txt= 2131166027;
		public static final int tc_goBack_txt= 2131166028;
		public static final int tc_decline_TC_title= 2131166029;

		public static final int title_overriding_existing_draft= 2131166030;
		public static final int text_overriding_existing_draft= 2131166031;

		public final static int unread_messages_content_description = 2131166107;

		public final static int video = 2131165367;

		public static final int tc_legal_stuff_body= 2131165753;
		public static final int terms_of_service_href= 2131165756;

		public static final int tcIssueSettingBody = 2131165966;
		public static final int tcIssueSettingBodyLinkedPart = 2131165967;
		public static final int tc_18_title = 2131166129;
		public static final int tc_preload2_body = 2131165770;
		public static final int tc_preload2_body_list1 = 2131165771;
		public static final int tc_preload2_body_list2 = 2131165772;
		public static final int tc_preload2_body_list3 = 2131165773;
		public static final int tc_preload2_body_list4 = 2131165774;
		public static final int tc_second_part = 2131165755;
		public static final int tc_welcome_title = 2131165769;
		public static final int termsAndConditionsText = 2131165900;
		public static final int termsAndPoliciesTitle = 2131166118;
		public static final int terms_of_service_text = 2131165763;
		public static final int testVideoOnMarket = 2131165898;
		public static final int thank_you = 2131165760;
		public static final int title = 2131165404;
		public static final int titleDoNotDisturbDisabled = 2131165399;
		public static final int titleDoNotDisturbEnabled = 2131165397;
		public static final int titleGreetingCantRetreive = 2131165628;
		public static final int titleGreetingDB = 2131165626;
		public static final int titleStopRememberingMe = 2131165718;
		public static final int title_activity_permissions = 2131166130;
		public static final int toast_limited_conn = 2131165810;
		public static final int transcriptionUnavailable = 2131165327;
		public static final int unableToAttachTheLastItemBecauseItIsTooLarge = 2131165314;
		public static final int unableToPlayFile = 2131165383;
		public static final int unbind_service = 2131165270;
		public static final int unfavorite = 2131165214;
		public static final int unread_message_content_description = 2131166106;
		public static final int unsupportedFiletype = 2131165765;
		public static final int unsupportedProvider = 2131165766;
		public static final int unsupported_file_format = 2131165985;
		public static final int updatingAccount = 2131165657;
		public static final int urlPassword = 2131165714;
		public static final int urlUsername = 2131165713;
		public static final int useSSL = 2131165185;
		public static final int userDetails_content_description = 2131166045;
		public static final int videoInstalledBody = 2131165899;
		public static final int videoPluginInstallSuccessfully = 2131165908;
		public static final int videoPluginInstallSuccessfullyBody = 2131165909;
		public static final int videoPopUpBody = 2131165905;
		public static final int videoPopUpCheckBox = 2131165906;
		public static final int videoPopUpInstall = 2131165907;
		public static final int videoPopUpTitle = 2131165904;
		public static final int video_content_description = 2131166098;
		public static final int videos = 2131165374;
		public static final int voiceMailPasswordText = 2131165642;
		public static final int voiceMailPinNumberBody = 2131165632;
		public static final int voiceMailPinNumberTitle = 2131165631;
		public static final int voiceMessage = 2131165252;
		public static final int voiceOccupied = 2131165902;
		public static final int voiceOccupiedTitle = 2131165903;
		public static final int voicemail = 2131165253;
		public static final int voicemailPassword = 2131166108;
		public static final int voicetext = 2131165326;
		public static final int warning_title = 2131166088;
		public static final int watsonScreen = 2131166127;
		public static final int web_messages_for_display = 2131165257;
		public static final int welcomeNotes = 2131165736;
	}

	public static final class id {
		public static final int ConversationScreenUserpic = 2131558430;
		public static final int ConversationScreenUsername = 2131558432;
		public static final int LinearLayout = 2131558929;
		public static final int AttBodyTextOne = 2131559065;
		public static final int AttTitleOne = 2131559061;
		public static final int AttTitleTwo = 2131559063;
		public static final int AvatarImage = 2131558489;
		public static final int ButtonRec = 2131558781;
		public static final int ButtonRecAgain = 2131558784;
		public static final int Callsroute = 2131558884;
		public static final int CancelBt = 2131558463;
		public static final int ClearAllBt = 2131558464;
		public static final int CongratulationsPartOne = 2131559052;
		public static final int ControlView = 2131558779;
		public static final int CustomTextView01 = 2131558997;
		public static final int CustomTextView02 = 2131558999;
		public static final int DeleteBt = 2131558420;
		public static final int DoNotContainDataInReportCheckbox = 2131559006;
		public static final int EditBar = 2131558559;
		public static final int EditBt = 2131558424;
		public static final int EditClearAllBt = 2131558560;
		public static final int EditDeleteBt = 2131558561;
		public static final int EnableCallPresentation = 2131558883;
		public static final int ForgotYourATTPassword = 2131559031;
		public static final int ForgotYourMIDPassword = 2131559030;
		public static final int ForwardBt = 2131558422;
		public static final int FrameLayout01 = 2131558817;
		public static final int GROUP_ID = 2131558405;
		public static final int ImageView01 = 2131558745;
		public static final int ImageView02 = 2131558744;
		public static final int ImageView03 = 2131558738;
		public static final int InstallPluginBody = 2131558850;
		public static final int KEY_BUBBLE_RES = 2131558402;
		public static final int KEY_MESSAGE = 2131558401;
		public static final int KEY_VIEW = 2131558400;
		public static final int LeftLayout = 2131558788;
	}

	public static final class layout {

		public static final int header_vmail = 2130903113;
		public static final int inbox = 2130903115;
		public static final int conversation_screen = 2130903083;
		public static final int conversation_call_in = 2130903081;
		public static final int conversation_call_out = 2130903082;
		public static final int simple_list_item_1= 2130903190;
		public static final int new_action_dialog= 2130903150;
		public static final int dialog_one_button = 2130903087;
		public static final int bubble_top = 2130903054;
		public static final int message_row = 2130903132;
		public static final int recipient_number_item = 2130903175;
		public static final int conversation_bubble_content_expanded = 2130903067;
		public static final int audio_span_row = 2130903053;
		public static final int tc_term_and_condisation= 2130903214;

		public static final int message_retrieving = 2130903130;
		public static final int message_sending = 2130903135;
		public static final int location_dropdown_item = 2130903123;
		public static final int location_find_an_address_screen = 2130903124;
		public static final int extra_location_row = 2130903100;
		public static final int alternate_location_item = 2130903052;
		public static final int data_creator_screen = 2130903085;
		public static final int dialog_title = 2130903089;

		public static final int gauge_dialog = 2130903107;
		public static final int emoticons_keyboard = 2130903092;
		public static final int message_retrieving_edit = 2130903131;
		public static final int conversation_bubble_content = 2130903066;

		public static final int inline_rec_player = 2130903118;
		public static final int inline_player_speaker = 2130903117;
		public static final int engineering_tab_layout = 2130903096;
		public static final int playing_audio_info = 2130903171;
		public static final int tc_issue_setting_up = 2130903202;
		public static final int tc_legal_stuff_screen = 2130903203;

		public static final int number_selector_list = 2130903164;

		public static final int db_upgrading_screen = 2130903086;

		public static final int extra_audio_row = 2130903099;

		public static final int reply_all_send_panel = 2130903178;
		public static final int new_sms = 2130903154;
		public static final int send_panel = 2130903187;

		public static final int slideshow = 2130903191;
		public static final int new_message_dialog_list = 2130903152;
		public static final int new_message_dialog_listrow = 2130903153;
		public static final int new_voicemessage_player = 2130903158;
		public static final int new_voicemessage_record_bar = 2130903159;

		public static final int record_message = 2130903177;

		public static final int about_screen = 2130903040;
		public static final int action_bar_call = 2130903041;
		public static final int action_bar_msg = 2130903042;
		public static final int action_bar_user_details_layout = 2130903043;
		public static final int action_dialog = 2130903044;
		public static final int actionbar_call_button_layout = 2130903045;
		public static final int actionbar_new_message_button_layout = 2130903046;
		public static final int actionbar_search_button_layout = 2130903047;
		public static final int activity_fullscreen_view = 2130903048;
		public static final int alert_dialog = 2130903049;
		public static final int alert_dialog_with_icon = 2130903050;
		public static final int alert_dialog_with_radiobutton = 2130903051;
		public static final int business_item = 2130903055;
		public static final int clear_all_messages_confirmation = 2130903056;
		public static final int confirmation_dialog = 2130903057;
		public static final int contact_info_row = 2130903058;
		public static final int contact_info_screen = 2130903059;
		public static final int contact_phone_picker = 2130903060;
		public static final int contact_phone_picker_row = 2130903061;
		public static final int contact_picker = 2130903062;
		public static final int contact_picker_row = 2130903063;
		public static final int conv_people_list = 2130903064;
		public static final int conv_people_row = 2130903065;
		public static final int conversation_bubble_edit_body_left = 2130903068;
		public static final int conversation_bubble_edit_body_right = 2130903069;
		public static final int conversation_bubble_edit_left = 2130903070;
		public static final int conversation_bubble_edit_right = 2130903071;
		public static final int conversation_bubble_left = 2130903072;
		public static final int conversation_bubble_left_expanded = 2130903073;
		public static final int conversation_bubble_location = 2130903074;
		public static final int conversation_bubble_retrieving_edit_body = 2130903075;
		public static final int conversation_bubble_right = 2130903076;
		public static final int conversation_bubble_right_expanded = 2130903077;
		public static final int conversation_bubble_sending_edit_body = 2130903078;
		public static final int conversation_call_edit = 2130903079;
		public static final int conversation_call_edit_body = 2130903080;
		public static final int cpm_wa_settings_screen = 2130903084;
		public static final int dialog_three_buttons = 2130903088;
		public static final int dialog_two_buttons = 2130903090;
		public static final int dot_meter_eq = 2130903091;
		public static final int end_of_life_screen = 2130903093;
		public static final int engineering_screen = 2130903094;
		public static final int engineering_screen_advanced = 2130903095;
		public static final int enter_password_screen = 2130903097;
		public static final int eol_screen = 2130903098;
		public static final int extra_pic_row = 2130903101;
		public static final int extra_tab = 2130903102;
		public static final int extra_tabs = 2130903103;
		public static final int filter_bar = 2130903104;
		public static final int find_location_results = 2130903105;
		public static final int gallery_view_screen = 2130903106;
		public static final int generate_mailbox_screen = 2130903108;
		public static final int greeting_buttons_panel = 2130903109;
		public static final int greeting_message = 2130903110;
		public static final int greeting_options_list = 2130903111;
		public static final int greeting_options_row = 2130903112;
		public static final int imap_debug_setting = 2130903114;
		public static final int inline_player = 2130903116;
		public static final int inline_recording = 2130903119;
		public static final int insert_send_panel = 2130903120;
		public static final int install_video_plugin_screen = 2130903121;
		public static final int loading_view = 2130903122;
		public static final int login_authentication_screen = 2130903125;
		public static final int mailbox_setting_row = 2130903126;
		public static final int mailbox_setting_screen = 2130903127;
		public static final int message_loading = 2130903128;
		public static final int message_loading_dummy = 2130903129;
		public static final int message_row_edit = 2130903133;
		public static final int message_row_title = 2130903134;
		public static final int message_sending_edit = 2130903136;
		public static final int mms_view_row = 2130903137;
		public static final int mnm_add_phone = 2130903138;
		public static final int mnm_add_ring_schedule = 2130903139;
		public static final int mnm_call_manager = 2130903140;
		public static final int mnm_dialog = 2130903141;
		public static final int mnm_list_item_schedule = 2130903142;
		public static final int mnm_my_number_picker = 2130903143;
		public static final int mnm_my_number_picker_button = 2130903144;
		public static final int mnm_my_timer_picker = 2130903145;
		public static final int mnm_notification_layout = 2130903146;
		public static final int mnm_phone_list = 2130903147;
		public static final int multiple_number_dialog = 2130903148;
		public static final int multiple_number_dialog_new = 2130903149;
		public static final int new_alert_dialog = 2130903151;
		public static final int new_video_action_dialog = 2130903155;
		public static final int new_video_message_dialog_listrow = 2130903156;
		public static final int new_voice_message = 2130903157;
		public static final int not_ready_yet_screen = 2130903160;
		public static final int notifications_setting_row = 2130903161;
		public static final int notifications_setting_screen = 2130903162;
		public static final int number_selector_dialog = 2130903163;
		public static final int number_selector_popup_row = 2130903165;
		public static final int number_selector_row = 2130903166;
		public static final int open_source_screen = 2130903167;
		public static final int permissions_activity = 2130903168;
		public static final int permissions_fragment = 2130903169;
		public static final int picture_viewer = 2130903170;
		public static final int recent_location_item = 2130903172;
		public static final int recent_locations = 2130903173;
		public static final int recipient_filter_item = 2130903174;
		public static final int recipient_panel = 2130903176;
		public static final int reply_multiple_numbers_row = 2130903179;
		public static final int report_a_problem_crash_screen = 2130903180;
		public static final int report_a_problem_report_review = 2130903181;
		public static final int report_a_problem_screen = 2130903182;
		public static final int report_a_problem_success_screen = 2130903183;
		public static final int review_bubble = 2130903184;
		public static final int review_message = 2130903185;
		public static final int search_term_row = 2130903186;
		public static final int settings_menu = 2130903188;
		public static final int sign_in_to_your_inbox = 2130903189;
		public static final int stop_recording_bubble = 2130903192;
		public static final int tc_beforewecontinue_screen = 2130903193;
		public static final int tc_block_secondary_user_screen = 2130903194;
		public static final int tc_congratulations_screen = 2130903195;
		public static final int tc_consequences_screen = 2130903196;
		public static final int tc_contacting_screen = 2130903197;
		public static final int tc_exit_screen = 2130903198;
		public static final int tc_ineligible_cru_subscribe_screen = 2130903199;
		public static final int tc_ineligible_subscribe = 2130903200;
		public static final int tc_issue_mailbox_unavailable = 2130903201;
		public static final int tc_legal_stuff_upgrade_screen = 2130903204;
		public static final int tc_mailbox_setting_screen = 2130903205;
		public static final int tc_msisdn_screen = 2130903206;
		public static final int tc_preload_first_screen = 2130903207;
		public static final int tc_preload_second_screen = 2130903208;
		public static final int tc_provisioning_not_finish_unified_inbox_screen = 2130903209;
		public static final int tc_register_screen = 2130903210;
		public static final int tc_replace_password_screen = 2130903211;
		public static final int tc_set_as_defaul_sms_app = 2130903212;
		public static final int tc_setup_issue_screen = 2130903213;
		public static final int tc_try_again_screen = 2130903215;
		public static final int tc_unable_verify_user = 2130903216;
		public static final int tc_unified_inbox_screen = 2130903217;
		public static final int tc_voicemail_setup_fail_screen = 2130903218;
		public static final int tc_voicemail_setup_incomplete_screen = 2130903219;
		public static final int tc_voicemail_setup_screen = 2130903220;
		public static final int tc_vvm_revert_screen = 2130903221;
		public static final int tc_we_are_sorry_screen = 2130903222;
		public static final int tc_welcome_screen = 2130903223;
		public static final int term_and_condition_screen = 2130903224;
		public static final int upgrade_vvm_screen = 2130903225;
		public static final int vcal_span_row = 2130903226;
		public static final int vcard_span_row = 2130903227;
		public static final int video_parameters_eng_screen = 2130903228;
		public static final int voicemail_bubble_content = 2130903229;
		public static final int voicemail_bubble_content_expanded = 2130903230;
		public static final int voicemail_bubble_left = 2130903231;
		public static final int voicemail_bubble_right = 2130903232;
		public static final int voicemail_enter_new_password_screen = 2130903233;
		public static final int voicemail_expanded_left = 2130903234;
		public static final int voicemail_expanded_right = 2130903235;
		public static final int voicemail_pin_number = 2130903236;
		public static final int watson_debug_screen = 2130903237;
		public static final int widget_layout = 2130903238;
	}

	public static final class menu {
		public static final int thread_screen_menu = 2131689474;
		public static final int list_screen_menu = 2131689472;
		public static final int mnm_menu = 2131689473;
	}

	public static final class raw {
		public static final int attmessages = 2131099648;
		public static final int effect_tick = 2131099649;
		public static final int encore_keystore = 2131099650;
		public static final int encore_ks = 2131099651;
		public static final int tguardks = 2131099652;
	}
}
