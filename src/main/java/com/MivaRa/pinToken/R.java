package com.MivaRa.pinToken;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int button_copy_black = 0x7f010000;
        public static final int button_copy_white = 0x7f010001;
        public static final int button_info_black = 0x7f010002;
        public static final int button_info_white = 0x7f010003;
        public static final int button_refresh_black = 0x7f010004;
        public static final int button_refresh_white = 0x7f010005;
        public static final int copy_image_button = 0x7f010006;
        public static final int icon = 0x7f010007;
        public static final int info_image_button = 0x7f010008;
        public static final int load_image_button = 0x7f010009;
        public static final int logo = 0x7f01000a;
        public static final int logo_black = 0x7f01000b;
        public static final int mivara_logo_black_medium = 0x7f01000c;
        private drawable() {}
    }

    public static final class id {
        public static final int AbsoluteLayout01 = 0x7f020000;
        public static final int Button01 = 0x7f020001;
        public static final int ButtonCopy = 0x7f020002;
        public static final int EditText01 = 0x7f020003;
        public static final int ImageView02 = 0x7f020004;
        public static final int PIN = 0x7f020005;
        public static final int PIN2 = 0x7f020006;
        public static final int TextView01 = 0x7f020007;
        public static final int TextView03 = 0x7f020008;
        public static final int TextView04 = 0x7f020009;
        public static final int TextView05 = 0x7f02000a;
        public static final int activation_layout = 0x7f02000b;
        public static final int info_button = 0x7f02000c;
        public static final int main_layout = 0x7f02000d;
        public static final int pin_text = 0x7f02000e;
        public static final int pin_text2 = 0x7f02000f;
        public static final int toast_layout_root = 0x7f020010;
        public static final int toast_text = 0x7f020011;
        private id() {}
    }

    public static final class layout {
        public static final int main = 0x7f030000;
        public static final int new_password_layout = 0x7f030001;
        public static final int seedlayout = 0x7f030002;
        public static final int toast_layout = 0x7f030003;
        private layout() {}
    }

    public static final class string {
        public static final int alert_activation_code_warning = 0x7f040000;
        public static final int alert_num_only = 0x7f040001;
        public static final int alert_pin = 0x7f040002;
        public static final int app_name = 0x7f040003;
        public static final int back = 0x7f040004;
        public static final int cancel = 0x7f040005;
        public static final int clear_data = 0x7f040006;
        public static final int configuration_missing = 0x7f040007;
        public static final int copy_message = 0x7f040008;
        public static final int copy_paste = 0x7f040009;
        public static final int default_otp = 0x7f04000a;
        public static final int enter_activation_code = 0x7f04000b;
        public static final int enter_new_pin = 0x7f04000c;
        public static final int enter_pin = 0x7f04000d;
        public static final int locked = 0x7f04000e;
        public static final int new_otp = 0x7f04000f;
        public static final int new_pin_error = 0x7f040010;
        public static final int ok_btn = 0x7f040011;
        public static final int ok_continue = 0x7f040012;
        public static final int privacy_policy_text = 0x7f040013;
        public static final int privacy_policy_title = 0x7f040014;
        public static final int re_new_pin_text = 0x7f040015;
        public static final int reset = 0x7f040016;
        public static final int reset_seed = 0x7f040017;
        public static final int support_mail = 0x7f040018;
        public static final int token_version = 0x7f040019;
        public static final int web_url = 0x7f04001a;
        public static final int wrong_pin1 = 0x7f04001b;
        public static final int wrong_pin2 = 0x7f04001c;
        public static final int wrong_pin3 = 0x7f04001d;
        public static final int wrong_pin4 = 0x7f04001e;
        private string() {}
    }
}
