package com.bratalia.screenrecord.library;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static final int animation_screenshot = 0x7f0b0034;
    }

    public static final class id {
        private id() {}

        public static final int global_screenshot = 0x7f0800d0;

        public static final int global_screenshot_background = 0x7f0800d1;

        public static final int global_screenshot_flash = 0x7f0800d2;
    }
}
