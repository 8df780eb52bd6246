/*
 * Blurs a bitmap for Picasso. It shrinks the bitmap to a quarter in each dimension, averages each
 * pixel with 8 neighbours on each side along rows and then along columns, and returns the small
 * result while recycling the source. key changes whenever SCALE or RADIUS changes, so cached
 * results stay apart.
 */
package com.pridaria.scumv.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs an image: a box blur in both directions over a copy scaled
 * down by SCALE. The result is a new, smaller bitmap; the view stretches it back.
 */
public class BlurTransformation implements Transformation {
    private static final int SCALE = 4;
    private static final int RADIUS = 8;

    public BlurTransformation(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // At least 1 pixel each way: a 3×100 source becomes 1×25.
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // createScaledBitmap can hand back source itself when the size is unchanged, for example
        // with a 1×1 source; that one is recycled below instead.
        if (small != source) small.recycle();
        // Each pass blurs rows and writes them transposed, so two passes cover both directions.
        blur(pixels, tmp, w, h);
        blur(tmp, pixels, h, w);
        Bitmap result = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        source.recycle();
        return result;
    }

    private static void blur(int[] in, int[] out, int w, int h) {
        // n = 17 samples per output pixel, and 17 × 255 per channel fits easily in an int.
        int n = RADIUS * 2 + 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    // Edge pixels are repeated past the border.
                    int c = in[y * w + Math.min(w - 1, Math.max(0, x + k))];
                    // >>> keeps alpha from sign extension.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // Written at x*h + y, that is transposed, so out is h pixels wide.
                out[x * h + y] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    @Override
    public String key() {
        return "blur(" + SCALE + "," + RADIUS + ")";
    }
}
