package tech.ellavan.tapmacro;

public final class R {

    public static final class color {
        public static int blue = 2131034145;
        public static int card_warn = 2131034156;
        public static int chip = 2131034161;
        public static int chip_text = 2131034162;
        public static int navy = 2131034865;
        public static int rec = 2131034876;
        public static int teal = 2131034889;
        public static int white = 2131034892;

        private color() {
        }
    }

    public static final class drawable {
        public static int bar_bg = 2131165306;
        public static int bar_btn = 2131165307;
        public static int chip_bg = 2131165316;
        public static int ic_add = 2131165322;
        public static int ic_back = 2131165324;
        public static int ic_check = 2131165331;
        public static int ic_close = 2131165334;
        public static int ic_drag = 2131165335;
        public static int ic_edit = 2131165336;
        public static int ic_home = 2131165337;
        public static int ic_launcher_background = 2131165339;
        public static int ic_launcher_foreground = 2131165340;
        public static int ic_more = 2131165344;
        public static int ic_pause = 2131165349;
        public static int ic_play = 2131165350;
        public static int ic_record = 2131165351;
        public static int ic_stop = 2131165353;
        public static int ic_target = 2131165354;
        public static int ic_tune = 2131165355;
        public static int ic_undo = 2131165356;
        public static int num_bg = 2131165430;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility = 2131230735;
        public static int adjust_waits = 2131230789;
        public static int btn_app_info = 2131230810;
        public static int btn_enable = 2131230811;
        public static int btn_pick = 2131230812;
        public static int btn_play = 2131230813;
        public static int delay = 2131230850;
        public static int delete = 2131230851;
        public static int detail = 2131230858;
        public static int duration = 2131230873;
        public static int duration_group = 2131230874;
        public static int duration_label = 2131230875;
        public static int empty = 2131230884;
        public static int enable_card = 2131230885;
        public static int end_group = 2131230888;
        public static int end_x = 2131230889;
        public static int end_y = 2131230890;
        public static int fab_add = 2131230897;
        public static int fab_record = 2131230898;
        public static int handle = 2131230922;
        public static int header = 2131230923;
        public static int help = 2131230925;
        public static int import_file = 2131230937;
        public static int import_paste = 2131230938;
        public static int list = 2131230956;
        public static int mode_scale = 2131230987;
        public static int mode_set = 2131230988;
        public static int more = 2131230995;
        public static int name = 2131231021;
        public static int note = 2131231033;
        public static int num = 2131231037;
        public static int play = 2131231068;
        public static int pos_group = 2131231070;
        public static int pos_jitter = 2131231071;
        public static int record_more = 2131231079;
        public static int repeat = 2131231081;
        public static int restricted_hint = 2131231083;
        public static int settings = 2131231114;
        public static int share = 2131231115;
        public static int show_touches = 2131231120;
        public static int skip_first = 2131231123;
        public static int speed = 2131231131;
        public static int start_delay = 2131231145;
        public static int summary = 2131231152;
        public static int title = 2131231184;
        public static int toolbar = 2131231188;
        public static int type = 2131231203;
        public static int type_help = 2131231204;
        public static int undo = 2131231206;
        public static int value = 2131231211;
        public static int wait = 2131231219;
        public static int wait_jitter = 2131231220;
        public static int x = 2131231226;
        public static int y = 2131231227;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_editor = 2131427356;
        public static int activity_main = 2131427357;
        public static int dialog_macro = 2131427374;
        public static int dialog_step = 2131427375;
        public static int dialog_waits = 2131427376;
        public static int item_macro = 2131427379;
        public static int item_step = 2131427380;

        private layout() {
        }
    }

    public static final class menu {
        public static int editor = 2131558400;
        public static int main = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int a11y_desc = 2131755008;
        public static int a11y_label = 2131755009;
        public static int app_name = 2131755038;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TapMacro = 2131821172;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service = 2131951616;

        private xml() {
        }
    }

    private R() {
    }
}
