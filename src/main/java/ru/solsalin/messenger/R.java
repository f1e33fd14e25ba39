package ru.solsalin.messenger;

/**
 * Resource class — ids of the app's resources.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_background = 0x7f090001;
        public static int ic_launcher_foreground = 0x7f090002;
        private mipmap() {}
    }

    public static final class font {
        public static int inter = 0x7f050000;
        public static int montserrat = 0x7f050001;
        private font() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0e0000;
        private xml() {}
    }
}
