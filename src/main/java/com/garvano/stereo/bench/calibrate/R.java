package com.garvano.stereo.bench.calibrate;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int colorPrimary = 2131034161;

    public static int iconBackground = 2131034210;

    public static int splashscreen_background = 2131035052;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131165331;

    public static int rn_edit_text_material = 2131165422;

    public static int splashscreen_logo = 2131165427;
  }

  public static final class integer {
    private integer() {
    }

    public static int react_native_dev_server_port = 2131296325;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_monochrome = 2131558402;

    public static int ic_launcher_round = 2131558403;
  }

  public static final class raw {
    private raw() {
    }

    public static int keep = 2131689472;

    public static int node_modules_expogooglefonts_lato_100thin_italic_lato_100thin_italic = 2131689473;

    public static int node_modules_expogooglefonts_lato_100thin_lato_100thin = 2131689474;

    public static int node_modules_expogooglefonts_lato_300light_italic_lato_300light_italic = 2131689475;

    public static int node_modules_expogooglefonts_lato_300light_lato_300light = 2131689476;

    public static int node_modules_expogooglefonts_lato_400regular_italic_lato_400regular_italic = 2131689477;

    public static int node_modules_expogooglefonts_lato_400regular_lato_400regular = 2131689478;

    public static int node_modules_expogooglefonts_lato_700bold_italic_lato_700bold_italic = 2131689479;

    public static int node_modules_expogooglefonts_lato_700bold_lato_700bold = 2131689480;

    public static int node_modules_expogooglefonts_lato_900black_italic_lato_900black_italic = 2131689481;

    public static int node_modules_expogooglefonts_lato_900black_lato_900black = 2131689482;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131755037;

    public static int expo_runtime_version = 2131755096;

    public static int expo_system_ui_user_interface_style = 2131755097;

    public static int react_native_dev_server_ip = 2131755226;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131820557;

    public static int Theme_App_SplashScreen = 2131821146;
  }
}
