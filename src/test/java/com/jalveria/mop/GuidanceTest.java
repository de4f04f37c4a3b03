/*
 * Runs GuidanceActivity on the demo answers after a fresh registration, opened with the same
 * extras the floor screens send. waitFor steps time in 200 ms slices until a view shows, and the
 * tests read the activity's currentFloor and arrived fields while the car moves. The chosen trips
 * cover an ordinary call, escalator guidance from floor 9 and a change of lifts at floor 31, the
 * cases the demo server rules in RulesTest produce.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import com.jalveria.democall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Guidance on the demo answers: the call, the car's moves, arrival and the special guidance.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {

    @Before
    public void setUp() {
        App.reset();
        App.registerSite();
    }

    static GuidanceActivity guidance(int from, int to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidanceActivity.class);
        intent.putExtra("FROM", from).putExtra("TO", to);
        // Both marks are the floor numbers as text, as on the demo floors.
        intent.putExtra("FROMMARK", String.valueOf(from)).putExtra("TOMARK", String.valueOf(to));
        return (GuidanceActivity) App.open(intent);
    }

    /** Runs the app until the view shows, for at most the given seconds. */
    static void waitFor(Activity screen, int id, int seconds) {
        // seconds * 5 slices of 200 ms make up the given seconds; the loop stops early once the
        // view shows, and the assert fails if it never does.
        for (int i = 0; i < seconds * 5 && screen.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            App.run(200);
        }
        assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
    }

    @Test
    public void callShowsTheLiftCarComesFloorByFloorDoorsOpenAndTheFloorScreenIsBack() {
        GuidanceActivity screen = guidance(5, 12);
        waitFor(screen, R.id.iconGuidance, 6);
        // The output view must show text contained in ABCD.
        assertTrue("ABCD".contains(App.text(screen, R.id.output)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.elevatorDoorLeft).getVisibility());
        int seen = screen.currentFloor;
        // Up to 300 slices, one minute, until arrival; 9999 marks a position not yet known and is
        // not compared, and any other change must be exactly one floor.
        for (int i = 0; i < 300 && !screen.arrived; i++) {
            App.run(200);
            if (screen.currentFloor != seen && seen != 9999) {
                assertEquals(1, Math.abs(screen.currentFloor - seen));
            }
            seen = screen.currentFloor;
        }
        assertTrue(screen.arrived);
        // The car arrives at the origin, floor 5, not at the destination.
        assertEquals(5, screen.currentFloor);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        // Sixteen seconds after arrival the screen finishes and the floor list comes back.
        App.run(16000);
        assertTrue(screen.isFinishing());
        assertEquals(FloorListActivity.class, App.follow().getClass());
    }

    @Test
    public void backCancelsTheGuidance() {
        GuidanceActivity screen = guidance(5, 12);
        // Back finishes guidance at once and reopens the floor list.
        App.back(screen);
        assertTrue(screen.isFinishing());
        assertEquals(FloorListActivity.class, App.follow().getClass());
    }

    @Test
    public void floorNineGivesEscalatorGuidance() {
        // For a trip from 9 the demo server sends call guidance 1 with source floor 10.
        GuidanceActivity screen = guidance(9, 20);
        waitFor(screen, R.id.escalatorLeft, 6);
        assertEquals("Take the escalator or stairs to floor 10 for your lift.", App.text(screen, R.id.journeyGuidance));
    }

    @Test
    public void tripAcrossFloor31GivesTransferGuidanceAndTheContinueImageAtArrival() {
        GuidanceActivity screen = guidance(20, 35);
        waitFor(screen, R.id.transferUp, 6);
        assertEquals("Change lifts at floor 31.", App.text(screen, R.id.journeyGuidance));
        // The continue image shows only at arrival, so this waits up to a minute.
        waitFor(screen, R.id.continueJourney, 60);
    }
}
