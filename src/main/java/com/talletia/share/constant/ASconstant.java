/*
 * Gathers the shared constants of the sharing app: socket ports and timeouts, message codes in
 * separate numeric blocks, share modes and member roles, hotspot states and SSID prefixes, key
 * strings for handshake and file-transfer commands, storage folder names, and a table of avatar
 * drawable ids. Nearly all members are compile-time constants, which Java inlines at their use
 * sites, so reading them does not initialize this class. Calling getBroadcastAddress or reading
 * mUserIcon does initialize it, which runs the drawable lookups against
 * ASapplication.getAppContext().
 */
package com.talletia.share.constant;

import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

public final class ASconstant {

    /**
     * true表示允许连接互联网；false表示关闭
     */
    public static final boolean CAN_CONNECT_INTERNET = true;

    public static final String PACKAGENAME = "com.talletia.share.overseas";
    /**
     * Limited-broadcast address, used only as the fallback value inside getBroadcastAddress.
     */
    public static final String BORADCAST_IPADDRESS = "255.255.255.255";

    /** Discovery broadcasts go here; the system property "share.broadcast.address" overrides it. */
    public static String getBroadcastAddress() {
        return System.getProperty("share.broadcast.address", BORADCAST_IPADDRESS);
    }
    /**
     * 最大共享成员个数
     */
    public final static int MAX_SHARE_MEMBER = 7;
    /**
     * Per-mode member caps of 3, separate from the overall MAX_SHARE_MEMBER of 7.
     */
    public final static int MAX_MEMBER_OF_SHARE_MODE = 3;
    public final static int MAX_MEMBER_OF_GAME_MODE = 3;
    public final static int UDP_PORT_ALIVESHARE = 12345;
    public final static int NFSHARE_PORT = 5766;
    /**
     * Block size of 20480 bytes, that is 20 KiB per chunk.
     */
    public final static int MTU = 20480;// 数据块大小
    /**
     * 15 * 1000 gives 15000 milliseconds.
     */
    public final static int SOCKET_TIMEOUT = 15 * 1000;// socket超时时间
    public final static int ASDATA_TS_FILE_HEAD = 1000; // 文件传输确认报文缓冲区大小
    /**
     * Command and data channels use adjacent ports 23456 and 23457; UDP discovery uses 12345.
     */
    public static final int TCP_PORT_COMMAND = 23456;// 定义指令端口号
    public static final int TCP_PORT_DATA = 23457;// 定义数据端口号
    /**
     * 发言前的等待时间
     */
    public final static int WAIT_TIME_BEFORE_SPEAK = 1 * 1000;
    /**
     * 30000 milliseconds, thirty times the one-second wait before speaking.
     */
    public final static int WAIT_TIME_BEFORE_CONNECTED = 30 * 1000;
    /**
     * These two are message codes, not ports, even though 12345 matches UDP_PORT_ALIVESHARE
     * numerically.
     */
    public final static int MSG_CONNECT_TIMEOVER = 12345;
    public final static int MSG_SPEAK_TIMEOVER = 12346;
    

    /**
     * Role ids follow a pattern: the tens digit matches the share mode (1 two-person, 2 group, 3
     * phone change), and the game roles continue the group block at 24 and 25.
     */
    public final static int GROUP_MASTER = 21;//群聊共享群主
    public final static int GROUP_MEMBER = 22;//群聊共享群成员
    public final static int GROUP_MEMBER_IN_SAME_WIFI = 23;//群聊共享同一wifi环境下的群成员
    // 游戏 群主， 成员
    public final static int GAME_GROUP_MASTER = 24;// 游戏群主
    public final static int GAME_GROUP_MEMBER = 25;// 游戏成员

    /**
     * In the two-person and phone-change pairs the receiver ends in 1 and the sender in 2, as with
     * 11/12 and 31/32.
     */
    public final static int TWO_PERSON_SENDER = 12;// 定义两人共享发送者ID
    public final static int TWO_PERSON_RECEIVER = 11;// 定义两人共享接收者ID
    public final static int NONE_SHARE_MODE = 0;// 定义没有共享模式
    public final static int TWO_PERSON_SHARE_MODE = 1;// 定义两人共享模式
    public final static int GROUP_SHARE_MODE = 2;// 定义群组共享模式
    public final static int CHANGE_PHONE_SHARE_MODE = 3;// 定义快速换机模式
    /**
     * Kept distinct from NONE_SHARE_MODE (0), so code that compares modes must handle both values.
     */
    public final static int NULL_SHARE_MODE = 255;// 定义无共享模式

