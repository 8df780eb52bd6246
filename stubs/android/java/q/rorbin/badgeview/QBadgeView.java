// Stand-in for BadgeView's QBadgeView (q.rorbin.badgeview): a number in a filled circle on a target
// view; dragging it far enough away removes it.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private String text = "";
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.RED;
    private int gravity = Gravity.END | Gravity.TOP;
    private int offsetX, offsetY;
    private float dragX, dragY;
    private boolean dragging;
    private View target;
    private OnDragStateChangedListener listener;

    public QBadgeView(Context context) {
        super(context);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Wraps the target in a container taking its place, with this badge on top. */
    public Badge bindTarget(View targetView) {
        target = targetView;
        ViewGroup parent = (ViewGroup) targetView.getParent();
        if (parent instanceof Container) {
            if (parent.getChildCount() > 1) parent.removeViewAt(1);
        } else {
            int index = parent.indexOfChild(targetView);
            ViewGroup.LayoutParams lp = targetView.getLayoutParams();
            parent.removeView(targetView);
            Container container = new Container(getContext());
            parent.addView(container, index, lp);
            container.addView(targetView, new FrameLayout.LayoutParams(-1, -1));
            parent = container;
        }
        parent.addView(this, new FrameLayout.LayoutParams(-1, -1));
        return this;
    }

    /**
     * Every number is drawn as its digits, 0 included; the library instead shows no badge at all
     * for 0.
     */
    public Badge setBadgeNumber(int number) {
        text = String.valueOf(number);
        invalidate();
        return this;
    }

    public Badge setBadgeTextColor(int color) {
        textColor = color;
        invalidate();
        return this;
    }

    public Badge setBadgeBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
        return this;
    }

    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? getResources().getDisplayMetrics().density : 1;
        this.offsetX = (int) (offsetX * scale);
        this.offsetY = (int) (offsetY * scale);
        invalidate();
        return this;
    }

    public Badge setOnDragStateChangedListener(OnDragStateChangedListener l) {
        listener = l;
        return this;
    }

    /** Takes the badge off its target, if it is still on it. */
    public void hide(boolean animate) {
        // The animate argument is ignored and the badge is taken off at once, while the library
        // can play a hide animation when it is true.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    private int diameter() {
        float pad = 4 * getResources().getDisplayMetrics().density;
        return (int) (Math.max(paint.measureText(text), paint.getTextSize()) + 2 * pad);
    }

    private int place() {
        int d = diameter();
        Gravity.apply(gravity, d, d, new Rect(0, 0, getWidth(), getHeight()), offsetX, offsetY, bounds,
                getLayoutDirection());
        return d;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int d = place();
        float cx = bounds.exactCenterX() + (dragging ? dragX : 0);
        float cy = bounds.exactCenterY() + (dragging ? dragY : 0);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, d / 2f, paint);
        paint.setColor(textColor);
        canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                place();
                dragging = bounds.contains((int) event.getX(), (int) event.getY());
                if (dragging) {
                    dragX = dragY = 0;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            case MotionEvent.ACTION_MOVE:
                dragX = event.getX() - bounds.exactCenterX();
                dragY = event.getY() - bounds.exactCenterY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float dx = event.getX() - bounds.exactCenterX(), dy = event.getY() - bounds.exactCenterY();
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.hypot(dx, dy) > diameter() * 2) {
                    hide(false);
                    // Only the succeed state is ever reported here, on a release far enough away;
                    // the library also reports the start, dragging and cancel states of a drag.
                    if (listener != null)
                        listener.onDragStateChanged(OnDragStateChangedListener.STATE_SUCCEED, this, target);
                }
                invalidate();
                return true;
        }
        return false;
    }

    /** Holds the target and its badge. */
    static class Container extends FrameLayout {
        Container(Context context) {
            super(context);
        }
    }
}
