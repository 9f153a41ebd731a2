package org.jalvovio.academy;

/** Resource IDs used by the app. */
public final class R {
  public static final class drawable {
    public static final int academy_logo = 0x7f020000;
  }

  public static final class string {
    public static final int app_name = 0x7f030000;
  }

  public static final class style {
    public static final int AcademyTheme = 0x7f040000;
  }
}
