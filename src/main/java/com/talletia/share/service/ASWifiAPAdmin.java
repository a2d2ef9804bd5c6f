/*
 * Drives the device's Wi-Fi hotspot by looking up WifiManager methods by name through reflection,
 * and reports when the hotspot comes up or goes down to a registered Handler. A caller sets a
 * Handler with registerHandler and calls registerService so the hotspot state-change broadcast is
 * received. openWifiAp builds or takes a WifiConfiguration, turns station Wi-Fi off and enables
 * the hotspot. Both the receiver and the already-running path in openWifiAp pass through
 * updateWifiAPStatus, which turns enabled and disabled codes into Handler messages. Reflection
 * failures are logged and replaced by defaults: null, false or state 4.
 */
package com.talletia.share.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Base64;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ASWifiAPAdmin
{
    private final static String TAG = "ASWifiAPAdmin";
    private final static String METHOD_SET_WIFI_AP_ENABLED = "setWifiApEnabled";
    private final static String METHOD_IS_WIFI_AP_ENABLED = "isWifiApEnabled";
    private final static String METHOD_GET_WIFI_AP_STATE = "getWifiApState";
    
    private final static String METHOD_GET_WIFI_AP_CONFIG = "getWifiApConfiguration";

    private final static int TIMER_SLEEPTIME = 1000;
    private final static int TIMER_TIMEOUT_COUNT = 3;

    private WifiManager mWifiManager = null;
    
    private Context mContext = null;
    
    private IntentFilter mIntentFilter = new IntentFilter();
    
    /**
     * When null, status changes are still logged but no message is sent; registerHandler and
     * unRegisterHandler are the only places that change it.
     */
    private Handler callBackHandler = null;
    

    public ASWifiAPAdmin(Context ctx,WifiManager wifiManager)
    {
    	super();
        mContext = ctx;
        mWifiManager = wifiManager;
    }
    
    public void registerHandler(Handler handler)
    {
    	callBackHandler = handler;
    }
    
    public void unRegisterHandler()
    {
    	callBackHandler = null;
    }
    
    public void registerService()
    {
    	register();
    }
    
    public void unRegisterService()
    {
    	unRegister();
    }
    
    public void closeWifiAp()
    {
    	stopWifiAp();
    }
    
    public void openWifiAp(int wifi_type)
    {
    	// generateApConfiguration never returns null, so netConfig.SSID below is always safe to
    	// dereference.
    	WifiConfiguration netConfig = generateApConfiguration(wifi_type);
    	
		/**
		 * If the AP is already up with the same SSID, only report it as enabled.
		 */
    	if( isWifiAPEnabled() )
    	{    	
    		WifiConfiguration weConfig = getWifiApConfiguration();
    		// A null result from getWifiApConfiguration counts as a mismatch, and the AP is then
    		// restarted with the new configuration.
    		if( weConfig != null && netConfig.SSID.equals(weConfig.SSID) )
    		{
    			// 3: legacy WIFI_AP_STATE_ENABLED
    			updateWifiAPStatus(3);
    			return;
    		}
    	}

    	// startWifiAp does not switch station Wi-Fi off itself, unlike setWifiApEnabled, so this
    	// step has to happen before it.
    	if(mWifiManager.isWifiEnabled())
		{
    		mWifiManager.setWifiEnabled(false);
		}
    	
    	startWifiAp(netConfig);
    }
    
    public void openWifiAp(WifiConfiguration config)
    {
    	if(mWifiManager.isWifiEnabled())
		{
    		mWifiManager.setWifiEnabled(false);
		}
    	startWifiAp(config);
    }
    
    /**
     * Returns null if the method is missing or the call throws, because the exception is only
     * logged.
     */
    public WifiConfiguration getWifiApConfiguration()
    {
    	ASlog.i(TAG, "getWifiApConfiguration---entre");
    	
    	WifiConfiguration configuration = null;
    	
    	try 
    	{
	    	Method method = mWifiManager.getClass().getMethod(METHOD_GET_WIFI_AP_CONFIG);
	    	
	    	configuration = (WifiConfiguration)method.invoke(mWifiManager);
    	}
		catch (Exception e) 
		{
			ASlog.e(TAG + "Cannot getWifiApConfiguration ", e.toString());
		}
    	
    	return configuration;
    }
    
    /**
     * Failures are logged only, so the caller cannot tell whether the configuration was applied.
     */
    public void setWifiApConfiguration(WifiConfiguration configuration)
    {
    	ASlog.i(TAG, "setWifiApConfiguration---entre");
    	
    	try 
    	{
	    	Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration",WifiConfiguration.class);
	    	method.invoke(mWifiManager,configuration);
    	}
		catch (Exception e) 
		{
			ASlog.e(TAG + "Cannot setWifiApConfiguration ", e.toString());
		}
    	
    }
    
    public boolean isWifiAPEnabled()
    {
		// getWifiApState returns 4 when reflection fails, and 4 is not in the accepted set, so any
		// failure reads as disabled.
		int state = getWifiApState();
		boolean result = false;
		
		// Enabling/enabled in both the legacy (2, 3) and the newer (12, 13) state values
		if((2 == state)||(3 == state)||(12 == state)||(13 == state))
		{
			result = true;
		}
		ASlog.i(TAG, "isWifiAPEnabled result ="+result+" state="+state);

		return result;
    	
    }
            
    private synchronized void register()
    {
    	// The action string must match the one checked in onReceive, or no state changes reach
    	// updateWifiAPStatus.
    	mIntentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
    	mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }
    
    private synchronized void unRegister()
    {
    	ASlog.i(TAG, "--------unRegister()--------");
    	try
    	{
	        // Android throws IllegalArgumentException when the receiver was never registered, so
	        // unRegisterService is harmless to call first or twice.
	        mContext.unregisterReceiver(mBroadcastReceiver);
    	}
    	catch (Exception e)
    	{
			ASlog.e(TAG," unRegister " + e.toString());
		}
    }
    
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
    	@Override
		public void onReceive(Context context, Intent intent)
		{
            if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED"))
            {            	
            	ASlog.i(TAG, " intent is android.net.wifi.WIFI_AP_STATE_CHANGED");
            	// If the intent carries no state extra, ASconstant.WIFI_AP_STATE_FAILED is passed
            	// on instead.
            	int wifiAPStatus = intent.getIntExtra(ASconstant.EXTRA_WIFI_AP_STATE, ASconstant.WIFI_AP_STATE_FAILED);
            	updateWifiAPStatus(wifiAPStatus);
            }
        }
    };

    private void updateWifiAPStatus(int wifiAPStatus)
    {
	    ASlog.i(TAG, "updateWifiAPStatus wifiAPStatus is " + wifiAPStatus);
    	// Only the disabled and enabled codes send a message; enabling, disabling, failed and
    	// unknown values are logged and dropped.
    	switch (wifiAPStatus)
		{
		// AP disabled (legacy 1, newer 11)
		case ASconstant.WIFI_AP_STATE_DISABLED:
		case ASconstant.WIFI_AP_STATE_DISABLED_4:
			{
				if (callBackHandler != null)
				{
					callBackHandler.sendEmptyMessage(ASconstant.MSG_WIFI_AP_DISCONNCETED);
				}
				break;
			}
		// AP enabled (legacy 3, newer 13)
		case ASconstant.WIFI_AP_STATE_ENABLED:
		case ASconstant.WIFI_AP_STATE_ENABLED_4:
			{
				if (callBackHandler != null)
				{
					callBackHandler.sendEmptyMessage(ASconstant.MSG_WIFI_AP_ESTABLISHED);
				}
				break;
			}
		default:
			break;
		}
    }
    
    private void startWifiAp(WifiConfiguration config)
    {
    	// A null configuration does nothing. The boolean returned by the reflected call is
    	// ignored, so success is known only from the later broadcast.
    	if(config != null)
    	{
	    	try
			{
	    		Method setWifiEnableMethod = mWifiManager.getClass().getMethod(METHOD_SET_WIFI_AP_ENABLED,WifiConfiguration.class,boolean.class);
	    		setWifiEnableMethod.invoke(mWifiManager,config, true);
			}
			catch (IllegalArgumentException e)
			{
				ASlog.e(TAG + "Cannot stratWifiAp ", e.toString());
			}
			catch (IllegalAccessException e)
			{
				ASlog.e(TAG + "Cannot stratWifiAp ", e.toString());
			}
			catch (InvocationTargetException e)
			{
				ASlog.e(TAG + "Cannot stratWifiAp ", e.toString());
			}
			catch (SecurityException e)
			{
				ASlog.e(TAG + "Cannot stratWifiAp ", e.toString());
			}
			catch (NoSuchMethodException e)
			{
				ASlog.e(TAG + "Cannot stratWifiAp ", e.toString());
			}
    	}
    }
    
    
    /**
     * The SSID is built from the type prefix plus values stored in ASsharedPre. For type 3,
     * nickname "bob" and image ID "7", the raw string is "a_bob7" and the SSID is "AS_YV9ib2I3".
     * For type 5 with the same nickname, the SSID is "aliveshare_bob", with no encoding and no
     * image ID.
     */
    public WifiConfiguration generateApConfiguration(int wifi_ap_type)
    {
    	 ASlog.i(TAG, "[generateApConfiguration] input wifi ap type = "
         + wifi_ap_type);
    	 
        final int WIFI_AP_TYPE_ZTE = 1;
        final int WIFI_AP_TYPE_G_SHARE = 2;
        final int WIFI_AP_TYPE_AS = 3;
        final int WIFI_AP_TYPE_P2P = 4;
        final int WIFI_AP_TYPE_ALIVESHARE = 5;
        
        WifiConfiguration apConfig = new WifiConfiguration();
    	 
        String base64SSID = "";
        String wifi_ap_name_filter = "";
        switch (wifi_ap_type)
        {
            case WIFI_AP_TYPE_ZTE:
                wifi_ap_name_filter = "z_";
                break;
            case WIFI_AP_TYPE_G_SHARE:
                wifi_ap_name_filter = "g_";
                break;
            case WIFI_AP_TYPE_AS:
                wifi_ap_name_filter = "a_";
                break;
            case WIFI_AP_TYPE_P2P:
                wifi_ap_name_filter = "p_";
                break;
            case WIFI_AP_TYPE_ALIVESHARE:
                wifi_ap_name_filter = "aliveshare_";
                break;
            default:
                ASlog.e(TAG, "[generateApConfiguration] input wifi ap type is error!");
                // An unknown type is logged and then handled like type 1, so a configuration is
                // still returned.
                wifi_ap_name_filter = "z_";
                    break;
        }
        
        if (WIFI_AP_TYPE_ALIVESHARE == wifi_ap_type)
        {
            base64SSID = wifi_ap_name_filter + ASsharedPre.getNickname();
        }
        else
        {
        	String rawSSID = wifi_ap_name_filter + ASsharedPre.getNickname()
                    + ASsharedPre.getImageID();
            // getBytes uses the platform default charset, so non-ASCII nicknames encode according
            // to that charset.
            byte[] encodeBytes = rawSSID.getBytes();
            
            base64SSID = "AS_" + Base64.encodeToString(encodeBytes, Base64.NO_WRAP);
        }
        
        apConfig.SSID = base64SSID;
        ASlog.i(TAG, "encode SSID = " + apConfig.SSID);
        
        // Only KeyMgmt.NONE is set and no key is given, so the hotspot is an open network.
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

    	return apConfig;
    }
    
    private void stopWifiAp()
    {
    	// Passing false skips the station Wi-Fi shutdown inside setWifiApEnabled, and the null
    	// configuration is handed straight to the reflected call.
    	setWifiApEnabled(null, false);
    }
    
	private boolean isWifiApEnabled() 
	{
	    boolean result = false;
	    
	    try {
	            Method method = mWifiManager.getClass().getMethod(METHOD_IS_WIFI_AP_ENABLED);
	            
	            method.setAccessible(true);
	            
	            result = (Boolean) method.invoke(mWifiManager);           
	    } catch (NoSuchMethodException e) {
	    	ASlog.e(TAG + "Cannot excute isWifiApEnabled ", e.toString());
	    } catch (Exception e) {
	    	ASlog.e(TAG + "Cannot excute isWifiApEnabled ", e.toString());
	    } 
	    
	    return result;
	}
	
    private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled)
    {
    	boolean result = false;
    	try
		{
            // Station Wi-Fi is switched off only when enabling; disabling the AP leaves station
            // Wi-Fi as it is.
            if (enabled)
            {
                mWifiManager.setWifiEnabled(false);
            }                
	        
            Method method = mWifiManager.getClass().getMethod(METHOD_SET_WIFI_AP_ENABLED,WifiConfiguration.class, boolean.class);
	        
	        result = (Boolean) method.invoke(mWifiManager, config, enabled);
		}
		catch (Exception e)
		{
			ASlog.e(TAG + "Cannot setWifiApEnabled ", e.toString());
		}
		
		// This is the reflected call's own return value, or false if any step threw.
		return result;
    }
	
    public int getWifiApState()
    {
    	// 4: legacy WIFI_AP_STATE_FAILED
    	int state = 4;
    	try
    	{
    		Method method = mWifiManager.getClass().getMethod(METHOD_GET_WIFI_AP_STATE);
    		
    		state = (Integer) method.invoke(mWifiManager);
    	}
    	catch(Exception e)
    	{
    		ASlog.e(TAG +"Cannot get WiFi AP state ", e.toString());
            state = 4;
    	}
    	
    	return state;
    }
}
