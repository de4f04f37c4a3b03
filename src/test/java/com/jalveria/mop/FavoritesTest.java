/*
 * Robolectric tests of the favorites overlay on the floor screen, driven through App: each
 * registers the demo site, opens screens from the intents the app sends, and checks the dumbbells,
 * the tooltips and what SiteManager stores. Tooltips are found among the decor view's direct
 * children and closed by tapping their dim overlay, which may bring up the next one. Touches go
 * through FloorScreensTest's helpers, and App.run gives delayed actions main-looper time to fire.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalveria.democall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The favorites overlay of the floor list: the recent call, storing, calling and deleting a
 * favorite, and its tooltips.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Each test starts with the app's statics and ORMLite's cached helper cleared by App.reset.
     */
    @Before
    public void setUp() {
        App.reset();
    }

    /** The tooltip on the screen, or null. */
    static TooltipView tooltip(Activity screen) {
        // Only direct children of the decor view are searched, and the first TooltipView found is
        // returned.
        ViewGroup root = (ViewGroup) screen.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TooltipView)
                return (TooltipView) root.getChildAt(i);
        }
        return null;
    }

    /** Taps the dim overlay of the tooltip on the screen, which closes it. */
    static void closeTooltip(Activity screen) {
        FloorScreensTest.touch(tooltip(screen).dimOverlay, MotionEvent.ACTION_UP, 1, 1);
    }

    static void tapEnd(View dumbbell, boolean second) {
        // Each end is tapped at its centre, half the width in from its edge: a view 60 wide and
        // 200 tall is tapped at y 30 for the first end and at y 170 for the second.
        float y = second ? dumbbell.getHeight() - dumbbell.getWidth() / 2f : dumbbell.getWidth() / 2f;
        FloorScreensTest.tap(dumbbell, dumbbell.getWidth() / 2f, y);
    }

    @Test
    public void aCallBecomesTheRecentCallAndATapOnAnEmptySlotKeepsIt() {
        App.registerSite();
        GuidanceActivity guidance = GuidanceTest.guidance(5, 12);
        GuidanceTest.waitFor(guidance, R.id.iconGuidance, 6);
        // Back on guidance, then follow opens the screen the app sends next, which shows the
        // recent call.
        App.back(guidance);
        Activity screen = App.follow();
        UIKoneDumbbell recent = (UIKoneDumbbell) screen.findViewById(R.id.recentCall);
        assertTrue(recent.getActive());
        assertEquals("12", recent.getTopLabel());
        assertEquals("5", recent.getBottomLabel());
        // The recent-call tooltip shows first, then the favorites tooltip; each closes on a tap.
        assertEquals("Recent call", tooltipTitle(screen));
        closeTooltip(screen);
        assertEquals("Favorites", tooltipTitle(screen));
        closeTooltip(screen);
        assertNull(tooltip(screen));

        UIKoneDumbbell favorite = (UIKoneDumbbell) screen.findViewById(R.id.favorite2);
        // Tapping the first end of slot 2 stores the recent call there, top 12 and bottom 5.
        tapEnd(favorite, false);
        assertTrue(favorite.getActive());
        Favorite stored = RemoteCallActivity.getConfigStore().getFavoritePair(2);
        assertEquals(12, stored.getTopFavorite());
        assertEquals(5, stored.getBottomFavorite());
        assertEquals("Favorite saved", tooltipTitle(screen));
        closeTooltip(screen);
        assertEquals("Delete a favorite", tooltipTitle(screen));
        closeTooltip(screen);

        // Once shown, the tooltips do not come back.
        assertNull(tooltip(App.start()));
    }

    @Test
    public void aStoredFavoriteCallsEitherWayAndDraggingItOntoDeleteEmptiesTheSlot() {
        App.registerSite();
        SiteManager store = RemoteCallActivity.getConfigStore();
        store.storeFavorite(new Favorite(12, 5, 0));
        store.storeFavorite(new Favorite(12, 5, 1));
        store.storeFavorite(new Favorite(30, 2, 3));
        Activity screen = App.start();
        // Closing one tooltip can bring up the next, so the loop runs until none is left.
        while (tooltip(screen) != null) {
            closeTooltip(screen);
        }

        UIKoneDumbbell favorite = (UIKoneDumbbell) screen.findViewById(R.id.favorite3);
        // The press is held for 1500 ms of looper time before it is released.
        FloorScreensTest.touch(favorite, MotionEvent.ACTION_DOWN, favorite.getWidth() / 2f, favorite.getWidth() / 2f);
        App.run(1500);
        Rect delete = new Rect();
        screen.findViewById(R.id.deleteFavorite).getGlobalVisibleRect(delete);
        long now = SystemClock.uptimeMillis();
        // The event's raw position lies at the delete icon's centre; setLocation then moves only
        // its position relative to the dumbbell, to a point outside it.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, delete.centerX(), delete.centerY(), 0);
        up.setLocation(-10, -10);
        favorite.dispatchTouchEvent(up);
        // Deleting asks for confirmation; the positive button carries it out.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();
        store = RemoteCallActivity.getConfigStore();
        assertNull(store.getFavoritePair(3));
        assertNotNull(store.getFavoritePair(1));

        // Tapping the second end of the favorite stored as 12 and 5 leads to guidance checked with
        // 12 and 5.
        tapEnd(screen.findViewById(R.id.favorite1), true);
        App.run(2500);
        FloorScreensTest.assertGuidance(App.follow(), 12, 5);
    }

    @Test
    public void favoritesWhoseFloorIsGoneAreNeitherStoredNorCalledOnTheListOrTheSlider() {
        App.registerSite();
        // The same checks run for both UI types, 1 and 2, each on a freshly started screen.
        for (int uiType = 1; uiType <= 2; uiType++) {
            new MopPreferences(RuntimeEnvironment.getApplication()).setUiType(uiType);
            SiteManager store = RemoteCallActivity.getConfigStore();
            store.storeFavorite(new Favorite(12, 5, 1));
            // Floor 99 is not in the building.
            store.storeFavorite(new Favorite(30, 99, 0));
            Activity screen = App.start();
            store = RemoteCallActivity.getConfigStore();
            while (tooltip(screen) != null) {
                closeTooltip(screen);
            }
            // The slider closes the overlay as its recent call does not resolve: open it.
            FavoriteOverlay overlay = (FavoriteOverlay) screen.findViewById(R.id.favorites);
            if (!overlay.isOpen()) {
                overlay.performClick();
                App.run(500);
            }
            // With the recent call naming floor 99, a tap on slot 2 leaves it empty.
            tapEnd(screen.findViewById(R.id.favorite2), true);
            assertNull(store.getFavoritePair(2));

            // The slot still shows the favorite it had when the screen opened.
            store.storeFavorite(new Favorite(12, 99, 1));
            // The store now pairs 12 with 99 in slot 1, and the tap opens no screen, so follow
            // returns null.
            tapEnd(screen.findViewById(R.id.favorite1), true);
            App.run(2500);
            assertNull(App.follow());
        }
    }

    /**
     * A tooltip must be showing; with none, tooltip returns null and this call fails.
     */
    static String tooltipTitle(Activity screen) {
        return tooltip(screen).titleView.getText().toString();
    }
}
