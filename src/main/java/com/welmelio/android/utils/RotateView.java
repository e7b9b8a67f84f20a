package com.welmelio.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that rotates all its children.
 */
public class RotateView extends ViewGroup {
	private float heading;
	private float offset;
	private SmoothCanvas canvas = new SmoothCanvas();

	private boolean errorLogged;

	/**
	 * {@inheritDoc}
	 */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saved so the translation and rotation are undone after the children draw.
        int sc = canvas.save();
        canvas.translate(0,getHeight() * offset);
        // Negative so the content turns against the heading, pivoting on the view centre.
        canvas.rotate(-heading, getWidth()*0.5f, getHeight()*0.5f );
        // Children draw through the wrapping canvas, which passes calls on to the real one.
        this.canvas.delegate = canvas;
        try {
        	super.dispatchDraw(this.canvas);
        } catch ( java.lang.ClassCastException e ) {
        	if ( ! errorLogged ) {
        		Log.e("IpAndroidUtils", "RotateView caught Exception in dispatchDraw", e );
        		errorLogged=true;
        	}
        }
        canvas.restoreToCount(sc);
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int containerW = getWidth();
		int containerH = getHeight();
		final int count = getChildCount();
		for( int i=0 ; i < count ; ++i ) {
			View child = getChildAt(i);
			int childW = child.getMeasuredWidth();
			int childH = child.getMeasuredHeight();
			// Children larger than the container get negative offsets, so they stay centred and
			// overhang equally.
			int childL = (containerW - childW ) / 2;
			int childT = (containerH - childH ) / 2;
			child.layout( childL, childT, childL+childW, childT+childH);
		}
	}


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure the children as a square of the larger side scaled by (1 + offset)
        int widthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightSize = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int maxSize ;
        // Only the larger side is used, making every child a square, e.g. 300 by 200 with heading
        // 10 and offset 0 gives 424.
        if ( widthSize > heightSize ) {
        	if ( heading != 0.0f ) {
        		// sqrt(2) so the rotated child still covers the view.
        		widthSize = (int) ((widthSize) * 1.4142135f * (1.0f + offset));
        	} else {
        		widthSize = (int) ((widthSize) * (1.0f + offset));
        	}
            maxSize = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        } else {
  		   if ( heading != 0.0f ) {
	        	// sqrt(2) so the rotated child still covers the view.
	        	heightSize = (int) ((heightSize) * 1.4142135f * (1.0f + offset));
        	} else {
	        	heightSize = (int) ((heightSize) * (1.0f + offset));
        	}
            maxSize = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        }
        final int count = getChildCount();
        for( int i=0 ; i < count ; ++i ) {
            View child = getChildAt(i);
            child.measure(maxSize,maxSize);
        }
        // The group itself keeps the size it was given; only the children are enlarged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Update with a new heading in degrees
     * @param inHeading
     */
    public synchronized void setHeading(float inHeading) {
    	if ( ( heading != 0) && ( inHeading != 0) ) {
    		// The measured size only changes when the heading moves to or from zero
    		heading = inHeading;
    		invalidate();
    	} else {
    		heading = inHeading;
        	requestLayout();
    	}
    	
    }

    /**
     * Update with a new offset as a fraction of the height
     * @param inOffset
     */
    public synchronized void setOffset(float inOffset) {
    	// A change of offset alters the child size, so a layout is needed, not just a redraw.
    	offset = inOffset;
    	requestLayout();
    }

    /**
     * 
     * @return current heading in degrees
     */
	public float getHeading() {
		return heading;
	}

    /**
     * 
     * @return current offset as a fraction of the height
     */
	public float getOffset() {
		return offset;
	}

	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
