package com.beltatra.project_beltatra;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_banner = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 2131230720;
        public static int app_icon_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361797;
    }
}
