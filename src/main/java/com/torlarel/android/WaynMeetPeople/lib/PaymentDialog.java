/*
 * Shows a dialog listing subscription packages fetched from the server, then drives one in-app
 * purchase from the user's pick through to the server record. Each network step (ButtonsLoader,
 * TransactionStart, TransStatusSaveThread) runs as a Runnable on its own thread. Each ends by
 * posting an empty message to a Handler that was created with it on the UI thread, and that
 * Handler updates the views. A purchase goes in order: a server transaction is created, the
 * billing helper is set up, the subscription flow is launched with the transaction key as
 * developer payload, and the result is reported back with status "20" or "35". The fields mHelper
 * and newTransactionKey carry state between these steps, and the activity result reaches the
 * helper only through fromActivityResult.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.BillingConsts;
import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity;
import com.torlarel.android.WaynMeetPeople.iap.IabHelper;
import com.torlarel.android.WaynMeetPeople.iap.IabResult;
import com.torlarel.android.WaynMeetPeople.iap.Inventory;
import com.torlarel.android.WaynMeetPeople.iap.Purchase;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDialog extends DialogFragment {
	
	Context _context;
	View filterView;
	WaynCommon common = null;
	/**
	 * Kept so the success path can finish a host activity that is not a WaynAndroidActivity.
	 */
	Activity myActivity;
	Logger logger = new MyLogger("payment_dialog");
	
	IabHelper mHelper;
	/**
	 * Holds the key of the latest server transaction, copied from TransactionStart. The purchase
	 * listener and the cancel paths read it after that runnable is gone.
	 */
	String newTransactionKey = "";
	/**
	 * Passed to each IabHelper this dialog creates.
	 */
	private static String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
	
		// Retaining the instance keeps mHelper and newTransactionKey across configuration changes
		// while a purchase is in progress; onDestroyView clears the dismiss message to match.
		setRetainInstance( true );
		
	} // end of onCreate
	
	
	@Override
	public View onCreateView( LayoutInflater inflater,
							  ViewGroup container,
			 				  Bundle savedInstanceState ) {
		
		_context = getActivity();
		
		// Registers with the host so it can call back into this dialog, for example via
		// fromActivityResult; onDestroyView undoes this with resetPaymentDialog.
		if ( _context instanceof WaynAndroidActivity )
			((WaynAndroidActivity) _context).setPaymentDialog( this );
		
		common = new WaynCommon( _context );
		
		LayoutInflater inflator = inflater; 
		filterView = inflator.inflate( R.layout.paymnet_dialog  , null );
		
		myActivity = getActivity();
		
		// The loader is constructed here on the UI thread, so its Handler binds to the main looper
		// and the button views are built there once the fetch ends.
		Thread t = new Thread( new ButtonsLoader() );
		t.start();
		
		TextView tvHeader = ( TextView ) filterView.findViewById( R.id.payment_header );
		WCommon.setMediumFont( tvHeader );
		TextView tvSubheader = ( TextView ) filterView.findViewById( R.id.payment_subheader );
		WCommon.setLightFont( tvSubheader );
		Button btnCancel = ( Button ) filterView.findViewById( R.id.payment_button_cancel );
		btnCancel.setOnClickListener( new View.OnClickListener() {
			
			public void onClick( View v ) {
				Stats.trackEvent( getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.CLICK, "cancel" );
				hideFilter();
			}
			
		} );
		WCommon.setMediumFont( btnCancel );
		
		// make cool appearance
		filterView.setVisibility( View.GONE );
		// The view is hidden, given a 500 ms fade-in and then made visible, so the popup fades in
		// instead of appearing at once.
		Animation myanim= AnimationUtils.loadAnimation( _context, android.R.anim.fade_in );
		myanim.setDuration( 500 );
		filterView.startAnimation( myanim );
		
		filterView.setVisibility( View.VISIBLE );
			
		// Logged each time the view is created, so a recreated view is counted again.
		Stats.trackEvent( getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.IMPRESSION, "packages_popup" );  
		
		return filterView;
		
	} // end of onCreateView
	
    @Override
    public void onDestroyView() {
    	
    	Log.e( "WAYN_P_T", "onDestroyView start" );
    	
    	if ( _context instanceof WaynAndroidActivity )
			((WaynAndroidActivity) _context).resetPaymentDialog();
    	
    	// Disposing and nulling the helper makes late billing callbacks take their mHelper == null
    	// branches, which cancel the current transaction.
    	if ( mHelper != null ) {
			mHelper.dispose();
			mHelper = null;
		}
    	
        // keep a retained dialog from being dismissed when its view is destroyed
    	if ( getDialog() != null && getRetainInstance() ) {
            getDialog().setDismissMessage( null );
        }
        
        super.onDestroyView();
        
        Log.e( "WAYN_P_T", "oDestroyView end" );
        
    } // end of onDestroyView

    
	/**
	 * Any exception thrown by dismiss() is swallowed, so calling this when the dialog cannot be
	 * dismissed, or calling it twice, does nothing.
	 */
	private void hideFilter()
	{
		
		if ( this != null ) {
			
			try { 
				dismiss();
			}
			catch( Exception ex ) {}
			
		}
			
	} // end of hideFilter
	
	/**
	 * Fetches the package list off the UI thread and then adds one button per package to the
	 * dialog in its handler.
	 */
	private class ButtonsLoader implements Runnable {
		
		/**
		 * Filled only by run on the worker thread and read by the handler only after run has
		 * posted its message, so every add happens before the read.
		 */
		ArrayList<PaymentButton> buttonsArray = new ArrayList<PaymentButton>();
		
	      private Handler buttonsHandler = new Handler() {
	    	  
	          @Override
	          public void handleMessage( Message msg )
	          {
	        	  
	        	((LinearLayout) filterView.findViewById( R.id.payment_buttons_loader )).setVisibility( View.GONE );
	        	  
	        	// With no packages the spinner is still hidden and the error is logged, leaving
	        	// only the cancel button.
	        	if ( buttonsArray.size() > 0 ) {
	        		
	        		LinearLayout buttonsRow = ( LinearLayout ) filterView.findViewById( R.id.payment_buttons_container );
	        		
	        		for ( int i = 0; i < buttonsArray.size(); i++ ) {
	        			
	        			// Copied into finals on each pass so that every button's listener buys its
	        			// own package, not the last one in the list.
	        			final String subscriptionId = buttonsArray.get( i ).subscriptionId;
	        			final String price = buttonsArray.get( i ).price;
	        			final int months = buttonsArray.get( i ).months;
	        			View view = LayoutInflater.from( _context ).inflate( R.layout.item_payment_button, null );
	        			Button button = ( Button ) view.findViewById( R.id.payment_button_template );
	        			// The server title is rendered as HTML, so markup in it styles the button
	        			// text.
	        			button.setText( Html.fromHtml( buttonsArray.get( i ).title ) );
	        			WCommon.setMediumFont( button );
	        			button.setOnClickListener( new View.OnClickListener() {
							
							@Override
							public void onClick( View v ) {
								
								buyVip( subscriptionId, Managed.SUBSCRIPTION, price, months );
								
							} // end of onClick
							
						} );
	        			buttonsRow.addView( view );
	        			
	        		} // end of for
	        		
	        	}
	        	else
	        		logger.writeError( "packages buttons no loaded" );
	    		        	  
	          } // end of handleMessage
	          
	      };
	      
		public ButtonsLoader()
		{
			
		}
		
		public void run()
		{
			
			// Calls PaymentsGetAndroidSubscriptions with no parameters. Each row must have
			// store_subscription_id, title, price and months. A missing key throws and ends the
			// loop, but rows parsed before it stay: if the third row lacks "months", two buttons
			// are shown.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( _context );
			WaynConnector wayn = new WaynConnector( sharedPreferences, "PaymentButtonsLoader" );
		
	     	Hashtable<String,String> params = new Hashtable<String,String>(); 
	     	String buttonsJSON= wayn.api.createSnapshot( "PaymentsGetAndroidSubscriptions", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, params, null );
	     	
	     	try
	     	{
	     	
	     		if ( wayn.api.isJSONResponseOK( buttonsJSON ) ) {

		     		JSONArray jRSArray = wayn.api.getJSONArrayFromRS( buttonsJSON );	
		     		
					if ( jRSArray != null )
					{
						JSONObject tmpJSONobject;
				
						for ( int i=0; i < jRSArray.length(); i++ )
						{
						
							tmpJSONobject = jRSArray.getJSONObject( i );
							
							String subscriptionId = tmpJSONobject.getString( "store_subscription_id" );
							String title = tmpJSONobject.getString( "title" );
							String price = tmpJSONobject.getString( "price" );
							int months_number = tmpJSONobject.getInt( "months" );
								
							buttonsArray.add( new PaymentButton( subscriptionId, title, price, months_number ) );	
							
						} // end of for
					
					} // end of if JsonArray != null   		
	     		
	     		} // end of if JSON OK
	     	
	     	} // end of try
	     	catch ( JSONException jex ) {
	     		logger.writeError( "buttons loader error " + logger.stackTraceToString( jex ) );
	     	}
			
			// Sent on every outcome, including a bad response or a parse error, so the loading
			// spinner is always removed.
			buttonsHandler.sendEmptyMessage( 0 );
						
		}
		
	} // end of ButtonsLoader
	
	private class PaymentButton {
	    
		    String subscriptionId;
	    	String title;
	    	String price;
	    	int months;
	    	
	    	public PaymentButton( String subscription_id, String title, String price, int months_number )
	    	{
	    			    		
	    		this.subscriptionId = subscription_id;
	    		this.title = title;
	    		this.price = price;	    		
	    		this.months = months_number;
	    		
	    	} // end of constructor
	    	
	    } // end of class
	
	private class TransactionStart implements Runnable {
		
		/**
		 * Stays null unless the server returns a key; the handler uses null to choose the error
		 * message.
		 */
		String transactionKey = null;
		String productId;
		Managed mManagedType;
		String productPrice;
		int months;
		   
	      private Handler transactionHandler = new Handler() {
	          @Override
	          public void handleMessage( Message msg ) {
	        	  
	        	  common.progressDismiss();
	        	  Log.e( "WAYN_P_T", "transaction handler - key: " + transactionKey );
	        	  if ( transactionKey != null ) {
	        		  Log.e( "WAYN_P_T", "create helper and start setup" );
	        		  // Each purchase attempt builds and sets up a new helper, assigned to the
	        		  // shared mHelper field that fromActivityResult and the purchase listener
	        		  // use.
	        		  mHelper = new IabHelper( _context, base64Key );
	        		  mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
							
							public void onIabSetupFinished( IabResult result ) {
								
								Log.e( "WAYN_P_T", "setup finished" );
								
								if ( !result.isSuccess() ) {
									
									Log.e( "WAYN_P_T", "finished no success" );
									
									// Oh noes, there was a problem.
									common.MsgBox( "This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app but you won't be able to make purchases.", null );
									// If billing setup fails, the server transaction just created
									// is marked cancelled with status "35".
									setTransCancel( transactionKey );
									
								}
								else {
									// IAB is set up, start the subscription purchase
									
									Log.e( "WAYN_P_T", "start purchase flow" );
									// Setup finishes asynchronously, so the helper may have been
									// disposed by onDestroyView before this runs.
									if ( mHelper != null ) {
										Log.e( "WAYN_P_T", "pf data - productId: " + productId + ", code: 10001, key: " + transactionKey );
										// Request code 10001 identifies the flow's activity
										// result. The transaction key goes in as developer payload
										// so mPurchaseFinishedListener can match the purchase to
										// its server transaction.
										mHelper.launchSubscriptionPurchaseFlow( ((Activity) _context), productId, 10001, mPurchaseFinishedListener, transactionKey );
									}
									
								} // end of if result is success 
								
								
							} // end of onIabSetupFinished
							
						} );
	        		  
	        	  }
	        	  else
	        		  common.MsgBox( "Sorry, there was error processing your request. Please try again.", null );
	        	  
	          } // end of handleMessage
	      };
	      
	      public TransactionStart( String product_id, Managed managed_type, String product_price, int vip_months )
		   {
			  
			   // The constructor runs on the UI thread from the button click, so the progress
			   // indicator appears before the thread starts; the handler dismisses it.
			   common.progressShow( "" );
			   this.productId = product_id;
			   this.mManagedType = managed_type;
			   this.productPrice = product_price;
			   this.months = vip_months;
			   
		   } // end of constructor
		   
		   public void run() {
			   
			    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( _context );
		     	WaynConnector wayn = new WaynConnector( sharedPreferences, "TransactionStart" );
		     	
		     	Hashtable<String,String> params = new Hashtable<String,String>();
		     	params.put( "member_key", String.valueOf( wayn.member_key() ) );
		     	params.put( "trans_service", "GOOGLEPLAY" );
		     	params.put( "trans_type", "V" ); 
		     	// The amount is the price string from the package list, passed as received; the
		     	// currency is always GBP.
		     	params.put( "trans_amount", this.productPrice );
		     	params.put( "trans_currency", "GBP" );
		     	String transValue;
		     	String transQuantity;
		     	String transDesc;
		     	
		     	// Twelve months is sent as one year. For months 12: value "1", quantity "Y",
		     	// description "1 year(s) VIP Membership". For months 6: "6", "M", "6 month(s) VIP
		     	// Membership". For months 24: "24", "M".
		     	if ( months == 12 ) {
		     		transValue = "1";
		     		transQuantity = "Y";
		     		transDesc = transValue + " year(s) VIP Membership";
		     	}
		     	else {
		     		transValue = String.valueOf( months );
		     		transQuantity = "M";
		     		transDesc = transValue + " month(s) VIP Membership";		     		
		     	}
		     	
		     	params.put( "trans_value", transValue );
		     	params.put( "trans_quantity", transQuantity );
		     	params.put( "trans_desc", transDesc );
		     	
		     	String transactionJSON = wayn.api.createSnapshot( "PaymentsCreateTransaction", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null );	
		     	
		     	try
		     	{
		     	
		     		if ( wayn.api.isJSONResponseOK( transactionJSON ) ) {
		
			     		JSONArray jRSArray = wayn.api.getJSONArrayFromRS( transactionJSON );	
			     		
						if ( jRSArray != null )
						{
																
								// Only the first row's trans_key is used; a missing row or key
								// throws and leaves transactionKey null.
								transactionKey = jRSArray.getJSONObject( 0 ).getString( "trans_key" );
								newTransactionKey = new String( transactionKey );
								Log.e( "WAYN_P_T", "transaction key: " + newTransactionKey );
							
						} // end of if JsonArray != null   		
		     		
		     		} // end of if JSON OK
		     	
		     	} // end of try
		     	catch ( JSONException jex ) {
		     		logger.writeError( "transaction start error " + logger.stackTraceToString( jex ) );
		     	}	
			     	
		     	// Always posted, so the progress indicator is dismissed whether or not a key was
		     	// obtained.
		     	transactionHandler.sendEmptyMessage( 0 );
		     					    	
		   } // end of run
	
	} // end of transaction start
	
	private enum Managed { MANAGED, UNMANAGED, SUBSCRIPTION };
	
	/**
	 * Runs on the UI thread from a package button. For vip_months 6 the tracked label is
	 * "selected_package:_6_months".
	 */
	private void buyVip( String product_id, Managed managed_type, String product_price, int vip_months ) {
		
		Log.e( "WAYN_P_T", "buyView start" );
		Stats.trackEvent( getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.CLICK, "selected_package:_" + String.valueOf( vip_months ) + "_months" );  
		Thread t = new Thread( new TransactionStart( product_id, managed_type, product_price, vip_months ) );
		t.start();				
		
	} // end of buyVip
	
	/**
	 * Returns true only when a helper exists and does not handle the result. It returns false when
	 * the helper handles it, and also when no helper exists; in that case the current transaction
	 * is first reported as cancelled.
	 */
	public boolean fromActivityResult( int requestCode, int resultCode, Intent data ) {
		
		Log.e( "WAYN_P_T", "fromActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode );
		
		// Pass on the activity result to the helper for handling
		if ( mHelper == null ) {
			setTransCancel( newTransactionKey );
			return false;
		}
		else {
			if ( !mHelper.handleActivityResult( requestCode, resultCode, data ) ) {
				// not handled by the helper
				return true;
			}

		}
		
		return false;
		
	} // end of fromActivityResult
	
	/**
	 * Overload for callers without purchase details; these are sent as empty strings.
	 */
	private void setTransStatus( BillingConsts.PurchaseState purchaseState, String transKey ) {
		setTransStatus( purchaseState, transKey, "", "", "" );
	}
	
	private void setTransStatus( BillingConsts.PurchaseState purchaseState, String transKey, String purchaseToken, String orderId, String productId ) {		
		
		// PURCHASED saves status "20" with the purchase details; every other state saves "35" with
		// empty details.
		if ( purchaseState == BillingConsts.PurchaseState.PURCHASED ) {
			
			Thread t = new Thread( new TransStatusSaveThread( transKey, "20", purchaseToken, orderId, productId ) );
			t.start();
			
		}
		else { 
																			
			Thread t = new Thread( new TransStatusSaveThread( transKey, "35", "", "", "" ) );
			t.start();
						
		}
		
	} // end of set trans status
	
	/**
	 * Saves status "20" with the store's token, order id and product id alongside the transaction
	 * key.
	 */
	private void setTransSuccess( String transKey, String purchaseToken, String orderId, String productId ) {		
		
		Log.e( "WAYN_P_T", "setTransSuccess - transactionKey: " + transKey + ", purchaseToken: " + purchaseToken + ", orderId: " + orderId + ", " + "sku: " + productId  );
		
		Thread t = new Thread( new TransStatusSaveThread( transKey, "20", purchaseToken, orderId, productId ) );
		t.start();

	} // end of set trans success
	
	/**
	 * Saves status "35" for the key; with a null key the save thread skips the server call but
	 * still closes the dialog.
	 */
	private void setTransCancel( String transKey ) {
		
		Thread t = new Thread( new TransStatusSaveThread( transKey, "35", "", "", "" ) );
		t.start();
		
	} // end of set trans cancelled
	
	/**
	 * Reports a transaction status to the server, reloads the member, then closes the dialog on
	 * the UI thread. Status "20" also moves the user on.
	 */
	private class TransStatusSaveThread implements Runnable {

	   String transKey;
	   String transStatus;
	   String purchaseToken;
	   String orderId;
	   String productId;

	   /**
	    * Created when the runnable is constructed, which happens on the UI thread in the shown
	    * callers, so handleMessage runs there.
	    */
	   private Handler statusSaveHandler = new Handler() {
	       
	       @Override
	       public void handleMessage( Message msg )
	       {
	    	   
	    	   common.progressDismiss();
	    	   hideFilter();
	       	
	    	   // Only a successful purchase navigates. On the main activity the back stack is
	    	   // cleared and the profile is shown; otherwise the host activity is finished.
	    	   if ( transStatus.equals( "20" ) ) {
	    		   
	    			if ( _context instanceof WaynAndroidActivity ) {
	    				((WaynAndroidActivity) _context).cleanFragmentManagerStack();
	    				((WaynAndroidActivity) _context).showMyProfile();
	    			}
	    			else
	    				myActivity.finish();
	    		   
	    	   }
	    	   	       
	       } // end of handleMessage
	        
	   };
	        
       public TransStatusSaveThread( String trans_key, String trans_status, String purchase_token, String order_id, String product_id )
	   {
    		   	
    	   	// An exception from showing progress is ignored, so the status save still goes ahead.
    	   	try{
    	   		common.progressShow( "" );
    	   	} catch ( Exception ex ) {}
    	   	this.transKey = trans_key;
    	    this.transStatus = trans_status;
    	    this.purchaseToken = purchase_token;
    	    this.orderId = order_id;
    	    this.productId = product_id;
	   	   
       } // end of Constructor
       

       
       public void run()
       {
    	   
	       // Without a transaction key there is nothing to update, so the server calls are
	       // skipped; the handler message below is still sent.
	       if ( transKey != null ) { 
	    	   
	    	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( _context );
	    	   	WaynConnector wayn = new WaynConnector( sharedPreferences, "TransStatusSaveThread" );
	    	   	
			   	Hashtable<String,String> params = new Hashtable<String,String>();
			   	params.put( "member_key", String.valueOf( wayn.member_key() ) );
			   	params.put( "trans_key", transKey );
			   	params.put( "trans_status", transStatus );
			   	params.put( "purchase_token", purchaseToken );
			   	params.put( "order_id", orderId );
			   	params.put( "product_id", productId );
			   	
			   	Log.i( "setTransStatus", params.toString() );
			   	
			   	wayn.api.createSnapshot( "PaymentsUpdateTransStatus", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null );	
												
				// The member is reloaded after the update so the app sees the changed status.
				WCommon.loadMemberFromServer( wayn );
	    	   
	       } // end of if trans key is not null
	       
	       statusSaveHandler.sendEmptyMessage( 0 );
	        
       } // end of run
	        
 } // end of thread
	
	
	/**
	 * Receives the outcome of the purchase flow launched with newTransactionKey as payload. It
	 * reports cancel or success to the server.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
			
			Log.e( "WAYN_P_T", "onIabPurchaseFinished - start" );
			
			// The helper may have been disposed between launch and callback; the transaction is
			// then cancelled rather than left open.
			if ( mHelper == null ) {
				
				Stats.trackEvent( getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.CONNECTION, "purchase_error (mHelper is null)" );  
				setTransCancel( newTransactionKey );
				
			}
			else {
	
				Log.e( "WAYN_P_T", "result: " + result.toString() );
				Log.e( "WAYN_P_T", "purchase: " + ((purchase == null) ? "null" : purchase.toString()) );
				
				// On failure the server transaction is cancelled and the helper's message is shown
				// to the user.
				if ( result.isFailure() ) {
					
					
					Stats.trackEvent( getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.CONNECTION, "purchase_error (" + result.getMessage() + ")" ); 
					setTransCancel( newTransactionKey );
					common.MsgBox( result.getMessage(), null );
					
				} else {
	
					String payload = purchase.getDeveloperPayload();
					
					Log.e( "WAYN_P_T", "onIabPurchaseFinished - dev payload: " + payload + ", tk: " + newTransactionKey );
					
					// A payload other than the current key means the purchase does not belong to
					// this dialog's transaction, so it is cancelled, not recorded as paid.
					if ( !payload.equals( newTransactionKey ) ) {
				
						Log.e( "WAYN_PT_T", "wrong key: " );
						Stats.trackEvent( getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.CONNECTION, "purchase_error (wrong key)" );  
						common.MsgBox( "Sorry, there was error processing your request. Please try again.", null );
						setTransCancel( newTransactionKey );
						
					}
					else {			
						
						// The dialog is closed before the save starts; the save thread's handler
						// calls hideFilter again, and that call's exceptions are swallowed.
						hideFilter();
						Log.e( "WAYN_P_T", "onIabPurchaseFinished - start trans success" );
						
						Log.e( "WAYN_P_T", "puchase: " + purchase.toString() );
						
						Stats.trackEvent( getActivity().getApplicationContext(), Stats.EventCategory.VIP, Stats.EventAction.CONNECTION, "purchase_success" );
						setTransSuccess( newTransactionKey, purchase.getToken(), purchase.getOrderId(), purchase.getSku() );
						
					} // end of if not wrong key
					
				} // end of if resul failure
				
			} // end of if mHelper is null			
			
		} // end of onIabPurchaseFinished			
		
	}; // end of mPurchaseFinishedListener
	
	/**
	 * Exercises the flow with the reserved static test product. It first consumes any owned copy
	 * so the test purchase can be bought again, then launches the flow with the current key. If
	 * the inventory is null or holds no such purchase, it launches at once.
	 */
	private void consumeTest() {
		
		Log.e( "WAYN_P_T", "consume - start inv async" );
		
		// lets try consuming this to test
		mHelper.queryInventoryAsync( false, new IabHelper.QueryInventoryFinishedListener() {
			
			public void onQueryInventoryFinished( IabResult result, Inventory inv ) {
			
				Log.e( "WAYN_P_T", "consume - inv async complete: result: " + result.getMessage() );
				
				if ( inv == null ) {
					
					mHelper.launchPurchaseFlow( (Activity) _context, "android.test.purchased", 10001, mPurchaseFinishedListener, newTransactionKey );

				}
				else {
					
					Purchase p = inv.getPurchase( "android.test.purchased" );
					Log.e( "WAYN_P_T", "consume - p is: " + ((p == null) ? "null" : p.toString()) );
					
					if ( p != null ) {
					
						Log.e( "WAYN_P_T", "consume - consume p" );
						
						// The purchase flow is relaunched after the consume, whatever its result.
						mHelper.consumeAsync( p, new IabHelper.OnConsumeFinishedListener() {
							
							public void onConsumeFinished( Purchase purchase, IabResult result ) {
							                 							                 	
								Log.e( "WAYN_P_T", "consume - p consume result: " + result.getMessage() );
								
								mHelper.launchPurchaseFlow( (Activity) _context, "android.test.purchased", 10001, mPurchaseFinishedListener, newTransactionKey );

							} // end of onConsumeFinished
									
						} );
					
					}
					else {
						
						mHelper.launchPurchaseFlow( (Activity) _context, "android.test.purchased", 10001, mPurchaseFinishedListener, newTransactionKey );
						
					}

				} // end of if inv not equal null
				
			} // end of onQueryInventoryFinished
			
		} );
		
	} // end of consumeTest
	
} // end of PaymentDialog
