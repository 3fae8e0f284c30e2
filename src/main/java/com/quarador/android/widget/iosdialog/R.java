package com.quarador.android.widget.iosdialog;

public final class R
{
  public static final class anim
  {
    public static final int iossheet_in = 2131034122;
    public static final int iossheet_out = 2131034123;
  }

  public static final class color
  {
    public static final int ios_bg = 2131361828;
    public static final int ios_blue = 2131361829;
    public static final int ios_btn_normal = 2131361830;
    public static final int ios_btn_press = 2131361831;
    public static final int ios_grey = 2131361832;
    public static final int ios_red = 2131361833;
  }

  public static final class dimen
  {
    public static final int ios_dialog_radius = 2131165282;
    public static final int ios_sheet_dialog_radius = 2131165283;
  }

  public static final class drawable
  {
    public static final int iosdialog_bg = 2130837595;
    public static final int iosdialog_left_btn_normal = 2130837596;
    public static final int iosdialog_left_btn_press = 2130837597;
    public static final int iosdialog_left_btn_selector = 2130837598;
    public static final int iosdialog_right_btn_normal = 2130837599;
    public static final int iosdialog_right_btn_press = 2130837600;
    public static final int iosdialog_right_btn_selector = 2130837601;
    public static final int iosdialog_sigle_btn_normal = 2130837602;
    public static final int iosdialog_sigle_btn_press = 2130837603;
    public static final int iosdialog_sigle_btn_selector = 2130837604;
    public static final int iossheet_bottom_btn_normal = 2130837605;
    public static final int iossheet_bottom_btn_press = 2130837606;
    public static final int iossheet_bottom_btn_selector = 2130837607;
    public static final int iossheet_middle_btn_normal = 2130837608;
    public static final int iossheet_middle_btn_press = 2130837609;
    public static final int iossheet_middle_btn_selector = 2130837610;
    public static final int iossheet_sigle_btn_normal = 2130837611;
    public static final int iossheet_sigle_btn_press = 2130837612;
    public static final int iossheet_sigle_btn_selector = 2130837613;
    public static final int iossheet_top_btn_normal = 2130837614;
    public static final int iossheet_top_btn_press = 2130837615;
    public static final int iossheet_top_btn_selector = 2130837616;
  }

  public static final class id
  {
    public static final int btn_cancel = 2131427462;
    public static final int btn_item = 2131427464;
    public static final int btns_panel = 2131427458;
    public static final int cancel_btn = 2131427459;
    public static final int confirm_btn = 2131427461;
    public static final int dialog_layout = 2131427454;
    public static final int horizontal_line = 2131427457;
    public static final int line = 2131427463;
    public static final int message = 2131427456;
    public static final int message_layout = 2131427455;
    public static final int title = 2131427341;
    public static final int vertical_line = 2131427460;
  }

  public static final class layout
  {
    public static final int ios_dialog = 2130968607;
    public static final int ios_sheet_dialog = 2130968608;
    public static final int ios_sheet_item = 2130968609;
  }

  public static final class string
  {
    public static final int ios_dialog_default_ok = 2131099669;
    public static final int iossheet_cancel = 2131099670;
  }

  public static final class style
  {
    public static final int ios_dialog_style = 2131231090;
    public static final int ios_sheet_anim = 2131231091;
    public static final int ios_sheet_style = 2131231092;
  }
}
