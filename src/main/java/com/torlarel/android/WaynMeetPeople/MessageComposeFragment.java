/*
 * Runs a message compose screen: a recipients field that autocompletes from the member's contacts,
 * subject, body, a priority checkbox, and send and cancel buttons. The draft, the contacts and the
 * loading state live in a RetainedDataObject that outlives the fragment's views. Its two
 * AsyncTasks load contacts and send the message, then call back into the target fragment when it
 * is active, or leave their results for onStart. Views are filled from the retained draft in
 * refreshViews and copied back in onStop. A draft can also go through the activity as a Bundle and
 * be rebuilt in onActivityCreated.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.ContactList;
import com.torlarel.android.WaynMeetPeople.lib.ContactsListDialog;
import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.Person;
import com.torlarel.android.WaynMeetPeople.lib.SpannableContact;
import com.torlarel.android.WaynMeetPeople.lib.SpannedMultiAutoCompleteTextView;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;

public class MessageComposeFragment extends WaynFragment implements ContactsListDialog.ContactsListDialogListener {
  
  /**
   * Used both as the retained fragment tag and as the key for data saved to the activity, as the
   * two getters below show.
   */
  private final static String retainedFragmentTag = "MessageComposeFragmentRetainedTag";
  
  private ContactsAdapter contactsAdapter;
  /**
   * Black taken from the action bar's themed context. It is set in onCreateView and used for the
   * recipients field and for every autocomplete dropdown row.
   */
  private int fixedTextColor;
  
  /**
   * Assigned in onActivityCreated, either newly built or taken back from saved(); every other
   * method assumes it is set.
   */
  private RetainedDataObject retained;
  
  /**
   * The contacts dialog last shown; showContactsListDialog opens a new one only when none exists
   * or this one has stopped running.
   */
  ContactsListDialog cld = null;
  /**
   * Built in onCreateView; gives the member key and api used by the contacts dialog.
   */
  WaynConnector wayn;
  
  /**
   * View holder stored as the tag of each dropdown row, so a reused row skips findViewById.
   */
  public static class Holder {
    public TextView text;
  }
  
  /**
   * LOADING shows the loader and hides the form; CONTENT shows the form and fills it from the
   * retained draft.
   */
  public enum State {
    LOADING,
    CONTENT
  }
  
  /**
   * Snapshot of the draft. The to field holds the spanned recipients text, while
   * recipientsFormatted is filled only when getMessageComposeState is asked to prepare for
   * sending.
   */
  public static class MessageComposeState {
    public CharSequence to = "";
    public CharSequence subject = "";
    public CharSequence message = "";
    public boolean priority = false;
    public String recipientsFormatted = "";
    public int messageKey;
    public String messageAction = "N";
  };
  
  public static class RetainedDataObject extends WaynFragment.RetainedObject {
    public State state = State.LOADING;
    public ArrayList<SpannableContact> contacts = new ArrayList<SpannableContact>();
    public MessageComposeState messageState;
    public boolean viewsInitialized = false;
    /**
     * Send result parked while the fragment is inactive; onStart delivers it once and then clears
     * it.
     */
    public SendMessageAsyncTaskAfterParams sendMessageAferParams = null;
    
    public static class SendMessageAsyncTaskAfterParams {
      public boolean sent;
    }
    
    public RetainedDataObject () {
      
    }
    
    public void resetTargetContactsAdapter () {
      ((MessageComposeFragment)getTargetFragment()).resetContactsAdapter();
    }
    
    public void refreshTargetViews () {
      ((MessageComposeFragment)getTargetFragment()).refreshViews();
    }
    
    public WaynConnector createWaynConnector () {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
      return new WaynConnector(sp, "message_compose");
    }
    
    /**
     * Switches to LOADING and refreshes before starting the task, so the form is hidden while the
     * send runs.
     */
    public void sendMessage (MessageComposeState msg) {
      state = State.LOADING;
      refreshTargetViews();
      WaynConnector connector = createWaynConnector();
      Messages messages = new Messages (connector.member_key(), connector.api);
      new SendMessageAsyncTask(messages, msg).execute();
    }
    
    public void loadContacts () {
      state = State.LOADING;
      refreshTargetViews();
      WaynConnector connector = createWaynConnector();
      ContactList contactList = new ContactList (connector.member_key(), connector.api);
      new ContactsLoaderAsyncTask(contactList).execute();
    }
    
    /**
     * On success returns to the previous fragment; on failure the draft stays in place and an
     * error box is shown.
     */
    public void afterSendMessageAction (SendMessageAsyncTaskAfterParams params) {
      if (params.sent) {
        ((MessageComposeFragment)getTargetFragment()).fragmentSwitcher.setPreviousFragment();
      } else {
        WCommon.showMessageBox(getTargetFragment().getActivity(), false, "", "Invalid contacts in your recipients list, please try to select contact again", null, null);
      }
    }
    
    public class SendMessageAsyncTask extends AsyncTask<Void, Void, Boolean> {
      
      private Messages messages;
      private MessageComposeState msg;
      
      public SendMessageAsyncTask (Messages messages, MessageComposeState msg) {
        this.messages = messages;
        this.msg = msg;
      }
      
      @Override
      protected Boolean doInBackground(Void... params) {
        Boolean b;
        // An empty recipient list skips the network call and yields false, which leads to the
        // invalid-contacts box.
        if (msg.recipientsFormatted.length() > 0) {
          messages.SendMessage(
                  msg.recipientsFormatted,
                  msg.subject.toString(),
                  msg.message.toString(),
                  Messages.MESSAGE_ACTION.fromType(msg.messageAction),
                  msg.messageKey,
                  msg.priority);
          b = true;
        } else {
          b = false;
        }
        
        return b;
      }
      
      @Override
      protected void onPostExecute(Boolean sent) {
        // The state change and the isActive check run under lock(), so the result is either
        // handled now or parked for onStart, as one step.
        synchronized (lock()) {
          SendMessageAsyncTaskAfterParams params = new SendMessageAsyncTaskAfterParams();
          params.sent = sent;
          state = State.CONTENT;
          if (isActive()) {
            afterSendMessageAction(params);
          } else {
            sendMessageAferParams = params;
          }
        }
      }
    }
    
    
    public class ContactsLoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<SpannableContact>> {
      private ContactList contactList;
      
      public ContactsLoaderAsyncTask (ContactList contactList) {
        this.contactList = contactList;
      }
      
      @Override
      protected ArrayList<SpannableContact> doInBackground(Void... params) {
        // Only members with a key above zero become contacts. Example: forename "A", surname "B",
        // key 42 gives display name "A B" and id "42".
        ArrayList<Person> members = contactList.loadMembers();
        ArrayList<SpannableContact> contactsArray = new ArrayList<SpannableContact>();
        for(int i=0;i<members.size();i++) {
          Person contact = members.get(i);
          if (contact.member_key()>0) {
            SpannableContact sc = new SpannableContact(contact.forename() + " " + contact.surname(), Integer.toString(contact.member_key()));
            contactsArray.add(sc);
          }
        }
        
        return contactsArray;
      }
      
      @Override
      protected void onPostExecute(ArrayList<SpannableContact> result) {
        // Replaces the retained list; when inactive, the adapter and views are rebuilt later by
        // onStart.
        synchronized (lock()) {
          state = State.CONTENT;
          contacts = result;
          if (isActive()) {
            resetTargetContactsAdapter();
            refreshTargetViews();
          }
        }
      }
    }
    
    
  }
  
  @Override
  public String getFragmentTitle() {
    return getResources().getString(R.string.messages_compose_title);
  }


  @Override
  public String getRetainedFragmentTag() {
    return retainedFragmentTag;
  }


  @Override
  public String getDataSaveTag() {
    return retainedFragmentTag;
  }
  
  
  
  
  /**
   * Writes the retained draft under the same keys that onActivityCreated reads back; the VIP
   * dialog path calls it right after saveViewsState.
   */
  @Override
  public Bundle generateSaveState() {
    MessageComposeState state = retained.messageState;
    Bundle save = new Bundle();
    save.putCharSequence("to", state.to);
    save.putCharSequence("subject", state.subject);
    save.putCharSequence("message", state.message);
    save.putBoolean("priority", state.priority);
    save.putString("recipients_formatted", state.recipientsFormatted);
    save.putInt("message_key", state.messageKey);
    save.putString("message_action", state.messageAction);
    return save;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // The draft and contacts are set up only when the retained data fragment is new; otherwise the
    // existing object, with any running task, is reused.
    if (isDataFragmentJustCreated()) {
      retained = new RetainedDataObject();
      setSaveObject(retained);
      boolean wasSaved;
      try {
        // Takes the Bundle stored by saveDataToActivity and removes it, so a saved draft is
        // restored only once; a RetainDataException is treated as nothing saved.
        Bundle saved = loadDataFromActivityAndRemove();
        if (saved != null) {
          wasSaved = true;
          MessageComposeState savedState = new MessageComposeState();
          savedState.to = saved.getCharSequence("to");
          savedState.subject = saved.getCharSequence("subject");
          savedState.message = saved.getCharSequence("message");
          savedState.priority = saved.getBoolean("priority");
          savedState.recipientsFormatted = saved.getString("recipients_formatted");
          savedState.messageKey = saved.getInt("message_key");
          savedState.messageAction = saved.getString("message_action");
          retained.messageState = savedState;
        } else {
          wasSaved = false;
        }
      } catch (WCommon.FragmentSwitcher.RetainDataException e) {
        wasSaved = false;
      }
      // No saved draft, so the draft comes from the fragment arguments, which must be present
      // here.
      if (!wasSaved) {
        //build message compose state from args
        retained.messageState = new MessageComposeState();
        Bundle extras = getArguments();
        retained.messageState.messageKey = extras.getInt("message_key", 0);
        int recipient_key = extras.getInt("recipient_key", 0);
        // A recipient is prefilled only for a positive key, as one contact span with the given
        // name.
        if (recipient_key>0) {
          SpannableContact sc = new SpannableContact(extras.getString("recipient_name"), Integer.toString(recipient_key));
          retained.messageState.to = sc.getSpannableCharSequence();
          requestSubjectFocus();
        }
        
        // getString may give null here, hence the null check before comparing with the reply type.
        retained.messageState.messageAction = extras.getString("message_action");
        if (retained.messageState.messageAction != null
                && retained.messageState.messageAction.equals(Messages.MESSAGE_ACTION.REPLY.getType())) {
          String subject = extras.getString("subject");
          // Example: a reply to subject "Hello" starts with subject "RE: Hello".
          retained.messageState.subject = "RE: " + subject;
          requestMessageFocus();
        }
        
        // New drafts start with priority set to match the member's VIP status.
        retained.messageState.priority = WCommon.isLoggedMemberVIP();
      }
      // Contacts are fetched again even when a saved draft was restored, since only the draft is
      // kept in the Bundle.
      retained.loadContacts();
    } else {
      // Reuses the retained object, with its state, draft, contacts and any parked send result.
      retained = (RetainedDataObject)saved();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    Context context = getActivity();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    wayn = new WaynConnector(prefs, "message_compose");
    
    View v = inflater.inflate(R.layout.message_compose_fragment, container, false);
    
    final SpannedMultiAutoCompleteTextView recipients = (SpannedMultiAutoCompleteTextView) v.findViewById(R.id.recipients);
    // This colour is applied here and to each dropdown row in ContactsAdapter.getView.
    fixedTextColor = getSherlockActivity().getSupportActionBar().getThemedContext().getResources().getColor(android.R.color.black);
    recipients.setTextColor(fixedTextColor);
    
    Button contactsButton = (Button) v.findViewById(R.id.compose_show_contacts_button);
    contactsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_COMPOSE, Stats.EventAction.CLICK, "show_contacts");
        showContactsListDialog(wayn.member_key());
      }
    });
    
    //send button
    Button btnSend = (Button) v.findViewById(R.id.btn_send);
    WCommon.setMediumFont(btnSend);
    
    //switch to next field on enter key
    recipients.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only a key event with the Enter key code moves focus; returning true consumes every
        // editor action, including ones with a null event.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          requestSubjectFocus();
        }
        return true;
      }
    });
    
    TextView subject = (TextView) v.findViewById(R.id.subject);
    subject.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          requestMessageFocus();
        }
        return true;
      }
    });
    
    btnSend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_COMPOSE, Stats.EventAction.CLICK, "send");
        MessageComposeState msgState = getMessageComposeState(true);
        // Checks run in order: recipients, subject, body. The first empty one shows a box and
        // nothing is sent. Recipients count only as contact spans, so typed text with no chosen
        // contact is treated as empty.
        if (msgState.recipientsFormatted.equals("")) {
          WCommon.showMessageBox(getActivity(), false, "", "Recipients list is empty", null, null);
        } else if (msgState.subject.toString().equals("")) {
          WCommon.showMessageBox(getActivity(), false, "", "Subject is empty", null, null);
        } else if (msgState.message.toString().equals("")) {
          WCommon.showMessageBox(getActivity(), false, "", "Message body is empty", null, null);
        } else {
          retained.sendMessage(msgState);
        }
      }
    });
    
    
    //cancel button
    Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
    WCommon.setMediumFont(btnCancel);
    
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_COMPOSE, Stats.EventAction.CLICK, "cancel");
        fragmentSwitcher.setPreviousFragment();
      }
    });
    
    //priority checkbox
    CheckBox priorityCheckbox = (CheckBox) v.findViewById(R.id.priority_checkbox);
    // Initial state only; refreshViews sets the checkbox from the draft once the form is shown.
    if (WCommon.isLoggedMemberVIP()) {
      priorityCheckbox.setChecked(true);
    }
    priorityCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (WCommon.isLoggedMemberVIP()) {
          if (isChecked) {
            Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_COMPOSE, Stats.EventAction.CLICK, "priority_check");
          } else {
            Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_COMPOSE, Stats.EventAction.CLICK, "priority_uncheck");
          }
        } else {
          // A member without VIP status cannot keep the box checked; the dialog offers the upgrade
          // and the box is reset below.
          WCommon.showMessageBox(getActivity(), true, "WAYN VIP",
                  "Upgrade your account to send priority messages",
                  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_COMPOSE, Stats.EventAction.CLICK, "show_vip_benefits");
              // The draft is copied from the views and stored in the activity before switching, so
              // onActivityCreated can restore it when this screen is built again.
              saveViewsState();
              saveDataToActivity(generateSaveState());
              fragmentSwitcher.showVipBenefits();
            }
          },
                  null);
          buttonView.setChecked(false);
        }
        
      }
    });
    
    return v;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    Stats.trackView(getActivity(), "MessageCompose");
    // Delivers a send result that finished while the fragment was inactive, then clears it so it
    // is handled once.
    if (retained.sendMessageAferParams != null) {
      retained.afterSendMessageAction(retained.sendMessageAferParams);
      retained.sendMessageAferParams = null;
    }
    // The adapter is rebuilt on every start because onStop drops it.
    resetContactsAdapter();
    refreshViews();
  }
  
  @Override
  public void onStop () {
    // Only saves once refreshViews has filled the form in CONTENT; saving earlier would overwrite
    // the draft with the fields' contents from before they were filled.
    if (retained.viewsInitialized) {
      saveViewsState();
    }
    
    //hide keyboard
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    
    //set adapter to empty
    SpannedMultiAutoCompleteTextView recipients = (SpannedMultiAutoCompleteTextView) getView().findViewById(R.id.recipients);
    // Detaches the adapter from the field and drops this fragment's reference; onStart builds a
    // new one.
    recipients.setAdapter(null);
    contactsAdapter = null;
    
    //clear title
    getSherlockActivity().getSupportActionBar().setTitle("");
    
    super.onStop();
  }
  
  /**
   * Needs getView to be non-null; the async tasks call it only when the fragment is active.
   */
  public void refreshViews () {
    View view = getView();
    LinearLayout loader = (LinearLayout)view.findViewById(R.id.message_compose_loader);
    LinearLayout content = (LinearLayout)view.findViewById(R.id.message_compose_content);
    switch (retained.state) {
      case LOADING:
        loader.setVisibility(View.VISIBLE);
        content.setVisibility(View.INVISIBLE);
      break;
      case CONTENT:
        loader.setVisibility(View.INVISIBLE);
        content.setVisibility(View.VISIBLE);
        
        //refresh data
        SpannedMultiAutoCompleteTextView recipients = (SpannedMultiAutoCompleteTextView)view.findViewById(R.id.recipients);
        TextView subject = (TextView)view.findViewById(R.id.subject);
        TextView message = (TextView)view.findViewById(R.id.message);
        CheckBox priority = (CheckBox)view.findViewById(R.id.priority_checkbox);
        
        recipients.setText(retained.messageState.to);
        subject.setText(retained.messageState.subject);
        message.setText(retained.messageState.message);
        priority.setChecked(retained.messageState.priority);
        
        // Marks that the fields now hold the draft, which lets onStop save them.
        retained.viewsInitialized = true;
      break;
    }
  }
  
  /**
   * Builds a new adapter over the retained contacts; the comma tokenizer lets the field hold
   * several recipients, each completed on its own.
   */
  public void resetContactsAdapter () {
    SpannedMultiAutoCompleteTextView recipients = (SpannedMultiAutoCompleteTextView) getView().findViewById(R.id.recipients);
    contactsAdapter = null;
    contactsAdapter = new ContactsAdapter(retained.contacts);
    recipients.setAdapter(contactsAdapter);
    recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
  }
  
  /**
   * Replaces the retained draft with the current field contents, without building the recipient
   * list.
   */
  public void saveViewsState () {
    retained.messageState = getMessageComposeState(false);
  }
  
  public void requestSubjectFocus () {
  }
  
  public void requestMessageFocus () {
  }
  
  /**
   * Builds a draft from the live fields. Message key and action are not shown in any view, so they
   * are copied from the retained draft.
   */
  public MessageComposeState getMessageComposeState (boolean prepareToSend) {
    View view = getView();
    SpannedMultiAutoCompleteTextView recipients = (SpannedMultiAutoCompleteTextView)view.findViewById(R.id.recipients);
    TextView subject = (TextView)view.findViewById(R.id.subject);
    TextView message = (TextView)view.findViewById(R.id.message);
    CheckBox priority = (CheckBox)view.findViewById(R.id.priority_checkbox);
    
    MessageComposeState msgState = new MessageComposeState();
    msgState.messageKey = retained.messageState.messageKey;
    msgState.messageAction = retained.messageState.messageAction;
    
    if (prepareToSend) {
      Editable buffer = recipients.getText();
      // Recipient ids come only from contact spans in the text. Example: spans with ids 12 and 34
      // give "12,34," with a trailing comma.
      SpannableContact.SpannableContactSpan[] spans = buffer.getSpans(0, buffer.length(), SpannableContact.SpannableContactSpan.class);
      StringBuffer recipientsBuffer = new StringBuffer();
      for (int i=0;i<spans.length;i++) {
        recipientsBuffer.append(spans[i].getContactId() + ",");
      }
      msgState.recipientsFormatted = recipientsBuffer.toString();
    }
    msgState.to = recipients.getText();
    msgState.subject = subject.getText();
    msgState.message = message.getText();
    msgState.priority = priority.isChecked();
    
    return msgState;
  }
  
  /**
   * Any chosen contact comes back through contactSelected.
   */
  public void showContactsListDialog (int member_key) {
    Context context = getActivity();
    if (cld == null) {
      cld = new ContactsListDialog(context, this, member_key, wayn.api);
      cld.showDialog();
    } else if (!cld.isRunning()) {
      cld = new ContactsListDialog(context, this, member_key, wayn.api);
      cld.showDialog();
    }
  }
  
  /**
   * list is what the dropdown shows and gets replaced by filter results; wholeList is the fixed
   * source that every filter pass searches.
   */
  public class ContactsAdapter extends BaseAdapter implements Filterable {
    
    private ArrayList<SpannableContact> list;
    private ArrayList<SpannableContact> wholeList;
    private ContactsFilter filter;
    
    private static final int VERTICAL_PADDING_PX = 10;
    private int verticalPadding;
    
    public ContactsAdapter(ArrayList<SpannableContact> list) {
      this.list = list;
      // The clone gives the filter its own source, so replacing list leaves wholeList as it was.
      wholeList = (ArrayList<SpannableContact>) this.list.clone();
      filter = new ContactsFilter();
      
      float densityScale = 1;
      // Density is read only when the fragment is attached, otherwise 1. Example: density 1.5
      // gives (int)(15 + 0.5) = 15 pixels; density 2 gives 20.
      if (isAdded()) {
        densityScale = getResources().getDisplayMetrics().density;
      }
      verticalPadding = (int)(VERTICAL_PADDING_PX*densityScale + 0.5f);
    }
    
    public int getCount() {
      return list.size();
    }
    
    public Object getItem(int position) {
      return list.get(position);
    }
    
    /**
     * The position doubles as the id, so ids change whenever the filtered list changes.
     */
    public long getItemId(int position) {
      return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
      Holder holder;
      // New rows get the fixed colour and the extra vertical padding; reused rows keep both from
      // their first setup.
      if (convertView==null) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
        
        holder = new Holder();
        holder.text = (TextView) convertView.findViewById(android.R.id.text1);
        holder.text.setTextColor(fixedTextColor);
        convertView.setTag(holder);
        //set vertical padding manually
        convertView.setPadding(convertView.getPaddingLeft(), this.verticalPadding, convertView.getPaddingRight(), this.verticalPadding);
      } else {
        holder = (Holder) convertView.getTag();
      }
      
      SpannableContact sc = list.get(position);
      holder.text.setText(sc.getName());
      
      return convertView;
    }
    
    public Filter getFilter() {
      return filter;
    }
    
    public class ContactsFilter extends Filter {
      
      /**
       * Lower-cases the typed text. A contact matches if its whole lower-cased, trimmed name
       * starts with it, or if any space-separated word does. Example: "cd" matches "Ab Cd" through
       * the word "cd". Blank input leaves values null.
       */
      protected FilterResults performFiltering(CharSequence constraint) {
        String sortValue;
        if (constraint==null) {
          sortValue = "";
        } else {
          sortValue = constraint.toString().toLowerCase();
        }
        
        FilterResults filterResults = new FilterResults();
        if (!TextUtils.isEmpty(sortValue.trim())) {
          ArrayList<SpannableContact> sortedList = new ArrayList<SpannableContact>();
          for (SpannableContact sc : wholeList) {
            if (sc.getName().toLowerCase().trim().startsWith(sortValue)) {
              sortedList.add(sc);
            } else {
              // Reached only when the whole name does not match; break stops a contact from being
              // added twice.
              String nameSplitted[] = sc.getName().toLowerCase().trim().split(" ");
              for (String singleName : nameSplitted) {
                if (singleName.startsWith(sortValue)) {
                  sortedList.add(sc);
                  break;
                }
              }
            }
          }
          
          filterResults.values = sortedList;
          filterResults.count = sortedList.size();
        }
        
        return filterResults;
      }
      
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // Null values, from blank input, leave the last shown list unchanged.
        if (results.values != null) {
          list = (ArrayList<SpannableContact>) results.values;
          notifyDataSetChanged();
        }
        
      }
      
      /**
       * Returns the contact's spanned text, so a picked suggestion goes in as a span with its id,
       * which getMessageComposeState reads when sending.
       */
      public CharSequence convertResultToString(Object resultValue) {
        return (resultValue instanceof SpannableContact)?((SpannableContact)resultValue).getSpannableCharSequence():super.convertResultToString(resultValue);
      }
    }
  }

  /**
   * Adds the dialog's choice to the end of the recipients text as a contact span, so it is sent
   * like an autocompleted contact.
   */
  @Override
  public void contactSelected(String name, String id) {
    SpannableContact sc = new SpannableContact(name, id);
    SpannedMultiAutoCompleteTextView recipients = (SpannedMultiAutoCompleteTextView) getView().findViewById(R.id.recipients);
    recipients.append(sc.getSpannableCharSequence());
  }
  
  /**
   * Removes the retained data fragment, so this draft and contacts are not reused when the screen
   * is opened again. commitAllowingStateLoss lets it run after state has been saved; no Bundle is
   * handed back.
   */
  @Override
  public Bundle fragmentWillBeRemovedFromManager () {
    if (getRetainedFragment() != null) {
      FragmentManager fm = getFragmentManager();
      fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
    }
    return null;
  }
  
}
