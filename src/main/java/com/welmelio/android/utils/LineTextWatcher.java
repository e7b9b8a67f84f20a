package com.welmelio.android.utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Shrink the text size on change of any TextView if it doesn't fit<br><br>
 * 
 * When used as a label watcher requires that the TextView is in a LinearLayout. <br>
 * When the watcher detects it, it shrinks the TextContent size one pixel of all the TextView children of the LinearLayout.<br>
 * 
 * This is to stop the text getting ellipsized in some cases.
 */
public class LineTextWatcher implements TextWatcher {
    /**
     * Logs under the LabeledTextView logger name.
     */
    private static final Logger log = LoggerFactory.getLogger(LabeledTextView.class);

    TextView textView;
    Paint paint;
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
        ViewParent parent = textView.getParent();
        if ((parent != null) && (parent instanceof LinearLayout)) {
            LinearLayout linearLayout = (LinearLayout) parent;
            if (linearLayout.getVisibility() == View.VISIBLE) {
                // The paint must take the view's current size before measuring, or the width check
                // uses a stale size.
                paint.setTextSize(textView.getTextSize());
                final float desiredSize = paint.measureText(s.toString());
        		final int width = textView.getWidth();
        		
        		log.trace("afterTextChanged text :{} size :{} width :{}",s.toString(),desiredSize,width);
        		// Text being truncated ?
        	    if((width > 0) && ( ((int)desiredSize) > width ) ) {
        	    	log.warn("Text ellipsized TextSize was: {} text was {}",textView.getTextSize(),s.toString());
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View child = linearLayout.getChildAt(i);
                        if (child != null && (child instanceof TextView)) {
                            TextView textView = (TextView) child;
                        	// Fixes each child's height before shrinking so the row keeps its
                        	// size; views with no height yet are skipped.
                        	int h = textView.getHeight();
                        	if ( h > 0 ) {
                        		textView.setHeight(h);
                        	}
                    		// Every TextView child shrinks one pixel, visible or not; further
                    		// edits can shrink again.
                    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textView.getTextSize()-1));
                        } else {
                            log.trace("afterTextChanged Child not textView");
                        }
                    }
        	    }
            }
        } else {
            log.trace("afterTextChanged parent not LinearLayout");
        }
	}
}
