package com.torlarel.android.WaynMeetPeople.lib;

/**
 * Lets a fragment react when its tab is shown or hidden.
 */
public interface FragmentTabUpdateListener {
	/**
	 * Is called when the fragment tab becomes invisible
	 */
	public void fragmentTabBecomeInvisible();
	/**
	 * Is called when the fragment tab becomes visible
	 */
	public void fragmentTabBecomeVisible();
}
