/*
 * Renders one column assignment as "= " followed by the value written straight into the SQL text.
 */
package com.j256.ormlite.stmt.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;

import java.sql.SQLException;
import java.util.List;

public class SetExpression extends BaseComparison{

    public SetExpression(String columnName, FieldType fieldType, String value) throws SQLException {
        super(columnName, fieldType, value, true);
    }

	@Override
	public void appendOperation(StringBuilder sb) {
			sb.append("= ");
	}

	@Override
	protected void appendArgOrValue(DatabaseType databaseType, FieldType fieldType, StringBuilder sb, List<ArgumentHolder> argList, Object arg) {
			// The argument goes into the string builder as its text form with a trailing space,
			// rather than being added to argList, so no placeholder is produced for it.
			sb.append(arg).append(' ');
	}
}
