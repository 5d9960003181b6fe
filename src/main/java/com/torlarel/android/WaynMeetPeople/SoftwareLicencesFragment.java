/*
 * Shows a licence text bundled as a raw resource, with a progress bar until it is read. The text
 * and its state live in a RetainedDataObject rather than in the fragment itself. The first time
 * the data fragment is created, onActivityCreated builds that object, registers it with
 * setSaveObject and starts a TxtResourcesFileLoader; later creations take the same object back
 * through saved(). Loader callbacks set state and licenceTxt under lock() and, when isActive(),
 * repaint through updateViews, which onStart also calls to bring the views up to date with
 * whatever has arrived. fragmentWillBeRemovedFromManager cleans up the loader and removes the
 * retained fragment.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.util.TxtResourcesFileLoader;

public class SoftwareLicencesFragment extends WaynFragment {

	/**
	 * LOADING shows only the progress bar and LICENCE shows only licenceTxt; the error and cancel
	 * callbacks also end in LICENCE, with their message as the text.
	 */
	public static enum State {
		LOADING, LICENCE
	}

	/**
	 * One tag serves as both the retained fragment tag and the data save tag.
	 */
	private static final String retainedFragmentTag = "SoftwareLicencesFragmentRetainedTag";

	private RetainedDataObject retained;

	@Override
	public String getFragmentTitle() {
		return "Software licences";
	}

	@Override
	public String getRetainedFragmentTag() {
		return SoftwareLicencesFragment.retainedFragmentTag;
	}

	@Override
	public String getDataSaveTag() {
		return SoftwareLicencesFragment.retainedFragmentTag;
	}

	@Override
	public Bundle generateSaveState() {
		// Nothing goes into a Bundle, since the licence text and state are held by the retained
		// object.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts only when the data fragment is new; a recreated fragment reuses the
		// object and whatever it has loaded so far.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			retained.startLoading(getActivity().getApplicationContext());
		} else {
			retained = (RetainedDataObject) saved();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.software_licences_fragment,
				container, false);

		TextView introText = (TextView) view.findViewById(R.id.sl_intro_text);
		WCommon.setLightFont(introText);

		TextView licencesText = (TextView) view
				.findViewById(R.id.sl_licences_text);
		WCommon.setMediumFont(licencesText);

		TextView licenceIntroText = (TextView) view
				.findViewById(R.id.sl_licence_intro_text);
		WCommon.setLightFont(licenceIntroText);

		TextView licenceText = (TextView) view
				.findViewById(R.id.sl_licence_text);
		WCommon.setLightFont(licenceText);

		return view;
	}

	public void updateViews() {
		// getView is null before onCreateView or after the view is destroyed, so a callback
		// arriving then changes nothing on screen; onStart repaints later from the stored state.
		View v = getView();
		if (v != null) {
			ProgressBar progress = (ProgressBar) v
					.findViewById(R.id.sl_licence_progress);
			TextView text = (TextView) v.findViewById(R.id.sl_licence_text);
			// retained must already be set, so this relies on onActivityCreated having run before
			// onStart or any loader callback.
			switch (retained.state) {
			case LOADING:
				progress.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);
				break;
			case LICENCE:
				progress.setVisibility(View.GONE);
				text.setText(retained.licenceTxt);
				text.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "SoftwareLicences");
		updateViews();
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// retained is still null if the fragment is removed before onActivityCreated ran.
		if (retained != null) {
			retained.cleanResources();
		}
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state.
			fm.beginTransaction().remove(getRetainedFragment())
					.commitAllowingStateLoss();
		}
		return null;
	}

	public static class RetainedDataObject extends RetainedObject implements
			TxtResourcesFileLoader.TxtResourcesFileLoaderListener {
		private State state = State.LOADING;
		private String licenceTxt = null;
		private TxtResourcesFileLoader fileLoader = null;

		public void startLoading(Context context) {
			synchronized (lock()) {
				// Any earlier loader is cleaned up before it is replaced, so only the newest
				// loader reports into this object.
				if (fileLoader != null) {
					fileLoader.cleanup();
				}
				fileLoader = new TxtResourcesFileLoader(context, R.raw.licence);
				fileLoader.setListener(this);
				fileLoader.startLoading();
			}
		}

		public void cleanResources() {
			synchronized (lock()) {
				if (fileLoader != null) {
					fileLoader.cleanup();
				}
			}
		}

		/**
		 * The target fragment must be a SoftwareLicencesFragment, or the cast throws.
		 */
		private void updateTargetViews() {
			((SoftwareLicencesFragment) getTargetFragment()).updateViews();
		}

		/* Listener methods */

		@Override
		public void loaded(String fileTxt) {
			synchronized (lock()) {
				state = State.LICENCE;
				licenceTxt = fileTxt;

				// Views are updated only while isActive() holds; otherwise the result just waits
				// in state and licenceTxt.
				if (isActive()) {
					updateTargetViews();
				}
			}
		}

		@Override
		public void error() {
			synchronized (lock()) {
				state = State.LICENCE;
				licenceTxt = "Error reading licence file, please try again...";
				if (isActive()) {
					updateTargetViews();
				}
			}
		}

		@Override
		public void canceled() {
			synchronized (lock()) {
				state = State.LICENCE;
				licenceTxt = "Canceled, try again...";
				if (isActive()) {
					updateTargetViews();
				}
			}
		}
	}

}
