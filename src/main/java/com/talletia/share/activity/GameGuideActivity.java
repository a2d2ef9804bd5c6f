/*
 * Shows a swipeable page holding a grid of multiplayer games, starts a game's activity when its
 * grid cell is tapped, and offers uninstall through a delete button that a long press reveals.
 * onCreate lays out the screen and calls init, which wires the two header controls, builds the
 * pager and grid through slideViewPager and initGameListInfo, and registers this activity for
 * network-established events. A grid position picks the activity to start, and the same position
 * plus 200 is the code that deleteClickListener maps to a package to uninstall. When a network is
 * established the activity opens GameActivity and finishes, and onDestroy unregisters the same
 * handler.
 */
package com.talletia.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talletia.share.adapter.GameAdapter;
import com.talletia.share.adapter.SharePagerAdapter;
import com.talletia.share.game.GameListInfo;
import com.talletia.share.game.GameMenu;
import com.talletia.share.game.doudizhu.LandlordPlugInActivity;
import com.talletia.share.game.game2048publish.Game2048PublishActivity;
import com.talletia.share.game.hotpotatoes.HotPotatoesActivity;
import com.talletia.share.game.netblackwhite.NetBlackWhiteActivity;
import com.talletia.share.handler.ASnetworkEstablishedHandler;
import com.talletia.share.handler.ASnetworkEstablishedObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class GameGuideActivity extends BaseActivity implements
		ASnetworkEstablishedObserver {
	private static final String TAG = "GameGuideActivity";
	private Context mContext;

	private RelativeLayout zas_game_guide_top_connect;
	private CheckBox zas_game_guide_open_invite;
	private LinearLayout zas_game_guide_connect_tip;

	/**
	 * Found inside the inflated pager page rather than the activity layout, so it stays null until
	 * slideViewPager runs.
	 */
	private GridView zas_game_content_viewpager_multi_player_gridview;

	// 滑动效果
	private ViewPager zas_game_select_viewPager;
	private SharePagerAdapter mGameGuidePagerAdapter;
	/**
	 * Holds the pager's single page; index 0 is the page containing the game grid.
	 */
	private List<View> pagerlists = new ArrayList<View>();

	private GameAdapter multiPlayerGameAdapter;

	private GameListInfo mGameListInfo;
	/**
	 * Indexed by grid position in both item listeners, so its order must match the items the
	 * adapter shows.
	 */
	private List<GameMenu> mutliPlayerGameMenus = new ArrayList<GameMenu>();

	/**
	 * Set once the connection tip has been shown for a game tap, so the tip is shown again when
	 * page 0 is selected.
	 */
	private boolean isVisible = false;

	@Override
	public void initClass() {

		setClass(GameGuideActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_game_guide_activity"));
		mContext = this;

		ImageView zas_home_wave = (ImageView) findViewById(ASresourceUtil
				.getId(this, "zas_home_wave"));
		// The cast assumes the wave view's drawable is an animation list; start() sets it running.
		AnimationDrawable ad = (AnimationDrawable) zas_home_wave.getDrawable();
		ad.start();

		init();
		setIndicatorColor(0xFF72BB44);
	}

	@Override
	protected void onDestroy() {

		// Releases the handler registered in init so the service agent stops calling back into a
		// destroyed activity.
		ASapplication.getASserviceAgent().unRegisterNetworkEstablishedHandler(
				network_handler);
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// Re-reads the multiplayer menu list from the stored GameListInfo and asks the adapter to
		// redraw its cells.
		if(mGameListInfo!=null){
			mutliPlayerGameMenus = mGameListInfo.getMutliPlayerGameMenus();
			multiPlayerGameAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	/**
	 * Created and registered in init and unregistered in onDestroy; it delivers
	 * onNetworkEstablished and onNetworkQuit to this activity.
	 */
	private ASnetworkEstablishedHandler network_handler;

	private void init() {

		zas_game_guide_top_connect = (RelativeLayout) findViewById(ASresourceUtil
				.getId(this, "zas_game_guide_top_connect"));
		zas_game_guide_open_invite = (CheckBox) findViewById(ASresourceUtil
				.getId(this, "zas_game_guide_open_invite"));
		// The tip must be looked up before slideViewPager runs, because that method hides it.
		zas_game_guide_connect_tip = (LinearLayout) findViewById(ASresourceUtil
				.getId(this, "zas_game_guide_connect_tip"));

		GameGuideOnClickListener myOnClickListener = new GameGuideOnClickListener(
				this);
		zas_game_guide_top_connect.setOnClickListener(myOnClickListener);
		zas_game_guide_open_invite.setOnClickListener(myOnClickListener);

		/** 样式效果 **/
		slideViewPager();

		/** 网络事件 **/

		network_handler = new ASnetworkEstablishedHandler(this);
		// Registering last means network callbacks arrive only after the grid and pager are built.
		ASapplication.getASserviceAgent().registerNetworkEstablishedHandler(
				network_handler);

	}

	/**
	 * Needs the grid view that slideViewPager found; builds the menu list and its adapter, then
	 * binds both to the grid.
	 */
	private void initGameListInfo() {

		mGameListInfo = new GameListInfo(this);
		mutliPlayerGameMenus = mGameListInfo.getMutliPlayerGameMenus();
		multiPlayerGameAdapter = new GameAdapter(this,
				mutliPlayerGameMenus);
		
		setAdapter(SHARE_GAME_KIND_2);

	}

	private void startPlugInActivity(int position) {
		Intent it = new Intent(this, LandlordPlugInActivity.class);
		// Each game activity receives the tapped grid position under the "which" extra.
		it.putExtra("which", position);
		startActivity(it);
	}

	private void startHotPotatoesActivity(int position) {
		Intent it = new Intent(GameGuideActivity.this,
				HotPotatoesActivity.class);
		it.putExtra("which", position);
		startActivity(it);
	}

	private void start2048Activity(int position) {

		Intent it = new Intent(GameGuideActivity.this,
				Game2048PublishActivity.class);
		it.putExtra("which", position);
		startActivity(it);
	}

	private void startNetBlackWhiteActivity(int position) {

		Intent it = new Intent(this, NetBlackWhiteActivity.class);
		it.putExtra("which", position);
		startActivity(it);

	}

	/**
	 * Reveals the delete button inside the long-pressed grid cell; which is the code handed to
	 * deleteClickListener, e.g. 203 for position 3.
	 */
	private void showDeleteView(View view, int which) {

		ImageButton deleteImageButton = (ImageButton) view
				.findViewById(ASresourceUtil.getId(this, "zas_item_game_delete"));
		deleteImageButton.setVisibility(View.VISIBLE);

		deleteImageButton.setOnClickListener(new deleteClickListener(which));
	}

	private static final int SHARE_GAME_KIND_2 = 2;

	/**
	 * The type argument is not read: the method binds the multiplayer adapter and installs both
	 * item listeners, and it runs again each time page 0 is selected.
	 */
	private void setAdapter(int type) {

		zas_game_content_viewpager_multi_player_gridview
				.setAdapter(multiPlayerGameAdapter);

		zas_game_content_viewpager_multi_player_gridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// A menu whose install flag is 1 shows the connection tip instead of
						// launching; any other menu launches by position, e.g. position 4 starts
						// the 2048 activity, while positions 0 and 1 start nothing here.
						if (mutliPlayerGameMenus.get(position)
								.getInstall() == 1) {
							zas_game_guide_connect_tip
									.setVisibility(View.VISIBLE);
							isVisible = true;
						} else{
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
							default:break;
							}
						}
					}

				});

		zas_game_content_viewpager_multi_player_gridview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						int which = position;

						// the first two games cannot be uninstalled
						switch (which) {
						case 0:
							break;
						case 1:
							break;

						default:
							// Only menus with install flag 1 get a delete button; returning true
							// consumes the long press so no item click follows, while false lets
							// normal click handling run.
							if (mutliPlayerGameMenus.get(position)
									.getInstall() == 1) {
								// Adding 200 turns the position into the code deleteClickListener
								// expects, e.g. position 5 becomes 205.
								showDeleteView(view, which + 200);
								return true;
							}
							break;
						}
						return false;
					}
				});

	}

	/** 关联滑动效果 **/
	private void slideViewPager() {

		pagerlists.add(getLayoutInflater().inflate(
				ASresourceUtil.getLayoutId(this,
						"zas_game_content_viewpager"), null));

		// The grid lives in the page inflated just above, so it must be looked up from that view
		// before initGameListInfo binds its adapter.
		zas_game_content_viewpager_multi_player_gridview =  (GridView) pagerlists
				.get(0).findViewById(ASresourceUtil.getId(this,
						"zas_game_content_viewpager_gridview"));

		// isVisible is still false on first creation, so the tip starts hidden.
		if(!isVisible)
			zas_game_guide_connect_tip.setVisibility(View.GONE);
		initGameListInfo();

		mGameGuidePagerAdapter = new SharePagerAdapter(pagerlists);
		zas_game_select_viewPager = (ViewPager) findViewById(ASresourceUtil
				.getId(this, "zas_game_select_viewPager"));
		zas_game_select_viewPager.setAdapter(mGameGuidePagerAdapter);

		zas_game_select_viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int position) {

					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {

						// Selecting page 0 shows the tip again if it was shown before and rebinds
						// the grid.
						switch (position) {
						case 0:
							if (isVisible)
								zas_game_guide_connect_tip
										.setVisibility(View.VISIBLE);

							setAdapter(SHARE_GAME_KIND_2);
							break;
						default:
							break;
						}
					}
				});

	}

	/**
	 * Compares the clicked view's id with ids resolved by name at click time: the top connect area
	 * opens group selection, and the invite checkbox opens the invite screen with an animation.
	 */
	private class GameGuideOnClickListener implements View.OnClickListener {
		private Activity activity = null;

		public GameGuideOnClickListener(Activity act) {
			activity = act;
		}

		@Override
		public void onClick(View view) {
			ASlog.i(TAG, "*** GameGuideOnClickListener --> onClick ***");

			int id = view.getId();

			if (ASresourceUtil.getId(activity, "zas_game_guide_top_connect") == id) {
				// 查找连接
				Intent intent = new Intent(activity, ChooseGroupActivity.class);
				activity.startActivity(intent);

			} else if (ASresourceUtil.getId(activity, "zas_game_guide_open_invite") == id) {

				// 打开求组对战
				ASapplication.startActivityWithAnim(activity,
						InviteActivity.class);

			}

		}
	}

	@Override
	public void onNetworkEstablished() {

		// 网络已连接
		Intent it = new Intent(this, GameActivity.class);
		startActivity(it);
		// Finishing removes this screen from the back stack, so Back from the game screen does not
		// return here.
		this.finish();
	}

	@Override
	public void onNetworkQuit() {

	}

	/**
	 * Maps a code from showDeleteView to a package URI and asks the system to uninstall that
	 * package through ACTION_DELETE.
	 */
	class deleteClickListener implements View.OnClickListener {

		int which;

		public deleteClickListener(int w) {
			which = w;
		}

		@Override
		public void onClick(View v) {

			Uri packageURI = null;

			switch (which) {

			case 100:
				packageURI = Uri.parse("package:com.sxiaoao.game.ddz2");
				break;
			case 101:
				packageURI = Uri.parse("package:com.game.wifi2048");
				break;
			case 102:
				packageURI = Uri.parse("package:com.netblackwhite");
				break;
			case 202:
				packageURI = Uri.parse("package:com.sxiaoao.game.ddz2");
				break;
			case 203:
				packageURI = Uri.parse("package:com.littlebuddy.hotpotatoes");
				break;
			case 204:
				packageURI = Uri.parse("package:com.game.wifi2048");
				break;
			case 205:
				packageURI = Uri.parse("package:com.netblackwhite");
				break;
			default:
				break;
			}

			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			startActivity(uninstallIntent);

			// Hides the delete button once the uninstall request is sent, whatever its outcome.
			v.setVisibility(View.GONE);
		}

	}

}
