/*
 * Shows a two-page history screen in which a swipeable pager holds a file-transfer history list
 * and a chat history list, each fed by its own adapter that refreshes on a timer. onCreate
 * registers for network and Wi-Fi events, builds the pages and tab headers, then scrolls both
 * lists to their last row. A network quit or Wi-Fi disconnect repeats that refresh and scroll. The
 * adapters are given visibilityChangeHandler, whose messages decide whether the back button is
 * clickable. onDestroy stops both timers and unregisters both handlers that onCreate set up.
 */
package com.talletia.share.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.share.adapter.ChatAdapter;
import com.talletia.share.adapter.HistoryAdapter;
import com.talletia.share.adapter.SharePagerAdapter;
import com.talletia.share.handler.ASnetworkEstablishedHandler;
import com.talletia.share.handler.ASnetworkEstablishedObserver;
import com.talletia.share.handler.ASwifiConnectionHandler;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.AScustomViewPager;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements ASnetworkEstablishedObserver,ASwifiConnectionObserver {
    private static final String TAG = "HistoryActivity";
    /**
     * These are the msg.what codes that visibilityChangeHandler understands: 0 and 2 make the back
     * button unclickable, 1 and 3 make it clickable again, and any other value is ignored.
     */
    private static final int HISTORY_SELECT_BAR_VISIBLE = 0;
    private static final int HISTORY_SELECT_BAR_GONE = 1;
    private static final int HISTORY_SELECT_BAR_CHAT_VISIBLE = 2;
    private static final int HISTORY_SELECT_BAR_CHAT_GONE = 3;
    private ListView mHistoryListView;
    private ListView mChatListView;
    private Context mContext;

    /**
     * The pager holds pagerlists, where index 0 is the file page and index 1 is the chat page; its
     * getScanScroll() result decides whether tab headers restyle on page change.
     */
    private AScustomViewPager zas_history_select_viewPager;
    private RelativeLayout zas_history_select_bar;
    private RelativeLayout zas_history_select_bar_chat;
    private RelativeLayout zas_history_save_path_content_file;
    private RelativeLayout zas_history_save_path_content_chat;
    private TextView zas_history_select_tab_file,zas_history_select_tab_chat;
    private TextView zas_history_save_path;
    private Button zas_history_back;
    
    private HistoryAdapter mHistoryAdapter;
    private ChatAdapter mChatAdapter;
    private SharePagerAdapter mHistoryPagerAdapter;
    private List<View> pagerlists = new ArrayList<View>();
    /**
     * These two drawable ids and the two colors after them are resolved once in initActivityUI and
     * reused whenever a tab header is restyled.
     */
    private int zas_bg_tab_checked;
    private int zas_bg_bar;
    private int darkGrayColor;
    private int mainColor;
    /**
     * Updated on every page selection with the new index, 0 for file and 1 for chat, whether or
     * not the tabs were restyled.
     */
    private int currentItem;
	/**
	 * Both handlers take this activity as their observer; they are registered in onCreate and must
	 * be unregistered in onDestroy.
	 */
	private ASnetworkEstablishedHandler network_established_handler = new ASnetworkEstablishedHandler(this);
	private ASwifiConnectionHandler wifi_connection_handler = new ASwifiConnectionHandler(this);
    
    @Override
    public void initClass() {
    	this.setClass(HistoryActivity.class);
    }
    @Override
    protected void onDestroy() {
        // The timers were started in initActivityUI, so stopping them here ends the periodic list
        // refresh once the screen is torn down.
        mChatAdapter.stopUpdateHistoryTimer();
        mHistoryAdapter.stopUpdateHistoryTimer();
        ASapplication.getASserviceAgent().unRegisterNetworkEstablishedHandler(network_established_handler);
        ASapplication.getASWifiDevClient().unRegisterWifiConnectionHandle(wifi_connection_handler);
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        this.setContentView(ASresourceUtil.getLayoutId(this, "zas_history_activity"));
        mContext = this;
        ASapplication.getASserviceAgent().registerNetworkEstablishedHandler(network_established_handler);
        ASapplication.getASWifiDevClient().registerWifiConnectionHandle(wifi_connection_handler);
        initActivityUI();
        // This must follow initActivityUI, because it uses the adapters and list views created
        // there.
        setItemSelection();
        setIndicatorColor(0xFF72BB44);
    }

    /**
     * Binds views by resource name through ASresourceUtil, builds the two pager pages with their
     * adapters, and wires page and tab listeners.
     */
    private void initActivityUI() {
        zas_history_back = (Button) findViewById(ASresourceUtil.getId(this, "zas_history_back"));
        zas_history_select_viewPager = (AScustomViewPager) findViewById(ASresourceUtil.getId(this,"zas_history_select_viewPager"));
        zas_history_select_tab_file = (TextView) findViewById(ASresourceUtil.getId(this,"zas_history_select_tab_file"));
        zas_history_select_tab_chat = (TextView) findViewById(ASresourceUtil.getId(this, "zas_history_select_tab_chat"));
        zas_history_select_bar = (RelativeLayout) findViewById(ASresourceUtil.getId(this,"zas_history_select_bar"));
        zas_history_select_bar_chat = (RelativeLayout) findViewById(ASresourceUtil.getId(this,"zas_history_select_bar_chat"));
        Resources resources = getResources();
        zas_bg_tab_checked = ASresourceUtil.getDrawableId(mContext, "zas_bg_tab_checked");
        zas_bg_bar = ASresourceUtil.getDrawableId(mContext, "zas_bg_bar");
        darkGrayColor = resources.getColor(ASresourceUtil.getColorId(this, "zas_dark_gray"));
        mainColor = resources.getColor(ASresourceUtil.getColorId(this, "zas_main"));
        // The file tab starts highlighted to match the pager's initial page 0.
        zas_history_select_tab_file.setBackgroundResource(zas_bg_tab_checked);
        zas_history_select_tab_chat.setBackgroundResource(zas_bg_bar);
        zas_history_select_tab_file.setTextColor(mainColor);
        zas_history_select_tab_chat.setTextColor(darkGrayColor);
        // The same layout is inflated twice, so both pages contain identical view ids; lookups
        // must go through pagerlists.get(i) rather than the activity's findViewById, which would
        // not search these detached pages.
        pagerlists.add(getLayoutInflater().inflate(ASresourceUtil.getLayoutId(this, "zas_history_file_and_chat_viewpager"), null));
        pagerlists.add(getLayoutInflater().inflate(ASresourceUtil.getLayoutId(this, "zas_history_file_and_chat_viewpager"), null));
        zas_history_save_path_content_file = (RelativeLayout)pagerlists.get(0).findViewById(ASresourceUtil.getId(this, "zas_history_save_path_content"));
        zas_history_save_path_content_chat = (RelativeLayout)pagerlists.get(1).findViewById(ASresourceUtil.getId(this, "zas_history_save_path_content"));
        // Only the file page shows its save-path row; the chat page hides its copy.
        zas_history_save_path_content_file.setVisibility(android.view.View.VISIBLE);
        zas_history_save_path_content_chat.setVisibility(android.view.View.GONE);
        
        // The chat adapter receives the chat selection bar and the shared handler, while the file
        // adapter below receives the file selection bar.
        mChatAdapter= new ChatAdapter(this, 0, zas_history_select_bar_chat,zas_history_select_viewPager, visibilityChangeHandler);
        mChatListView = (ListView)pagerlists.get(1).findViewById(ASresourceUtil.getId(this, "zas_history_chat_send_receive_content_list"));
        mChatListView.setVisibility(android.view.View.VISIBLE);
        mChatListView.setAdapter(mChatAdapter);
        // This starts periodic refresh for the chat list; it is paired with stopUpdateHistoryTimer
        // in onDestroy.
        mChatAdapter.startUpdateHistoryTimer();
        mHistoryAdapter = new HistoryAdapter(this, 0, zas_history_select_bar,zas_history_select_viewPager, visibilityChangeHandler);
        mHistoryListView = (ListView)pagerlists.get(0).findViewById(ASresourceUtil.getId(this, "zas_history_chat_send_receive_content_list"));
        mHistoryListView.setVisibility(android.view.View.VISIBLE);
        mHistoryListView.setAdapter(mHistoryAdapter);
        mHistoryAdapter.startUpdateHistoryTimer();           
        zas_history_save_path = (TextView) pagerlists.get(0).findViewById(ASresourceUtil.getId(this, "zas_history_save_path"));
        // Only the file page displays the storage path, even though the chat page's layout has the
        // same view.
        zas_history_save_path.setText(ASlocalInfo.getStoragePath());
        
        mHistoryPagerAdapter = new SharePagerAdapter(pagerlists);
        zas_history_select_viewPager.setAdapter(mHistoryPagerAdapter);
        zas_history_select_viewPager
                .setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int arg0, float arg1,
                            int arg2) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // This logs the pager's scroll flag each time a page is selected.
                        ASlog.i(TAG, "onTouch-->isCanScroll()=="
                                + zas_history_select_viewPager
                                        .getScanScroll());
                        switch (position) {
                        case 0:
                            // Tab headers are restyled only when getScanScroll() is true;
                            // otherwise the page index still changes but the headers keep their
                            // previous look.
                            if (zas_history_select_viewPager.getScanScroll()) {
                                zas_history_select_tab_file
                                        .setBackgroundResource(zas_bg_tab_checked);
                                zas_history_select_tab_chat
                                        .setBackgroundResource(zas_bg_bar);
                                zas_history_select_tab_file
                                        .setTextColor(mainColor);
                                zas_history_select_tab_chat
                                        .setTextColor(darkGrayColor);
                            }
                            break;
                        case 1:
                            if (zas_history_select_viewPager.getScanScroll()) {
                                zas_history_select_tab_file
                                        .setBackgroundResource(zas_bg_bar);
                                zas_history_select_tab_chat
                                        .setBackgroundResource(zas_bg_tab_checked);
                                zas_history_select_tab_file
                                        .setTextColor(darkGrayColor);
                                zas_history_select_tab_chat
                                        .setTextColor(mainColor);
                            }
                            break;
                        }
                        // The index is recorded after the switch, so a position other than 0 or 1
                        // would still be stored.
                        currentItem = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
        zas_history_select_tab_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a tab moves the pager, and the resulting onPageSelected call applies the
                // header styling.
                zas_history_select_viewPager.setCurrentItem(0);
                pagerlists.get(0).setClickable(true);
                zas_history_save_path_content_file.setVisibility(android.view.View.VISIBLE);
            }
        });

        zas_history_select_tab_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zas_history_select_viewPager.setCurrentItem(1);
                pagerlists.get(1).setClickable(true);
                // The chat page keeps its save-path row hidden whenever its tab is tapped.
                zas_history_save_path_content_chat.setVisibility(android.view.View.GONE);
            }
        });
    }
    
    /**
     * Each adapter is refreshed with update(), and then its list is scrolled to the last row; for
     * example, a count of 5 selects index 4, while an empty list passes -1.
     */
    public void setItemSelection(){
        ASlog.i(TAG, "setItemSelection");
        mHistoryAdapter.update();
        int historyFileRecordInfoListNum = mHistoryAdapter.getCount();
        mHistoryListView.setSelection(historyFileRecordInfoListNum - 1);
        mChatAdapter.update();
        int historyChatRecordInfoListNum = mChatAdapter.getCount();
        mChatListView.setSelection(historyChatRecordInfoListNum - 1);        
    }
    /**
     * This handler is created with no Looper argument during activity construction, so
     * handleMessage runs on the main thread and may touch views directly.
     */
    public android.os.Handler visibilityChangeHandler = new android.os.Handler(){
        public void handleMessage(Message msg) {           
            switch(msg.what){
            case HISTORY_SELECT_BAR_VISIBLE:
                // The back button is disabled while the file selection bar is shown and is
                // re-enabled in the HISTORY_SELECT_BAR_GONE case.
                zas_history_back.setClickable(false);
                ASlog.i(TAG, "zas_history_select_bar is visible");
                break;
            case HISTORY_SELECT_BAR_GONE:
                zas_history_back.setClickable(true);
                ASlog.i(TAG, "zas_history_select_bar is gone");
                break;                
            case HISTORY_SELECT_BAR_CHAT_VISIBLE:
                // The chat selection bar blocks the back button in the same way, and
                // HISTORY_SELECT_BAR_CHAT_GONE releases it.
                zas_history_back.setClickable(false);
                ASlog.i(TAG, "zas_history_select_bar_chat is visible");
                break;
            case HISTORY_SELECT_BAR_CHAT_GONE:
                zas_history_back.setClickable(true);
                ASlog.i(TAG, "zas_history_select_bar_chat is gone");
                break;
            }
        }           
    };
    /**
     * Establishing a network needs no action on this screen.
     */
    @Override
    public void onNetworkEstablished() {
    }
    @Override
    public void onNetworkQuit() {
        ASlog.i(TAG, "onNetworkQuit");
        // When the network link ends, both lists are reloaded and scrolled to their newest rows.
        setItemSelection();
    }
    /**
     * Wi-Fi scan results do not affect this screen's lists.
     */
    @Override
    public void onWifiScanResult(List<ASap> wifi_list) {
    }
    @Override
    public void onWifiConnectSuccess() {
    }
    @Override
    public void onWifiDisconnected() {
        ASlog.i(TAG, "onWifiDisconnected");
        // A Wi-Fi disconnect triggers the same reload-and-scroll as a network quit.
        setItemSelection();
    }
    @Override
    public void onWifiFindNewAps(List<ASap> wifi_list) {
    }
    /**
     * Changes to the Wi-Fi enabled state need no action here.
     */
    @Override
    public void onWifiEnabled() {
    }
    @Override
    public void onWifiDisabled() {
    }
}
