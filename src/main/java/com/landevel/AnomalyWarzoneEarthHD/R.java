package com.landevel.AnomalyWarzoneEarthHD;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int awe_activity=0x7f030000;
        public static final int obb_size=0x7f030002;
        public static final int product_name=0x7f030001;
        public static final int server_url=0x7f030003;
    }
}
