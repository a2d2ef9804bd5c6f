/*
 * Shows a grid of multiplayer games on a single ViewPager page, built from GameListInfo, with
 * GroupFriendsLayout alongside. Tapping an entry whose menu reports getInstall()==1 launches the
 * game. Positions 0 and 1 start in-app activities and pass memberMode. Positions 2–5 start
 * activities in other packages through explicit components. Tapping a not-installed entry at 2–5
 * opens an in-app activity chosen by position. A long press on an installed entry at 2 or above
 * shows a delete button that opens the system uninstall screen. A result of 100 for
 * QUIT_GROUP_REQUEST_CODE tells the friends layout the group was quit and closes the screen.
 */
package com.talletia.share.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.talletia.share.adapter.GameAdapter;
import com.talletia.share.adapter.SharePagerAdapter;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.game.GameListInfo;
import com.talletia.share.game.GameMenu;
import com.talletia.share.log.ASlog;
import com.talletia.share.ui.GroupFriendsLayout;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends BaseActivity{
	
	private final static String TAG = "GameActivity";
	/**
	 * Pages for the ViewPager. slideViewPager adds exactly one, so index 0 is the game grid.
	 */
	private List<View> pagerlists = new ArrayList<View>();
	private ViewPager zas_game_select_viewPager;
	private GridView zas_game_content_viewpager_multi_player_gridview;
	private GroupFriendsLayout group_friends_layout;
	/**
	 * Read from the service agent in init and again on every onResume. It is passed as
	 * "GameMembership" to the two in-app games.
	 */
	private int memberMode;
	private GameListInfo mGameListInfo;
	private SharePagerAdapter mGamePagerAdapter;
	private GameAdapter multiPlayerGameAdapter;
	/**
	 * Grid positions index this list. The click and long-click listeners read getInstall() from it
	 * to choose their branch.
	 */
	private List<GameMenu> mutliPlayerGameMenus = new ArrayList<GameMenu>();
	private Context mContext;

	@Override
	public void initClass() {
		setClass(GameActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(
				ASresourceUtil.getLayoutId(this, "zas_game_activity"));
		mContext = this;
		init();
		setIndicatorColor(-9258172);
	}
	
   @Override
    protected void onResume() {
        super.onResume();
        // Shows the friends layout each time the screen returns to the foreground. It is torn down
        // with unInit in onDestroy.
        group_friends_layout.show();
        memberMode = ASapplication.getASserviceAgent().getMemberMode();
        // mGameListInfo is set during init, so after creation this re-reads the menus and tells
        // the adapter to redraw. Install state can then change after returning from an install or
        // uninstall screen.
        if(mGameListInfo!=null){
        	mutliPlayerGameMenus = mGameListInfo.getMutliPlayerGameMenus();
        	multiPlayerGameAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        group_friends_layout.unInit();
    	super.onDestroy();
    }
    
    private void init(){
	    group_friends_layout = new GroupFriendsLayout(this);
	    group_friends_layout.init();
        // slideViewPager looks up the grid before initGameListInfo binds an adapter to it, so that
        // order inside it must hold.
        slideViewPager();
        memberMode = ASapplication.getASserviceAgent().getMemberMode();
    }
	
	private void initGameListInfo(){
		mGameListInfo = new GameListInfo(this);
        mutliPlayerGameMenus = mGameListInfo.getMutliPlayerGameMenus();
        multiPlayerGameAdapter = new GameAdapter(this, mutliPlayerGameMenus);
        // Binds the adapter and both item listeners to the grid. That grid must already be found
        // in slideViewPager.
        setAdapter(2);
	}
    private void startGobang(){
    	Intent intent = new Intent(this,com.talletia.share.game.gobang.Graphic2DActivity.class);
    	intent.putExtra("GameMembership", memberMode);
    	ASlog.i(TAG,"memberMode-->"+memberMode);
		// Both in-app games are started for a result with request code 4.
		startActivityForResult(intent, 4);
    }
    private void startEatFruit(){
		Intent intent = new Intent(this,com.talletia.share.game.eatFruit.EatFruitActivity.class);
		intent.putExtra("GameMembership", memberMode);
		ASlog.i(TAG,"memberMode-->"+memberMode);
		startActivityForResult(intent, 4);
    }
    
    private void startPlugInActivity(int position){
    	Intent intent = new Intent(this,com.talletia.share.game.doudizhu.LandlordPlugInActivity.class);
    	// The tapped grid position travels as the "which" extra. The same pattern is used in the
    	// three launchers below.
    	intent.putExtra("which", position);
		startActivity(intent);
    }
    
    private void startHotPotatoesActivity(int position){
    	Intent intent = new Intent(this,com.talletia.share.game.hotpotatoes.HotPotatoesActivity.class);
    	intent.putExtra("which", position);
		startActivity(intent);
    }
    
    private void start2048Activity(int position){
    	Intent intent = new Intent(this,com.talletia.share.game.game2048publish.Game2048PublishActivity.class);
    	intent.putExtra("which", position);
		startActivity(intent);
    }
    
    private void startNetBlackWhiteActivity(int position){
    	Intent intent = new Intent(this,com.talletia.share.game.netblackwhite.NetBlackWhiteActivity.class);
    	intent.putExtra("which", position);
		startActivity(intent);
    }


    /**
     * Maps a code to the package to uninstall. Long press passes position+200, so only the 202–205
     * cases are reached from this class. For example, a long press on position 3 gives 203.
     */
    class deleteClickListener implements View.OnClickListener{
    	int which;
    	public deleteClickListener(int which){
    		this.which = which;
    	}
		@Override
		public void onClick(View v) {
	    	Uri packageURI = null;
	    	switch(which)
	    	{
	    	case 100:
		    	packageURI = Uri.parse("package:"+"com.sxiaoao.game.ddz2");
			    break;
	    	case 101:
		    	packageURI = Uri.parse("package:"+"com.game.wifi2048");
			    break;
	    	case 102:
		    	packageURI = Uri.parse("package:"+"com.netblackwhite");
			    break;
	    	
	    	case 202: 
    	    	packageURI = Uri.parse("package:"+"com.sxiaoao.game.ddz2");
    	    	break;
    	    	
	    	case 203:
	    		packageURI = Uri.parse("package:"+"com.littlebuddy.hotpotatoes");
	    		break;
	    		
	    	case 204:
	    		packageURI = Uri.parse("package:"+"com.game.wifi2048");
	    		break;
	    	case 205:
	    		packageURI = Uri.parse("package:"+"com.netblackwhite");
		    	
		    default:
		    	break;
	    	}
	    	// Opens the system uninstall screen for that package, then hides the delete button
	    	// that was tapped.
	    	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
	    	startActivity(uninstallIntent);
	    	v.setVisibility(View.GONE);
		}
    	
    }
    
    private void showDeleteView(View view,int which){
    	// The delete button is looked up inside the long-pressed cell, so only that cell's button
    	// is shown and wired.
    	ImageButton deleteImageButton = (ImageButton) view.findViewById(ASresourceUtil.getId(this, "zas_item_game_delete"));
    	deleteImageButton.setVisibility(View.VISIBLE);
		deleteImageButton.setOnClickListener(new deleteClickListener(which));
    }
    
	private void setAdapter(int type){
			zas_game_content_viewpager_multi_player_gridview.setAdapter(multiPlayerGameAdapter);
			zas_game_content_viewpager_multi_player_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A value of 1 means the game counts as installed. Any other value takes the
					// else branch.
					if(mutliPlayerGameMenus.get(position).getInstall()==1)//if install the game
				    {
						Intent intent = new Intent();
						// Positions 0 and 1 are in-app activities. Positions 2–5 name an exact
						// package and activity class through ComponentName.
						switch(position){
						case 0:
							startGobang();
							break;
						case 1:
							startEatFruit();
							break;
						case 2://doudizhu
							ComponentName componentName = new ComponentName("com.sxiaoao.game.ddz2","com.sxiaoao.game.ddz2.SMainActivity");
							intent.setComponent(componentName);
							startActivityForResult(intent, 4);
							break;
						case 3://hotpotatoes  团团转
							componentName = new ComponentName("com.littlebuddy.hotpotatoes","com.littlebuddy.hotpotatoes.ui.MainActivity");
							intent.setComponent(componentName);
							startActivity(intent);
							break;
						case 4://2048
							componentName = new ComponentName("com.game.wifi2048","com.talletia.game2048publish.MainActivity");
							intent.setComponent(componentName);
							Bundle bundle = new Bundle();
							// Shifts the stored zero-based avatar index up by one. For example,
							// stored 0 is sent as 1, and 7 is sent as 8.
							bundle.putInt("userIconIndex", ASsharedPre.getImageID()+1);//2048的头像id1-8
							bundle.putString("userName", ASsharedPre.getNickname());
							bundle.putBoolean("isSingleMode", false);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 5://黑白棋
							componentName = new ComponentName("com.netblackwhite","com.netblackwhite.MainActivity");
							intent.setComponent(componentName); 
							intent.putExtra("PlayMode", "LocalNetwork");
							// NO_HISTORY keeps the launched activity off the back stack once the
							// user leaves it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);
							break;
						
						
						}
				    }else{
				    	// Positions 0 and 1 have no case here, so tapping them does nothing when
				    	// they are not marked installed.
				    	switch(position){
				    	case 2:
				    		startPlugInActivity(position);
				    		break;
				    	case 3:
				    		startHotPotatoesActivity(position);
				    		break;
				    	case 4:
				    		start2048Activity(position);
				    		break;
				    	case 5:
				    		startNetBlackWhiteActivity(position);
				    		break;
				    	
				    	}
				    	
				    }

				}
				
			});
			zas_game_content_viewpager_multi_player_gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					int which = position;
					// The first two games cannot be deleted. For them, and for entries that are
					// not installed, the method returns false, so the long press is not consumed.
					if(which == 0||which == 1)
					{}
					else{
						if(mutliPlayerGameMenus.get(position).getInstall()==1){
    	    			   // The offset of 200 lands in deleteClickListener's 2xx cases. For
    	    			   // example, position 4 becomes 204.
    	    			   showDeleteView(view, which+200);
    	    			   return true;
    	    			}
						
					}
					return false;
				}
			});
	}
	
    private void slideViewPager(){
    	// Inflates the only page. The grid is then taken from pagerlists index 0.
    	pagerlists.add(getLayoutInflater().inflate(ASresourceUtil.getLayoutId(this,"zas_game_content_viewpager"), null));      //获取xml文件
    	zas_game_content_viewpager_multi_player_gridview = (GridView) pagerlists.get(0).findViewById(ASresourceUtil.getId(this, "zas_game_content_viewpager_gridview"));
    	initGameListInfo();
        mGamePagerAdapter = new SharePagerAdapter(pagerlists);  
        
        zas_game_select_viewPager = (ViewPager)findViewById(ASresourceUtil.getId(this, "zas_game_select_viewPager"));
        zas_game_select_viewPager.setAdapter(mGamePagerAdapter);
        zas_game_select_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only page 0 exists, and selecting it rebinds the grid's adapter and listeners.
				switch(position){
				case 0:
					setAdapter(2);
					break;
				}
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
        	
        });
    	
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ASlog.i(TAG,"[onActivityResult] enter");
		switch(requestCode){
		// Only this request code is handled here. Result 100 means the group was quit: the friends
		// layout is told, then this screen finishes.
		case ASconstant.QUIT_GROUP_REQUEST_CODE:
			switch(resultCode){
			case 100:
				// Guards against the callback arriving before init has created the layout.
				if(group_friends_layout != null){
					group_friends_layout.onQuitGroup();
				}
				finish();
				break;
			default:
				break;
			}
			break;
			default:
				ASlog.e(TAG,"[onActivityResult] : it is not come from ShareExitActivity!");
		}
	}
	

}
