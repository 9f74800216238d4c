package app.fenvovo.android;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 2131034141;
        public static int border = 2131034146;
        public static int error = 2131034203;
        public static int hint = 2131034210;
        public static int on_background = 2131034864;
        public static int on_primary = 2131034865;
        public static int on_secondary = 2131034866;
        public static int on_surface = 2131034867;
        public static int on_surface_secondary = 2131034868;
        public static int primary = 2131034869;
        public static int primary_light = 2131034872;
        public static int primary_variant = 2131034879;
        public static int progress_track = 2131034880;

        public static int secondary = 2131034883;
        public static int secondary_variant = 2131034888;
        public static int surface = 2131034889;
        public static int surface_variant = 2131034890;

        private color() {}
    }

    public static final class drawable {
        public static int bg_tile = 2131165305;

        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int ic_notification = 2131165338;

        private drawable() {}
    }

    public static final class font {
        public static int poppins = 2131230720;
        public static int poppins_bold = 2131230721;
        public static int poppins_medium = 2131230722;
        public static int poppins_regular = 2131230723;
        public static int poppins_semibold = 2131230724;

        private font() {}
    }

    public static final class id {
        public static int action = 2131296304;
        public static int cancel = 2131296346;
        public static int card = 2131296348;
        public static int container = 2131296367;
        public static int header = 2131296441;
        public static int list = 2131296471;
        public static int message = 2131296499;
        public static int name = 2131296533;
        public static int notice = 2131296545;
        public static int notify_switch = 2131296549;
        public static int progress = 2131296584;
        public static int self_action = 2131296621;
        public static int self_cancel = 2131296622;
        public static int self_message = 2131296623;
        public static int self_progress = 2131296624;
        public static int self_status = 2131296625;
        public static int self_title = 2131296626;
        public static int self_update = 2131296627;
        public static int status = 2131296656;
        public static int summary = 2131296661;
        public static int swipe = 2131296662;
        public static int tile = 2131296693;
        public static int title = 2131296695;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int fragment_hub = 2131492909;

        public static int item_app = 2131492912;
        public static int item_header = 2131492913;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class plurals {
        public static int update_notification_title = 2131689473;

        private plurals() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int banner_offline = 2131755038;
        public static int btn_allow = 2131755045;
        public static int btn_cancel = 2131755046;
        public static int btn_close = 2131755047;
        public static int btn_install = 2131755048;
        public static int btn_not_now = 2131755049;
        public static int btn_open = 2131755050;
        public static int btn_open_page = 2131755051;
        public static int btn_retry = 2131755052;
        public static int btn_uninstall = 2131755053;
        public static int btn_uninstall_first = 2131755054;
        public static int btn_update = 2131755055;
        public static int btn_update_hub = 2131755056;
        public static int channel_updates = 2131755064;
        public static int channel_updates_desc = 2131755065;
        public static int details_body = 2131755070;
        public static int details_no_notes = 2131755071;
        public static int details_title = 2131755072;
        public static int empty_no_apps = 2131755073;
        public static int error_no_catalog = 2131755076;
        public static int menu_notes = 2131755121;
        public static int menu_open = 2131755122;
        public static int menu_page = 2131755123;
        public static int menu_uninstall = 2131755124;
        public static int msg_bad_host = 2131755125;
        public static int msg_cancelled = 2131755126;
        public static int msg_download_failed = 2131755127;
        public static int msg_hash_mismatch = 2131755128;
        public static int msg_incompatible = 2131755129;
        public static int msg_installed = 2131755130;
        public static int msg_not_launchable = 2131755131;
        public static int msg_refused = 2131755132;
        public static int msg_session_failed = 2131755133;
        public static int msg_storage = 2131755134;
        public static int notify_denied = 2131755197;
        public static int notify_hint = 2131755198;
        public static int notify_switch = 2131755199;
        public static int permission_message = 2131755205;
        public static int permission_title = 2131755206;
        public static int section_apps = 2131755211;
        public static int section_beta = 2131755212;
        public static int self_status = 2131755213;
        public static int self_title = 2131755214;
        public static int status_downloading = 2131755218;
        public static int status_installed = 2131755219;
        public static int status_installing = 2131755220;
        public static int status_not_installed = 2131755221;
        public static int status_this_app = 2131755222;
        public static int status_update = 2131755223;
        public static int status_verifying = 2131755224;
        public static int tagline = 2131755225;
        public static int uninstall_message = 2131755226;
        public static int uninstall_title = 2131755227;

        private string() {}
    }

    public static final class style {
        public static int Theme_FenvoVo = 2131821067;
        public static int Widget_FenvoVo_Button_Primary = 2131821284;
        public static int Widget_FenvoVo_Button_Secondary = 2131821285;

        private style() {}
    }
}
