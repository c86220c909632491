package com.galdaro.nmuikit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int appear = 0x7f040000;
        public static final int disappear = 0x7f040001;
    }
    public static final class drawable {
        public static final int background_loading_dialog = 0x7f020004;
        public static final int background_popover = 0x7f020005;
        public static final int choise_selector = 0x7f020027;
        public static final int icon_popover_arrow_down = 0x7f02009e;
        public static final int icon_popover_arrow_left = 0x7f02009f;
        public static final int icon_popover_arrow_right = 0x7f0200a0;
        public static final int icon_popover_arrow_up = 0x7f0200a1;
    }
    public static final class id {
        public static final int nmcell_view_content = 0x7f0b0000;
        public static final int nmcell_view_left = 0x7f0b0001;
        public static final int nmcell_view_right = 0x7f0b0002;
        public static final int nmcell_view_delete = 0x7f0b0003;
        public static final int nmcell_view_choice = 0x7f0b0004;
    }
    public static final class layout {
        public static final int item_swipe = 0x7f03004e;
    }
    public static final class string {
        public static final int delete = 0x7f080023;
    }
    public static final class style {
        public static final int NMFullSceenTheme = 0x7f070005;
        public static final int NMNoTitleTheme = 0x7f070006;
        public static final int NMActionBarTheme = 0x7f070007;
    }
}
