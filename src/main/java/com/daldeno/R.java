package com.daldeno;

public final class R {
  private R() {
  }

  public static final class anim {
    private anim() {
    }

    public static int screen_enter = 2130772014;
    public static int screen_exit = 2130772015;
    public static int screen_pop_enter = 2130772016;
    public static int screen_pop_exit = 2130772017;
  }

  public static final class color {
    private color() {
    }

    public static int app_canvas = 2131099677;
    public static int ic_launcher_background = 2131099751;
    public static int menu_item_icon_tint = 2131100403;
    public static int menu_item_text_tint = 2131100404;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int app_logo = 2131230842;
    public static int app_logo_compact = 2131230843;
    public static int badge_dark = 2131230846;
    public static int badge_orange = 2131230847;
    public static int home_card_bg = 2131230942;
    public static int home_card_bottom_gradient = 2131230943;
    public static int home_card_focus = 2131230944;
    public static int home_card_focus_outer = 2131230945;
    public static int home_dot_bg = 2131230946;
    public static int home_genre_chip_bg = 2131230947;
    public static int home_glow_bottom = 2131230948;
    public static int home_glow_top = 2131230949;
    public static int home_hero_accent_dot = 2131230950;
    public static int home_hero_imdb_pill = 2131230951;
    public static int home_hero_info_panel = 2131230952;
    public static int home_hero_scrim = 2131230953;
    public static int home_pill_bg = 2131230954;
    public static int home_text_bg = 2131230955;
    public static int ic_account = 2131230956;
    public static int ic_account_bell = 2131230957;
    public static int ic_account_clock = 2131230958;
    public static int ic_account_refresh = 2131230959;
    public static int ic_arrow_down = 2131230961;
    public static int ic_categories = 2131230968;
    public static int ic_episode_seen = 2131230971;
    public static int ic_episode_unseen = 2131230972;
    public static int ic_favorite = 2131230973;
    public static int ic_history = 2131230974;
    public static int ic_history_play = 2131230975;
    public static int ic_home = 2131230976;
    public static int ic_imdb_logo = 2131230977;
    public static int ic_keyboard_backspace = 2131230978;
    public static int ic_keyboard_next = 2131230980;
    public static int ic_keyboard_shift = 2131230981;
    public static int ic_keyboard_space = 2131230982;
    public static int ic_launcher_channel_logo = 2131230983;
    public static int ic_launcher_foreground = 2131230984;
    public static int ic_launcher_foreground_bitmap = 2131230985;
    public static int ic_launcher_monochrome = 2131230986;
    public static int ic_logout = 2131230987;
    public static int ic_menu_account_pro = 2131230991;
    public static int ic_menu_categories_pro = 2131230992;
    public static int ic_menu_favorites_pro = 2131230993;
    public static int ic_menu_history_pro = 2131230994;
    public static int ic_menu_home_pro = 2131230995;
    public static int ic_menu_purchase_pro = 2131230996;
    public static int ic_menu_search_pro = 2131230997;
    public static int ic_notification = 2131231002;
    public static int ic_player_back = 2131231003;
    public static int ic_player_backward = 2131231004;
    public static int ic_player_caption_bg = 2131231005;
    public static int ic_player_check = 2131231006;
    public static int ic_player_chevron = 2131231007;
    public static int ic_player_close = 2131231008;
    public static int ic_player_episodes = 2131231009;
    public static int ic_player_fullscreen = 2131231010;
    public static int ic_player_minimize = 2131231011;
    public static int ic_player_next = 2131231012;
    public static int ic_player_palette = 2131231013;
    public static int ic_player_pause = 2131231014;
    public static int ic_player_play = 2131231015;
    public static int ic_player_quality = 2131231016;
    public static int ic_player_rewind_10 = 2131231017;
    public static int ic_player_settings = 2131231018;
    public static int ic_player_speed = 2131231019;
    public static int ic_player_subtitles = 2131231020;
    public static int ic_player_text_size = 2131231021;
    public static int ic_purchase = 2131231022;
    public static int ic_purchase_arrow_left = 2131231023;
    public static int ic_search = 2131231024;
    public static int ic_search_menu = 2131231026;
    public static int ic_thumb_down = 2131231027;
    public static int ic_thumb_up = 2131231028;
    public static int ic_ticket_balloon = 2131231029;
    public static int ic_ticket_bicycle = 2131231030;
    public static int ic_ticket_rocket = 2131231031;
    public static int ic_ticket_van = 2131231032;
    public static int ic_user = 2131231033;
    public static int ic_warning = 2131231034;
    public static int ic_watchlist_off = 2131231035;
    public static int ic_watchlist_on = 2131231036;
    public static int media_card_chip = 2131231184;
    public static int menu_bg = 2131231186;
    public static int menu_header_bg = 2131231187;
    public static int menu_icon_bg = 2131231188;
    public static int menu_item_bg = 2131231189;
    public static int menu_item_icon_modern_bg = 2131231190;
    public static int menu_item_indicator_bg = 2131231191;
    public static int menu_item_modern_bg = 2131231192;
    public static int menu_panel_bg = 2131231193;
    public static int menu_panel_glow = 2131231194;
    public static int menu_scrim_bg = 2131231195;
    public static int menu_version_dot = 2131231196;
    public static int player_loader_sweep = 2131231248;
    public static int rn_edit_text_material = 2131231249;
    public static int tv_banner = 2131231253;
  }

  public static final class font {
    private font() {
    }

