/*
 * Maps a site and its settings to the "site" table through ORMLite annotations, with eagerly
 * loaded foreign collections of floors, favorites, lifts and locations. Code that loads or creates
 * a Site sets the collections through initCollections, and that call also seeds the favorite
 * slots. setGroupConfig turns a JSON group configuration into locations, groups, floors, lifts and
 * site coordinates. setFloorAccess then marks which floors are allowed and clears favorites that
 * point at disallowed floors. Favorites are fixed slots addressed by their index and are updated
 * in place, never added or removed after seeding. Most JSON and SQL exceptions are swallowed, so a
 * failed parse keeps whatever was already added.
 */
package com.jalveria.mop;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "site")
public class Site {

    //Primary id
    @DatabaseField(generatedId = true)
    private int Id;

    //Site data
    @DatabaseField
    private String mSiteName;

    /**
     * Stored as a raw byte array column; removeCertificate writes a one-byte array here instead of
     * null.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] mSiteCertificate;

    @DatabaseField
    private String mServerToken;

    @DatabaseField
    private int mSiteCatalyst;

    @DatabaseField
    private boolean mSiteRegistered;

    @DatabaseField
    private int mCountryCode;

    @DatabaseField
    private String mServerUrl;
    @DatabaseField
    private String mOrginalServerUrl;

    @DatabaseField
    private float mSiteLattitude;
    @DatabaseField
    private float mSiteLongitude;
    @DatabaseField
    private float mSiteRadius;

    @DatabaseField
    private String mOrginalSiteName;

    @DatabaseField
    private String mPassPhase;

    /**
     * Field defaults apply when the no-argument constructor builds the object; values read from
     * the database overwrite them.
     */
    @DatabaseField
    private boolean mWelcomeScreenShown = false;

    @DatabaseField
    private boolean mConfigUpdateNeeded = true;

    @DatabaseField
    private String mCommonApiVersion = "";

    @DatabaseField
    private String mMopApiVersion = "";

    //Floors
    @ForeignCollectionField(eager = true, orderAscending = true, orderColumnName = "mIndex" )
    private ForeignCollection<Floor> mFloorList;

    //Favorites
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Favorite> mFavorites;

    //Lifts
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Lift> mLifts;

    //Locations
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Location> mLocations;

    /**
     * Sentinel for an unused top or bottom floor in a favorite slot; getFavoritePair,
     * deleteFavorite and the seeding in initCollections compare against or store this value.
     */
    private final int EMPTY_FAVORITE = Favorite.FAVORITE_EMPTY;
    
    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public Site() {

    }

    /**
     * Every collection method in this class iterates these fields, so they must be set first,
     * either here or by ORMLite when it loads a row.
     */
    public void initCollections(ForeignCollection<Floor> floors, ForeignCollection<Favorite> favorites,
            ForeignCollection<Lift> lifts, ForeignCollection<Location> locations) {
        mFloorList = floors;
        mFavorites = favorites;
        mLifts = lifts;
        mLocations = locations;
        // Seeding happens only when there are no favorites yet, so calling this again on a loaded
        // site adds no duplicates. Adding to a ForeignCollection also inserts into the database.
        if (mFavorites.size() == 0) {
            // Creates slots 0 to 3, each with both floors set to the empty sentinel.
            for (int i = 0; i < 4; i++) {
                Favorite favorite = new Favorite(EMPTY_FAVORITE, EMPTY_FAVORITE, i, this);
                mFavorites.add(favorite);
            }
        }
    }

