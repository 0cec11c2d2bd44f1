package com.lorrazo.unity;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int cypher_black = 0x7f05004c;
        public static final int cypher_purple = 0x7f05004d;
    }

    public static final class drawable {
        private drawable() {}

        public static final int cypher_rgb_white = 0x7f070088;
    }

    public static final class id {
        private id() {}

        public static final int cypher_root = 0x7f080075;
        public static final int cypher_splash_root = 0x7f080076;
        public static final int img_cypher_bg = 0x7f08009a;
        public static final int img_cypher_logo = 0x7f08009b;
    }

    public static final class integer {
        private integer() {}

        public static final int splash_logo_side_margin = 0x7f090005;
        public static final int splash_logo_size = 0x7f090006;
    }

    public static final class layout {
        private layout() {}

        public static final int cypher_unity_activity_main = 0x7f0b0024;
    }

    public static final class raw {
        private raw() {}

        public static final int analytics_cypher_dev_der = 0x7f0d0000;
    }

    public static final class style {
        private style() {}

        public static final int CypherUnityPlayer = 0x7f0f00a6;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f110001;
        public static final int data_extraction_rules = 0x7f110003;
        public static final int network_security_config = 0x7f110006;
    }
}
