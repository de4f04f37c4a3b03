package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalveria.democall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The site list, settings, terms, copyright and error screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesAndSettingsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with no registered site until it registers
        // one; the first error701 case depends on this.
        App.reset();
    }

    /** Registers two buildings and starts the app again, which opens the site list. */
    static MultiSiteActivity twoSites() {
        App.registerSite();
        App.register(Robolectric.buildActivity(RegisterActivity.class).setup().get(),
                "192", "168", "1", "11", "", "123", "456", "789");
        // The cast holds only when more than one site exists, because App.start then opens the
        // site list.
        return (MultiSiteActivity) App.start();
    }

    /** Long-presses the row and picks the context menu item with this title. */
    static void contextMenu(MultiSiteActivity screen, int position, String title) {
        ListView list = screen.getSiteList();
        // Calls the long-click listener directly and passes the row's position as both the
        // position and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        // Lets the context menu dialog appear before it is read as the latest dialog.
        App.settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their toString text; if none matches, nothing is clicked.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        // Lets the chosen action take effect, such as showing the rename field or the delete
        // confirmation.
        App.settle();
    }

    @Test
    public void siteListShowsTheSitesAndConnectsToTheTappedOne() {
        MultiSiteActivity screen = twoSites();
        ListView list = screen.getSiteList();
        // Two sites plus the "New building" row, which is always last, at index 2.
        assertEquals(3, list.getCount());
        assertEquals("New building", ((Site) list.getItemAtPosition(2)).getSiteName());
        Site second = (Site) list.getItemAtPosition(1);
        FloorScreensTest.pick(list, 1);
        // The label names the tapped site and stays visible until the next screen is followed.
        assertEquals("Connecting to Demo Tower…", App.text(screen, R.id.multiSiteConnecting));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.multiSiteConnecting).getVisibility());
        assertEquals(FloorListActivity.class, App.follow().getClass());
        assertEquals(second.getSiteId(), RemoteCallActivity.getConfigStore().getSiteId());
    }

    @Test
    public void newBuildingRowOpensRegistrationAndBackKeepsTheSiteOfEntry() {
        MultiSiteActivity screen = twoSites();
        int entry = RemoteCallActivity.getConfigStore().getSites().get(1).getSiteId();
        // Makes the second site the entry site, so the final check proves that backing out of
        // registration restores it.
        RemoteCallActivity.getConfigStore().selectSite(entry);
        screen = (MultiSiteActivity) Robolectric.buildActivity(MultiSiteActivity.class).setup().get();
        FloorScreensTest.pick(screen.getSiteList(), 2);
        Activity register = App.follow();
        assertEquals(RegisterActivity.class, register.getClass());
        App.back(register);
        App.back(screen);
        assertTrue(screen.isFinishing());
        assertEquals(entry, RemoteCallActivity.getConfigStore().getSiteId());
    }

    @Test
    public void settingsButtonAndRenameThatSavesOnDoneAndIgnoresEmptyAndUsedNames() {
        MultiSiteActivity screen = twoSites();
        screen.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class, App.follow().getClass());
        int id = RemoteCallActivity.getConfigStore().getSites().get(0).getSiteId();
        // Each name is tried in turn: empty, then one that differs from the other site's "Demo
        // Tower" only in case, then a new name; only "North Wing" is expected to be saved.
        for (String name : new String[] { "", "demo tower", "North Wing" }) {
            contextMenu(screen, 0, "Rename");
            ViewGroup row = (ViewGroup) screen.getSiteList().getChildAt(0);
            // The rename text field is the row's last child view.
            EditText field = (EditText) row.getChildAt(row.getChildCount() - 1);
            field.setText(name);
            // Pressing Done on the keyboard is what commits the new name.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            App.settle();
        }
        assertEquals("North Wing", siteName(id));
        assertEquals("Demo Tower", RemoteCallActivity.getConfigStore().getSites().get(1).getSiteName());
    }

    @Test
    public void renameOnAScrolledListOpensATextFieldOnTheTappedRow() {
        App.registerSite();
        SiteManager store = RemoteCallActivity.getConfigStore();
        // Twelve more sites give 13 sites and 14 rows, enough for the list to scroll.
        for (int i = 1; i <= 12; i++) {
            Site site = store.createSite();
            site.setSiteName("Wing " + i);
            store.addSite(site);
        }
        MultiSiteActivity screen = (MultiSiteActivity) App.start();
        ListView list = screen.getSiteList();
        list.setSelection(10);
        App.settle();
        int id = ((Site) list.getItemAtPosition(10)).getSiteId();
        contextMenu(screen, 10, "Rename");
        // Converts adapter position 10 to a child index, because ListView children are only the
        // visible rows.
        ViewGroup row = (ViewGroup) list.getChildAt(10 - list.getFirstVisiblePosition());
        EditText field = (EditText) row.getChildAt(row.getChildCount() - 1);
        // Masks to the class bits so that flags such as capitalization don't affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        field.setText("East Wing");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        App.settle();
        assertEquals("East Wing", siteName(id));
    }

    /**
     * Linear search by id; returns null when no site has that id.
     */
    static String siteName(int id) {
        for (Site site : RemoteCallActivity.getConfigStore().getSites()) {
            if (site.getSiteId() == id)
                return site.getSiteName();
        }
        return null;
    }

    @Test
    public void deleteIsConfirmedAndDeletingTheLastSiteLeadsToRegistration() {
        MultiSiteActivity screen = twoSites();
        // Deletes row 0 twice and confirms each time with the positive button, so the count goes
        // from 1 to 0.
        for (int remaining = 1; remaining >= 0; remaining--) {
            contextMenu(screen, 0, "Delete");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            App.settle();
            assertEquals(remaining, RemoteCallActivity.getConfigStore().getSiteCount());
        }
        assertTrue(screen.isFinishing());
        // With no site left, the list finishes and opens registration.
        assertEquals(RegisterActivity.class, App.follow().getClass());
    }

    @Test
    public void settingsAreSavedOnBackAndTheNextFloorScreenFollowsTheChoice() {
        Activity list = App.registerSite();
        list.findViewById(R.id.settingsButton).performClick();
        Activity settings = App.follow();
        assertEquals("Version 1.0", App.text(settings, R.id.settingsVersion));
        // Each click toggles its option; sounds and data collection are expected to be off
        // afterwards, so one click each turns them off.
        settings.findViewById(R.id.radioSlider).performClick();
        settings.findViewById(R.id.useSounds).performClick();
        settings.findViewById(R.id.useCollectData).performClick();
        // The choices are saved when leaving with back, not when clicked.
        App.back(settings);
        MopPreferences preferences = new MopPreferences(RuntimeEnvironment.getApplication());
        assertEquals(preferences.UI_SLIDER, preferences.getUiType());
        assertFalse(preferences.isUseSounds());
        assertFalse(preferences.isCollectUserData());
        // The floor screen opened after settings follows the saved UI type, here the slider.
        assertEquals(SliderActivity.class, App.follow().getClass());
    }

    @Test
    public void termsAndCopyrightLabelsOpenTheirTexts() {
        App.registerSite();
        // Opens settings directly with the STARTED extra instead of through the settings button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("STARTED", 2);
        Activity settings = App.open(intent);
        FloorScreensTest.touch(settings.findViewById(R.id.settingsTerms), MotionEvent.ACTION_DOWN, 1, 1);
        Activity terms = App.follow();
        assertTrue(App.text(terms, R.id.termsOfUse).startsWith("Terms of use of Demo Call\n"));
        // The Agree button stays hidden when the terms are opened from settings.
        assertEquals(View.GONE, terms.findViewById(R.id.button_Agree).getVisibility());
        FloorScreensTest.touch(settings.findViewById(R.id.copyright), MotionEvent.ACTION_DOWN, 1, 1);
        Activity copyright = App.follow();
        assertTrue(App.text(copyright, R.id.copyright).startsWith("Demo Call\nCopyright"));
    }

    static ErrorActivity error(int code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("ERROR_NOTE_ID", code);
        return (ErrorActivity) App.open(intent);
    }

    @Test
    public void errorScreenShowsTheTextOfEachCode() {
        App.start();
        ErrorActivity screen = error(101);
        assertEquals("The server did not understand the request.", App.text(screen, R.id.errorText));
        // showError replaces the text on the same screen without opening a new activity.
        screen.showError(1055);
        assertEquals("The call could not be made.", App.text(screen, R.id.errorText));
        screen.showError(12345);
        assertEquals("Cannot reach the server.", App.text(screen, R.id.errorText));
        screen.showError(2010);
        assertEquals("No floors are available for you in this building.", App.text(screen, R.id.errorText));
        App.back(screen);
        assertTrue(screen.isFinishing());
        // Code 802 makes the error screen finish as soon as it opens.
        assertTrue(error(802).isFinishing());
    }

    @Test
    public void error701LeadsToRegistrationWithNoSiteAndToTheSiteListWithSeveral() {
        App.start();
        // Back on error 701 leads to registration when no site exists and to the site list once
        // two sites exist.
        App.back(error(701));
        assertEquals(RegisterActivity.class, App.follow().getClass());
        twoSites();
        App.back(error(701));
        assertEquals(MultiSiteActivity.class, App.follow().getClass());
    }

    @Test
    public void fireCodeSetsFireModeAndTheStateSyncDoesNotShowItAgain() {
        App.registerSite();
        MOPApplication.getInstance().onError(1064);
        assertEquals("Fire alarm: do not use the lifts.", App.text(App.follow(), R.id.errorText));
        // A second 1064 while fire mode is on opens no screen, so follow returns null.
        MOPApplication.getInstance().onError(1064);
        assertEquals(null, App.follow());
        // A different code opens the error screen again.
        MOPApplication.getInstance().onError(2001);
        assertEquals(ErrorActivity.class, App.follow().getClass());
    }

    @Test
    public void trackingReachesTheAnalyticsStandInOnlyInRemoteCallModeWithDataCollectionOn() {
        // The tracker is shared across tests and keeps every recorded call, so it is cleared
        // first.
        com.a.a.a.e tracker = com.a.a.a.e.a();
        tracker.calls.clear();
        App.start();
        // In the default mode nothing is recorded.
        assertTrue(tracker.calls.isEmpty());
        RemoteConfig.defaultMode = RemoteMode.RemoteCall;
        App.start();
        assertTrue(tracker.calls.contains("start RemoteCallActivity"));
        assertTrue(tracker.calls.contains("pageView"));
        tracker.calls.clear();
        // With data collection off, a restart records "stop" and no new start.
        new MopPreferences(RuntimeEnvironment.getApplication()).setCollectUserData(false);
        App.start();
        assertFalse(tracker.calls.contains("start RemoteCallActivity"));
        assertTrue(tracker.calls.contains("stop"));
    }
}
