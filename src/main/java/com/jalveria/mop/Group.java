package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted elevator group of a location and site.
 */
@DatabaseTable(tableName = "group")
public class Group {

	
	/**
	 * Database key, separate from mGroupId, which is the group identifier.
	 */
	@DatabaseField(generatedId = true)
	private int Id;
	
	/** Identifier of this group. */
	@DatabaseField
	private int mGroupId;

	/** Location of this group. */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Location mLocation;

	/** Site of this group. */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Site mSite;

	public Group() {
		/*
		 * ormlite wants empty constructor to exist.
		 */
	}

	/**
	 * Public constructor.
	 * 
	 * @param groupId
	 *            Identifier of this group.
	 * @param building
	 *            Location of this group.
	 * @param site
	 *            Site of this group.
	 */
	public Group(int groupId, Location building, Site site) {
		// Location and site are declared non-null, so both must be given before storing; unsaved
		// ones are inserted with the group.
		this.mGroupId = groupId;
		this.mLocation = building;
		this.mSite = site;
	}

	
	public int getGroupId() {
		return mGroupId;
	}
	public void setGroupId(int groupId) {
		this.mGroupId = groupId;
	}
}
