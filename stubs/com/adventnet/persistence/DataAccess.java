// Stand-in for the host framework's persistence service (com.adventnet.persistence), not served by any registry.
// Rows live in an in-memory H2 database that loads the module's schema and the host's tables at first use.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataAccess
{
	private static Connection connection;

	private static synchronized Connection connection() throws SQLException
	{
		if (connection == null)
		{
			// The host framework keeps these rows in the product's own database. This stub opens a
			// named in-memory H2 store instead, which DB_CLOSE_DELAY=-1 keeps alive past the last
			// connection but only until the JVM exits. Each run therefore starts from nothing but
			// the two schema scripts.
			Connection c = DriverManager.getConnection("jdbc:h2:mem:security;DB_CLOSE_DELAY=-1");
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/oauth-schema.sql'");
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/host-schema.sql'");
			connection = c;
		}
		return connection;
	}

	/**
	 * The table's column names in their declared order.
	 */
	static synchronized List<String> columnNames(String tableName)
	{
		try (ResultSet rs = connection().getMetaData().getColumns(null, null, tableName.toUpperCase(), null))
		{
			List<String> names = new ArrayList<>();
			while (rs.next())
			{
				names.add(rs.getString("COLUMN_NAME"));
			}
			return names;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static synchronized DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		String where = criteria.getColumns().stream().map(c -> c.getColumnName() + " = ?").collect(Collectors.joining(" AND "));
		try (PreparedStatement ps = prepare("SELECT * FROM " + tableName + " WHERE " + where, criteria.getValues());
				ResultSet rs = ps.executeQuery())
		{
			DataObject dataObject = new DataObject();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next())
			{
				Row row = new Row(tableName);
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					row.set(meta.getColumnName(i), rs.getObject(i));
				}
				dataObject.rows.add(row);
			}
			return dataObject;
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * Inserts each row and sets the table's first column (its generated ID) back into the row.
	 */
	public static synchronized void add(DataObject dataObject) throws DataAccessException
	{
		try
		{
			for (Row row : dataObject.rows)
			{
				String key = columnNames(row.getTableName()).get(0);
				String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", row.values.keySet()) + ") VALUES ("
						+ row.values.keySet().stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
				try (PreparedStatement ps = connection().prepareStatement(sql, new String[] { key }))
				{
					bind(ps, new ArrayList<>(row.values.values()));
					ps.executeUpdate();
					try (ResultSet keys = ps.getGeneratedKeys())
					{
						if (keys.next())
						{
							row.set(key, keys.getObject(1));
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * Writes every held row back, matched on the table's first column.
	 */
	public static synchronized void update(DataObject dataObject) throws DataAccessException
	{
		try
		{
			for (Row row : dataObject.rows)
			{
				String key = columnNames(row.getTableName()).get(0);
				List<Object> values = new ArrayList<>(row.values.values());
				values.add(row.get(key));
				String sql = "UPDATE " + row.getTableName() + " SET "
						+ row.values.keySet().stream().map(c -> c + " = ?").collect(Collectors.joining(", ")) + " WHERE " + key + " = ?";
				try (PreparedStatement ps = prepare(sql, values))
				{
					ps.executeUpdate();
				}
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes the rows that match every value set in the given row.
	 */
	public static synchronized void delete(Row row) throws DataAccessException
	{
		String where = row.values.keySet().stream().map(c -> c + " = ?").collect(Collectors.joining(" AND "));
		try (PreparedStatement ps = prepare("DELETE FROM " + row.getTableName() + " WHERE " + where, new ArrayList<>(row.values.values())))
		{
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(String sql, List<Object> values) throws SQLException
	{
		PreparedStatement ps = connection().prepareStatement(sql);
		bind(ps, values);
		return ps;
	}

	private static void bind(PreparedStatement ps, List<Object> values) throws SQLException
	{
		for (int i = 0; i < values.size(); i++)
		{
			ps.setObject(i + 1, values.get(i));
		}
	}
}
