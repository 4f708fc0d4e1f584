package net.alvedor.jmq.mobileapp;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}

        public static int app_out = 2130903052;

        public static int mapp_in = 2130772008;
    }
    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int blue = 2131034146;

        public static int purple_200 = 2131034737;

        public static int purple_500 = 2131034738;

        public static int purple_700 = 2131034739;

        public static int teal_200 = 2131034752;

        public static int teal_700 = 2131034753;

        public static int white = 2131034756;
    }
    public static final class drawable {
        private drawable() {}

        public static int henan_splash_icon = 2131165319;

        public static int huaihuaspd_splash_icon = 2131165320;

        public static int hunan_splash_icon = 2131165321;

        public static int ic_launcher_background = 2131165326;

        public static int ic_launcher_foreground = 2131165327;

        public static int splash_bg = 2131165407;

        public static int splash_icon_img = 2131165408;

        public static int splash_icon_img2 = 2131165409;

        public static int sx_splash_icon = 2131165410;
    }
    public static final class id {
        private id() {}

        public static int icon2 = 2131230906;

        public static int tips = 2131231133;

        public static int x5_view = 2131231166;
    }
    public static final class layout {
        private layout() {}

        public static int app_page = 2131427356;

        public static int splash_layout = 2131427433;

        public static int view_page = 2131427435;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int henan_ic_launcher = 2131558400;

        public static int huaihuaspd_ic_launcher = 2131558401;

        public static int hunan_ic_launcher = 2131558402;

        public static int ic_launcher = 2131558403;

        public static int ic_launcher_round = 2131558404;

        public static int jmq_ic_launcher = 2131558405;

        public static int sx_ic_launcher = 2131558406;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131755036;

        public static int contact_phone = 2131755049;

        public static int is_release = 2131755058;

        public static int login_profile = 2131755069;

        public static int online_url = 2131755165;

        public static int privacy_policy_url = 2131755171;

        public static int show_privacy_policy = 2131755176;

        public static int splash_loading_tips = 2131755179;

        public static int url_scheme = 2131755181;
    }
    public static final class style {
        private style() {}

        public static int Theme_MobileApp = 2131821154;

        public static int Theme_MobileApp_ActivityFullscreenNoCutout = 2131821155;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;
    }
}
