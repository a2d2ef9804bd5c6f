/*
 * Saves and restores the device's Wi-Fi station and hotspot state around a sharing session, joins
 * and leaves networks, and recognises SSIDs that belong to the sharing scheme. It drives one
 * WifiManager through two helpers: ASWifiAdmin for the station side and ASWifiAPAdmin for the
 * hotspot side. saveWifiState writes a snapshot into fields, and restoreWifiState reads it back,
 * hotspot first and then station. If saveWifiState never ran, restore works from the defaults:
 * both off and a null hotspot configuration. SSID checks strip surrounding quotes, then test for a
 * plain "aliveshare_" prefix or an "AS_" prefix followed by Base64 text.
 */
package com.talletia.share.service;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Base64;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;

import java.lang.reflect.Method;
import java.util.List;

public class ASWifiDevClient
{
    private static final String TAG = "ASWifiDevClient";

    /**
     * Sentinel meaning no saved network; restoreWifi joins by ID only when the saved ID differs
     * from it, and -1 is also what Android reports when no network is associated.
     */
    private static final int INVALID_NETWORK_ID = -1;

    private Context mCtx = null;

    private WifiManager mWifiManager = null;

    /**
     * Station-side helper; it shares mWifiManager with the hotspot helper, so both act on the same
     * system service.
     */
    private ASWifiAdmin myWifiAdmin = null;

    public ASWifiAPAdmin mWifiAPAdmin = null;

    /**
     * Snapshot fields: saveWifiState writes them, restoreWifi and restoreWifiAp read them, and
     * restoreWifi may also strip the quotes from oldWifiSSID.
     */
    private boolean isOldWifiEnable = false;
    private String oldWifiSSID = null;
    private int oldWifiNetworkID = INVALID_NETWORK_ID;

    private boolean isOldWifiApEnable = false;

    private WifiConfiguration oldWifiApConfiguration = null;

    public ASWifiDevClient(Context ctx)
    {
        mCtx = ctx;

        mWifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);

        myWifiAdmin = new ASWifiAdmin(mCtx, mWifiManager);

