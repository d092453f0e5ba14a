package cn.galvibex.linxtech;

public final class R {
    private R() {}

    public static final class color {
        public static int glass_accent = 2130968626;
        public static int glass_accent_soft = 2130968627;
        public static int glass_background = 2130968628;
        public static int glass_border = 2130968629;
        public static int glass_card = 2130968630;
        public static int glass_ink = 2130968631;
        public static int glass_muted = 2130968632;
        public static int glass_pressed = 2130968633;
        public static int glass_surface = 2130968634;
        public static int icon_blue = 2130968637;
        public static int icon_night = 2130968638;

        private color() {}
    }

    public static final class drawable {
        public static int app_splash = 2131099734;
        public static int brand_icon = 2131099735;
        public static int glass_button = 2131099744;
        public static int glass_card_surface = 2131099745;
        public static int glass_dock_indicator = 2131099746;
        public static int glass_dock_item = 2131099747;
        public static int glass_dock_surface = 2131099748;
        public static int glass_icon_chip = 2131099749;
        public static int ic_camera_back = 2131099756;
        public static int ic_camera_flash = 2131099757;
        public static int ic_camera_flip = 2131099758;
        public static int ic_camera_gallery = 2131099759;
        public static int ic_camera_grid = 2131099760;
        public static int ic_dock_account = 2131099761;
        public static int ic_dock_community = 2131099762;
        public static int ic_dock_create = 2131099763;
        public static int ic_dock_home = 2131099764;
        public static int ic_dock_messages = 2131099765;
        public static int ic_notification = 2131099766;
        public static int icon_foreground = 2131099767;
        public static int watermark_logo = 2131099783;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_blue = 2131427329;
        public static int ic_launcher_night = 2131427330;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {}
    }

    public static final class style {
        public static int AppSplashTheme = 2131558405;
        public static int AppTheme = 2131558406;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;

        private xml() {}
    }
}
