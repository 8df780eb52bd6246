/*
 * Fixed client values that RequestUrl sends with every request (appVersion, osType), plus numeric
 * codes for user login status and for video types.
 */
package com.pridaria.scumv.global;

public class Constant {
  public static String appVersion = "1.0";
  public static int osType = 3;

  public static int UserStatusLogining = 0;
  public static int UserStatusNotLogin = 1;
  public static int UserStatusLogin = 2;

  public static int VideoTypeBangumi = 1;
  public static int VideoTypeTv = 2;
  public static int VideoTypeMovie = 3;
  public static int VideoTypeVariety = 4;
  public static int VideoTypeLive = 7;

}
