package com.jalveria.mop;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored schema of the common (registration) API: the key is its version, the value the schema
 * text.
 */
@DatabaseTable(tableName = "common_schema")
public class CommonSchema {

	@DatabaseField(generatedId = true)
	private int Id;

	@DatabaseField
	private String mKey;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String mValue;

	public CommonSchema() {
		// ORMLite needs a no-arg constructor
	}

	public void setKeyAndValue(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
