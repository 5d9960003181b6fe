/*
 * Runs the sign-up screen, from filling the form through to the photo upload step. onCreateView
 * builds the form and pre-fills it from the device account, the launching intent's extras and the
 * device location. The submit button calls isFormValid, which fills the s* fields and dDob, then
 * starts a doRegister thread that stores the server reply in regParams. regHandler reads that
 * reply on the UI thread: it either shows an error or saves the uid and token and starts a
 * MemberLoader thread, whose handler stores the member details and opens PhotoUploadActivity. The
 * static dob field and the static mYear, mMonth and mDay let the static date dialog write the
 * picked date back into this form.
 */
package com.torlarel.android.WaynMeetPeople;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.torlarel.android.WaynMeetPeople.lib.Locations;
import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.MemberData;
import com.torlarel.android.WaynMeetPeople.lib.MyLogger;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends SherlockFragment {
	WaynCommon common;
	Context _context;
	private WaynConnector wayn;
	MyLogger logger;

	/**
	 * Written by the doRegister thread and read by regHandler after it gets the message. A null or
	 * empty table means the registration failed; on success it holds the "uid" and "token" keys.
	 */
	Hashtable<String, String> regParams;
	EditText fullname, email, password;
	/**
	 * Static so the listener in the static MyDialogFragment can write into it; it points at the
	 * field of the view inflated most recently.
	 */
	static EditText dob;
	RadioButton sexMale, sexFemale;
	/**
	 * Set by isFormValid and read by doRegister. The values are only current after a validation
	 * that passed.
	 */
	String sForename, sSurname, sFullname, sEmail, sPassword, sSex, sNationality = "";
	/**
	 * Sent as the city argument on both registration paths.
	 */
	String sCity = "0";
	
	
	

   View v;
   
   	/**
   	 * Filled from Locations.getDeviceLocation at the end of onCreateView and sent with the
   	 * registration.
   	 */
   	String country = "";
	String town = "";

	Date dDob;

	int mStackLevel = 0;
	
	//vars for FB registration
	
	String facebookKey = null;
	String facebookToken = null;
	String facebookTokenExpireTime = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_context = getActivity();
		

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(_context);
		// Each view creation builds a new connector from the default shared preferences, and
		// regHandler later calls setPrefs on it with the new uid and token.
		this.wayn = new WaynConnector(prefs, "registration");
		common = new WaynCommon(_context);

		v = inflater.inflate(R.layout.registration_fragment, container, false);
		logger = new MyLogger("Registration");

		TextView subheader = (TextView) v
				.findViewById(R.id.registration_subheader_text);
		WCommon.setLightFont(subheader);

		TextView terms = (TextView) v
				.findViewById(R.id.registration_terms_text);
		WCommon.setLightFont(terms);

		// Each span starts at the indexOf position of its phrase in the layout text. For example,
		// "Privacy Policy" found at 40 gives a span from 40 to 54. The number passed to
		// ClickableSpanHandler selects the page to open.
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		String termsText = terms.getText().toString();

		String linkOne = "Terms & Conditions";
		int linkOneStart = termsText.indexOf(linkOne);
		int linkOneEnd = linkOneStart + linkOne.length();

		String linkTwo = "Privacy Policy";
		int linkTwoStart = termsText.indexOf(linkTwo);
		int linkTwoEnd = linkTwoStart + linkTwo.length();

		String linkThree = "Photo Policy";
		int linkThreeStart = termsText.indexOf(linkThree);
		int linkThreeEnd = linkThreeStart + linkThree.length();

		ssb.append(termsText);
		ssb.setSpan(new ClickableSpanHandler(1), linkOneStart, linkOneEnd, 0);
		ssb.setSpan(new ClickableSpanHandler(2), linkTwoStart, linkTwoEnd, 0);
		ssb.setSpan(new ClickableSpanHandler(3), linkThreeStart, linkThreeEnd, 0);

		terms.setText(ssb);
		// Without LinkMovementMethod, taps on the text never reach the ClickableSpan onClick
		// methods.
		terms.setMovementMethod(LinkMovementMethod.getInstance());

		email = (EditText) v.findViewById(R.id.reg_email);
		
		// Extras handled further down run later, so an "email" extra replaces this account
		// address.
		String accountEmail = getAccountEmail(_context);
		if (accountEmail != null) {
			email.setText(accountEmail);
		}

		// Selecting everything on focus means typing replaces the pre-filled address.
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					email.selectAll();
				}
			}
		});

		fullname = (EditText) v.findViewById(R.id.reg_fullname);
		password = (EditText) v.findViewById(R.id.reg_password);

		
		sexMale = (RadioButton) v.findViewById(R.id.gender_male);
		sexFemale = (RadioButton) v.findViewById(R.id.gender_female);

		dob = (EditText) v.findViewById(R.id.reg_birthday);

		// TYPE_NULL keeps the keyboard closed, so the date can only come from the picker. The
		// focus listener handles the tap that gives the field focus, and the click listener
		// handles later taps while it already has focus.
		dob.setInputType(InputType.TYPE_NULL);

		dob.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog();
				}
			}
		});
		dob.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog();
			}
		});

		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {

			// The name is joined with a space only when both parts exist. For example, "Ann" and
			// "Lee" give "Ann Lee", and a surname alone gives "Lee".
			String nameFromExtras = "";

			String forename = extras.getString("forename");
			if (forename != null) {
				nameFromExtras = forename;
			}
			String surname = extras.getString("surname");
			if (surname != null) {
				if (nameFromExtras.length() > 0) {
					nameFromExtras += " ";
				}
				nameFromExtras += surname;
			}
			if (nameFromExtras.length() > 0) {
				fullname.setText(nameFromExtras);
			}

			String emailFromExtras = extras.getString("email");
			if (emailFromExtras != null) {
				email.setText(emailFromExtras);
			}
			
			String dobFromExtras = extras.getString("dob");
			if (dobFromExtras != null) {
				dob.setText(dobFromExtras);
			}
			
			// "F" or "M" in any case checks a button; any other value leaves both unchecked.
			String sexFromExtras = extras.getString("sex");
			if (sexFromExtras != null) { 
				if (sexFromExtras.equalsIgnoreCase("F")) {
					sexFemale.setChecked(true);
				} else if (sexFromExtras.equalsIgnoreCase("M")) { 
				sexMale.setChecked(true);
			}
		}
			
			//getting facebook data
			
			facebookKey = extras.getString("facebook_key");
			facebookToken = extras.getString("facebook_token");
			facebookTokenExpireTime =  extras.getString("facebook_token_expiration");
			
			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.IMPRESSION, "redirected_from_fb_connect");
		}			

		Button submit = (Button) v.findViewById(R.id.reg_submit);
		WCommon.setMediumFont(submit);

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CLICK, "sign_up_button");
				
				// The keyboard is hidden before validation so that any message box is not covered.
				InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(fullname.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				if (isFormValid()) {
					// The progress shown here is dismissed by regHandler once the thread sends its
					// message.
					common.progressShow("");
					Thread thread = new Thread(new doRegister());
					thread.start();
				}
			}
		});

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Hashtable<String, String> locationParams = Locations.getDeviceLocation(_context);

		country = locationParams.get("country_code");
		town = locationParams.get("town_name");

		return v;
	}

	
	@Override
	public void onStart() {
		super.onStart();

		getSherlockActivity().getSupportActionBar().setDisplayOptions(0x12); 
		getSherlockActivity().getSupportActionBar().setCustomView(
				R.layout.action_bar);
		TextView titleView = (TextView) getSherlockActivity()
				.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_title);
		titleView.setText("Sign Up");
		WCommon.setBoldFont(titleView);
		
		Stats.trackView(getActivity().getApplicationContext(), "Registration");
	}

	@Override
	public void onStop() {
		super.onStop();

	}


	/**
	 * Clears drawable callbacks and empties every group from rootView down before the fragment
	 * goes away.
	 */
	public void onDestroy() { 
		if (v != null) {
			View relativelayout = v.findViewById(R.id.rootView);
			unbindDrawables(relativelayout);
		 
		}
		System.gc();
		super.onDestroy();  
	}

	/**
	 * Works depth first: a group's children are handled before the group's own removeAllViews. A
	 * null view is ignored.
	 */
	private void unbindDrawables(View view) {
	  if (view != null){
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      try{
	    	  ((ViewGroup) view).removeAllViews();
	      } catch (Exception e) {
	    	  
	      }
	    }
	  }
	}
	
	
	/**
	 * Checks name, email, password, date of birth, age and gender in that order, and stops at the
	 * first failure with a message box and, for most checks, focus on that field. As it runs, it
	 * sets the s* fields, sSex and dDob that doRegister sends.
	 */
	private boolean isFormValid() {

		sForename = "";
		sSurname = "";

		sFullname = fullname.getText().toString();
		sFullname = sFullname.trim();
		// After trim, a space at index above zero means there are at least two words. A single
		// word goes to the "full name" message.
		if (sFullname.indexOf(" ") > 0) {

			// The last word becomes the surname and the others are joined with single spaces as
			// the forename. For example, "Mary Ann Smith" gives forename "Mary Ann" and surname
			// "Smith". Double spaces give empty pieces, so "Jo  Lee" gives forename "Jo " with a
			// trailing space.
			String[] nameArray = sFullname.split(" ");

			for (int i = 0; i < nameArray.length; i++) {
				if (i != nameArray.length - 1) {
					// forename
					if (sForename.equals("")) {
						sForename = nameArray[i];
					} else {
						sForename += " " + nameArray[i];
					}
				} else {
					// surname
					sSurname = nameArray[i];
				}
			}
			// Each part must be 2 to 50 characters. For example, "Al B" fails because its surname
			// has 1.
			if (sForename.length() < 2 || sSurname.length() < 2) {
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "too_short_full_name");
				common.MsgBox(
						"Minimum length for forename and surname is 2 characters",
						null);

				fullname.selectAll();
				fullname.requestFocus();

				return false;
			}

			if (sForename.length() > 50 || sSurname.length() > 50) {
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "too_long_full_name");
				
				common.MsgBox(
						"Maximum length for forname and surname is 50 characters.",
						null);

				fullname.selectAll();
				fullname.requestFocus();

				return false;
			}

		} else {
			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "empty_full_name");
			
			common.MsgBox("Please enter your full name", null);

			fullname.selectAll();
			fullname.requestFocus();

			return false;
		}

		sEmail = email.getText().toString();
		if (!common.isEmailValid(sEmail)) {
			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "invalid_email_in_form");
			
			common.MsgBox("Enter valid email address.", null);

			email.selectAll();
			email.requestFocus();

			return false;
		}

		sPassword = password.getText().toString();
		// Accepts lengths from 6 to 30 inclusive.
		if (sPassword.length() < 6 || sPassword.length() > 30) {
			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "password_less_than_6_or_more_than_30_chars");
			common.MsgBox("Password must be between 6 and 30 characters long.",
					null);

			password.selectAll();
			password.requestFocus();

			return false;
		}

		if (dob.getText().toString().equals("")) {
			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "empty_birthday");
			
			// Pressing the message's button opens the date picker straight away.
			common.MsgBox("Enter your date of birth.", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog();
				}
			});

			return false;
		}

		// This pattern matches the text the picker writes, e.g. "1985-03-07".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {

			dDob = sdf.parse(dob.getText().toString());
		} catch (ParseException e) {

			e.printStackTrace();
		}
		// check if the age will allow the user to register
		if (Member.getAge(dDob) < 18) {
			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "less_than_18_years_old");
			
			// For users under 18, registration is blocked through the connector, and the message's
			// button returns to WaynAndroidActivity.
			this.wayn.blockRegistration();

			common.MsgBox(
					"Thank you for your interest in our application but we are unable to accept your registration at this time.",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent home = new Intent(_context,
									WaynAndroidActivity.class);
							startActivity(home);

						}
					});

			return false;
		}

		if (sexMale.isChecked() == false && sexFemale.isChecked() == false) {
			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.VALIDATION, "not_selected_gender");
			
			common.MsgBox("Please select your gender.", null);

			return false;
		}

		// Validation has already confirmed that one button is checked, so sSex is either "M" or
		// "F".
		if (sexMale.isChecked()) {
			sSex = "M";
		} else {
			sSex = "F";
		}
		return true;
	}

	static final int DATE_DIALOG_ID = 0;
	/**
	 * The picker opens at 1 January 1980. mMonth is kept 1-based, so a later dialog opens at the
	 * last date picked.
	 */
	static int mYear = 1980;
	static int mMonth = 01;
	static int mDay = 01;

	/**
	 * An earlier "dialog" fragment is removed in the same transaction, so pickers never stack. The
	 * back stack entry lets Back close the picker.
	 */
	void showDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = MyDialogFragment.newInstance();
		newFragment.show(ft, "dialog");
	}

	public static class MyDialogFragment extends DialogFragment {

		public static MyDialogFragment newInstance() {
			MyDialogFragment f = new MyDialogFragment();

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// DatePickerDialog counts months from zero, hence the minus one here and the plus one
			// in onDateSet.
			return new DatePickerDialog(getActivity(), mDateSetListener, mYear,
					mMonth - 1, mDay);
		}

		private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear + 1;
				mDay = dayOfMonth;
				// For example, year 1985, monthOfYear 2 and day 7 become mMonth 3 and the text
				// "1985-03-07".
				dob.setText(new StringBuilder().append(mYear).append("-")
						.append(String.format("%02d", mMonth)).append("-")
						.append(String.format("%02d", mDay)).toString());
			}
		};
	}

	/**
	 * Created along with the fragment, so it handles messages on the thread that created the
	 * fragment. That lets it touch views after doRegister finishes off that thread.
	 */
	private Handler regHandler = new Handler() { 
		public void handleMessage(Message msg) {
			try {
				common.progressDismiss();
				if (regParams == null || regParams.isEmpty()) {
					Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CONNECTION, "api_response:_" + wayn.api.resultErrDesc);
					switch (wayn.api.resultErrMsg) {
						case -2147217294: //email in use
							common.MsgBox(wayn.api.resultErrDesc, null);
		
							email.selectAll();
							email.requestFocus();
							Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CONNECTION, "email_in_use");
							break;
						case -2147217293: //email blocked
							common.MsgBox(wayn.api.resultErrDesc, null);
		
							email.selectAll();
							email.requestFocus();
							Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CONNECTION, "email_blocked");
							break;
						case -2147217292: //invalid email
							common.MsgBox(wayn.api.resultErrDesc, null);
		
							email.selectAll();
							email.requestFocus();
							Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CONNECTION, "email_invalid");
							break;
						default:
							// After a Facebook registration error, the message's button goes back
							// to WaynAndroidActivity. For an ordinary registration, the form stays
							// open for another try.
							if (facebookKey != null && facebookToken != null) {
								//fb registration
								
								Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CONNECTION, "reg_with_fb_error:_" + wayn.api.resultErrDesc);
								
								common.MsgBox(wayn.api.resultErrDesc, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										Intent home = new Intent(_context, WaynAndroidActivity.class);
										startActivity(home);
									}
								});
								
							} else {
								Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CONNECTION, "other_registration_error");
								
								common.MsgBox("There was a problem creating your account. Please try again.", null);			
							}
							
							break;
					}
				} else {
					 // A missing or non-numeric uid throws here; the catch below tracks and logs
					 // the exception and nothing else happens.
					 int apiUID = Integer.valueOf(regParams.get("uid"));
					 String apiToken = regParams.get("token");
		
					 wayn.setPrefs(apiUID, apiToken);
		
					 Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CONNECTION, "register_success");
			 
					Intent redirect = null;
		 
					// The "redirect" intent from the extras, if any, is carried through
					// MemberLoader to the photo upload screen.
					Bundle extras = getActivity().getIntent().getExtras();
					if (extras != null) {
						redirect = (Intent) extras.get("redirect");
					}
		 
					// Dismissed by MemberLoader's handler after the member has been fetched.
					common.progressShow("");

					WaynCommon wc = new WaynCommon(_context);
					wc.addPushMobileDevice();
		 
					Thread thread = new Thread(new MemberLoader(apiUID, redirect));
					thread.start();
				}
			} catch (Exception e) {
				Stats.trackException(getActivity(), e, "registration_in_handler_exception", false);
				
				logger.writeError("registration handler" + logger.stackTraceToString(e));
			}
		}
	};

	/**
	 * Runs off the UI thread for the network call and always ends by messaging regHandler,
	 * whatever the result.
	 */
	class doRegister implements Runnable {
		public void run() {
			
			if (facebookKey != null && facebookToken != null) {
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.SUBMIT, "registration_with_facebook");
				regParams = wayn.MemberRegisterWithFB(sForename, sSurname, sEmail, sPassword, dDob, sSex, country, town, sCity, facebookKey, facebookToken, facebookTokenExpireTime, _context);
				
			} else {
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CLICK, "regular_registration");
				regParams = wayn.MemberRegister(sForename, sSurname, sEmail,
						sPassword, dDob, sSex, country, town, sCity, _context);
			}

			

			regHandler.sendEmptyMessage(0);
		}
	}

	public static String getAccountEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccounts();

		String s = null;

		if (accounts.length > 0) {

			for (Account account : accounts) {

				String accountNameTmp = account.name;

				if (accountNameTmp.contains("@")
						&& accountNameTmp.contains(".")) {
					return accountNameTmp;
				}
			}
		} else {
			return s;
		}

		return s;
	}

	/**
	 * Handles clicks on the policy links in the terms text by showing the
	 * linked page in a dialog.
	 */
	class ClickableSpanHandler extends ClickableSpan {
		/**
		 * The values 1 to 3 match the spans set in onCreateView; any other value leaves url empty,
		 * and nothing is shown.
		 */
		int linkNumber;

		public ClickableSpanHandler(int link_number) {
			linkNumber = link_number;
		}

		@Override
		public void onClick(View arg0) {
			String url = "";
			String title = "";
			switch (linkNumber) {
			case 1:
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CLICK, "terms_and_conditions");
				
				url = "http://www.site.example/templates/en/templates/static/termsNewMembership.htm";
				title = "Terms & Conditions";
				break;
			case 2:
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CLICK, "privacy_policy");
				
				url = "http://www.site.example/templates/en/templates/static/Privacy.htm";
				title = "Privacy Policy";
				break;
			case 3:
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.REGISTRATION, Stats.EventAction.CLICK, "photo_policy");
				
				url = "http://www.site.example/templates/en/templates/static/photopolicy.htm";
				title = "Photo Policy";
				break;
			}

			if (url.length() > 0) {
				// Shows the page in a WebView with JavaScript enabled inside an AlertDialog. The
				// Close button's listener is empty, so the dialog's default dismissal closes it.
				AlertDialog.Builder alert = new AlertDialog.Builder(_context);
				alert.setTitle(title);
				WebView myWebView = new WebView(_context);
				myWebView.getSettings().setJavaScriptEnabled(true);
				myWebView.loadUrl(url);
				
				alert.setView(myWebView);

				alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

				alert.show();
			}
		}
	}

	/**
	 * Built inside regHandler, so its MemberHandler handles messages on that same thread. run
	 * fetches the member off the UI thread, and the handler then uses the fetched reply m.
	 */
	private class MemberLoader implements Runnable {
		int memberKey = 0;
		Intent redirect;
		JSONObject m;

		public MemberLoader(int member_key, Intent redirectIntent) {
			memberKey = member_key;
			redirect = redirectIntent;

		}

		@Override
		public void run() {
			// With no positive key nothing is fetched and m stays null, but the handler still
			// moves on to photo upload.
			if (memberKey > 0) {
				m = wayn.api.getMember(memberKey);
				// The new member's data, read from the same reply as the splash reads it (only the
				// key when there is none), before the setters below
				MemberData data = new MemberData();
				data.setKey(memberKey);
				try {
					if (m != null) data.initializeFromJSONObject(m);
				} catch (JSONException e) {
				}
				WCommon.setMember(data);
			}
			MemberHandler.sendEmptyMessage(0);
		}

		/**
		 * getInt throws when "profile_photo_key" is missing, and the catch then skips the gender
		 * and Facebook settings below it.
		 */
		private Handler MemberHandler = new Handler() {
			public void handleMessage(Message msg) {
				common.progressDismiss();
				int profilePhotoKey = 0;
				if (m != null) {
					try {
						profilePhotoKey = m.getInt("profile_photo_key");

						String gender = m.optString("member_sex", "");
						WCommon.setLoggedMemberGender(gender);
						
						int fbConnected = m.optInt("fb_connected", 0);
						// The share flag is only read when fb_connected is 1; otherwise only the
						// connected flag is set, to false.
						if (fbConnected == 1) {
							WCommon.setLoggedMemberFBConnected(true);
							int fbShare = m.optInt("fb_share_tq", 0);
							if (fbShare == 1) {
								WCommon.setLoggedMemberAllowShareTQonFB(true);
							}
						} else {
							WCommon.setLoggedMemberFBConnected(false);
						}
						
						
					} catch (Exception e) {
					}
				}
				// A key of zero is not stored.
				if (profilePhotoKey != 0) {
					WCommon.setProfilePhotoKey(profilePhotoKey);
				}
				
				showPhotoUploadInReg(_context, redirect);
			}
		};
	}

	// Photo Upload step of the registration
	public void showPhotoUploadInReg(Context context, Intent redirectIntent) {
		Intent upload = new Intent(context, PhotoUploadActivity.class);
		upload.putExtra("redirect", redirectIntent);
		upload.putExtra("is_profile", true);
		upload.putExtra("has_profile_photo", false);
		upload.putExtra("is_registration", true);

		context.startActivity(upload);
	}
}
