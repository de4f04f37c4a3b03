package com.j256.ormlite.stmt.mapped;

import com.j256.ormlite.support.GeneratedKeyHolder;

import java.sql.SQLException;

class a_2 implements GeneratedKeyHolder {
	Number a;

	public Number a() {
		// Returns null until addKey has been called.
		return a;
	}

	@Override
	public void addKey(Number key) throws SQLException {
		// Only the first key is kept; a second call throws rather than overwrite it.
		if (this.a == null) {
			this.a = key;
		} else {
			throw new SQLException("generated key has already been set to "
					+ this.a + ", now set to " + key);
		}
	}
}
