package com.talletia.backup.format.db;

/**
 * One column of a table that OkbDBInterface.onCreate creates: its name and its SQLite type.
 */
public class tb_item
{
	public String tb_key;
	public String tb_key_type;

	/**
	 * @param key column name
	 * @param type SQLite column type, e.g. "TEXT" or "BLOB"
	 * @param reserved not used; every caller passes 0
	 */
	public tb_item(String key, String type, int reserved)
	{
		tb_key = key;
		tb_key_type = type;
	}
}
