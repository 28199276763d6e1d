/*
 * Drives a started AbacusOB by flings, title touches, double taps and long presses, and checks
 * which screen results and which views show. After each gesture it moves the clock past the
 * transition, because while a transition runs the activity is locked and drops further flings. It
 * also checks that only the visible touch animation plays, how transitional views built in code
 * scale and hide, and AFI quadrant entry with its percentiles and alert sound. The last checks
 * cover the menu popup and the once-a-minute date accessed. Each test works on a fresh activity
 * from App.start, held in a.
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.cyvalio.abacusob.animations.TouchAnimationView;
import com.cyvalio.abacusob.animations.TransitionalFrameLayout;
import com.cyvalio.abacusob.animations.TransitionalImageView;
import com.cyvalio.abacusob.animations.TransitionalLinearLayout;
import com.cyvalio.abacusob.animations.TransitionalRelativeLayout;
import com.cyvalio.abacusob.animations.TransitionalTableLayout;
import com.cyvalio.abacusob.animations.TransitionalView;
import com.cyvalio.abacusob.patient.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** Screens, animations, AFI, the menu and the date accessed. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AbacusOB a;

    @Before
    public void start() {
        a = App.start();
    }

    /**
     * Waits TRANSITION_LENGTH plus 50 ms so the transition ends and its lock is released; without
     * this the next fling would be ignored.
     */
    private void flingAndWait(boolean up) {
        App.fling(a, up);
        App.pass(AbacusOB.TRANSITION_LENGTH + 50);
    }

    /**
     * Pairs the activity's screen number with the flipper's displayed child. These differ where
     * two screens share a child, as in "3/2", where screen 3 reuses child 2.
     */
    private String screen() {
        return (int) a.getCurrentScreen() + "/" + ((ViewAnimator) a.findViewById(R.id.flipper)).getDisplayedChild();
    }

    /** The views the transitions turn on and off, in one word each: 1 shown, 0 not. */
    private String shown() {
        // The order of these ids is the order of the digits in the expected strings. For example,
        // General's "001010010" means only datesWeightsTable, upperLowerDivider and fetusAnimation
        // show.
        int[] ids = { R.id.biometryDisplay, R.id.afiTitle, R.id.datesWeightsTable, R.id.afiInfoTable,
                R.id.upperLowerDivider, R.id.lowerLowerDivider, R.id.embryoAnimation, R.id.fetusAnimation,
                R.id.afiSmallAnimation };
        StringBuilder s = new StringBuilder();
        for (int id : ids)
            s.append(App.shown(a, id) ? 1 : 0);
        return s.toString();
    }

    @Test
    public void flingsGoRoundTheScreensBothWays() {
        assertEquals("0/0 001010010", screen() + " " + shown());
        // Flinging up steps 0, 1, 2, 3, 4 and then wraps to 0. Flinging down walks the same states
        // backwards, starting with 4.
        String[] up = { "1/1 101001100", "2/2 101001010", "3/2 101001001", "4/4 010101001", "0/0 001010010" };
        for (String expected : up) {
            flingAndWait(true);
            assertEquals(expected, screen() + " " + shown());
        }
        String[] down = { "4/4 010101001", "3/2 101001001", "2/2 101001010", "1/1 101001100", "0/0 001010010" };
        for (String expected : down) {
            flingAndWait(false);
            assertEquals(expected, screen() + " " + shown());
        }
    }

    @Test
    public void aFlingDuringATransitionIsIgnored() {
        // The first fling takes the lock, so the second one, sent inside the transition, is
        // dropped. After the wait only one screen has been passed.
        App.fling(a, true);
        assertTrue(a.isTransitionLocked());
        App.fling(a, true);
        App.pass(AbacusOB.TRANSITION_LENGTH + 50);
        assertFalse(a.isTransitionLocked());
        assertEquals(AbacusOB.SCREEN_EMBRYO, a.getCurrentScreen());
    }

    @Test
    public void touchingTheTitleReturnsToGeneral() {
        // Each round starts on General because the previous round ended there. It flings up 1 to 4
        // times, then checks that a touch on the title returns to General from that screen.
        for (int screens = 1; screens <= 4; screens++) {
            for (int i = 0; i < screens; i++)
                flingAndWait(true);
            long t = SystemClock.uptimeMillis();
            a.findViewById(R.id.title).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            App.pass(AbacusOB.TRANSITION_LENGTH + 50);
            assertEquals("0/0 001010010", screen() + " " + shown());
        }
    }

    /**
     * Sends two down/up pairs 150 ms apart, each up 50 ms after its down, then waits out any
     * transition the double tap starts.
     */
    private void doubleTap(int id) {
        View view = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 5, 5, 0));
        App.pass(AbacusOB.TRANSITION_LENGTH + 50);
    }

    @Test
    public void doubleTappingAnAnimationMovesOn() {
        // Double-tapping the animation shown on each screen moves one screen up, in the same order
        // as an upward fling. It ends on General again after screen 4.
        doubleTap(R.id.fetusAnimation);
        assertEquals(AbacusOB.SCREEN_EMBRYO, a.getCurrentScreen());
        doubleTap(R.id.embryoAnimation);
        assertEquals(AbacusOB.SCREEN_FETUS, a.getCurrentScreen());
        doubleTap(R.id.fetusAnimation);
        assertEquals(AbacusOB.SCREEN_SMALL_AFI, a.getCurrentScreen());
        doubleTap(R.id.afiSmallAnimation);
        assertEquals("4/4 010101001", screen() + " " + shown());
        doubleTap(R.id.afiSmallAnimation);
        assertEquals("0/0 001010010", screen() + " " + shown());
    }

    /**
     * Holds the touch for 1000 ms of scheduler time between down and up, then releases it.
     */
    private void longPress(int id) {
        View view = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        App.pass(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void theVisibleAnimationPlaysAndLongPressStopsAndRestartsIt() {
        TouchAnimationView fetus = (TouchAnimationView) a.findViewById(R.id.fetusAnimation);
        // On General the fetus animation plays from the start; after 500 ms its frame has moved
        // on.
        assertTrue(fetus.isPlaying());
        int frame = fetus.currentFrame();
        App.pass(500);
        assertNotSame(frame, fetus.currentFrame());

        // One long press stops the animation, so its frame stays put through 500 ms; a second long
        // press starts it again.
        longPress(R.id.fetusAnimation);
        assertFalse(fetus.isPlaying());
        frame = fetus.currentFrame();
        App.pass(500);
        assertEquals(frame, fetus.currentFrame());
        longPress(R.id.fetusAnimation);
        assertTrue(fetus.isPlaying());

        // After moving one screen up, the embryo animation now shown plays and the fetus animation
        // no longer does.
        flingAndWait(true);
        TouchAnimationView embryo = (TouchAnimationView) a.findViewById(R.id.embryoAnimation);
        assertTrue(embryo.isPlaying());
        assertFalse(fetus.isPlaying());
    }

    @Test
    public void aTapOnTheFullAfiAnimationLeavesItAsItWas() {
        flingAndWait(false); // General to Full AFI
        TouchAnimationView full = (TouchAnimationView) a.findViewById(R.id.afiFullAnimation);
        boolean playing = full.isPlaying();
        int[] at = new int[2];
        full.getLocationInWindow(at);
        // The touch is sent through the activity at the view's centre in window coordinates, so
        // normal dispatch routes it to the view.
        float x = at[0] + full.getWidth() / 2f, y = at[1] + full.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.pass(1000); // past the long-press time
        assertEquals(playing, full.isPlaying());
    }

    @Test
    public void anAnimationWithoutRepeatPlaysItsFramesOnceAndStops() throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A three-frame view without repeat, placed in its own host activity rather than in
        // AbacusOB.
        TouchAnimationView three = new TouchAnimationView(host, null, null, true, false, 3, 33, "fetus", null, null);
        host.setContentView(three);
        three.startAnimation();
        // Four ticks cover the three frames plus one tick to reach the end. Each tick first sleeps
        // in real time for the loader thread, then advances the scheduler by one frame delay.
        for (int tick = 0; tick < 4; tick++) {
            Thread.sleep(200); // the next frame loads on its own thread
            App.pass(three.animationDelay());
        }
        assertFalse(three.isPlaying());
        assertTrue(three.isFinished());

        // One frame (fetus121): its buffer holds that frame again, not a frame 2 that is not there.
        TouchAnimationView one = new TouchAnimationView(host, null, null, true, false, 1, 33, "fetus12", null, "%d");
        assertTrue(one.isBuffered());
    }

    /** One view of each transitional kind, built in code, each in a 60 pixel square. */
    private static TransitionalView[] viewsBuiltInCode() {
        // Each view sits in a vertical column with 60 by 60 layout params. The 50 ms pass lets
        // layout run so the views have their size before the tests use them.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TransitionalView[] views = { new TransitionalFrameLayout(host), new TransitionalImageView(host),
                new TransitionalLinearLayout(host), new TransitionalRelativeLayout(host), new TransitionalTableLayout(host) };
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        for (TransitionalView view : views)
            column.addView((View) view, new LinearLayout.LayoutParams(60, 60));
        host.setContentView(column);
        App.pass(50);
        return views;
    }

    @Test
    public void viewsBuiltInCodeKeepTheirSizeWhenScaledAndVanishWhenTransitionedOff() {
        for (TransitionalView view : viewsBuiltInCode()) {
            String kind = view.getClass().getSimpleName();
            view.startScaleAnimation(false, 50);
            App.pass(200);
            assertTrue(kind, view.scaled()); // a scale persists by default
            assertEquals(kind, 60, view.getLayoutParams().height); // no size to scale to: it stays
            assertEquals(kind, 60, view.getLayoutParams().width);
            // Forcing a view off leaves it GONE, and forcing it on makes it VISIBLE again.
            view.forceTransitionOff();
            assertEquals(kind, View.GONE, view.getVisibility());
            view.forceTransitionOn();
            assertEquals(kind, View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void forceScaleSizesTheViewAndEndingPersistenceUndoesIt() {
        for (TransitionalView view : viewsBuiltInCode()) {
            String kind = view.getClass().getSimpleName();
            // A height type of 30 with the width preserving the ratio turns the 60 by 60 square
            // into 30 by 30.
            view.scaleHeightType(30);
            view.scaleWidthType(TransitionalFrameLayout.PRESERVE_RATIO);
            view.forceScale();
            App.pass(50); // the layout pass the new size asks for
            assertEquals(kind, 30, view.getHeight());
            assertEquals(kind, 30, view.getWidth());
            // Ending persistence clears the scale, and the next layout returns the view to its 60
            // pixel height.
            view.persistentScale(false);
            App.pass(50);
            assertFalse(kind, view.scaled());
            assertEquals(kind, 60, view.getHeight());
        }
    }

    @Test
    public void pausingStopsTheAnimationAndResumingRestartsIt() {
        // Builds its own activity through a controller so the test can pause and resume it;
        // App.idle runs the start-up work posted to the main looper.
        org.robolectric.android.controller.ActivityController<AbacusOB> controller =
                org.robolectric.Robolectric.buildActivity(AbacusOB.class).setup();
        TouchAnimationView fetus = (TouchAnimationView) controller.get().findViewById(R.id.fetusAnimation);
        App.idle();
        assertTrue(fetus.isPlaying());
        controller.pause();
        assertFalse(fetus.isPlaying());
        controller.resume();
        assertTrue(fetus.isPlaying());
    }

    /**
     * The weeks on Full AFI come from the femur length, so it is set first; a downward fling then
     * goes from General to Full AFI.
     */
    private void toFullAfiWithCompositeWeeks(float femurLength) {
        a.mPatientInfo.editDecimalField(Field.FL, femurLength);
        flingAndWait(false);
    }

    /**
     * Sets the first cm.length quadrants in order, so a longer call re-enters the earlier ones
     * with the same values. It then waits out the transition that reveals the next quadrant.
     */
    private void setQuadrants(float... cm) {
        int[] quadrants = { R.id.afiQuadrant1, R.id.afiQuadrant2, R.id.afiQuadrant3, R.id.afiQuadrant4 };
        for (int i = 0; i < cm.length; i++)
            App.setNumber(a, quadrants[i], cm[i]);
        App.pass(AbacusOB.TRANSITION_LENGTH + 50);
    }

    @Test
    public void eachQuadrantSetRevealsTheNextAndTheTotalAndPercentilesFollow() {
        // Registers the alert resource with the shadow media player, giving it a 300 ms duration
        // and no preparation delay, so it can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.cyvalio.abacusob/" + R.raw.afi_alert),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        toFullAfiWithCompositeWeeks(8.24f); // FL age 294 days: 42 weeks
        assertFalse(App.shown(a, R.id.afiQuadrant2Container));
        setQuadrants(2.5f);
        assertTrue(App.shown(a, R.id.afiQuadrant2Container));
        assertFalse(App.shown(a, R.id.afiQuadrant3Container));
        setQuadrants(2.5f, 3f);
        assertTrue(App.shown(a, R.id.afiQuadrant3Container));
        assertFalse(App.shown(a, R.id.afiQuadrant4Container));
        assertEquals("--", App.text(a, R.id.afiLowPercentileDisplay)); // only with all four
        setQuadrants(2.5f, 3f, 3f);
        assertTrue(App.shown(a, R.id.afiQuadrant4Container));
        // The four quadrants give 2.5 + 3 + 3 + 2.5 = 11 cm, so the total shows as 11.
        setQuadrants(2.5f, 3f, 3f, 2.5f);

        // Week 42, total 110 mm: on the 50th percentile's bound.
        assertEquals("42", App.text(a, R.id.afiWeeksDisplay));
        assertEquals("11", App.text(a, R.id.afiTotalDisplay));
        assertEquals("50%", App.text(a, R.id.afiLowPercentileDisplay));
        assertEquals("95%", App.text(a, R.id.afiUpperPercentileDisplay));
        // The result is not extreme, so no alert player was created.
        assertNull(a.mAudioPlayer);
    }

    @Test
    public void theAlertSoundsOnReachingAnExtremeOnly() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.cyvalio.abacusob/" + R.raw.afi_alert),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        toFullAfiWithCompositeWeeks(2.4f); // FL age 115 days: 16 weeks
        setQuadrants(0.5f, 0.5f, 0.5f, 0.5f); // 20 mm: under the 2.5th percentile
        assertEquals("16", App.text(a, R.id.afiWeeksDisplay));
        assertEquals("0%", App.text(a, R.id.afiLowPercentileDisplay));
        assertEquals("2.5%", App.text(a, R.id.afiUpperPercentileDisplay));
        assertNotNull(a.mAudioPlayer);
        assertEquals(R.raw.afi_alert, shadowOf(a.mAudioPlayer).getSourceResId());
        android.media.MediaPlayer first = a.mAudioPlayer;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // played through, then released

        setQuadrants(0.5f, 0.5f, 0.5f, 0.7f); // still under: no second alert
        // A second reading that is still under the threshold does not create a new player, so the
        // same one remains.
        assertSame(first, a.mAudioPlayer);

        setQuadrants(5.5f, 5.5f, 5.5f, 5.5f); // 220 mm: over the 97.5th percentile
        assertEquals("97.5%", App.text(a, R.id.afiLowPercentileDisplay));
        assertEquals("100%", App.text(a, R.id.afiUpperPercentileDisplay));
        // Crossing to the other extreme counts as reaching an extreme again, so a new player
        // replaces the first.
        assertNotSame(first, a.mAudioPlayer);
    }

    @Test
    public void aWeekOutsideTheTableGivesNoPercentile() {
        // Four quadrants of 3 cm give a total of 12. The weeks come out at 15 here and 43 below;
        // neither has a row in the percentile table, so both percentile displays read "--".
        toFullAfiWithCompositeWeeks(2.0f); // FL age 106 days: 15 weeks
        setQuadrants(3f, 3f, 3f, 3f);
        assertEquals("15", App.text(a, R.id.afiWeeksDisplay));
        assertEquals("12", App.text(a, R.id.afiTotalDisplay));
        assertEquals("--", App.text(a, R.id.afiLowPercentileDisplay));
        assertEquals("--", App.text(a, R.id.afiUpperPercentileDisplay));
        a.mPatientInfo.editDecimalField(Field.FL, 8.5f); // 43 weeks
        assertEquals("43", App.text(a, R.id.afiWeeksDisplay));
        assertEquals("--", App.text(a, R.id.afiLowPercentileDisplay));
    }

    /**
     * Sends KEYCODE_MENU down to the activity, lets the main looper run, and returns the popup
     * shown most recently; each press toggles the menu.
     */
    private PopupWindow menuKey() {
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        App.idle();
        return latestPopup();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theMenuKeyOpensAndClosesTheMenuWithSaveAndLoadDisabled() {
        PopupWindow menu = menuKey();
        assertTrue(menu.isShowing());
        // The menu items are the children of the first child of the popup's content view.
        ViewGroup row = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
        String[] captions = { "New", "Save", "Load" };
        boolean[] enabled = { true, false, false };
        for (int i = 0; i < 3; i++) {
            View item = row.getChildAt(i);
            assertEquals(captions[i], ((TextView) item.findViewById(R.id.custom_menu_item_caption)).getText().toString());
            assertEquals(enabled[i], item.isEnabled());
        }
        // A disabled item does nothing and leaves the menu open.
        row.getChildAt(1).performClick();
        row.getChildAt(2).performClick();
        App.idle();
        assertTrue(menu.isShowing());
        assertSame(menu, latestPopup()); // no search popup

        // A second press of the menu key closes the same popup.
        menuKey();
        assertFalse(menu.isShowing());
    }

    @Test
    public void theDateAccessedIsSetEveryMinute() {
        longPress(R.id.fetusAnimation); // a still screen: the frame buffer is not run for minutes
        for (int minute = 1; minute <= 2; minute++) {
            // Setting the date to the epoch ensures that a later value was written by the minute
            // update.
            a.mPatientInfo.editDateField(Field.DATE_ACCESSED, new java.util.Date(0));
            App.pass(AbacusOB.MS_MINUTE);
            long accessed = a.mPatientInfo.getDateFieldValue(Field.DATE_ACCESSED).getTime();
            // The check uses the host's wall clock, not the scheduler's clock, which only moves
            // when the test advances it.
            assertTrue(Math.abs(System.currentTimeMillis() - accessed) < 10000); // now, by the host's clock
        }
    }
}
