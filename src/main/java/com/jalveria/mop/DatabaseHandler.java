/*
 * Opens the local SQLite database through ORMLite, creates one table per entity class, and hands
 * out DAOs for those classes. Each getter builds its DAO on first use and caches it in a field, so
 * later calls return the same object. Table creation happens only in onCreate; onUpgrade does no
 * work.
 */
package com.jalveria.mop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHandler extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "mopSite.db";
	/**
	 * Passed to the open helper along with the file name; Android compares it with the stored
	 * version to decide whether onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * All eight DAO fields start null and are filled lazily by the getters below.
	 */
	private Dao<Site, Integer> siteDao = null;
	private Dao<CommonSchema, Integer> commonSchemaDao = null;
	private Dao<MopSchema, Integer> mopSchemaDao = null;
	private Dao<Floor, Integer> floorDao = null;
	private Dao<Favorite, Integer> favoriteDao = null;
	private Dao<Lift, Integer> liftDao = null;
	private Dao<Location, Integer> locationDao = null;
	private Dao<Group, Integer> groupDao = null;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void close() {
		super.close();
		siteDao = null;
	}

	/**
	 * Same lazy pattern as every getter here: the first call asks ORMLite for the DAO, and later
	 * calls return the cached one without another lookup.
	 */
	public Dao<CommonSchema, Integer> getCommonApiDao() throws SQLException {
		if (commonSchemaDao == null) {
			commonSchemaDao = getDao(CommonSchema.class);
		}
		return commonSchemaDao;
	}

	public Dao<Favorite, Integer> getFavoriteDao() throws SQLException {
		if (favoriteDao == null) {
			favoriteDao = getDao(Favorite.class);
		}
		return favoriteDao;
	}

	public Dao<Floor, Integer> getFloorDao() throws SQLException {
		if (floorDao == null) {
			floorDao = getDao(Floor.class);
		}
		return floorDao;
	}

	public Dao<Group, Integer> getGroupDao() throws SQLException {
		if (groupDao == null) {
			groupDao = getDao(Group.class);
		}
		return groupDao;
	}

	public Dao<Lift, Integer> getLiftDao() throws SQLException {
		if (liftDao == null) {
			liftDao = getDao(Lift.class);
		}
		return liftDao;
	}

	public Dao<Location, Integer> getLocationDao() throws SQLException {
		if (locationDao == null) {
			locationDao = getDao(Location.class);
		}
		return locationDao;
	}

	public Dao<MopSchema, Integer> getMopApiDao() throws SQLException {
		if (mopSchemaDao == null) {
			mopSchemaDao = getDao(MopSchema.class);
		}
		return mopSchemaDao;
	}

	public Dao<Site, Integer> getSiteDao() throws SQLException {
		if (siteDao == null) {
			siteDao = getDao(Site.class);
		}
		return siteDao;
	}

	/**
	 * Android calls this only when the database file does not yet exist, so these tables are made
	 * once per install.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		try {

			// Site is created first; Favorite refers to Site through a foreign field.
			TableUtils.createTable(connectionSource, Site.class);
			TableUtils.createTable(connectionSource, Floor.class);
			TableUtils.createTable(connectionSource, Favorite.class);
			TableUtils.createTable(connectionSource, Lift.class);
			TableUtils.createTable(connectionSource, Location.class);
			TableUtils.createTable(connectionSource, Group.class);
			TableUtils.createTable(connectionSource, CommonSchema.class);
			TableUtils.createTable(connectionSource, MopSchema.class);

		} catch (SQLException e) {
			// The override cannot throw SQLException, so a failed table creation becomes an
			// unchecked exception and stops the database from opening.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
	}
}
