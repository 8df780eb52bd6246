// Stand-in for GSYVideoPlayer's GSYVideoType: remembers the render type; nothing is rendered.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    public static final int SUFRACE = 1;
    private static int sRenderType;

    public static void setRenderType(int renderType) {
        sRenderType = renderType;
    }

    public static int getRenderType() {
        return sRenderType;
    }
}
