/*
 * Wraps one SQLite database opened through DatabaseHelper and forwards queries, inserts, updates,
 * deletes and raw SQL to it. openWtite or openRead must be called first, because until then the
 * database field is null and every other method fails; close then shuts the database and the
 * helper.
 */
package ru.telroria.metals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseAdapter
{
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	public DatabaseAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Each open creates a new helper and replaces both fields, so the handle from an earlier open
	 * is no longer reachable through this adapter.
	 */
	public DatabaseAdapter openWtite() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public DatabaseAdapter openRead() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getReadableDatabase();
		return this;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLException {

		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	public long insert(String table, String nullColumnHack, ContentValues values) throws SQLException {

		return database.insert(table, nullColumnHack, values);
	}
	public long update(String table, ContentValues values, String whereClause, String[] whereArgs) throws SQLException {
		return database.update(table, values, whereClause, whereArgs);
	}
	/**
	 * A transaction needs BeginTransaction, then SetTransactionSuccessful, then EndTransaction; if
	 * EndTransaction runs without the success mark, SQLite rolls the changes back.
	 */
	public DatabaseAdapter BeginTransaction() throws SQLException {
		database.beginTransaction();
		return this;
	}
	public DatabaseAdapter EndTransaction() throws SQLException {
		database.endTransaction();
		return this;
	}
	public DatabaseAdapter SetTransactionSuccessful() throws SQLException {
		database.setTransactionSuccessful();
		return this;
	}
	public Cursor RawQuery(String sql, String[] sqlArgs)
	{
		return database.rawQuery(sql, sqlArgs);
	}
	public int delete(String table, String whereClause, String[] whereArgs)
	{
		return database.delete(table,whereClause,whereArgs);
	}
	public DatabaseAdapter execSQL(String sql) throws SQLException {

		database.execSQL(sql);
		return this;
	}
	/**
	 * The order matches opening: the database handle is closed first, then the helper that created
	 * it.
	 */
	public void close()
	{
		database.close();
		dbHelper.close();
	}
}
