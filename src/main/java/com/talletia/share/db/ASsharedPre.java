/*
 * Keeps settings, profile values and one-time hint flags in the private SharedPreferences file
 * AliveShare_preferences through static getters and setters. init must run before any other
 * method, since every accessor dereferences the static preferences field and throws
 * NullPointerException otherwise. Getters fall back to a default when a key was never written, so
 * the help, guide and explain-dialog flags read true until a setter stores false. Each setter
 * commits its change synchronously before returning.
 */
package com.talletia.share.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.share.platform.ASlocalInfo;

/**
 * 设置项的数据存储类.
 */
public class ASsharedPre {

    // 保存的文件名

    private static final String SHARED_PREFERENCE_NAME = "AliveShare_preferences";

    // 接收文件保存路径标签
    
    private static final String savePath = "savePath";
    
    // "接收文件保存路径"中保存到手机设备

    public static final int SAVE_ON_PHONE = 1;

    // "接收文件保存路径"中保存到SD卡

    public static final int SAVE_ON_SDCARD = 0;

    // 是否接收播放声音

    private static final String audioMode = "audioMode";

    // 接收文件是否自动接收

    private static final String recieveMode = "recieveMode";

    // 只会在首页显示“接收首页手势操作说明”缩减对话框

    private static final String hasExplainDialog = "hasExplainDialog";

    // 是否已经设置过昵称和头像，第一次需要弹出

    private static final String isAlreadySetted = "isAlreadySetted";

    /**
     * Also written by update together with isAlreadySetted and imageID.
     */
    private static final String nickName = "nickName";

    // 头像id
    private static final String imageID = "imageID";

    // 首次操作
    private static final String isFirstHelp = "isFirstHelp";
    private static final String sendHelp = "sendHelp";
    private static final String receiveHelp = "receiveHelp";
    
    //首次显示首页及进入设置页面显示"手势指南"标签
    
    private static final String isFirstGuide = "isFirstGuide";
    
    //游戏选择系标签
    private static final String gameInfo = "gameInfo";
    
    //发送大小显示标签
    private static final String fangchengwang = "fangchengwang";
    
    
    //update the browser page
    private static final String isUpdate = "isUpdate";
    
    //the sever have an update version
    private static final String isHaveUpdate = "isHaveUpdate";
    
    private static final String isNeverRemind = "isNeverRemind";
    
    /**
     * Shared by all methods and replaced on each init call; it stays null until init runs.
     */
    private static SharedPreferences preferences = null;
    private static Context mContext = null;

    /**
     * 初始化方法.
     * 
     * @param con 构造实例context
     *
     */
    public static void init(Context con) {
        mContext = con;
        // MODE_PRIVATE limits the file to this application's user id.
        preferences = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }
    
    public static String getGameInfo() {
        // Returns an empty string when no game info has been saved.
        return preferences.getString(gameInfo, "");
    }
    
    public static void setGameInfo(String info) {       
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(gameInfo, info);
        // commit writes the file on the calling thread before returning.
        editor.commit();
    }
    
    public static boolean getFangChengWang() {
        // Defaults to true when never set.
        return preferences.getBoolean(fangchengwang, true);
    }
    
    public static void setFangChengWang(boolean fangchengw) {       
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(fangchengwang, fangchengw);
        editor.commit();
    }

    public static boolean getFirstSendHelp() {
        // Read under a literal key rather than a constant; setFirstFileSendHelp writes the same
        // literal, so both must change together.
        return preferences.getBoolean("isFirstFileSendHelp", true);
    }

    public static boolean getFirstFolderSendHelp() {
        return preferences.getBoolean("isFirstFolderSendHelp", true);
    }
    
    public static int getSavePath() {
        // Defaults to SAVE_ON_SDCARD (0); whatever int setSavePath stored, such as SAVE_ON_PHONE
        // (1), comes back unchanged.
        return preferences.getInt(savePath, SAVE_ON_SDCARD);
    }

    public static boolean getRecieveMode() {
        // Receive mode and audio mode both default to true.
        return preferences.getBoolean(recieveMode, true);
    }

    public static boolean getAudioMode() {
        return preferences.getBoolean(audioMode, true);
    }

    /**
     * Reads true until setExplainDialog stores false.
     */
    public static boolean getExplainDialog() {
        return preferences.getBoolean(hasExplainDialog, true);
    }

