package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "floor")
public class Floor {
	
	
	/**
	 * Primary key assigned by OrmLite on insert; it stays 0 until then.
	 */
	@DatabaseField(generatedId = true)
	private int Id;
	
	/** Floor index. */	
	@DatabaseField
	public int mIndex;
	
	/** User friendly floor name. */
	@DatabaseField
	public String mMark;
	
	/** Can be used to specify whether this floor is allowed to be called by a user or not. */
	@DatabaseField
	public boolean mAllowed;
	
	/** Reference to site where this floor belongs. */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Site mSite;
	
	
	/** Reference to group index where this floor belongs. */
	@DatabaseField
	public int mGroupId;
	
	
	/**
	 * Not set by the public constructor, so it stays 0 unless assigned.
	 */
	@DatabaseField
	public int mFloorType;
	
	public Floor(){
		// Used by OrmLite.
	}
	
	/**
	 * Public constructor.
	 * 
	 * @param index
	 *            Floor index.
	 * @param mark
	 *            User friendly floor name.
	 * @param allowed
	 *            Can be used to specify whether this floor is allowed to be
	 *            called by a user or not.
	 * @param site
	 *            Reference to site where this floor belongs.
	 * @param group
	 *            Group index where this floor belongs.
	 * @param types
	 *            Bitmask of the floor's types; not stored.
	 */
	public Floor(int index, String mark, boolean allowed, Site site, int group, int types) {
		mIndex = index;
		mMark = mark;
		mAllowed = allowed;
		// mSite is declared non-null, so a floor built with a null site cannot be stored.
		// foreignAutoCreate inserts a site that has no id yet.
		mSite = site;
		mGroupId = group;
	}
	
}
