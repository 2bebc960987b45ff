package app.brineria.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070075;
    }

    public static final class font {
        private font() {}

        public static int archivo_variable = 0x7f080000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int admin_assign_button = 0x7f0e001d;
        public static int admin_assign_empty = 0x7f0e001e;
        public static int admin_assign_text = 0x7f0e001f;
        public static int admin_assign_title = 0x7f0e0020;
        public static int admin_delete = 0x7f0e0021;
        public static int admin_device_delete_button = 0x7f0e0022;
        public static int admin_device_delete_text = 0x7f0e0023;
        public static int admin_device_delete_title = 0x7f0e0024;
        public static int admin_device_edit = 0x7f0e0025;
        public static int admin_device_name_label = 0x7f0e0026;
        public static int admin_device_name_placeholder = 0x7f0e0027;
        public static int admin_device_role_label = 0x7f0e0028;
        public static int admin_devices_title = 0x7f0e0029;
        public static int admin_edit = 0x7f0e002a;
        public static int admin_map_hint_posten = 0x7f0e002b;
        public static int admin_map_hint_waypoints = 0x7f0e002c;
        public static int admin_posten_description_label = 0x7f0e002d;
        public static int admin_posten_description_placeholder = 0x7f0e002e;
        public static int admin_posten_empty = 0x7f0e002f;
        public static int admin_posten_intro = 0x7f0e0030;
        public static int admin_posten_list_title = 0x7f0e0031;
        public static int admin_posten_name_label = 0x7f0e0032;
        public static int admin_posten_name_placeholder = 0x7f0e0033;
        public static int admin_posten_new_title = 0x7f0e0034;
        public static int admin_posten_select = 0x7f0e0035;
        public static int admin_posten_title = 0x7f0e0036;
        public static int admin_posten_unnamed = 0x7f0e0037;
        public static int admin_route_calculate = 0x7f0e0038;
        public static int admin_route_calculated = 0x7f0e0039;
        public static int admin_route_calculating = 0x7f0e003a;
        public static int admin_route_delete_button = 0x7f0e003b;
        public static int admin_route_delete_text = 0x7f0e003c;
        public static int admin_route_delete_title = 0x7f0e003d;
        public static int admin_route_discard = 0x7f0e003e;
        public static int admin_route_edit = 0x7f0e003f;
        public static int admin_route_intro = 0x7f0e0040;
        public static int admin_route_save = 0x7f0e0041;
        public static int admin_route_saved_label = 0x7f0e0042;
        public static int admin_route_saved_stats = 0x7f0e0043;
        public static int admin_route_saving = 0x7f0e0044;
        public static int admin_route_select_waypoints = 0x7f0e0045;
        public static int admin_route_stop_selecting = 0x7f0e0046;
        public static int admin_route_title = 0x7f0e0047;
        public static int admin_route_waypoints_title = 0x7f0e0048;
        public static int admin_save = 0x7f0e0049;
        public static int admin_subtitle = 0x7f0e004a;
        public static int admin_title = 0x7f0e004b;
        public static int admin_waypoint_end = 0x7f0e004c;
        public static int admin_waypoint_move_down = 0x7f0e004d;
        public static int admin_waypoint_move_up = 0x7f0e004e;
        public static int admin_waypoint_n = 0x7f0e004f;
        public static int admin_waypoint_remove = 0x7f0e0050;
        public static int admin_waypoint_start = 0x7f0e0051;
        public static int app_name = 0x7f0e0053;
        public static int auth_cancel = 0x7f0e0054;
        public static int auth_email = 0x7f0e0055;
        public static int auth_login = 0x7f0e0056;
        public static int auth_login_in_progress = 0x7f0e0057;
        public static int auth_logout = 0x7f0e0058;
        public static int auth_password = 0x7f0e0059;
        public static int dashboard_active_parade_text = 0x7f0e0084;
        public static int dashboard_active_parade_title = 0x7f0e0085;
        public static int dashboard_continue_to_parade = 0x7f0e0086;
        public static int dashboard_create_button = 0x7f0e0087;
        public static int dashboard_create_in_progress = 0x7f0e0088;
        public static int dashboard_create_name_placeholder = 0x7f0e0089;
        public static int dashboard_create_title = 0x7f0e008a;
        public static int dashboard_gps_hint = 0x7f0e008b;
        public static int dashboard_join_button = 0x7f0e008c;
        public static int dashboard_join_code_placeholder = 0x7f0e008d;
        public static int dashboard_join_title = 0x7f0e008e;
        public static int dashboard_login_hint = 0x7f0e008f;
        public static int dashboard_my_parades = 0x7f0e0090;
        public static int dashboard_no_filter_match_text = 0x7f0e0091;
        public static int dashboard_no_filter_match_title = 0x7f0e0092;
        public static int dashboard_no_parades_text = 0x7f0e0093;
        public static int dashboard_no_parades_title = 0x7f0e0094;
        public static int dashboard_overline = 0x7f0e0095;
        public static int dashboard_subtitle = 0x7f0e0096;
        public static int dashboard_title = 0x7f0e0097;
        public static int events_delete_text = 0x7f0e009b;
        public static int events_delete_title = 0x7f0e009c;
        public static int events_edit = 0x7f0e009d;
        public static int events_empty = 0x7f0e009e;
        public static int events_end_clear = 0x7f0e009f;
        public static int events_end_label = 0x7f0e00a0;
        public static int events_end_line = 0x7f0e00a1;
        public static int events_form_create = 0x7f0e00a2;
        public static int events_form_edit_title = 0x7f0e00a3;
        public static int events_form_new_title = 0x7f0e00a4;
        public static int events_form_saving = 0x7f0e00a5;
        public static int events_history_title = 0x7f0e00a6;
        public static int events_loading = 0x7f0e00a7;
        public static int events_login_required_text = 0x7f0e00a8;
        public static int events_login_required_title = 0x7f0e00a9;
        public static int events_new = 0x7f0e00aa;
        public static int events_new_from_previous = 0x7f0e00ab;
        public static int events_parade_name_label = 0x7f0e00ac;
        public static int events_permit_delete_button = 0x7f0e00ad;
        public static int events_permit_delete_text = 0x7f0e00ae;
        public static int events_permit_delete_title = 0x7f0e00af;
        public static int events_permit_missing = 0x7f0e00b0;
        public static int events_permit_present = 0x7f0e00b1;
        public static int events_permit_replace = 0x7f0e00b2;
        public static int events_permit_upload = 0x7f0e00b3;
        public static int events_permit_uploading = 0x7f0e00b4;
        public static int events_permit_view = 0x7f0e00b5;
        public static int events_pick_confirm = 0x7f0e00b6;
        public static int events_pick_datetime = 0x7f0e00b7;
        public static int events_pick_next = 0x7f0e00b8;
        public static int events_pick_time_title = 0x7f0e00b9;
        public static int events_stammdaten_title = 0x7f0e00ba;
        public static int events_start_label = 0x7f0e00bb;
        public static int events_start_line = 0x7f0e00bc;
        public static int events_subtitle = 0x7f0e00bd;
        public static int events_title = 0x7f0e00be;
        public static int events_upload_link = 0x7f0e00bf;
        public static int events_upload_link_copy = 0x7f0e00c0;
        public static int events_upload_link_generating = 0x7f0e00c1;
        public static int events_upload_link_hint = 0x7f0e00c2;
        public static int events_upload_link_share = 0x7f0e00c3;
        public static int events_veranstalter_label = 0x7f0e00c4;
        public static int events_veranstalter_placeholder = 0x7f0e00c5;
        public static int filter_all_veranstalter = 0x7f0e00c7;
        public static int filter_all_years = 0x7f0e00c8;
        public static int filter_search_placeholder = 0x7f0e00c9;
        public static int filter_status_all = 0x7f0e00ca;
        public static int filter_status_past = 0x7f0e00cb;
        public static int filter_status_upcoming = 0x7f0e00cc;
        public static int join_code_label = 0x7f0e00dc;
        public static int join_in_progress = 0x7f0e00dd;
        public static int join_name_label = 0x7f0e00de;
        public static int join_role_end = 0x7f0e00df;
        public static int join_role_end_desc = 0x7f0e00e0;
        public static int join_role_heading = 0x7f0e00e1;
        public static int join_role_observer = 0x7f0e00e2;
        public static int join_role_observer_desc = 0x7f0e00e3;
        public static int join_role_participant = 0x7f0e00e4;
        public static int join_role_participant_desc = 0x7f0e00e5;
        public static int join_role_start = 0x7f0e00e6;
        public static int join_role_start_desc = 0x7f0e00e7;
        public static int join_title = 0x7f0e00e8;
        public static int parade_admin_button = 0x7f0e012b;
        public static int parade_back = 0x7f0e012c;
        public static int parade_delete = 0x7f0e012d;
        public static int parade_delete_confirm_button = 0x7f0e012e;
        public static int parade_delete_confirm_text = 0x7f0e012f;
        public static int parade_delete_confirm_title = 0x7f0e0130;
        public static int parade_device_unnamed = 0x7f0e0131;
        public static int parade_events_button = 0x7f0e0132;
        public static int parade_gps_active = 0x7f0e0133;
        public static int parade_invite_code_label = 0x7f0e0134;
        public static int parade_invite_hint = 0x7f0e0135;
        public static int parade_invite_qr_desc = 0x7f0e0136;
        public static int parade_invite_share = 0x7f0e0137;
        public static int parade_invite_share_text = 0x7f0e0138;
        public static int parade_invite_share_title = 0x7f0e0139;
        public static int parade_invite_title = 0x7f0e013a;
        public static int parade_last_seen = 0x7f0e013b;
        public static int parade_leave = 0x7f0e013c;
        public static int parade_leave_confirm_button = 0x7f0e013d;
        public static int parade_leave_confirm_text = 0x7f0e013e;
        public static int parade_leave_confirm_title = 0x7f0e013f;
        public static int parade_menu = 0x7f0e0140;
        public static int parade_menu_devices = 0x7f0e0141;
        public static int parade_menu_invite = 0x7f0e0142;
        public static int parade_menu_posten = 0x7f0e0143;
        public static int parade_menu_route = 0x7f0e0144;
        public static int parade_no_participants = 0x7f0e0145;
        public static int parade_observer_badge = 0x7f0e0146;
        public static int parade_offline = 0x7f0e0147;
        public static int parade_own_device = 0x7f0e0148;
        public static int parade_participants_title = 0x7f0e0149;
        public static int parade_permission_denied = 0x7f0e014a;
        public static int parade_recenter = 0x7f0e014b;
        public static int parade_tracking_start = 0x7f0e014c;
        public static int parade_tracking_stop = 0x7f0e014d;
        public static int qr_scan_back = 0x7f0e014f;
        public static int qr_scan_button = 0x7f0e0150;
        public static int qr_scan_hint = 0x7f0e0151;
        public static int qr_scan_permission_denied = 0x7f0e0152;
        public static int qr_scan_title = 0x7f0e0153;
        public static int role_creator = 0x7f0e0157;
        public static int role_end = 0x7f0e0158;
        public static int role_middle = 0x7f0e0159;
        public static int role_participant = 0x7f0e015a;
        public static int role_start = 0x7f0e015b;
        public static int tile_event_time = 0x7f0e016c;
        public static int tile_no_event = 0x7f0e016d;
        public static int tile_no_route = 0x7f0e016e;
        public static int tile_no_veranstalter = 0x7f0e016f;
        public static int tile_permit_missing = 0x7f0e0170;
        public static int tile_permit_ok = 0x7f0e0171;
        public static int tracking_notification_channel = 0x7f0e0175;
        public static int tracking_notification_stop = 0x7f0e0176;
        public static int tracking_notification_text = 0x7f0e0177;
        public static int tracking_notification_title = 0x7f0e0178;
    }

    public static final class style {
        private style() {}

        public static int Theme_FestTrack = 0x7f0f010f;
    }
}
