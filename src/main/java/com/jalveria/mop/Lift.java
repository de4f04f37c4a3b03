/*
 * Maps one elevator to a row of the ORMLite lift table, holding its index and group within a site
 * plus short and long display names. Each Lift must reference a Site; ORMLite creates that site if
 * it is not yet saved and reloads it whenever the lift is read.
 */
package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The Lift objects represents an elevator within a specific group
 * 
 */
@DatabaseTable(tableName = "lift")
public class Lift {
    
    /**
     * Used by ORMLite when building instances from rows; every field keeps its default until the
     * row values are set.
     */
    public Lift() {
        // ORMLite needs a no-arg constructor
    }

    public Lift(int index, String shortName, boolean allowed, Site site, int groupId) {
    	mIndex = index;
		mShortName = shortName;
		mAllowed = allowed;
		mSite = site;
		mGroupId = groupId;
	}
    
	public Lift(Site site) {
		mSite = site;
	}
	
	@DatabaseField(generatedId = true)
    private int Id;
	
	@DatabaseField
	private int mIndex;

	@DatabaseField
	private String mShortName;

	@DatabaseField
	private String mLongName;

	/**
	 * Set only through the full constructor; nothing in this class reads it back.
	 */
	@DatabaseField
	private boolean mAllowed;
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate=true, canBeNull = false)
    private Site mSite;
	
	@DatabaseField
	private int mGroupId;
	
	public int getGroupId() {
		return mGroupId;
	}

	public int getIndex() {
		return mIndex;
	}

	public String getLongName() {
		return mLongName;
	}

	public String getShortName() {
		return mShortName;
	}

	public void setGroupId(int iGroupId) {
		mGroupId = iGroupId;
	}

	public void setIndex(int iIndex) {
		mIndex = iIndex;
	}

	public void setLongName(String iLongName) {
		mLongName = iLongName;
	}

	public void setShortName(String iShortName) {
		mShortName = iShortName;
	}
}
