/*
 * Pairs a text with an icon for list rows, ordered by text. getIconBitmap returns the raw Bitmap
 * for bitmap drawables and the Drawable otherwise, so callers must check the type.
 */
package com.welmelio.android.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText> {

    private String text;
    private Drawable icon;

    /**
     * @return the icon
     */
    public Object getIconBitmap() {
    	Object result = icon;
    	if ( result instanceof BitmapDrawable) {
    		BitmapDrawable picture = (BitmapDrawable) result;
    		result = picture.getBitmap();
    	}
    	return result;
    }
    
	public int compareTo(IconifiedText other) {
        if(this.text != null) {
            return this.text.compareTo(other.getText());
        } else {
            // A null own text cannot be ordered, so compareTo throws instead of sorting it.
            throw new IllegalArgumentException();
        }
	}
	
	public String getText() {
		return text;
	}

}
