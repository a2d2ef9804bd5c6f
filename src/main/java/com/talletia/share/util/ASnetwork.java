package com.talletia.share.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class ASnetwork {
    
    /**
     *  
     *  Description: Determine whether the network of the mobile phone is available.
     *  If the network is available or not available. Gives the return value. 
     *  @param context
     */
    public static boolean isNetworkAvailable(Context context) {
        // Reports true as soon as any network of any type is connected; a missing service or empty
        // list gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] net = cm.getAllNetworkInfo();
            if (net != null) {
                for (int i = 0; i < net.length; i++) {
                    if (net[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     *  
     *  Description: Determine whether the mobile network is open
     *  @param context
     */
    public static boolean isMobileDataEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the live data connection state, not the user setting: only CONNECTED or CONNECTING
        // count as enabled, and any other state gives false.
        if (tm.getDataState() != TelephonyManager.DATA_CONNECTED && tm.getDataState() != TelephonyManager.DATA_CONNECTING) {
            return false;
        }
        return true;
    }
    
    /**
     * Description: open mobile data
     * 
     * @param context
     */
    public static void openMobileData(Context context){
        setMobileDataEnabled(context, true);
    }
    
    /**
     * Description:close mobile data
     * 
     * @param context
     */
    public static void closeMobileData(Context context){
        setMobileDataEnabled(context, false);
    }
    
    /**
     * Description: get the status of the mobile data
     * @param context
     */
    public static boolean getMobileDataEnabled(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            // Calls a non-public ConnectivityManager method by reflection. Any failure, including
            // a null result failing to unbox, is swallowed and leaves the default false.
            Method getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            mobileDataEnabled = (Boolean)getMobileDataEnabledMethod.invoke(cm);
        } catch (Exception e) {
        }
        return mobileDataEnabled;
    }
    
    /**
     * Description:set mobile data status
     * @param context
     * @param enabled
     */
    private static void setMobileDataEnabled(Context context, boolean enabled){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Boolean.TYPE matches the primitive boolean parameter. Failures are swallowed, so
            // callers cannot tell whether the change took effect.
            Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.invoke(cm, enabled);
        } catch (Exception e) {
        }
    }

}
