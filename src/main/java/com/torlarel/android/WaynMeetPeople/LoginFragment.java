/*
 * Presents a username and password form and signs the member in. Tapping the login button, or
 * pressing Enter or Done on the password field, runs startLogin, which hides the keyboard and
 * validates the form. isFormValid copies the typed values into fields that the background doLogin
 * runnable then reads. doLogin calls the connector's login off the main thread and loads the
 * member's data on success. It then signals its handler, which runs on the UI thread and either
 * registers the device and starts the next activity, or shows the error via CantLogin. A progress
 * dialog stays up for the whole attempt and is dismissed in the handler.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.torlarel.android.WaynMeetPeople.lib.RateDialogManager;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class LoginFragment extends SherlockFragment{
	
	Context _context;
	WaynConnector wayn;
	WaynCommon common;    
    EditText  inputUsername,inputPass;
    /**
     * Snapshot of the inputs taken by isFormValid; doLogin reads these rather than the EditTexts,
     * so the worker thread never touches views.
     */
    String sUsername, sPass;
    Boolean access;
	SharedPreferences prefs;
	/**
	 * Inflated root, kept so onDestroy can unbind its drawables; stays null if onCreateView never
	 * ran.
	 */
	View v;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_context = getActivity();
    	common = new WaynCommon(_context);
    	prefs = PreferenceManager.getDefaultSharedPreferences(_context);    	
    	v = inflater.inflate(R.layout.login_fragment, container, false);
        
        inputUsername = (EditText) v.findViewById(R.id.login_username_input_id);
		inputPass = (EditText) v.findViewById(R.id.login_password_input_id);
		
		Button loginButton = (Button) v.findViewById(R.id.login_button_id);
        loginButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Analytics
				Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.LOGIN, Stats.EventAction.CLICK, "login");
				startLogin();			
			}
		});
        
        WCommon.setMediumFont(loginButton);   
        
        // key pressing
        inputPass.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key (event is non-null then) or on the soft keyboard's
                // Done action; other IME actions are ignored.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                	// Analytics
                	Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.LOGIN, Stats.EventAction.SUBMIT, "pressed_enter_on_password_field");
                	startLogin(); 
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });
        
    	return v;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The action bar is switched to a custom layout each time the fragment starts, so the
    	// title is set again when the fragment returns to the foreground.
    	getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
    	getSherlockActivity().getSupportActionBar().setCustomView(R.layout.action_bar);  
    	TextView titleView = (TextView) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
    	titleView.setText("Login");
    	WCommon.setBoldFont(titleView);
    	Stats.trackView(getActivity().getApplicationContext(), "Login");
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	// Guards the case where the fragment is destroyed without its view ever having been
    	// created.
    	if (v != null) {
    		unbindDrawables(v.findViewById(R.id.rootView));
    	}
    	System.gc();
    	super.onDestroy();
    }
    
    /**
     * Walks the view tree depth-first, detaching each background drawable's callback so the
     * drawable no longer references its view, then empties each group.
     */
    private void unbindDrawables(View view) {
    	if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
            	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // removeAllViews throws for some ViewGroup subclasses such as AdapterView; the
                // exception is swallowed so the rest of the teardown still runs.
                try{
                	((ViewGroup) view).removeAllViews();
                }catch(Exception e){}
            }
        }
    }
    
    private void startLogin()
	{	
    	InputMethodManager in = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before validation; if validation fails, isFormValid reopens it on
		// the empty field.
		in.hideSoftInputFromWindow(inputPass.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

		if (isFormValid()){
			common.progressShow("Logging in.");
			// The network call runs on a plain thread; doLogin is constructed here on the UI
			// thread, so its no-argument Handler binds to the main looper and the result is
			// handled there.
			Thread thread = new Thread(new doLogin()); 
            thread.start();
		}
	}
	
	private void CantLogin(String loginError)
	{
		// An empty message from the connector means no specific reason was given, so a generic one
		// is shown instead.
		if (loginError.length() == 0) loginError = "Couldn't log you in. Please try again.";
		
		// Only the password is cleared; the username stays for the retry, and dismissing the
		// dialog reopens the keyboard on the password field.
		inputPass.setText("");
		common.MsgBox(loginError, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				showSoftKeyboard(inputPass);
			}
		});
	}
	
	
	
	class doLogin implements Runnable {
		/**
		 * Starts empty and is filled by login(); the handler reads it on the UI thread after the
		 * message is sent.
		 */
		String loginError = "";
    	public void run() {
    		wayn = new WaynConnector(prefs,"login");    		
    		loginError = wayn.login(sUsername,sPass);
    		// The logged member's data, loaded as the splash loads it
    		if (wayn.member_key() > 0) WCommon.loadMemberFromServer(wayn);
    		// Hands control to handlerLogin so the UI work runs on the main thread; the message's
    		// what value 0 is not inspected.
    		handlerLogin.sendEmptyMessage(0);
    		
        }
     
    	   private Handler handlerLogin = new Handler(){
     	        @Override 
     	        public void handleMessage(Message msg)
     	        {
     	        	try {
     	        		// Success is re-checked with a fresh connector built from the same
     	        		// preferences, rather than by reusing wayn.
     	        		WaynConnector loginCheck = new WaynConnector(prefs,"login");
     	        		if (loginCheck.member_key()>0 ) {
     	        			// Analytics
     	        			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.LOGIN, Stats.EventAction.CONNECTION, "logged_in");
     	        			WaynCommon deviceCommon = new WaynCommon(_context);
     	        			deviceCommon.addPushMobileDevice();// registers device
     	        			Intent redirect = new Intent(_context, WaynAndroidActivity.class);
     	        			
     	        			// If the launching intent carried extras, the Intent stored under
     	        			// "redirect" replaces the default WaynAndroidActivity destination.
     	        			Bundle extras = getActivity().getIntent().getExtras();
     	        			if(extras !=null)
     	        			{
     	        				redirect = (Intent) extras.get("redirect");
     	        				extras = redirect.getExtras();
     	        			}
     	        			
     	        			// tell rate dialog that user is Logged
     	        			RateDialogManager.userLogged(getActivity());
         	        		startActivity(redirect);
     	        		}else{
     	        			// Analytics
     	        			Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.LOGIN, Stats.EventAction.CONNECTION, "not_logged: " + loginError);
     	    				CantLogin(loginError);
     	    			}
     	        		common.progressDismiss();
 					} catch (Exception e) {
 						e.printStackTrace();
 					}
     	        }
     	    };
		}
	
	/**
	 * Checks the username first, so with both fields empty only the username prompt appears; "bob"
	 * with an empty password gives the password prompt. Returns true only when both are non-empty;
	 * whitespace-only input counts as filled.
	 */
	private boolean isFormValid(){
		boolean isOK = false;
                
		sUsername = inputUsername.getText().toString();
        sPass = inputPass.getText().toString();
        
        if(sUsername.equals(""))
        {
        	// Analytics
        	Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.LOGIN, Stats.EventAction.VALIDATION, "empty_username");
        	common.MsgBox("Please, enter your username", null);
        	inputUsername.selectAll();
        	inputUsername.requestFocus();
        	showSoftKeyboard(inputUsername);
        }
        else if(sPass.equals(""))
        {
        	// Analytics
        	Stats.trackEvent(getActivity().getApplicationContext(), Stats.EventCategory.LOGIN, Stats.EventAction.VALIDATION, "empty_password");
        	common.MsgBox("Please, enter your password", null);
        	inputPass.selectAll();
        	inputPass.requestFocus();
        	showSoftKeyboard(inputPass);
        }
        else
        	isOK = true;   	
		
        return isOK; 
	}
	
	/**
	 * SHOW_IMPLICIT is only a request, so the system may choose not to show the keyboard.
	 */
	private void showSoftKeyboard(View view){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
}
