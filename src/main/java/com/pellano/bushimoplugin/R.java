package com.pellano.bushimoplugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int a=0x7f020000;
        public static final int bsmo_btn_close=0x7f020001;
        public static final int bsmo_btn_dashboard=0x7f020002;
        public static final int bsmo_btn_platform=0x7f020003;
        public static final int bsmo_logo=0x7f020004;
        public static final int bsmo_navigation_bar=0x7f020005;
        public static final int bsmo_radius_shape=0x7f020006;
        public static final int bsmo_status_bar=0x7f020007;
        public static final int bsmo_status_logo=0x7f020008;
        public static final int bsmo_tb_btn_back=0x7f020009;
        public static final int bsmo_tb_btn_back_disable=0x7f02000a;
        public static final int bsmo_tb_btn_chat=0x7f02000b;
        public static final int bsmo_tb_btn_chat_disable=0x7f02000c;
        public static final int bsmo_tb_btn_game=0x7f02000d;
        public static final int bsmo_tb_btn_game_disable=0x7f02000e;
        public static final int bsmo_tb_btn_mypage=0x7f02000f;
        public static final int bsmo_tb_btn_mypage_disable=0x7f020010;
        public static final int bsmo_tb_btn_reload=0x7f020011;
        public static final int bsmo_tb_btn_reload_disable=0x7f020012;
        public static final int ic_launcher=0x7f020013;
    }

    public static final class id {
        public static final int bsmoBtnClose=0x7f060002;
        public static final int bsmo_btn_close=0x7f060004;
        public static final int bsmo_navigation_bar=0x7f060003;
        public static final int btnTbBack=0x7f060008;
        public static final int btnTbChat=0x7f06000c;
        public static final int btnTbGame=0x7f06000b;
        public static final int btnTbMypage=0x7f06000a;
        public static final int btnTbReload=0x7f060009;
        public static final int helpLayout=0x7f060001;
        public static final int maskForWebview=0x7f060006;
        public static final int progressbar=0x7f060000;
        public static final int toolBar=0x7f060007;
        public static final int webview=0x7f060005;
    }

    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int bsmo_callback=0x7f030001;
        public static final int bsmo_pf_webview=0x7f030002;
        public static final int bsmo_statusbar=0x7f030003;
        public static final int bsmo_webview=0x7f030004;
    }

    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int bsmo_app_id=0x7f040001;
        public static final int bsmo_callback_activity=0x7f040004;
        public static final int bsmo_callback_scheme=0x7f040003;
        public static final int bsmo_confirm_btn_cancel=0x7f040013;
        public static final int bsmo_confirm_btn_deselect=0x7f040017;
        public static final int bsmo_confirm_btn_ok_chat_leave_me=0x7f040012;
        public static final int bsmo_confirm_btn_select_gallery=0x7f040016;
        public static final int bsmo_confirm_btn_take_picture=0x7f040015;
        public static final int bsmo_confirm_message_chat_leave_me=0x7f040011;
        public static final int bsmo_confirm_title=0x7f040010;
        public static final int bsmo_confirm_title_image_upload=0x7f040014;
        public static final int bsmo_consumer_key=0x7f040002;
        public static final int bsmo_error=0x7f04000e;
        public static final int bsmo_error_communication=0x7f04000d;
        public static final int bsmo_error_img_upload=0x7f04000c;
        public static final int bsmo_error_invalid_accesstoken=0x7f040008;
        public static final int bsmo_error_msg_open_app=0x7f04000b;
        public static final int bsmo_error_not_mounted_sd=0x7f040009;
        public static final int bsmo_error_open_page=0x7f04000f;
        public static final int bsmo_error_title_open_app=0x7f04000a;
        public static final int bsmo_tl_tag_id=0x7f040005;
        public static final int bsmo_update_check_error_body=0x7f040019;
        public static final int bsmo_update_check_error_title=0x7f040018;
        public static final int hello=0x7f04001a;
        public static final int lobi_client_id=0x7f040006;
        public static final int lobi_default_name=0x7f040007;
    }

    public static final class style {
        public static final int bsmo_image_button_style=0x7f050000;
    }
}
