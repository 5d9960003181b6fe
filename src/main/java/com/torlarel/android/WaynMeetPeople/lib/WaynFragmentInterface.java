/*
 * The contract between a screen fragment and the code that swaps screens: a title for the action
 * bar, tags for keeping each screen's data, bundles passed on replacement or removal, and back-key
 * handling. generateSaveState is asked when another screen covers this one, so the screen keeps
 * its own data. fragmentWillBeRemovedFromManager is asked when the screen is taken away, so it can
 * hand data down to the screen beneath.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

/**
 * What the host activity and parent fragments ask of every screen fragment.
 */
public interface WaynFragmentInterface {
	/**
	 * Shown in the action bar.
	 */
	public String getFragmentTitle();
	/**
	 * Tag of the retained fragment that keeps this screen's data.
	 */
	public String getRetainedFragmentTag();
	/**
	 * Tag under which the data is saved in the activity, followed by the "id_key" argument when
	 * there is one.
	 */
	public String getDataSaveTag();
	/**
	 * The data to save before another screen replaces this one.
	 */
	public Bundle generateSaveState();
	/**
	 * Called the moment before this fragment is detached. The returned bundle, or null, is an
	 * update for the screen beneath.
	 */
	public Bundle fragmentWillBeRemovedFromManager();
	public void setNoTitle(boolean noTitle);
	/**
	 * True when the screen used the back key itself.
	 */
	public boolean backPressed();
	/**
	 * getDataSaveTag() with the "id_key" argument: the tag the screen's data is kept under.
	 */
	public String getSaveToActivityTag();
}
