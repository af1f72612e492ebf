package net.fenmeno.roost;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f050000;
        public static int ic_fg = 0x7f050007;
    }

    public static final class style {
        private style() {}
        public static int Roost = 0x7f0b0000;
    }
}
