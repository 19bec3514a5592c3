package ru.oblebex.messenger;

/** Compile-time resource identifiers. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_messenger = 0x7f040000;
    public static int ic_sailmo_notification = 0x7f040001;
    private drawable() {}
  }

  public static final class raw {
    public static int call_ring = 0x7f080000;
    public static int message_alert = 0x7f080001;
    private raw() {}
  }

  public static final class style {
    public static int Theme_Messenger = 0x7f0a0005;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;
    public static int shared_media_paths = 0x7f0c0001;
    private xml() {}
  }
}
