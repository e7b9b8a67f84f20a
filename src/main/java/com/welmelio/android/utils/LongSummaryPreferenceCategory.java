package com.welmelio.android.utils;

import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

public class LongSummaryPreferenceCategory extends PreferenceCategory {

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
		if(summaryView != null) {
			// Allows up to six lines instead of the usual short summary.
			summaryView.setMaxLines(6);
		}
	}

	protected LongSummaryPreferenceCategory() {
		super(null);
	}


}
