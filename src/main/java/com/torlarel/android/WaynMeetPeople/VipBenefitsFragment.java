/*
 * Shows a screen of VIP benefits, setting a light font on its text views and a medium font on its
 * upgrade button. Tapping the button logs a stats event and opens a payment dialog. Through the
 * WaynFragment base, the tag methods locate the retained data fragment and name its saved data,
 * and the title fills the action bar on start. fragmentWillBeRemovedFromManager drops that
 * retained fragment from the fragment manager.
 */
package com.torlarel.android.WaynMeetPeople;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.PaymentDialog;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

public class VipBenefitsFragment extends WaynFragment {	
	
	/**
	 * The base class looks up, or adds, the retained data fragment under this tag in
	 * onActivityCreated.
	 */
	private static final String retainedFragmentTag = "VipBenefitsFragmentRetainedTag";

	@Override
	public String getFragmentTitle() {
		return "WAYN VIP";
	}

	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}
	
	@Override
	public String getDataSaveTag(){
		return "VipBenefitsFragmentRetainedTag";
	}
	
	@Override
	public Bundle generateSaveState() {
		return null;
	}	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	
		View view = inflater.inflate(R.layout.vip_benefits_fragment, null);
			
		Button upgradeButton = (Button)view.findViewById(R.id.vip_upgrade_button);
		WCommon.setMediumFont(upgradeButton);
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.CLICK, "become_a_vip");
	            // Each click builds a new dialog, shown under the "payment_dialog" tag.
	            PaymentDialog paymentD = new PaymentDialog();
	            paymentD.setStyle(android.R.style.Animation_Dialog, android.R.style.Theme_Translucent_NoTitleBar);
	            paymentD.show(getFragmentManager(), "payment_dialog");
				
			}
		});
		
		TextView subheader = (TextView)view.findViewById(R.id.vip_benefits_subheader);
		WCommon.setLightFont(subheader);
		
		TextView meet_text = (TextView)view.findViewById(R.id.vip_benefit_meet_text);
		WCommon.setLightFont(meet_text);
		
		TextView invisible_text = (TextView)view.findViewById(R.id.vip_benefit_ivisible_text);
		WCommon.setLightFont(invisible_text);
		
		TextView message_text = (TextView)view.findViewById(R.id.vip_benefit_message_text);
		WCommon.setLightFont(message_text);
		
		TextView viewed_text = (TextView)view.findViewById(R.id.vip_benefit_viewed_text);
		WCommon.setLightFont(viewed_text);
		
		TextView priority_text = (TextView)view.findViewById(R.id.vip_benefit_priority_text);
		WCommon.setLightFont(priority_text);
	
		return view;
		
	}
		
	@Override
	public void onStart() {
		// The base start marks the retained data fragment active and sets the action bar title
		// before the view is tracked.
		super.onStart();	
		
		Stats.trackView(getActivity().getApplicationContext(), "VIP Benefits");
	}
	
	@Override
	public void onStop() {
		super.onStop();		
	}	

	public Bundle fragmentWillBeRemovedFromManager() {
		
		// The retained fragment stays null until onActivityCreated has run.
		if(getRetainedFragment() != null) {					
			FragmentManager fm = getFragmentManager();
			// commitAllowingStateLoss lets the removal go through even after the activity state
			// has been saved.
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		
		return null;
	}

}
