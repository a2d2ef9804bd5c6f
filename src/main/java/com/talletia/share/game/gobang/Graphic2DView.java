/*
 * Renders and runs a two-player five-in-a-row game on a 10 by 10 grid of line intersections,
 * either on one device or against a linked remote device through Graphic2DActivity. The move
 * history lives in mPointers, which onDraw replays each frame with the newest stone highlighted,
 * and which drawing, placement, undo and restart all synchronize on. A move from a touch or from
 * RemotePutChess is appended, checked by isWinChess, reported to the activity through startResult
 * on a win or a full board, and then the turn flag WhiteChess flips. A move is accepted only after
 * Start or the offline restart has set isStart and the turn and colour flags that onTouchEvent
 * checks. Short effects come from a SoundPool, and looping background music comes from a
 * MediaPlayer whose playback onDraw keeps in step with the sound toggle.
 */
package com.talletia.share.game.gobang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talletia.share.util.ASdipPxSwitch;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;

public class Graphic2DView extends View {

	/**
	 * Draws the grid lines as 2-pixel strokes; onDraw sets a brown colour before each grid pass,
	 * overriding the white set in the constructor.
	 */
	private final Paint mPaint;
	private final Paint mChessPaint;
	/**
	 * White, 13dp, anti-aliased text used for the undo and restart button labels.
	 */
	private final Paint mTextPaint;

	/**
	 * Move history in play order, where the last entry is the newest move; both placement paths
	 * skip occupied points, so each intersection holds at most one stone.
	 */
	private ArrayList<ChessItem> mPointers;

	/**
	 * Pixel position of the top-left intersection (grid point 0,0); onSizeChanged recomputes both
	 * values so the board is centred.
	 */
	int startX = 20;
	int startY = 20;
	int width = 50;// 棋盘格子宽度（像素），棋盘为10*10条线
	/**
	 * View height in pixels; onTouchEvent uses it to reject lifts at or below the view's bottom
	 * edge.
	 */
	int allheight = 0;
	
	/**
	 * True only while a game is running. Start and the offline restart set it, and isWinChess
	 * clears it on a win; moves are refused while it is false.
	 */
	boolean isStart = false;
	boolean WhiteChess = false;// 当前轮到白棋
	boolean meFirst = false;// 本方所持棋色（与WhiteChess相等时轮到本方）
	boolean isOnline = true;// 是否联网
	
	/**
	 * Hit areas for the restart, undo and sound buttons along the bottom edge, built in
	 * onSizeChanged.
	 */
	Rect rtBtnStart;
	Rect rtBtnBack;
	Rect rtBtnSound;

	/**
	 * Button held down, used to pick the pressed bitmap: 0 none, 1 undo, 2 restart. ACTION_DOWN
	 * sets it and ACTION_UP resets it to 0.
	 */
	int btnPushdown = 0;
	/**
	 * Static flag read on touch: in online mode the restart and undo buttons forward to the
	 * activity only while it is true.
	 */
	public static boolean btnVisable = false;
	/**
	 * Sound toggle, flipped when a finger goes down on the sound button; onDraw pauses or resumes
	 * the music from it.
	 */
	boolean btnSound = true;
	private Context mcontext;
	
	/**
	 * Holds the three short effects; onDetachedFromWindow releases it.
	 */
	private SoundPool sp;
	public MediaPlayer mediaPlayer;
	private int soundId_start;
	private int soundId_chess;
	private int soundId_win;

	/**
	 * Used by onKeyDown to step the music volume from its current level.
	 */
	private AudioManager am;
	private int currentVol;

	/**
	 * Sets up the paints and loads the music and effects by resource name through ASresourceUtil.
	 * The context is cast to Activity so the volume keys control music volume, so it must be an
	 * Activity or the cast throws.
	 */
	public Graphic2DView(Context context) {
		super(context);
		mcontext = context;
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(ASdipPxSwitch.dip2px(mcontext, 13));
		mTextPaint.setARGB(255, 255, 255, 255);

		mChessPaint = new Paint();
		mChessPaint.setAntiAlias(false);
		mChessPaint.setARGB(255, 255, 255, 255);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		mPaint.setARGB(255, 255, 255, 255);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);

