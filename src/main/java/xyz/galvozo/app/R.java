package xyz.galvozo.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f05001f;
    public static int ic_launcher_foreground = 0x7f050020;
    public static int splash_background = 0x7f050030;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class color {
    private color() {}
    public static int pokeNavy = 0x7f030019;
    public static int pokeRed = 0x7f03001a;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0002;
    public static int server_url = 0x7f0a0036;
    public static int admob_app_id = 0x7f0a0000;
  }

  public static final class style {
    private style() {}
    public static int Theme_Pokelike_Splash = 0x7f0b0008;
    public static int Theme_Pokelike = 0x7f0b0007;
  }
}
