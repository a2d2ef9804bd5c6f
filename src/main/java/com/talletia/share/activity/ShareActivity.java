/*
 * Hosts the share screen, where a user picks an app, picture, music, video or file on one of five
 * ViewPager pages and sends it to group members through the service agent from ASapplication, or
 * switches to a history list of sent and received files. The views are built and the click, scroll
 * and page listeners wired once in onCreate, and every send path first checks for members, then
 * sends, records the path in ASapplication.sendedPath and plays a fly-to-top icon animation.
 * current_page, current_folder_path, first_list_view_item_index and the saved-selection map are
 * shared state that the listeners read and update. newFileNum links new-file callbacks, onResume
 * and the two bottom radio tabs to keep the unread badge in step.
 */
package com.talletia.share.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.share.adapter.ASBaseAdapter;
import com.talletia.share.adapter.AppAdapter;
import com.talletia.share.adapter.FolderAdapter;
import com.talletia.share.adapter.HistoryAdapter;
import com.talletia.share.adapter.MusicAdapter;
import com.talletia.share.adapter.PictureAdapter;
import com.talletia.share.adapter.PictureGroupAdapter;
import com.talletia.share.adapter.SharePagerAdapter;
import com.talletia.share.adapter.VideoAdapter;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.handler.ASnetworkEstablishedHandler;
import com.talletia.share.handler.ASnetworkEstablishedObserver;
import com.talletia.share.handler.ASnewFileHandler;
import com.talletia.share.handler.ASnewFileObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.provide.ASappProvider;
import com.talletia.share.provide.ASfolderProvider;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.provide.ASpicProvider;
import com.talletia.share.ui.GroupFriendsLayout;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASbitmapFactory;
import com.talletia.share.util.ASdipPxSwitch;
import com.talletia.share.util.ASfileType;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends BaseActivity implements ASnetworkEstablishedObserver, ASnewFileObserver
{
    /**
     * Log tag; it is also used as the tag for the anonymous and inner listener classes below.
     */
    private static final String   TAG                                    = ShareActivity.class.getSimpleName( );
    /**
     * Message code handled by newFileHandler; a message with this what value scrolls the history
     * list to its last row.
     */
    private static final int      NEW_FILE_MSG                           = 200;
    private GroupFriendsLayout    group_friends_layout;
    private RelativeLayout        share_activity_main;
    private LinearLayout          zas_share_top_friends;
    private LinearLayout          zas_share_select_tab_content;
    private RelativeLayout        zas_share_select_bar;
    private ImageButton           zas_share_tab_app;
    private ImageButton           zas_share_tab_pic;
    private ImageButton           zas_share_tab_music;
    private ImageButton           zas_share_tab_video;
    private ImageButton           zas_share_tab_file;
    private GridView              app_grid_view;
    private ListView              picture_list_view;
    private ListView              music_list_view;
    private ListView              file_list_view;
    private RelativeLayout        picture_group_layout;
    private TextView              new_file_num_text_view;
    private RadioButton           tab_share_radio_button;
    private GridView              picture_group_grid_view;
    private RelativeLayout        picture_backward_layout;
    private TextView              picture_group_name_on_backward;
    private TextView              picture_group_count_on_backward;
    private RelativeLayout        folder_backward_layout;
    private TextView              folder_path_on_backward;
    private TextView              folder_no_file_text_view;
    private ListView              video_list_view;
    private AppAdapter            app_adapter;
    private PictureAdapter        picture_adapter;
    private PictureGroupAdapter   picture_group_adapter;
    private MusicAdapter          music_adapter;
    private VideoAdapter          video_adapter;
    private FolderAdapter         folder_adapter;
    /**
     * The five pager pages in fixed order: 0 app, 1 picture, 2 music, 3 video, 4 file; every index
     * used by the tab buttons, current_page and onPageSelected assumes this order.
     */
    private List<View>            pagerlists                             = new ArrayList<View>( );
    private SharePagerAdapter     mSharePagerAdapter;
    /**
     * Index of the page last reported by ViewPageChangeListener; it starts at 0 and decides which
     * adapter send_folder and setViewAnimation read from.
     */
    private int                   current_page;
    /**
     * First visible row of whichever of the picture or file list scrolled last, since one
     * ListOnScrollListener serves both; it is saved when the user drills into a folder or picture
     * group.
     */
    private int                   first_list_view_item_index             = 0;
    /**
     * Maps a folder path or a picture group name to the first visible row to restore when the user
     * goes back out of it.
     */
    private Map<String, Integer>  saved_list_view_selection_map          = new HashMap<String, Integer>( );
    /**
     * Folder listed on the file page; it starts at ROOT_PATH, which is a compile-time constant, so
     * using it in this initializer before its declaration is legal.
     */
    private String                current_folder_path                    = ROOT_PATH;
    private static final String   ROOT_PATH                              = "/mnt";
    private ASnetworkEstablishedHandler network_established_handler      = new ASnetworkEstablishedHandler(this);
    private ASnewFileHandler new_file_handler                            = new ASnewFileHandler(this);
    private ViewPager             zas_share_select_viewPager;
    private HistoryAdapter        mHistoryAdapter;
    private ListView              mHistoryListView;
    private LinearLayout          zas_share_send_receive_content;
    /**
     * Unread-file count behind the badge; set from the provider in onResume, incremented by
     * onNewFile and reset to 0 when the history tab is opened.
     */
    private int                   newFileNum                             = 0;
    /**
     * Tab icons come in pairs: the plain drawable marks the selected tab and the one ending in 2
     * marks the others; img_on and img_off are the chat icons drawn on the history radio button.
     */
    private Drawable              appDrawable,appDrawable2,picDrawable,picDrawable2,musicDrawable,musicDrawable2,videoDrawable,videoDrawable2,fileDrawable,fileDrawable2,img_on,img_off;
    private int                   zas_bg_tab_checked,zas_bg_bar;
    private int                   unreadFileCount                        = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initClass( )
    {
        // Passes this class to BaseActivity's setClass.
        this.setClass( ShareActivity.class );
    }

    /**
     * 功能描述：activity关联layout布局文件，并对相关资源进行初始化
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // requestWindowFeature must come before setContentView, because the framework rejects
        // window features once content has been added.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.setContentView( ASresourceUtil.getLayoutId( this, "zas_share_activity" ) );
        this.getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // init builds the views and registers the handlers that onDestroy later unregisters, so it
        // has to run once here, before onResume uses any view.
        this.init( );
        setIndicatorColor( 0xff72bb44 );
        Bundle bundle = getIntent( ).getExtras( );
        if( null != bundle )
        {
            // Only when the launching intent carries ChooseRole set to yes does the activity ask
            // the service agent for a node through CheckHighVersionNode; a non-null node opens the
            // update tip screen with that node's nickname and IP.
            if( bundle.containsKey( "ChooseRole" ) && bundle.getString( "ChooseRole" ).equals( "yes" ) )
            {
                ASlinkNodeInfo lowerNode = ASapplication.getASserviceAgent( ).CheckHighVersionNode( );
                if( null != lowerNode )
                {
                    Intent intent = new Intent( ShareActivity.this, UpdateTipAfterConnectedActivity.class );
                    intent.putExtra( "nickName", lowerNode.getNickName( ) );
                    intent.putExtra( "ip", lowerNode.getIP( ) );
                    startActivity( intent );
                }
            }
        }
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );
        // Runs on every return to the foreground, so the badge is recomputed here from scratch
        // rather than carried over.
        group_friends_layout.show( );
        newFileNum = 0;
        // The unread count is read from the history provider only while the Wi-Fi network is up;
        // otherwise newFileNum stays 0 and the badge is left as it was.
        if (ASapplication.getASserviceAgent().isWifiNetworkEstablished()) {
            unreadFileCount = AShistoryRecordProvider.getUnreadFileCount();
            newFileNum = unreadFileCount;
            ASlog.i( TAG, "onResume-->unreadFileCount=="+unreadFileCount );
            if (unreadFileCount > 0) {
                new_file_num_text_view.setVisibility(View.VISIBLE);
                // Counts above 99 show as 99+, for example 150 unread shows 99+ while 7 shows 7;
                // both branches give the radio button the same message background, chat icon and
                // 21 dip left padding.
                if (unreadFileCount > 99) {
                    new_file_num_text_view.setText("99+");
                    tab_share_radio_button.setBackgroundResource(ASresourceUtil.getDrawableId(this, "zas_btn_tab_right_message"));
                    tab_share_radio_button.setCompoundDrawables(img_on ,null,null,null);
                    tab_share_radio_button.setPadding(ASdipPxSwitch.dip2px(this, 21), 0, 0, 0);
                }else{
                    new_file_num_text_view.setText(unreadFileCount + "");
                    tab_share_radio_button.setBackgroundResource(ASresourceUtil.getDrawableId(this, "zas_btn_tab_right_message"));
                    tab_share_radio_button.setCompoundDrawables(img_on ,null,null,null);
                    tab_share_radio_button.setPadding(ASdipPxSwitch.dip2px(this, 21), 0, 0, 0);
                }
            }
        }
        // Called on each resume whatever the network state.
        ASapplication.getASserviceAgent( ).checkFileListToSend( );
    }
 
    @Override
    protected void onDestroy( )
    {
        // Tear down happens before super.onDestroy so the friends layout and both handlers are
        // released while the activity is still intact.
        group_friends_layout.unInit( );
        ASapplication.getASserviceAgent( ).unRegisterNetworkEstablishedHandler( network_established_handler );
        ASapplication.getASserviceAgent( ).unRegisterNewFileHandler( new_file_handler );
        super.onDestroy( );
    }

    private void init( )
    {
        // Loads the chat icons first, because img_on and img_off are applied to the history radio
        // button by onResume, onRadioButtonClick and onNewFile.
        getChatDrawable( );/***获取聊天图标资源drawable*/
        // Order matters: initViews finds the lists that initAdapters and initClickedCallback fill
        // and wire, and creates group_friends_layout, which must exist before its init call.
        initViews( );
        initAdapters( );
        initClickedCallback( );
        group_friends_layout.init( );
        // Comes after initViews because the history adapter is handed zas_share_select_bar, which
        // initViews looks up.
        initSendReceiveList( );
        // Registered last, after every view exists, so callbacks such as onNewFile or
        // onNetworkQuit find the views they touch ready.
        ASapplication.getASserviceAgent( ).registerNetworkEstablishedHandler( network_established_handler );
        ASapplication.getASserviceAgent( ).registerNewFileHandler( new_file_handler );
    }

    private void getChatDrawable()
    {
        Resources res =getResources();
        img_on =res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_chat_on"));
        img_off =res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_chat"));
        // setCompoundDrawables uses the drawable's own bounds, so each icon gets bounds of its
        // minimum size here; without them the drawable would have empty bounds and draw nothing.
        img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
        img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
    }

    public void onRadioButtonClick(View v)
    {
        // The select tab shows the picker pages and hides the history; the badge and button style
        // are reset only when no unread files remain, so a pending count stays visible.
        if( v.getId( ) == ASresourceUtil.getId( this, "zas_share_tab_select" ) )
        {
            zas_share_send_receive_content.setVisibility( View.GONE );
            zas_share_select_tab_content.setVisibility( View.VISIBLE );
            if (newFileNum == 0) {
                new_file_num_text_view.setVisibility(View.GONE);
                tab_share_radio_button.setBackgroundResource(ASresourceUtil.getDrawableId(this, "zas_btn_tab_right_normal"));
                tab_share_radio_button.setCompoundDrawables(img_off ,null,null,null);
                tab_share_radio_button.setPadding(ASdipPxSwitch.dip2px(this, 21), 0, 0, 0);
            }
            
        }
        else if( v.getId( ) == ASresourceUtil.getId( this, "zas_share_tab_share" ) )
        {
            // Opening the history tab counts as reading everything: the provider's unread count is
            // cleared, the badge hidden and newFileNum set to 0.
            zas_share_send_receive_content.setVisibility( View.VISIBLE );
            zas_share_select_tab_content.setVisibility( View.GONE );
            AShistoryRecordProvider.clearUnreadFileCount();
            new_file_num_text_view.setVisibility(View.GONE);
            tab_share_radio_button.setBackgroundResource(ASresourceUtil.getDrawableId(this, "zas_btn_tab_right_on"));
            tab_share_radio_button.setCompoundDrawables(img_on ,null,null,null);
            tab_share_radio_button.setPadding(ASdipPxSwitch.dip2px(this, 21), 0, 0, 0);
            newFileNum = 0;
        }
    }
    
    private void initSendReceiveList()
    {
        zas_share_send_receive_content = (LinearLayout) findViewById( ASresourceUtil.getId( this, "zas_share_send_receive_content" ) );
        mHistoryListView = (ListView)findViewById( ASresourceUtil.getId( this, "zas_share_send_receive_content_list"));
        // The adapter receives newFileHandler so it can post NEW_FILE_MSG back to this activity;
        // the update timer is started once the adapter is attached to the list.
        mHistoryAdapter = new  HistoryAdapter(this,1,zas_share_select_bar, newFileHandler);
        mHistoryListView.setAdapter( mHistoryAdapter );
        mHistoryAdapter.startUpdateHistoryTimer();
    }

    private void initAdapters( )
    {
        // Each adapter is bound to the list found in its pager page by initViews; the picture page
        // has two, a group list and a grid for the photos of one group.
        app_adapter = new AppAdapter( this );
        app_grid_view.setAdapter( app_adapter );
        picture_adapter = new PictureAdapter( this );
        picture_list_view.setAdapter( picture_adapter );
        picture_group_adapter = new PictureGroupAdapter( this );
        picture_group_grid_view.setAdapter( picture_group_adapter );
        music_adapter = new MusicAdapter( this );
        music_list_view.setAdapter( music_adapter );
        video_adapter = new VideoAdapter( this );
        video_list_view.setAdapter( video_adapter );
        folder_adapter = new FolderAdapter( this );
        file_list_view.setAdapter( folder_adapter );
    }

    private void initClickedCallback( )
    {
        /** 为图片表显示视图添加块表点击回调函数 **/
        picture_list_view.setOnItemClickListener( new PictrueGroupClickListener( ) );
        /** 为图片组表显示视图添加后退点击回调函数 **/
        picture_backward_layout.setOnClickListener( new PictrueBackwardClickListener( ) );
        /** 为媒体文件添加点击回调函数(包括应用,图片,音乐,视频)**/
        MediaFileOnItemClickListener media_file_click_listener = new MediaFileOnItemClickListener( );
        // One listener object serves all four media views; it finds the right adapter through the
        // parent view it is called with.
        app_grid_view.setOnItemClickListener( media_file_click_listener );
        picture_group_grid_view.setOnItemClickListener( media_file_click_listener );
        music_list_view.setOnItemClickListener( media_file_click_listener );
        video_list_view.setOnItemClickListener( media_file_click_listener );
        /** 为普通文件页签添加点击回调函数 **/
        FileOnItemClickListener normal_file_click_listner = new FileOnItemClickListener( );
        file_list_view.setOnItemClickListener( normal_file_click_listner );
        /** 为图片和普通文件的视图添加滑动监听函数 **/
        ListOnScrollListener scroll_listener = new ListOnScrollListener( );
        // Only the picture group list and the file list report scroll position, and they share one
        // listener, so first_list_view_item_index holds the value of whichever scrolled last.
        picture_list_view.setOnScrollListener( scroll_listener );
        file_list_view.setOnScrollListener( scroll_listener );
        /** 为普通文件后退添加点击回调函数 **/
        folder_backward_layout.setOnClickListener( new FolderBackwardClickListener( ) );
    }

    private void initViews( )
    {
        // Created before any lookup so init can later call group_friends_layout.init.
        group_friends_layout = new GroupFriendsLayout( this );
        share_activity_main  = (RelativeLayout) findViewById( ASresourceUtil.getId( this, "zas_share_activity_main" ) );
        zas_share_top_friends = (LinearLayout) findViewById( ASresourceUtil.getId( this, "zas_share_top_friends" ) );
        zas_share_select_tab_content = (LinearLayout) findViewById( ASresourceUtil.getId( this, "zas_share_select_tab_content" ) );
        zas_share_select_bar = (RelativeLayout) findViewById( ASresourceUtil.getId( this, "zas_share_select_bar" ) );
        zas_share_tab_app = (ImageButton) findViewById( ASresourceUtil.getId( this, "zas_share_tab_app" ) );
        zas_share_tab_pic = (ImageButton) findViewById( ASresourceUtil.getId( this, "zas_share_tab_pic" ) );
        zas_share_tab_music = (ImageButton) findViewById( ASresourceUtil.getId( this, "zas_share_tab_music" ) );
        zas_share_tab_video = (ImageButton) findViewById( ASresourceUtil.getId( this, "zas_share_tab_video" ) );
        zas_share_tab_file = (ImageButton) findViewById( ASresourceUtil.getId( this, "zas_share_tab_file" ) );
        
        Resources res =getResources();
        // Background resource ids and both icon variants are loaded once and reused by
        // onPageSelected whenever the selected page changes.
        zas_bg_tab_checked = ASresourceUtil.getDrawableId(this, "zas_bg_tab_checked");
        zas_bg_bar = ASresourceUtil.getDrawableId(this, "zas_bg_bar");
        appDrawable2 = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_app2"));
        appDrawable = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_app"));
        picDrawable2 = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_pic2"));
        picDrawable = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_pic"));
        musicDrawable2 = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_music2"));
        musicDrawable = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_music"));
        videoDrawable2 = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_video2"));
        videoDrawable = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_video"));
        fileDrawable2 = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_file2"));
        fileDrawable = res.getDrawable( ASresourceUtil.getDrawableId(this,"zas_ic_file"));
        
        // Starting state marks the app tab as selected, matching page 0, the pager's first page.
        zas_share_tab_app.setBackgroundResource(zas_bg_tab_checked);
        zas_share_tab_app.setImageDrawable(appDrawable);
        zas_share_tab_pic.setBackgroundResource(zas_bg_bar);
        zas_share_tab_pic.setImageDrawable(picDrawable2);
        zas_share_tab_music.setBackgroundResource(zas_bg_bar);
        zas_share_tab_music.setImageDrawable(musicDrawable2);
        zas_share_tab_video.setBackgroundResource(zas_bg_bar);
        zas_share_tab_video.setImageDrawable(videoDrawable2);
        zas_share_tab_file.setBackgroundResource(zas_bg_bar);
        zas_share_tab_file.setImageDrawable(fileDrawable2);
        
        // Pages are inflated without a parent; the ViewPager adds them through SharePagerAdapter,
        // and the add order fixes the page indices used throughout.
        pagerlists.add(this.getLayoutInflater( ).inflate( ASresourceUtil.getLayoutId( this, "zas_share_app" ), null ));
        pagerlists.add(this.getLayoutInflater( ).inflate( ASresourceUtil.getLayoutId( this, "zas_share_pic" ), null ));
        pagerlists.add(this.getLayoutInflater( ).inflate( ASresourceUtil.getLayoutId( this, "zas_share_music" ), null ));
        pagerlists.add(this.getLayoutInflater( ).inflate( ASresourceUtil.getLayoutId( this, "zas_share_video" ), null ));
        pagerlists.add(this.getLayoutInflater( ).inflate( ASresourceUtil.getLayoutId( this, "zas_share_file" ), null ));
        mSharePagerAdapter = new SharePagerAdapter(pagerlists);
        int new_file_num_id = ASresourceUtil.getId( this, "zas_share_new_file_num" );
        new_file_num_text_view = (TextView) findViewById( new_file_num_id );
        int tab_share_ratio_button_id = ASresourceUtil.getId( this, "zas_share_tab_share" );
        tab_share_radio_button = (RadioButton) findViewById( tab_share_ratio_button_id );
        int app_grid_view_id = ASresourceUtil.getId( this, "zas_main_gridview_app" );
        // Lists are looked up inside their own inflated page, not through the activity's
        // findViewById, because the pages are not yet part of the activity's view tree.
        app_grid_view = (GridView) pagerlists.get( 0 ).findViewById( app_grid_view_id );
        int picure_list_view_id = ASresourceUtil.getId( this, "zas_main_listview_pic" );
        picture_list_view = (ListView) pagerlists.get( 1 ).findViewById( picure_list_view_id );
        int music_list_view_id = ASresourceUtil.getId( this, "zas_main_listview_music" );
        music_list_view = (ListView) pagerlists.get( 2 ).findViewById( music_list_view_id );
        int video_list_view_id = ASresourceUtil.getId( this, "zas_main_listview_video" );
        video_list_view = (ListView) pagerlists.get( 3 ).findViewById( video_list_view_id );
        int file_list_view_id = ASresourceUtil.getId( this, "zas_main_listview_file" );
        file_list_view = (ListView) pagerlists.get( 4 ).findViewById( file_list_view_id );
        int picture_group_layout_id = ASresourceUtil.getId( this, "zas_share_pic_type" );
        // The picture group layout sits on page 1 alongside the group list; its back row, name,
        // count and grid are found inside it.
        picture_group_layout = (RelativeLayout) pagerlists.get( 1 ).findViewById( picture_group_layout_id );
        int pic_backwad_id = ASresourceUtil.getId( this, "zas_pic_backward" );
        picture_backward_layout = (RelativeLayout) picture_group_layout.findViewById( pic_backwad_id );
        int pic_group_name_id = ASresourceUtil.getId( this, "zas_pic_type_name" );
        picture_group_name_on_backward = (TextView) picture_group_layout.findViewById( pic_group_name_id );
        int pic_group_count_id = ASresourceUtil.getId( this, "zas_pic_type_num" );
        picture_group_count_on_backward = (TextView) picture_group_layout.findViewById( pic_group_count_id );
        int pic_grid_id = ASresourceUtil.getId( this, "zas_main_gridview_pic_type" );
        picture_group_grid_view = (GridView) picture_group_layout.findViewById( pic_grid_id );
        int file_backwad_id = ASresourceUtil.getId( this, "zas_file_backward" );
        folder_backward_layout = (RelativeLayout) pagerlists.get( 4 ).findViewById( file_backwad_id );
        int file_path_id = ASresourceUtil.getId( this, "zas_file_path" );
        folder_path_on_backward = (TextView) pagerlists.get( 4 ).findViewById( file_path_id );
        int no_file_id = ASresourceUtil.getId( this, "zas_no_files" );
        folder_no_file_text_view = (TextView) pagerlists.get( 4 ).findViewById( no_file_id );
        zas_share_select_viewPager = (ViewPager) findViewById( ASresourceUtil.getId( this, "zas_share_select_viewPager" ) );
        zas_share_select_viewPager.setAdapter(mSharePagerAdapter);
        // Page changes, whether from a swipe or a tab click, reach ViewPageChangeListener, which
        // restyles the tabs and updates current_page.
        zas_share_select_viewPager.setOnPageChangeListener(new ViewPageChangeListener());

        zas_share_tab_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ASlog.i(TAG,"zas_share_tab_app clicked");
                // Each tab button only moves the pager; the tab styling is left to onPageSelected.
                zas_share_select_viewPager.setCurrentItem( 0 );
                pagerlists.get( 0 ).setClickable( true );
            }
        });

        zas_share_tab_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zas_share_select_viewPager.setCurrentItem( 1 );
            }
        });

        zas_share_tab_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zas_share_select_viewPager.setCurrentItem( 2 );
            }
        });

        zas_share_tab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zas_share_select_viewPager.setCurrentItem( 3 );
            }
        });

        zas_share_tab_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zas_share_select_viewPager.setCurrentItem( 4 );
            }
        });
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        ASlog.i( TAG, "[onActivityResult] enter" );
        // Only results for the quit-group request are acted on; any other request code is logged
        // as an error and ignored.
        if( ASconstant.QUIT_GROUP_REQUEST_CODE != requestCode )
        {
            ASlog.e( TAG, "[onActivityResult] : it is not come from ShareExitActivity!" );
        }
        else
        {
            // A result code of 100 tells the group layout the user quit the group and then closes
            // this screen.
            if( 100 == resultCode )
            {
                if( null != group_friends_layout )
                {
                    group_friends_layout.onQuitGroup( );
                }
                finish( );
            }
        }
    }

    @Override
    public void onNetworkEstablished( )
    {
    }

    @Override
    public void onNetworkQuit( )
    {
        // Losing the network closes the share screen.
        finish( );
    }

    /*
     * 选中了【普通文件】页签
     */
    private void onFileTabSelected( )
    {
        // Reloads the listing of the folder last shown, so returning to the file page refreshes it
        // without changing the folder.
        folder_adapter.getFileList( current_folder_path );
    }

    /**
     * 功能描述：判断是否有组员
     * 
     * @return 如果有组员返回true，否则返回flase
     */
    private boolean hasMember( )
    {
        // True when the service agent's node list has at least one entry; every send path checks
        // this first.
        List<ASlinkNodeInfo> link_node_array = ASapplication.getASserviceAgent( ).getNodeList( );
        return link_node_array.size( ) > 0;
    }

    /**
     * 无人时提示
     */
    private void showNoMemberTip( )
    {
        // The tip text comes from the zas_noPerson string resource and is shown as a short toast.
        int noPersonId = ASresourceUtil.getStringId( ShareActivity.this, "zas_noPerson" );
        String tip = this.getString( noPersonId );
        NewToast.makeText( this, Toast.LENGTH_SHORT, tip, Toast.LENGTH_SHORT ).show( );
    }

    /**
     * 功能描述：发送文件
     * 
     * @param file_path : 要发送文件的路径
     * @param file_name : 要发送得文件名称
     */
    private void sendFile( String file_path, String file_name )
    {
        // Single-file send through the service agent with path and name only.
        ASapplication.getASserviceAgent( ).sendfile( file_path, file_name );
    }

    /**
     * 功能描述：发送图片组
     * 
     * @param file_info 要发送得文件信息
     */
    private void sendPictureGroup( ASTSFileInfo file_info )
    {
        // A null info is skipped; otherwise the path, name and the info's function value are
        // passed to the three-argument sendfile.
        if( null != file_info )
        {
            ASapplication.getASserviceAgent( ).sendfile( file_info.getFilePath( ), file_info.getFilename( ), file_info
                    .getFunction( ) );
        }
    }

    /**
     * 功能描述：点击文件(包括组文件和一般文件)夹后触发的回调函数
     * 
     * @param view 当前被点击的文件夹关联的视图
     */
    public void send_folder( View view )
    {
        // The tapped view's tag holds the adapter holder whose position and icon are used; which
        // holder type is expected depends on current_page.
        ASlog.i( TAG, "[send_folder] view id = " + view.getId( ) );
        // With no members nothing is sent and no animation plays.
        if( !hasMember( ) )
        {
            showNoMemberTip( );
            ASlog.i( TAG, "[send_folder] no member can not send folder or file" );
            return;
        }
        String file_name = null;
        ImageView imageView = null;
        int position = 0;
        switch( current_page )
        {
            // On the picture page the item is a whole picture group; the position is checked
            // against the adapter count before the group is sent, recorded in sendedPath and the
            // list refreshed.
            case 1 :
                PictureAdapter.PictureGroupHolder pictureGroupHolder = (PictureAdapter.PictureGroupHolder) view.getTag( );
                imageView = pictureGroupHolder.image;
                position = pictureGroupHolder.position;
                ASlog.i( TAG, "postion = " + position + "  count = " + picture_adapter.getCount( ) );
                if( position < picture_adapter.getCount( ) )
                {
                    ASTSFileInfo file_info = picture_adapter.getTSFileInfo( position );
                    sendPictureGroup( file_info );
                    ASapplication.sendedPath.add( file_info.getFilePath( ) );
                    picture_adapter.notifyDataSetChanged( );
                }
                break;
            // On the file page the folder entry name is joined to current_folder_path, for example
            // sdcard under /mnt gives /mnt/sdcard, which is sent and recorded.
            case 4 :
                FolderAdapter.FileHolder fileHolder = (FolderAdapter.FileHolder) view.getTag( );
                imageView = fileHolder.icon;
                position = fileHolder.position;
                ASlog.i( TAG, "postion = " + position + "  count = " + folder_adapter.getCount( ) );
                if( position < folder_adapter.getCount( ) )
                {
                    file_name = ( (ASfolderProvider.ASfolderInfo) folder_adapter.getItem( position ) ).name;
                    File file = new File( current_folder_path, file_name );
                    sendFile( file.getPath( ), file.getName( ) );
                    ASapplication.sendedPath.add( file.getPath( ) );
                    folder_adapter.notifyDataSetChanged( );
                }
                break;
        }
        // Always passes true for isFolder, so the flying icon on these pages is the folder icon.
        setViewAnimation( view.getId( ), imageView, position, file_name, true );
    }

    /**
     * 功能描述：设置当被点击的View显示的动画效果
     * 
     * @param checkedId View的ID
     * @param view 当前被点击对应的文件View
     * @param position 被点击View的位置
     * @param fileName 被点击View对应文件的名字
     * @param isFolder 被点击View对应的文件是否是文件夹
     */
    private void setViewAnimation( int checkedId, View view, int position, String fileName, boolean isFolder )
    {
        ASlog.i( TAG, "[setViewAnimation] position = " + position + "  fileName = " + fileName );
        // Screen position of the tapped view, taken before the flying copy is added, is the
        // animation's start point.
        int location[] = new int[2];
        view.getLocationOnScreen( location );
        ImageView imageView = new ImageView( this );
        // The copy's image follows the page: app icon on page 0, folder icon or group photo
        // thumbnail on page 1, fixed music icon on page 2, video thumbnail on page 3, and on page
        // 4 the folder icon or a default image chosen from the file extension.
        switch( current_page )
        {
            case 0 :

                imageView.setImageDrawable( ( (ASappProvider.ASappInfo) app_adapter.getItem( position ) ).icon );
                break;
            case 1 :
                if( isFolder )
                {
                    imageView.setBackgroundResource( ASresourceUtil.getDrawableId( this, "zas_icon_folder" ) );
                }
                else
                {
                    // On the picture page a non-folder item comes from the group grid adapter; a
                    // photo without a thumbnail falls back to the generic picture icon.
                    ASpicProvider.ASpicInfo picInfo = (ASpicProvider.ASpicInfo) picture_group_adapter.getItem( position );
                    if( null != picInfo.thumbnail )
                    {
                        imageView.setImageBitmap( picInfo.thumbnail );
                    }
                    else
                    {
                        imageView.setBackgroundResource( ASresourceUtil.getDrawableId( this, "zas_icon_pic" ) );
                    }
                }
                break;
            case 2 :
                imageView.setBackgroundResource( ASresourceUtil.getDrawableId( this, "zas_icon_music" ) );
                break;
            case 3 :
                imageView.setImageBitmap( video_adapter.getThumbnail( position ) );
                break;
            default :
                if( isFolder )
                {
                    imageView.setBackgroundResource( ASresourceUtil.getDrawableId( this, "zas_icon_folder" ) );
                }
                else
                {
                    setViewDefaultImage( fileName, imageView );
                }
                break;
        }
        // The copy is a square of getPixels size added to the main layout; its own screen position
        // is then read so the deltas below are relative to where it sits.
        imageView.setLayoutParams( new ViewGroup.LayoutParams( getPixels( ), getPixels( ) ) );
        share_activity_main.addView( imageView );
        int location2[] = new int[2];
        imageView.getLocationOnScreen( location2 );
        // Starts over the tapped view and ends at horizontal screen centre, 60 px from the top:
        // with the tapped view at (300, 800), the copy at (0, 100) and a 720 px wide screen, it
        // moves from (300, 700) to (360, -40).
        slideView( location[0] - location2[0], getWidthPixels( ) / 2 - location2[0], location[1] - location2[1], 60 - location2[1],
                imageView );
    }

    public void setViewDefaultImage( String fileName, ImageView imageView )
    {
        // The extension picks a file type constant, and ASbitmapFactory sets the matching default
        // image on the view.
        String strExt = ASfileType.getFileExtension( fileName );
        int iType = ASfileType.getObjectTypeFromFileExt( strExt );
        ASlog.i( TAG, "[setViewDefaultImage] file type = " + iType );
        ASbitmapFactory.setDefaultImage( imageView, iType );
    }

    /**
     * 功能描述：设置被点击对应View的移动动画
     * 
     * @param fromXDelta 移动开始时View的X轴坐标值
     * @param toXDelta 移动结束时View的X轴坐标值
     * @param fromYDelta 移动开始时View的Y轴坐标值
     * @param toYDelta 移动结束时View的Y轴坐标值
     * @param view 被点击View对应的示例
     */
    public void slideView( float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, final View view )
    {
        ASlog.i( TAG, "slideView" );
        // Overshoot makes the icon pass its target and settle back; the flight lasts one second.
        TranslateAnimation translateAnimation = new TranslateAnimation( fromXDelta, toXDelta, fromYDelta, toYDelta );
        translateAnimation.setInterpolator( new OvershootInterpolator( ) );
        translateAnimation.setFillBefore( false );
        translateAnimation.setDuration( 1000 );
        translateAnimation.setAnimationListener( new Animation.AnimationListener( )
        {
            @Override
            public void onAnimationStart( Animation animation )
            {

            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {

            }

            @Override
            public void onAnimationEnd( Animation animation )
            {
                // Clearing the animation at the end lets the now invisible view stop being drawn.
                view.clearAnimation( );
            }
        } );
        view.setAnimation( translateAnimation );
        translateAnimation.startNow( );
        // A ViewGroup still draws an invisible child while an animation is attached to it, so the
        // icon shows during the flight and disappears once onAnimationEnd clears the animation.
        view.setVisibility( View.INVISIBLE );

        // The send sound plays when the animation starts.
        ASapplication.playSendFileAudio( );
    }

    private int getPixels( )
    {
        DisplayMetrics dm = getResources( ).getDisplayMetrics( );
        int densityDpi = dm.densityDpi;
        // Integer division runs before the multiply, so the size moves in steps of 50: densityDpi
        // 240 gives 240 / 160 = 1 and 50 px, while 320 gives 2 and 100 px.
        return densityDpi / 160 * 50;
    }

    private int getWidthPixels( )
    {
        DisplayMetrics displayMetrics = new DisplayMetrics( );
        // Reads the current display width in pixels; slideView uses half of it as the target x.
        getWindowManager( ).getDefaultDisplay( ).getMetrics( displayMetrics );
        int widthPix = displayMetrics.widthPixels;
        return widthPix;
    }

    private void setTextAndBackground( int newFileNum )
    {
        // Zero or a negative count changes nothing; a positive count hides the badge if the
        // history tab is already checked, otherwise shows the count capped as 99+ with the message
        // background.
        if (newFileNum > 0) {
            if (tab_share_radio_button.isChecked()) {
                new_file_num_text_view.setVisibility(View.GONE);
                tab_share_radio_button.setBackgroundResource(ASresourceUtil.getDrawableId(this, "zas_btn_tab_right_on"));
                tab_share_radio_button.setCompoundDrawables(img_on ,null,null,null);
                tab_share_radio_button.setPadding(ASdipPxSwitch.dip2px(this, 21), 0, 0, 0);
            }else{
                new_file_num_text_view.setVisibility(View.VISIBLE);
                if (newFileNum > 99) {
                    new_file_num_text_view.setText("99+");
                }else {
                    new_file_num_text_view.setText(newFileNum + "");
                }
                tab_share_radio_button.setBackgroundResource(ASresourceUtil.getDrawableId(this, "zas_btn_tab_right_message"));
                tab_share_radio_button.setCompoundDrawables(img_on ,null,null,null);
                tab_share_radio_button.setPadding(ASdipPxSwitch.dip2px(this, 21), 0, 0, 0);
            }
        }
    }
    
    /**
     * 文件列表点击监听类
     * 
     */
    private class FileOnItemClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * Handles taps on the file list, either entering a folder or sending a file.
         */
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            ASlog.i( TAG,"FileOnItemClickListener" );
            // The tapped entry's name is resolved against current_folder_path to decide between
            // directory and file.
            String file_name = ( (ASfolderProvider.ASfolderInfo) folder_adapter.getItem( position ) ).name;
            File file = new File( current_folder_path, file_name );
            if( file.isDirectory( ) )
            {
                // Before entering the folder, the scroll row of the folder being left is saved
                // under its path so going back can restore it.
                saved_list_view_selection_map.put( current_folder_path, first_list_view_item_index );
                String folderPath = file.getPath( );
                current_folder_path = folderPath;
                folder_adapter.getFileList( folderPath );
                // The back row is hidden only at ROOT_PATH and the path label always shows the new
                // folder.
                if( folderPath.equals( ShareActivity.ROOT_PATH ) )
                {
                    folder_backward_layout.setVisibility( View.GONE );
                }
                else
                {
                    folder_backward_layout.setVisibility( View.VISIBLE );
                }
                folder_path_on_backward.setText( folderPath );
            }
            else if( !hasMember( ) )
            {
                showNoMemberTip( );
            }
            else
            {
                // The animation is set up before the send, and the list is refreshed after the
                // path is added to sendedPath.
                setViewAnimation( parent.getId( ), view, position, file_name, false );
                String filePath = file.getPath( );
                sendFile( filePath, file_name );
                ASapplication.sendedPath.add( filePath );
                folder_adapter.notifyDataSetChanged( );
            }
        }
    }

    /**
     * 文件夹后退按钮监听类
     * 
     */
    private class FolderBackwardClickListener implements View.OnClickListener
    {
        /**
         * Moves one level up from current_folder_path and reloads the listing.
         */
        @Override
        public void onClick( View v )
        {
            File file = new File( current_folder_path );
            File parentFile = file.getParentFile( );
            current_folder_path = parentFile.getPath( );
            folder_adapter.getFileList( current_folder_path );
            // At ROOT_PATH the back row is hidden and the path label is left as is; elsewhere the
            // label shows the parent path.
            if( current_folder_path.equals( ShareActivity.ROOT_PATH ) )
            {
                folder_backward_layout.setVisibility( View.GONE );
            }
            else
            {
                folder_backward_layout.setVisibility( View.VISIBLE );
                folder_path_on_backward.setText( parentFile.getPath( ) );
            }
            // Restores the row saved when the folder was entered, or 0 if none was saved; for
            // example a /mnt list scrolled to row 12 before entering /mnt/sdcard returns to row
            // 12.
            int selection_index = 0;
            if( saved_list_view_selection_map.containsKey( current_folder_path ) )
            {
                selection_index = saved_list_view_selection_map.get( current_folder_path );
            }
            file_list_view.setSelection( selection_index );
        }
    }

    /**
     * ListView或者GridView的滑动监听函数
     * 
     */
    private class ListOnScrollListener implements AbsListView.OnScrollListener
    {
        /**
         * Records the first visible row on every scroll callback; onScrollStateChanged needs
         * nothing.
         */
        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
        {
            first_list_view_item_index = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged( AbsListView view, int scrollState )
        {
        }
    }

    /**
     * 媒体文件点击监听类
     * 
     */
    private class MediaFileOnItemClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * Serves the app grid, picture grid, music list and video list; the adapter is taken from
         * the parent and cast to ASBaseAdapter, so each of those adapters is expected to extend
         * it.
         */
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            ASlog.i( TAG,"MediaFileOnItemClickListener" );
            ASBaseAdapter adapter = (ASBaseAdapter) parent.getAdapter( );
            // The member check comes before the file info is read, so with no members only the tip
            // is shown.
            if( !hasMember( ) )
            {
                showNoMemberTip( );
            }
            else
            {
                ASTSFileInfo file = adapter.getTSFileInfo( position );
                // A null file info ends the tap with no send, record or animation.
                if( file == null ) return;
                sendFile( file.getFilePath( ), file.getFilename( ) );
                ASapplication.sendedPath.add( file.getFilePath( ) );
                setViewAnimation( parent.getId( ), view, position, null, false );
                adapter.notifyDataSetChanged( );
            }
        }
    }

    /**
     * 图片组后退按钮监听类
     * 
     */
    private class PictrueBackwardClickListener implements View.OnClickListener
    {
        /**
         * Hides the group's photo grid, shows the group list again and restores its scroll row.
         */
        @Override
        public void onClick( View v )
        {
            picture_group_layout.setVisibility( View.GONE );
            picture_list_view.setVisibility( View.VISIBLE );
            int selection_index = 0;
            // The saved row is looked up by the group name shown on the back row, the same key
            // PictrueGroupClickListener stored it under; with no entry the list goes to row 0.
            String pictureGroupName = picture_group_name_on_backward.getText( ).toString( );
            if( saved_list_view_selection_map.containsKey( pictureGroupName ) )
            {
                selection_index = saved_list_view_selection_map.get( pictureGroupName );
            }
            picture_list_view.setSelection( selection_index );
        }
    }

    /**
     * 图片组点击监听类
     * 
     */
    private class PictrueGroupClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * Opens a picture group: the grid adapter is switched to the group's id, and the back row
         * shows its name and count, for example a group of 42 shows (42).
         */
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            PictureAdapter adapter = (PictureAdapter) picture_list_view.getAdapter( );
            ASpicProvider.ASpicGroupInfo pictrue_group = (ASpicProvider.ASpicGroupInfo) adapter.getItem( position );
            PictureGroupAdapter picture_adapter = (PictureGroupAdapter) picture_group_grid_view.getAdapter( );
            picture_adapter.setCurrentGroup( pictrue_group.id );
            picture_group_name_on_backward.setText( pictrue_group.name );
            picture_group_count_on_backward.setText( String.format( "  (%d)", pictrue_group.count ) );
            picture_group_layout.setVisibility( View.VISIBLE );
            picture_list_view.setVisibility( View.GONE );
            // The group list's scroll row is saved under the group name so the back button can
            // restore it.
            saved_list_view_selection_map.put( pictrue_group.name, first_list_view_item_index );
        }
    }

    private class ViewPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        /**
         * The selected tab gets the checked background and plain icon while the other four get the
         * bar background and the icon ending in 2; entering page 4 also reloads the current
         * folder.
         */
        @Override
        public void onPageSelected(int index) {
            switch (index) {
                case 0:
                    zas_share_tab_app.setBackgroundResource(zas_bg_tab_checked);
                    zas_share_tab_app.setImageDrawable(appDrawable);
                    zas_share_tab_pic.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_pic.setImageDrawable(picDrawable2);
                    zas_share_tab_music.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_music.setImageDrawable(musicDrawable2);
                    zas_share_tab_video.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_video.setImageDrawable(videoDrawable2);
                    zas_share_tab_file.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_file.setImageDrawable(fileDrawable2);
                    break;
                case 1:
                    zas_share_tab_app.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_app.setImageDrawable(appDrawable2);
                    zas_share_tab_pic.setBackgroundResource(zas_bg_tab_checked);
                    zas_share_tab_pic.setImageDrawable(picDrawable);
                    zas_share_tab_music.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_music.setImageDrawable(musicDrawable2);
                    zas_share_tab_video.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_video.setImageDrawable(videoDrawable2);
                    zas_share_tab_file.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_file.setImageDrawable(fileDrawable2);
                    break;
                case 2:
                    zas_share_tab_app.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_app.setImageDrawable(appDrawable2);
                    zas_share_tab_pic.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_pic.setImageDrawable(picDrawable2);
                    zas_share_tab_music.setBackgroundResource(zas_bg_tab_checked);
                    zas_share_tab_music.setImageDrawable(musicDrawable);
                    zas_share_tab_video.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_video.setImageDrawable(videoDrawable2);
                    zas_share_tab_file.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_file.setImageDrawable(fileDrawable2);
                    break;
                case 3:
                    zas_share_tab_app.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_app.setImageDrawable(appDrawable2);
                    zas_share_tab_pic.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_pic.setImageDrawable(picDrawable2);
                    zas_share_tab_music.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_music.setImageDrawable(musicDrawable2);
                    zas_share_tab_video.setBackgroundResource(zas_bg_tab_checked);
                    zas_share_tab_video.setImageDrawable(videoDrawable);
                    zas_share_tab_file.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_file.setImageDrawable(fileDrawable2);
                    break;
                case 4:
                    zas_share_tab_app.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_app.setImageDrawable(appDrawable2);
                    zas_share_tab_pic.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_pic.setImageDrawable(picDrawable2);
                    zas_share_tab_music.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_music.setImageDrawable(musicDrawable2);
                    zas_share_tab_video.setBackgroundResource(zas_bg_bar);
                    zas_share_tab_video.setImageDrawable(videoDrawable2);
                    zas_share_tab_file.setBackgroundResource(zas_bg_tab_checked);
                    zas_share_tab_file.setImageDrawable(fileDrawable);
                    onFileTabSelected();
                    break;
            }
            // current_page is updated after the tabs are restyled; send_folder and
            // setViewAnimation read it to know which page's adapter to use.
            current_page = index;
        }
    }
    
    /**
     * 收到新文件时更新未读数目提示
     */
    @Override
    public void onNewFile() {
        // If the history tab is checked the new file counts as read at once; otherwise newFileNum
        // grows by one and the badge is redrawn, so a 100th unread file switches the text to 99+.
        if (tab_share_radio_button.isChecked()) {
            newFileNum = 0;
            AShistoryRecordProvider.clearUnreadFileCount();
        } else {
            newFileNum++;
            setTextAndBackground(newFileNum);
        }
    }
    

    /**
     * 当前SD卡不存在的时候，提示用户
     */
    @Override
    public void onNoStorage() {
        // Shows the no-storage string as a short toast.
        ASlog.i(TAG, "onNoStorage");
        String noStorageStr = getResources().getString(ASresourceUtil.getStringId(this, "zas_no_storage"));
        NewToast.makeText(ShareActivity.this, Toast.LENGTH_SHORT, noStorageStr, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Created with the default Handler constructor while the activity is built, so it runs on the
     * thread that created the activity; it is handed to the history adapter in
     * initSendReceiveList.
     */
    public Handler newFileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEW_FILE_MSG:
                    // Scrolls to the last history row; with an empty history the count is 0 and
                    // the selection passed is -1.
                    int fileHistoryNum = mHistoryAdapter.getCount();
                    mHistoryListView.setSelection(fileHistoryNum - 1);
                    break;
            }
        }
    };

}