		mPointers = new ArrayList<ChessItem>();
		
		// Background music, looped, created from a raw resource looked up by name.
		mediaPlayer = MediaPlayer.create(context, ASresourceUtil.getRawId(mcontext,"zas_gobang_music"));
		mediaPlayer.setLooping(true);
		Log.d("myDebug", "文件时长:"+mediaPlayer.getDuration());
		
		sp = new SoundPool(4,  AudioManager.STREAM_MUSIC, 100);// 最多同时播放4个音效
		// SoundPool loads asynchronously; play later takes the ids returned here.
		soundId_start = sp.load(context, ASresourceUtil.getRawId(mcontext,"zas_ding"), 1);// 加载音频文件
		soundId_chess = sp.load(context, ASresourceUtil.getRawId(mcontext,"zas_put_chess"), 1);
		soundId_win = sp.load(context, ASresourceUtil.getRawId(mcontext,"zas_win_chess"), 1);
		
		am = (AudioManager) mcontext.getSystemService(Context.AUDIO_SERVICE);
		((Activity) mcontext).setVolumeControlStream(AudioManager.STREAM_MUSIC);// 音量键控制媒体音量
		currentVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Picks the intersection spacing from the view width and centres the board. For w = 1080,
	 * width = 112, the nine gaps span 1008 pixels, and startX = (1080 - 1008) / 2 = 36. A width
	 * outside the three ranges keeps the previous spacing, which is 50 at first.
	 */
	protected void onSizeChanged(int w, int h, int oW, int oH) {
		allheight = h;
		// 按屏幕宽度选择格子大小
		if(900<w && w<1200){
			width = 112;
		}else if (600<w && w<800) {
			width = 75;
		}else if (350<w && w<500) {
			width = 50;
		}
		
		startX = (w - width*9)/2 ;
		// Vertical centring leaves 75dp at the bottom for the buttons, then lifts the board a
		// further 20 pixels.
		startY = (h - width*9- ASdipPxSwitch.dip2px(mcontext,75))/2 -20;
		// Undo and restart sit side by side, from 15dp to 140dp and from 140dp to 260dp across;
		// both run from 51dp to 15dp above the bottom edge.
		int leftB=ASdipPxSwitch.dip2px(mcontext,15);// 悔棋按钮
		int topB=ASdipPxSwitch.dip2px(mcontext,51);
		int leftS=ASdipPxSwitch.dip2px(mcontext,140);
		int topS=ASdipPxSwitch.dip2px(mcontext,51);
		int rightS=ASdipPxSwitch.dip2px(mcontext,260);
		int bottomS=ASdipPxSwitch.dip2px(mcontext,15);
		//音乐开关
		int leftM=ASdipPxSwitch.dip2px(mcontext,36);

		// The sound button is right-aligned, spanning from 51dp to 15dp left of the right edge, in
		// the same height band as the other two.
		int right_music=w-leftM-leftB;


		rtBtnBack = new Rect(leftB, h - topB, leftS, h - bottomS);
		rtBtnStart = new Rect(leftS, h - topS, rightS, h - bottomS);
		rtBtnSound = new Rect(right_music,h-topB,w-leftB,h-bottomS);

		
		super.onSizeChanged(w, h, oW, oH);
	}

