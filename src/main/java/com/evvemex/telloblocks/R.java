package com.evvemex.telloblocks;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent=0x7f05002d;

        public static int colorPrimary=0x7f05002e;

        public static int colorPrimaryDark=0x7f05002f;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin=0x7f060051;

        public static int activity_vertical_margin=0x7f060052;

        public static int fab_margin=0x7f060092;

        private dimen() {}
    }

    public static final class drawable {
        public static int hungary_flag_3d_icon_128=0x7f070087;

        public static int ic_baseline_more_vert_24=0x7f07008a;

        public static int ic_baseline_play_arrow_24=0x7f07008b;

        public static int ic_info_black_24dp=0x7f07008e;

        public static int ic_launcher_background=0x7f070090;

        public static int ic_launcher_foreground=0x7f070091;

        public static int ic_notifications_black_24dp=0x7f070099;

        public static int ic_play_arrow_white_24dp=0x7f07009a;

        public static int ic_sync_black_24dp=0x7f07009c;

        public static int united_kingdom_flag_3d_icon_128=0x7f0700e8;

        private drawable() {}
    }

    public static final class id {
        public static int action_ar=0x7f080033;

        public static final int action_code=0x7f08003b;

        public static int action_connect_to_wifi=0x7f08003c;

        public static int action_de=0x7f08003f;

        public static int action_emergency=0x7f080041;

        public static final int action_en=0x7f080042;

        public static int action_es=0x7f080043;

        public static int action_fr=0x7f080044;

        public static int action_hi=0x7f080045;

        public static final int action_hu=0x7f080046;

        public static int action_ja=0x7f080048;

        public static int action_ko=0x7f080049;

        public static int action_land=0x7f08004a;

        public static int action_pt=0x7f080050;

        public static int action_ru=0x7f080051;

        public static int action_run=0x7f080052;

        public static int action_uk=0x7f080054;

        public static int action_zh=0x7f080055;

        public static int blockly_webview=0x7f080070;

        public static int first_line=0x7f0800ce;

        public static int second_line=0x7f08019d;

        public static int version_number=0x7f0801fe;

        private id() {}
    }

    public static final class layout {
        public static int activity_device_list=0x7f0b001b;

        public static int custom_actionbar_code=0x7f0b001c;

        public static int fragment_webview=0x7f0b002e;

        private layout() {}
    }

    public static final class menu {
        public static int actionbar_code=0x7f0d0000;

        public static int actionbar_discovery=0x7f0d0001;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;

        public static int ic_launcher_foreground=0x7f0e0001;

        public static int ic_launcher_round=0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int action_ar=0x7f10001b;

        public static int action_connect=0x7f10001c;

        public static int action_connect_to_wifi=0x7f10001d;

        public static int action_de=0x7f10001e;

        public static int action_disconnect=0x7f10001f;

        public static int action_emergency=0x7f100020;

        public static int action_en=0x7f100021;

        public static int action_es=0x7f100022;

        public static int action_fr=0x7f100023;

        public static int action_hi=0x7f100024;

        public static int action_hu=0x7f100025;

        public static int action_ja=0x7f100026;

        public static int action_ko=0x7f100027;

        public static int action_land=0x7f100028;

        public static int action_pt=0x7f100029;

        public static int action_ru=0x7f10002a;

        public static int action_run=0x7f10002b;

        public static int action_uk=0x7f10002c;

        public static int action_zh=0x7f10002d;

        public static int answer_back=0x7f10002f;

        public static int answer_no=0x7f100030;

        public static int answer_no_chosen=0x7f100031;

        public static int answer_yes=0x7f100032;

        public static int app_name=0x7f100033;

        public static int are_you_sure=0x7f100035;

        public static int code=0x7f100040;

        public static int connect_again=0x7f100041;

        public static int connecting=0x7f100042;

        public static int connection_request_sent=0x7f100043;

        public static int developed_by_nebuland=0x7f100045;

        public static int disconnecting=0x7f100046;

        public static int flying_starts=0x7f10004d;

        public static int missing_permission=0x7f100077;

        public static int not_connected=0x7f1000b6;

        public static int options=0x7f1000b8;

        public static int please_connect=0x7f1000be;

        public static int ready=0x7f1000c0;

        public static int sensor_info_first_line=0x7f1000c5;

        public static int sensor_info_second_line=0x7f1000c6;

        public static int trying_disconnect=0x7f1000ca;

        public static int trying_emergency=0x7f1000cb;

        public static int trying_land=0x7f1000cc;

        public static int version_number=0x7f1000cf;

        public static int wifi_settings=0x7f1000d0;

        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f11000b;

        public static int AppTheme_AppBarOverlay=0x7f11000c;

        public static int AppTheme_NoActionBar=0x7f11000d;

        public static int AppTheme_PopupOverlay=0x7f11000e;

        private style() {}
    }
}