        mWifiAPAdmin = new ASWifiAPAdmin(mCtx, mWifiManager);
    }

    public void saveWifiState()
    {
        ASlog.i(TAG, "[saveWifiState] enter");

        isOldWifiEnable = myWifiAdmin.isWifiEnabled();
        isOldWifiApEnable = mWifiAPAdmin.isWifiAPEnabled();
        oldWifiApConfiguration = mWifiAPAdmin.getWifiApConfiguration();

        // The network ID and SSID are captured only while the station is on, so after a save with
        // Wi-Fi off they keep whatever an earlier save left.
        if (isOldWifiEnable)
        {
            oldWifiNetworkID = myWifiAdmin.getNetworkId();
            oldWifiSSID = myWifiAdmin.getSSID();

            ASlog.i(TAG, "[saveWifiState] network id = " + oldWifiNetworkID);
            ASlog.i(TAG, "[saveWifiState] ssid = " + oldWifiSSID);
        }

        ASlog.i(TAG, "[saveWifiState] old wifi enable = " + isOldWifiEnable);
        ASlog.i(TAG, "[saveWifiState] old wifi ap enable = " + isOldWifiApEnable);

        // The conflicting state is only logged; the snapshot is kept as read, and restoring it
        // would turn the hotspot back on and then close it again in restoreWifi.
        if (isOldWifiApEnable && isOldWifiEnable)
        {
            ASlog.e(TAG, "[saveWifiState] fatel error!wifi is open and ap is open too, it is impossible!");
        }
    }

    public void restoreWifiState()
    {
        ASlog.i(TAG, "[restoreWifiState] enter");

        ASlog.i(TAG, "[restoreWifiState] old wifi enable = " + isOldWifiEnable);
        ASlog.i(TAG, "[restoreWifiState] old wifi ap enable = " + isOldWifiApEnable);

        // The hotspot goes first because restoreWifiAp may close the station, and restoreWifi then
        // applies the final station state on top.
        restoreWifiAp();

        restoreWifi();
    }

    private void restoreWifiAp()
    {
        // With the hotspot off in the snapshot, it is closed and the stored hotspot configuration
        // is set back to the saved one, which may be null if nothing was saved.
        if (!isOldWifiApEnable)
        {
            ASlog.i(TAG, "[restoreWifiAp] old wifi ap is closed");
            closeAP();
            mWifiAPAdmin.setWifiApConfiguration(oldWifiApConfiguration);
        }
        else
        {
            // The station is closed before the hotspot reopens, following the rule logged in
            // saveWifiState that both should not be on at once.
            closeWifi();

            // A running hotspot is left alone when its SSID equals the saved one; only the SSID is
            // compared, so a changed password or security type would not trigger a restart.
            if (mWifiAPAdmin.isWifiAPEnabled())
            {
                WifiConfiguration configuration = mWifiAPAdmin.getWifiApConfiguration();

                if (configuration != null && configuration.SSID.equals(oldWifiApConfiguration.SSID))
                {
                    ASlog.i(TAG, "[restoreWifiAp] wifi ap is as same as saved one!");
                    return;
                }
            }

            // Otherwise the current hotspot is closed and reopened with the saved configuration.
            closeAP();

            mWifiAPAdmin.openWifiAp(oldWifiApConfiguration);
        }
    }

    private void restoreWifi()
    {
        if (!isOldWifiEnable)
        {
            ASlog.i(TAG, "[restoreWifi] old wifi is closed");
            closeWifi();
        }
        else
        {

            // The saved ID is copied before the calls below, which then compare against this local
            // value.
            int network_id = oldWifiNetworkID;

            closeAP();

            openWifi();

            // Any connection to a share network is dropped and forgotten first, so the SSID and ID
            // checks below cannot match the temporary share network.
            disconnectAliveShareWifiNetwork();

            // Without a saved SSID, the station is only switched on and nothing is rejoined.
            if (null == oldWifiSSID)
            {
                return;
            }

            String current_ssid = myWifiAdmin.getSSID();

            if (null != current_ssid)
            {
                if (current_ssid.equals(oldWifiSSID))
                {
                    ASlog.i(TAG, "current ssid is as same as saved one!");
                    return;
                }
            }

            List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();

            // getConfiguredNetworks can return null, for example while Wi-Fi is still starting, so
            // the fallback joins by SSID as an open network.
            if (null == configurations)
            {
                /** No configured networks available: strip the surrounding quotes and join by SSID. */
                if (null != oldWifiSSID)
                {
                    if (oldWifiSSID.startsWith("\"") && oldWifiSSID.endsWith("\""))
                    {
                        // The field itself is rewritten, e.g. "\"Home\"" becomes Home, so later
                        // restores see the unquoted value.
                        oldWifiSSID = oldWifiSSID.substring(1, oldWifiSSID.length() - 1);
                    }
                }
                join(oldWifiSSID);
            }
            else
            {
                // If the station already sits on the saved network ID, nothing is done; otherwise
                // it joins by ID, as long as the saved ID is valid.
                int now_network_id = myWifiAdmin.getNetworkId();

                if (now_network_id == network_id)
                {
                    ASlog.i(TAG, "same network id");
                    return;
                }

                if (INVALID_NETWORK_ID != network_id)
                {

                    join(network_id);
                }
            }
        }
    }

    public void scanSSID()
    {
        myWifiAdmin.startScan();
    }

    public List<ScanResult> getScanResult()
    {
        ASlog.i(TAG, "getScanResults---enter");

        List<ScanResult> results = myWifiAdmin.getWifiList();

        return results;
    }

    /**
     * Each join overload first switches Wi-Fi on if it is off, then hands the request to
     * ASWifiAdmin.
     */
    public void join(int network_id)
    {
        if (!myWifiAdmin.isWifiEnabled())
        {
            myWifiAdmin.openWifi();
        }

        ASlog.i(TAG, "join network id = " + network_id);
        myWifiAdmin.joinNetwork(network_id);
    }

    public void join(String ssid)
    {
        if (!myWifiAdmin.isWifiEnabled())
        {
            myWifiAdmin.openWifi();
        }

        ASlog.i(TAG, "join SSID is " + ssid);
        // Joining by SSID alone always uses the no-password type.
        myWifiAdmin.joinNetwork(ssid, ASconstant.WIFI_TYPE_NO_PASSWD);
    }

    public void join(String ssid, String passwd, int type)
    {
        if (!myWifiAdmin.isWifiEnabled())
        {
            myWifiAdmin.openWifi();
        }
        myWifiAdmin.joinNetwork(ssid, passwd, type);
    }

    public void leaveWifi(String ssid)
    {
        myWifiAdmin.leaveWifi(ssid);
    }

    /**
     * Returns true no matter what openWifiAp does.
     */
    public boolean openAP(int wifiApType)
    {

        mWifiAPAdmin.openWifiAp(wifiApType);
        return true;
    }

    public void closeAP()
    {
        mWifiAPAdmin.closeWifiAp();
    }

    public void openWifi()
    {
        myWifiAdmin.openWifi();
    }

    public void closeWifi()
    {
        myWifiAdmin.closeWifi();
    }

    /**
     * A null handler is ignored on register, but the unregister methods pass their argument
     * through unchecked.
     */
    public void registerWifiScanResultHandle(Handler handler)
    {
        if (null != handler)
        {
            myWifiAdmin.registerWifiScanResultHandler(handler);
        }
    }

    public void unRegisterWifiScanResultHandle(Handler handler)
    {
        myWifiAdmin.unRegisterWifiScanResultHandler(handler);
    }

    public void registerWifiConnectionHandle(Handler handler)
    {
        if (null != handler)
        {
            myWifiAdmin.registerWifiConnectionHandler(handler);
        }
    }

    public void unRegisterWifiConnectionHandle(Handler handler)
    {
        myWifiAdmin.unRegisterWifiConnectionHandler(handler);
    }

    public void registerAPHandle(Handler handler)
    {
        if (null != handler)
        {
            mWifiAPAdmin.registerHandler(handler);
        }
    }

    public void unRegisterAPHandle()
    {
        mWifiAPAdmin.unRegisterHandler();
    }

    /**
     * registerService and unRegisterService act on both helpers in the same order, and callers
     * should pair them.
     */
    public void registerService()
    {
        myWifiAdmin.registerService();
        mWifiAPAdmin.registerService();
    }

    public void unRegisterService()
    {
        myWifiAdmin.unRegisterService();
        mWifiAPAdmin.unRegisterService();
    }

    /**
     * Builds a fresh snapshot after init(). When the hotspot is on, only its configuration is
     * filled and the station fields keep their init() defaults. Otherwise it records whether Wi-Fi
     * is enabled and fills the connection details.
     */
    public ASWifiNetworkInfo getCurrNetStatus()
    {
        ASWifiNetworkInfo info = new ASWifiNetworkInfo();

        info.init();

        /** get AP status */
        info.setWifiAPEnabled(mWifiAPAdmin.isWifiAPEnabled());

        if (mWifiAPAdmin.isWifiAPEnabled())
        {
            info.setWifiAPcfg(mWifiAPAdmin.getWifiApConfiguration());
        }
        else
        {
            /** get Wifi status */
            info.setWifiEnabled(myWifiAdmin.isWifiEnabled());

            /** states 3 and 1 are both treated as connected */
            int wifistatus = myWifiAdmin.isWifiContected();
            if (3 == wifistatus || 1 == wifistatus)
            {
                info.setWifiConnectNetwork(true);

                info.setBSSID(myWifiAdmin.getBSSID());
                info.setSSID(myWifiAdmin.getSSID());
                info.setMacAddr(myWifiAdmin.getMacAddress());
                info.setIPAddr(myWifiAdmin.getIPAddress());
                info.setNetworkID(myWifiAdmin.getNetworkId());
            }
            else
            {
                info.setWifiConnectNetwork(false);
            }
        }

        return info;
    }

    /**
     * Reads the SSID of the current station connection. On SDK 17 and later the surrounding quotes
     * Android adds are stripped before the prefix tests. Returns false when the connection info or
     * the SSID is null.
     */
    public boolean isConnectedToAliveShareWifiAP()
    {
        boolean result = false;
        WifiInfo wifi_info = mWifiManager.getConnectionInfo();

        if (null == wifi_info)
        {
            ASlog.i(TAG, "WifiInfo is null");
        }
        else
        {
            String ssid = wifi_info.getSSID();

            if (null == ssid)
            {
                ASlog.i(TAG, "ssid is null");
            }
            else
            {
                if (ASlocalInfo.getSdkVersion() >= 17
                        && ssid.startsWith("\"") && ssid.endsWith("\""))
                {
                    ssid = ssid.substring(1, ssid.length() - 1);
                    ASlog.i(TAG, "after remove prefix and postfix, SSID = "
                            + ssid);
                }

                if (null != ssid && ssid.startsWith("aliveshare_"))
                {
                    result = true;
                    ASlog.i(TAG,
                            "[isConnectedToAliveShareWifiAP] is connect to zero share ap!");
                }
                else if (ssid.startsWith("AS_"))
                {
                    /** get the real ssid */
                    ssid = ssid.substring("AS_".length() - 1);
                    // The "AS_" branch counts as a match only when decryptSSID returns non-null,
                    // meaning the text decodes to one of the four accepted prefixes.
                    String uncrypt_result = decryptSSID(ssid);
                    if (null != uncrypt_result) {
                        result = true;
                    }
                    ASlog.i(TAG,
                            "[isConnectedToAliveShareWifiAP] result = " + result);
                }
            }
        }

        return result;
    }

    /**
     * Checks the stored hotspot configuration, not whether the hotspot is running, so it returns
     * true for a configured share SSID even while the hotspot is off.
     */
    public boolean isOpenZeroShareWifiAP()
    {
		boolean result = false;
        WifiConfiguration configuration = mWifiAPAdmin.getWifiApConfiguration();
        String ssid = null == configuration ? null : configuration.SSID;

        if (null == ssid)
        {
            ASlog.i(TAG, "ssid is null");
        }
        else
        {
            if (ASlocalInfo.getSdkVersion() >= 17
                && ssid.startsWith("\"") && ssid.endsWith("\""))
            {
                ssid = ssid.substring(1, ssid.length() - 1);
                ASlog.i(TAG, "after remove prefix and postfix, SSID = "
                        + ssid);
            }

            if (null != ssid && ssid.startsWith("aliveshare_"))
            {
                result = true;
                ASlog.i(TAG,
                        "[isOpenZeroShareWifiAP] is already open zero share ap!");
            }
        }

		return result;
    }

    /**
     * The network ID is read from the connection again, then removed in order: forget, disconnect,
     * disable, remove, and finally persist the configuration list.
     */
    public void disconnectAliveShareWifiNetwork()
    {
        ASlog.i(TAG, "enter disconnectAliveShareWifiNetwork");
        if (isConnectedToAliveShareWifiAP())
        {
            int networkID = mWifiManager.getConnectionInfo().getNetworkId();

            ASlog.i(TAG, "disconnectAliveShareWifiNetwork now networkID = "
                    + networkID);

            forgetNetwork(networkID);
            mWifiManager.disconnect();
            mWifiManager.disableNetwork(networkID);
            mWifiManager.removeNetwork(networkID);
            mWifiManager.saveConfiguration();
        }
    }

    /**
     * Calls the WifiManager method forgetNetwork(int) by reflection, and tries forget(int) if that
     * throws. Any failure is only printed, so the caller goes on with its own removal steps.
     */
    private void forgetNetwork(int networkID)
    {
        ASlog.i(TAG, "[forgetNetwork]  networkID = " + networkID);
        try
        {
            Method method1 = mWifiManager.getClass().getMethod(
                    "forgetNetwork", int.class);
            method1.invoke(mWifiManager, networkID);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            try
            {
                Method method2 = mWifiManager.getClass().getMethod("forget",
                        int.class);
                method2.invoke(mWifiManager, networkID);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns null for input shorter than 4 characters, for text Base64 rejects
     * (IllegalArgumentException is caught), and for decoded text that does not start with z_, g_,
     * a_ or p_. For example, decoded "g_Tom" is returned and "x_Tom" is not. Bytes are turned into
     * text with the platform default charset.
     */
    public String decryptSSID(String SSIDName)
    {
        String result = null;
        String uncrypt_result = null;

        ASlog.i(TAG, "[decryptSSID] ssid = " + SSIDName);

        if (SSIDName.length() >= 4)
        {
            try
            {
                byte[] bytes = Base64.decode(SSIDName, Base64.DEFAULT);
                uncrypt_result = new String(bytes, 0, bytes.length);
                ASlog.i(TAG, "[decryptSSID] after decrypt, ssid = "
                        + uncrypt_result);
            }
            catch (IllegalArgumentException e)
            {
                ASlog.e(TAG, "[decryptSSID] exception : " + e.toString());
                e.printStackTrace();
            }

            if (null != uncrypt_result)
            {
                if (uncrypt_result.startsWith("z_")
                        || uncrypt_result.startsWith("g_")
                        || uncrypt_result.startsWith("a_")
                        || uncrypt_result.startsWith("p_"))
                {
                    result = uncrypt_result;
                }
            }
        }

        return result;
    }

    /**
     * Unlike isConnectedToAliveShareWifiAP, quotes are stripped here on every SDK version. A name
     * is produced only for the "AS_" branch once decryptSSID succeeds. Null is returned in every
     * other case.
     */
    public String getConnectedGroupMasterNickName()
    {
        String nick_name = null;
        WifiInfo wifi_info = mWifiManager.getConnectionInfo();

        if (null == wifi_info)
        {
            ASlog.i(TAG, "[getConnectedGroupMasterNickName] WifiInfo is null");
        }
        else
        {
            String ssid = wifi_info.getSSID();

            if (null == ssid)
            {
                ASlog.i(TAG, "[getConnectedGroupMasterNickName] ssid is null");
            }
            else
            {
                if (ssid.startsWith("\"") && ssid.endsWith("\""))
                {
                    ssid = ssid.substring(1, ssid.length() - 1);
                    ASlog.i(TAG,
                            "[getConnectedGroupMasterNickName] after remove prefix and postfix, SSID = "
                            + ssid);
                }

                if (null != ssid && ssid.startsWith("aliveshare_"))
                {
                    ASlog.i(TAG,
                            "[getConnectedGroupMasterNickName] is connect to zero share ap!");
                }
                else if (!ssid.startsWith("AS_"))
                {
                    ASlog.i(TAG,
                    "[getConnectedGroupMasterNickName] is without special prefix");
                }
                else
                {
                    /** get the real ssid */
                    ssid = ssid.substring("AS_".length() - 1);

                    String uncrypt_result = decryptSSID(ssid);
                    if (null == uncrypt_result)
                    {
                        ASlog.i(TAG,
                                "[getConnectedGroupMasterNickName] ssid after decrypt is null!");
                    }
                    else
                    {
                        String nick_name_field = "";
                        // The marker is found with contains, not startsWith, so a decoded z_ or p_
                        // name gives null unless it also contains g_ or a_.
                        if (uncrypt_result.contains("g_"))
                        {
                            nick_name_field = "g_";
                        }
                        else if (uncrypt_result.contains("a_"))
                        {
                            nick_name_field = "a_";
                        }
                        else
                        {
                            return null;
                        }

                        // The name runs from index 2 up to, but not including, the last character.
                        // For example, "g_Tom1" yields "Tom".
                        nick_name = uncrypt_result.substring(
                                    nick_name_field.length(),
                                    uncrypt_result.length() - 1);


                        ASlog.i(TAG, "[getConnectedGroupMasterNickName] nick_name = "
                                + nick_name);
                    }
                }
            }
        }

        return nick_name;
    }

    /**
     * Returns the current SSID with its surrounding quotes stripped, or null when there is no
     * connection info; the BSSID is only logged.
     */
    public String getConnectedWifiSSID()
    {
        String ssid = null;
        WifiInfo wifi_info = mWifiManager.getConnectionInfo();

        if (null == wifi_info)
        {
            ASlog.i(TAG, "[getConnectedWifiSSID] WifiInfo is null");
        }
        else
        {
            String bssid = wifi_info.getBSSID();
            ASlog.i(TAG, "bssid = " + bssid);

            ssid = wifi_info.getSSID();

            if (null == ssid)
            {
                ASlog.i(TAG, "[getConnectedWifiSSID] ssid is null");
            }
            else
            {
                if (ssid.startsWith("\"") && ssid.endsWith("\""))
                {
                    ssid = ssid.substring(1, ssid.length() - 1);
                    ASlog.i(TAG,
                            "[getConnectedWifiSSID] after remove prefix and postfix, SSID = "
                            + ssid);
                }
            }
        }

        return ssid;
    }

    public String generateWifiApSSID()
    {

        // Only the SSID of the configuration that generateApConfiguration builds is returned to
        // the caller.
        WifiConfiguration configuration = mWifiAPAdmin
                .generateApConfiguration(2);
        String ssid = configuration.SSID;

        return ssid;
    }
}
