package com.anthonyfdev.dropdownview;

public final class R {
    private R() {}

    public static final class attr {
        public static int containerBackgroundColor = 2130968787;
        public static int overlayColor = 2130969027;
        private attr() {}
    }

    public static final class color {
        public static int colorPrimary = 2131099722;
        public static int dDVColorPrimary = 2131099736;
        public static int dDVTransparentGray = 2131099737;
        private color() {}
    }

    public static final class id {
        public static int drop_down_container = 2131361962;
        public static int drop_down_header = 2131361963;
        public static int empty_drop_down_space = 2131361969;
        private id() {}
    }

    public static final class layout {
        public static int view_ddv_drop_down = 2131558547;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        private string() {}
    }

    public static final class styleable {
        public static int DropDownView_containerBackgroundColor = 0;
        public static int DropDownView_overlayColor = 1;
        public static int[] DropDownView = new int[]{
            R.attr.containerBackgroundColor,
            R.attr.overlayColor
        };
        private styleable() {}
    }
}
