package uk.co.brirarex.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int oi_launcher_navy = 2130837510;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_vpn_notification = 2130968582;
        public static int oi_launcher_mark = 2130968596;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int account = 2131361792;
        public static int account_failed = 2131361793;
        public static int action_failed = 2131361794;
        public static int add_connection = 2131361795;
        public static int app_name = 2131361797;
        public static int connect = 2131361806;
        public static int connected = 2131361807;
        public static int disconnect = 2131361809;
        public static int email = 2131361810;
        public static int footer = 2131361811;
        public static int import_detail = 2131361812;
        public static int import_failed = 2131361813;
        public static int import_file = 2131361814;
        public static int invitation = 2131361815;
        public static int notification_channel = 2131361825;
        public static int password = 2131361826;
        public static int ready = 2131361827;
        public static int remove = 2131361828;
        public static int remove_detail = 2131361829;
        public static int scan = 2131361830;
        public static int subtitle = 2131361832;
        public static int traffic = 2131361833;
        public static int working = 2131361834;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
    }
}
