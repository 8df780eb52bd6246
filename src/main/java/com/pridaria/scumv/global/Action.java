/*
 * Gathers the action name strings used to signal app events: user login, a platform change or a
 * category change in each of the bangumi, tv, movie and variety sections, search and video filter
 * changes, and leaving playback. They are plain constants, so a sender and a receiver match only
 * when both use the same field.
 */
package com.pridaria.scumv.global;

public class Action {
  public static final String UserLoginAction="com.pridaria.scumv.login";
  public static final String BangumiPlatformChangeAction = "com.pridaria.scumv.bangumi.platform.change";
  public static final String BangumiCateChangeAction = "com.pridaria.scumv.bangumi.cate.change";

  public static final String TvPlatformChangeAction = "com.pridaria.scumv.tv.platform.change";
  public static final String TvCateChangeAction = "com.pridaria.scumv.tv.cate.change";

  public static final String MoviePlatformChangeAction = "com.pridaria.scumv.movie.platform.change";
  public static final String MovieCateChangeAction = "com.pridaria.scumv.movie.cate.change";

  public static final String VarietyPlatformChangeAction = "com.pridaria.scumv.variety.platform.change";
  public static final String VarietyCateChangeAction = "com.pridaria.scumv.variety.cate.change";

  public static final String SearchFilterChangeAction = "com.pridaria.scumv.search.filter.change";
  public static final String VideoFilterChangeAction = "com.pridaria.scumv.video.filter.change";

  public static final String ExitPlayAction = "com.pridaria.scumtv.exit.play";

}
