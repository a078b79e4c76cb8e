// Stand-in for the host framework's account store (com.adventnet.authentication.util), not served by any registry.
// Accounts are rows of the host table AaaAccount; an account made here has no password.
package com.adventnet.authentication.util;

import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class AuthDBUtil
{
	/**
	 * The column's value in the first row whose criteriaColumn equals value, or null.
	 */
	public static Object getObject(String tableName, String columnName, String criteriaColumn, Object value) throws DataAccessException
	{
		Row row = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, criteriaColumn), value, 0)).getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	/**
	 * The accounts of that name and service, and of that domain when one is given.
	 */
	public static DataObject getAccountDO(String name, String service, String domainName) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "NAME"), name, 0).and(new Criteria(Column.getColumn("AaaAccount", "SERVICE"), service, 0));
		if (domainName != null)
		{
			criteria.and(new Criteria(Column.getColumn("AaaAccount", "DOMAINNAME"), domainName, 0));
		}
		return DataAccess.get("AaaAccount", criteria);
	}

	/**
	 * A null service is the "System" service.
	 */
	public static void addAccountDO(String name, String service, String domainName) throws DataAccessException, PasswordException
	{
		Row row = new Row("AaaAccount");
		row.set("NAME", name);
		row.set("SERVICE", service != null ? service : "System");
		row.set("DOMAINNAME", domainName);
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}
}
