/*
 * Maps a favorite entry to the ORMLite table "favorite": an index plus top and bottom values, tied
 * to one Site. Constructors and setters fill the fields, and cloneFavorite copies an entry for
 * saving as a new row.
 */
package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "favorite")
public class Favorite {
	/**
	 * Slot numbers for favoriteIndex: 1, 2 and 3 are favorites, 0 is the recent one.
	 */
	public static final int FAVORITE_ONE = 1;
	public static final int FAVORITE_TWO = 2;
	public static final int FAVORITE_THREE = 3;
	public static final int RECENT_FAVORITE = 0;

	public static final int FAVORITE_EMPTY = 9999;

	/**
	 * ORMLite assigns this id on insert, so a new object has 0 until it is created.
	 */
	@DatabaseField(generatedId = true)
	private int Id;

	@DatabaseField
	private int mTopFavorite;
	@DatabaseField
	private int mBottomFavorite;

	@DatabaseField
	private int mFavoriteIndex;

	/**
	 * A save fails if the site is null. A Site without an id is inserted first, and reading a
	 * Favorite loads its Site's fields.
	 */
	@DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true, foreignAutoCreate = true)
	private Site mSite;

	public Favorite() {
		// used by ORMLite
	}

	/**
	 * Leaves the site null, so setSite must be called before this object is stored.
	 */
	public Favorite(int topFavorite, int bottomFavorite, int favoriteId) {
		this.mTopFavorite = topFavorite;
		this.mBottomFavorite = bottomFavorite;
		this.mFavoriteIndex = favoriteId;
	}

	public Favorite(int topFavorite, int bottomFavorite, int favoriteId,
			Site site) {
		this.mTopFavorite = topFavorite;
		this.mBottomFavorite = bottomFavorite;
		this.mFavoriteIndex = favoriteId;
		this.mSite = site;
	}

	public Favorite(Site site) {
		this.mSite = site;
	}

	/**
	 * Copies every field except the id, so creating the copy makes a new row; the Site object
	 * itself is shared, not copied.
	 */
	public Favorite cloneFavorite() {

		Favorite newFavorite = new Favorite();
		newFavorite.setBottomFavorite(mBottomFavorite);
		newFavorite.setTopFavorite(mTopFavorite);
		newFavorite.setFavoriteIndex(mFavoriteIndex);
		newFavorite.setSite(mSite);

		return newFavorite;

	}

	public int getBottomFavorite() {
		return mBottomFavorite;
	}

	public int getFavoriteIndex() {
		return mFavoriteIndex;
	}

	public int getTopFavorite() {
		return mTopFavorite;
	}

	public void setBottomFavorite(int bottomFavorite) {
		this.mBottomFavorite = bottomFavorite;
	}

	public void setFavoriteIndex(int favoriteId) {
		this.mFavoriteIndex = favoriteId;
	}

	public void setSite(Site site) {
		this.mSite = site;
	}

	public void setTopFavorite(int topFavorite) {
		this.mTopFavorite = topFavorite;
	}

}
