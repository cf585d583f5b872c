package com.altenex.mail;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_blue = 0x7f02000a;
        public static int brand_blue_dark = 0x7f02000b;
        public static int launcher_background = 0x7f02000e;
        public static int surface = 0x7f020012;

        private color() {
        }
    }

    public static final class drawable {
        public static int agreement_checkbox = 0x7f040000;
        public static int brand_logo = 0x7f040002;
        public static int ic_checkbox_checked = 0x7f040009;
        public static int ic_checkbox_unchecked = 0x7f04000a;
        public static int ic_compose_mic = 0x7f04000b;
        public static int ic_compose_translate = 0x7f04000c;
        public static int ic_eye = 0x7f04000d;
        public static int ic_eye_off = 0x7f04000e;
        public static int ic_gift = 0x7f04000f;
        public static int ic_key = 0x7f040010;
        public static int ic_launcher_art = 0x7f040011;
        public static int ic_launcher_foreground = 0x7f040012;
        public static int ic_launcher_ios_master = 0x7f040013;
        public static int ic_lock = 0x7f040014;
        public static int ic_lucide_archive = 0x7f040015;
        public static int ic_lucide_arrow_left = 0x7f040016;
        public static int ic_lucide_arrow_right = 0x7f040017;
        public static int ic_lucide_arrow_up_down = 0x7f040018;
        public static int ic_lucide_at_sign = 0x7f040019;
        public static int ic_lucide_bell = 0x7f04001a;
        public static int ic_lucide_building_2 = 0x7f04001b;
        public static int ic_lucide_check = 0x7f04001c;
        public static int ic_lucide_check_circle_2 = 0x7f04001d;
        public static int ic_lucide_chevron_down = 0x7f04001e;
        public static int ic_lucide_chevron_right = 0x7f04001f;
        public static int ic_lucide_chevron_up = 0x7f040020;
        public static int ic_lucide_circle = 0x7f040021;
        public static int ic_lucide_circle_dollar_sign = 0x7f040022;
        public static int ic_lucide_clock_3 = 0x7f040023;
        public static int ic_lucide_cloud = 0x7f040024;
        public static int ic_lucide_contact_round = 0x7f040025;
        public static int ic_lucide_download = 0x7f040026;
        public static int ic_lucide_file_spreadsheet = 0x7f040027;
        public static int ic_lucide_file_text = 0x7f040028;
        public static int ic_lucide_folder = 0x7f040029;
        public static int ic_lucide_folder_plus = 0x7f04002a;
        public static int ic_lucide_forward = 0x7f04002b;
        public static int ic_lucide_globe_2 = 0x7f04002c;
        public static int ic_lucide_grid_2x2 = 0x7f04002d;
        public static int ic_lucide_headphones = 0x7f04002e;
        public static int ic_lucide_image = 0x7f04002f;
        public static int ic_lucide_inbox = 0x7f040030;
        public static int ic_lucide_key_round = 0x7f040031;
        public static int ic_lucide_list = 0x7f040032;
        public static int ic_lucide_lock_keyhole = 0x7f040033;
        public static int ic_lucide_mail = 0x7f040034;
        public static int ic_lucide_mail_open = 0x7f040035;
        public static int ic_lucide_more_horizontal = 0x7f040036;
        public static int ic_lucide_move_right = 0x7f040037;
        public static int ic_lucide_paperclip = 0x7f040038;
        public static int ic_lucide_pen_line = 0x7f040039;
        public static int ic_lucide_plus = 0x7f04003a;
        public static int ic_lucide_qr_code = 0x7f04003b;
        public static int ic_lucide_refresh_cw = 0x7f04003c;
        public static int ic_lucide_reply = 0x7f04003d;
        public static int ic_lucide_search = 0x7f04003e;
        public static int ic_lucide_send = 0x7f04003f;
        public static int ic_lucide_settings = 0x7f040040;
        public static int ic_lucide_share_2 = 0x7f040041;
        public static int ic_lucide_shield_alert = 0x7f040042;
        public static int ic_lucide_shield_check = 0x7f040043;
        public static int ic_lucide_sliders_horizontal = 0x7f040044;
        public static int ic_lucide_smartphone = 0x7f040045;
        public static int ic_lucide_sparkles = 0x7f040046;
        public static int ic_lucide_star = 0x7f040047;
        public static int ic_lucide_trash_2 = 0x7f040048;
        public static int ic_lucide_upload = 0x7f040049;
        public static int ic_lucide_user_round = 0x7f04004a;
        public static int ic_lucide_users_round = 0x7f04004b;
        public static int ic_lucide_video = 0x7f04004c;
        public static int ic_lucide_x = 0x7f04004d;
        public static int ic_nav_account = 0x7f04004e;
        public static int ic_nav_contacts = 0x7f04004f;
        public static int ic_nav_drive = 0x7f040050;
        public static int ic_nav_mail = 0x7f040051;
        public static int ic_person = 0x7f040052;
        public static int ic_phone = 0x7f040053;
        public static int ic_qq_ad = 0x7f040054;
        public static int ic_qq_archive = 0x7f040055;
        public static int ic_qq_block = 0x7f040056;
        public static int ic_qq_chevron_down = 0x7f040057;
        public static int ic_qq_delete = 0x7f040058;
        public static int ic_qq_forward = 0x7f040059;
        public static int ic_qq_later = 0x7f04005a;
        public static int ic_qq_move = 0x7f04005b;
        public static int ic_qq_note = 0x7f04005c;
        public static int ic_qq_print = 0x7f04005d;
        public static int ic_qq_qq = 0x7f04005e;
        public static int ic_qq_reply = 0x7f04005f;
        public static int ic_qq_report = 0x7f040060;
        public static int ic_qq_share = 0x7f040061;
        public static int ic_qq_star = 0x7f040062;
        public static int ic_qq_star_fill = 0x7f040063;
        public static int ic_qq_tag = 0x7f040064;
        public static int ic_qq_translate = 0x7f040065;
        public static int ic_qq_unread = 0x7f040066;
        public static int ic_qq_wechat = 0x7f040067;
        public static int ic_qq_wework = 0x7f040068;
        public static int ic_security = 0x7f040069;
        public static int ic_stat_dgg_mail = 0x7f04006a;
        public static int ic_verification = 0x7f04006b;
        public static int social_alipay = 0x7f04007d;
        public static int social_douyin = 0x7f04007e;
        public static int social_wechat = 0x7f04007f;
        public static int splash_brand_logo = 0x7f040080;
        public static int splash_brand_mark = 0x7f040081;
        public static int splash_icon = 0x7f040082;
        public static int splash_transparent_icon = 0x7f040083;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_DGGMail = 0x7f0b0005;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
