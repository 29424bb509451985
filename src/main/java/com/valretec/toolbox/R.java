package com.valretec.toolbox;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int chip_text_normal = 2131034159;

    public static int chip_text_selected = 2131034160;

    public static int overlay_bg = 2131034862;

    public static int overlay_header = 2131034863;

    public static int primary = 2131034864;

    public static int primary_dark = 2131034865;

    public static int text_primary = 2131034886;

    public static int text_secondary = 2131034887;
  }

  public static final class drawable {
    private drawable() {}

    public static int chip_script_normal = 2131165313;

    public static int chip_script_selected = 2131165314;

    public static int group_tab_normal = 2131165320;

    public static int group_tab_selected = 2131165321;

    public static int ic_launcher = 2131165332;

    public static int ic_stat_notify = 2131165341;

    public static int ime_row_bg = 2131165342;

    public static int ime_row_copied = 2131165343;

    public static int ime_row_divider = 2131165344;

    public static int ime_row_normal = 2131165345;

    public static int ime_row_pressed = 2131165346;

    public static int overlay_bg = 2131165419;

    public static int overlay_bubble_mini = 2131165420;

    public static int overlay_capsule_bg = 2131165421;

    public static int overlay_capsule_header = 2131165422;

    public static int overlay_header_bg = 2131165423;

    public static int overlay_mini_capsule = 2131165424;
  }

  public static final class id {
    private id() {}

    public static int btnClose = 2131230818;

    public static int btnMinimize = 2131230819;

    public static int btnOverlayPermission = 2131230820;

    public static int btnStartOverlay = 2131230821;

    public static int btnStopOverlay = 2131230822;

    public static int btnSync = 2131230823;

    public static int cardMain = 2131230828;

    public static int dragHandle = 2131230888;

    public static int groupContainer = 2131230932;

    public static int groupScroll = 2131230933;

    public static int overlayContainer = 2131231067;

    public static int panelExpanded = 2131231070;

    public static int panelMini = 2131231071;

    public static int scriptListContainer = 2131231104;

    public static int scriptScroll = 2131231105;

    public static int seekAlpha = 2131231121;

    public static int seekTextSize = 2131231122;

    public static int seekWidth = 2131231123;

    public static int switchAutoMinimize = 2131231165;

    public static int tvAlphaValue = 2131231212;

    public static int tvGroupInfo = 2131231213;

    public static int tvImeHint = 2131231214;

    public static int tvScriptInfo = 2131231215;

    public static int tvStatus = 2131231216;

    public static int tvSubtitle = 2131231217;

    public static int tvTextSizeValue = 2131231218;

    public static int tvTitle = 2131231219;

    public static int tvWidthValue = 2131231220;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int overlay_float = 2131427432;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;

    public static int copy_success = 2131623983;

    public static int group_switched = 2131623989;

    public static int group_switching = 2131623990;

    public static int no_scripts = 2131624094;

    public static int overlay_alpha_label = 2131624095;

    public static int overlay_auto_minimize = 2131624096;

    public static int overlay_cancel = 2131624097;

    public static int overlay_channel_desc = 2131624098;

    public static int overlay_channel_name = 2131624099;

    public static int overlay_close = 2131624100;

    public static int overlay_close_confirm = 2131624101;

    public static int overlay_ime_hint = 2131624102;

    public static int overlay_notification_text = 2131624103;

    public static int overlay_notification_title = 2131624104;

    public static int overlay_text_label = 2131624105;

    public static int overlay_width_label = 2131624106;

    public static int script_reset_toast = 2131624112;

    public static int sync_failed = 2131624120;

    public static int sync_success = 2131624121;
  }

  public static final class style {
    private style() {}

    public static int Theme_WenxinToolbox = 2131690097;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131820544;
  }
}
