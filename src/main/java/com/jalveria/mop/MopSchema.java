package com.jalveria.mop;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored schema of the mop (call) API, kept in a table of its own with the same key and value
 * columns as CommonSchema.
 */
@DatabaseTable(tableName = "mop_schema")
public class MopSchema extends CommonSchema {

	public MopSchema() {
		// ORMLite needs a no-arg constructor
	}
}
