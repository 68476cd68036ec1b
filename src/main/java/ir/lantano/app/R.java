package ir.lantano.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;

    public static int splashscreen_background = 0x7f0603bc;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800b0;

    public static int public_flovalogo = 0x7f080108;

    public static int rn_edit_text_material = 0x7f08010b;

    public static int splashscreen_logo = 0x7f08010c;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int __node_modules_expogooglefonts_estedad_400regular_estedad_400regular = 0x7f100000;

    public static int __node_modules_expogooglefonts_estedad_500medium_estedad_500medium = 0x7f100001;

    public static int __node_modules_expogooglefonts_estedad_600semibold_estedad_600semibold = 0x7f100002;

    public static int __node_modules_expogooglefonts_estedad_700bold_estedad_700bold = 0x7f100003;

    public static int __node_modules_expogooglefonts_estedad_800extrabold_estedad_800extrabold = 0x7f100004;

    public static int keep = 0x7f100005;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;

    public static int react_native_dev_server_ip = 0x7f1100fc;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;

    public static int Theme_App_SplashScreen = 0x7f12027e;
  }
}