	/**
	 * Redraws buttons, grid and stones while holding the mPointers lock, so no placement, undo or
	 * restart can change the list during the draw. Each bitmap is decoded from resources on every
	 * call.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		
		synchronized (mPointers) {
			Resources res = getResources();
			Bitmap bmp;
			if (btnPushdown == 1) {
				bmp = BitmapFactory.decodeResource(res, ASresourceUtil.getDrawableId(mcontext, "zas_gobang_btn_brown_fixed_on"));
			}else {
				bmp = BitmapFactory.decodeResource(res, ASresourceUtil.getDrawableId(mcontext, "zas_gobang_btn_brown_fixed"));
			}

			canvas.drawBitmap(bmp, rtBtnBack.left, rtBtnBack.top, null);
			// The label's x offset is tuned per language code in Graphic2DActivity.sysLanguage,
			// with 30dp for unlisted languages; the baseline is 15dp above the bottom edge that
			// both buttons share.
			if (Graphic2DActivity.sysLanguage.equals("zh")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,47),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("ar")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,40),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("de")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,21),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("en")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,30),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("es")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,33),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("fa")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,39),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("fr")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,30),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("ms")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,17),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("pl")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,37),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("pt")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,28),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("ru")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,38),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("tr")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext,44),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else {
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_gobang_redo")),
						rtBtnBack.left + ASdipPxSwitch.dip2px(mcontext, 30),
						rtBtnStart.bottom - ASdipPxSwitch.dip2px(mcontext, 15), mTextPaint);
			}



			if (btnPushdown == 2) {
				bmp = BitmapFactory.decodeResource(res, ASresourceUtil.getDrawableId(mcontext, "zas_gobang_btn_brown_fixed_on"));
			}else {
				bmp = BitmapFactory.decodeResource(res, ASresourceUtil.getDrawableId(mcontext, "zas_gobang_btn_brown_fixed"));
			}
			canvas.drawBitmap(bmp, rtBtnStart.left, rtBtnStart.top, null);
			// The same kind of per-language offset table for the restart label, again with 30dp as
			// the default.
			if (Graphic2DActivity.sysLanguage.equals("zh")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,36),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("ar")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,22),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("de")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,29),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("en")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,37),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("es")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,35),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("fa")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,20),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("fr")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,27),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("ms")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,14),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("pl")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,2),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("pt")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,34),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("ru")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,15),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else if (Graphic2DActivity.sysLanguage.equals("tr")){
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext,17),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext,15), mTextPaint);
			}else {
				canvas.drawText(res.getString(ASresourceUtil.getStringId(mcontext, "zas_restart")),
						rtBtnStart.left + ASdipPxSwitch.dip2px(mcontext, 30),
						rtBtnBack.bottom - ASdipPxSwitch.dip2px(mcontext, 15), mTextPaint);
			}


			// Music follows btnSound on every redraw except after a finished game, so a toggle takes effect at the next draw.
			if (!btnSound) {
				bmp = BitmapFactory.decodeResource(res,ASresourceUtil.getDrawableId(mcontext, "zas_gobang_ic_sound_off"));
				mediaPlayer.pause();
			}else {
				bmp = BitmapFactory.decodeResource(res,ASresourceUtil.getDrawableId(mcontext, "zas_gobang_ic_sound_on"));
				// Music resumes only while a game runs or the board is empty, and not once all 100
				// intersections are filled, so after a won game it stays paused.
				if ((isStart || mPointers.isEmpty()) && mPointers.size() < 100) {
					mediaPlayer.start();
				}
			}
			canvas.drawBitmap(bmp, rtBtnSound.left, rtBtnSound.top, null);
						
			// 画线
			mPaint.setARGB(255, 161, 113, 36);// 设置画线属性
			// Ten horizontal and then ten vertical lines, each nine gaps long, form the 10 by 10
			// intersections that ChessItem coordinates address.
			for (int i = 0; i < 10; i++) {
				canvas.drawLine(startX, startY + width * i, startX + width
						* 9, startY + width * i, mPaint);
			}
			for (int i = 0; i < 10; i++) {
				canvas.drawLine(startX + width * i, startY, startX + width
						* i, startY + width * 9, mPaint);
			}

			// Replays the history in order; only the last entry, the newest move, gets the
			// highlighted bitmap.
			int NP = mPointers.size();//描点
			for (int i = 0; i < NP; i++) {
				ChessItem ps = mPointers.get(i);

				if (i == NP - 1) {
					PutItem(canvas, ps.m_x, ps.m_y, ps.m_isWhite, true);
				} else {
					PutItem(canvas, ps.m_x, ps.m_y, ps.m_isWhite, false);
				}
			}
		}
	}

	
	/**
	 * Maps grid coordinates to pixels as start plus width times index, then shifts the bitmap 8dp
	 * up and left of that intersection. With startX = 20 and width = 50, column 3 lands at 170
	 * pixels less 8dp.
	 */
	public void PutItem(Canvas canvas, int x, int y, boolean iswhite, boolean isNew) {// 在交点上画一枚棋子，最后一步用高亮图

		Resources res = getResources();

		Bitmap bmp;
		if (isNew) {
			if (iswhite) {
				bmp = BitmapFactory.decodeResource(res,ASresourceUtil.getDrawableId(mcontext,"zas_gobang_white_now"));
			}else {
				bmp = BitmapFactory.decodeResource(res,ASresourceUtil.getDrawableId(mcontext,"zas_gobang_black_now"));
			}
		}else {
			if (iswhite) {
				bmp = BitmapFactory.decodeResource(res,ASresourceUtil.getDrawableId(mcontext,"zas_gobang_white"));
			}else {
				bmp = BitmapFactory.decodeResource(res,ASresourceUtil.getDrawableId(mcontext,"zas_gobang_black"));
			}
		}
		canvas.drawBitmap(bmp, startX + width * x - ASdipPxSwitch.dip2px(mcontext,8),
				startY + width * y - ASdipPxSwitch.dip2px(mcontext,8), null);
	}
	

