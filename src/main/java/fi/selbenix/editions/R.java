package fi.selbenix.editions;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int fullWidthTocView = 2131034119;
    }

    public static final class color {
        private color() {
        }

        public static int maggioTocDefaultBackgroundColor = 2131100463;
        public static int maggio_default_spread_selection_color = 2131100464;
        public static int m_window_reader_bg_color = 2131100462;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int maggio_reader_navigation_bar_thickness = 2131166093;
        public static int maggio_selected_spread_frame_width = 2131166094;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int maggio_toc_item_background = 2131231050;
        public static int maggio_toc_item_text = 2131231051;
        public static int spread_buttons_background = 2131231120;
        public static int grid_button = 2131230986;
        public static int ic_bookmark_border_white_24dp = 2131230991;
        public static int ic_bookmark_border_white_36dp = 2131230992;
        public static int ic_menu_white_24dp = 2131231009;
        public static int ic_share_white_24dp = 2131231018;
        public static int ic_share_white_36dp = 2131231019;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Maggio_Reader = 2131952461;
    }

    public static final class string {
        private string() {
        }

        public static int ui_bookmark_description_template = 2131886470;
        public static int ui_error_adding_bookmark = 2131886500;
        public static int ui_error_removing_bookmark = 2131886506;
        public static int ui_error_generic_issue_open_error = 2131886503;
        public static int fragment_pages_grid_toc = 2131886234;
    }
}
