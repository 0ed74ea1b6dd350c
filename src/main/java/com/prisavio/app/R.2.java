package com.prisavio.app;

/** Resources used in code */
public final class R {
  private R() {}

  /**
   * Color resources utilized in code
   */
  public static final class color {
    public static int ic_launcher_background = 0x7f06003f;

    private color() {}
  }

  /**
   * Drawable resources utilized in code
   */
  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800b1;
    public static int ic_launcher_foreground = 0x7f0800b2;
    public static int splash = 0x7f0800c1;

    private drawable() {}
  }

  /**
   * Identifier resources utilized in code
   */
  public static final class id {
    public static int native_player_container = 0x7f0a00ac;
    public static int native_player_view = 0x7f0a00ad;

    private id() {}
  }

  /**
   * Layout resources utilized in code
   */
  public static final class layout {
    public static int activity_main = 0x7f0d001c;
    public static int native_player_overlay = 0x7f0d002b;

    private layout() {}
  }

  /**
   * Mipmap resources utilized in code
   */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  /**
   * String resources utilized in code
   */
  public static final class string {
    public static int app_name = 0x7f10001c;
    public static int custom_url_scheme = 0x7f100024;
    public static int package_name = 0x7f10005a;
    public static int title_activity_main = 0x7f10005d;

    private string() {}
  }

  /**
   * Style resources utilized in code
   */
  public static final class style {
    public static int AppTheme = 0x7f110005;
    public static int AppTheme_NoActionBar = 0x7f110006;
    public static int AppTheme_NoActionBarLaunch = 0x7f110007;

    private style() {}
  }

  /**
   * Xml resources utilized in code
   */
  public static final class xml {
    public static int config = 0x7f130000;
    public static int file_paths = 0x7f130001;

    private xml() {}
  }
}
