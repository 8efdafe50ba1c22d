package app.sollara;

/** Generated resource identifiers for the application package. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2130837508;
        public static int window_bg = 2130837513;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notify = 2130968582;
        public static int moon_off = 2130968583;
        public static int moon_on = 2130968584;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {}
    }

    public static final class plurals {
        public static int days_left = 2131296256;

        private plurals() {}
    }

    public static final class string {
        public static int access_active = 2131361792;
        public static int access_line = 2131361793;
        public static int account_sub = 2131361794;
        public static int account_title = 2131361795;
        public static int already_have = 2131361796;
        public static int app_name = 2131361800;
        public static int b = 2131361801;
        public static int back = 2131361802;
        public static int btn_login = 2131361803;
        public static int btn_subscribe = 2131361804;
        public static int cancel = 2131361812;
        public static int card_access = 2131361813;
        public static int card_expired = 2131361814;
        public static int card_expired_hint = 2131361815;
        public static int card_first_connect = 2131361816;
        public static int check_addr = 2131361817;
        public static int check_addr_unknown = 2131361818;
        public static int check_again = 2131361819;
        public static int check_all_failed = 2131361820;
        public static int check_desc = 2131361821;
        public static int check_fail_ms = 2131361822;
        public static int check_internet = 2131361823;
        public static int check_notifications = 2131361824;
        public static int check_ok_ms = 2131361825;
        public static int check_run = 2131361826;
        public static int check_running = 2131361827;
        public static int check_second_try = 2131361828;
        public static int check_title = 2131361829;
        public static int close = 2131361830;
        public static int code_life = 2131361833;
        public static int code_placeholder = 2131361834;
        public static int code_sent_where = 2131361835;
        public static int copied = 2131361836;
        public static int copy = 2131361837;
        public static int country_fallback = 2131361838;
        public static int diag_title = 2131361841;
        public static int e_cancelled = 2131361843;
        public static int e_core = 2131361844;
        public static int e_no_internet = 2131361845;
        public static int e_no_network = 2131361846;
        public static int e_no_permission = 2131361847;
        public static int e_no_servers = 2131361848;
        public static int e_no_tun = 2131361849;
        public static int e_none_worked = 2131361850;
        public static int e_system_no_tunnel = 2131361851;
        public static int e_tun_settings = 2131361852;
        public static int e_vpn_create = 2131361853;
        public static int enter = 2131361854;
        public static int err_bad_code = 2131361855;
        public static int err_expired_code = 2131361856;
        public static int err_network = 2131361857;
        public static int err_no_account = 2131361858;
        public static int err_server = 2131361859;
        public static int err_too_many = 2131361860;
        public static int expiry_expired = 2131361861;
        public static int expiry_until = 2131361862;
        public static int gb = 2131361863;
        public static int get_code = 2131361864;
        public static int hint_moment = 2131361865;
        public static int hint_protected = 2131361866;
        public static int hint_tap_moon = 2131361867;
        public static int invite = 2131361870;
        public static int kb = 2131361871;
        public static int lang_system = 2131361872;
        public static int language = 2131361873;
        public static int log_empty = 2131361874;
        public static int log_privacy = 2131361875;
        public static int log_title = 2131361876;
        public static int login_lead = 2131361877;
        public static int login_placeholder = 2131361878;
        public static int login_title = 2131361879;
        public static int logout = 2131361880;
        public static int logout_msg = 2131361881;
        public static int logout_q = 2131361882;
        public static int mb = 2131361949;
        public static int menu_account = 2131361950;
        public static int menu_diag = 2131361951;
        public static int menu_server = 2131361952;
        public static int menu_subscription = 2131361953;
        public static int menu_support = 2131361954;
        public static int notif_connected = 2131361957;
        public static int notif_disconnect = 2131361958;
        public static int notif_traffic = 2131361959;
        public static int one_moment = 2131361960;
        public static int open_bot = 2131361961;
        public static int picker_auto = 2131361962;
        public static int picker_auto_hint = 2131361963;
        public static int picker_footnote = 2131361964;
        public static int picker_ms = 2131361965;
        public static int picker_title = 2131361966;
        public static int plaindns_hint = 2131361967;
        public static int plaindns_note = 2131361968;
        public static int plaindns_title = 2131361969;
        public static int refresh = 2131361972;
        public static int refresh_servers = 2131361973;
        public static int refreshing = 2131361974;
        public static int reports_hint = 2131361975;
        public static int reports_title = 2131361976;
        public static int resend = 2131361977;
        public static int return_back = 2131361978;
        public static int row_account = 2131361979;
        public static int row_channel = 2131361980;
        public static int row_channels = 2131361981;
        public static int row_core = 2131361982;
        public static int row_state = 2131361983;
        public static int row_term = 2131361984;
        public static int row_version = 2131361985;
        public static int status_backup = 2131361991;
        public static int status_connected = 2131361993;
        public static int status_connecting = 2131361994;
        public static int status_disconnected = 2131361995;
        public static int sub_text = 2131361996;
        public static int sub_title = 2131361997;
        public static int t_backup = 2131361999;
        public static int t_connecting = 2131362000;
        public static int t_failed_refresh = 2131362001;
        public static int t_no_internet = 2131362002;
        public static int t_no_network = 2131362003;
        public static int t_refresh_list = 2131362004;
        public static int t_restoring = 2131362005;
        public static int t_retry_in = 2131362006;
        public static int tagline = 2131362008;
        public static int term_first_connect = 2131362010;
        public static int toast_expired = 2131362011;
        public static int toast_key_expired = 2131362012;
        public static int toast_link_fail = 2131362013;
        public static int toast_no_network = 2131362014;
        public static int toast_servers_updated = 2131362015;
        public static int toast_signed_in = 2131362016;
        public static int verbose_hint = 2131362019;
        public static int verbose_off_note = 2131362020;
        public static int verbose_on_note = 2131362021;
        public static int verbose_title = 2131362022;
        public static int where_code = 2131362023;

        private string() {}
    }

    public static final class style {
        public static int Theme_Vega = 2131427337;

        private style() {}
    }
}
