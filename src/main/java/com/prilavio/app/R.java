package com.prilavio.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int black           = 2131034145;
    public static int wb_bg           = 2131034881;
    public static int wb_orange       = 2131034882;
    public static int wb_orange_dark  = 2131034883;
    public static int white           = 2131034884;
  }

  public static final class drawable {
    private drawable() {}
    public static int bg_logo_mark         = 2131165305;
    public static int ic_app_icon          = 2131165319;
    public static int ic_launcher_foreground = 2131165324;
  }

  public static final class id {
    private id() {}
    public static int progress = 2131231036;
    public static int swipe    = 2131231105;
    public static int webview  = 2131231164;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main   = 2131427356;
    public static int activity_splash = 2131427357;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher       = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}
    public static int app_name        = 2131689500;
    public static int site_url        = 2131689631;
    public static int splash_sub      = 2131689632;
    public static int splash_title    = 2131689633;
  }

  public static final class style {
    private style() {}
    public static int Theme_Prilavio          = 2131755633;
    public static int Theme_Prilavio_Splash   = 2131755634;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 2131886080;
  }
}
