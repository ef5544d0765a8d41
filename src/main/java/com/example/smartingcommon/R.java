package com.example.smartingcommon;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher;

        private drawable() {
        }

        static {
            ic_launcher = 0;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 0;
        }
    }

    public static final class style {
        public static int AppBaseTheme;
        public static int AppTheme;

        private style() {
        }

        static {
            AppBaseTheme = 0;
            AppTheme = 0;
        }
    }
}