    public final static int CHANGE_PHONE_SENDER = 32;// 发送端
    public final static int CHANGE_PHONE_RECEIVER = 31;// 接收端
    /**
     * Small codes for why a connection was not accepted: 1 for full, 2 for refused.
     */
    public static final int CONNECTION_FULL = 1;
    public static final int CONNECTION_REFUSE = 2;
    /**
     * wifi相关消息
     */
    public static final int MSG_WIFI_BASE = 256;
    /**
     * Offsets from base 256 give Wi-Fi codes 257 through 263, clear of the connection block
     * starting at 511.
     */
    public static final int MSG_WIFI_SCAN_RESULT_REDAY = MSG_WIFI_BASE + 1;
    public static final int MSG_WIFI_DISCONNECTED = MSG_WIFI_BASE + 2;
    public static final int MSG_WIFI_CONNECTED = MSG_WIFI_BASE + 3;
    public static final int MSG_WIFI_AP_ESTABLISHED = MSG_WIFI_BASE + 4;
    public static final int MSG_WIFI_AP_DISCONNCETED = MSG_WIFI_BASE + 5;
    public static final int MSG_WIFI_ENABLED = MSG_WIFI_BASE + 6;
    public static final int MSG_WIFI_DISABLED = MSG_WIFI_BASE + 7;
    /**
     * Connection results 1–3 and security types 17–19 are separate small ranges.
     */
    public final static int WIFI_CONNECTED = 1;
    public final static int WIFI_CONNECT_FAILED = 2;
    public final static int WIFI_CONNECTING = 3;
    public final static int WIFI_TYPE_NO_PASSWD = 17;
    public final static int WIFI_TYPE_WEP = 18;
    public final static int WIFI_TYPE_WPA = 19;

    /**
     * Key strings for stored settings, paired with the other key names further down.
     */
    public static final String AUDIO_MODE = "audio_mode";
    public static final String SAVE_PATH = "save_path";

    /**
     * 连接相关消息
     */
    public static final int MSG_CONNECTION_BASE = 512;
    /**
     * Sits at base minus one (511), so the connection block spans 511 to 518 and stays below the
     * progress base of 768.
     */
    public static final int MSG_UPDATE_USER_INFO = MSG_CONNECTION_BASE - 1;
    public static final int MSG_CONNECTION_USER_ONLINE = MSG_CONNECTION_BASE + 1;
    public static final int MSG_CONNECTION_USER_OFFLINE = MSG_CONNECTION_BASE + 2;
    public static final int MSC_CONNECTION_FAIL = MSG_CONNECTION_BASE + 3;
    public static final int MSG_CONNECTION_USER_KICK = MSG_CONNECTION_BASE + 4;
    public static final int MSG_NETWORK_QUIT = MSG_CONNECTION_BASE + 5;
    public static final int MSG_NETWORK_ESTABLISHED = MSG_CONNECTION_BASE + 6;

    /**
     * 新文件、聊天等消息
     */
    public static final int MSG_NEW_FILE = 1024;
    /**
     * New-item codes run 1024 to 1026, above every offset block in this class.
     */
    public static final int MSG_NEW_CHAT = 1025;
    public static final int MSG_NO_STORAGE = 1026;

    /**
     * 心跳周期
     */
    public static final int HEARTBEAT_SEND_PERIOD = 1000;
    /**
     * Heartbeats are sent every 1000 ms and checked every 3000 ms, giving three send periods per
     * check.
     */
    public static final int HEARTBEAT_CHECK_PERIOD = 3000;

    /**
     * 传输进度消息
     */
    public static final int MSG_TSPROGRESS_BASE = 768;
    /**
     * Progress codes 769 to 772: send progress, receive progress, send over, receive over.
     */
    public static final int MSG_TSPROGRESS_BASE_SEND_PROGRESS = MSG_TSPROGRESS_BASE + 1;
    public static final int MSG_TSPROGRESS_BASE_RECEIVE_PROGRESS = MSG_TSPROGRESS_BASE + 2;
    public static final int MSG_TSPROGRESS_BASE_SEND_OVER = MSG_TSPROGRESS_BASE + 3;
    public static final int MSG_TSPROGRESS_BASE_RECEIVE_OVER = MSG_TSPROGRESS_BASE + 4;

