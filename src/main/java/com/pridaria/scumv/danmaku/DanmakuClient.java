package com.pridaria.scumv.danmaku;

/**
 * 直播弹幕客户端统一接口
 */
public interface DanmakuClient {
    /** 启动客户端，异步建立连接 */
    void start();

    /** 停止客户端，断开连接并释放资源 */
    void stop();
}
