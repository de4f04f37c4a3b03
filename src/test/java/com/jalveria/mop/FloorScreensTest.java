/*
 * Covers the floor-picking screens on the 40-floor demo building that App.registerSite()
 * registers: a list, a vertical slider chosen by storing UI type 2 in MopPreferences, and a
 * two-floor screen reached after a floor-access change. The static helpers make list clicks and
 * touches as a user would, App.run lets time pass before the delayed guidance launch is read with
 * App.follow(), and assertGuidance checks the extras of the launched GuidanceActivity.
 * Floor-access changes are fed in with App.stateAnswer, and each change test also builds a screen
 * that is already destroyed to check that it does not reload.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalveria.democall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The floor screens: list, slider and two floors, each from the app's start to guidance.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorScreensTest {

    @Before
    public void setUp() {
        App.reset();
    }

    static void pick(ListView list, int position) {
        // Builds the row view for the position and clicks it with the adapter's item id, so the
        // item-click listener gets the same arguments as a real tap.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One single-pointer event at view coordinates, timed now; it is recycled after dispatch
        // because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down then up at the same point with no time between counts as a tap.
     */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void assertGuidance(Activity screen, int from, int to) {
        assertEquals(GuidanceActivity.class, screen.getClass());
        Intent intent = screen.getIntent();
        assertEquals(from, intent.getIntExtra("FROM", -1));
        assertEquals(to, intent.getIntExtra("TO", -1));
        // FROMMARK is the origin's mark, which for the demo floors is the floor number as text.
        assertEquals(String.valueOf(from), intent.getStringExtra("FROMMARK"));
    }

    @Test
    public void listPicksOriginThenDestinationAndOpensGuidance() {
        FloorListActivity screen = (FloorListActivity) App.registerSite();
        // The top row is the top floor: with 40 floors, floor f is at position 40 - f.
        pick(screen.listView1, 40 - 5);
        // The pauses let the screen's delays run out, so guidance has launched before follow is
        // read.
        App.run(1000);
        pick(screen.listView2, 40 - 12);
        App.run(2500);
        assertGuidance(App.follow(), 5, 12);
    }

    @Test
    public void sliderPlacesBothKnobsAndOpensGuidanceTwoSecondsLater() {
        new MopPreferences(RuntimeEnvironment.getApplication()).setUiType(2);
        Activity screen = App.registerSite();
        assertEquals(SliderActivity.class, screen.getClass());
        UIKoneSlider slider = (UIKoneSlider) screen.findViewById(R.id.slider);
        // The track is split into 40 equal steps from topBound to bottomBound, top floor first, so
        // floor f's centre is topBound + (40 - f + 0.5) * step; floor 5 sits 35.5 steps down.
        float step = (slider.bottomBound - slider.topBound) / 40;
        float x = slider.getWidth() / 2f;
        tap(slider, x, slider.topBound + (40 - 5 + 0.5f) * step);
        tap(slider, x, slider.topBound + (40 - 12 + 0.5f) * step);
        // 3500 ms covers the two-second wait before guidance opens.
        App.run(3500);
        assertGuidance(App.follow(), 5, 12);
    }

    @Test
    public void aTouchBelowTheSliderIsOnTheBottomFloor() {
        new MopPreferences(RuntimeEnvironment.getApplication()).setUiType(2);
        UIKoneSlider slider = (UIKoneSlider) App.registerSite().findViewById(R.id.slider);
        float step = (slider.bottomBound - slider.topBound) / 40;
        float x = slider.getWidth() / 2f;
        tap(slider, x, slider.topBound + (40 - 1 + 0.5f) * step);
        // Floor 1 is already the origin; a press one step below bottomBound lands on the bottom
        // row, which is floor 1 again.
        touch(slider, MotionEvent.ACTION_DOWN, x, slider.bottomBound + step);
        // The origin's own row: no halo for a destination.
        assertEquals(View.INVISIBLE, slider.haloView.getVisibility());
    }

    @Test
    public void floorAccessChangeReloadsTheListAndTheTwoFloorScreenWhoseTapGoesToTheTappedEnd() throws Exception {
        FloorListActivity list = (FloorListActivity) App.registerSite();
        // Allowing only floors 3 and 7 shrinks the list to two rows and brings up an error screen
        // reporting the change.
        App.stateAnswer(3, 7);
        assertEquals(2, list.listView1.getAdapter().getCount());
        // The demo server's own state answer allows all 40 floors again; keep the two.
        MOPApplication.setSyncEnabled(false);
        Activity error = App.follow();
        assertEquals("Your floor access has changed.", App.text(error, R.id.errorText));
        // Going to settings and back brings up the two-floor screen for the two allowed floors.
        list.findViewById(R.id.settingsButton).performClick();
        Activity settings = App.follow();
        App.back(settings);
        Activity twoFloors = App.follow();
        assertEquals(TwoFloorsActivity.class, twoFloors.getClass());
        // Built and destroyed before the next change, this screen keeps its two floors afterwards.
        TwoFloorsActivity gone = Robolectric.buildActivity(TwoFloorsActivity.class).setup().pause().stop().destroy().get();
        // Allowing 3, 9 and 12 reloads the open two-floor screen; its first two floors are 3 and
        // 9.
        App.stateAnswer(3, 9, 12);
        App.follow();
        assertEquals(2, gone.floors.size());
        UIKoneDumbbell dumbbell = (UIKoneDumbbell) twoFloors.findViewById(R.id.twoFloorDumbbelSelection);
        // The bottom end shows the lower of the first two floors: tapping it goes down to it.
        tap(dumbbell, dumbbell.getWidth() / 2f, dumbbell.getHeight() - dumbbell.getWidth() / 2f);
        App.run(2500);
        // The tapped bottom end, floor 3, is the destination, so 9 at the other end is the origin.
        assertGuidance(App.follow(), 9, 3);
    }

    @Test
    public void floorAccessChangeReloadsTheSliderButNotAClosedOne() throws Exception {
        new MopPreferences(RuntimeEnvironment.getApplication()).setUiType(2);
        SliderActivity slider = (SliderActivity) App.registerSite();
        // This slider is destroyed before the change and keeps all 40 floors, while the open one
        // reloads to three with 9, the top floor, at index 0.
        SliderActivity gone = Robolectric.buildActivity(SliderActivity.class).setup().pause().stop().destroy().get();
        App.stateAnswer(3, 7, 9);
        assertEquals(3, slider.getFloorCount());
        assertEquals("9", slider.getFloorMark(0));
        assertEquals(40, gone.getFloorCount());
    }
}
