// Stand-in for GSYVideoPlayer's AliPlayerManager: names the player kind only; it decodes no video.
package com.shuyu.aliplay;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

public class AliPlayerManager implements IPlayerManager {
}
