// Stand-in for GSYVideoPlayer's SystemPlayerManager: names the player kind only; it decodes no video.
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager implements IPlayerManager {
}
