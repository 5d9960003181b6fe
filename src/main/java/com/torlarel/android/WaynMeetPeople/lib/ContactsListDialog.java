/*
 * Shows the member's contacts in a dialog, loading them ten per page on background threads and
 * narrowing them by name as text is typed. The constructor inflates the view and wires three
 * listeners: the filter box, a scroll listener that asks for the next page when the last row comes
 * into view, and a click listener that passes the chosen contact's name and key to the
 * ContactsListDialogListener and closes the dialog. showDialog builds the AlertDialog and starts
 * the first ContactsLoader. Each loader fetches one page into tempList and signals its Handler,
 * which appends a non-empty page to contacts and refreshes the SearchAdapter. PAGE_CONTACTS,
 * loadingPage and tempList are shared between loader threads and the UI thread.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.torlarel.android.WaynMeetPeople.R;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ContactsListDialog extends DialogFragment {
	/**
	 * Number of contacts asked for per page, and also the value contactsRecordCount must reach
	 * before scrolling asks for another page.
	 */
	private int PAGE_SIZE = 10;
	/**
	 * Number of the last page requested. Starting at 0 makes the first ContactsLoader run ask for
	 * page 1, and the handler uses the value 1 to tell the first page from later ones.
	 */
	private int PAGE_CONTACTS = 0;
    /**
     * Total record count reported by the last load; while it is below PAGE_SIZE the scroll
     * listener requests no further page.
     */
    int contactsRecordCount = 0;
	
	private EditText filterText = null;
	private TextWatcher filterTextWatcher;
	ArrayList<Person> contacts;
	ArrayList<Person> searchlist;
	SearchAdapter contactsAdapter;
	ContactList contactsList;
	
	/**
	 * Set by showDialog and cleared when the first non-empty page shows the dialog, so isRunning
	 * reports true during the initial load before anything is visible.
	 */
	boolean running = false;
	/**
	 * Keeps scroll events from starting overlapping loads: set when scrolling starts a load and
	 * cleared by the handler on the UI thread.
	 */
	boolean loadingPage = false;
	
	Context _context;
	ContactsListDialogListener listener;
	AlertDialog alert;
	
	ContactList contactList;

	WaynCommon common;
	
	ListView mListview;
	AQuery listAq;
	/**
	 * Page most recently fetched; written on the loader thread before the message is sent and read
	 * by the handler afterwards.
	 */
	ArrayList<Person> tempList;
	
	/**
	 * Dialog content inflated once here and handed to each AlertDialog built by showDialog.
	 */
	View v;
	
	public interface ContactsListDialogListener {
		void contactSelected(String name, String member_key);
	}
	
	
	/**
	 * Builds the view and listeners but loads nothing; showDialog must follow, since the handler
	 * reads alert when the first page arrives.
	 */
	public ContactsListDialog(Context context, ContactsListDialogListener listener, int member_key, OpenApiReader api)
	{
		contactsList = new ContactList(member_key, api);
		
		_context = context;
		this.listener = listener;
		
		contactList = new ContactList(member_key, api);
		common = new WaynCommon(_context);
		
		v = LayoutInflater.from(_context).inflate(R.layout.contacts_list_dialog, null);
		
		
		
	    filterTextWatcher = new TextWatcher() {

		    // Filtering completes asynchronously, and the adapter swaps in the matching list only
		    // when publishResults runs, so the notify below redraws the list as it was before this
		    // text.
		    public void afterTextChanged(Editable s) {
		    	
		    	contactsAdapter.getFilter().filter(s);
		    	
		    	contactsAdapter.notifyDataSetChanged();
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		    };
		    filterText = (EditText) v.findViewById(R.id.contacts_list_filter);
		    	filterText.addTextChangedListener(filterTextWatcher);

		    	
		    	
		    	
		    	// list 
			    mListview = (ListView) v.findViewById(R.id.dialog_contacts_list);
			    
			    mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			    	private int priorFirst = -1;    // We need to keep track of what we started with.

			    	@Override
			    	public void onScrollStateChanged(AbsListView view, int scrollState) {
			    	// Nothing needs to be done here.
			    	}

			    	@Override
			    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			    	// Fires only when the last row is on screen. Example: with 10 rows, first
			    	// visible 4 and 6 visible, 4 + 6 = 10, so a page is requested; priorFirst then
			    	// holds 4, so later scroll events at the same position do not repeat the
			    	// request.
			    	if (firstVisibleItem < totalItemCount)
			    		if (firstVisibleItem + visibleItemCount == totalItemCount){
			    			if (firstVisibleItem != priorFirst){   // case where we're sitting idle at the bottom and keep calling if so.
			    				if (contactsRecordCount>=PAGE_SIZE && !loadingPage) {// end of record paging.
			    					loadingPage = true;
			    					addContacts();
			    					// A first visible row of 0 is not recorded, so in that
			    					// position only loadingPage stops repeated requests.
			    					if (firstVisibleItem > 0) priorFirst = firstVisibleItem;
			    					// Shows the loading indicator on the last visible row; getView
			    					// hides it again whenever a row is rebound, as happens after
			    					// the new page is added.
			    					view.getChildAt(visibleItemCount-1).findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
			    				}
			    			}
			    	}
			    	}

			    	});
			    
			    
			    	mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    		// getView attached the holder as the row's tag, so it carries the Person
			    		// bound to this row even after filtering has changed the list.
			    		ViewHolder holder = (ViewHolder) v.getTag();
			    		
			        	
			    		listener.contactSelected(holder.person.name(), Integer.toString(holder.person.member_key()));
			    		alert.dismiss();
			        }
			    	
			    	});
			    
			    	
					listAq = new AQuery(_context);
		    	
	}
	
	public void showDialog()
	{
			alert = null;
			running = true;
			
			common.progressShow("");


			
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setTitle("Contacts");
			
			builder.setView(v);
			
			// The dialog is created but not shown here; the handler shows it only when the first
			// page is non-empty, and shows a message box otherwise.
			alert = builder.create();
			
		loadContacts();
	}
	
	
	private void loadContacts()
	{
		
		
		    // Constructing ContactsLoader on the calling thread also creates its Handler, which
		    // binds to that thread's looper, so result handling runs on the UI thread when
		    // showDialog is called from it.
		    Thread thread = new Thread(new ContactsLoader());
	        thread.start();
		
	}
		
		
	private void addContacts()
	{
			    
	        // Called from the scroll listener on the UI thread, so this loader's Handler also
	        // delivers its page back to the UI thread.
	        Thread thread = new Thread(new ContactsLoader());
		        thread.start();
	}
			
	public boolean isRunning()
	{
		// True while the first load is in progress or, failing that, while the dialog is on
		// screen; false before showDialog creates a dialog.
		if (!running)
		{
			if (alert != null)
			{
				if (alert.isShowing())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}

		}
		else
		{
			return true;
		}
	}
	
	
	
	// Loads the next page of contacts in the background and updates the list on the UI thread
	private class ContactsLoader implements Runnable
	{
		@Override
		public void run() {
				
				// Incremented before the fetch, so each run asks for the page after the last one
				// requested.
				PAGE_CONTACTS++;
				tempList = contactList.loadMembers(PAGE_SIZE, PAGE_CONTACTS);
	            contactsRecordCount = contactList.TotalRecordCount;
				// The Handler posts to the looper of the thread that built this loader, moving the
				// list update off this worker thread.
				ContactsHandler.sendEmptyMessage(0);
		}
		
		private Handler ContactsHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        			        	
	        	common.progressDismiss();
	        	loadingPage = false;
	        	  
	        	  if (tempList.size() > 0)
	        	  {
		        		  if (!alert.isShowing())
		        		  {
			        		  alert.show();
			        		  running = false;
		        		  }
		        		  
			        	  if (contacts == null)
			        	  {
			        		  contacts = new ArrayList<Person>();  
			        	  }
			        	  
			        	  // After this line searchlist and contacts are the same list, so the
			        	  // adapter built for the first page displays the list that later pages
			        	  // append to.
			        	  contacts.addAll(tempList);
			        	  searchlist = contacts;
			        	  
			        	  // The first page creates the adapter over the shared list. Later pages
			        	  // were already appended to that list, so the filter source is refreshed
			        	  // and the current filter applied again.
			        	  if (PAGE_CONTACTS==1)
			        	  {
					        	contactsAdapter = new SearchAdapter(searchlist);
					        	mListview.setAdapter(contactsAdapter);
			        	  }
			        	  else
			        	  {
				  	        contactsAdapter.originalItems = (ArrayList<Person>) contacts.clone();
				  	        // Reapplies the current filter text to the refreshed copy, so newly
				  	        // loaded contacts that match appear and non-matching ones stay hidden.
				  	        contactsAdapter.getFilter().filter(filterText.getText());
			        		  contactsAdapter.notifyDataSetChanged();
			        	  }
	        	  }
	        	  else
	        	  {
	        		  if (PAGE_CONTACTS==1)
	        		  {
		        		  // An empty first page means there are no contacts: the dialog is not
		        		  // shown and a message box appears instead.
		        		  if (alert.isShowing()) alert.dismiss();
		        		  common.MsgBox("You have no contacts to display", null);
	        		  }
	        		  else
	        		  {
	        			  // A failed later page is asked for again on the next scroll.
	        			  PAGE_CONTACTS--;
	        			  contactsAdapter.notifyDataSetChanged();
	        			  
	        		  }
	        	  }
	        	  
	        }
		};
	}
	

	  /**
	   * Each row view keeps one of these as its tag, so getView can reuse the child views and the
	   * click listener can reach the bound Person.
	   */
	  public class ViewHolder{
	      public RelativeLayout background;
	      public ImageView profilepic;
	      public TextView forename;
	      public LinearLayout itemLoading;
	      public int position;
	      public Person person;
	  }
	  
	  
	  
	  /**
	   * Backs the contact list: items is what the list displays and originalItems is the set that
	   * filtering searches.
	   */
	  public class SearchAdapter extends BaseAdapter implements Filterable {

	        private ArrayList<Person> items;
	        private ArrayList<Person> originalItems;
	        private ContactItemFilter filter;

	        SearchAdapter(ArrayList<Person> items) {
	            this.items = items;
	            // Shallow copy of the loaded pages, refreshed as pages arrive. The filter always
	            // searches this copy and swaps items for its results.
	            originalItems = (ArrayList<Person>) this.items.clone();
	        }

	        /**
	         * Reuses convertView when one is passed in, taking child views from its ViewHolder
	         * instead of inflating and looking them up again.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;

	            ViewHolder holder;
	            if (v == null) {
	                v = LayoutInflater.from(_context).inflate(R.layout.item_contacts_list, null);
	                
	            	holder = new ViewHolder();
	                holder.background = (RelativeLayout)v.findViewById(R.id.background);
	                holder.itemLoading = (LinearLayout)v.findViewById(R.id.itemLoading);
	                holder.forename = (TextView)v.findViewById(R.id.forename); 
		        	WCommon.setVeryLightFont(holder.forename);
	                holder.profilepic = (ImageView)v.findViewById(R.id.profilepic);
	                v.setTag(holder);
	            }
	            else {holder = (ViewHolder) v.getTag();}
	            	 
	            
	            final Person pers = items.get(position);
	            holder.position = position;
	            holder.person = pers;
	            holder.forename.setText(pers.name());
	            holder.forename.setTag(pers.member_key());
	            	

	                // recycle ties the image request to this row view, so a reused row loads the
	                // new person's photo; the photo is drawn with corners rounded at 45 and falls
	                // back to the no-photo drawable.
	                AQuery aq = listAq.recycle(v);
	        		int round = 45;
	        		
	        		ImageOptions options = new ImageOptions();
	        		options.round = round;
	        		options.fallback = R.drawable.pic_nophoto;
	        		
	        		 aq.id(holder.profilepic).image(pers.profile_photo(), options);

	            
	            holder.background.setTag(holder);
	            // Rebinding always hides any loading indicator the scroll listener showed on this
	            // row.
	            holder.itemLoading.setVisibility(View.GONE);
	            holder.background.setVisibility(View.VISIBLE);
	            
	            return (v);
	        }

	    
	        public int getCount() {
	            return items.size();
	        }

	        public Person getItem(int position) {
	            return items.get(position);
	        }

	        public long getItemId(int position) {
	            return position;
	        }
	        
	        @Override
	        public Filter getFilter() {
	            if (filter == null)
	                filter = new ContactItemFilter();
	            return filter;
	        }

	        private class ContactItemFilter extends Filter {

	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults results = new FilterResults();
	                // An empty or null constraint returns the full copy, so items becomes
	                // originalItems itself rather than a new list.
	                if (constraint == null || constraint.length() == 0) {
	                    results.values = originalItems;
	                    results.count = originalItems.size();
	                }
	                else {
	                    constraint = constraint.toString().toLowerCase();
	                    ArrayList<Person> list = new ArrayList<Person>();
	                    int count = originalItems.size();
	                    for (int i = 0; i < count; i++) {
	                        final Person item = originalItems.get(i);
	                        // Matches the lower-cased constraint against "forename surname" as a
	                        // whole, or against any single word. Example: for "anna smith", "anna
	                        // s" matches the whole string, "smi" matches the word "smith", and
	                        // "nna" matches neither.
	                        final String value = item.forename().toLowerCase() + " " + item.surname().toLowerCase();
	                        
	                        if (value.startsWith(constraint.toString()))
	                            list.add(item);
	                        else {
	                            final String[] parts = value.split(" ");
	                            for (String part : parts) {
	                                if (part.startsWith(constraint.toString())) {
	                                    list.add(item);
	                                    break;
	                                }
	                            }
	                        }
	                    }
	                    results.values = list;
	                    results.count = list.size();
	                }
	                return results;
	            }

	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {
	                if (results.values != null) {
	                    // Runs on the UI thread, so swapping items and notifying here is what
	                    // updates the visible list.
	                    items = (ArrayList<Person>)results.values;
	                    notifyDataSetChanged();
	                }
	            }
	        }
	    }

	@Override
	public void onDestroyView() {
	    // For a retained fragment, the dialog's dismiss message is cleared before the view is torn
	    // down, so that message is not sent along with it.
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	        super.onDestroyView();
	}

	  
}
