/*
 * Forwards each scroll offset change, after ScrollView's own handling, to the one listener set
 * with setOnScrollViewListener, passing this view with the new and old horizontal and vertical
 * offsets.
 */
package com.torlarel.android.WaynMeetPeople.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position changes to a listener.
 */
public class WaynScrollView extends ScrollView {

	public interface OnScrollViewListener {
		void onScrollChanged(WaynScrollView v, int l, int t, int oldl, int oldt);
	}

	private OnScrollViewListener onScrollViewListener;

	public WaynScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		onScrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener only ScrollView reacts, and setting null again stops the reports.
		if (onScrollViewListener != null) {
			onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
