package com.talletia.share.platform;

/**
 * Describes one item of a transfer: what is sent, how it is handled at the peer, and the peer's
 * answer. The String fields start as "" (fileType as "file") because every field is written to
 * JSON and read back with getString, where a missing key aborts the parse.
 */
public class ASTSFileInfo
{
	private long id = 0;
	private String filename = "";
	private String filePath = "";
	/** "file", "folder" or "onlyFolder". */
	private String fileType = "file";
	/** An ASfileType code. */
	private int mimeType = 0;
	private long size = 0;
	private String icon = "";
	private String md5 = "";
	/** "", "changePhone", "sendPictureGroup" or "updateMyself". */
	private String function = "";
	/** "yes" or "no" in a response. */
	private String accept = "";
	private int reason = 0;

	public ASTSFileInfo()
	{
	}

	public ASTSFileInfo(ASTSFileInfo info)
	{
		id = info.id;
		filename = info.filename;
		filePath = info.filePath;
		fileType = info.fileType;
		mimeType = info.mimeType;
		size = info.size;
		icon = info.icon;
		md5 = info.md5;
		function = info.function;
		accept = info.accept;
		reason = info.reason;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getFileType()
	{
		return fileType;
	}

	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public int getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(int mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public String getMd5()
	{
		return md5;
	}

	public void setMd5(String md5)
	{
		this.md5 = md5;
	}

	public String getFunction()
	{
		return function;
	}

	public void setFunction(String function)
	{
		this.function = function;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public int getReason()
	{
		return reason;
	}

	public void setReason(int reason)
	{
		this.reason = reason;
	}
}
