// Stand-in for the host framework's table row (com.adventnet.persistence), not served by any registry.
// Values are kept by upper-case column name; a numeric index is the table's 1-based column position.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row
{
	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void set(String columnName, Object value)
	{
		values.put(columnName.toUpperCase(), value);
	}

	public void set(int columnIndex, Object value)
	{
		set(DataAccess.columnNames(tableName).get(columnIndex - 1), value);
	}

	public Object get(String columnName)
	{
		return values.get(columnName.toUpperCase());
	}

	public Long getLong(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}
}
