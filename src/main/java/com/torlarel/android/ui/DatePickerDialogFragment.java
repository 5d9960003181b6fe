/*
 * Builds a platform DatePickerDialog each time the dialog is created, taking the start date from
 * the arguments and the listener from setListener.
 */
package com.torlarel.android.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Date picker dialog. The arguments "Year", "Month" (zero-based) and "Day" give the date it opens
 * on, and the picked date goes to the listener.
 */
public class DatePickerDialogFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener listener;

	public void setListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Arguments must be set before the dialog shows, and a missing key reads as 0. The
		// listener is passed in here, so a later setListener doesn't reach a dialog already built.
		return new DatePickerDialog(getActivity(), listener, args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
	}
}
