/*
 * Keeps per-category counts for one backup folder, writes them to backup.xml, and reads them back.
 * addComponent fills the shared CmccData from Composers, and writeVerInfo2Xml then serializes it.
 * readVerInfoFromXml clears that data and refills it either by SAX parsing of backup.xml or, when
 * that file is absent, from the superclass reader and okbConfig.txt. While parsing, the name
 * attribute of each component element sets curReadComponentFolder, and the following count
 * element's text is routed into the matching field, so a component's start tag must come before
 * its count.
 */
package com.talletia.backup.utils;

import android.content.Context;
import android.os.Build;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class VersionInfo3G extends VersionInfo{
	private final static String TAG = "VersionCMCC";
	private static VersionInfo3G mInstance = null;
	/**
	 * Hands out the same single instance as getInstance3G, typed as the base class.
	 */
	public static VersionInfo getInstance(){
		return getInstance3G();
	}
	private VersionInfo3G() {
	}
	
	/**
	 * Created on the first call and reused afterwards, so every caller shares one set of counts
	 * until clearComponent resets them.
	 */
	public static VersionInfo3G getInstance3G(){
		if (mInstance ==  null){
			mInstance = new VersionInfo3G();
		}
		return mInstance; 
	}
	
	public final static String CMCC_PAK_EDN = "zip";
	/**
	 * Written and read directly inside the backup folder passed as sdPath.
	 */
	private final static String XML_FILE_3G = "backup.xml";
	// Components
	private final static String CMCC_Title = "root";
	private final static String Components_List = "component_list";
	private final static String Component = "component";
	/**
	 * Child elements of each component entry; only the count text is read back, as an int.
	 */
	private final static String Component_Folder = "folder";
	private final static String Component_Count = "count";

	private final static String DEVICE_TYPE = "devicetype";
	private final static String BACKUP_REMARK = "reMark";
	
	/**
	 * Wrapper around the component entries, used both when writing and as the parse path to each
	 * component.
	 */
	private final static String CMCC_component_title = "component_list";
	
    /**
     * These names serve as the name and id attributes and the folder text when writing, and as the
     * keys setCurReadComponentNum compares against when reading.
     */
    public final static String Component_Contacts = "contacts";
    public final static String Component_Sms = "sms";
    public final static String Component_Mms = "mms";
    public final static String Component_CallHistry = "callHistory";
    public final static String Component_Calendar = "calendar";
    public final static String Component_Browse = "browser";
    public final static String Component_Browse_ZTE = "zteBrowser";
    public final static String Component_Settings = "settings";
    public final static String Component_Alarms = "alarms";
    public final static String Component_Notes = "notes";
    public final static String Component_Favorites = "desktop";
    public final static String Component_Gallery = "picture";
    public final static String Component_Block = "block";
    public final static String Component_Wifi = "wifi";
    public final static String Component_ZteNote = "ztenote";
	
	/**
	 * One field per component. When filled by addComponent, settingsNum and favoritesSize hold
	 * byte sizes from getSize rather than item counts.
	 */
	private static class CmccData{
		public int contactsNum = 0;
		public int smsNum = 0;
		public int mmsNum = 0;
		public int calendarNum = 0;
		public int callHistryNum = 0;
		public int browseNum = 0;
		public int settingsNum = 0;
		public int alarmsNum = 0;
		public int notesNum = 0;
		public int favoritesSize = 0;
		public int galleryNum = 0;
		public int blockNum = 0;
		public int zteBrowseNum = 0;
		public int wifiNum = 0;
		public int zteNoteNum = 0;
		
		public String reMark = "";
		public String deviceType = "";
	}
	private CmccData mData = new CmccData();
	
	/**
	 * Name attribute of the component element most recently started during parsing; the empty
	 * start value matches no key, so a count seen before any component is dropped.
	 */
	private String curReadComponentFolder = "";
	
	/**
	 * Compares the current name with each key in turn; an unknown name drops the count. For
	 * example, name "sms" followed by count 12 sets smsNum to 12.
	 */
	protected void setCurReadComponentNum(int cnt){
		if(curReadComponentFolder.equals(Component_Contacts)){
			mData.contactsNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Sms)){
			mData.smsNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Mms)){
			mData.mmsNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Calendar)){
			mData.calendarNum = cnt;
		}else if(curReadComponentFolder.equals(Component_CallHistry)){
			mData.callHistryNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Browse)){
			mData.browseNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Settings)){
			mData.settingsNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Alarms)){
			mData.alarmsNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Notes)){
			mData.notesNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Favorites)){
			mData.favoritesSize = cnt;
		}else if(curReadComponentFolder.equals(Component_Gallery)){
			mData.galleryNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Block)){
			mData.blockNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Browse_ZTE)){
			mData.zteBrowseNum = cnt;
		}else if(curReadComponentFolder.equals(Component_Wifi)){
			mData.wifiNum = cnt;
		}else if(curReadComponentFolder.equals(Component_ZteNote)){
			mData.zteNoteNum = cnt;
		}
	}
	
	@Override
	public boolean readVerInfoFromXml(String sdPath){
		// Clearing first keeps counts from an earlier read out of this result.
		clearComponent();
		File f = new File(sdPath, XML_FILE_3G);
		if (!f.exists()){
			// Without backup.xml, SMS and MMS counts come from the superclass format. A readable
			// okbConfig.txt then replaces them, using 0 for any absent key. The return value comes
			// only from the okbConfig read, so a successful superclass read by itself still yields
			// false.
			if(super.readVerInfoFromXml(sdPath)){
				mData.mmsNum = super.getMmsCount();
				mData.smsNum  = super.getSmsCount();

			}
			return readInfoFromOkbConfig(sdPath);
		}
		
		//read from xml file
		return readXml(f);
 		
	}
	
	public boolean writeVerInfo2Xml(String sdPath){
		// The string is built in full first, so no file is touched when serialization fails.
		String xml = convertVerInfo2XmlStr();
		if (xml == null){
			return false;
		}
		
		//write to file
		return writeXml(sdPath, xml);
	}

	public void clearComponent(){
		// Resets the superclass data as well, since the fallback read path relies on it.
		super.resetData();
		mData.contactsNum = 0;
		mData.smsNum = 0;
		mData.mmsNum = 0;
		mData.calendarNum = 0;
		mData.callHistryNum = 0;
		mData.browseNum = 0;
		mData.settingsNum = 0;
		mData.alarmsNum = 0;
		mData.notesNum = 0;
		mData.favoritesSize = 0;
		mData.galleryNum = 0;
		mData.blockNum = 0;
		mData.zteBrowseNum = 0;
		mData.wifiNum = 0;
		mData.zteNoteNum = 0;
		
		mData.reMark = "";
		mData.deviceType = "";
	}
	
	public void setReMark(String remark) {
		mData.reMark = remark;
	}
	
	public String getRemark(Context ctx, String sdPath){
		// Re-reads the folder, which replaces all current counts. Returns null if the read fails;
		// an empty remark falls through to getRemarkFromXmlInfo, which returns an empty string.
		if (readVerInfoFromXml(sdPath)){
			if (null != mData.reMark && mData.reMark.length() > 0){
				return mData.reMark;
			} else {				
				return getRemarkFromXmlInfo(ctx);
			}
		}
		return null;
	}
	
	public String getDeviceType(){
		return mData.deviceType;
	}
	
	/**
	 * Only the cases below are handled; block, wifi and ztenote counts keep whatever value they
	 * had. Settings and favorites take getSize narrowed to int, so a size above 2147483647 wraps.
	 */
	public void addComponent(Composer c){
		DataType type = c.getType();
		switch(type){
		case PHONEBOOK:
			mData.contactsNum = c.getTotalNum();
			break;
		case SMS:
			mData.smsNum = c.getTotalNum();
			break;
		case MMS:
			mData.mmsNum = c.getTotalNum();
			break;
		case CALENDAR:
			mData.calendarNum = c.getTotalNum();
			break;
		case CALLHISTORY:
			mData.callHistryNum = c.getTotalNum();
			break;
		case BROWSER:
			mData.browseNum = c.getTotalNum();
			break;
		case SETTINGS:
			mData.settingsNum = (int) c.getSize();
			break;
		case ALARM:
			mData.alarmsNum = c.getTotalNum();
			break;
		case NOTES:
			mData.notesNum = c.getTotalNum();
			break;
		case FAVORITES:
			mData.favoritesSize = (int) c.getSize();
			break;
		case GALLERY:
			mData.galleryNum = c.getTotalNum();
			break;
		case ZTEBROWSER:
			mData.zteBrowseNum = c.getTotalNum();
			break;
		default:
			break;
		}		
	}

	/**
	 * Layout: root holds backupdate, devicetype, system and reMark, followed by component_list
	 * with one entry per nonzero count. devicetype is the current Build.MODEL, not a value read
	 * earlier. Any exception yields null.
	 */
	private String convertVerInfo2XmlStr(){
		String xmlStr = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {		
			serializer.setOutput(writer);
			// Declares UTF-8 with standalone set to true; writeXml encodes the file as UTF-8 to
			// match.
			serializer.startDocument("UTF-8", true);
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, CMCC_Title);
			
			setXmlElement(serializer, "backupdate", getDate());
			setXmlElement(serializer, DEVICE_TYPE, Build.MODEL);
			setXmlElement(serializer, "system", Build.VERSION.RELEASE);
			setXmlElement(serializer, BACKUP_REMARK, mData.reMark);			
			
			serializer.startTag(null, CMCC_component_title);
			
			setComponents(serializer);
			
			serializer.endTag(null, CMCC_component_title);
			serializer.endTag(null, CMCC_Title);
			serializer.endDocument();
			
			xmlStr = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return xmlStr;
	}
	
	
	/**
	 * Local time as 14 digits, from year down to second, with no separators.
	 */
	private String getDate() {
		Calendar c = Calendar.getInstance();
		Date date = c.getTime();

		StringBuffer strDate = new StringBuffer();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		strDate.append(formatter.format(date));

		return strDate.toString();
	}	
	
	/**
	 * This order fixes the order of entries in the file; it has no effect on reading, which
	 * matches entries by name.
	 */
	private void setComponents(XmlSerializer serializer) throws IOException {
		setContacts(serializer);
		setSms(serializer);
		setMms(serializer);
		setCalendar(serializer);
		setCallhistory(serializer);
		setBrowse(serializer);
		setSettings(serializer);
		setAlarms(serializer);
		setNotes(serializer);
		setFavorites(serializer);
		setGallery(serializer);
		setBlock(serializer);
		setZTEBrowse(serializer);
		setWifi(serializer);
		setZteNote(serializer);
	}


	private void setZteNote(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_ZteNote, mData.zteNoteNum);
		
	}


	private void setBlock(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Block, mData.blockNum);
	}


	private void setGallery(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Gallery, mData.galleryNum);
	}


	private void setFavorites(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Favorites, mData.favoritesSize);
	}


	private void setNotes(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Notes, mData.notesNum);
	}


	private void setAlarms(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Alarms, mData.alarmsNum);
	}


	private void setSettings(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Settings, mData.settingsNum);
	}


	private void setBrowse(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Browse, mData.browseNum);
	}
	
	private void setZTEBrowse(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Browse_ZTE, mData.zteBrowseNum);
	}

	private void setWifi(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Wifi, mData.wifiNum);
	}

	private void setCallhistory(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_CallHistry, mData.callHistryNum);
	}


	private void setCalendar(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Calendar, mData.calendarNum);
	}


	private void setMms(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Mms, mData.mmsNum);
	}


	private void setSms(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Sms, mData.smsNum);
	}


	private void setContacts(XmlSerializer serializer) throws IOException {
		setElement(serializer, Component_Contacts, mData.contactsNum);
	}
	
	/**
	 * Writes nothing when cnt is zero or negative. For example, smsNum 12 produces a component
	 * entry with name and id "sms", folder "sms" and count "12". Omitted entries read back as 0
	 * after clearComponent.
	 */
	private void setElement(XmlSerializer serializer, String component, int cnt)
			throws IllegalArgumentException, IllegalStateException, IOException {
		if (cnt > 0) {
			serializer.startTag(null, Component);
			serializer.attribute(null, "name", component);
			serializer.attribute(null, "id", component);
			
			setXmlElement(serializer, Component_Folder, component);
			setXmlElement(serializer, Component_Count, "" + cnt);
			serializer.endTag(null, Component);
		}
	}

	private boolean writeXml(String file_path, String xmlStr){
		OutputStream out_stream = null;
		OutputStreamWriter writer = null;
		try {
			// Replaces any existing backup.xml; the sdPath directory must already exist, or the
			// constructor throws.
			out_stream = new FileOutputStream(new File(file_path, 
					XML_FILE_3G));
			
			writer = new OutputStreamWriter(out_stream,"UTF-8");
			writer.write(xmlStr);			
		} catch (IOException e1) {
			e1.printStackTrace();
			// The finally block below still runs and closes whatever was opened.
			return false;
		} finally{
			try {
				if (writer != null){
					// Closing the writer flushes buffered text to the stream. A failure while
					// closing is logged, and false is returned.
					writer.close();
				}
				if (out_stream != null){
					out_stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Returning from finally replaces the result the try or catch would otherwise have
				// given.
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Reads every line into memory, then picks ten counts by prefix. Gallery, block,
	 * browser-variant, wifi and ztenote counts are left as they were. A null reader yields false.
	 */
	private boolean readInfoFromOkbConfig(String sdPath) {
		String fileName = sdPath + "/" + "okbConfig.txt";
		BufferedReader reader = FileHelper.getFileReader(fileName);
		boolean ret = false;
		if (null != reader) {
			List<String> data = new LinkedList<String>();
			String line = "";
			try {
				line = reader.readLine();
				while (line != null) {
					data.add(line);
					line = reader.readLine();
				}
				
				//对于通讯录等等各种数据，读取出来
				mData.contactsNum = getItemCount(data, "ContactNum = ");
				mData.smsNum = getItemCount(data, "SmsNum = ");
				mData.mmsNum = getItemCount(data, "MmsNum = ");
				mData.calendarNum = getItemCount(data, "CalendarNum = ");
				mData.callHistryNum = getItemCount(data, "CallHistory = ");
				mData.browseNum = getItemCount(data, "Browser = ");
				mData.settingsNum = getItemCount(data, "Settings = ");
				mData.alarmsNum = getItemCount(data, "Alarms = ");
				mData.notesNum = getItemCount(data, "NotePad = ");
				mData.favoritesSize = getItemCount(data, "Favorite = ");
				// Set only after all lines are read; a bad value in a single line does not change
				// it, because getItemCount handles that failure itself.
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Uses the first line that starts with the exact prefix, spaces included, and ignores later
	 * duplicates. "SmsNum = 25" gives 25. "SmsNum=25" does not match and gives 0. "SmsNum = 25 "
	 * or "SmsNum = x" fail to parse, which is logged and gives 0.
	 */
	private int getItemCount(List<String> data, String item) {
		int n = 0;
		for (String s : data) {
			if (s.startsWith(item)) {
				try {
					n = Integer.valueOf(s.substring(item.length()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return n;
	}
	
	/**
	 * Returns true once parsing finishes. Counts not present in the file stay at the 0 set by
	 * clearComponent.
	 */
	private boolean readXml(File f){
		InputStream io = null;
		try {
			io = new FileInputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// android.sax matches elements by local name, which only a namespace-aware parser reports
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// do not resolve external entities from the backup file
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A fresh element tree is built for each parse, so listeners from earlier reads are
			// not reused.
			xmlReader.setContentHandler(getRootElement().getContentHandler());
			InputSource inStream = new InputSource(io);
			xmlReader.parse(inStream);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if (io != null){
				try {
					io.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Listens on root/reMark, root/devicetype, root/component_list/component and that component's
	 * count. Other elements such as backupdate, system and folder are ignored, so the name
	 * attribute, not the folder text, selects the field.
	 */
	private RootElement getRootElement(){
		RootElement rootElement = new RootElement(CMCC_Title);
		
		final Element remark = rootElement.getChild(BACKUP_REMARK);
		remark.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mData.reMark = body;
            	Log.d(TAG, "VersionCMCC  contacts: " + body);
            }
		});
		
		final Element devicetype = rootElement.getChild(DEVICE_TYPE);
		devicetype.setEndTextElementListener(new EndTextElementListener() {
			
			public void end(String body) {

				mData.deviceType = body;
				Log.d(TAG, "VersionCMCC  contacts: " + body);
			}
		});
		
		// Only component elements directly inside component_list directly inside the root are
		// matched.
		final Element component = rootElement.getChild(CMCC_component_title).getChild(Component);
		component.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
            	curReadComponentFolder = attributes.getValue("name");
            	Logging.d("type:" + curReadComponentFolder);
			}
		});
		
		final Element folder = component.getChild(Component_Count);
		folder.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
             	// Non-numeric text throws NumberFormatException out of the parse. readXml then
             	// returns false, and counts already stored stay in mData.
             	setCurReadComponentNum(Integer.parseInt(body));
            	Log.d(TAG, "VersionCMCC " + curReadComponentFolder + ": " + body);
            }
		});
		
		return rootElement;
	}

	private String getRemarkFromXmlInfo(Context c) {
		return "";
	}

	

	/**
	 * Only checks that backup.xml or okbConfig.txt exists in the folder; the contents are not
	 * examined.
	 */
	public boolean isDataPakContainsBackupInfo(String sdPath) {
		boolean ret = false;
		File f = new File(sdPath + "/" + XML_FILE_3G);
		if (!f.exists()) {
			f = new File(sdPath + "/" + "okbConfig.txt");
			if (!f.exists()) {
				return false;
			}
			ret = true;
		} else {
			ret = true;
		}
		return ret;
	}
	
	public int getContactsNum(){
		return mData.contactsNum;
	}

	@Override
	public int getSmsCount(){
		return mData.smsNum;
	}
	
	@Override
	public int getMmsCount(){
		return mData.mmsNum;
	}
	
	/**
	 * Sum of the two message counts as last read or added.
	 */
	public int getSmsMmsCount(){
		return mData.smsNum + mData.mmsNum;
	}
	
	public int getCalendarNum(){
		return mData.calendarNum;
	}

	public int getCallHistryNum(){
		return mData.callHistryNum;
	}
	
	public int getBrowseNum(){
		return mData.browseNum;
	}
	
	public int getZTEBrowseNum() {
		return mData.zteBrowseNum;
	}
	
	public int getWifiNum() {
		return mData.wifiNum;
	}
	
	public int getZteNoteNum()
	{
		return mData.zteNoteNum;
	}
	
	/**
	 * Holds a byte size when set by addComponent, but the plain Settings value when read from
	 * okbConfig.txt.
	 */
	public int getSettingsSize(){
		return mData.settingsNum;
	}
	
	public int getAlarmsNum(){
		return mData.alarmsNum;
	}
	
	public int getNotesNum(){
		return mData.notesNum;
	}
	
	/**
	 * Holds a byte size when set by addComponent, but the Favorite value when read from
	 * okbConfig.txt.
	 */
	public int getFavoritesSize(){
		return mData.favoritesSize;
	}
	
	public int getGalleryNum(){
		return mData.galleryNum;
	}
	
	public int getBlockNum(){
		return mData.blockNum;
	}
	
}
