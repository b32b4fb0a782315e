/*
 * Gallery subclass that halves the horizontal fling velocity, so a fling scrolls less far, and
 * raises isScrolling when a fling begins; it can also hold a weak reference to Main.
 */
package com.talvetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.talvetix.template.Main;

import java.lang.ref.WeakReference;

public class AnimGallery extends Gallery {

	WeakReference<Main> refMain;
	/**
	 * Raised on each fling; nothing in this class clears it.
	 */
	public boolean isScrolling=false;
	
	public AnimGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMainRef(WeakReference<Main> inRef) {
		refMain=inRef;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		isScrolling=true;
		// Only the x component is halved: 3000 px/s becomes 1500, while the vertical velocity
		// passes through unchanged.
		return super.onFling(e1,e2,velocityX/2.0f,velocityY);
	}
}
