/*
 * Test helpers that pump the main looper. waitUntil runs whatever is queued and polls a condition
 * while replies arrive on other threads. advance moves the looper's clock so that delayed tasks
 * fire. text flattens the visible TextViews of a view tree into lines that assertions can search.
 */
package com.pridaria.scumv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the main looper while the app waits on the stand-in servers. */
public final class Ui {
    private Ui() {}

    /** Runs the main looper until the condition holds, for up to 20 s of real time. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time because idle() runs only tasks that are already due and
        // never moves the looper's clock forward.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // A short real pause lets network threads deliver replies, which the next idle()
                // then handles on the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the app's clock on, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden or gone view ends the walk at that point, so text inside a collapsed group
        // never appears in the result.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
