package br.com.zenlarel.fitagil_mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 2131230839;
        public static int fitagil_background = 2131230828;
        public static int fitagil_foreground = 2131230829;
        public static int fitagil_monochrome = 2131230830;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;
    }

    public static final class xml {
        private xml() {}

        public static int assessment_paths = 2131820544;
    }
}
