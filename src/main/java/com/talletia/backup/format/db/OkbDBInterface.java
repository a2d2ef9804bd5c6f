/*
 * Wraps one SQLite file opened or created at a given path, and builds tables from a list of column
 * entries.
 */
package com.talletia.backup.format.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class OkbDBInterface
{
	SQLiteDatabase m_db;
	public OkbDBInterface(String path, SQLiteDatabase.CursorFactory factory)
	{
		m_db = SQLiteDatabase.openOrCreateDatabase(path, factory);
	}
	
	public SQLiteDatabase getDB()
	{
		return m_db;
	}
	
	/**
	 * For table system with columns name TEXT and value TEXT this yields CREATE TABLE IF NOT
	 * EXISTS system(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT ); SQL errors are
	 * only logged.
	 */
	public void onCreate(SQLiteDatabase db, String tb_name, ArrayList<tb_item> Item) 
	{
		String sql = new String();
		tb_item temp;
		sql += "CREATE TABLE IF NOT EXISTS " + tb_name + "(";
		sql += "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		int count = Item.size();
		
		for(int i = 0; i < count; i++)
		{
		    temp = Item.get(i);
			sql += temp.tb_key;
			sql += (" " + temp.tb_key_type);
			if(i != count - 1)
			{
				sql += ",";
			}
			sql += " ";
		}
		sql += ")";
		
		try 
		{
			db.execSQL(sql);
		}
		catch (Exception e) 
		{
			Log.v("YMDB", e.toString());
		}		
	}

}
