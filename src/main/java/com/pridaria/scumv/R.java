package com.pridaria.scumv;

public final class R {
    private R() {}

    public static final class anim {
        public static int dialog_enter = 2130771998;
        public static int dialog_exit = 2130771999;
        private anim() {}
    }

    public static final class color {
        public static int colorAccent = 2131099719;
        public static int colorDanger = 2131099720;
        public static int colorInfo = 2131099721;
        public static int colorPrimary = 2131099722;
        public static int colorPrimaryDark = 2131099723;
        public static int colorWhite = 2131099724;
        public static int divider = 2131099755;
        public static int overlay_dark = 2131099828;
        public static int selector_search_type_text = 2131099843;
        public static int setting_bg_click = 2131099844;
        public static int setting_bg_white = 2131099845;
        public static int tag_checked = 2131099853;
        public static int tag_title = 2131099854;
        public static int tag_unchecked = 2131099855;
        public static int textColorGray = 2131099856;
        public static int textDark = 2131099857;
        public static int textGray = 2131099858;
        public static int textWhite = 2131099859;
        public static int viewBackground = 2131099862;
        private color() {}
    }

    public static final class drawable {
        public static int avatar_login = 2131230805;
        public static int avatar_no_login = 2131230806;
        public static int bg_card_white = 2131230809;
        public static int bg_online_tag = 2131230810;
        public static int default_avatar = 2131230896;
        public static int default_h = 2131230897;
        public static int default_v = 2131230898;
        public static int episode = 2131230906;
        public static int episode_reverse = 2131230907;
        public static int ic_home = 2131231028;
        public static int ic_live = 2131231029;
        public static int ic_user = 2131231169;
        public static int ic_video = 2131231170;
        public static int logo = 2131231183;
        public static int my_bg = 2131231291;
        public static int news_article_icon_gray_line_4 = 2131231293;
        public static int progress_background = 2131231306;
        public static int progress_danger = 2131231307;
        public static int progress_info = 2131231308;
        public static int progress_success = 2131231309;
        public static int progress_warning = 2131231310;
        public static int progressbar_danger = 2131231311;
        public static int progressbar_info = 2131231312;
        public static int progressbar_success = 2131231313;
        public static int progressbar_warning = 2131231314;
        public static int rect_blue_stroke = 2131231356;
        public static int rect_grey_stroke = 2131231357;
        public static int search_view = 2131231359;
        public static int selector_filter_grid = 2131231360;
        public static int selector_search_type_bg = 2131231362;
        public static int splash = 2131231364;
        public static int tab_text = 2131231365;
        private drawable() {}
    }

