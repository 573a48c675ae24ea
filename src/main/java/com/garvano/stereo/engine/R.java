package com.garvano.stereo.engine;

public final class R {
  private R() {
  }

  public static final class dimen {
    private dimen() {
    }

    public static int button_size = 2131099731;

    public static int horizontal_margin = 2131099806;

    public static int list_font_size = 2131099810;

    public static int list_height_min = 2131099811;

    public static int vertical_margin = 2131100684;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_stereo = 2131165332;

    public static int ic_stat_stereo = 2131165344;
  }

  public static final class id {
    private id() {
    }

    public static int LinearLayout1 = 2131230725;

    public static int name_text = 2131231064;

    public static int spinner1 = 2131231203;

    public static int textView1 = 2131231250;
  }

  public static final class layout {
    private layout() {
    }

    public static int dialog_camera = 2131427375;

    public static int listitem_device = 2131427379;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131755037;

    public static int camera = 2131755051;

    public static int no_device = 2131755218;

    public static int refresh = 2131755227;

    public static int select = 2131755234;
  }

  public static final class xml {
    private xml() {
    }

    public static int device_filter = 2131951616;
  }
}
