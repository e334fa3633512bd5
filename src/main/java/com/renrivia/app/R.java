package com.renrivia.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int download_channel_name = 0x7f020002;
        public static int download_channel_description = 0x7f020001;
        public static int download_starting = 0x7f020006;
        public static int download_progress = 0x7f020005;
        public static int download_done_title = 0x7f020004;
        public static int download_done_text = 0x7f020003;
        public static int download_title_one = 0x7f020008;
        public static int download_title_many = 0x7f020007;
    }

    public static final class style {
        private style() {}
        public static int LocyTheme = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
    }
}
