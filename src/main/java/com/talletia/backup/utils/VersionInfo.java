/*
 * Reads the metadata of a backup from an XML file in a backup folder, and classifies the running
 * device by its exact Build.MODEL string. readVerInfoFromXml clears the stored values, picks the
 * file and then runs a SAX parse. The file choice sets the TD flag, and getRootElement reads that
 * flag to pick the root tag, so getXmlFile must run before getRootElement. Parse callbacks write
 * into the single VersionData held in mData, which the getters then read. The model checks compare
 * against fixed lists, and the dual-platform check is worked out once when the class loads.
 */
package com.talletia.backup.utils;

import android.os.Build;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class VersionInfo {

    protected static final String INDENT_OUTPUT = "http://xmlpull.org/v1/doc/features.html#indent-output";
    
    private static final String TAG = "VersionInfo";

    private static final String TD_VerInfo_FILE = "version.xml";
    private static final String VerInfo_FILE = "eBackup.xml";
    
    private static final String HARDWARE_MODEL = "Hardware_Version";
    private static final String ANDROID_VERSION = "Android_Version";
    private static final String SOFTWARE_VERSION = "Phone_Version";
    private static final String PHONE_MANUFACTURER = "Phone_Manufacturer";
    private static final String Version_Info_Title = "eBackup";
    private static final String TD_Version_Info_Title = "NewDataSet";

    private static final String SMS_COUNT = "SMS_NUMBER";
    private static final String MMS_COUNT = "MMS_NUMBER";

    /**
     * Shared by every read; each call of readVerInfoFromXml overwrites it, so values from an
     * earlier backup do not survive a later read.
     */
    private VersionData mData = new VersionData();
    

    private static class VersionData {
        public String PHONE_MANUFACTURER = "";
        public String HARDWARE_MODEL = "";
        public String ANDROID_VERSION = "";
        public String SOFTWARE_VERSION = "";
        public boolean isTDdata = false;
        public int smsCount = 0;
        public int mmsCount = 0;
    }

    protected VersionInfo() {
    }
    
    /**
     * Delegates to VersionInfo3G instead of building a VersionInfo here; the constructor is
     * protected, so callers get instances only this way.
     */
    public static VersionInfo getInstance() {
    	return VersionInfo3G.getInstance3G();
    }
    
    /**
     * Must run before each parse so that fields missing from the new file read as empty or zero
     * rather than the values from the last file.
     */
    protected void resetData() {
        mData.isTDdata = false;
        mData.smsCount = 0;
        mData.mmsCount = 0;
        mData.ANDROID_VERSION = "";
        mData.HARDWARE_MODEL = "";
        mData.PHONE_MANUFACTURER = "";
        mData.SOFTWARE_VERSION = "";
    }
    
    /**
     * Writes one element with no namespace, for example an element named SMS_NUMBER with text 12.
     */
    protected void setXmlElement(XmlSerializer serializer, String element, String value)
            throws IOException {
        serializer.startTag(null, element);
        serializer.text(value);
        serializer.endTag(null, element);
    }

    public boolean readVerInfoFromXml(String path) {
        
        resetData();
        
        File file = getXmlFile(path);
        if (!file.exists()) {
            return false;
        }
        // A missing file gives false with no parse attempt; a file that exists still gives false
        // if parsing throws.
        return readXml(file);
    }
    
    
    private boolean readXml(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Do not resolve external entities from the backup file
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // Parser does not support these features
            }
            reader.setContentHandler(getRootElement().getContentHandler());
            reader.parse(new InputSource(is));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    

    /**
     * Prefers eBackup.xml. Only when that is absent does it try version.xml and mark the data as
     * TD. If neither exists, it returns the absent version.xml file and the TD flag stays false.
     */
    private File getXmlFile(String path) {
        File file = new File(path, VerInfo_FILE);
        if (!file.exists()) {
            file = new File(path, TD_VerInfo_FILE);
            if (file.exists()) {
                mData.isTDdata = true;
            }
        }
        return file;
    }

    /**
     * Listeners fire only for these tags as direct children of the root. Tags with other names or
     * at other depths are ignored and leave their fields at the values set by resetData.
     */
    private RootElement getRootElement() {
        RootElement rootElement;
        if (mData.isTDdata) {
            rootElement = new RootElement(TD_Version_Info_Title);
        } else {
            rootElement = new RootElement(Version_Info_Title);
        }
        Element manuElement = rootElement.getChild(PHONE_MANUFACTURER);
        manuElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mData.PHONE_MANUFACTURER = body;
                Log.d(TAG, "VersionInfo " + PHONE_MANUFACTURER + ": " + body);
            }
        });
        Element hwElement = rootElement.getChild(HARDWARE_MODEL);
        hwElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mData.HARDWARE_MODEL = body;
                Log.d(TAG, "VersionInfo " + HARDWARE_MODEL + ": " + body);
            }
        });
        Element androidElement = rootElement.getChild(ANDROID_VERSION);
        androidElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mData.ANDROID_VERSION = body;
                Log.d(TAG, "VersionInfo " + ANDROID_VERSION + ": " + body);
            }
        });
        Element softwareElement = rootElement.getChild(SOFTWARE_VERSION);
        softwareElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mData.SOFTWARE_VERSION = body;
                Log.d(TAG, "VersionInfo " + SOFTWARE_VERSION + ": " + body);
            }
        });
        Element smsCountElement = rootElement.getChild(SMS_COUNT);
        smsCountElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Requires plain digits. A body of "12" stores 12, but text such as " 12" or an
                // empty body throws and aborts the whole parse.
                mData.smsCount = Integer.parseInt(body);
                Log.d(TAG, "VersionInfo " + SMS_COUNT + ": " + body);
            }
        });
        Element mmsCountElement = rootElement.getChild(MMS_COUNT);
        mmsCountElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mData.mmsCount = Integer.parseInt(body);
                Log.d(TAG, "VersionInfo " + MMS_COUNT + ": " + body);
            }
        });
        return rootElement;
    }
    
    public boolean isTDdata() {
        return mData.isTDdata;
    }

    public int getSmsCount() {
        return mData.smsCount;
    }
    
    public int getMmsCount() {
        return mData.mmsCount;
    }
    
    private static final String[] SPRD_MODEL_SET = {"ZTE U788+"};
    private static final String[] MTK_MODEL_SET = {"ZTE U795", "ZTE U880F1", "ZTE U795+", "ZTE U817", "ZTE U960s3", "ZTE U935", "ZTE N983",
    											   "ZTE P903SW03", "ZTE U807", "ZTE U807N", "ZTE V965", "ZTE V987", "ZTE U819", "ZTE V967S", "ZTE U960E", "ZTE N986"};
    private static final String[] MTK_MODEL_DOUBLE_SET = {"ZTE N983", "ZTE U819", "ZTE U807N", "ZTE U960E", "ZTE N986"};
    private static boolean isMTKDouble = false;
    
    /**
     * Runs once at class load. For example, a device whose model is "ZTE N983" sets the flag,
     * since that model is in the list.
     */
    static
    {
    	for(int i = 0; i < MTK_MODEL_DOUBLE_SET.length; i++)
    	{
    		if(Build.MODEL.equals(MTK_MODEL_DOUBLE_SET[i]))
    		{
    			isMTKDouble = true;
    		}
    	}
    }
    
    /**
     * The match is exact and case-sensitive, so a model string differing only in case or spacing
     * returns false.
     */
    public boolean isSprdPlatform()
    {
    	for(int i = 0; i < SPRD_MODEL_SET.length; i++)
    	{
    		if(Build.MODEL.equals(SPRD_MODEL_SET[i]))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Models in the dual list also appear in this list. A model such as "ZTE U819" therefore makes
     * both this method and getIsMTKDouble return true.
     */
    public boolean isMTKPlatform()
    {
    	for(int i = 0; i < MTK_MODEL_SET.length; i++)
    	{
    		if(Build.MODEL.equals(MTK_MODEL_SET[i]))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public boolean isTabletP60()
    {
    	return Build.MODEL.equals("P60");
    }
    
    /**
     * Gives the value fixed by the static initializer. It does not look at Build.MODEL again.
     */
    public boolean getIsMTKDouble()
    {
    	return isMTKDouble;
    }
   
}
