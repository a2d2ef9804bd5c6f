/*
 * Serves as the entry screen: it first captures content shared into the app, then either forwards
 * to another screen or shows a four-page swipe guide. onCreate queues any shared files and text
 * through getIntentAction, then reads two stored flags: a returning user who has finished setup
 * goes to HomeActivity, one who has not goes to SettingUserInfoActivity, and a first-time user
 * sees the guide. init sets the layout, paints the dot indicators and builds the pages in
 * slideViewPager; the button on the last page clears the first-guide flag and moves on to user
 * setup. The pager listener keeps exactly one of the four dots lit for the selected page.
 */
package com.talletia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.talletia.share.adapter.SharePagerAdapter;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

	private static final String TAG = "GuideActivity";
	
	private ViewPager zas_guide_viewpager;
	private SharePagerAdapter mGuidePagerAdapter;
	/**
	 * Four guide pages in display order; index 3 holds the start button.
	 */
	private List<View> pagerlists = new ArrayList<View>();

	/**
	 * One indicator dot per page, from dot1 for page 0 through dot4 for page 3.
	 */
	private ImageView zas_guide_dot1;
	private ImageView zas_guide_dot2;
	private ImageView zas_guide_dot3;
	private ImageView zas_guide_dot4;
	
	private Drawable zas_dot_on;
	private Drawable zas_dot_normal;
	
	private Button zas_guide4_begin_to_use;
	private Context mContext;
	
	/**
	 * Read from shared preferences in onCreate; together these two flags choose which screen to
	 * show.
	 */
	private boolean isFirstStartToUse;
	private boolean isAlreadySetting;
		
	public void initClass() {
		
		setClass(GuideActivity.class);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		
		super.onCreate(savedInstanceState);
		
		// Runs before the routing below, so shared content is queued whichever screen ends up
		// being shown.
		getIntentAction();
		
		mContext = this;
		
		isFirstStartToUse = ASsharedPre.getFirstGuide();
		isAlreadySetting = ASsharedPre.getAlreadySetted();
		
		ASlog.i(TAG, "preferences isFirstStartToUse== "+ isFirstStartToUse);
		ASlog.i(TAG, "preferences isAlreadySetting== "+ isAlreadySetting);
		
		
		
		// Worked cases: first-guide false with setup true goes home; both false goes to user
		// setup; first-guide true shows the guide whatever the setup flag is.
		if(!isFirstStartToUse && isAlreadySetting){
			Intent intent = new Intent(this,HomeActivity.class);
			// REORDER_TO_FRONT brings an existing HomeActivity instance forward instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}else if(!isFirstStartToUse && !isAlreadySetting){
			Intent intent = new Intent(this,SettingUserInfoActivity.class);
			startActivity(intent);
			finish();
		}
		init();
        setIndicatorColor(0xFFF2F2F2);
        
	}
	
	/**
	 * A launch with no action skips everything; only ACTION_SEND and ACTION_SEND_MULTIPLE are
	 * handled, and any other action is only logged.
	 */
	private void getIntentAction(){
		
		Intent it = getIntent();
		String action = it.getAction();
		
		
		if(action!=null){
			
			ASlog.i(TAG, "getIntent getAction== "+action);
			ASlog.i(TAG, "getIntent getType == "+it.getType());
			
			// An empty bundle stands in for missing extras, so the lookups below return null
			// instead of failing.
			Bundle bd = it.getExtras() != null ? it.getExtras() : new Bundle();
			
			if(action.equals(Intent.ACTION_SEND)){
				
				Object object = bd.get(Intent.EXTRA_STREAM);
				// A single share carries one URI in EXTRA_STREAM, and the cast fails if another
				// type was put there.
				Uri uri = (Uri) object;
				if(uri != null){
					
					ASapplication.addFileListToSend(uri);
					
					ASlog.i(TAG, "getIntent s EXTRA_STREAM uri to string== "+uri.toString());
					ASlog.i(TAG, "getIntent s EXTRA_STREAM uri getpath== "+uri.getPath());
				}
				
				object = bd.get(Intent.EXTRA_TEXT);
				// Any non-null text extra is turned into a string, so text stored as a
				// CharSequence is kept too.
				String text = object != null ? object.toString() : null;
				
				if(text!=null){
					
					ASapplication.addTextToSend(text);
					
					ASlog.i(TAG, "getIntent s EXTRA_TEXT text string== "+text);
				}else{
					ASlog.i(TAG, "getIntent s EXTRA_TEXT text string==null ");
				}
				
			}else if(action.equals(Intent.ACTION_SEND_MULTIPLE)){
				
				Object object = bd.get(Intent.EXTRA_STREAM);
				// A multiple share carries a list of URIs; with no stream extra the loop runs zero
				// times.
				ArrayList<Uri> us = object != null ? (ArrayList<Uri>) object : new ArrayList<Uri>();
				
				for(Uri u : us){
					
					ASapplication.addFileListToSend(u);
					
					ASlog.i(TAG, "getIntent m EXTRA_STREAM uri to string== "+u.toString());
					ASlog.i(TAG, "getIntent m EXTRA_STREAM uri getpath== "+u.getPath());
					
				}
				
				object = bd.get(Intent.EXTRA_TEXT);
				String text = object != null ? object.toString() : null;
				
				if(text!=null){
					
					ASapplication.addTextToSend(text);
					ASlog.i(TAG, "getIntent m EXTRA_TEXT text string== "+text);
				}else{
					ASlog.i(TAG, "getIntent m EXTRA_TEXT text string==null ");
				}
			}
		}
		
	}
	
	private void init() {
		
		// Android requires window features to be requested before content is set, so this call
		// must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this, "zas_guide_activity"));
		/** 滑动效果 **/
		zas_guide_viewpager = (ViewPager) findViewById(ASresourceUtil
				.getId(this, "zas_guide_viewpager"));

		zas_guide_dot1 = (ImageView) findViewById(ASresourceUtil.getId(this,
				"zas_guide_dot1"));
		zas_guide_dot2 = (ImageView) findViewById(ASresourceUtil.getId(this,
				"zas_guide_dot2"));
		zas_guide_dot3 = (ImageView) findViewById(ASresourceUtil.getId(this,
				"zas_guide_dot3"));
		zas_guide_dot4 = (ImageView) findViewById(ASresourceUtil.getId(this,
				"zas_guide_dot4"));
		
		Resources resources = getResources();
		zas_dot_on = resources.getDrawable(ASresourceUtil.getDrawableId(this, "zas_dot_on"));
		zas_dot_normal = resources.getDrawable(ASresourceUtil.getDrawableId(this, "zas_dot_normal"));
		

		// Page 0 is shown first, so its dot starts lit.
		zas_guide_dot1.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_on"));
		zas_guide_dot2.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
		zas_guide_dot3.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
		zas_guide_dot4.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));

		
		slideViewPager();

		// The button is found in slideViewPager, so the listener can be attached only after that
		// call.
		zas_guide4_begin_to_use.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuideActivity.this, SettingUserInfoActivity.class);
				startActivity(intent);
				// Clearing the flag means the next launch skips the guide and is routed by the
				// setup flag instead.
				ASsharedPre.setFirsGuide(false);
				GuideActivity.this.finish();

			}
		});
	}
	
	
	/** 关联滑动效果 **/
	private void slideViewPager() {

		pagerlists.add(getLayoutInflater().inflate(
				ASresourceUtil.getLayoutId(this, "zas_guide1"), null));
		pagerlists.add(getLayoutInflater().inflate(
				ASresourceUtil.getLayoutId(this, "zas_guide2"), null));
		pagerlists.add(getLayoutInflater().inflate(
				ASresourceUtil.getLayoutId(this, "zas_guide3"), null));
		pagerlists.add(getLayoutInflater().inflate(
				ASresourceUtil.getLayoutId(this, "zas_guide4"), null));
		
		
		// The start button lives in the fourth inflated page, not in the activity layout, so it is
		// looked up from that view.
		zas_guide4_begin_to_use = (Button)pagerlists.get(3).findViewById(
				ASresourceUtil.getId(this, "zas_guide4_begin_to_use"));
		
		mGuidePagerAdapter = new SharePagerAdapter(pagerlists);

		zas_guide_viewpager.setAdapter(mGuidePagerAdapter);

		zas_guide_viewpager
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

						// Each case lights the dot for the selected page and resets the other
						// three, e.g. selecting page 2 lights dot3.
						switch (position) {
						case 0:
							zas_guide_dot1.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_on"));
							zas_guide_dot2.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot3.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot4.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							break;
						case 1:
							zas_guide_dot1.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot2.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_on"));
							zas_guide_dot3.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot4.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							break;
						case 2:
							zas_guide_dot1.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot2.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot3.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_on"));
							zas_guide_dot4.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							break;
						case 3:
							zas_guide_dot1.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot2.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot3.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_normal"));
							zas_guide_dot4.setBackgroundResource(ASresourceUtil.getDrawableId(mContext, "zas_dot_on"));
							break;
						default:
							break;
						}
					}
				});

	}
	


}
