/*
 * Starts the app through Screens.main, waits until the home page shows text, then prints the
 * screen's text and draws it into target/start.png. The qualifiers fix the screen size and
 * density. Native graphics mode makes the draw produce real pixels.
 */
package com.pridaria.scumv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pridaria.scumv.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command (README): runs the app from its launcher activity, prints the screen and saves a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity main = Screens.main();
        View screen = main.getWindow().getDecorView();
        // More than eight lines of shown text is taken as the sign that the home page has loaded.
        Ui.waitUntil("the home page", () -> Ui.text(screen).split("\n").length > 8);
        Ui.advance(1000);
        // Views added during the extra second are sized here, before the text is printed and the
        // screen is drawn.
        Screens.layout(main);
        System.out.println(Ui.text(screen));
        // The bitmap matches the decor view's laid-out size, so the whole screen is drawn.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect. The path is relative
            // to the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
