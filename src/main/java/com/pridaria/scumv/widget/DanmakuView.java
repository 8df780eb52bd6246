/*
 * Draws scrolling comment text over a view using Canvas, moving each entry from the right edge to
 * the left at a speed tied to the view width. addDanmaku only queues entries in pendingItems. Each
 * frame callback moves the active entries and drops those that have left, then places queued
 * entries into horizontal tracks that have room. onDraw paints activeItems under the same lock, so
 * the two lists are shared between callers and the frame loop. start must be called before
 * anything moves; stop, setVisible(false) and detaching from the window clear both lists.
 */
package com.pridaria.scumv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 轻量级弹幕控件
 * <p>
 * 特点:
 * - 零外部依赖，基于 Canvas 绘制
 * - 轨道数由视图高度和轨道高度决定
 * - 支持开启/关闭（setVisible）
 * - 使用 Choreographer 驱动动画
 */
public class DanmakuView extends View {
    private static final String TAG = "DanmakuView";

    // 默认弹幕数据
    private static final float DEFAULT_TEXT_SIZE = 22f;
    private static final float DEFAULT_DURATION_SEC = 6f;   // 弹幕飞行时长
    private static final float TRACK_PADDING = 8f;          // 轨道间距
    private static final float ITEM_GAP = 48f;              // 同轨两条弹幕之间的最小间距
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    /**
     * When the queue is full, addDanmaku removes entries from the front, so the newest 100 are
     * kept.
     */
    private static final int MAX_PENDING = 100;             // 最大等待队列长度，超出时丢弃最老的

    // 轨道区域占视图高度的比例
    private static final float REGION_HEIGHT_RATIO = 1f;

    // 弹幕数据
    private final List<DanmakuItem> activeItems = new ArrayList<>();
    /**
     * Holds entries that have no track yet; updateItems moves them into activeItems once
     * findAvailableTrack finds a free track.
     */
    private final List<DanmakuItem> pendingItems = new ArrayList<>();

    // 画笔
    private TextPaint textPaint;
    private Paint outlinePaint;

    // 度量
    private float textSize = DEFAULT_TEXT_SIZE;
    private float durationSec = DEFAULT_DURATION_SEC;
    /**
     * Derived in init and used in onSizeChanged to size the track count, so it must be positive
     * before the view gets a height.
     */
    private int trackHeight;       // 每条轨道高度
    private int usableTrackCount; // 可用轨道数
    // 预分配并复用 lastInTrack 数组，避免每帧创建新对象
    private DanmakuItem[] lastInTrack = new DanmakuItem[0];

    // 状态
    private boolean isRunning = false;
    private boolean isVisible = true;
    /**
     * Frame time of the previous callback; start seeds it with System.nanoTime, which uses the
     * same time base as Choreographer frame times, so the first delta is small.
     */
    private long lastFrameTimeNanos = 0;
    // 预分配 Rect 用于测量，避免 addDanmaku 时重复分配
    private final Rect tmpRect = new Rect();

