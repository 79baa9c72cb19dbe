package com.example.fireworkjumptv;

public final class R {

    // ---------- layout ----------
    public static final class layout {
        public static int activity_main = 0x7f030000;
        public static int dialog_update = 0x7f030001;
        private layout() {}
    }

    // ---------- id ----------
    public static final class id {
        public static int fireworks = 0x7f020006;
        public static int stats = 0x7f02000a;
        public static int status = 0x7f02000b;
        public static int menu = 0x7f020007;
        public static int menu_title = 0x7f020009;
        public static int menu_hint = 0x7f020008;
        public static int btn_start = 0x7f020004;
        public static int btn_pause = 0x7f020003;
        public static int btn_calibrate = 0x7f020001;
        public static int btn_exit = 0x7f020002;
        public static int center_status = 0x7f020005;
        public static int top_bar = 0x7f02000c;
        public static int bottom_bar = 0x7f020000;
        public static int upd_title = 0x7f020012;
        public static int upd_sub = 0x7f020011;
        public static int upd_bar = 0x7f02000d;
        public static int upd_percent = 0x7f020010;
        public static int upd_cancel = 0x7f02000e;
        public static int upd_detail = 0x7f02000f;
        private id() {}
    }

    // ---------- string ----------
    public static final class string {
        public static int app_name = 0x7f050000;
        public static int menu_title = 0x7f050007;
        public static int menu_hint = 0x7f050006;
        public static int btn_start = 0x7f050005;
        public static int btn_continue = 0x7f050002;
        public static int btn_pause = 0x7f050004;
        public static int btn_calibrate = 0x7f050001;
        public static int btn_exit = 0x7f050003;
        private string() {}
    }

    // ---------- drawable ----------
    public static final class drawable {
        public static int btn_start_bg = 0x7f010000;
        public static int tv_button = 0x7f010006;
        public static int update_dialog_bg = 0x7f010007;
        public static int update_progress = 0x7f010008;
        public static int bunny_cream = 0x7f010001;
        public static int bunny_dark = 0x7f010002;
        public static int bunny_grey = 0x7f010003;
        public static int bunny_pink = 0x7f010004;
        public static int bunny_white = 0x7f010005;
        private drawable() {}
    }

    // ---------- raw ----------
    public static final class raw {
        public static int bgm = 0x7f040000;
        public static int boom = 0x7f040001;
        public static int launch = 0x7f040002;
        public static int whistle = 0x7f040003;
        private raw() {}
    }

    // ---------- style ----------
    public static final class style {
        public static int AppTheme = 0x7f060000;
        private style() {}
    }

    private R() {}
}
