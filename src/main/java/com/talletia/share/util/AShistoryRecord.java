/*
 * Holds one history row as plain fields with getters and setters that store and return values
 * unchanged; nothing is checked, copied or derived, except getTime(Context, long), which formats
 * the time passed to it rather than the stored field.
 */
package com.talletia.share.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * One row of the history table as the history and chat lists show it. For talk rows the filename
 * holds the chat text. checked is selection state of the list only and is not stored.
 */
public class AShistoryRecord
{
	private int id;
	private String date;
	private int nickImage;
	private String nickName;
	private boolean newDay;
	private String filename;
	private String direction;
	private int status;
	private long currentBytes;
	private long totalBytes;
	private long time;
	private long fileID;
	private String fileType;
	private String filePath;
	private int mimeType;
	private String function;
	private String ip;
	private boolean checked;

	/**
	 * Every field starts at its Java default (0, false or null) until a setter fills it, so the
	 * string getters of a fresh record return null.
	 */
	public AShistoryRecord()
	{
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getDate()
	{
		// Set by the caller and never kept in step with time, so changing one of the two leaves
		// the other as it was.
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public int getNickImage()
	{
		return nickImage;
	}

	public void setNickImage(int nickImage)
	{
		this.nickImage = nickImage;
	}

	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public boolean isNewDay()
	{
		return newDay;
	}

	public void setNewDay(boolean newDay)
	{
		this.newDay = newDay;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getDirection()
	{
		return direction;
	}

	public void setDirection(String direction)
	{
		this.direction = direction;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Progress is kept as two byte counts rather than a percent; any ratio of currentBytes to
	 * totalBytes must guard against totalBytes of 0, which is the default of a new record.
	 */
	public long getCurrentBytes()
	{
		return currentBytes;
	}

	public void setCurrentBytes(long currentBytes)
	{
		this.currentBytes = currentBytes;
	}

	public long getTotalBytes()
	{
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}

	public long getTime()
	{
		return time;
	}

	/**
	 * Only stores the value; the day header comes from getTime(Context, long), which formats the
	 * argument it is given and does not read this field.
	 */
	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * The day header shown above the first row of a day: the date of the given time in the
	 * device's locale, e.g. "January 5, 2024".
	 */
	public String getTime(Context context, long time)
	{
		// FORMAT_SHOW_DATE with FORMAT_SHOW_YEAR gives the day, month and year but no time of day,
		// so rows of one date share the same header text.
		return DateUtils.formatDateTime(context, time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	public long getFileID()
	{
		return fileID;
	}

	public void setFileID(long fileID)
	{
		this.fileID = fileID;
	}

	public String getFileType()
	{
		return fileType;
	}

	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public int getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(int mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getFunction()
	{
		return function;
	}

	public void setFunction(String function)
	{
		this.function = function;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * New records start unchecked; the flag lives only in this object, so recreating records from
	 * the table clears any selection.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
}