    public static int iransansx_bold = 2131296256;
    public static int iransansx_medium = 2131296257;
    public static int iransansx_regular = 2131296258;
    public static int iranyekanx_bold = 2131296259;
    public static int iranyekanx_extrabold = 2131296260;
    public static int iranyekanx_fanum_bold = 2131296261;
    public static int iranyekanx_fanum_demibold = 2131296262;
    public static int iranyekanx_fanum_medium = 2131296263;
    public static int iranyekanx_fanum_regular = 2131296264;
    public static int iranyekanx_medium = 2131296265;
    public static int iranyekanx_regular = 2131296266;
  }

  public static final class id {
    private id() {
    }

    public static int badge_episode = 2131427432;
    public static int badge_rating = 2131427433;
    public static int badge_season = 2131427434;
    public static int badge_stack = 2131427435;
    public static int card_border = 2131427468;
    public static int card_bottom_grad = 2131427469;
    public static int card_clip = 2131427470;
    public static int card_frame = 2131427471;
    public static int card_image = 2131427472;
    public static int card_meta_left = 2131427473;
    public static int card_meta_right = 2131427474;
    public static int card_meta_row = 2131427475;
    public static int card_more = 2131427476;
    public static int card_outer = 2131427477;
    public static int card_play = 2131427478;
    public static int card_root = 2131427479;
    public static int card_title = 2131427480;
    public static int card_year = 2131427481;
    public static int content_container = 2131427510;
    public static int error_text = 2131427588;
    public static int fk_timebar_scrubbing = 2131427660;
    public static int hero_bg = 2131427703;
    public static int hero_genres_row = 2131427704;
    public static int hero_imdb_logo = 2131427705;
    public static int hero_imdb_rate = 2131427706;
    public static int hero_imdb_total = 2131427707;
    public static int hero_imdb_wrap = 2131427708;
    public static int hero_info = 2131427709;
    public static int hero_list = 2131427710;
    public static int hero_meta_row = 2131427711;
    public static int hero_plot = 2131427712;
    public static int hero_position = 2131427713;
    public static int hero_shade = 2131427714;
    public static int hero_shelf = 2131427715;
    public static int hero_shelf_header = 2131427716;
    public static int hero_stage = 2131427717;
    public static int hero_subtitle = 2131427718;
    public static int hero_title = 2131427719;
    public static int hero_vote_wrap = 2131427720;
    public static int hero_year = 2131427721;
    public static int history_card_detail = 2131427724;
    public static int history_card_progress = 2131427725;
    public static int home_error = 2131427728;
    public static int home_error_text = 2131427729;
    public static int home_list = 2131427730;
    public static int home_retry_btn = 2131427731;
    public static int home_root = 2131427732;
    public static int home_text = 2131427733;
    public static int menu_app_icon = 2131427846;
    public static int menu_container = 2131427847;
    public static int menu_icon = 2131427848;
    public static int menu_icon_wrap = 2131427849;
    public static int menu_indicator = 2131427850;
    public static int menu_item_root = 2131427851;
    public static int menu_list = 2131427852;
    public static int menu_logo_compact = 2131427853;
    public static int menu_logo_wrap = 2131427854;
    public static int menu_scrim = 2131427855;
    public static int menu_title = 2131427856;
    public static int progress = 2131427958;
    public static int progress_fill = 2131427960;
    public static int progress_track = 2131427962;
    public static int rail_more_icon = 2131427964;
    public static int rail_more_label = 2131427965;
    public static int rail_more_section = 2131427966;
    public static int retry_btn = 2131427970;
    public static int root = 2131427976;
    public static int section_list = 2131428005;
    public static int section_title = 2131428006;
    public static int splash_container = 2131428030;
    public static int splash_logo = 2131428031;
    public static int stage_text = 2131428041;
    public static int tax_card_count = 2131428070;
    public static int tax_section_count = 2131428071;
    public static int update_button = 2131428119;
    public static int update_card = 2131428120;
    public static int update_changelog = 2131428121;
    public static int update_desc = 2131428122;
    public static int update_overlay = 2131428123;
    public static int update_progress = 2131428124;
    public static int update_progress_text = 2131428125;
    public static int update_skip = 2131428126;
    public static int update_title = 2131428127;
    public static int version_text = 2131428129;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131623964;
    public static int activity_splash = 2131623965;
    public static int fragment_home = 2131623992;
    public static int history_card_item = 2131623993;
    public static int home_card_item = 2131623994;
    public static int home_rail_more = 2131623995;
    public static int home_section_hero = 2131623996;
    public static int home_section_row = 2131623997;
    public static int home_section_text = 2131623998;
    public static int menu_item = 2131624089;
    public static int tax_card_item = 2131624141;
    public static int tax_section_row = 2131624142;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_round = 2131755009;
  }

  public static final class raw {
    private raw() {
    }

    public static int ca_digicert_global_root_ca = 2131886080;
    public static int ca_digicert_global_root_g2 = 2131886081;
    public static int ca_globalsign_root_r3 = 2131886082;
    public static int ca_gts_root_r1 = 2131886083;
    public static int ca_gts_root_r2 = 2131886084;
    public static int ca_gts_root_r3 = 2131886085;
    public static int ca_gts_root_r4 = 2131886086;
    public static int ca_isrg_root_x1 = 2131886087;
    public static int ca_isrg_root_x2 = 2131886088;
    public static int proicons_license = 2131886093;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131951644;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2132017163;
    public static int FilmKioTextBold = 2132017475;
    public static int FilmKioTextMedium = 2132017476;
    public static int FilmKioTextTitle = 2132017477;
    public static int FilmKioTextView = 2132017478;
    public static int ShapeAppearanceOverlay_DaldeNo_Card = 2132017592;
    public static int SplashTheme = 2132017593;
  }

  public static final class xml {
    private xml() {
    }

    public static int data_extraction_rules = 2132213760;
    public static int file_paths = 2132213761;
    public static int network_security_config = 2132213762;
  }
}
