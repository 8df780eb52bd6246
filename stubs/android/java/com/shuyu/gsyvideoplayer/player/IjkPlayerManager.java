// Stand-in for GSYVideoPlayer's IjkPlayerManager: names the player kind only; it decodes no video.
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager implements IPlayerManager {
}
