/*
 * Builds the About screen: the installed package's version name is read, the layout is inflated,
 * each text view gets a light or medium font, and the licences button is wired to
 * fragmentSwitcher.showSoftwareLicences. onStart records a view named "About" through Stats, and
 * the fragment keeps no state of its own.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

public class AboutFragment extends WaynFragment {
	private static final String retainedFragmentTag = "AboutFragmentRetainedTag";
	
	@Override
	public String getFragmentTitle() { return "About"; }

	@Override
	public String getRetainedFragmentTag() { return retainedFragmentTag; }
	
	@Override
	public String getDataSaveTag() { return retainedFragmentTag; }
	
	/**
	 * There is nothing on this screen to restore, so null is returned instead of a bundle.
	 */
	@Override
	public Bundle generateSaveState() { 
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Stays empty when the package lookup throws NameNotFoundException, so the version line
		// then shows only the label followed by a space.
		String versionName = "";
		try {
			PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {	}
		
		View view = inflater.inflate(R.layout.about_fragment, container, false);	

		TextView title = (TextView)view.findViewById(R.id.about_title);
		WCommon.setLightFont(title);

		TextView version = (TextView)view.findViewById(R.id.about_version);
		WCommon.setLightFont(version);
		// Example: a label of "Version" and a versionName of "2.1" give "Version 2.1".
		String versionString = getActivity().getResources().getString(R.string.about_version) + " " + versionName;
		version.setText(versionString);
		
		TextView subtitle = (TextView)view.findViewById(R.id.about_subtitle);
		WCommon.setMediumFont(subtitle);

		TextView text = (TextView)view.findViewById(R.id.about_text);
		WCommon.setLightFont(text);
		
		TextView licencesButton = (TextView)view.findViewById(R.id.about_licences_button);
		WCommon.setLightFont(licencesButton);
		
		licencesButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				fragmentSwitcher.showSoftwareLicences();
			}});
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "About");
	}
	
	@Override
	public Bundle fragmentWillBeRemovedFromManager() { 
		// The retained fragment is removed only if one exists. commitAllowingStateLoss lets the
		// removal go through even after the activity has saved its state. Null tells the caller
		// there is nothing to save.
		if(getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
	    	fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null; 
	}
}
