/*
 * Asks the user to rate the app in a retained dialog that cannot be cancelled, so it closes only
 * through its own controls. The rate button opens the market page and, only if that launch
 * succeeds, reports rateClicked. The no-thanks link reports remindLaterClicked or noRateClicked,
 * depending on the remind toggle. Both paths close through dismissAllowingStateLoss, and the touch
 * listeners only tint text while it is pressed.
 */
package com.torlarel.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.WaynMeetPeople.lib.RateDialogManager;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

/**
 * Dialog asking user to rate app in the market
 *
 */
public class RateDialog extends DialogFragment {

	/**
	 * Remind toggle, on by default; the retained instance keeps it for a rebuilt view, and
	 * onCreateView redraws the checkbox from it.
	 */
	private boolean isRemindChecked = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Back and outside touches do nothing, so each dismissal from these controls first reports
        // an outcome to RateDialogManager.
        setCancelable(false);
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view =inflater.inflate(R.layout.rate_dialog, null);
		
		TextView title = (TextView) view.findViewById(R.id.rate_title);
		WCommon.setLightFont(title);
		
		TextView enjoy = (TextView) view.findViewById(R.id.rate_enjoy_text);
		WCommon.setLightFont(enjoy);
		
		final TextView noThanks = (TextView) view.findViewById(R.id.rate_no_thanks);
		WCommon.setLightFont(noThanks);
		noThanks.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		final TextView remindLater = (TextView) view.findViewById(R.id.rate_remind_later_text);
		WCommon.setLightFont(remindLater);
		
		
		Button rate = (Button) view.findViewById(R.id.rate_rate_button);
		rate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// rate pressed
				try {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torlarel.android.WaynMeetPeople")));
				} catch (ActivityNotFoundException e) {
					// No app handles the market link; keep the dialog so the user can choose no thanks.
					return;
				}
				// Reached only after the market activity started, so a failed launch neither
				// records a rating nor closes the dialog.
				RateDialogManager.rateClicked(getActivity());
				dismissAllowingStateLoss();
			}
		});
		
		setRemindChecked(view, isRemindChecked);
		
		LinearLayout remindContainer = (LinearLayout) view.findViewById(R.id.rate_remind_container);
		remindContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the flag and redraws the checkbox from the fragment's current view.
				isRemindChecked = !isRemindChecked;
				setRemindChecked(getView(), isRemindChecked);
			}
		});
		remindContainer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Black while pressed and grey again on release or cancel; returning false leaves
				// the gesture to the click listener.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					remindLater.setTextColor(Color.rgb(0, 0, 0));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					remindLater.setTextColor(Color.rgb(126, 126, 126)); // grey
																// color
					break;
				}
				return false;
			}

		});
		
		noThanks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With remind checked, no thanks means ask again later; unchecked, it records a
				// refusal.
				if (isRemindChecked) {
					RateDialogManager.remindLaterClicked(getActivity());
				} else {
					RateDialogManager.noRateClicked(getActivity());
				}
				dismissAllowingStateLoss();
			}
		});
		noThanks.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					noThanks.setTextColor(Color.rgb(0, 0, 0));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					noThanks.setTextColor(Color.rgb(126, 126, 126)); // grey color
					break;
				}
				return false;
			}
			
		});
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Clears the dismiss message so that tearing down the retained dialog on rotation does not
		// report a dismissal and remove the fragment.
		if (getDialog() != null
	    		&& getRetainInstance() == true)
	    {
	    	getDialog().setDismissMessage(null);
	    }
	    super.onDestroyView();
	}

	/**
	 * support-v4 r7's DialogFragment has no dismissAllowingStateLoss. Removing the fragment
	 * dismisses its dialog (DialogFragment.onDestroyView), and the commit may follow a state save.
	 */
	private void dismissAllowingStateLoss() {
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	/**
	 * The checkbox is two stacked images with exactly one visible; INVISIBLE keeps the hidden
	 * image's space so the row does not shift.
	 */
	private void setRemindChecked(View view, boolean checked) {
		ImageView checkedImage = (ImageView) view.findViewById(R.id.rate_checkbox_checked);
		ImageView uncheckedImage = (ImageView) view.findViewById(R.id.rate_checkbox_unchecked);
		if (checked) {
			checkedImage.setVisibility(View.VISIBLE);
			uncheckedImage.setVisibility(View.INVISIBLE);
		} else {
			checkedImage.setVisibility(View.INVISIBLE);
			uncheckedImage.setVisibility(View.VISIBLE);
		}
	}
	
}
