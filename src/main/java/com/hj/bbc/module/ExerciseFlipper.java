/*
 * Lays out its children side by side and shows one at a time, each sized to fill the whole view.
 * Changing the question is done by scrolling the view horizontally. snapToScreen animates with a
 * Scroller that is driven frame by frame by a posted Runnable. setToScreen jumps at once. onLayout
 * puts the view back on mCurCreen's page whenever no animation is running.
 */
package com.hj.bbc.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向排列的练习题, 每屏显示一道题(子 View 铺满整个控件)
 */
public class ExerciseFlipper extends ViewGroup {
	private Scroller mScroller;
	/**
	 * Index of the page currently shown or being animated to. onLayout uses it to restore the
	 * scroll after a resize.
	 */
	private int mCurScreen;
	// 每帧推进一次滚动动画, 直到 Scroller 结束
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	public ExerciseFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured with EXACTLY the flipper's own measured size, so each one fills
		// a full page.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i occupies x from i*width to (i+1)*width. With a width of 480, child 2 spans
			// 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// 尺寸变化后仍停在当前题
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** 滚动到第 whichScreen 题 */
	public void snapToScreen(int whichScreen) {
		mCurScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels. Going from page 0 to page 2
		// at width 480 scrolls 960 pixels over 960 ms. whichScreen is not clamped to the child
		// count.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		// Drops any step already posted, so only one Runnable advances the scroller per frame.
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
	}

	/** 直接跳到第 whichScreen 题 */
	public void setToScreen(int whichScreen) {
		// Stopping the scroller makes the next posted step find computeScrollOffset false and
		// stop. It also lets onLayout re-snap to the new page.
		mScroller.forceFinished(true);
		mCurScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
	}
}