    /**
     * Activity result codes 100–102, distinct from the platform's RESULT_OK and RESULT_CANCELED.
     */
    public final static int ACTIVITY_RESULT_CODE_OK = 100;
    public final static int ACTIVITY_RESULT_CODE_CANCEL = 101;
    public final static int ACTIVITY_RESULT_CODE_FAIL = 102;
    /**
     * Two hotspot-state sets: 0–4, and a second set equal to the first four shifted by 10 (10–13)
     * with no failed state.
     */
    public final static int WIFI_AP_STATE_DISABLING = 0;
    public final static int WIFI_AP_STATE_DISABLED = 1;
    public final static int WIFI_AP_STATE_ENABLING = 2;
    public final static int WIFI_AP_STATE_ENABLED = 3;
    public final static int WIFI_AP_STATE_FAILED = 4;
    public final static int WIFI_AP_STATE_DISABLING_4 = 10;
    public final static int WIFI_AP_STATE_DISABLED_4 = 11;
    public final static int WIFI_AP_STATE_ENABLING_4 = 12;
    public final static int WIFI_AP_STATE_ENABLED_4 = 13;
    /**
     * Key string for the hotspot state carried in an extra.
     */
    public final static String EXTRA_WIFI_AP_STATE = "wifi_state";
    // AliveShare区分正常wifi与AP的feild
    public final static String SSID_AP_ALIVESHARE_PREFIX = "AS_";
    /**
     * Each hotspot type pairs with one SSID prefix below: 1 "z_", 2 "g_", 3 "a_", 4 "p_", 5
     * "aliveshare_".
     */
    public final static int WIFI_AP_TYPE_TWO_PERSON = 1;// 两人共享AP类型
    public final static int WIFI_AP_TYPE_GROUP = 2;// 群组共享AP类型
    public final static String SSID_AP_NAME_FILTER = "z_";// 小两口AP名字前缀
    public final static String SSID_AP_GROUP_NAME_FILTER = "g_";// 群聊AP名字前缀
    public final static String SSID_AP_GAME_NAME_FILTER = "a_";// 游戏AP名字前缀
    public final static String SSID_AP_PHONE_CHANGE_NAME_FILTER = "p_";// 快速换机AP名字前缀
    public final static String SSID_AP_ZERO_SHARE_NAME_FILTER = "aliveshare_";// 分享接力AP名字前缀
    public final static int WIFI_AP_TYPE_GAME = 3;// 游戏AP类型
    public final static int WIFI_AP_TYPE_PHONE_CHANGE = 4;// 快速换机AP类型
    public final static int WIFI_AP_TYPE_ZERO_SHARE = 5;// 分享接力AP类型

    /**
     * Key strings for mode, membership and help-screen flags.
     */
    public static final String USE_MODE = "UseMode";
    public static final boolean SHOW_EXPLAIN_DIALOG = false;

    public static final String SHARE_MODE = "ShareMode";
    public static final String SHARE_MEMBERSHIP = "ShareMembership";
    public static final String GAME_MODE = "GameMode";
    public static final String GAME_MEMBERSHIP = "GameMembership";
    public static final String FIRST_HELP = "first_help";
    public static final String SEND_HELP = "send_help";
    public static final String RECEIVE_HELP = "receive_help";
    public static final String RECEIVE_MODE = "receive_mode";

    /**
     * All four game visibility flags are false.
     */
    public static final boolean VISIABLE_GAME_2048 = false;
    public static final boolean VISIABLE_GAME_HOTPOTATOES = false;
    public static final boolean VISIABLE_GAME_DOUDIZHU = false;
    public static final boolean VISIABLE_GAME_HEIBAIQI = false;
    /**
     * 协议版本号
     */
    public static final int APP_PROTOCOL_VERSION_CODE = 1;

    /**
     * 报文头尾标识结束符
     */
    public static final String cmdHead = "\r\nASCMDSTART\r\n";
    /**
     * Header and trailer each wrap a marker in CRLF pairs on both sides, so a command body is the
     * text framed between cmdHead and cmdEnd.
     */
    public static final String cmdEnd = "\r\nASCMDEND\r\n";

    /**
     * 握手报文标识符
     */
    public static final String cmd_handshake_appVersion = "appVersion";
    /**
     * Handshake field keys; nodeType takes one of the three platform values that follow.
     */
    public static final String cmd_handshake_imei = "imei";
    public static final String cmd_handshake_model = "model";
    public static final String cmd_handshake_appVersionCode = "appVersionCode";
    public static final String cmd_handshake_nickName = "nickName";
    public static final String cmd_handshake_iconIndex = "iconIndex";
    public static final String cmd_handshake_nodeType = "nodeType";
    public static final String cmd_handshake_nodeType_value_android = "android";
    public static final String cmd_handshake_nodeType_value_pc = "pc";
    public static final String cmd_handshake_nodeType_value_ios = "ios";
    
    /**
     * Handshake key flagging support for app backup and restore.
     */
    public static final String cmd_handshake_nodeType_support_app_backup = "supportAppBackup";//标识是否支持应用备份/恢复
    
