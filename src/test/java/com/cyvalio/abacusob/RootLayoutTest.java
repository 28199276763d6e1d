/*
 * Checks that a RootLayout reports a keyboard show when a measure makes it shorter than its
 * laid-out height, and a hide when a measure brings it back to that height. The listener records
 * each callback into a list, so the test can check their order and count together.
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** RootLayout tells its listener when a soft keyboard shrinks it and when it grows back. */
@RunWith(RobolectricTestRunner.class)
public class RootLayoutTest {
    @Test
    public void shorterMeansShownAndTallerAgainMeansHidden() {
        final List<String> heard = new ArrayList<String>();
        RootLayout root = new RootLayout(RuntimeEnvironment.getApplication(), new RootLayout.SoftKeyboardListener() {
            public void onShow() {
                heard.add("show");
            }

            public void onHide() {
                heard.add("hide");
            }
        });
        int width = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // Laying out at 300 by 500 fixes the full height, so a measured height of 300 reads as the
        // layout being shrunk.
        root.layout(0, 0, 300, 500);
        root.measure(width, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // Each height is measured twice. The expected list still holds one show and one hide, so
        // measuring again at an unchanged height must report nothing more.
        root.measure(width, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        root.measure(width, MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        root.measure(width, MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        assertEquals("[show, hide]", heard.toString());
    }
}
