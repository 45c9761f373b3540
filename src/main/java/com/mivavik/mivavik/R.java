package com.mivavik.mivavik;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034257;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165316;
        public static int launch_background = 2131165323;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131755240;
        public static int NormalTheme = 2131755251;
        private style() {}
    }

    public static final class xml {
        public static int default_device_filter = 2131886080;
        public static int device_filter = 2131886081;
        private xml() {}
    }

    private R() {}
}
