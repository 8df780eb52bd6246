// Stand-in for GSYVideoPlayer's GSYVideoManager: keeps the option list and the player that started
// last. It decodes and draws no video.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

import java.util.List;

public class GSYVideoManager {
    private static GSYVideoManager sInstance;
    private List<VideoOptionModel> optionModelList;
    private GSYVideoView currentPlayer;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) sInstance = new GSYVideoManager();
        return sInstance;
    }

    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        this.optionModelList = optionModelList;
    }

    public List<VideoOptionModel> getOptionModelList() {
        return optionModelList;
    }

    /** 由最近一次 startPlayLogic 的播放器调用 */
    public void setCurrentPlayer(GSYVideoView player) {
        currentPlayer = player;
    }

    public void releaseMediaPlayer() {
        if (currentPlayer != null) currentPlayer.release();
    }

    public int getBufferedPercentage() {
        return currentPlayer == null ? 0 : currentPlayer.getBufferedPercentage();
    }
}
