/*
 * Turns each scan-ready message into a sorted list of access points for the observer, then calls
 * the Wi-Fi client's scanSSID(). SSIDs must begin with AS_, and a substring of each is passed to
 * decryptSSID, whose result must contain the filter picked in the constructor before it is parsed.
 * The list field is reused across scans, and the previous count decides whether onWifiFindNewAps
 * fires.
 */
package com.talletia.share.handler;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.util.ASapplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ASwifiScanResultHandler extends Handler
{
    private static final String TAG = "ASwifiScanResultHandler";
    
    /**
     * The observer receives this same object, so its contents are cleared and refilled on the next
     * scan.
     */
    private List<ASap> wifi_ap_list = null;
    
    private ASwifiConnectionObserver wifi_connection_observer = null;
    
    private String scan_wifi_ap_name_filter = null;
    
    public ASwifiScanResultHandler(int scanWifiApType, ASwifiConnectionObserver observer)
    {
        wifi_connection_observer = observer; 
        wifi_ap_list = new ArrayList<ASap>();
        
        ASlog.i(TAG, "[ASwifiScanResultHandler] input wifi ap type = " + scanWifiApType);
        
        // Types 1 to 4 map to the filters z_, g_, a_ and p_; any other value only logs an error
        // and leaves the filter null.
        switch(scanWifiApType)
        {
            case 1:
                scan_wifi_ap_name_filter = "z_";
                break;
            case 2:
                scan_wifi_ap_name_filter = "g_";
                break;
            case 3:
                scan_wifi_ap_name_filter = "a_";
                break;
            case 4:
                scan_wifi_ap_name_filter = "p_";
                break;
            default:
                ASlog.e(TAG, "[ASwifiScanResultHandler] input wifi ap type is error!");
                break;
        }
    }
    
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case ASconstant.MSG_WIFI_SCAN_RESULT_REDAY:                         //wifi 扫描到设备列表
                ASlog.i(TAG, "wifi scan result!");
                processScanResult();
                // scanSSID() runs after every processed result, even one that threw inside
                // processScanResult, since that method catches its own exceptions.
                ASapplication.getASWifiDevClient().scanSSID();
                break;
            default: break;
        }
        super.handleMessage(msg);
    }
    
    private void processScanResult()
    {
        try
        {
            //use uncrypt in this method
            String ssid = new String();

            List<ScanResult> wifi_list = ASapplication.getASWifiDevClient().getScanResult();
            // Count from the previous scan, read before clear(); comparing against it below
            // decides the new-APs callback.
            int size = wifi_ap_list.size();
            wifi_ap_list.clear();
            // With a null scan list the cleared list stays empty, so the observer gets an empty
            // list and no new-APs callback.
            if (wifi_list != null)
            {
                for (ScanResult sr : wifi_list)
                {
    
                    ASlog.i(TAG, "[processScanResult] bssid = " + sr.BSSID);
    
                    ssid = sr.SSID;
                    ASlog.i(TAG, "[processScanResult] ssid = " + ssid);
                    ASlog.i(TAG, "[processScanResult] bssid = " + sr.BSSID);
    
                    if (!ssid.startsWith("AS_"))
                    {
                        continue;
                    }
    
                    ssid = ssid.substring("AS_".length() - 1);
    
                    String uncryptResult = ASapplication.getASWifiDevClient().decryptSSID(ssid);
                    // Entries whose decryption returns null or lacks the filter text are skipped.
                    if (uncryptResult == null || !uncryptResult.contains(scan_wifi_ap_name_filter))
                    {
                        continue;
                    }
    
                    ASlog.i(TAG, "find a AP sr.SSID is " + sr.SSID);
                    ASlog.i(TAG, "find a AP sr.uncryptResult is " + uncryptResult);
                    ASap ap = new ASap();
                    // The decrypted text is the prefix, then the nick name, then one icon digit.
                    // For "z_Tom3" the nick name is "Tom" and the icon index is 3. A name that does
                    // not fit this layout makes the parsing throw, and only that AP is skipped.
                    try
                    {
                        ap.setNickName(uncryptResult.substring(scan_wifi_ap_name_filter.length(),uncryptResult.length() - 1));
                        ap.setHeadIconIndex(Integer.valueOf(uncryptResult.substring(uncryptResult.length() - 1)));
                    }
                    catch (RuntimeException e)
                    {
                        ASlog.e(TAG, "[processScanResult] skip ap with unexpected name: " + uncryptResult);
                        continue;
                    }
                    // The stored SSID is the raw scan SSID with its prefix, not the decrypted
                    // name.
                    ap.setSsid(sr.SSID);
                    wifi_ap_list.add(ap);
                }
                Collections.sort(wifi_ap_list, new ASresultComparator());
            }
            if (null == wifi_connection_observer)
            {
                ASlog.i(TAG, "wifi_connection_observer is null!");
            }
            else
            {
                wifi_connection_observer.onWifiScanResult(wifi_ap_list);
                // Only growth in count triggers this: 2 APs before and 3 now fires it, while 3
                // before and 3 different ones now does not.
                if (wifi_ap_list.size() > size)
                {
                    wifi_connection_observer.onWifiFindNewAps(wifi_ap_list);
                }

            }
       }
       catch (Exception e) 
       {
        // An exception escaping the per-AP catch ends the pass with only a stack trace, so the
        // observer gets no callback for this scan.
        e.printStackTrace();
       }
    }
    
    /**
     * Orders APs by nick name with String.compareTo, which is case-sensitive: "Zed" sorts before
     * "amy".
     */
    private class ASresultComparator implements Comparator<ASap>
    {
        @Override
        public int compare(ASap object1, ASap object2)
        {
            return object1.getNickName().compareTo(object2.getNickName());
        }
    }
}
