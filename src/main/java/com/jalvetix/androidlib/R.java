package com.jalvetix.androidlib;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int ys_icon_notification = 0x7f070189;

        private drawable() {
        }
    }
}
