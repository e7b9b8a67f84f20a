/*
 * Row view that inflates the iconified_text_view layout into itself and keeps references to its
 * image and text children, so setIcon and setText update them directly.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconifiedTextView extends LinearLayout {
	
	private ImageView icon;
	private TextView label;

	public IconifiedTextView( Context context, IconifiedText aIconifiedText) {
		super( context );
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes this LinearLayout the parent of the inflated children, which is
		// why findViewById below finds them.
		layoutInflater.inflate(R.layout.iconified_text_view, this, true);

		icon = (ImageView) findViewById(R.id.iconified_icon );
		label = (TextView) findViewById( R.id.iconified_text  );
	}

	public void setIcon(Drawable bullet) {
		icon.setImageDrawable(bullet);
	}

	public void setIcon( Bitmap b ) {
		icon.setImageBitmap(b);
	}
	
	/**
	 * Exposes the inner ImageView for callers that need more than the two setIcon forms.
	 */
	public ImageView getImageView() {
		return icon;
	}

	public void setText(String words) {
		label.setText(words);
	}
}
