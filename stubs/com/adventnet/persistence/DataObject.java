// Stand-in for the host framework's set of rows read or to be written (com.adventnet.persistence), not served by any registry.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject
{
	final List<Row> rows = new ArrayList<>();

	/**
	 * The first row of the table, or null when there is none.
	 */
	public Row getRow(String tableName)
	{
		for (Row row : rows)
		{
			if (row.getTableName().equalsIgnoreCase(tableName))
			{
				return row;
			}
		}
		return null;
	}

	/**
	 * Takes the changed row in place of the held row with the same table and first column.
	 */
	public void updateRow(Row row)
	{
		for (int i = 0; i < rows.size(); i++)
		{
			Row held = rows.get(i);
			String key = DataAccess.columnNames(held.getTableName()).get(0);
			if (held.getTableName().equalsIgnoreCase(row.getTableName()) && held.get(key).equals(row.get(key)))
			{
				rows.set(i, row);
			}
		}
	}

	public boolean isEmpty()
	{
		return rows.isEmpty();
	}
}
