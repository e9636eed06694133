package de.renrelor.app;

/**
 * Resource-Konstanten.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030002;
        public static int ic_launcher_foreground = 0x7f030001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f060000;
    }

    public static final class color {
        private color() {}
        public static int renrelor_black = 0x7f010000;
        public static int ic_launcher_background = 0x7f010003;
        public static int renrelor_green = 0x7f010001;
        public static int renrelor_night = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int Theme_RenreLor = 0x7f050000;
    }
}
