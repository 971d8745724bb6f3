package ru.ixtavex.vpn;

/** Resource ids referenced by the Java layer. */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_stat_vpn = 0x7f040006;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0c0000;
  }
}
