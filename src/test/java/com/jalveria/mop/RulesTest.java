/*
 * Checks the rules under the screens directly: the site store that
 * RemoteCallActivity.getConfigStore() returns after a reset and start, MopPreferences, MopHelper's
 * version checks, ApiClient's key setup, the demo answers of MockResponseTask and
 * RegisterActivity's field checks. The static helpers floor, group, lifts and allowed build the
 * JSON shapes that setGroupConfig and setFloorAccess read. ApiClient keeps the request and the
 * car's position in static fields, so the demo tests set them before each answer and see them
 * change between calls.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on: sites, the site store, preferences, version checks, the demo
 * server's moves and the registration form.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private SiteManager store;
    private Application app;

    @Before
    public void setUp() {
        App.reset();
        // The store is read only after the app has started, as on the screens.
        App.start();
        store = RemoteCallActivity.getConfigStore();
        app = RuntimeEnvironment.getApplication();
    }

    private Site addSite() {
        Site site = store.createSite();
        store.addSite(site);
        return site;
    }

    private static JSONObject floor(int index, String shortName, String number, int... types) throws Exception {
        // Each type becomes an object with a type field; a null short name or number leaves that
        // key out.
        JSONArray typeList = new JSONArray();
        for (int type : types) {
            typeList.put(new JSONObject().put("type", type));
        }
        JSONObject floor = new JSONObject().put("index", index).put("types", typeList);
        if (shortName != null)
            floor.put("short_name", shortName);
        if (number != null)
            floor.put("number", number);
        return floor;
    }

    private static JSONObject group(int id, JSONArray floors, JSONArray lifts) throws Exception {
        return new JSONObject().put("group_id", id).put("floor_conf", floors).put("lift_conf", lifts);
    }

    private static JSONArray lifts(String... names) throws Exception {
        JSONArray lifts = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            // Lift indexes start at 1 in list order.
            lifts.put(new JSONObject().put("index", i + 1).put("short_name", names[i]));
        }
        return lifts;
    }

    private static JSONArray allowed(int... floors) throws Exception {
        JSONArray allowed = new JSONArray();
        for (int floor : floors) {
            // Floor access lists floors by index only.
            allowed.put(new JSONObject().put("index", floor));
        }
        return allowed;
    }

    @Test
    public void groupConfigurationGivesFloorsLiftsAndCoordinates() throws Exception {
        Site site = addSite();
        // Floor 2's short name is empty, so its number is used; floor 3 has neither name nor
        // number.
        JSONArray low = new JSONArray().put(floor(1, "G", "1", 0, 2)).put(floor(2, "", "2", 0))
                .put(floor(3, null, null, 0));
        // Group 2 lists index 2 again, so only index 5 comes from it.
        JSONArray high = new JSONArray().put(floor(2, "Two", null, 1)).put(floor(5, "5", null, 0));
        // One text holds latitude, longitude and radius.
        JSONObject config = new JSONObject().put("site_coordinates", "60.5,24.25,300").put("locations",
                new JSONArray().put(new JSONObject().put("name", "Tower").put("groups",
                        new JSONArray().put(group(1, low, lifts("A", "B"))).put(group(2, high, lifts("C"))))));
        store.setGroupConfig(config);

        // One location row for the location with two groups.
        assertEquals(1, store.getDatabaseHandler().getLocationDao().countOf());
        // A short name wins over the number, a floor with neither is left out, and the first
        // group to list an index keeps it.
        List<Floor> floors = site.getAllowedFloorDefinitions();
        // Three floors: 1 shown as G, 2 from group 1, and 5 from group 2.
        assertEquals(3, floors.size());
        assertEquals("G", floors.get(0).mMark);
        assertEquals("2", floors.get(1).mMark);
        assertEquals(1, floors.get(1).mGroupId);
        assertEquals(5, floors.get(2).mIndex);
        assertEquals(60.5, store.getSiteLatitude(), 0.001);
        assertEquals(24.25, store.getSiteLongitude(), 0.001);
        assertEquals(300, store.getSiteRadius(), 0.001);

        // Lift names are looked up by index and group.
        assertEquals("C", store.getLiftShortName(1, 2));
        // Index 1 in group 2 is C, index 2 in group 1 is B, and index 3, which no group has, gives
        // an empty name.
        assertEquals("B", store.getLiftShortName(2, 1));
        assertEquals("", store.getLiftShortName(3, 1));

        // Coordinates without a radius leave the old ones.
        store.setSiteCoordinates("1.0,2.0");
        assertEquals(60.5, store.getSiteLatitude(), 0.001);

        // A building with two lifts names them too.
        store.clearCurrentSiteData();
        store.setGroupConfig(new JSONObject().put("locations", new JSONArray().put(new JSONObject()
                .put("name", "Tower").put("groups", new JSONArray().put(group(1, low, lifts("A", "B")))))));
        assertEquals("B", store.getLiftShortName(2, 1));
    }

    @Test
    public void floorAccessDisallowsOtherFloorsAndClearsFavoritesThatUseThem() throws Exception {
        Site site = addSite();
        JSONArray floors = new JSONArray().put(floor(1, "1", null, 0)).put(floor(2, "2", null, 0))
                .put(floor(3, "3", null, 0));
        store.setGroupConfig(new JSONObject().put("locations", new JSONArray().put(new JSONObject()
                .put("name", "Tower").put("groups", new JSONArray().put(group(1, floors, lifts()))))));
        // Favorites are (top floor, other floor, slot); getTopFavorite reads the first value.
        store.storeFavorite(new Favorite(3, 1, 1));
        store.storeFavorite(new Favorite(2, 1, 2));
        // Floor 8 is not in the building: the favorite goes with its other end.
        store.storeFavorite(new Favorite(8, 3, 3));
        // Allowing 1 and 2 drops floor 3, which clears the pairs in slots 1 and 3 while slot 2,
        // floors 2 and 1, stays.
        store.setFloorAccess(allowed(1, 2));
        assertEquals(2, site.getAllowedFloorDefinitions().size());
        assertNull(store.getFavoritePair(1));
        assertNotNull(store.getFavoritePair(2));
        assertNull(store.getFavoritePair(3));
    }

    @Test
    public void favoritePairsAndTheRecentCallFlags() {
        addSite();
        assertNull(store.getFavoritePair(0));
        store.storeFavorite(new Favorite(7, 3, 0));
        // The first-favorite flag reads true once after the first favorite, then false, and a
        // later store does not raise it again.
        assertTrue(store.consumeFirstFavoriteFlag());
        assertFalse(store.consumeFirstFavoriteFlag());
        store.storeFavorite(new Favorite(8, 3, 0));
        assertFalse(store.consumeFirstFavoriteFlag());

        // The recent call is in the favorites in either direction.
        assertFalse(store.isInFavorites());
        store.storeFavorite(new Favorite(3, 8, 2));
        // The other-favorites flag is raised by this store but not by the next one.
        assertTrue(store.consumeOtherFavoritesFlag());
        assertTrue(store.isInFavorites());
        store.storeFavorite(new Favorite(9, 1, 3));
        assertFalse(store.consumeOtherFavoritesFlag());
        // Deleting slot 2 empties only that slot; slot 3 still has 9 as its top floor.
        store.deleteFavorite(2);
        assertNull(store.getFavoritePair(2));
        assertEquals(9, store.getFavoritePair(3).getTopFavorite());
    }

    @Test
    public void deletingASiteSelectsTheOneLeftOrNone() {
        Site first = addSite();
        Site second = addSite();
        Site third = addSite();
        assertEquals(3, store.deleteSite(first.getSiteId()));
        // Deleting the first of three leaves the third selected; removing the current site selects
        // the second, and deleting it leaves site id 0, no site.
        assertEquals(third.getSiteId(), store.getSiteId());
        assertEquals(1, store.removeCurrentSite());
        assertEquals(second.getSiteId(), store.getSiteId());
        assertEquals(2, store.deleteSite(second.getSiteId()));
        assertEquals(0, store.getSiteId());
    }

    @Test
    public void preferencesSplitVersionsIntoMajorAndMinor() {
        MopPreferences preferences = new MopPreferences(app);
        // With nothing stored the defaults are common API 1.15 and a minimum MOP minor of 5.
        assertEquals(1, preferences.getCommonApiMajor());
        assertEquals(15, preferences.getCommonApiMinor());
        assertEquals(5, preferences.getMinimumMopApiMinor());
        SharedPreferences stored = app.getSharedPreferences("mop_preferences", 0);
        // Stored texts override the defaults and are split at the dot: 2.3 gives 2 and 3, and 1.12
        // gives minor 12.
        stored.edit().putString("mop_api_version", "2.3").putString("mimimum_common_api_version", "1.12").commit();
        assertEquals(2, preferences.getMopApiMajor());
        assertEquals(3, preferences.getMopApiMinor());
        assertEquals(12, preferences.getMinimumCommonApiMinor());
    }

    @Test
    public void versionRangeRunsFromTheMinimumToTheCurrentVersion() {
        // The range runs from 1.5 to 1.15 and is compared by number, so 1.9 lies inside; 1.4,
        // 1.16, 2.0 and empty text all give 103.
        assertEquals(0, MopHelper.checkVersionRange("1.5", app));
        assertEquals(0, MopHelper.checkVersionRange("1.9", app));
        assertEquals(0, MopHelper.checkVersionRange("1.15", app));
        assertEquals(103, MopHelper.checkVersionRange("1.4", app));
        assertEquals(103, MopHelper.checkVersionRange("1.16", app));
        assertEquals(103, MopHelper.checkVersionRange("2.0", app));
        assertEquals(103, MopHelper.checkVersionRange("", app));
        app.getSharedPreferences("mop_preferences", 0).edit().putString("mop_api_version", "2.1").commit();
        // With the MOP API at 2.1, the MOP check accepts 2.0 while checkVersionRange still refuses
        // it.
        assertEquals(0, MopHelper.checkMopVersionRange("2.0", app));
        assertEquals(103, MopHelper.checkVersionRange("2.0", app));
    }

    @Test
    public void clientKeyComesFromTheBundledKeystoreAndAStoredOneThatCannotBeReadFails() {
        // init succeeds with no site, but fails once the current site has a server URL and a
        // certificate that cannot be read.
        assertTrue(ApiClient.instance.init(app));
        Site site = addSite();
        site.setServerUrl("https://192.168.1.10:443/");
        site.setSiteCertificate(new byte[10]);
        assertFalse(ApiClient.instance.init(app));
    }

    private JSONObject answer(int request, int source, int destination) throws Exception {
        // Sets the request type and floors that ApiClient keeps in static fields, then has
        // MockResponseTask make the demo answer text directly and returns its message.
        ApiClient.instance.init(app);
        ApiClient.requestType = request;
        ApiClient.sourceFloor = source;
        ApiClient.destinationFloor = destination;
        String text = new MockResponseTask(ApiClient.instance, null).loadResponse();
        return new JSONObject(text).getJSONObject("message");
    }

    @Test
    public void demoServerGuidanceRules() throws Exception {
        // Upward from 9 the guidance is 1 with source 10, downward to 9 it is 2 with destination
        // 10, and across 31 either way it is 3, ending at 31 when going up.
        JSONObject up = answer(106, 9, 20);
        assertEquals("1", up.getString("call_guidance"));
        assertEquals(10, up.getInt("source_floor"));
        JSONObject down = answer(106, 20, 9);
        assertEquals("2", down.getString("call_guidance"));
        assertEquals(10, down.getInt("destination_floor"));
        JSONObject across = answer(106, 20, 35);
        assertEquals("3", across.getString("call_guidance"));
        assertEquals(31, across.getInt("destination_floor"));
        assertEquals("3", answer(106, 35, 20).getString("call_guidance"));
        JSONObject plain = answer(106, 5, 12);
        assertFalse(plain.has("call_guidance"));
        // An ordinary call places the car on a floor from 1 to 16, with its next landing between
        // the car and origin 5.
        int car = ApiClient.elevatorPosition;
        assertTrue(car >= 1 && car <= 16);
        int landing = ApiClient.nextLanding;
        assertTrue(landing >= Math.min(car, 5) && landing <= Math.max(car, 5));
    }

    @Test
    public void demoServerMovesTheCarOneFloorTowardTheOrigin() throws Exception {
        ApiClient.elevatorPosition = 8;
        ApiClient.nextLanding = 6;
        // From 8 toward origin 3 the car steps to 7, then 6; reaching landing 6 sets the next
        // landing to 3. From 2 it steps up to 3.
        assertEquals("7", answer(107, 3, 12).getString("elevator_position"));
        JSONObject atLanding = answer(107, 3, 12);
        assertEquals("6", atLanding.getString("elevator_position"));
        assertEquals("3", atLanding.getString("next_landing"));
        ApiClient.elevatorPosition = 2;
        assertEquals("3", answer(107, 3, 12).getString("elevator_position"));
    }

    @Test
    public void registrationFieldChecks() {
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // An address part accepts leading zeros, a trailing dot and empty text, but not 256; a
        // port must be present and at most 65535.
        assertTrue(form.isValidIpSegment("255"));
        assertTrue(form.isValidIpSegment("007"));
        assertTrue(form.isValidIpSegment("12."));
        assertTrue(form.isValidIpSegment(""));
        assertFalse(form.isValidIpSegment("256"));
        assertTrue(form.isValidPort("65535"));
        assertFalse(form.isValidPort("65536"));
        assertFalse(form.isValidPort(""));
    }

    @Test
    public void stateAnswerWithTheAllowedFloorsChangesNothing() throws Exception {
        App.registerSite();
        int[] all = new int[40];
        for (int i = 0; i < 40; i++) {
            all[i] = i + 1;
        }
        // Allowing all 40 floors matches the current set, so no screen opens; allowing three opens
        // the error and leaves three floors.
        App.stateAnswer(all);
        assertNull(App.follow());
        App.stateAnswer(all[0], all[1], all[2]);
        assertEquals(ErrorActivity.class, App.follow().getClass());
        assertEquals(3, RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size());
    }
}
