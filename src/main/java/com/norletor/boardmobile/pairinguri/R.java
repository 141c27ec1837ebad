package com.norletor.boardmobile.pairinguri;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int country_codes = 2130837504;
        public static final int preferences_front_light_options = 2130837506;
        public static final int preferences_front_light_values = 2130837507;

        private array() {
        }
    }

    public static final class color {
        public static final int contents_text = 2131034180;
        public static final int encode_view = 2131034195;
        public static final int possible_result_points = 2131034247;
        public static final int result_minor_text = 2131034269;
        public static final int result_points = 2131034270;
        public static final int result_text = 2131034271;
        public static final int result_view = 2131034272;
        public static final int status_text = 2131034287;
        public static final int transparent = 2131034310;
        public static final int viewfinder_laser = 2131034312;
        public static final int viewfinder_mask = 2131034313;

        private color() {
        }
    }

    public static final class dimen {
        public static final int half_padding = 2131099838;
        public static final int standard_padding = 2131099908;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165345;

        private drawable() {
        }
    }

    public static final class id {
        public static final int app_picker_list_item_icon = 2131230792;
        public static final int app_picker_list_item_label = 2131230793;
        public static final int back_button = 2131230799;
        public static final int barcode_image_view = 2131230800;
        public static final int contents_supplement_text_view = 2131230864;
        public static final int contents_text_view = 2131230865;
        public static final int decode = 2131230875;
        public static final int decode_failed = 2131230876;
        public static final int decode_succeeded = 2131230877;
        public static final int done_button = 2131230893;
        public static final int format_text_view = 2131230917;
        public static final int help_contents = 2131230931;
        public static final int image_view = 2131230941;
        public static final int launch_product_query = 2131230962;
        public static final int menu_encode = 2131230993;
        public static final int menu_help = 2131230994;
        public static final int menu_share = 2131230995;
        public static final int meta_text_view = 2131230997;
        public static final int meta_text_view_label = 2131230998;
        public static final int preview_view = 2131231050;
        public static final int quit = 2131231073;
        public static final int restart_preview = 2131231082;
        public static final int result_button_view = 2131231083;
        public static final int result_view = 2131231084;
        public static final int return_scan_result = 2131231085;
        public static final int status_view = 2131231133;
        public static final int time_text_view = 2131231161;
        public static final int type_text_view = 2131231184;
        public static final int viewfinder_view = 2131231191;

        private id() {
        }
    }

    public static final class layout {
        public static final int app_picker_list_item = 2131361823;
        public static final int zxing_capture = 2131361905;
        public static final int zxing_encode = 2131361906;
        public static final int zxing_help = 2131361907;

        private layout() {
        }
    }

    public static final class menu {
        public static final int zxing_capture = 2131427329;
        public static final int zxing_encode = 2131427330;

        private menu() {
        }
    }

    public static final class raw {
        public static final int zxing_beep = 2131558402;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623994;
        public static final int app_picker_name = 2131623995;
        public static final int bookmark_picker_name = 2131624012;
        public static final int button_add_calendar = 2131624013;
        public static final int button_add_contact = 2131624014;
        public static final int button_back = 2131624015;
        public static final int button_book_search = 2131624016;
        public static final int button_cancel = 2131624017;
        public static final int button_custom_product_search = 2131624018;
        public static final int button_dial = 2131624019;
        public static final int button_done = 2131624020;
        public static final int button_email = 2131624021;
        public static final int button_get_directions = 2131624022;
        public static final int button_google_shopper = 2131624023;
        public static final int button_mms = 2131624024;
        public static final int button_ok = 2131624025;
        public static final int button_open_browser = 2131624026;
        public static final int button_product_search = 2131624027;
        public static final int button_search_book_contents = 2131624028;
        public static final int button_share_app = 2131624029;
        public static final int button_share_bookmark = 2131624030;
        public static final int button_share_by_email = 2131624031;
        public static final int button_share_by_sms = 2131624032;
        public static final int button_share_clipboard = 2131624033;
        public static final int button_share_contact = 2131624034;
        public static final int button_show_map = 2131624035;
        public static final int button_sms = 2131624036;
        public static final int button_web_search = 2131624037;
        public static final int button_wifi = 2131624038;
        public static final int contents_contact = 2131624056;
        public static final int contents_email = 2131624057;
        public static final int contents_location = 2131624058;
        public static final int contents_phone = 2131624059;
        public static final int contents_sms = 2131624060;
        public static final int contents_text = 2131624061;
        public static final int history_clear_one_history_text = 2131624124;
        public static final int history_clear_text = 2131624125;
        public static final int history_email_title = 2131624126;
        public static final int history_empty = 2131624127;
        public static final int history_empty_detail = 2131624128;
        public static final int history_send = 2131624129;
        public static final int history_title = 2131624130;
        public static final int menu_encode_mecard = 2131624165;
        public static final int menu_encode_vcard = 2131624166;
        public static final int menu_help = 2131624167;
        public static final int menu_history = 2131624168;
        public static final int menu_settings = 2131624169;
        public static final int menu_share = 2131624170;
        public static final int msg_bulk_mode_scanned = 2131624215;
        public static final int msg_camera_framework_bug = 2131624216;
        public static final int msg_default_format = 2131624217;
        public static final int msg_default_meta = 2131624218;
        public static final int msg_default_mms_subject = 2131624219;
        public static final int msg_default_status = 2131624220;
        public static final int msg_default_time = 2131624221;
        public static final int msg_default_type = 2131624222;
        public static final int msg_encode_contents_failed = 2131624223;
        public static final int msg_google_books = 2131624224;
        public static final int msg_google_product = 2131624225;
        public static final int msg_google_shopper_missing = 2131624226;
        public static final int msg_install_google_shopper = 2131624227;
        public static final int msg_intent_failed = 2131624228;
        public static final int msg_redirect = 2131624229;
        public static final int msg_sbc_book_not_searchable = 2131624230;
        public static final int msg_sbc_failed = 2131624231;
        public static final int msg_sbc_no_page_returned = 2131624232;
        public static final int msg_sbc_page = 2131624233;
        public static final int msg_sbc_results = 2131624234;
        public static final int msg_sbc_searching_book = 2131624235;
        public static final int msg_sbc_snippet_unavailable = 2131624236;
        public static final int msg_sbc_unknown_page = 2131624237;
        public static final int msg_share_explanation = 2131624238;
        public static final int msg_share_subject_line = 2131624239;
        public static final int msg_share_text = 2131624240;
        public static final int msg_sure = 2131624241;
        public static final int msg_unmount_usb = 2131624242;
        public static final int preferences_actions_title = 2131624261;
        public static final int preferences_auto_focus_title = 2131624262;
        public static final int preferences_bulk_mode_summary = 2131624263;
        public static final int preferences_bulk_mode_title = 2131624264;
        public static final int preferences_copy_to_clipboard_title = 2131624265;
        public static final int preferences_custom_product_search_summary = 2131624266;
        public static final int preferences_custom_product_search_title = 2131624267;
        public static final int preferences_decode_1D_title = 2131624268;
        public static final int preferences_decode_Data_Matrix_title = 2131624269;
        public static final int preferences_decode_QR_title = 2131624270;
        public static final int preferences_device_bug_workarounds_title = 2131624271;
        public static final int preferences_disable_continuous_focus_summary = 2131624272;
        public static final int preferences_disable_continuous_focus_title = 2131624273;
        public static final int preferences_disable_exposure_title = 2131624274;
        public static final int preferences_front_light_auto = 2131624275;
        public static final int preferences_front_light_off = 2131624276;
        public static final int preferences_front_light_on = 2131624277;
        public static final int preferences_front_light_summary = 2131624278;
        public static final int preferences_front_light_title = 2131624279;
        public static final int preferences_general_title = 2131624280;
        public static final int preferences_invert_scan_summary = 2131624281;
        public static final int preferences_invert_scan_title = 2131624282;
        public static final int preferences_name = 2131624283;
        public static final int preferences_play_beep_title = 2131624284;
        public static final int preferences_remember_duplicates_summary = 2131624285;
        public static final int preferences_remember_duplicates_title = 2131624286;
        public static final int preferences_result_title = 2131624287;
        public static final int preferences_scanning_title = 2131624288;
        public static final int preferences_search_country = 2131624289;
        public static final int preferences_supplemental_summary = 2131624290;
        public static final int preferences_supplemental_title = 2131624291;
        public static final int preferences_try_bsplus = 2131624292;
        public static final int preferences_try_bsplus_summary = 2131624293;
        public static final int preferences_vibrate_title = 2131624294;
        public static final int result_address_book = 2131624307;
        public static final int result_calendar = 2131624308;
        public static final int result_email_address = 2131624309;
        public static final int result_geo = 2131624310;
        public static final int result_isbn = 2131624311;
        public static final int result_product = 2131624312;
        public static final int result_sms = 2131624313;
        public static final int result_tel = 2131624314;
        public static final int result_text = 2131624315;
        public static final int result_uri = 2131624316;
        public static final int result_wifi = 2131624317;
        public static final int sbc_name = 2131624333;
        public static final int wifi_changing_network = 2131624360;
        public static final int wifi_ssid_label = 2131624361;
        public static final int wifi_type_label = 2131624362;
        public static final int zxing_app_name = 2131624364;

        private string() {
        }
    }

    public static final class xml {
        public static final int zxing_preferences = 2131820544;

        private xml() {
        }
    }
}
