package com.solraria.app;

public final class R {
    private R() {}
    public static final class string { private string() {} public static int app_name = 0x7f090003; }
    public static final class color { private color() {} public static int launcher_black = 0x7f020004; }
    public static final class drawable { private drawable() {} public static int ic_launcher_foreground = 0x7f04000b; public static int ic_launcher_background = 0x7f04000a; public static int max_logo = 0x7f04000e; public static int iphone_15_pro_max_body = 0x7f04000c; public static int iphone_15_pro_max_screen = 0x7f04000d; public static int customskins_logo_png = 0x7f040003; public static int customskins_logo = 0x7f040002; public static int customskins_launcher = 0x7f040001; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f080000; public static int ic_launcher_round = 0x7f080001; }
    public static final class style { private style() {} public static int Theme_SolraRia = 0x7f0a0009; }
    public static final class xml { private xml() {} public static int data_extraction_rules = 0x7f0c0001; public static int backup_rules = 0x7f0c0000; public static int device_filter = 0x7f0c0002; }
}
