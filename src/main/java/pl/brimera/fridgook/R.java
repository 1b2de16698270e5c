package pl.brimera.fridgook;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int paper = 0x7f020006;
    }

    public static final class font {
        private font() {}
        public static int archivo = 0x7f050000;
        public static int bricolage = 0x7f050001;
        public static int spacegrotesk = 0x7f050002;
        public static int unbounded = 0x7f050003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Fridgook = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
}
