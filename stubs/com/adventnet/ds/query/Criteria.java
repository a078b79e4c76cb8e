// Stand-in for the host framework's query criteria (com.adventnet.ds.query), not served by any registry.
// Only equality (comparator 0), the one comparator its callers use, joined by and().
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria
{
	private final List<Column> columns = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public Criteria(Column column, Object value, int comparator)
	{
		columns.add(column);
		values.add(value);
	}

	public Criteria and(Criteria other)
	{
		columns.addAll(other.columns);
		values.addAll(other.values);
		return this;
	}

	public List<Column> getColumns()
	{
		return columns;
	}

	public List<Object> getValues()
	{
		return values;
	}
}
