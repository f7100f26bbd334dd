package com.sybeto.unityplugin;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020001;
    }
    public static final class id {
        public static final int Lrc_Text = 0x7f070007;
        public static final int backward_image = 0x7f070001;
        public static final int forward_image = 0x7f070006;
        public static final int play_pause_Image = 0x7f070003;
        public static final int seekbar_video = 0x7f070004;
        public static final int video_control_layout = 0x7f070002;
        public static final int video_time_text = 0x7f070005;
        public static final int videoplayerview = 0x7f070000;
    }
    // aapt resource value: 0x7f040000
    public static final class layout {
        public static final int  videoplayer_layout = 0x7f040000;

    }
    public static final class mipmap {
        public static final int ic_backward = 0x7f030000;
        public static final int ic_forward = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
}
