/*
 * Holds integer resource IDs grouped into nested classes by resource kind, in the layout of an
 * Android R class, so code can name drawables, mipmaps, colors, xml, strings and a style. Each
 * value is a public static int that is not final, so it is not a compile-time constant and every
 * use reads the field instead of an inlined copy. None of the holder classes can be instantiated
 * because every constructor is private.
 */
package com.caldefen.keyboard;

public final class AppResources {

    /**
     * Private so the outer class serves only as a namespace for the nested holders.
     */
    private AppResources() {}

    /**
     * IDs for key icons, toolbar icons, key and pill backgrounds and launcher art; entries are not
     * sorted by value, and no two share one, so each name maps to its own ID.
     */
    public static final class drawable {
        /**
         * Listed first though its value is higher than the key icons after it; order in this list
         * carries no meaning.
         */
        public static int ic_launcher_foreground = 2131165340;
        public static int ic_empty_clipboard = 2131165327;
        public static int ic_key_backspace_ltr = 2131165328;
        public static int ic_key_backspace_rtl = 2131165329;
        public static int ic_key_caps_lock = 2131165330;
        public static int ic_key_emoji_small = 2131165331;
        public static int ic_key_enter_ltr = 2131165332;
        public static int ic_key_enter_rtl = 2131165333;
        public static int ic_key_globe = 2131165334;
        public static int ic_key_shift = 2131165335;
        public static int ic_key_shift_active = 2131165336;
        public static int ic_key_space_icon = 2131165337;
        public static int ic_key_zwnj = 2131165338;
        public static int ic_ui_bolt = 2131165349;
        public static int ic_ui_book = 2131165350;
        public static int ic_ui_bot = 2131165351;
        public static int ic_ui_bullets = 2131165352;
        public static int ic_ui_camera_ocr = 2131165353;
        public static int ic_ui_chevron_down = 2131165354;
        public static int ic_ui_clipboard = 2131165355;
        public static int ic_ui_clock = 2131165356;
        public static int ic_ui_close = 2131165357;
        public static int ic_ui_copy = 2131165358;
        public static int ic_ui_cut = 2131165359;
        public static int ic_ui_delete = 2131165360;
        public static int ic_ui_edit = 2131165361;
        public static int ic_ui_emoji = 2131165362;
        public static int ic_ui_formal = 2131165363;
        public static int ic_ui_key = 2131165364;
        public static int ic_ui_keyboard = 2131165365;
        public static int ic_ui_menu = 2131165366;
        public static int ic_ui_mic = 2131165367;
        public static int ic_ui_palette = 2131165368;
        public static int ic_ui_pin = 2131165369;
        public static int ic_ui_redo = 2131165370;
        public static int ic_ui_select_all = 2131165371;
        public static int ic_ui_settings = 2131165372;
        public static int ic_ui_shield = 2131165373;
        public static int ic_ui_smile = 2131165374;
        public static int ic_ui_sparkles = 2131165375;
        public static int ic_ui_stop = 2131165376;
        public static int ic_ui_terminal = 2131165377;
        public static int ic_ui_translate = 2131165378;
        public static int ic_ui_undo = 2131165379;
        public static int ic_ui_voice_history = 2131165380;
        public static int key_accent_bg = 2131165382;
        public static int key_bg = 2131165383;
        public static int key_pill_bg = 2131165384;
        public static int key_special_bg = 2131165385;
        public static int mode_pill_bg = 2131165407;
        public static int numpad_ops_bg = 2131165459;
        public static int vkey_launcher_background = 2131165463;
        public static int vkey_launcher_foreground = 2131165464;
        /**
         * Every holder has a private constructor like this one, leaving only the static fields
         * usable.
         */
        private drawable() {}
    }

    /**
     * Launcher icon IDs; the two values are consecutive.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    /**
     * Keyboard palette color IDs, again unsorted by value and all distinct.
     */
    public static final class color {
        public static int kb_bg = 2131034209;
        public static int kb_toolbar_bg = 2131034218;
        public static int kb_key_bg = 2131034210;
        public static int kb_key_special_bg = 2131034212;
        public static int kb_key_text = 2131034213;
        public static int kb_accent = 2131034208;
        public static int kb_key_pressed = 2131034211;
        public static int kb_mode_pill = 2131034214;
        public static int kb_strip_bg = 2131034217;
        public static int kb_recording = 2131034216;
        public static int kb_processing = 2131034215;
        public static int ic_launcher_bg = 2131034207;
        private color() {}
    }

    /**
     * IDs of xml resources; method and file_paths take values one apart, with file_paths the
     * lower.
     */
    public static final class xml {
        public static int method = 2131886081;
        public static int file_paths = 2131886080;
        private xml() {}
    }

    /**
     * String IDs for the two input subtypes and the ime_name and app_name strings.
     */
    public static final class string {
        public static int subtype_english = 2131689640;
        public static int subtype_persian = 2131689641;
        public static int ime_name = 2131689526;
        public static int app_name = 2131689500;
        private string() {}
    }

    /**
     * The single style ID, for the app theme.
     */
    public static final class style {
        public static int Theme_VKey = 2131755636;
        private style() {}
    }
}
