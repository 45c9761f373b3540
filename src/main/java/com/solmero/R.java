package com.solmero;

public final class R {
    private R() {}

    public static final class color {
        public static int GRAY = 2131034112;
        public static int black = 2131034146;
        public static int purple_200 = 2131034354;
        public static int purple_500 = 2131034355;
        public static int purple_700 = 2131034356;
        public static int teal_200 = 2131034370;
        public static int teal_700 = 2131034371;
        public static int transparent = 2131034376;
        public static int white = 2131034377;

        private color() {}
    }

    public static final class id {
        public static int fragment_container = 2131230898;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class style {
        public static int NormalTheme = 2131755251;

        private style() {}
    }
}