    /**
     * Matches on slot index and copies the values into the existing element, so the stored row
     * keeps its id. If no slot has that index, nothing is stored.
     */
    public void storeFavorite(Favorite favorite) {
        for (Favorite f : mFavorites) {
            if (f.getFavoriteIndex() == favorite.getFavoriteIndex()) {
                f.setBottomFavorite(favorite.getBottomFavorite());
                f.setTopFavorite(favorite.getTopFavorite());
                f.setFavoriteIndex(favorite.getFavoriteIndex());
                f.setSite(this);
                try {
                    // An SQL failure is ignored, so the in-memory slot can differ from the
                    // database row.
                    mFavorites.update(f);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Clears both floors instead of removing the slot, so the number of slots stays fixed. An
     * unknown index changes nothing.
     */
    public void deleteFavorite(int index) {
        for (Favorite f : mFavorites) {
            if (f.getFavoriteIndex() == index) {
                f.setTopFavorite(EMPTY_FAVORITE);
                f.setBottomFavorite(EMPTY_FAVORITE);
                try {
                    mFavorites.update(f);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Reports whether slot 0's pair also appears in any other slot, in either order. For example,
     * slot 0 holding (3,7) and another slot holding (7,3) gives true. If slot 0 is missing or has
     * an empty floor, getFavoritePair returns null and the result is false.
     */
    public boolean isInFavorites() {
        boolean inFav = false;
        Favorite comparedFavorite = getFavoritePair(0);
        if (comparedFavorite != null) {
            int i = 0;
            for (Favorite f : mFavorites) {
                // Skips the first element in iteration order by position, not by comparing its
                // favorite index.
                if (i != 0) {
                    if ((f.getBottomFavorite() == comparedFavorite.getBottomFavorite()
                            && f.getTopFavorite() == comparedFavorite.getTopFavorite()) ||
                            (f.getBottomFavorite() == comparedFavorite.getTopFavorite()
                                    && f.getTopFavorite() == comparedFavorite.getBottomFavorite())) {
                        inFav = true;
                    }
                }
                i++;
            }
        }
        return inFav;
    }

    /**
     * Returns a new list. Adding to or removing from it does not change the collection or the
     * database.
     */
    public List<Favorite> getFavorites() {
        return new ArrayList<Favorite>(mFavorites);
    }
    
    public List<Floor> getFloorDefinitions() {
        return new ArrayList<Floor>(mFloorList);
    }

    /**
     * Scans every floor and keeps the last match, so a duplicate index returns the later floor.
     * Returns null when no floor has the index.
     */
    public Floor getFloorWithIndex(int index) {
        Floor retFloor = null;
        for (Floor f : mFloorList) {
            if (f.mIndex == index) {
                retFloor = f;
            }
        }
        return retFloor;
    }
    
    /**
     * Returns only floors with mAllowed set, sorted by ascending mIndex.
     */
    public List<Floor> getAllowedFloorDefinitions() {
        List<Floor> returnList = new ArrayList<Floor>();
        for (Floor f : mFloorList) {
            if (f.mAllowed) {
                returnList.add(f);
            }
        }
        Collections.sort(returnList, new Comparator<Floor>() {
            @Override
            public int compare(Floor s1, Floor s2) {
                return s1.mIndex - s2.mIndex;
            }
        });
        return returnList;
    }

    public boolean getConfigUpdateNeeded() {
        return mConfigUpdateNeeded;
    }

    /**
     * Adds floors for one group and skips any index already in the list, so the first group that
     * defines a floor keeps it. The name comes from short_name, or from number if short_name is
     * null or empty. A floor with neither is not added.
     */
    void setFloorDefinitions(JSONArray floorList, int group) {
        try {
            for (int i = 0, length = floorList.length(); i < length; i++) {
                JSONObject jFloor = floorList.getJSONObject(i);
                JSONArray types = jFloor.getJSONArray("types");
                // Bitmask of the floor's available types
                int typesAvail = 0;
                for (int j = 0, typesJsonLengths = types.length(); j < typesJsonLengths; j++) {
                    // Each type value t sets bit 2^t. For example, types 0 and 2 give 1 | 4 = 5.
                    typesAvail |= (int) Math.pow(2, types.getJSONObject(j).getInt("type"));
                }
                int index = jFloor.getInt("index");
                boolean found = false;
                for (Floor f : mFloorList) {
                    if (f.mIndex == index) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Checks isNull first because getString on a JSON null would not give a usable
                    // name.
                    if (!jFloor.isNull("short_name") && jFloor.getString("short_name").length() > 0) {
                        mFloorList.add(new Floor(index, jFloor.getString("short_name"), true, this, group, typesAvail));
                    }
                    else if (!jFloor.isNull("number") && jFloor.getString("number").length() > 0) {
                        mFloorList.add(new Floor(index, jFloor.getString("number"), true, this, group, typesAvail));
                    }
                }
            }
        } catch (JSONException ignored) {
        }

    }

    /**
     * Unlike floors, lifts are not checked for duplicate indexes, and entries without a short_name
     * are skipped.
     */
    void setLiftDefinitions(JSONArray floorList, int group) {
        try {
            for (int i = 0, length = floorList.length(); i < length; i++) {
                JSONObject jFloor = floorList.getJSONObject(i);
                if (!jFloor.isNull("short_name") && jFloor.getString("short_name").length() > 0) {
                    mLifts.add(new Lift(jFloor.getInt("index"), jFloor.getString("short_name"), true, this, group));
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Adds to the existing floors, lifts and locations without clearing them; clearGroupCofig
     * empties those lists first. A JSONException anywhere aborts the rest of the parse, including
     * the coordinates.
     */
    public void setGroupConfig(JSONObject groupConfig) {
        try {
            if (groupConfig.has("locations") && !groupConfig.isNull("locations")) {
                JSONArray locations = groupConfig.getJSONArray("locations");
                for (int i = 0, length = locations.length(); i < length; i++) {
                    JSONObject jLocation = locations.getJSONObject(i);
                    Location loc = null;
                    // Creates and adds a Location only when it has a non-empty name. Otherwise loc
                    // stays null and that location's groups are skipped below.
                    if (!jLocation.isNull("name") && jLocation.getString("name").length() > 0) {
                        loc = new Location(this, jLocation.getString("name"));
                        mLocations.add(loc);
                    }
                    if (jLocation != null && jLocation.has("groups") && !jLocation.isNull("groups")) {
                        JSONArray jGroups = jLocation.getJSONArray("groups");
                        if (jGroups != null) {
                            for (int j = 0, groupLength = jGroups.length(); j < groupLength; j++) {
                                JSONObject jGroup = jGroups.getJSONObject(j);
                                if (jGroup != null) {
                                    int groupId = jGroup.getInt("group_id");
                                    if (loc != null) {
                                        loc.addGroup(new Group(groupId, loc, this));
                                        // A group without floor_conf or lift_conf throws here and
                                        // ends the whole parse.
                                        setFloorDefinitions(jGroup.getJSONArray("floor_conf"), groupId);
                                        setLiftDefinitions(jGroup.getJSONArray("lift_conf"), groupId);
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // Coordinates are read only after every location has been processed.
            if (groupConfig.has("site_coordinates") && !groupConfig.isNull("site_coordinates")) {
                setSiteCoordinates(groupConfig.getString("site_coordinates"));
            }
        } catch (JSONException ignored) {
        }
    }

    // Parses "latitude,longitude,radius"
    public void setSiteCoordinates(String latLongStr) {
        // Splits the string by hand into at most three comma-separated parts. For "60.1,24.9,150",
        // the first comma is at 4, giving "60.1" and next start 5. The next comma is at 9, giving
        // "24.9" and next start 10. There is no further comma, so the last part runs to the end
        // (13), giving "150". Parts after a third comma are ignored. An empty string leaves all
        // three parts null, and a null string throws.
        String[] latlongsplit = new String[3];
        if (latLongStr.length() > 0) {
            int lastIdx = 0;
            for (int i = 0; i < latlongsplit.length; i++) {
                // With only two parts, such as "60.1,24.9", the start index reaches 10, which is
                // past the length of 9, so the loop stops and the third part stays null.
                if (lastIdx > latLongStr.length()) {
                    break;
                }
                int commaIdx = latLongStr.indexOf(',', lastIdx);
                // No further comma means the current part runs to the end of the string.
                if (commaIdx == -1
                        && (commaIdx < latLongStr.length())) {
                    commaIdx = latLongStr.length();
                }
                latlongsplit[i] = latLongStr.substring(lastIdx, commaIdx);
                // Moves the start index past this part and its following comma.
                lastIdx += latlongsplit[i].length() + 1;
            }
        }
        // Values are applied only when all three parts exist. A non-numeric part throws partway
        // through, so latitude may already be set while longitude and radius keep their old
        // values.
        if (latlongsplit[2] != null) {
            try {
                setSiteLatitude(Float.valueOf(latlongsplit[0]));
                setSiteLongitude(Float.valueOf(latlongsplit[1]));
                setSiteRadius(Float.valueOf(latlongsplit[2]));
            } catch (NumberFormatException ignored) {
            }

        }
    }

    /**
     * Returns a new list, so changes to it do not reach the collection.
     */
    public List<Lift> getLifts() {
        return new ArrayList<Lift>(mLifts);
    }

    /**
     * Empties floors, lifts and locations but leaves the favorites as they are.
     */
    public void clearGroupCofig() {
        mFloorList.clear();
        mLifts.clear();
        mLocations.clear();
    }

    /**
     * Appends each lift to the collection, with no check for duplicates.
     */
    public void setLifts(List<Lift> lifts) {
        for (Lift l : lifts) {
            mLifts.add(l);
        }
    }

    /**
     * Sets each floor to allowed only if its index appears in the array, and writes each floor
     * back to the database. A JSON error stops the loop partway: the current floor is already set
     * to false but not saved. The favorites check still runs afterwards.
     */
    public void setFloorAccess(JSONArray jsonArray) {
        try {
            JSONObject floorObj;
            int length = jsonArray.length();
            for (Floor f : mFloorList) {
                f.mAllowed = false;
                for (int i = 0; i < length; i++) {
                    floorObj = jsonArray.getJSONObject(i);
                    if (f.mIndex == floorObj.getInt("index")) {
                        f.mAllowed = true;
                        break;
                    }
                }
                mFloorList.update(f);
            }
        } catch (JSONException ignored) {
        } catch (SQLException ignored) {
        }
        checkForInvalidFavorites();
    }

    /**
     * A slot is cleared when its top or bottom floor exists in the floor list but is not allowed.
     * For example, slot (3,7) with floor 7 disallowed becomes two empty sentinels. Floors that are
     * missing from the list leave the slot unchanged.
     */
    void checkForInvalidFavorites() {
        Floor topF;
        Floor bottomF;
        for (Favorite favorite : mFavorites) {
            topF = getFloorWithIndex(favorite.getTopFavorite());
            bottomF = getFloorWithIndex(favorite.getBottomFavorite());
            if (topF != null || bottomF != null) {
                //At least one of the existing favorites is found
                for (Floor floor : mFloorList) {
                    if (!floor.mAllowed) {
                        if ((topF != null && floor.mIndex == topF.mIndex)
                                || (bottomF != null && floor.mIndex == bottomF.mIndex)) {
                            deleteFavorite(favorite.getFavoriteIndex());
                        }
                    }
                }
            }
        }
    }

    public int getSiteId() {
        return Id;
    }

    public void setSiteId(int siteId) {
        this.Id = siteId;
    }

    public byte[] getSiteCertificate() {
        return mSiteCertificate;
    }

    public void setSiteCertificate(byte[] siteCertificate) {
        this.mSiteCertificate = siteCertificate;
    }

    /**
     * Stores a one-byte array rather than null, so getSiteCertificate then returns that array.
     */
    public void removeCertificate() {
        this.mSiteCertificate = new byte[]{0};
    }
    
    public boolean getWelcomeShown() {
        return mWelcomeScreenShown;
    }


    public void setWelcomeShown(boolean welcomeShown) {
        this.mWelcomeScreenShown = welcomeShown;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.mServerUrl = serverUrl;
    }

    public String getOriginalSiteName() {
        return mOrginalSiteName;
    }

    public void setOriginalSiteName(String mOriginalSiteName) {
        this.mOrginalSiteName = mOriginalSiteName;
    }

    public String getPassPhase() {
        return mPassPhase;
    }

    public void setPassPhase(String passPhase) {
        this.mPassPhase = passPhase;
    }

    public String getServerToken() {
        return mServerToken;
    }

    public void setConfigUpdateNeeded(boolean mConfigUpdateNeeded) {
        this.mConfigUpdateNeeded = mConfigUpdateNeeded;
    }

    public void setCommonApiVersion(String mCommonApiVer) {
        this.mCommonApiVersion = mCommonApiVer;
    }

    public void setMopApiVersion(String mMopApiVer) {
        this.mMopApiVersion = mMopApiVer;
    }

    public String getSiteCommonApiVersion() {
        return mCommonApiVersion;
    }

    public String getSiteMopApiVersion() {
        return mMopApiVersion;
    }

    public void setServerToken(String mServerToken) {
        this.mServerToken = mServerToken;
    }

    void setSiteLatitude(float latitude) {
        mSiteLattitude = latitude;
    }

    void setSiteLongitude(float longitude) {
        mSiteLongitude = longitude;
    }

    public float getSiteLatitude() {
        return mSiteLattitude;
    }

    public float getSiteLongitude() {
        return mSiteLongitude;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public void setSiteName(String siteName) {
        this.mSiteName = siteName;
    }

    public boolean getRegistered() {
        return mSiteRegistered;
    }

    public void setRegistered(boolean registered) {
        this.mSiteRegistered = registered;
    }

    public String getOrginalServerUrl() {
        return mOrginalServerUrl;
    }

    public void setOriginalServerUrl(String orginalServerUrl) {
        this.mOrginalServerUrl = orginalServerUrl;
    }

    public int getSiteCatalyst() {
        return mSiteCatalyst;
    }

    public void setSiteCatalyst(int siteCatalyst) {
        this.mSiteCatalyst = siteCatalyst;
    }

    void setSiteRadius(float radius) {
        mSiteRadius = radius;
    }
    public float getSiteRadius() {
        return mSiteRadius;
    }


    /**
     * Returns the result of cloneFavorite rather than the stored element itself. Returns null when
     * no slot has the index or when either floor is the empty sentinel.
     */
    public Favorite getFavoritePair(int index) {
        for (Favorite f : mFavorites) {
            if (f.getFavoriteIndex() == index) {
                if (f.getTopFavorite() != EMPTY_FAVORITE && f.getBottomFavorite() != EMPTY_FAVORITE) {
                    return f.cloneFavorite();
                }
            }
        }
        return null;
    }
}