    /**
     * TS字段
     */
    public static final String cmd_TSFile_id = "id";
    /**
     * File-transfer field keys; a transfer record carries id, path, size, name, MIME type,
     * direction, sender identity and purpose.
     */
    public static final String cmd_TSFile_filepath = "filePath";
    public static final String cmd_TSFile_size = "size";
    public static final String cmd_TSFile_filename = "filename";
    public static final String cmd_TSFile_mimeType = "mimeType";
    public static final String cmd_TSFile_direction_in = "in";
    public static final String cmd_TSFile_direction_out = "out";
    public static final String cmd_TSFile_nickImage = "nickImage";
    public static final String cmd_TSFile_nickName = "nickName";
    public static final String cmd_TSFile_icon = "icon";
    public static final String cmd_TSFile_function = "function";
    public static final String cmd_TSFile_function_value_changPhone = "changePhone";// 快速换机
    public static final String cmd_TSFile_function_value_sendPictureGroup = "sendPictureGroup";// 群聊小头像的发送
    public static final String cmd_TSFile_function_value_updateMyself = "updateMyself";// 更新自身
    /**
     * The accept field takes "yes" or "no", and "reason" carries the explanation;
     * cmd_connection_fail_reson uses the same "reason" key.
     */
    public static final String cmd_TSFile_accept = "accept";
    public static final String cmd_TSFile_accept_reason = "reason";
    public static final String cmd_TSFile_accept_value_yes = "yes";
    public static final String cmd_TSFile_accept_value_no = "no";
    /**
     * fileType separates whole folders, folder-only entries, chat text and plain files.
     */
    public static final String cmd_TSFile_fileType = "fileType";
    public static final String cmd_TSFile_fileType_value_folder = "folder";
    public static final String cmd_TSFile_fileType_value_onlyfolder = "onlyFolder";
    public static final String cmd_TSFile_fileType_value_talk = "talk";
    public static final String cmd_TSFile_fileType_value_file = "file";
    /**
     * Key for a file's MD5 digest.
     */
    public static final String cmd_TSFile_md5 = "md5";

    /**
     * 连接失败原因
     */
    public static final String cmd_connection_fail_reson = "reason";

    /**
     * asapp 文件共享目录
     */
    public static final String ALIVESHARE_PATH = "/AliveShare/";

    /**
     * Subfolder names end in a slash but do not start with one, so ALIVESHARE_PATH +
     * ALIVESHARE_IMAGE_PATH gives "/AliveShare/photo/".
     */
    public static final String ALIVESHARE_FOLDER_PATH = "folder/";

    public static final String ALIVESHARE_APP_PATH = "app/";
    
    public static final String ALIVESHARE_BACKUP_PATH = "backup/";

    public static final String ALIVESHARE_IMAGE_PATH = "photo/";

    public static final String ALIVESHARE_MUSIC_PATH = "music/";

    public static final String ALIVESHARE_VIDEO_PATH = "video/";

    public static final String ALIVESHARE_OTHER_PATH = "other/";

    /**
     * Starts with a slash so it can be appended straight to a directory path.
     */
    public static final String APKNAME = "/share.apk";

    /**
     * Large fixed request codes, so these two results are told apart from other activity results.
     */
    public static final int QUIT_GROUP_REQUEST_CODE = 288576887;

    public static final int QUIT_FIRST_EXPLAIN_REQUEST_CODE = 557012343;

    // 用户头像
    private static final int zas_avatar1_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar1");

    /**
     * Each id is looked up by resource name through the application context during class
     * initialization; the lookups run in source order before mUserIcon is built.
     */
    private static final int zas_avatar2_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar2");

    private static final int zas_avatar3_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar3");

    private static final int zas_avatar4_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar4");

    private static final int zas_avatar5_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar5");

    private static final int zas_avatar6_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar6");

    private static final int zas_avatar7_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar7");

    private static final int zas_avatar8_drawable = ASresourceUtil.getDrawableId(ASapplication.getAppContext(), "zas_avatar8");

    /**
     * Static fields initialize in textual order, so this array must stay below the avatar fields
     * or it would capture zeros; index i selects zas_avatar(i+1), giving eight icons for indices 0
     * to 7.
     */
    public static final int[] mUserIcon = {
            zas_avatar1_drawable,
            zas_avatar2_drawable,
            zas_avatar3_drawable,
            zas_avatar4_drawable, zas_avatar5_drawable,
            zas_avatar6_drawable, zas_avatar7_drawable,
            zas_avatar8_drawable
    };

    // 安装自身的广播action
    public static final String ACTION_INSTALL_MYSELF = "com.talletia.share.install.myself";

}
