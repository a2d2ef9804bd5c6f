package com.talletia.backup.format.db;

import java.util.ArrayList;

/**
 * A group of settings keys read from and written to one settings URI.
 */
public class SettingsItem
{
	public String m_name;
	public String m_uri;
	public ArrayList<String> m_itemKeys;

	public SettingsItem(String name, String uri, ArrayList<String> keys)
	{
		m_name = name;
		m_uri = uri;
		m_itemKeys = keys;
	}
}
