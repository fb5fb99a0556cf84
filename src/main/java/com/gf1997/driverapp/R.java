package com.gf1997.driverapp;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int accent = 2131034137;

        public static int background = 2131034142;

        public static int ic_launcher_background = 2131034220;

        public static int primary = 2131034877;

        public static int primary_dark = 2131034878;

        public static int status_bar = 2131034893;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_notification = 2131165356;
    }

    public static final class id {

        private id() {}

        public static int swipeRefresh = 2131231153;

        public static int webView = 2131231217;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {

        private raw() {}

        public static int ring_twice = 2131689473;
    }

    public static final class string {

        private string() {}

        public static int action_open_settings = 2131755035;

        public static int action_test_notification = 2131755036;

        public static int app_name = 2131755038;

        public static int channel_service_desc = 2131755053;

        public static int channel_service_name = 2131755054;

        public static int channel_updates_desc = 2131755055;

        public static int channel_updates_name = 2131755056;

        public static int choose_image_source = 2131755060;

        public static int download_failed = 2131755080;

        public static int download_started = 2131755081;

        public static int gcm_defaultSenderId = 2131755088;

        public static int google_api_key = 2131755089;

        public static int google_app_id = 2131755090;

        public static int google_crash_reporting_api_key = 2131755091;

        public static int google_storage_bucket = 2131755092;

        public static int no_handler_for_link = 2131755196;

        public static int notif_dashboard_changed = 2131755197;

        public static int notif_route_received = 2131755198;

        public static int notif_route_updated = 2131755199;

        public static int notif_tap_to_open = 2131755200;

        public static int notif_test_body = 2131755201;

        public static int notif_test_title = 2131755202;

        public static int project_id = 2131755208;

        public static int service_running_text = 2131755213;

        public static int service_running_text_fmt = 2131755214;

        public static int service_running_title = 2131755215;
    }

    public static final class style {

        private style() {}

        public static int Theme_DriverApp = 2131821095;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;

        public static int network_security_config = 2131951620;
    }
}
