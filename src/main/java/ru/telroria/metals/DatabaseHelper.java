package ru.telroria.metals;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes existing installs run onUpgrade. Fresh installs only run onCreate.
	 */
	private static final int DATABASE_VERSION = 3;
	/* database version
	 * 1 is first version
	 * 2 if update from Version 1 to version 2
	 * 3 if update from Version 1/2 to version 3
	 */
	XmlResourceParser daily_res;

	public DatabaseHelper(Context context)
	{
		super(context, "metals.db", null, DATABASE_VERSION);
	}

	/**
	 * This builds the full current schema, including alarm_metals, so a fresh install never runs
	 * the upgrade steps.
	 */
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "create table ref_metals (id integer primary key autoincrement,code text,char_code text,name text,eng_name text);";
		db.execSQL(sql);// Базавя таблица для хранения всех металов от ЦБ
		sql = "create table date_metals (id integer primary key autoincrement,code text,date text,real_date text,buy text,sell text,daily_dynamic_buy text,daily_dynamic_sell text,daily_dynamic_date text);";
		db.execSQL(sql);// Таблица для хранения отслеживаемых метталов
		// date is an integer column here, while date_metals stores its dates as text.
		sql = "create table dynamic_metals (id integer primary key autoincrement,code text,date integer,buy text,sell text);";
		db.execSQL(sql);// Таблица для хранения динамики цен
		sql = "create table alarm_metals (id integer primary key autoincrement,code text,min_value text,max_value text);";// Таблица для хранения автуальных алармов
		db.execSQL(sql);
	}
	/* Версия 2:
	 * Заполнение значений дневной динамики по умолчанию для отслеживаемых метталов.
	 */
	void UpgradeV2(SQLiteDatabase db)
	{
		// All row updates commit together, or none of them do.
		db.beginTransaction();
		Cursor cursor = db.query("date_metals", null,null,null,null,null,null);
		if(cursor.moveToFirst())
		{
			int clm = cursor.getColumnIndex("code");
			do
			{
				String code = cursor.getString(clm);

				ContentValues val = new ContentValues();
				val.put("code", code);
				// These defaults use the dd.MM.yyyy pattern from DateAdapter and a comma decimal
				// separator.
				val.put("daily_dynamic_date", "01.01.1900");
				val.put("daily_dynamic_buy", "0,00");
				val.put("daily_dynamic_sell", "0,00");
				// Rows are matched by code, so rows that share a code all receive the same values.
				db.update("date_metals", val, "code = ?", new String[]{code});
			} while(cursor.moveToNext());
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		cursor.close();
	}
	/* Версия 3:
	 * Первая версия алармов
	 * alarm_metals: таблица для хранения алармов.
	 */
	void UpgradeV3(SQLiteDatabase db)
	{
		// This DDL must stay identical to the one in onCreate, or upgraded and fresh installs will
		// differ.
		String sql = "create table alarm_metals (id integer primary key autoincrement,code text,min_value text,max_value text);";
		db.execSQL(sql);
	}


	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(newVersion == 2 && oldVersion == 1) UpgradeV2(db);
		if(newVersion == 3)
		{
			if(oldVersion == 1) UpgradeV2(db);
			UpgradeV3(db);
		}
	}
}
