package com.galvitor.chat;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060022;
    public static int gray = 0x7f06006a;
    public static int green = 0x7f06006b;
    public static int red = 0x7f060303;
    public static int white = 0x7f060312;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f0800a7;

    private drawable() {}
  }

  public static final class string {
    public static int a11y_calculator_display = 0x7f100000;
    public static int a11y_encrypted = 0x7f100001;
    public static int a11y_message_from = 0x7f100002;
    public static int a11y_room_item = 0x7f100003;
    public static int a11y_unread_count = 0x7f100004;
    public static int a11y_verified_contact = 0x7f100005;
    public static int action_back = 0x7f100021;
    public static int action_cancel = 0x7f100022;
    public static int action_close = 0x7f100023;
    public static int action_continue = 0x7f100024;
    public static int action_copy = 0x7f100025;
    public static int action_delete = 0x7f100026;
    public static int action_done = 0x7f100027;
    public static int action_ok = 0x7f100028;
    public static int action_retry = 0x7f100029;
    public static int action_save = 0x7f10002a;
    public static int action_share = 0x7f10002b;
    public static int app_name = 0x7f10002d;
    public static int btn_0 = 0x7f100036;
    public static int btn_1 = 0x7f100037;
    public static int btn_2 = 0x7f100038;
    public static int btn_3 = 0x7f100039;
    public static int btn_4 = 0x7f10003a;
    public static int btn_5 = 0x7f10003b;
    public static int btn_6 = 0x7f10003c;
    public static int btn_7 = 0x7f10003d;
    public static int btn_8 = 0x7f10003e;
    public static int btn_9 = 0x7f10003f;
    public static int btn_backspace = 0x7f100040;
    public static int btn_clear = 0x7f100041;
    public static int btn_close_paren = 0x7f100042;
    public static int btn_cos = 0x7f100043;
    public static int btn_decimal = 0x7f100044;
    public static int btn_divide = 0x7f100045;
    public static int btn_e = 0x7f100046;
    public static int btn_equals = 0x7f100047;
    public static int btn_ln = 0x7f100048;
    public static int btn_log = 0x7f100049;
    public static int btn_m_minus = 0x7f10004a;
    public static int btn_m_plus = 0x7f10004b;
    public static int btn_mc = 0x7f10004c;
    public static int btn_minus = 0x7f10004d;
    public static int btn_mr = 0x7f10004e;
    public static int btn_multiply = 0x7f10004f;
    public static int btn_open_paren = 0x7f100050;
    public static int btn_percent = 0x7f100051;
    public static int btn_pi = 0x7f100052;
    public static int btn_plus = 0x7f100053;
    public static int btn_power = 0x7f100054;
    public static int btn_sign = 0x7f100055;
    public static int btn_sin = 0x7f100056;
    public static int btn_sqrt = 0x7f100057;
    public static int btn_square = 0x7f100058;
    public static int btn_tan = 0x7f100059;
    public static int calc_error = 0x7f10005a;
    public static int calc_infinity = 0x7f10005b;
    public static int chat_chatting = 0x7f100066;
    public static int chat_connected = 0x7f100067;
    public static int chat_connecting = 0x7f100068;
    public static int chat_disconnected = 0x7f100069;
    public static int chat_input_hint = 0x7f10006a;
    public static int chat_leave = 0x7f10006b;
    public static int chat_leave_confirm = 0x7f10006c;
    public static int chat_no_peers = 0x7f10006d;
    public static int chat_peers_online = 0x7f10006e;
    public static int chat_searching = 0x7f10006f;
    public static int chat_send = 0x7f100070;
    public static int contacts_block = 0x7f100085;
    public static int contacts_empty = 0x7f100086;
    public static int contacts_empty_hint = 0x7f100087;
    public static int contacts_title = 0x7f100088;
    public static int contacts_unblock = 0x7f100089;
    public static int contacts_verify = 0x7f10008a;
    public static int decoy_note_recipe = 0x7f10008b;
    public static int decoy_note_recipe_content = 0x7f10008c;
    public static int decoy_note_shopping = 0x7f10008d;
    public static int decoy_note_shopping_content = 0x7f10008e;
    public static int decoy_note_todo = 0x7f10008f;
    public static int decoy_note_todo_content = 0x7f100090;
    public static int dm_empty = 0x7f100094;
    public static int dm_encrypted = 0x7f100095;
    public static int dm_first_met = 0x7f100096;
    public static int dm_not_verified = 0x7f100097;
    public static int dm_title = 0x7f100098;
    public static int dm_verified = 0x7f100099;
    public static int error_bluetooth_off = 0x7f10009b;
    public static int error_bluetooth_required = 0x7f10009c;
    public static int error_connection_failed = 0x7f10009d;
    public static int error_generic = 0x7f10009e;
    public static int error_message_failed = 0x7f1000a0;
    public static int error_permission_denied = 0x7f1000a1;
    public static int lang_ar = 0x7f1000b2;
    public static int lang_bn = 0x7f1000b3;
    public static int lang_en = 0x7f1000b4;
    public static int lang_es = 0x7f1000b5;
    public static int lang_fr = 0x7f1000b6;
    public static int lang_he = 0x7f1000b7;
    public static int lang_hi = 0x7f1000b8;
    public static int lang_ja = 0x7f1000b9;
    public static int lang_pt = 0x7f1000ba;
    public static int lang_ru = 0x7f1000bb;
    public static int lang_tr = 0x7f1000bc;
    public static int lang_zh = 0x7f1000bd;
    public static int msg_delivered = 0x7f1000f6;
    public static int msg_failed = 0x7f1000f7;
    public static int msg_pending = 0x7f1000f8;
    public static int msg_retry = 0x7f1000f9;
    public static int msg_sent = 0x7f1000fa;
    public static int new_room_create = 0x7f10013b;
    public static int new_room_join = 0x7f10013c;
    public static int new_room_name = 0x7f10013d;
    public static int new_room_name_hint = 0x7f10013e;
    public static int new_room_nickname = 0x7f10013f;
    public static int new_room_nickname_hint = 0x7f100140;
    public static int new_room_passphrase = 0x7f100141;
    public static int new_room_passphrase_hint = 0x7f100142;
    public static int new_room_title = 0x7f100143;
    public static int rooms_archived = 0x7f100149;
    public static int rooms_empty = 0x7f10014a;
    public static int rooms_empty_hint = 0x7f10014b;
    public static int rooms_messages = 0x7f10014c;
    public static int rooms_new = 0x7f10014d;
    public static int rooms_owner = 0x7f10014e;
    public static int rooms_title = 0x7f10014f;
    public static int rooms_unread = 0x7f100150;
    public static int settings_about = 0x7f100155;
    public static int settings_appearance = 0x7f100156;
    public static int settings_auto_lock = 0x7f100157;
    public static int settings_auto_lock_15min = 0x7f100158;
    public static int settings_auto_lock_1min = 0x7f100159;
    public static int settings_auto_lock_30min = 0x7f10015a;
    public static int settings_auto_lock_5min = 0x7f10015b;
    public static int settings_auto_lock_off = 0x7f10015c;
    public static int settings_calculator_skin = 0x7f10015d;
    public static int settings_change_passcode = 0x7f10015e;
    public static int settings_decoy_mode = 0x7f10015f;
    public static int settings_hide_recents = 0x7f100160;
    public static int settings_kill_switch = 0x7f100161;
    public static int settings_language = 0x7f100162;
    public static int settings_nickname = 0x7f100163;
    public static int settings_screenshots = 0x7f100164;
    public static int settings_security = 0x7f100165;
    public static int settings_theme = 0x7f100166;
    public static int settings_title = 0x7f100167;
    public static int setup_app_name_hint = 0x7f100168;
    public static int setup_app_name_label = 0x7f100169;
    public static int setup_complete_confirm = 0x7f10016a;
    public static int setup_complete_memorize = 0x7f10016b;
    public static int setup_complete_never_again = 0x7f10016c;
    public static int setup_complete_subtitle = 0x7f10016d;
    public static int setup_complete_title = 0x7f10016e;
    public static int setup_confirm_instruction = 0x7f10016f;
    public static int setup_confirm_mismatch = 0x7f100170;
    public static int setup_confirm_subtitle = 0x7f100171;
    public static int setup_confirm_success = 0x7f100172;
    public static int setup_confirm_title = 0x7f100173;
    public static int setup_decoy_description = 0x7f100174;
    public static int setup_decoy_setup = 0x7f100175;
    public static int setup_decoy_skip = 0x7f100176;
    public static int setup_decoy_subtitle = 0x7f100177;
    public static int setup_decoy_title = 0x7f100178;
    public static int setup_finish = 0x7f100179;
    public static int setup_identity_color = 0x7f10017a;
    public static int setup_identity_color_note = 0x7f10017b;
    public static int setup_identity_nickname = 0x7f10017c;
    public static int setup_identity_nickname_hint = 0x7f10017d;
    public static int setup_identity_subtitle = 0x7f10017e;
    public static int setup_identity_title = 0x7f10017f;
    public static int setup_kill_customize = 0x7f100180;
    public static int setup_kill_default = 0x7f100181;
    public static int setup_kill_keep = 0x7f100182;
    public static int setup_kill_subtitle = 0x7f100183;
    public static int setup_kill_title = 0x7f100184;
    public static int setup_kill_warning = 0x7f100185;
    public static int setup_language_subtitle = 0x7f100186;
    public static int setup_language_title = 0x7f100187;
    public static int setup_passcode_create_own = 0x7f100188;
    public static int setup_passcode_minimum = 0x7f100189;
    public static int setup_passcode_recommended = 0x7f10018a;
    public static int setup_passcode_subtitle = 0x7f10018b;
    public static int setup_passcode_suggested = 0x7f10018c;
    public static int setup_passcode_title = 0x7f10018d;
    public static int setup_passcode_use_suggested = 0x7f10018e;
    public static int setup_skin_subtitle = 0x7f10018f;
    public static int setup_skin_title = 0x7f100190;
    public static int setup_title = 0x7f100191;
    public static int setup_understand = 0x7f100192;
    public static int setup_warning_1 = 0x7f100193;
    public static int setup_warning_2 = 0x7f100194;
    public static int setup_warning_3 = 0x7f100195;
    public static int setup_warning_4 = 0x7f100196;
    public static int setup_warning_title = 0x7f100197;
    public static int skin_high_contrast = 0x7f10019a;
    public static int skin_ios = 0x7f10019b;
    public static int skin_material_dark = 0x7f10019c;
    public static int skin_material_light = 0x7f10019d;
    public static int skin_minimalist = 0x7f10019e;
    public static int skin_retro = 0x7f10019f;
    public static int skin_samsung = 0x7f1001a0;
    public static int skin_scientific = 0x7f1001a1;
    public static int sys_message_pinned = 0x7f1001a3;
    public static int sys_room_renamed = 0x7f1001a4;
    public static int sys_user_joined = 0x7f1001a5;
    public static int sys_user_left = 0x7f1001a6;
    public static int time_days_ago = 0x7f1001a7;
    public static int time_hours_ago = 0x7f1001a8;
    public static int time_minutes_ago = 0x7f1001a9;
    public static int time_now = 0x7f1001aa;
    public static int time_yesterday = 0x7f1001ab;
    public static int verify_numbers_match = 0x7f1001ac;
    public static int verify_qr_scan = 0x7f1001ad;
    public static int verify_qr_show = 0x7f1001ae;
    public static int verify_safety_number = 0x7f1001af;
    public static int verify_subtitle = 0x7f1001b0;
    public static int verify_success = 0x7f1001b1;
    public static int verify_title = 0x7f1001b2;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f11000b;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f130000;
    public static int network_security_config = 0x7f130001;

    private xml() {}
  }
}
