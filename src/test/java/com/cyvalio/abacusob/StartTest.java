/*
 * Starts AbacusOB and checks that it is initialized on the General screen: flipper child 0, the
 * general fields and fetus animation shown, the name layout hidden, and today's date as the scan
 * date. It then draws the decor view into a bitmap and writes it as target/abacusob.png.
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

/** AbacusOB starts on its General screen; the README's start command runs this and keeps its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsOnTheGeneralScreen() throws Exception {
        AbacusOB a = App.start();

        assertTrue(a.getInitialized());
        assertEquals(AbacusOB.SCREEN_GENERAL, a.getCurrentScreen());
        assertEquals(0, ((ViewAnimator) a.findViewById(R.id.flipper)).getDisplayedChild());
        assertTrue(a.findViewById(R.id.Last_Name_Value).isShown());
        assertTrue(App.shown(a, R.id.datesWeightsTable));
        assertTrue(App.shown(a, R.id.fetusAnimation));
        assertTrue(App.shown(a, R.id.copyright));
        assertFalse(App.shown(a, R.id.nameLayout));
        // The default scan date is today, formatted in the default locale's short date style.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()), App.text(a, R.id.Scan_Date_Value));

        View screen = a.getWindow().getDecorView();
        // The bitmap matches the decor view's size. NATIVE graphics mode makes the drawing produce
        // real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream throws if the target directory does not exist; the try-with-resources
        // block closes the stream once the PNG is written.
        try (FileOutputStream out = new FileOutputStream(new File("target", "abacusob.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
