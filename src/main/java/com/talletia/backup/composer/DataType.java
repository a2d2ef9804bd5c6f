package com.talletia.backup.composer;

/**
 * The kinds of data a composer backs up or restores. The ordinal travels in progress messages, so
 * reordering the values changes what the receivers read.
 */
public enum DataType {
	PHONEBOOK,
	SMS,
	MMS,
	CALENDAR,
	CALLHISTORY,
	BROWSER,
	SETTINGS,
	ALARM,
	NOTES,
	FAVORITES,
	GALLERY,
	ZTEBROWSER,
	APPS
}
