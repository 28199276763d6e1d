/*
 * Builds a Preferences over the Robolectric application with a listener that logs each callback,
 * checks both animation flags start true, then makes four setter calls and compares the log, so a
 * setter that reports a repeated value fails the test.
 */
package com.cyvalio.abacusob.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The preferences start from bools.xml and tell their listener of each change once. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void defaultsComeFromResourcesAndEachChangeIsHeardOnce() {
        // Each callback is logged as a tagged string, so one toString comparison checks order,
        // count and value together.
        final List<String> heard = new ArrayList<String>();
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication(), new Preferences.PreferencesListener() {
            public void onPlayLargeChange(boolean playLarge) {
                heard.add("large " + playLarge);
            }

            public void onPlaySmallChange(boolean playSmall) {
                heard.add("small " + playSmall);
            }
        });
        assertTrue(preferences.getPlaySmallAnimations());
        assertTrue(preferences.getPlayLargeAnimations());

        preferences.setPlaySmallAnimations(false);
        // The same value twice in a row should be heard only once.
        preferences.setPlaySmallAnimations(false);
        preferences.setPlayLargeAnimations(false);
        // Flipping back to true is a real change and must be reported.
        preferences.setPlayLargeAnimations(true);
        assertEquals("[small false, large false, large true]", heard.toString());
        // The flag itself should still read the value that was set.
        assertEquals(false, preferences.getPlaySmallAnimations());
    }
}