    public static final class id {
        public static int activity_play = 2131361851;
        public static int avatar = 2131361875;
        public static int back = 2131361876;
        public static int bg = 2131361881;
        public static int blur_cover = 2131361883;
        public static int bottom_tab = 2131361887;
        public static int btn_code = 2131361888;
        public static int btn_login = 2131361889;
        public static int btn_signup = 2131361890;
        public static int cate_filter = 2131361923;
        public static int collect = 2131361934;
        public static int content = 2131361938;
        public static int cover = 2131361942;
        public static int cover_wrapper = 2131361943;
        public static int current = 2131361944;
        public static int danmaku_switch = 2131361947;
        public static int danmaku_view = 2131361948;
        public static int desc = 2131361952;
        public static int description = 2131361953;
        public static int drop_down_view = 2131361964;
        public static int empty = 2131361968;
        public static int episode = 2131361976;
        public static int episode_list = 2131361977;
        public static int episodes_wrapper = 2131361978;
        public static int exit = 2131361979;
        public static int exit_view = 2131361981;
        public static int extra = 2131362035;
        public static int extra_one_key = 2131362036;
        public static int extra_one_value = 2131362037;
        public static int extra_two_key = 2131362038;
        public static int extra_two_value = 2131362039;
        public static int filterDropDownView = 2131362044;
        public static int filter_ctrl = 2131362045;
        public static int filter_group = 2131362046;
        public static int filter_image = 2131362047;
        public static int go = 2131362060;
        public static int guide = 2131362062;
        public static int header = 2131362063;
        public static int history_view = 2131362064;
        public static int image = 2131362073;
        public static int image_area = 2131362074;
        public static int input_code = 2131362076;
        public static int input_confirm_password = 2131362077;
        public static int input_email = 2131362078;
        public static int input_password = 2131362079;
        public static int layout_bottom = 2131362087;
        public static int layout_top = 2131362088;
        public static int link_forget_password = 2131362094;
        public static int link_login = 2131362095;
        public static int link_signup = 2131362096;
        public static int list = 2131362097;
        public static int live_history_view = 2131362100;
        public static int live_list = 2131362104;
        public static int loading = 2131362105;
        public static int loading_panel = 2131362107;
        public static int mFilterContentView = 2131362111;
        public static int message_list = 2131362116;
        public static int nickname = 2131362180;
        public static int online = 2131362189;
        public static int page = 2131362192;
        public static int plat_filter = 2131362197;
        public static int platform = 2131362198;
        public static int platform_wrapper = 2131362199;
        public static int progress = 2131362202;
        public static int progress_num = 2131362206;
        public static int related_list = 2131362208;
        public static int related_view = 2131362209;
        public static int search = 2131362222;
        public static int sort_asc = 2131362249;
        public static int sort_asc_icon = 2131362250;
        public static int sort_asc_tv = 2131362251;
        public static int sort_desc = 2131362252;
        public static int sort_desc_icon = 2131362253;
        public static int sort_desc_tv = 2131362254;
        public static int sort_filter = 2131362255;
        public static int start = 2131362264;
        public static int state_wrapper = 2131362267;
        public static int status = 2131362268;
        public static int subtitle = 2131362276;
        public static int surface_container = 2131362278;
        public static int swipe_layout = 2131362280;
        public static int tag = 2131362283;
        public static int text = 2131362297;
        public static int time = 2131362310;
        public static int title = 2131362311;
        public static int title_bar = 2131362313;
        public static int total = 2131362321;
        public static int type = 2131362331;
        public static int type_bangumi = 2131362332;
        public static int type_filter = 2131362333;
        public static int type_movie = 2131362334;
        public static int type_tv = 2131362335;
        public static int type_variety = 2131362336;
        public static int uncollect = 2131362338;
        public static int update = 2131362342;
        public static int update_wrapper = 2131362343;
        public static int user_name = 2131362345;
        public static int video_collect = 2131362346;
        public static int video_history_view = 2131362348;
        public static int video_info = 2131362349;
        public static int video_list = 2131362350;
        public static int video_player = 2131362351;
        public static int viewpager = 2131362357;
        public static int viewpagertab = 2131362358;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_message = 2131558430;
        public static int activity_register = 2131558431;
        public static int activity_search = 2131558432;
        public static int activity_splash = 2131558433;
        public static int activity_video_collection = 2131558434;
        public static int activity_video_info = 2131558435;
        public static int activity_video_play = 2131558436;
        public static int collapse_expand = 2131558444;
        public static int collapse_header = 2131558445;
        public static int episode_dialog = 2131558461;
        public static int filter_view = 2131558472;
        public static int fragment_index = 2131558473;
        public static int fragment_live = 2131558474;
        public static int fragment_my = 2131558475;
        public static int fragment_video = 2131558476;
        public static int fragment_video_library = 2131558477;
        public static int list_item_episode = 2131558481;
        public static int list_item_feed = 2131558482;
        public static int list_item_live = 2131558483;
        public static int list_item_live_history = 2131558484;
        public static int list_item_message = 2131558485;
        public static int list_item_video = 2131558486;
        public static int list_item_video_collection = 2131558487;
        public static int list_item_video_history = 2131558488;
        public static int play_controller_video = 2131558532;
        public static int section_view = 2131558534;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int login_desc = 2131755220;
        public static int nav_bangumi = 2131755254;
        public static int nav_index = 2131755255;
        public static int nav_live = 2131755256;
        public static int nav_movie = 2131755257;
        public static int nav_my = 2131755258;
        public static int nav_tv = 2131755259;
        public static int nav_user_info = 2131755260;
        public static int nav_varity = 2131755261;
        public static int nav_video = 2131755262;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820553;
        public static int MyAppTheme = 2131820783;
        public static int Theme_Light_Dialog = 2131820944;
        public static int dialogStyle = 2131821117;
        private style() {}
    }

    public static final class xml {
        public static int linearlayout_selector = 2131951616;
        public static int tag = 2131951617;
        private xml() {}
    }
}
