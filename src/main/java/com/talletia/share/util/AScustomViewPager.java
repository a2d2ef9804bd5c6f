package com.talletia.share.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off (setScanScroll(false)), e.g. while a list page
 * is in multi-select. Pages can still be changed with setCurrentItem.
 */
public class AScustomViewPager extends ViewPager
{
	private boolean isCanScroll = true;

	public AScustomViewPager(Context context)
	{
		super(context);
	}

	public AScustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScanScroll(boolean isCanScroll)
	{
		this.isCanScroll = isCanScroll;
	}

	public boolean getScanScroll()
	{
		return isCanScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!isCanScroll)
		{
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!isCanScroll)
		{
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
