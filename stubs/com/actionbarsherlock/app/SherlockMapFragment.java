// Stand-in for ActionBarSherlock's SherlockMapFragment (not in ABS 4.4.0): a support Fragment shaped like SherlockFragment.
package com.actionbarsherlock.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.Watson.OnCreateOptionsMenuListener;
import android.support.v4.app.Watson.OnOptionsItemSelectedListener;
import android.support.v4.app.Watson.OnPrepareOptionsMenuListener;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * SherlockFragmentActivity hands its menu to fragments through the Watson listener interfaces,
 * with the ABS menu types; the final android.view.Menu versions bridge the platform calls to them.
 */
public class SherlockMapFragment extends Fragment implements OnCreateOptionsMenuListener, OnPrepareOptionsMenuListener, OnOptionsItemSelectedListener {

	/**
	 * Unlike the ActionBarSherlock maps plugin's class, which extends Play services'
	 * SupportMapFragment, this stub extends a plain support Fragment, so it builds no map view of
	 * its own.
	 */
	private SherlockFragmentActivity mActivity;

	public SherlockFragmentActivity getSherlockActivity() {
		return mActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
		}
		mActivity = (SherlockFragmentActivity) activity;

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		onCreateOptionsMenu(new MenuWrapper(menu), mActivity.getSupportMenuInflater());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public final void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
