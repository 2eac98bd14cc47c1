package com.quabetra.tv;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int btn_text = 2130903042;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_home = 2131034112;
        public static int btn_tv = 2131034113;
        public static int card = 2131034114;
        public static int ic_stat = 2131034196;
        public static int tv_banner = 2131034209;
    }

    public static final class id {
        private id() {}

        public static int adLayer = 2131165223;
        public static int btnIdentify = 2131165229;
        public static int btnOverlay = 2131165230;
        public static int btnServer = 2131165231;
        public static int footer = 2131165291;
        public static int logo = 2131165301;
        public static int statusAds = 2131165316;
        public static int statusMode = 2131165317;
        public static int statusScreen = 2131165318;
        public static int statusServer = 2131165319;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131296256;
        public static int ad_player = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558400;
        public static int StatusLine = 2131558433;
        public static int TvButton = 2131558444;
    }
}
