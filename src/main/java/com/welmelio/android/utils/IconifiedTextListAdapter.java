/*
 * Feeds IconifiedText entries to a list view. getView reuses or creates an IconifiedTextView row,
 * then fills its label and image from the entry at that position, and item ids are simply
 * positions.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** ListAdapter for IconifiedText objects. */

public class IconifiedTextListAdapter extends BaseAdapter {

	/** Remember our context so we can use it when constructing views. */
    private Context context;

    private List<IconifiedText> items ;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       final IconifiedText entry = items.get(position);
       IconifiedTextView itemView;

       // The cast in the else branch assumes every recycled view was made by this adapter.
       if (convertView == null) {
               itemView = new IconifiedTextView(context, entry);
       } else {
               itemView = (IconifiedTextView) convertView;
       }

       itemView.setText(entry.getText());
       final Object iconOrBitmap = entry.getIconBitmap();
       // getIconBitmap yields either a Bitmap or a Drawable, so the matching setIcon overload is
       // picked; a null icon goes to the Drawable branch and clears the image.
       if (iconOrBitmap instanceof Bitmap) {
    	   itemView.setIcon((Bitmap)iconOrBitmap);
       } else {
           itemView.setIcon((Drawable)iconOrBitmap);
       }
       return itemView;
    }

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
}
