/*
 * Preference category that lets its summary wrap to up to six lines by adjusting the bound view
 * after the default binding.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LongSummaryPreferenceCategory extends PreferenceCategory {

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
		// Layouts without a summary view are left as bound.
		if(summaryView != null) {
			summaryView.setMaxLines(6);
		}
	}

	public LongSummaryPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


}
