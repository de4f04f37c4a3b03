/*
 * Holds the single generated key reported back after an insert, and refuses a second key rather
 * than overwriting the first.
 */
package com.j256.ormlite.stmt.mapped;

import com.j256.ormlite.support.GeneratedKeyHolder;

import java.sql.SQLException;

class KeyHolder implements GeneratedKeyHolder {
	Number key;

	public Number getKey() {
		return key;
	}

	@Override
	public void addKey(Number key) throws SQLException {
		// A null field means no key yet, so only the first addKey call stores its value; every
		// later call throws.
		if (this.key == null) {
			this.key = key;
		} else {
			throw new SQLException("generated key has already been set to "
					+ this.key + ", now set to " + key);
		}
	}
}
