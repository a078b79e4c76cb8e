// Stand-in for the host framework's query column (com.adventnet.ds.query), not served by any registry.
package com.adventnet.ds.query;

public class Column
{
	private final String columnName;

	private Column(String columnName)
	{
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName)
	{
		return new Column(columnName);
	}

	public String getColumnName()
	{
		return columnName;
	}
}
