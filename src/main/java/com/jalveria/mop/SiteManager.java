/*
 * Keeps in-memory copies of the stored sites and of the two key/value API tables, loaded once
 * through the ORMLite helper when constructed, and tracks one current site that most methods read
 * or change. Setters that end in saveCurrentSite write the whole current site back to its table,
 * while setRegistered, setServerToken, setSiteName, setSiteCoordinates and the version and
 * original-name setters change only the in-memory object until a later save. Deleting a site
 * removes its child rows by their mSite_id column before the site row, then resolveCurrentSite
 * chooses what becomes current. Every SQLException is caught and dropped, so callers see no error.
 */
package com.jalveria.mop;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteManager {

	private Site currentSite=null;
	private DatabaseHandler dbHelper = null;
	private List<Site> sites = null;
    private List<CommonSchema> commonApis = null;
    private List<MopSchema> mopApis = null;
    /**
     * These two flags are set by storeFavorite from the slots as they were before the store, and
     * each is read once and cleared by its consume method.
     */
    private boolean firstFavoriteCleared = false;
    private boolean otherFavoritesCleared = false;
	
	public SiteManager(Context context) {
		sites = new ArrayList<Site>();
        commonApis = new ArrayList<CommonSchema>();
        mopApis = new ArrayList<MopSchema>();

		dbHelper = OpenHelperManager.getHelper(context, DatabaseHandler.class);
		
		loadFromDatabase();
	}
	
	private void loadFromDatabase() {
		try {
			// If a query throws, the queries after it are skipped and their lists stay as the
			// empty lists made in the constructor.
			sites = dbHelper.getSiteDao().queryForAll();
            commonApis = dbHelper.getCommonApiDao().queryForAll();
            mopApis = dbHelper.getMopApiDao().queryForAll();
		} catch (SQLException e) {
		}
		
		// The first loaded site becomes current; with no stored sites currentSite stays null and
		// the getters fall back to their defaults.
		if (!sites.isEmpty())
			currentSite = sites.get(0);
	}
	
	public boolean isWelcomeShown() {
		// With no current site this reports true, as if the welcome had already been shown.
		if (currentSite != null)
			return currentSite.getWelcomeShown();
		else
			return true;
	}

    public boolean isConfigUpdateNeeded() {
        // Having no current site counts as needing a config update.
        return (currentSite == null || currentSite.getConfigUpdateNeeded());
    }

    public void clearCurrentSiteData() {
        // Unlike deleteSite, favorites and the site row itself are kept; only floors, lifts,
        // groups, locations and the group config are cleared before saving.
        if (currentSite != null) {
            deleteFloors(currentSite.getSiteId());
            deleteLifts(currentSite.getSiteId());
            deleteGroups(currentSite.getSiteId());
            deleteLocations(currentSite.getSiteId());
            currentSite.clearGroupCofig();
            saveCurrentSite();
        }
    }

    public String getCommonApiVersion() {
        if (currentSite != null) {
            return currentSite.getSiteCommonApiVersion();
        } else {
            return "";
        }
    }

    /**
     * Both the lift index and the group id must match; empty string when nothing matches or no
     * site is current.
     */
    public String getLiftShortName(int liftId, int groupId) {
        if (currentSite != null) {
            List<Lift> lifts = currentSite.getLifts();
            if (lifts.size() > 0) {
                for (Lift lift : lifts) {
                    if (lift.getIndex() == liftId && lift.getGroupId() == groupId)
                        return lift.getShortName();
                }
            }
        }

        return "";
    }
	
	public void selectSite(int siteId) {
		// The loop does not stop at a match, so if two sites share an id the last one wins; an
		// unknown id leaves currentSite unchanged.
		for (Site site : sites) {
			if (site.getSiteId() == siteId)
				currentSite = site;
		}
	}
	
	public void storeFavorite(Favorite favorite) {
        // Example: storing index 0 while slot 0 is empty sets firstFavoriteCleared; storing index
        // 2 while slots 1 to 3 are all empty sets otherFavoritesCleared. With no current site
        // every pair reads null, so the matching flag becomes true even though nothing gets
        // stored.
        if (favorite.getFavoriteIndex() == 0) {
            firstFavoriteCleared = getFavoritePair(0) == null;
        } else {
            Favorite fav1 = getFavoritePair(1);
            Favorite fav2 = getFavoritePair(2);
            Favorite fav3 = getFavoritePair(3);

            otherFavoritesCleared = (fav1 == null && fav2 == null && fav3 == null);
        }

		if (currentSite != null) {
			currentSite.storeFavorite(favorite);
			saveCurrentSite();
		}
	}
	
	public void addSite(Site site) {
		// The row is created through a fresh DAO on a new AndroidConnectionSource; the site is
		// still added to the list and made current even if either database step fails.
		ConnectionSource cs = new AndroidConnectionSource(dbHelper);
		
        try {
            DaoManager.createDao(cs, Site.class).create(site);
		} catch (SQLException e) {
		}
        // Create sub-collections
        try {
            site.initCollections(
                    dbHelper.getSiteDao().getEmptyForeignCollection("mFloorList"),
                    dbHelper.getSiteDao().getEmptyForeignCollection("mFavorites"),
                    dbHelper.getSiteDao().getEmptyForeignCollection("mLifts"),
                    dbHelper.getSiteDao().getEmptyForeignCollection("mLocations"));
        } catch (SQLException e) {
        }

		sites.add(site);
		currentSite = site;
	}
	
	/**
	 * Each renamed site is written at once through updateSite, whether or not it is the current
	 * site.
	 */
	public void renameSite(String name, int siteId) {
		for (Site site : sites) {
			if (site.getSiteId() == siteId) {
				site.setSiteName(name);
				updateSite(site);
			}
		}
	}

    public void addCommonApi(String key, String value) {
        CommonSchema common = new CommonSchema();
        common.setKeyAndValue(key, value);
        // Added to memory before the insert, so the entry stays in the list even if the insert
        // fails; duplicate keys are not checked here.
        commonApis.add(common);

        ConnectionSource cs = new AndroidConnectionSource(dbHelper);

        try {
            DaoManager.createDao(cs, CommonSchema.class).create(common);
        } catch (SQLException e) {
        }
    }
	
	public void setFloorAccess(JSONArray floorAccess) {
		if (currentSite != null)
        {
            currentSite.setFloorAccess(floorAccess);
            saveCurrentSite();
        }
	}

    public void setGroupConfig(JSONObject groupConfig) {
        if (currentSite != null)
        {
            currentSite.setGroupConfig(groupConfig);
            saveCurrentSite();
        }
    }

	public void setRegistered(boolean isRegistered) {
		if (currentSite != null)
        {
            // Not saved here; the change reaches the database only with a later saveCurrentSite or
            // updateSite.
            currentSite.setRegistered(isRegistered);
        }
	}

    boolean hasCommonApi(String key) {
        Iterator<CommonSchema> iterator = commonApis.iterator();

        while (iterator.hasNext()) {
            // Exact, case-sensitive match, whereas getCommonApiValue compares keys ignoring case.
            if (iterator.next().getKey().equals(key))
                return true;
        }

        return false;
    }

	public int deleteSite(int siteId) {
        // An unknown id deletes nothing but still runs resolveCurrentSite, which can change
        // currentSite.
        Iterator<Site> siteItr = sites.iterator();
        while (siteItr.hasNext()) {
            Site site = siteItr.next();

            if (site.getSiteId() == siteId) {
                deleteFloors(siteId);
                deleteFavorites(siteId);
                deleteLifts(siteId);
                deleteGroups(siteId);
                deleteLocations(siteId);

                try {
                    dbHelper.getSiteDao().delete(site);
                } catch (SQLException e) {
                    // Ignore
                }

                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop; break stops after the first match.
                siteItr.remove();
                break;
            }
        }
		
		return resolveCurrentSite();
	}

    public String getMopApiVersion() {
        if (currentSite != null) {
            return currentSite.getSiteMopApiVersion();
        } else {
            return "";
        }
    }

    void updateSite(Site site) {
        try {
            dbHelper.getSiteDao().update(site);
        } catch (SQLException e) {

        }
    }

    public void addMopApi(String key, String value) {
        MopSchema mop = new MopSchema();
        mop.setKeyAndValue(key, value);
        mopApis.add(mop);

        ConnectionSource cs = new AndroidConnectionSource(dbHelper);

        try {
            DaoManager.createDao(cs, MopSchema.class).create(mop);
        } catch (SQLException e) {
        }
    }

	public void setWelcomeShown(boolean shown) {
		if (currentSite != null) {
			currentSite.setWelcomeShown(shown);
			saveCurrentSite();
		}
	}

    boolean hasMopApi(String key) {
        Iterator<MopSchema> iterator = mopApis.iterator();

        while (iterator.hasNext()) {
            if (iterator.next().getKey().equals(key))
                return true;
        }

        return false;
    }

    public void clearMopApis() {
        ConnectionSource cs = new AndroidConnectionSource(dbHelper);

        try {
            TableUtils.clearTable(cs, MopSchema.class);
            // The memory list is cleared only once the table clear has succeeded.
            mopApis.clear();
        } catch (SQLException e) {
        }
    }

    String getCommonApiValue(String key) {
        // Every entry is scanned, so when several keys match ignoring case the last one's value
        // wins; e.g. entries (Url, a) and (URL, b) with key url give b, and no match gives an
        // empty string.
        Iterator<CommonSchema> iterator = commonApis.iterator();
        String value = "";

        while (iterator.hasNext()) {
            CommonSchema schema = iterator.next();
            value = (schema.getKey().compareToIgnoreCase(key) == 0)? schema.getValue() : value;
        }

        return value;
    }

    public void setConfigUpdateNeeded(boolean needed) {
        if (currentSite != null) {
            currentSite.setConfigUpdateNeeded(needed);
            saveCurrentSite();
        }
    }

    void deleteFavorites(int siteId) {
        try {
            DeleteBuilder<Favorite, Integer> db = dbHelper.getFavoriteDao().deleteBuilder();
            // Removes every favorite row whose mSite_id equals siteId; floors, lifts, groups and
            // locations are deleted the same way.
            db.where().eq("mSite_id", siteId);
            db.delete();
        } catch (SQLException e) {
            // Ignore
        }
    }

    public void clearCommonApis() {
        ConnectionSource cs = new AndroidConnectionSource(dbHelper);

        try {
            TableUtils.clearTable(cs, CommonSchema.class);
            commonApis.clear();
        } catch (SQLException e) {
        }
    }

    String getMopApiValue(String key) {
        // Same last-match-wins, case-insensitive rule as getCommonApiValue, over the MOP entries.
        Iterator<MopSchema> iterator = mopApis.iterator();
        String value = "";

        while (iterator.hasNext()) {
            MopSchema schema = iterator.next();
            value = (schema.getKey().compareToIgnoreCase(key) == 0)? schema.getValue() : value;
        }

        return value;
    }

    void deleteFloors(int siteId) {
        try {
            DeleteBuilder<Floor, Integer> db = dbHelper.getFloorDao().deleteBuilder();
            db.where().eq("mSite_id", siteId);
            db.delete();
        } catch (SQLException e) {
            // Ignore
        }
    }
	
	public List<Site> getSites() {
		// A new list, so callers cannot add to or remove from the managed list, though the Site
		// objects themselves are shared.
		return new ArrayList<Site>(sites);
	}

    void deleteLifts(int siteId) {
        try {
            DeleteBuilder<Lift, Integer> db = dbHelper.getLiftDao().deleteBuilder();
            db.where().eq("mSite_id", siteId);
            db.delete();
        } catch (SQLException e) {
            // Ignore
        }
    }

    public void setCommonApiVersion(String version) {
        if (currentSite != null) {
            currentSite.setCommonApiVersion(version);
        }
    }
	
	public int getSiteCount() {
		return sites.size();
	}

    void deleteLocations(int siteId) {
        try {
            DeleteBuilder<Location, Integer> db = dbHelper.getLocationDao().deleteBuilder();
            db.where().eq("mSite_id", siteId);
            db.delete();
            } catch (SQLException e) {
            // Ignore
        }
    }

    public void setMopApiVersion(String version) {
        if (currentSite != null) {
            currentSite.setMopApiVersion(version);
        }
    }
	
	public Site createSite() {
		// The new site becomes current but is neither stored nor in sites until addSite is called
		// with it.
		currentSite = new Site();
		return currentSite;
	}

    void deleteGroups(int siteId) {
        try {
            DeleteBuilder<Group, Integer> db = dbHelper.getGroupDao().deleteBuilder();
            db.where().eq("mSite_id", siteId);
            db.delete();
        } catch (SQLException e) {
            // Ignore
        }
    }
	
	public void setServerToken(String serverToken) {
		if (currentSite != null)
			currentSite.setServerToken(serverToken);
	}
	
	public Floor getFloorWithIndex(int index) {
		
		if (currentSite != null)
			return currentSite.getFloorWithIndex(index);
		else
			return null;
	}
	
	public void selectFirstSite() {
		if (sites.size() > 0)
			currentSite = sites.get(0);
	}
	
	public void setSiteCoordinates(String coordinates) {
		if (currentSite != null)
			currentSite.setSiteCoordinates(coordinates);
	}
	
	public List<Floor> getAllowedFloorDefinitions() {

		if (currentSite != null)
			return currentSite.getAllowedFloorDefinitions();
		else
			return new ArrayList<Floor>();
	}
	
	public void deleteFavorite(int favoriteIndex) {
		if (currentSite != null) {
			currentSite.deleteFavorite(favoriteIndex);
			saveCurrentSite();
		}
	}
	
	public void setSiteName(String name) {
		if (currentSite != null)
			currentSite.setSiteName(name);
	}
	
	public Favorite getFavoritePair(int favoriteIndex) {
		if (currentSite != null)
			return currentSite.getFavoritePair(favoriteIndex);
		
		return null;
	}
	
	public void setOriginalSiteName(String origName) {
		if (currentSite != null)
			currentSite.setOriginalSiteName(origName);
	}
	
	public boolean isInFavorites() {
        return currentSite == null || currentSite.isInFavorites();
    }
	
	public String getServerUrl() {
		
		if (currentSite != null)
			return currentSite.getServerUrl();
		else
			return null;
	}
	
	public void setSiteCatalyst(int siteCatalyst) {
		if (currentSite != null) {
			currentSite.setSiteCatalyst(siteCatalyst);
			saveCurrentSite();
		}
	}
	
	public void setOriginalServerUrl(String url) {
		if (currentSite != null)
			currentSite.setOriginalServerUrl(url);
	}
	
	public String getServerToken() {
		if (currentSite != null)
			return currentSite.getServerToken();
		else
			return null;
	}
	
	public boolean hasOriginalServerUrl(String url) {
		
		// Checks every site, not just the current one, by exact string match.
		for (Site site : sites) {
			if (site.getOrginalServerUrl().equals(url))
				return true;
		}
		return false;
	}
	
	/**
	 * Latitude, longitude and radius all return 0 when no site is current.
	 */
	public double getSiteLatitude() {
		if (currentSite != null)
			return currentSite.getSiteLatitude();
		return 0;
	}
	
	public double getSiteLongitude() {
		if (currentSite != null)
			return currentSite.getSiteLongitude();
		return 0;
	}

    public double getSiteRadius() {
		if (currentSite != null)
			return currentSite.getSiteRadius();
		return 0;
	}
	
	public byte[] getSiteCertificate() {
		// With no current site this returns a one-byte array rather than null.
		if (currentSite != null)
			return currentSite.getSiteCertificate();
		else
			return new byte[1];
	}
	
	public DatabaseHandler getDatabaseHandler() {
		return dbHelper;
	}
	
	/**
	 * Each caller in this class reaches this only after checking that currentSite is non-null.
	 */
	public void saveCurrentSite() {
		try {
			dbHelper.getSiteDao().update(currentSite);
		} catch (SQLException e) {
		}
	}
	
	public int removeCurrentSite() {

		if (currentSite != null) {
			// deleteSite already resolves a new current site; clearing it and resolving again
			// makes the final choice: one remaining site becomes current, while several leave
			// currentSite null and return 3.
			deleteSite(currentSite.getSiteId());
			currentSite = null;
		}
			
		return resolveCurrentSite();
	}

    // Returns 1 when a single site remains, 3 when several remain, 2 when none remain
    int resolveCurrentSite() {
        if (this.sites.size() == 1) {
            currentSite = this.sites.get(0);
            return 1;
        }
        else if (this.sites.size() > 1) {
            // currentSite is not changed when several sites remain.
            return 3;
        }
        else {
            currentSite = null;
            return 2;
        }
    }
	
	public String getSiteName() {
		
		if (currentSite != null)
			return currentSite.getSiteName();
		else
			return "";
	}
	
	public void clearCurrentSite() {
		currentSite = null;
	}
	
	public int getSiteId() {
        // 0 when no site is current.
        return currentSite != null? currentSite.getSiteId() : 0;
    }
	
	public int getSiteCatalyst() {
		// -1 when no site is current.
		return currentSite != null? currentSite.getSiteCatalyst() : -1;
	}

    public boolean consumeFirstFavoriteFlag() {
        // Returns the flag and clears it, so only the first call after storeFavorite set it sees
        // true.
        boolean result = false;

        if (firstFavoriteCleared) {
            result = firstFavoriteCleared;
            firstFavoriteCleared = false;
        }

        return result;
    }

    public boolean consumeOtherFavoritesFlag() {
        boolean result = false;

        if (otherFavoritesCleared) {
            result = otherFavoritesCleared;
            otherFavoritesCleared = false;
        }

        return result;
    }
}