    public static boolean getAlreadySetted() {
        // Only update writes this key, so it reads false until update runs with true.
        return preferences.getBoolean(isAlreadySetted, false);
    }

    public static String getNickname() {
        // The default nickname is the device model from ASlocalInfo, or empty if that is null; a
        // stored name wins, and storing null through setNickName or update removes the key,
        // restoring the model default.
        String model = ASlocalInfo.getModel();
        if(model == null) {
            model = "";
        }
        return preferences.getString(nickName, model);
    }

    public static int getImageID() {
        // Zero when no avatar id has been saved.
        return preferences.getInt(imageID, 0);
    }
    
    public static boolean getFirstHelp(){
        return preferences.getBoolean(isFirstHelp, true);
    }
    

    public static boolean getSendHelp(){
        return preferences.getBoolean(sendHelp, true);
    }
    
    public static boolean getReceiveHelp(){
        return preferences.getBoolean(receiveHelp, true);
    }
    
    public static boolean getFirstGuide(){
        return preferences.getBoolean(isFirstGuide, true);
    }
    
    public static boolean getUpdate() {
        // The update-related flags default to false, unlike the help flags.
        return preferences.getBoolean(isUpdate, false);
    }
    
    public static boolean getHaveUpdate() {
        return preferences.getBoolean(isHaveUpdate, false);
    }
    
    public static boolean getNeverRemind() {
        return preferences.getBoolean(isNeverRemind, false);
    }
    
    public static void setFirstHelp(boolean isFirstHelp) {       
        SharedPreferences.Editor editor = preferences.edit();
        // Setters write literal keys equal to the constants' values; renaming a constant without
        // the matching literal would make getters read a different key than setters write.
        editor.putBoolean("isFirstHelp", isFirstHelp);
        editor.commit();
    }
    
    public static void setSendHelp(boolean sendHelp) {        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sendHelp", sendHelp);
        editor.commit();
    }
    
    public static void setReceiveHelp(boolean receiveHelp) {        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("receiveHelp", receiveHelp);
        editor.commit();
    }
    
    
    /**
     * Sets the isFirstGuide flag read by getFirstGuide.
     */
    public static void setFirsGuide(boolean isFirstGuide) {        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstGuide", isFirstGuide);
        editor.commit();
    }
    
    public static void setExplainDialog(boolean hasExplainDialog) {        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasExplainDialog", hasExplainDialog);
        editor.commit();
    }

    public static void setAudioMode(boolean audioMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("audioMode", audioMode);
        editor.commit();
    }

    public static void setRecieveMode(boolean recieveMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("recieveMode", recieveMode);
        editor.commit();
    }

    /**
     * Any int is stored without checking it against SAVE_ON_PHONE or SAVE_ON_SDCARD.
     */
    public static void setSavePath(int savePath) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("savePath", savePath);
        editor.commit();
    }

    public static void setNickName(String nickName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("nickName", nickName);
        editor.commit();
    }

    public static void setImageID(int imageID) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("imageID", imageID);
        editor.commit();
    }

    public static void setFirstFolderSendHelp(boolean isFirstFolderSendHelp) {
        SharedPreferences.Editor editor = preferences.edit();
        // Pairs with getFirstFolderSendHelp, which reads the same literal key with default true.
        editor.putBoolean("isFirstFolderSendHelp", isFirstFolderSendHelp);
        editor.commit();
    }
    
    public static void setFirstFileSendHelp(boolean isFirstFileSendHelp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstFileSendHelp", isFirstFileSendHelp);
        editor.commit();
    }
    
    public static void setUpdate(boolean isUpdate) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isUpdate", isUpdate);
        editor.commit();
    }
    
    public static void setHaveUpdate(boolean isHaveUpdate) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isHaveUpdate", isHaveUpdate);
        editor.commit();
    }
    
    public static void setNeverRemind(boolean isNeverRemind) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isNeverRemind", isNeverRemind);
        editor.commit();
    }
    
    
    
    public static void update(boolean isAlreadySetted, String nickName, int imageID) {
        // All three values go into one editor and one commit, so they are written together or not
        // at all.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAlreadySetted", isAlreadySetted);
        editor.putString("nickName", nickName);
        editor.putInt("imageID", imageID);
        editor.commit();
    }

}
