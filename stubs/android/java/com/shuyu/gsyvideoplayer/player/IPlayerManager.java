// Stand-in for GSYVideoPlayer's IPlayerManager: marks a player kind; it decodes no video.
package com.shuyu.gsyvideoplayer.player;

/**
 * Declares none of the library interface's player methods.
 */
public interface IPlayerManager {
}
