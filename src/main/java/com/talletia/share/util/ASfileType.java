package com.talletia.share.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Sorts files into the object type codes used for save folders, icons and the history table:
 * 0 other, 1 vCard, 2 audio, 3 image, 4 video, 5 vCalendar, 6 APK.
 */
public class ASfileType
{
	private static final int TYPE_OTHER = 0;
	private static final int TYPE_VCARD = 1;
	private static final int TYPE_AUDIO = 2;
	private static final int TYPE_IMAGE = 3;
	private static final int TYPE_VIDEO = 4;
	private static final int TYPE_VCALENDAR = 5;
	private static final int TYPE_APK = 6;

	/**
	 * MIME types of the common extensions, so the codes do not depend on what the platform's
	 * MimeTypeMap knows. Other extensions are looked up in MimeTypeMap.
	 */
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

	static
	{
		MIME_TYPES.put("vcf", "text/x-vcard");
		MIME_TYPES.put("vcs", "text/x-vcalendar");
		MIME_TYPES.put("ics", "text/calendar");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");

		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("wav", "audio/x-wav");
		MIME_TYPES.put("amr", "audio/amr");
		MIME_TYPES.put("awb", "audio/amr-wb");
		MIME_TYPES.put("aac", "audio/aac");
		MIME_TYPES.put("m4a", "audio/mp4");
		MIME_TYPES.put("ogg", "audio/ogg");
		MIME_TYPES.put("oga", "audio/ogg");
		MIME_TYPES.put("flac", "audio/flac");
		MIME_TYPES.put("mid", "audio/midi");
		MIME_TYPES.put("midi", "audio/midi");
		MIME_TYPES.put("wma", "audio/x-ms-wma");
		MIME_TYPES.put("imy", "audio/imelody");

		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("wbmp", "image/vnd.wap.wbmp");
		MIME_TYPES.put("webp", "image/webp");
		MIME_TYPES.put("heic", "image/heic");
		MIME_TYPES.put("heif", "image/heif");

		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("m4v", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("3gpp", "video/3gpp");
		MIME_TYPES.put("3g2", "video/3gpp2");
		MIME_TYPES.put("avi", "video/avi");
		MIME_TYPES.put("mkv", "video/x-matroska");
		MIME_TYPES.put("webm", "video/webm");
		MIME_TYPES.put("mov", "video/quicktime");
		MIME_TYPES.put("wmv", "video/x-ms-wmv");
		MIME_TYPES.put("flv", "video/x-flv");
		MIME_TYPES.put("mpg", "video/mpeg");
		MIME_TYPES.put("mpeg", "video/mpeg");
		MIME_TYPES.put("ts", "video/mp2ts");

		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("xml", "text/xml");
		MIME_TYPES.put("rtf", "application/rtf");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("zip", "application/zip");
	}

	/**
	 * The text after the last dot of the name, e.g. "jpg" for "a.b.jpg". Null when the name has
	 * no dot, ends with a dot, or its last dot lies in a folder name of a path.
	 */
	public static String getFileExtension(String fileName)
	{
		if (fileName == null)
		{
			return null;
		}

		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot == fileName.length() - 1 || dot < fileName.lastIndexOf('/'))
		{
			return null;
		}

		return fileName.substring(dot + 1);
	}

	/**
	 * The object type code of an extension (case is ignored); 0 for null or unknown ones.
	 */
	public static int getObjectTypeFromFileExt(String ext)
	{
		if (ext == null)
		{
			return TYPE_OTHER;
		}

		String lower = ext.toLowerCase(Locale.ROOT);
		if (lower.equals("vcf"))
		{
			return TYPE_VCARD;
		}
		if (lower.equals("vcs") || lower.equals("ics"))
		{
			return TYPE_VCALENDAR;
		}
		if (lower.equals("apk"))
		{
			return TYPE_APK;
		}

		String mimeType = getMimeType(lower);
		if (mimeType == null)
		{
			return TYPE_OTHER;
		}
		if (mimeType.startsWith("audio/"))
		{
			return TYPE_AUDIO;
		}
		if (mimeType.startsWith("image/"))
		{
			return TYPE_IMAGE;
		}
		if (mimeType.startsWith("video/"))
		{
			return TYPE_VIDEO;
		}
		return TYPE_OTHER;
	}

	/**
	 * The object type code of a file name or path, by its extension.
	 */
	public static int getObjectTypeFromFilename(String fileName)
	{
		return getObjectTypeFromFileExt(getFileExtension(fileName));
	}

	/**
	 * A VIEW intent for the file with the MIME type of its extension, or "*&#47;*" when the type is
	 * unknown (callers take that as "no app can open it").
	 */
	public static Intent openFile(File file)
	{
		String mimeType = null;
		String ext = getFileExtension(file.getName());
		if (ext != null)
		{
			mimeType = getMimeType(ext.toLowerCase(Locale.ROOT));
		}
		if (mimeType == null)
		{
			mimeType = "*/*";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		return intent;
	}

	private static String getMimeType(String lowerExt)
	{
		String mimeType = MIME_TYPES.get(lowerExt);
		if (mimeType == null)
		{
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt);
		}
		return mimeType;
	}
}
