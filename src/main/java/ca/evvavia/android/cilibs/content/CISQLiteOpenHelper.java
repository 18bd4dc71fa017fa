/*
 * When the database is first created, runs one CREATE TABLE per entry of tables, which subclasses
 * fill. If tables is left empty, nothing is created.
 */
package ca.evvavia.android.cilibs.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates every table of tables from its columns and their types.
 */
public abstract class CISQLiteOpenHelper extends SQLiteOpenHelper 
{
	protected Table[] tables = {};

	public CISQLiteOpenHelper(Context pContext, String pName, SQLiteDatabase.CursorFactory pFactory, int pVersion)
	{
		super(pContext, pName, pFactory, pVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase pDb)
	{
		for (Table table : tables)
		{
			StringBuilder sql = new StringBuilder("CREATE TABLE " + table.NAME + " (");
			for (int i = 0; i < table.PROJ.length; i++)
			{
				if (i > 0)
					sql.append(", ");
				// Column i gets TYPE[i], so columns {_id, name} with types {INTEGER, TEXT} on
				// table t yield CREATE TABLE t (_id INTEGER, name TEXT).
				sql.append(table.PROJ[i] + " " + table.TYPE[i]);
			}
			pDb.execSQL(sql.append(")").toString());
		}
	}
}
