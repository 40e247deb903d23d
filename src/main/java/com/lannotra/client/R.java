package com.lannotra.client;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data.  It should not be modified by hand.
 */

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_icon_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int cto_city_logo = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_vpn_notification = 0x7f040008;
        public static int tv_banner = 0x7f040016;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
