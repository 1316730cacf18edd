package com.velrino.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 2130968597;
    public static int ic_stat_nexa = 2130968598;
    public static int nexa_app_icon = 2130968599;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;

    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131558400;
    public static int network_security_config = 2131558401;

    private xml() {}
  }

  public static final class style {
    public static int AppTheme = 2131427328;

    private style() {}
  }

  public static final class color {
    public static int brand = 2130837506;
    public static int brand_dark = 2130837507;
    public static int white = 2130837521;

    private color() {}
  }

  public static final class string {
    public static int app_name = 2131361792;
    public static int loading = 2131361817;
    public static int gcm_defaultSenderId = 2131361812;
    public static int google_api_key = 2131361813;
    public static int google_app_id = 2131361814;
    public static int google_crash_reporting_api_key = 2131361815;
    public static int google_storage_bucket = 2131361816;
    public static int project_id = 2131361818;

    private string() {}
  }
}
