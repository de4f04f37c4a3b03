/*
 * Maps a named place within a site to the ORMLite location table and owns a collection of Group
 * rows that is loaded eagerly with each location. The site reference is required, and like in Lift
 * it is auto-created and auto-refreshed.
 */
package com.jalveria.mop;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * The Location objects represents a location within an site
 * 
 */
@DatabaseTable(tableName = "location")
public class Location {
        
        public Location() {
            // ORMLite needs a no-arg constructor
        }

        /**
         * Builds an empty foreign collection through the location DAO reached via the config
         * store, so that addGroup has a target. On SQLException the trace is printed and mGroups
         * stays null.
         */
        public Location(Site site, String name) {
			mSite = site;
			mName = name;
			try {
				mGroups = RemoteCallActivity.getConfigStore().getDatabaseHandler().getLocationDao().getEmptyForeignCollection("mGroups");
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
        
        @DatabaseField(generatedId = true)
        private int Id;
        
        @DatabaseField
        private String mName;

        @ForeignCollectionField(eager = true)
        private ForeignCollection<Group> mGroups;
        
        @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate=true, canBeNull = false)
        private Site mSite;
        
        public String getGroup() {
                return this.mName;
        }

        public String getName() {
                return mName;
        }

        public void setName(String iName) {
                mName = iName;
        }

		public void addGroup(Group group) {
			mGroups.add(group);
		}
}
