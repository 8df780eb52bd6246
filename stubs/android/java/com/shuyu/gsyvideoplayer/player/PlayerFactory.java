// Stand-in for GSYVideoPlayer's PlayerFactory: remembers the chosen player kind; it decodes no video.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {
    private static Class<? extends IPlayerManager> sPlayerManager = IjkPlayerManager.class;

    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
        sPlayerManager = playManager;
    }

    public static IPlayerManager getPlayManager() {
        try {
            return sPlayerManager.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