    // Choreographer 回调
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!isRunning) return;
            long deltaNanos = frameTimeNanos - lastFrameTimeNanos;
            lastFrameTimeNanos = frameTimeNanos;
            // 限制单帧最大 delta 为 100ms，避免暂停后动画瞬移
            float deltaSec = Math.min(deltaNanos / 1_000_000_000f, 0.1f);
            updateItems(deltaSec);
            invalidate();
            // 请求下一帧
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    // 内部数据类
    private static class DanmakuItem {
        String text;
        int color;
        float x, y;
        float width, height;
        float speed;
        int track;
        TextPaint paint;
        Paint outlinePaint;
    }

    public DanmakuView(Context context) {
        super(context);
        init();
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // density scales the stroke width and track padding, and scaledDensity scales the text
        // size.
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        textSize = DEFAULT_TEXT_SIZE * scaledDensity;
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(DEFAULT_TEXT_COLOR);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2.5f * density);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setTextSize(textSize);

        // With scaledDensity and density both 2, the text size is 44 px and a track is (int)(44 +
        // 16) = 60 px.
        trackHeight = (int) (textSize + TRACK_PADDING * density);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0 && trackHeight > 0) {
            float regionHeight = h * REGION_HEIGHT_RATIO;
            // A 600 px tall view gives 10 tracks of 60 px, and a 30 px view still gets one track
            // because of the max.
            usableTrackCount = Math.max(1, (int) (regionHeight / trackHeight));
            lastInTrack = new DanmakuItem[usableTrackCount];
        }
    }

    /**
     * 添加弹幕（颜色全透明时使用白色）
     */
    public void addDanmaku(String text, int color) {
        if (text == null || text.isEmpty()) return;
        if (!isVisible) return; // 关闭状态忽略新弹幕

        DanmakuItem item = new DanmakuItem();
        item.text = text;
        // A color given without an alpha byte, such as 0xFF0000, has alpha 0 and so is drawn
        // white.
        item.color = Color.alpha(color) == 0 ? Color.WHITE : color;
        // Each entry gets its own copies of the paints, so one entry's color does not change the
        // shared paints or other entries.
        item.paint = new TextPaint(textPaint);
        item.paint.setColor(item.color);
        item.outlinePaint = new Paint(outlinePaint);

        // 计算文本尺寸（复用 tmpRect 避免分配）
        item.paint.getTextBounds(text, 0, text.length(), tmpRect);
        item.width = tmpRect.width();
        item.height = tmpRect.height();

        // 初始 x（从屏幕右侧开始）
        item.x = getWidth();
        // Speed covers the view width plus the text width in durationSec; a 1080 px view and 200
        // px text give 1280 / 6 ≈ 213 px/s, and a zero width falls back to 1 px.
        item.speed = ((getWidth() > 0 ? getWidth() : 1) + item.width) / durationSec;
        item.track = -1; // 待分配

        // 加入待显示队列（上限保护，防止弹幕洪水）
        synchronized (pendingItems) {
            while (pendingItems.size() >= MAX_PENDING) {
                pendingItems.remove(0); // 丢弃最老的等待弹幕
            }
            pendingItems.add(item);
        }
    }

    public void addDanmaku(String text) {
        addDanmaku(text, Color.WHITE);
    }

    /**
     * 开启/关闭弹幕显示
     */
    public void setVisible(boolean visible) {
        // Only turning off clears the lists; the frame loop keeps running, and entries added while
        // off are dropped in addDanmaku.
        this.isVisible = visible;
        if (!visible) {
            // 关闭时清除所有弹幕
            synchronized (activeItems) {
                activeItems.clear();
            }
            synchronized (pendingItems) {
                pendingItems.clear();
            }
            invalidate();
        }
    }

    public boolean isDanmakuVisible() {
        return isVisible;
    }

    public void toggleVisible() {
        setVisible(!isVisible);
    }

    /**
     * 开始弹幕动画（使用 Choreographer 驱动）
     */
    public void start() {
        // Guards against posting the callback twice, which would move entries twice per frame.
        if (isRunning) return;
        isRunning = true;
        lastFrameTimeNanos = System.nanoTime();
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * 停止弹幕动画
     */
    public void stop() {
        // Clearing isRunning also stops a callback that is already queued, because doFrame checks
        // it first.
        isRunning = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        // 清除所有弹幕
        synchronized (activeItems) {
            activeItems.clear();
        }
        synchronized (pendingItems) {
            pendingItems.clear();
        }
        invalidate();
    }

    private void updateItems(float deltaSec) {
        int width = getWidth();
        // With no width yet, nothing moves and no queued entry is placed until layout gives the
        // view a size.
        if (width <= 0) return;

        // 更新已有弹幕位置
        List<DanmakuItem> toRemove = null;
        synchronized (activeItems) {
            for (DanmakuItem item : activeItems) {
                item.x -= item.speed * deltaSec;
                // 从左侧移出屏幕则标记移除
                if (item.x + item.width < 0) {
                    if (toRemove == null) toRemove = new ArrayList<>();
                    // Removed entries are collected first, because removing from activeItems while
                    // iterating it would throw.
                    toRemove.add(item);
                }
            }
            if (toRemove != null) {
                activeItems.removeAll(toRemove);
            }

            // 尝试把待显示弹幕放入可用轨道
            synchronized (pendingItems) {
                Iterator<DanmakuItem> it = pendingItems.iterator();
                while (it.hasNext()) {
                    DanmakuItem item = it.next();
                    // A placed entry starts at the right edge, so the next findAvailableTrack call
                    // sees that track as occupied; each track takes at most one new entry per
                    // frame.
                    int track = findAvailableTrack(width, item.speed);
                    if (track >= 0) {
                        item.track = track;
                        item.x = width;  // 从右侧进入
                        // The y value is the text baseline, near the track's vertical middle;
                        // track 2 with 60 px tracks and 30 px tall text gives 120 + 30 + 15 = 165.
                        item.y = track * trackHeight + trackHeight / 2f + item.height / 2f;
                        activeItems.add(item);
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * 查找可用轨道：新弹幕进入轨道时，需确保现有弹幕已飞过足够距离
     * 使用预分配数组复用，避免每帧 new DanmakuItem[]
     */
    private int findAvailableTrack(int viewWidth, float newSpeed) {
        // The array is cleared every call because entries moved and were removed since the last
        // call.
        if (usableTrackCount <= 0) return -1;
        // 复用数组，无需每次 new（activeItems 可能在帧间变化，需重置）
        if (lastInTrack.length < usableTrackCount) {
            lastInTrack = new DanmakuItem[usableTrackCount];
        }
        for (int i = 0; i < usableTrackCount; i++) lastInTrack[i] = null;

        // 遍历所有活跃弹幕，记录每条轨道最右侧的那条
        for (DanmakuItem item : activeItems) {
            int t = item.track;
            // Entries whose track index is out of range after the view got shorter are ignored, so
            // they do not block placement.
            if (t < 0 || t >= usableTrackCount) continue;
            if (lastInTrack[t] == null || item.x > lastInTrack[t].x) {
                lastInTrack[t] = item;
            }
        }

        for (int t = 0; t < usableTrackCount; t++) {
            DanmakuItem last = lastInTrack[t];
            if (last == null) return t;
            // A track is free once its last entry's right edge is at least ITEM_GAP inside the
            // view; in a 1080 px view an entry at x=800 with width 200 ends at 1000, under the
            // 1032 limit.
            if (last.x + last.width > viewWidth - ITEM_GAP) continue;
            // 速度兜底检查
            if (newSpeed > last.speed + 1f) continue;
            // Tracks are tried from the top, so the lowest free index is used.
            return t;
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The check is needed because onDraw can run between setVisible(false) and the list being
        // cleared.
        if (!isVisible) return;
        synchronized (activeItems) {
            for (DanmakuItem item : activeItems) {
                // 绘制描边
                canvas.drawText(item.text, item.x, item.y, item.outlinePaint);
                // 绘制文字
                canvas.drawText(item.text, item.x, item.y, item.paint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here removes the frame callback and drops all entries when the view leaves its
        // window.
        stop();
    }
}
