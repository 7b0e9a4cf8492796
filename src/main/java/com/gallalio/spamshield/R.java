package com.gallalio.spamshield;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
    public static int pair_title = 0x7f0d002a;
    public static int pair_hint = 0x7f0d0029;
    public static int pair_button = 0x7f0d0026;
    public static int pair_help = 0x7f0d0028;
    public static int status_protected = 0x7f0d0032;
    public static int pair_expectation = 0x7f0d0027;
    public static int perm_screening = 0x7f0d002e;
    public static int perm_notifications = 0x7f0d002d;
    public static int perm_contacts = 0x7f0d002c;
    public static int perm_battery = 0x7f0d002b;
    public static int granted = 0x7f0d0025;
    public static int grant = 0x7f0d0024;
    public static int toggle_calls = 0x7f0d0034;
    public static int toggle_texts = 0x7f0d0035;
    public static int sync_now = 0x7f0d0033;
    public static int unpair = 0x7f0d0036;
    public static int recent_title = 0x7f0d002f;
  }

  public static final class id {
    private id() {}
    public static int statusText = 0x7f080097;
    public static int pairView = 0x7f080074;
    public static int mainView = 0x7f080066;
    public static int codeInput = 0x7f080047;
    public static int pairError = 0x7f080073;
    public static int pairBtn = 0x7f080072;
    public static int callsToggle = 0x7f080042;
    public static int textsToggle = 0x7f0800ad;
    public static int syncBtn = 0x7f08009a;
    public static int unpairBtn = 0x7f0800b6;
    public static int recentList = 0x7f08007a;
    public static int permList = 0x7f080076;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_fg = 0x7f07005e;
    public static int ic_launcher_bg = 0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class style {
    private style() {}
    public static int Theme_SpamShield = 0x7f0e010a;
  }
}