	/**
	 * Clears the board and sets the colour flags from the link role. The master always holds black
	 * (meFirst false) and the other device white. In both roles, me = true makes WhiteChess differ
	 * from meFirst so the opponent moves first, while me = false gives this device the first move.
	 * postInvalidate lets the redraw request come from any thread.
	 */
	public void Start(boolean me) {//开始
		synchronized (mPointers) {
			mPointers.clear();
			isStart = true;
			
			// 根据主从身份和参数决定先手棋色与本方棋色
			if (Graphic2DActivity.is_link_master&&!me) {
				WhiteChess = false;
				meFirst = me;
			}
			if (Graphic2DActivity.is_link_master&&me) {
				WhiteChess = true;
				meFirst = !me;
			}
			if (!Graphic2DActivity.is_link_master&&me) {
				WhiteChess = false;
				meFirst = me;
			}
			if (!Graphic2DActivity.is_link_master&&!me) {
				WhiteChess = true;
				meFirst = me ? false : true;
			}
		}
		sp.play(soundId_start, 1, 1, 0, 0, 1);
		// A MediaPlayer in the wrong state throws IllegalStateException, which is only logged so
		// the game still starts.
		try {
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		postInvalidate();
	}
	
	/**
	 * Removes only the newest stone and hands the turn back to the side that played it. Nothing
	 * happens unless a game is running and at least four stones are down.
	 */
	public void BackStep() {
		synchronized (mPointers) {
			if (isStart && mPointers.size()>3) {
				mPointers.remove(mPointers.size() - 1);
				WhiteChess = !WhiteChess;
			}
		}
		postInvalidate();
	}
	
	/**
	 * Applies a move received from the opponent. It shares the occupancy check, win and full-board
	 * handling and turn flip of a local move, but has no turn check and sends nothing back. A
	 * taken point is ignored without flipping the turn.
	 */
	public void RemotePutChess(int x, int y) {//他人远程下棋
		synchronized (mPointers) {
			boolean isSet = false;
			for (int i = 0; i < mPointers.size(); i++) {
				ChessItem ps = mPointers.get(i);
				if (ps.m_x == x && ps.m_y == y) {
					isSet = true;
					break;
				}
			}
			if (!isSet) {
				// The stone takes the colour to move. The result calls pass that same colour
				// because the turn flips only afterwards, with code 0 for a win and 1 when the
				// 100th stone fills the board without one.
				ChessItem ps = new ChessItem(x, y, WhiteChess);
				mPointers.add(ps);

				// 判断获胜
				if (isWinChess(x, y, WhiteChess)) {
					((Graphic2DActivity) getContext()).startResult(WhiteChess,0);
					sp.play(soundId_win, 1, 1, 0, 0, 1);
					try {
						mediaPlayer.pause();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}else if (mPointers.size() ==100) {
					((Graphic2DActivity) getContext()).startResult(WhiteChess,1);
					try {
						mediaPlayer.pause();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				WhiteChess = !WhiteChess;
				sp.play(soundId_chess, 1, 1, 0, 0, 1);
			}
		}
		postInvalidate();
}
	
	/**
	 * Linear search of the history for a stone at a grid point; returns null when no stone sits
	 * there, and the win scan reads that as a stop.
	 */
	public ChessItem getChessItem(int x, int y)
	{
		for(int i = 0; i< mPointers.size(); i++)
		{
			ChessItem ps = mPointers.get(i);
			if( ps.m_x == x && ps.m_y == y)
			 return ps;
		}
		return null;
	}
	
	// 以新落子为中心，在四个方向上统计同色连子数，达到5即获胜
	public boolean isWinChess(int xPos, int yPos, boolean chessType)
	{
		// 横着判断
		int chessCount = 1;
		// The count starts at 1 for the new stone, and each axis sums both half-directions,
		// walking outward until an empty point, an opposite stone or the edge. Example: with own
		// stones at columns 2, 3, 5 and 6 and the new one at 4, the left walk gives 3, and the
		// count reaches 5 on the second step right, a win.
		int winCount = 5;
		for(int x = xPos - 1; x >= 0; x--)
		{
			ChessItem ps = getChessItem(x, yPos);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
				
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：水平方向");
				// Any win clears isStart, so further touches are refused and onDraw stops resuming
				// the music until a restart.
				isStart = false;
				return true;
			}
		}
		for(int x = xPos + 1; x < 10; x++)
		{
			ChessItem ps = getChessItem(x, yPos);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：水平方向");
				isStart = false;
				return true;
			}
		}
		
		// 竖着判断
		chessCount = 1;
		// Each axis restarts from 1, so stones on different axes never add up.
		winCount = 5;
		for(int y = (yPos-1); y >= 0; y--)
		{
			ChessItem ps = getChessItem(xPos, y);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
				
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：垂直方向");
				isStart = false;
				return true;
			}
		}
		for(int y = yPos + 1; y < 10; y++)
		{
			ChessItem ps = getChessItem(xPos, y);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：垂直方向");
				isStart = false;
				return true;
			}
		}
		
		// 左上，右下斜着判断
		chessCount = 1;
		winCount = 5;
		for(int x = xPos-1, y = yPos-1; x >= 0 && y >= 0;x--, y--)
		{
			ChessItem ps = getChessItem(x, y);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：左上右下对角线方向");
				isStart = false;
				return true;
			}
		}
		for(int x = xPos+1, y = yPos+1; x < 10 && y < 10;x++, y++)
		{
			ChessItem ps = getChessItem(x, y);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：左上右下对角线方向");
				isStart = false;
				return true;
			}
		}
		
		// 右上，左下斜着判断
		chessCount = 1;
		winCount = 5;
		// The anti-diagonal pairs the up-right walk (x rising, y falling) with the down-left walk.
		for(int x = xPos+1, y = yPos-1; x < 10 && y >= 0;x++, y--)
		{
			ChessItem ps = getChessItem(x, y);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：右上左下对角线方向");
				isStart = false;
				return true;
			}
		}
		for(int x = xPos-1, y = yPos+1; x >= 0 && y < 10;x--, y++)
		{
			ChessItem ps = getChessItem(x, y);
			if(ps!=null && ps.m_isWhite==chessType)
			{
				chessCount ++;
			}
			else
				break;
			if(chessCount >= winCount)
			{
				Log.d("myDebug", (chessType?"白方":"黑方") + "赢棋：右上左下对角线方向");
				isStart = false;
				return true;
			}
		}
		
		// No axis reached five in a row.
		return false;
	}

	/**
	 * D-pad up and down move the music volume one step from the level read now, with the system's
	 * feedback sound; every key then goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		currentVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol+1, AudioManager.FLAG_PLAY_SOUND);
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol-1, AudioManager.FLAG_PLAY_SOUND);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The effect pool is freed when the view leaves its window.
		sp.release();
		super.onDetachedFromWindow();
	}
	/**
	 * Handles lifts as moves or button presses and presses as button highlight or sound toggle,
	 * all under the history lock, and consumes every event.
	 */
	public boolean onTouchEvent(MotionEvent event) {//自己下棋

		synchronized (mPointers) {
			if (event.getAction() == MotionEvent.ACTION_UP)// 手指抬起
			{
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Snaps the lift point to the nearest intersection by adding half a gap before
				// truncating. With startX = 20 and width = 50, x = 140 gives 2.4 + 0.5, so 2, and
				// x = 150 gives 2.6 + 0.5, so 3.
				x = (int) (((float) (x - startX)) / ((float) width) + 0.5);
				y = (int) (((float) (y - startY)) / ((float) width) + 0.5);
				// A lift that maps onto the grid is always treated as a move attempt, so the
				// buttons respond only to lifts outside it.
				if (x >= 0 &&  x < 10 &&
					y >= 0 &&  y < 10&&
					event.getY()>10 && event.getY()<allheight) {

					Log.d("myDebug", "下棋地点："+x+","+y);
					if (!isStart) {
						Log.d("myDebug", "未开局");
						return true;
					}
					// Online, a stone may be placed only when this device's colour matches the
					// side to move; offline, both players share the device and alternate freely.
					if (isOnline&&meFirst != WhiteChess) {//在线状态，不该自己下是对方的
						Log.d("myDebug", "该对方下棋");
						return true;
					}

					// 判断重叠，遍历
					boolean isSet = false;
					for (int i = 0; i < mPointers.size(); i++) {
						ChessItem ps = mPointers.get(i);
						if (ps.m_x == x && ps.m_y == y) {
							isSet = true;
							break;
						}
					}
					// An occupied point is ignored without flipping the turn or sending anything.
					if (!isSet) {
						ChessItem ps = new ChessItem(x, y, WhiteChess);
						mPointers.add(ps);

						// 判断获胜
						if (isWinChess(x, y, WhiteChess)) {
							((Graphic2DActivity) getContext()).startResult(WhiteChess,0);
							sp.play(soundId_win, 1, 1, 0, 0, 1);
							try {
								mediaPlayer.pause();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}else if (mPointers.size() ==100) {
							((Graphic2DActivity) getContext()).startResult(WhiteChess,1);
							try {
								mediaPlayer.pause();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}

						// The turn flips after the result check, so startResult above receives the
						// mover's colour.
						WhiteChess = !WhiteChess;
						
						sp.play(soundId_chess, 1, 1, 0, 0, 1);
						// 将数据发送给对方机子
						if (isOnline) {
							((Graphic2DActivity) getContext()).PutChess(x, y);
						}
					}

				}else if (rtBtnStart.contains((int)event.getX(),(int)event.getY()))
				{
					// Online, restart goes to the activity only while btnVisable is set; offline
					// it clears the board and starts at once, leaving the colour flags as they
					// were.
					if (isOnline) {
						if (btnVisable) {
							((Graphic2DActivity) getContext()).RestartChess();
						}
					}else {
						mPointers.clear();
						isStart = true;
						isOnline = false;
						sp.play(soundId_start, 1, 1, 0, 0, 1);
						try {
							mediaPlayer.start();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}else if (rtBtnBack.contains((int)event.getX(),(int)event.getY())) {
					// Offline undo removes the last two stones, one per side, so the side to move
					// stays the same without a flip; it needs more than two stones.
					if (isOnline) {
						if (btnVisable) {
							((Graphic2DActivity) getContext()).BackStep();
						}
					}else if (isStart) {
						if(mPointers.size()>2) {
							mPointers.remove(mPointers.size() - 1);
							mPointers.remove(mPointers.size() - 1);
						}
					}

				}
				// Any lift clears the pressed-button highlight.
				btnPushdown = 0;
				postInvalidate();
				
			}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A press only highlights undo or restart, whose actions run on the lift; the
				// sound button instead toggles on the press.
				if (rtBtnBack.contains((int)event.getX(),(int)event.getY())) {
					btnPushdown = 1;
				}else if (rtBtnStart.contains((int)event.getX(),(int)event.getY())) {
					btnPushdown = 2;
				}else if (rtBtnSound.contains((int)event.getX(),(int)event.getY())) {
					btnSound = !btnSound;
				}
				postInvalidate();
			}
		}return true;
	}

	/**
	 * One placed stone: its grid column and row, 0 to 9 when placed by touch, and its colour,
	 * where true means white.
	 */
	class ChessItem {// 棋子：坐标和颜色
		public int m_x;
		public int m_y;
		public boolean m_isWhite;

		ChessItem(int x, int y, boolean isWhite) {
			m_x = x;
			m_y = y;
			m_isWhite = isWhite;
		}
	}
}
