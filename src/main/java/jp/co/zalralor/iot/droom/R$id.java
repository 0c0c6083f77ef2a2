package jp.co.zalralor.iot.droom;

/**
 * Holds only int constants that name views and other id-typed values. The class is abstract and
 * has no other members, so it is never instantiated. Values rise by exactly one from 2131361792 to
 * 2131362333, one per field in name order. That gives 542 ids, and no two fields share a value.
 * Each field is a static final int set to a literal, so Java treats it as a compile-time constant
 * and copies the number into every class that reads it. As a result, a value changed here does not
 * reach classes compiled earlier, and the fields can serve as case labels in a switch. The numbers
 * must match the ids in the resource tables packaged with the app. A value that drifts makes a
 * lookup return a different view, or none.
 */
public abstract class R$id {
    /**
     * Upper-case names sort before lower-case ones. That is why these six and
     * SelectSSIDDescription take the lowest values, ahead of accessibility_action_clickable_span
     * at 2131361799.
     */
    public static final int ALT = 2131361792;
    public static final int CTRL = 2131361793;
    public static final int FUNCTION = 2131361794;
    public static final int META = 2131361795;
    public static final int SHIFT = 2131361796;
    public static final int SYM = 2131361797;
    /**
     * The capital S puts this id before every lower-case name. The other SSID-related ids, such as
     * clSSID (2131361927) and tvSSID (2131362279), lie far later, so they do not form one numeric
     * block with it.
     */
    public static final int SelectSSIDDescription = 2131361798;
    public static final int accessibility_action_clickable_span = 2131361799;
    /**
     * Suffix numbers here do not give positions. Entries sort as strings, so _10 through _19 sit
     * between _1 and _2, and _20 through _29 between _2 and _3. For example, _0 is 2131361800 and
     * _1 is 2131361801, but _2 is 2131361812, because 2131361802 belongs to _10. Look each entry
     * up by name instead of adding an index to _0.
     */
    public static final int accessibility_custom_action_0 = 2131361800;
    public static final int accessibility_custom_action_1 = 2131361801;
    public static final int accessibility_custom_action_10 = 2131361802;
    public static final int accessibility_custom_action_11 = 2131361803;
    public static final int accessibility_custom_action_12 = 2131361804;
    public static final int accessibility_custom_action_13 = 2131361805;
    public static final int accessibility_custom_action_14 = 2131361806;
    public static final int accessibility_custom_action_15 = 2131361807;
    public static final int accessibility_custom_action_16 = 2131361808;
    public static final int accessibility_custom_action_17 = 2131361809;
    public static final int accessibility_custom_action_18 = 2131361810;
    public static final int accessibility_custom_action_19 = 2131361811;
    /**
     * This value directly follows _19 (2131361811). Counting from _0 by index would land on _10 at
     * 2131361802, not on this entry.
     */
    public static final int accessibility_custom_action_2 = 2131361812;
    public static final int accessibility_custom_action_20 = 2131361813;
    public static final int accessibility_custom_action_21 = 2131361814;
    public static final int accessibility_custom_action_22 = 2131361815;
    public static final int accessibility_custom_action_23 = 2131361816;
    public static final int accessibility_custom_action_24 = 2131361817;
    public static final int accessibility_custom_action_25 = 2131361818;
    public static final int accessibility_custom_action_26 = 2131361819;
    public static final int accessibility_custom_action_27 = 2131361820;
    public static final int accessibility_custom_action_28 = 2131361821;
    public static final int accessibility_custom_action_29 = 2131361822;
    public static final int accessibility_custom_action_3 = 2131361823;
    public static final int accessibility_custom_action_30 = 2131361824;
    public static final int accessibility_custom_action_31 = 2131361825;
    public static final int accessibility_custom_action_4 = 2131361826;
    public static final int accessibility_custom_action_5 = 2131361827;
    public static final int accessibility_custom_action_6 = 2131361828;
    public static final int accessibility_custom_action_7 = 2131361829;
    public static final int accessibility_custom_action_8 = 2131361830;
    /**
     * Closes the run of 32 custom action ids, _0 through _31, which span 2131361800 to 2131361831
     * with no gaps, but not in suffix order.
     */
    public static final int accessibility_custom_action_9 = 2131361831;
    public static final int action0 = 2131361832;
    public static final int action_bar = 2131361833;
    public static final int action_bar_activity_content = 2131361834;
    public static final int action_bar_container = 2131361835;
    public static final int action_bar_root = 2131361836;
    public static final int action_bar_spinner = 2131361837;
    public static final int action_bar_subtitle = 2131361838;
    public static final int action_bar_title = 2131361839;
    public static final int action_container = 2131361840;
    public static final int action_context_bar = 2131361841;
    public static final int action_divider = 2131361842;
    public static final int action_image = 2131361843;
    public static final int action_menu_divider = 2131361844;
    public static final int action_menu_presenter = 2131361845;
    public static final int action_mode_bar = 2131361846;
    public static final int action_mode_bar_stub = 2131361847;
    public static final int action_mode_close_button = 2131361848;
    public static final int action_settings = 2131361849;
    public static final int action_text = 2131361850;
    public static final int actions = 2131361851;
    public static final int activity_chooser_view_content = 2131361852;
    public static final int add = 2131361853;
    public static final int adjust_height = 2131361854;
    public static final int adjust_width = 2131361855;
    public static final int alertTitle = 2131361856;
    public static final int alignBounds = 2131361857;
    public static final int alignMargins = 2131361858;
    public static final int all = 2131361859;
    public static final int always = 2131361860;
    public static final int appbar = 2131361861;
    public static final int async = 2131361862;
    public static final int auto = 2131361863;
    public static final int barrier = 2131361864;
    public static final int beginning = 2131361865;
    public static final int blocking = 2131361866;
    public static final int bottom = 2131361867;
    /**
     * btOK here and btnOk further down are separate ids, 2131361868 and 2131361890. A view
     * carrying one is not found when looking up the other.
     */
    public static final int btOK = 2131361868;
    public static final int btnAirConSetting = 2131361869;
    public static final int btnBottomCancel = 2131361870;
    public static final int btnBottomLeft = 2131361871;
    public static final int btnBottomRetry = 2131361872;
    public static final int btnBottomRight = 2131361873;
    public static final int btnCancel = 2131361874;
    public static final int btnChangePassword = 2131361875;
    public static final int btnChartElectric = 2131361876;
    public static final int btnChooseConnection = 2131361877;
    public static final int btnClose = 2131361878;
    public static final int btnCompanyInfoYamato = 2131361879;
    public static final int btnConfig = 2131361880;
    public static final int btnConfirm = 2131361881;
    public static final int btnControl = 2131361882;
    public static final int btnDeleteAccount = 2131361883;
    public static final int btnFAQ = 2131361884;
    public static final int btnLicense = 2131361885;
    public static final int btnLightSettingOne = 2131361886;
    public static final int btnLightSettingTwo = 2131361887;
    public static final int btnLogin = 2131361888;
    public static final int btnNext = 2131361889;
    public static final int btnOk = 2131361890;
    public static final int btnPolicy = 2131361891;
    public static final int btnRegister = 2131361892;
    public static final int btnRegisterNext = 2131361893;
    public static final int btnReload = 2131361894;
    public static final int btnScenarioSetting = 2131361895;
    public static final int btnSend = 2131361896;
    public static final int btnSignOut = 2131361897;
    public static final int btnTerm = 2131361898;
    public static final int btnTut1Next = 2131361899;
    public static final int btnTut2Next = 2131361900;
    public static final int btnTvSetting = 2131361901;
    public static final int btn_accept = 2131361902;
    public static final int btn_deny = 2131361903;
    public static final int buttonPanel = 2131361904;
    public static final int cancel_action = 2131361905;
    public static final int cbTermService = 2131361906;
    public static final int center = 2131361907;
    public static final int center_horizontal = 2131361908;
    public static final int center_vertical = 2131361909;
    public static final int chains = 2131361910;
    public static final int chartBar = 2131361911;
    public static final int chartLine = 2131361912;
    public static final int checkbox = 2131361913;
    public static final int checked = 2131361914;
    public static final int chronometer = 2131361915;
    /**
     * clAC and clAC2 are adjacent, 2131361916 and 2131361917, while vAC sits at 2131362308. Names
     * that share a stem are grouped only by spelling, so a numeric range never selects a set of
     * related views.
     */
    public static final int clAC = 2131361916;
    public static final int clAC2 = 2131361917;
    public static final int clBottom = 2131361918;
    public static final int clCircle = 2131361919;
    public static final int clContain = 2131361920;
    public static final int clItemViewSelectable = 2131361921;
    public static final int clLoading = 2131361922;
    public static final int clQrCode = 2131361923;
    public static final int clReload = 2131361924;
    public static final int clRemoteTV = 2131361925;
    public static final int clRoomItem = 2131361926;
    public static final int clSSID = 2131361927;
    public static final int clTab = 2131361928;
    public static final int clip_horizontal = 2131361929;
    public static final int clip_vertical = 2131361930;
    public static final int collapseActionView = 2131361931;
    public static final int constraintLayout = 2131361932;
    public static final int container = 2131361933;
    public static final int content = 2131361934;
    public static final int contentPanel = 2131361935;
    public static final int coordinator = 2131361936;
    public static final int custom = 2131361937;
    public static final int customPanel = 2131361938;
    public static final int dark = 2131361939;
    public static final int datePicker = 2131361940;
    public static final int decor_content_parent = 2131361941;
    public static final int default_activity_button = 2131361942;
    public static final int design_bottom_sheet = 2131361943;
    public static final int design_menu_item_action_area = 2131361944;
    public static final int design_menu_item_action_area_stub = 2131361945;
    public static final int design_menu_item_text = 2131361946;
    public static final int design_navigation_view = 2131361947;
    public static final int dimensions = 2131361948;
    public static final int direct = 2131361949;
    public static final int disableHome = 2131361950;
    public static final int edit_query = 2131361951;
    public static final int end = 2131361952;
    public static final int end_padder = 2131361953;
    public static final int enterAlways = 2131361954;
    public static final int enterAlwaysCollapsed = 2131361955;
    public static final int etConfirmCode = 2131361956;
    public static final int etConfirmPassword = 2131361957;
    public static final int etContractNumber = 2131361958;
    public static final int etEmail = 2131361959;
    public static final int etMacAddress = 2131361960;
    public static final int etPassword = 2131361961;
    public static final int etPhoneNumber = 2131361962;
    public static final int etRouterPassword = 2131361963;
    public static final int etRouterSSID = 2131361964;
    public static final int exitUntilCollapsed = 2131361965;
    public static final int expand_activities_button = 2131361966;
    public static final int expanded_menu = 2131361967;
    public static final int fill = 2131361968;
    public static final int fill_horizontal = 2131361969;
    public static final int fill_vertical = 2131361970;
    public static final int filled = 2131361971;
    public static final int fixed = 2131361972;
    public static final int flContainer = 2131361973;
    public static final int flContent = 2131361974;
    public static final int flRoot = 2131361975;
    public static final int forever = 2131361976;
    public static final int fragment_container_view_tag = 2131361977;
    public static final int ghost_view = 2131361978;
    public static final int gone = 2131361979;
    public static final int group_divider = 2131361980;
    public static final int groups = 2131361981;
    public static final int guideline = 2131361982;
    public static final int home = 2131361983;
    public static final int homeAsUp = 2131361984;
    public static final int horizontal = 2131361985;
    public static final int ic_location = 2131361986;
    public static final int iclToolbar = 2131361987;
    public static final int icon = 2131361988;
    public static final int icon_group = 2131361989;
    public static final int icon_only = 2131361990;
    public static final int ifRoom = 2131361991;
    public static final int image = 2131361992;
    public static final int info = 2131361993;
    public static final int invisible = 2131361994;
    public static final int italic = 2131361995;
    public static final int item_touch_helper_previous_elevation = 2131361996;
    public static final int ivAirFlow = 2131361997;
    public static final int ivBack = 2131361998;
    public static final int ivBarChart = 2131361999;
    public static final int ivBg = 2131362000;
    public static final int ivCool = 2131362001;
    public static final int ivDevice = 2131362002;
    public static final int ivDown = 2131362003;
    public static final int ivGoogleHome = 2131362004;
    public static final int ivIsNew = 2131362005;
    public static final int ivLightSwitcher = 2131362006;
    public static final int ivLimit = 2131362007;
    public static final int ivLine = 2131362008;
    public static final int ivLocation = 2131362009;
    public static final int ivLogo = 2131362010;
    public static final int ivMode = 2131362011;
    public static final int ivNext = 2131362012;
    public static final int ivNotification = 2131362013;
    public static final int ivPrevious = 2131362014;
    public static final int ivSetting = 2131362015;
    public static final int ivShutDown = 2131362016;
    public static final int ivTick = 2131362017;
    public static final int ivTimer = 2131362018;
    public static final int ivTop = 2131362019;
    public static final int ivTurnOn = 2131362020;
    public static final int ivUp = 2131362021;
    public static final int ivVolumeMinus = 2131362022;
    public static final int ivVolumePlus = 2131362023;
    /**
     * Distinct from ivNotification (2131362013). The underscore form is its own id at 2131362024,
     * and the two are not interchangeable.
     */
    public static final int iv_notification = 2131362024;
    public static final int labeled = 2131362025;
    public static final int largeLabel = 2131362026;
    public static final int layoutButtonControl = 2131362027;
    public static final int layoutLoading = 2131362028;
    public static final int layout_model = 2131362029;
    public static final int layout_rex3 = 2131362030;
    public static final int layout_rex4 = 2131362031;
    public static final int left = 2131362032;
    public static final int license = 2131362033;
    public static final int license_activity_scrollview = 2131362034;
    public static final int license_activity_textview = 2131362035;
    public static final int license_list = 2131362036;
    public static final int light = 2131362037;
    /**
     * line1 and line3 are adjacent values, 2131362038 and 2131362039. No line2 field exists, so
     * the gap in the names has no matching gap in the numbers.
     */
    public static final int line1 = 2131362038;
    public static final int line3 = 2131362039;
    public static final int listMode = 2131362040;
    public static final int list_item = 2131362041;
    public static final int llTab = 2131362042;
    public static final int llTimer = 2131362043;
    public static final int lnDeviceContainer = 2131362044;
    public static final int lnLocation = 2131362045;
    public static final int lnLoginContainer = 2131362046;
    public static final int lnPickerContainer = 2131362047;
    public static final int lnRegisterSentContainer = 2131362048;
    public static final int lnResetPassword = 2131362049;
    public static final int lnResetPasswordContainer = 2131362050;
    public static final int lnResetPasswordSent = 2131362051;
    public static final int lnSettingToolbar = 2131362052;
    public static final int lnSkipLinking = 2131362053;
    public static final int lnTermServiceLinking = 2131362054;
    public static final int lnToolbar = 2131362055;
    /**
     * The four loading ids are consecutive, 2131362056 to 2131362059, as are the matching pg ids
     * from 2131362095 and rv ids from 2131362109. Each set of four still follows spelling order:
     * GoodMorning, GoodNight, ScenarioMorning, then ScenarioNight.
     */
    public static final int loadingGoodMorning = 2131362056;
    public static final int loadingGoodNight = 2131362057;
    public static final int loadingScenarioMorning = 2131362058;
    public static final int loadingScenarioNight = 2131362059;
    public static final int lvChangeRoom = 2131362060;
    public static final int main_content = 2131362061;
    public static final int masked = 2131362062;
    public static final int media_actions = 2131362063;
    public static final int message = 2131362064;
    public static final int middle = 2131362065;
    public static final int mini = 2131362066;
    public static final int mtrl_child_content_container = 2131362067;
    public static final int mtrl_internal_children_alpha_tag = 2131362068;
    public static final int multiply = 2131362069;
    public static final int navigation_header_container = 2131362070;
    public static final int never = 2131362071;
    public static final int no_licenses_text = 2131362072;
    public static final int none = 2131362073;
    public static final int normal = 2131362074;
    public static final int noteChart = 2131362075;
    public static final int notification_background = 2131362076;
    public static final int notification_main_column = 2131362077;
    public static final int notification_main_column_container = 2131362078;
    /**
     * npHour and npMinute are adjacent, 2131362079 and 2131362080. They are separate from tvHour
     * (2131362246), tvMinute (2131362252), tvTenOfHour and tvTenOfMinute, so each view needs its
     * own constant.
     */
    public static final int npHour = 2131362079;
    public static final int npMinute = 2131362080;
    public static final int off = 2131362081;
    public static final int on = 2131362082;
    public static final int outline = 2131362083;
    public static final int packed = 2131362084;
    public static final int parallax = 2131362085;
    public static final int parent = 2131362086;
    public static final int parentPanel = 2131362087;
    public static final int parent_matrix = 2131362088;
    public static final int pbHrButtonLoading = 2131362089;
    public static final int pbLoading = 2131362090;
    public static final int pbLoadingDeleteAccount = 2131362091;
    public static final int pbUpdate = 2131362092;
    public static final int pdLoading = 2131362093;
    public static final int percent = 2131362094;
    public static final int pgGoodMorning = 2131362095;
    public static final int pgGoodNight = 2131362096;
    public static final int pgScenarioMorning = 2131362097;
    public static final int pgScenarioNight = 2131362098;
    public static final int pin = 2131362099;
    public static final int progress_circular = 2131362100;
    public static final int progress_horizontal = 2131362101;
    public static final int radio = 2131362102;
    public static final int right = 2131362103;
    public static final int right_icon = 2131362104;
    public static final int right_side = 2131362105;
    public static final int rlBottom = 2131362106;
    public static final int rlContainer = 2131362107;
    public static final int rvDevices = 2131362108;
    public static final int rvGoodMorning = 2131362109;
    public static final int rvGoodNight = 2131362110;
    public static final int rvNotifications = 2131362111;
    public static final int rvReasons = 2131362112;
    public static final int rvScenarioMorning = 2131362113;
    public static final int rvScenarioNight = 2131362114;
    public static final int rvSelectInfrared = 2131362115;
    public static final int rvSelectMaker = 2131362116;
    public static final int rvSelectRoom = 2131362117;
    public static final int save_image_matrix = 2131362118;
    public static final int save_non_transition_alpha = 2131362119;
    public static final int save_scale_type = 2131362120;
    public static final int screen = 2131362121;
    public static final int scroll = 2131362122;
    public static final int scrollIndicatorDown = 2131362123;
    public static final int scrollIndicatorUp = 2131362124;
    public static final int scrollView = 2131362125;
    public static final int scrollable = 2131362126;
    public static final int search_badge = 2131362127;
    public static final int search_bar = 2131362128;
    public static final int search_button = 2131362129;
    public static final int search_close_btn = 2131362130;
    public static final int search_edit_frame = 2131362131;
    public static final int search_go_btn = 2131362132;
    public static final int search_mag_icon = 2131362133;
    public static final int search_plate = 2131362134;
    public static final int search_src_text = 2131362135;
    public static final int search_voice_btn = 2131362136;
    public static final int section_label = 2131362137;
    public static final int select_dialog_listview = 2131362138;
    public static final int selected = 2131362139;
    public static final int shortcut = 2131362140;
    public static final int showCustom = 2131362141;
    public static final int showHome = 2131362142;
    public static final int showTitle = 2131362143;
    public static final int smallLabel = 2131362144;
    public static final int snackbar_action = 2131362145;
    public static final int snackbar_text = 2131362146;
    public static final int snap = 2131362147;
    public static final int snapMargins = 2131362148;
    public static final int spacer = 2131362149;
    public static final int special_effects_controller_view_tag = 2131362150;
    public static final int split_action_bar = 2131362151;
    public static final int spread = 2131362152;
    public static final int spread_inside = 2131362153;
    public static final int src_atop = 2131362154;
    public static final int src_in = 2131362155;
    public static final int src_over = 2131362156;
    public static final int standard = 2131362157;
    public static final int start = 2131362158;
    public static final int status_bar_latest_event_content = 2131362159;
    public static final int stretch = 2131362160;
    public static final int submenuarrow = 2131362161;
    public static final int submit_area = 2131362162;
    public static final int svChart2 = 2131362163;
    public static final int swActive = 2131362164;
    /**
     * The first of five consecutive ids, tabItem through tabItem5, from 2131362165 to 2131362169.
     * There is no tabItem1, so the unsuffixed name takes the position a first entry would hold.
     */
    public static final int tabItem = 2131362165;
    public static final int tabItem2 = 2131362166;
    public static final int tabItem3 = 2131362167;
    public static final int tabItem4 = 2131362168;
    public static final int tabItem5 = 2131362169;
    public static final int tabMode = 2131362170;
    public static final int tabs = 2131362171;
    public static final int tag_accessibility_actions = 2131362172;
    public static final int tag_accessibility_clickable_spans = 2131362173;
    public static final int tag_accessibility_heading = 2131362174;
    public static final int tag_accessibility_pane_title = 2131362175;
    public static final int tag_on_apply_window_listener = 2131362176;
    public static final int tag_on_receive_content_listener = 2131362177;
    public static final int tag_on_receive_content_mime_types = 2131362178;
    public static final int tag_screen_reader_focusable = 2131362179;
    public static final int tag_state_description = 2131362180;
    public static final int tag_transition_group = 2131362181;
    public static final int tag_unhandled_key_event_manager = 2131362182;
    public static final int tag_unhandled_key_listeners = 2131362183;
    public static final int tag_window_insets_animation_callback = 2131362184;
    /**
     * text and text2 are adjacent, 2131362185 and 2131362186. Note that textView and textView2 are
     * a separate pair further on, at 2131362191 and 2131362192.
     */
    public static final int text = 2131362185;
    public static final int text2 = 2131362186;
    public static final int textInputEditText = 2131362187;
    public static final int textSpacerNoButtons = 2131362188;
    public static final int textSpacerNoTitle = 2131362189;
    public static final int textStart = 2131362190;
    public static final int textView = 2131362191;
    public static final int textView2 = 2131362192;
    public static final int text_input_password_toggle = 2131362193;
    public static final int textinput_counter = 2131362194;
    public static final int textinput_error = 2131362195;
    public static final int textinput_helper_text = 2131362196;
    public static final int time = 2131362197;
    public static final int title = 2131362198;
    public static final int titleDividerNoCustom = 2131362199;
    public static final int title_template = 2131362200;
    public static final int toolbar = 2131362201;
    public static final int top = 2131362202;
    public static final int topPanel = 2131362203;
    public static final int touch_outside = 2131362204;
    public static final int transition_current_scene = 2131362205;
    public static final int transition_layout_save = 2131362206;
    public static final int transition_position = 2131362207;
    public static final int transition_scene_layoutid_cache = 2131362208;
    public static final int transition_transform = 2131362209;
    /**
     * The tvArticle names are ordered by spelling, not by the number in the word. Eight comes
     * first at 2131362210 and Two last at 2131362221. Code that walks these one to twelve must map
     * each number to its constant explicitly. Stepping by one from tvArticleOne (2131362215)
     * reaches tvArticleSeven (2131362216), not tvArticleTwo.
     */
    public static final int tvArticleEight = 2131362210;
    public static final int tvArticleEleven = 2131362211;
    public static final int tvArticleFive = 2131362212;
    public static final int tvArticleFour = 2131362213;
    public static final int tvArticleNine = 2131362214;
    public static final int tvArticleOne = 2131362215;
    public static final int tvArticleSeven = 2131362216;
    public static final int tvArticleSix = 2131362217;
    public static final int tvArticleTen = 2131362218;
    public static final int tvArticleThree = 2131362219;
    public static final int tvArticleTwelve = 2131362220;
    public static final int tvArticleTwo = 2131362221;
    public static final int tvAtHome = 2131362222;
    public static final int tvBS = 2131362223;
    public static final int tvBack = 2131362224;
    public static final int tvBarChart = 2131362225;
    public static final int tvBody = 2131362226;
    public static final int tvCS = 2131362227;
    public static final int tvChoiceConnect = 2131362228;
    public static final int tvClose = 2131362229;
    public static final int tvConnectError = 2131362230;
    public static final int tvConnecting = 2131362231;
    public static final int tvContent = 2131362232;
    public static final int tvContentSSID = 2131362233;
    public static final int tvContentWPS = 2131362234;
    public static final int tvControl = 2131362235;
    public static final int tvCurrent = 2131362236;
    public static final int tvCurrentTemperature = 2131362237;
    public static final int tvDate = 2131362238;
    public static final int tvDesc = 2131362239;
    public static final int tvDescription = 2131362240;
    public static final int tvDevice = 2131362241;
    public static final int tvDeviceGgHome = 2131362242;
    public static final int tvDigital = 2131362243;
    public static final int tvEmailTitle = 2131362244;
    public static final int tvError = 2131362245;
    public static final int tvHour = 2131362246;
    public static final int tvLimitChart = 2131362247;
    public static final int tvLineChart = 2131362248;
    public static final int tvMacAddress = 2131362249;
    public static final int tvMaker = 2131362250;
    public static final int tvMessage = 2131362251;
    public static final int tvMinute = 2131362252;
    public static final int tvMode = 2131362253;
    public static final int tvMonth = 2131362254;
    public static final int tvName = 2131362255;
    public static final int tvNo = 2131362256;
    public static final int tvNotifiedAt = 2131362257;
    /**
     * Same ordering as the tvArticle group: tvNumberEight is 2131362258 and tvNumberTwo is
     * 2131362269. The value after tvNumberOne (2131362263) is tvNumberSeven, so these cannot be
     * reached by adding an offset to tvNumberOne.
     */
    public static final int tvNumberEight = 2131362258;
    public static final int tvNumberEleven = 2131362259;
    public static final int tvNumberFive = 2131362260;
    public static final int tvNumberFour = 2131362261;
    public static final int tvNumberNine = 2131362262;
    public static final int tvNumberOne = 2131362263;
    public static final int tvNumberSeven = 2131362264;
    public static final int tvNumberSix = 2131362265;
    public static final int tvNumberTen = 2131362266;
    public static final int tvNumberThree = 2131362267;
    public static final int tvNumberTwelve = 2131362268;
    public static final int tvNumberTwo = 2131362269;
    public static final int tvOff = 2131362270;
    public static final int tvOn = 2131362271;
    public static final int tvParam = 2131362272;
    public static final int tvPercent = 2131362273;
    public static final int tvPresetTemperature = 2131362274;
    public static final int tvResetPassword = 2131362275;
    public static final int tvRoomName = 2131362276;
    public static final int tvRouterPassword = 2131362277;
    public static final int tvRouterSSID = 2131362278;
    public static final int tvSSID = 2131362279;
    public static final int tvSelectSSIDTitle = 2131362280;
    public static final int tvSubContent = 2131362281;
    public static final int tvSubTitle = 2131362282;
    public static final int tvTenOfHour = 2131362283;
    public static final int tvTenOfMinute = 2131362284;
    public static final int tvTestSignalError = 2131362285;
    public static final int tvTestSignalSuccess = 2131362286;
    public static final int tvTime = 2131362287;
    public static final int tvTimeChart = 2131362288;
    public static final int tvTitle = 2131362289;
    public static final int tvTitleDialogPicker = 2131362290;
    public static final int tvTitlePresetTemperature = 2131362291;
    public static final int tvTitleUpDown = 2131362292;
    public static final int tvTitleVolume = 2131362293;
    public static final int tvTurnOn = 2131362294;
    public static final int tvWeek = 2131362295;
    public static final int tvYear = 2131362296;
    public static final int tvYes = 2131362297;
    /**
     * Distinct from tvContent (2131362232). The underscore and camel-case forms are separate ids,
     * and the same holds for tv_title (2131362302) against tvTitle (2131362289).
     */
    public static final int tv_content = 2131362298;
    public static final int tv_exit = 2131362299;
    public static final int tv_open = 2131362300;
    public static final int tv_select_device = 2131362301;
    /**
     * Not the same id as tvTitle (2131362289). A lookup with the wrong spelling finds a different
     * view, or none.
     */
    public static final int tv_title = 2131362302;
    public static final int unchecked = 2131362303;
    public static final int uniform = 2131362304;
    public static final int unlabeled = 2131362305;
    public static final int up = 2131362306;
    public static final int useLogo = 2131362307;
    public static final int vAC = 2131362308;
    public static final int vBottomSeparator = 2131362309;
    public static final int vDevice = 2131362310;
    public static final int vItemBottom = 2131362311;
    public static final int vItemBottomInfrared = 2131362312;
    public static final int vItemTop = 2131362313;
    public static final int vLight = 2131362314;
    public static final int vMiddleSeparator = 2131362315;
    public static final int vSeparator = 2131362316;
    public static final int vToolbarSeparator = 2131362317;
    public static final int vertical = 2131362318;
    public static final int view = 2131362319;
    public static final int view_offset_helper = 2131362320;
    public static final int view_temp = 2131362321;
    public static final int view_tree_lifecycle_owner = 2131362322;
    public static final int view_tree_saved_state_registry_owner = 2131362323;
    public static final int view_tree_view_model_store_owner = 2131362324;
    public static final int view_vertical = 2131362325;
    public static final int visible = 2131362326;
    public static final int visible_removing_fragment_view_tag = 2131362327;
    public static final int vpContainer = 2131362328;
    public static final int webView = 2131362329;
    public static final int wide = 2131362330;
    public static final int withText = 2131362331;
    public static final int wrap = 2131362332;
    /**
     * This is the highest value in the table, 2131362333, well inside the int range. The values
     * are dense and follow name order, so a stored number is meaningful only together with this
     * exact table. If an id must be kept outside the running app, keep the field name instead of
     * the number.
     */
    public static final int wrap_content = 2131362333;
}
