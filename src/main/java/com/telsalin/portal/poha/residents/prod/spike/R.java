package com.telsalin.portal.poha.residents.prod.spike;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int image_pop_in = 0x7f010019;
    }

    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 0x7f060029;
        public static int imagePickerBlue = 0x7f060041;
    }

    public static final class drawable {
        private drawable() {}

        public static int grid_background = 0x7f08006f;
        public static int ic_action_discard_dark = 0x7f080070;
        public static int ic_action_discard_light = 0x7f080071;
        public static int ic_action_done_dark = 0x7f080072;
        public static int ic_action_done_light = 0x7f080073;
        public static int ic_action_next_item = 0x7f080074;
        public static int ic_action_previous_item = 0x7f080075;
        public static int ic_action_remove = 0x7f080076;
        public static int ic_cdv_splashscreen = 0x7f080077;
        public static int image_bg = 0x7f080079;
        public static int loading_icon = 0x7f08007b;
    }

    public static final class id {
        private id() {}

        public static int actionbar_discard = 0x7f09003a;
        public static int actionbar_discard_textview = 0x7f09003b;
        public static int actionbar_done = 0x7f09003c;
        public static int actionbar_done_textview = 0x7f09003d;
        public static int fullscreen_content_controls = 0x7f09007a;
        public static int gridview = 0x7f09007b;
        public static int loadingBar = 0x7f090091;
        public static int photoView = 0x7f0900a9;
        public static int shareBtn = 0x7f0900c8;
    }

    public static final class layout {
        private layout() {}

        public static int actionbar_custom_view_done_discard = 0x7f0c001c;
        public static int actionbar_discard_button = 0x7f0c001d;
        public static int actionbar_done_button = 0x7f0c001e;
        public static int activity_photo = 0x7f0c0020;
        public static int multiselectorgrid = 0x7f0c002a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class string {
        private string() {}

        public static int activity_name = 0x7f10001b;
        public static int app_name = 0x7f10001e;
        public static int discard = 0x7f100051;
        public static int done = 0x7f100052;
        public static int error_database = 0x7f100053;
        public static int free_version_label = 0x7f100055;
        public static int gcm_defaultSenderId = 0x7f100056;
        public static int google_api_key = 0x7f100057;
        public static int google_app_id = 0x7f100058;
        public static int google_crash_reporting_api_key = 0x7f100059;
        public static int google_storage_bucket = 0x7f10005a;
        public static int launcher_name = 0x7f100067;
        public static int maximum_selection_count_error_header = 0x7f100068;
        public static int maximum_selection_count_error_message = 0x7f100069;
        public static int multi_app_name = 0x7f10008a;
        public static int processing_images_header = 0x7f1000b4;
        public static int processing_images_message = 0x7f1000b5;
        public static int project_id = 0x7f1000b6;
        public static int requesting_thumbnails = 0x7f1000b7;
    }

    public static final class style {
        private style() {}

        public static int MultiImageChooserTheme = 0x7f1100ab;
        public static int Theme_App_SplashScreen = 0x7f110106;
    }

    public static final class xml {
        private xml() {}

        public static int camera_provider_paths = 0x7f130000;
        public static int cdv_core_file_provider_paths = 0x7f130001;
        public static int config = 0x7f130002;
    }
}
