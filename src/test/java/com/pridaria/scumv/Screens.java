/*
 * Opens activities the way the app does and clicks views by their shown text. splash runs
 * SplashActivity until it starts its next screen, and main feeds that intent to MainActivity.
 * layout measures the window at the display size. click is tap followed by running the main looper
 * and laying out again. tap alone leaves queued work unrun. started takes the next started intent
 * and checks its class.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pridaria.scumv.activity.MainActivity;
import com.pridaria.scumv.activity.SplashActivity;
import com.pridaria.scumv.global.Config;

import org.robolectric.Robolectric;

/** Opens the app's screens the way the app itself does. */
public final class Screens {
    private Screens() {}

    /** Starts SplashActivity, waits for its config load and returns the intent it starts 2 s later. */
    public static Intent splash() {
        // Cleared first, so the wait ends only on the config this splash loads, not on one left
        // over from an earlier test.
        Config.livePlatformList = null;
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Ui.waitUntil("the config", () -> Config.livePlatformList != null);
        // Advancing 2000 ms covers the 2 s delay before the splash starts its next screen.
        Ui.advance(2000);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The app from its start to MainActivity, laid out. */
    public static MainActivity main() {
        // Passing the splash's intent gives MainActivity the same extras it gets in the app.
        return layout(Robolectric.buildActivity(MainActivity.class, splash()).setup().get());
    }

    /** Measures and lays out the activity's window on its screen, as a frame would. */
    public static <T extends Activity> T layout(T a) {
        View screen = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs at the display size make the decor view fill the screen. Views get
        // non-zero sizes and list children only once this runs.
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
        return a;
    }

    /** Clicks the shown text: the nearest clickable view or list item holding it. */
    public static void click(Activity a, String text) {
        click(a, a.getWindow().getDecorView(), text);
    }

    /** Clicks the text shown under root, on the laid-out screen of a. */
    public static void click(Activity a, View root, String text) {
        tap(a, root, text);
        // Idling runs everything the click posted on the main looper. Laying out again then sizes
        // any views that work added.
        shadowOf(Looper.getMainLooper()).idle();
        layout(a);
    }

    /** Clicks as click does, but runs nothing that the click queues, nor any answer that comes meanwhile. */
    public static void tap(Activity a, View root, String text) {
        // Laying out first lets lists create their children before the text is searched for.
        layout(a);
        View v = find(root, text);
        if (v == null) fail("no \"" + text + "\" in\n" + Ui.text(root));
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.isClickable()) v.performClick();
        else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // The list gives the item's position for this child view, which then yields the item
            // id passed to performItemClick.
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        }
    }

    private static View find(View v, String text) {
        // GONE and INVISIBLE subtrees are skipped, so only shown text matches. The search is
        // depth-first and returns the first match in child order.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The activity the given one started last, which must be of class c. */
    public static Intent started(Activity from, Class<?> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // A null intent fails this assertion by naming the expected class, instead of throwing a
        // NullPointerException.
        assertEquals(c.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }
}
