package ru.valvovan.connect;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int ic_action_search=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int refresh=0x7f020003;
        public static final int settings=0x7f020004;
        public static final int shop=0x7f020005;
    }
    public static final class id {
        public static final int IDM_ABOUT=0x7f080008;
        public static final int IDM_REFRESH=0x7f080005;
        public static final int IDM_SETTINGS=0x7f080006;
        public static final int IDM_SHOP=0x7f080007;
        public static final int goods_list=0x7f080003;
        public static final int imageView1=0x7f080000;
        public static final int menu_settings=0x7f080004;
        public static final int name=0x7f080001;
        public static final int quantity=0x7f080002;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_valvovan=0x7f030001;
    }
    public static final class menu {
        public static final int activity_about=0x7f070000;
        public static final int activity_valvovan=0x7f070001;
        public static final int menu=0x7f070002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int day_label=0x7f050003;
        public static final int error_no_data_to_load=0x7f050014;
        public static final int error_no_sd_card=0x7f050013;
        public static final int goods_statistics=0x7f050002;
        public static final int hello_world=0x7f050015;
        public static final int menu_about=0x7f05000a;
        public static final int menu_refresh=0x7f050008;
        public static final int menu_settings=0x7f050009;
        public static final int menu_shop=0x7f050017;
        public static final int month_label=0x7f050005;
        public static final int sales_statistics=0x7f050001;
        public static final int settings_category_title_0=0x7f050018;
        public static final int settings_category_title_1=0x7f050019;
        public static final int settings_category_title_2=0x7f05001a;
        public static final int settings_category_title_3=0x7f05001b;
        public static final int settings_category_title_4=0x7f05001c;
        public static final int settings_file_id_dialog_title=0x7f05000d;
        public static final int settings_file_id_summary=0x7f05000c;
        public static final int settings_file_id_title=0x7f05000b;
        public static final int settings_file_password_dialog_title=0x7f050010;
        public static final int settings_file_password_summary=0x7f05000f;
        public static final int settings_file_password_title=0x7f05000e;
        public static final int settings_refresh_on_start_summary=0x7f050012;
        public static final int settings_refresh_on_start_title=0x7f050011;
        public static final int title_activity_about=0x7f050016;
        public static final int title_activity_valvovan=0x7f050007;
        public static final int week_label=0x7f050004;
        public static final int zero_value=0x7f050006;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
