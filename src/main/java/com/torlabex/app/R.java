package com.torlabex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034221;
        public static int sop3aBg = 2131035063;
        public static int widget_amber = 2131035072;
        public static int widget_bad_bg = 2131035073;
        public static int widget_bad_line = 2131035074;
        public static int widget_bg = 2131035075;
        public static int widget_cell = 2131035076;
        public static int widget_good_bg = 2131035077;
        public static int widget_green = 2131035078;
        public static int widget_ink2 = 2131035079;
        public static int widget_line = 2131035080;
        public static int widget_muted = 2131035081;
        public static int widget_panel = 2131035082;
        public static int widget_red = 2131035083;
        public static int widget_text = 2131035084;
        public static int widget_warn_bg = 2131035085;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_nav_activity = 2131165364;
        public static int ic_nav_ambulance = 2131165365;
        public static int ic_nav_arrow_left_right = 2131165366;
        public static int ic_nav_audio_lines = 2131165367;
        public static int ic_nav_banknote = 2131165368;
        public static int ic_nav_bar_chart3 = 2131165369;
        public static int ic_nav_bed_double = 2131165370;
        public static int ic_nav_bell_ring = 2131165371;
        public static int ic_nav_book_marked = 2131165372;
        public static int ic_nav_book_open = 2131165373;
        public static int ic_nav_bot = 2131165374;
        public static int ic_nav_boxes = 2131165375;
        public static int ic_nav_building2 = 2131165376;
        public static int ic_nav_calendar_days = 2131165377;
        public static int ic_nav_camera = 2131165378;
        public static int ic_nav_car = 2131165379;
        public static int ic_nav_clapperboard = 2131165380;
        public static int ic_nav_clipboard_check = 2131165381;
        public static int ic_nav_clipboard_list = 2131165382;
        public static int ic_nav_code2 = 2131165383;
        public static int ic_nav_coins = 2131165384;
        public static int ic_nav_concierge_bell = 2131165385;
        public static int ic_nav_database = 2131165386;
        public static int ic_nav_droplets = 2131165387;
        public static int ic_nav_file_minus = 2131165388;
        public static int ic_nav_file_spreadsheet = 2131165389;
        public static int ic_nav_file_text = 2131165390;
        public static int ic_nav_flame = 2131165391;
        public static int ic_nav_flask_conical = 2131165392;
        public static int ic_nav_folder_open = 2131165393;
        public static int ic_nav_gamepad2 = 2131165394;
        public static int ic_nav_gauge = 2131165395;
        public static int ic_nav_globe = 2131165396;
        public static int ic_nav_graduation_cap = 2131165397;
        public static int ic_nav_hand_coins = 2131165398;
        public static int ic_nav_hard_drive = 2131165399;
        public static int ic_nav_hash = 2131165400;
        public static int ic_nav_heart_pulse = 2131165401;
        public static int ic_nav_history = 2131165402;
        public static int ic_nav_house = 2131165403;
        public static int ic_nav_image = 2131165404;
        public static int ic_nav_inbox = 2131165405;
        public static int ic_nav_kanban = 2131165406;
        public static int ic_nav_key_round = 2131165407;
        public static int ic_nav_keyboard = 2131165408;
        public static int ic_nav_landmark = 2131165409;
        public static int ic_nav_layers = 2131165410;
        public static int ic_nav_layers3 = 2131165411;
        public static int ic_nav_layout_grid = 2131165412;
        public static int ic_nav_life_buoy = 2131165413;
        public static int ic_nav_lightbulb = 2131165414;
        public static int ic_nav_link2 = 2131165415;
        public static int ic_nav_list_checks = 2131165416;
        public static int ic_nav_map_pin = 2131165417;
        public static int ic_nav_megaphone = 2131165418;
        public static int ic_nav_message_square = 2131165419;
        public static int ic_nav_monitor_smartphone = 2131165420;
        public static int ic_nav_network = 2131165421;
        public static int ic_nav_notebook_pen = 2131165422;
        public static int ic_nav_package_check = 2131165423;
        public static int ic_nav_package_minus = 2131165424;
        public static int ic_nav_package_plus = 2131165425;
        public static int ic_nav_package_x = 2131165426;
        public static int ic_nav_panels_top_left = 2131165427;
        public static int ic_nav_party_popper = 2131165428;
        public static int ic_nav_phone_call = 2131165429;
        public static int ic_nav_pill = 2131165430;
        public static int ic_nav_plug = 2131165431;
        public static int ic_nav_presentation = 2131165432;
        public static int ic_nav_qr_code = 2131165433;
        public static int ic_nav_radio_tower = 2131165434;
        public static int ic_nav_receipt_indian_rupee = 2131165435;
        public static int ic_nav_route = 2131165436;
        public static int ic_nav_ruler = 2131165437;
        public static int ic_nav_salad = 2131165438;
        public static int ic_nav_scale = 2131165439;
        public static int ic_nav_scan_line = 2131165440;
        public static int ic_nav_scissors = 2131165441;
        public static int ic_nav_scroll_text = 2131165442;
        public static int ic_nav_settings = 2131165443;
        public static int ic_nav_shapes = 2131165444;
        public static int ic_nav_sheet = 2131165445;
        public static int ic_nav_shield_check = 2131165446;
        public static int ic_nav_shopping_cart = 2131165447;
        public static int ic_nav_sliders_horizontal = 2131165448;
        public static int ic_nav_smartphone = 2131165449;
        public static int ic_nav_smile = 2131165450;
        public static int ic_nav_sparkles = 2131165451;
        public static int ic_nav_spray_can = 2131165452;
        public static int ic_nav_star = 2131165453;
        public static int ic_nav_stethoscope = 2131165454;
        public static int ic_nav_store = 2131165455;
        public static int ic_nav_sun = 2131165456;
        public static int ic_nav_target = 2131165457;
        public static int ic_nav_trash2 = 2131165458;
        public static int ic_nav_trophy = 2131165459;
        public static int ic_nav_truck = 2131165460;
        public static int ic_nav_undo2 = 2131165461;
        public static int ic_nav_users2 = 2131165462;
        public static int ic_nav_utensils_crossed = 2131165463;
        public static int ic_nav_wallet = 2131165464;
        public static int ic_nav_wand_sparkles = 2131165465;
        public static int ic_nav_warehouse = 2131165466;
        public static int ic_nav_workflow = 2131165467;
        public static int ic_nav_wrench = 2131165468;
        public static int ic_prio_approvals = 2131165469;
        public static int ic_prio_assigned_overdue = 2131165470;
        public static int ic_prio_attendance = 2131165471;
        public static int ic_prio_calls = 2131165472;
        public static int ic_prio_chats = 2131165473;
        public static int ic_prio_done = 2131165474;
        public static int ic_prio_due_today = 2131165475;
        public static int ic_prio_location = 2131165476;
        public static int ic_prio_overdue = 2131165477;
        public static int ic_prio_rank = 2131165478;
        public static int ic_prio_score = 2131165479;
        public static int ic_prio_staff_unread = 2131165480;
        public static int ic_prio_star = 2131165481;
        public static int ic_stat_notify = 2131165483;
        public static int ic_widget_refresh = 2131165484;
        public static int splash = 2131165559;
        public static int widget_prio_bar_bad = 2131165563;
        public static int widget_prio_bar_good = 2131165564;
        public static int widget_prio_bar_plain = 2131165565;
        public static int widget_prio_bar_warn = 2131165566;
        public static int widget_prio_card = 2131165567;
        public static int widget_prio_card_bad = 2131165568;
        public static int widget_prio_icon_bad = 2131165569;
        public static int widget_prio_icon_good = 2131165570;
        public static int widget_prio_icon_plain = 2131165571;
        public static int widget_prio_icon_warn = 2131165572;
        public static int widget_prio_pill = 2131165573;
        public static int widget_prio_refresh_bg = 2131165574;
        public static int widget_priority_bg = 2131165575;
    }

    public static final class id {
        private id() {}

        public static int pw_c0 = 2131231105;
        public static int pw_c0_icon = 2131231106;
        public static int pw_c0_label = 2131231107;
        public static int pw_c1 = 2131231108;
        public static int pw_c1_icon = 2131231109;
        public static int pw_c1_label = 2131231110;
        public static int pw_c2 = 2131231111;
        public static int pw_c2_icon = 2131231112;
        public static int pw_c2_label = 2131231113;
        public static int pw_empty = 2131231114;
        public static int pw_head = 2131231115;
        public static int pw_k0 = 2131231116;
        public static int pw_k0_bar = 2131231117;
        public static int pw_k0_icon = 2131231118;
        public static int pw_k0_label = 2131231119;
        public static int pw_k0_sub = 2131231120;
        public static int pw_k0_value = 2131231121;
        public static int pw_k1 = 2131231122;
        public static int pw_k1_bar = 2131231123;
        public static int pw_k1_icon = 2131231124;
        public static int pw_k1_label = 2131231125;
        public static int pw_k1_sub = 2131231126;
        public static int pw_k1_value = 2131231127;
        public static int pw_list = 2131231128;
        public static int pw_message = 2131231129;
        public static int pw_refresh = 2131231130;
        public static int pw_root = 2131231131;
        public static int pw_title = 2131231132;
        public static int pw_updated = 2131231133;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427358;
        public static int widget_priority = 2131427444;
        public static int widget_priority_row_cards = 2131427445;
        public static int widget_priority_row_chips = 2131427446;
        public static int widget_priority_row_head = 2131427447;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755072;
        public static int default_web_client_id = 2131755073;
        public static int firebase_database_url = 2131755080;
        public static int gcm_defaultSenderId = 2131755081;
        public static int google_api_key = 2131755082;
        public static int google_app_id = 2131755083;
        public static int google_crash_reporting_api_key = 2131755084;
        public static int google_storage_bucket = 2131755085;
        public static int package_name = 2131755197;
        public static int priority_widget_description = 2131755203;
        public static int priority_widget_error = 2131755204;
        public static int priority_widget_loading = 2131755205;
        public static int priority_widget_no_starred = 2131755206;
        public static int priority_widget_nothing = 2131755207;
        public static int priority_widget_refresh = 2131755208;
        public static int priority_widget_sign_in = 2131755209;
        public static int priority_widget_starred = 2131755210;
        public static int priority_widget_starred_later = 2131755211;
        public static int priority_widget_title = 2131755212;
        public static int priority_widget_updated = 2131755213;
        public static int project_id = 2131755214;
        public static int title_activity_main = 2131755222;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int priority_widget_info = 2131951625;
    }
}
