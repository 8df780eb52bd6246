// Stand-in for GSYVideoPlayer's Exo2PlayerManager: names the player kind only; it decodes no video.
package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

public class Exo2PlayerManager implements IPlayerManager {
}
