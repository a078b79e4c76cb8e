// Stand-in for the host framework's writable row set (com.adventnet.persistence), not served by any registry.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject
{
	public void addRow(Row row)
	{
		rows.add(row);
	}
}
