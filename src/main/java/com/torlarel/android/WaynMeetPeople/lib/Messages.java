/*
 * Wraps the member's messaging calls to the remote API and turns its JSON replies into MessageItem
 * objects. Every request puts the member key from the constructor into a parameter table and
 * passes it to OpenApiReader.createSnapshot. The list and single-message fetches all go through
 * parseMessages, which fills a MessageBuilder per JSON row and copies it into a MessageItem. The
 * last fetched list and its folder are kept in messageList and loadedBox, so a later getMessageBox
 * call can return them without a request.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.text.Html;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages {	
	
	// Number of messages to get per 'page' (i.e. request) to the API
	private final int PAGE_SIZE = 0;
	
	private int _member_key;
	private OpenApiReader _api;
	/**
	 * Last list built by either getMessageBox overload; getMessage sets it to null, which forces
	 * the next caching getMessageBox call to fetch again.
	 */
	private ArrayList<MessageItem> messageList;

	/**
	 * Folder of the most recent list fetch; getMessage does not change it.
	 */
	private BOX_TYPE loadedBox;
	
	public boolean isLoaded(BOX_TYPE folder) {
		return (loadedBox != null && loadedBox == folder);
	}
	
	/**
	 * Fetches only when doReload is true, the folder differs from loadedBox, or messageList is
	 * null; otherwise returns the cached list as it is. includeWaynMessages only takes effect on a
	 * fetch, so a cached list keeps whatever filtering it was built with.
	 */
	public ArrayList<MessageItem> getMessageBox(BOX_TYPE folder, boolean doReload, boolean includeWaynMessages) {
		if (doReload || Messages.this.loadedBox != folder || Messages.this.messageList == null){

			messageList = new ArrayList<MessageItem>();
			
			Hashtable<String,String> parameters = new Hashtable<String,String>();
			parameters.put("member_key",String.valueOf(_member_key));
			parameters.put("folder_type",folder.getType());
			parameters.put("page_num", "1");
			parameters.put("page_size", String.valueOf(PAGE_SIZE));
			parameters.put("sort", "desc");
			parameters.put("order_by","date_sent");
			parameters.put("include_message_body","1");
			parameters.put("noStripHTML","1");
			
			// Both list overloads use the same inbox call and pick the folder through folder_type.
			String jsonData = _api.createSnapshot("MessagesGetInbox", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER , parameters, null);
			messageList = parseMessages(jsonData, folder, includeWaynMessages);

			Messages.this.loadedBox = folder;
		}

		return messageList;
	}
	
	/**
	 * Set by parseMessages from the response count only when the response is OK; a failed response
	 * leaves the previous value.
	 */
	public int TotalRecordCount;
	
	/**
	 * Always fetches, then replaces messageList and loadedBox with this page, so a later caching
	 * call for the same folder returns this page.
	 */
	public ArrayList<MessageItem> getMessageBox (BOX_TYPE folder, int pageSize, int page, boolean includeWaynMessages){
		messageList = new ArrayList<MessageItem>();
		
		Hashtable<String,String> parameters = new Hashtable<String,String>();
		parameters.put("member_key",String.valueOf(_member_key));
		parameters.put("folder_type",folder.getType());
		parameters.put("page_num", String.valueOf(page));
		parameters.put("page_size", String.valueOf(pageSize));
		parameters.put("sort", "desc");
		parameters.put("order_by","date_sent");
		parameters.put("include_message_body","1");
		parameters.put("noStripHTML","1");
		
		String jsonData = _api.createSnapshot("MessagesGetInbox", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER , parameters, null);
		messageList = parseMessages(jsonData, folder, includeWaynMessages);

		Messages.this.loadedBox = folder;
		
		return messageList;
	}
	
	/**
	 * Returns the first parsed item, or null when the response is not OK, has no rows, or its only
	 * row is a WAYN message and withWaynMessages is false.
	 */
	public MessageItem getMessage(int message_key, BOX_TYPE folderType, boolean withWaynMessages) {
		
		messageList = new ArrayList<MessageItem>();
		
		Hashtable<String,String> parameters = new Hashtable<String,String>();
		parameters.put("member_key",String.valueOf(_member_key));
		parameters.put("message_key",String.valueOf(message_key));
		parameters.put("folder_type", folderType.getType());
		parameters.put("include_message_body", "1");
		parameters.put("noStripHTML","1");
		
		String jsonData = _api.createSnapshot("MessagesGetMessage", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, parameters, null);
		messageList = parseMessages(jsonData, folderType, withWaynMessages);
		MessageItem message = null;
		
		if (messageList.size() > 0) {
			message = messageList.get(0);
		}
		
		messageList = null;
		
		return message;
	}
	
	public static final int MESSAGE_LIST_ITEM_LENGTH = 50;
	
	// Parses the API response into message items, skipping WAYN messages unless requested
	public ArrayList<MessageItem> parseMessages (String jsonSource, BOX_TYPE folderType, boolean withWaynMessages){

		ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
			
		// Optional fields sit in their own try blocks; a missing required field (from_key,
		// message_key, subject and so on) throws JSONException to the outer catch, which ends the
		// loop and returns the items parsed before that row.
		try {
			if (_api.isJSONResponseOK(jsonSource)){
				
				TotalRecordCount = _api.getJSONResponseCount(jsonSource);
								
				JSONArray jRSArray = _api.getJSONArrayFromRS(jsonSource);
				JSONObject tmpJSONobject;
				if (jRSArray != null){
					
					int rsArrayLength = jRSArray.length();
					
					for (int i = 0; i < rsArrayLength; i++) {
						MessageBuilder messageItem = new MessageBuilder();
						tmpJSONobject = jRSArray.getJSONObject(i);
						try {
							messageItem.to_key = tmpJSONobject.getInt("to_key");
						} catch (Exception e1) {
							// do nothing
						}
						try {
							// Builder strings start as "", so += leaves just the JSON value, and a
							// missing field stays "".
							messageItem.to_name += tmpJSONobject.getString("to_name");
						} catch (Exception e1) {
							// do nothing
						}
						try {
							// When message_read is absent the builder default of true is kept, so
							// the item counts as read.
							messageItem.read = (tmpJSONobject.getInt("message_read") != 0);
						} catch (Exception e1) {
							// do nothing
						}
						try {
							messageItem.isWaynMessage = tmpJSONobject.getInt("isWaynMessage");
						} catch (Exception e1) {
							messageItem.isWaynMessage = 0;
						}
						messageItem.from_key = tmpJSONobject.getInt("from_key");
						messageItem.message_key = tmpJSONobject.getInt("message_key");
						messageItem.folder_key = tmpJSONobject.getInt("folder_key");
						messageItem.folder_type = folderType;
						messageItem.from_name += tmpJSONobject.getString("from_name");
						messageItem.subject += tmpJSONobject.getString("subject");
						messageItem.message += tmpJSONobject.getString("message");
						messageItem.message_truncated = "";		
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						try {
							// A string that does not match this pattern leaves date_sent null; a
							// missing date_sent key still goes to the outer catch.
							messageItem.date_sent = df.parse(tmpJSONobject.getString("date_sent"));
						} catch (ParseException e) {
							// do nothing - means its not readable, so its empty
						}
						messageItem.thread_key = tmpJSONobject.getInt("thread_key");
						messageItem.profile_photo_key = tmpJSONobject.getInt("profile_photo_key");
						messageItem.profile_photo_url  += tmpJSONobject.getString("profile_photo_url");
						messageItem.member_sex += tmpJSONobject.getString("member_sex");
						messageItem.member_country += tmpJSONobject.getString("member_country");
						messageItem.member_town += tmpJSONobject.getString("member_town");
						try {
							int to_member_priority = tmpJSONobject.getInt("sent_as_priority");
							// Only a value of exactly 1 marks priority; 0, 2 or a missing key
							// leave it false.
							if (to_member_priority == 1) {
								messageItem.sent_as_priority = true;
							}
						} catch (Exception e) {
							//ignore
						}

						try {
							messageItem.to_forename += tmpJSONobject.getString("to_forename");
						} catch (Exception e) {
							//ignore
						}
						try {
							messageItem.to_surname += tmpJSONobject.getString("to_surname");
						} catch (Exception e) {
							//ignore
						}
						try {
							messageItem.to_member_town += tmpJSONobject.getString("to_member_town");
						} catch (Exception e) {
							//ignore
						}
						
						if (messageItem.isWaynMessage == 0 || withWaynMessages) {
							// This first copy only feeds replaceWaynTags, which needs the message
							// with <br> already turned into newlines by the MessageItem
							// constructor. MessageItem copies fields when built, so
							// message_truncated must be set on the builder before the second copy.
							// The stored message keeps the placeholders; only message_truncated
							// shows the replaced text.
							MessageItem newMessage = new MessageItem(messageItem);
							String replacedMessage = replaceWaynTags(newMessage);
							messageItem.message_truncated = formatAndTruncateMessage(replacedMessage, MESSAGE_LIST_ITEM_LENGTH); //important! need to set truncated again after wayn tags replaced
							messageItems.add(new MessageItem(messageItem));
						}

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return messageItems;
	}

	/**
	 * Each recipient placeholder is matched in three spellings, two HTML-escaped and one raw, and
	 * replaced with the recipient's forename, surname or town. A builder-made item has "" for a
	 * missing field, so its placeholder is simply removed.
	 */
	public static String replaceWaynTags(MessageItem message) {
		// first clear all unsupported tags
		String messageTmp = message.message().replace("blank\"&gt;", "");
		messageTmp = messageTmp.replace("blank&quot;&amp;gt;", "");
		// second do the replace with correct MEMBER fields
		messageTmp = messageTmp.replace("&lt;@@MEMBER&lt;u&gt;FORENAME&gt;", message.to_forename());
		messageTmp = messageTmp.replace("&lt;@@MEMBERFORENAME&gt;", message.to_forename());
		messageTmp = messageTmp.replace("<@@MEMBER_FORENAME>", message.to_forename());
		
		messageTmp = messageTmp.replace("&lt;@@MEMBER&lt;u&gt;SURNAME&gt;", message.to_surname());
		messageTmp = messageTmp.replace("&lt;@@MEMBERSURNAME&gt;", message.to_surname());
		messageTmp = messageTmp.replace("<@@MEMBER_SURNAME>", message.to_surname());
		
		messageTmp = messageTmp.replace("&lt;@@MEMBER&lt;u&gt;LOCATION&gt;", message.to_member_town());
		messageTmp = messageTmp.replace("&lt;@@MEMBERLOCATION&gt;", message.to_member_town());
		messageTmp = messageTmp.replace("<@@MEMBER_LOCATION>", message.to_member_town());
		
		return messageTmp;
	}

	/**
	 * Html.fromHtml removes tags and decodes entities, so escaped text such as &lt;b&gt; turns
	 * into literal brackets that the regexes below then strip.
	 */
	private String formatAndTruncateMessage(String message, int truncatePos) {
		String retVal;
		
		retVal = Html.fromHtml(message).toString();
		retVal = retVal.replaceAll("<(.*?)\\>", " "); //Removes all items in brackets
		// Matches from a '<' to the end of its line, for a bracket the previous line left with no
		// closing '>' on the same line.
		retVal = retVal.replaceAll("<(.*?)\\\n", " "); //Must be underneath
		// Removes, on the first line holding a '>', everything from the start of that line through
		// the first '>'; only one such match is replaced.
		retVal = retVal.replaceFirst("(.*?)\\>", " "); //Removes any connected item to the last bracket
		retVal = retVal.replaceAll("&nbsp;", " "); //Removes weird character artifact
		retVal = retVal.replaceAll("&amp;", " "); //Removes weird character artifact
		retVal = retVal.trim(); //So no white space at beginning or end
		
		// Cuts by character count: with the list length of 50, an 80-character text keeps its
		// first 50 characters, and 50 or fewer stay whole.
		if (retVal.length() > truncatePos)
			retVal = retVal.substring(0, truncatePos);
		
		return retVal;
	}

	public void DeleteMessage(int message_key) {
		Hashtable<String,String> parameters = new Hashtable<String,String>();
		parameters.put("member_key",String.valueOf(_member_key));
		parameters.put("message_key",String.valueOf(message_key));
		
		// The reply is ignored, as in the status, send and feedback calls below.
		_api.createSnapshot("MessagesDeleteMessage", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER , parameters, null);
	}

	public void MarkRead(int message_key) {
		MarkMessage(message_key,1);
	}
	
	public void MarkUnread(int message_key) {
		MarkMessage(message_key,0);
	}
	
	private void MarkMessage(int message_key, int status) {
		Hashtable<String,String> parameters = new Hashtable<String,String>();
		parameters.put("member_key",String.valueOf(_member_key));
		parameters.put("message_key",String.valueOf(message_key));
		// 1 marks the message read and 0 unread, as passed by MarkRead and MarkUnread.
		parameters.put("status", String.valueOf(status));
		
		_api.createSnapshot("MessagesChangeMessageStatus", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, parameters, null);
	}
	
	public void SendMessage(String recipients, String subject, String message, MESSAGE_ACTION message_action, int message_key) {
		// Sends without priority.
		SendMessage(recipients, subject, message, message_action, message_key, false);
	}
	
	public void SendMessage(String recipients, String subject, String message, MESSAGE_ACTION message_action, int message_key, boolean priority) {
		Hashtable<String,String> parameters = new Hashtable<String,String>();
		parameters.put("member_key",String.valueOf(_member_key));
		parameters.put("recipients", recipients);
		parameters.put("subject", subject);
		// Newlines go out as <br>; the MessageItem constructor turns <br> back into newlines when
		// messages are read.
		message = message.replace("\n", "<br>");
		parameters.put("message", message);
		parameters.put("message_action", message_action.getType());
		parameters.put("message_key",String.valueOf(message_key));
		// When priority is false the key is left out entirely rather than sent as 0.
		if (priority) {
			parameters.put("send_as_priority","1");
		}
		_api.createSnapshot("MessagesSendNew", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, parameters, null);
	}
	
	public void SendFeedback(String message){
		Hashtable<String,String> parameters = new Hashtable<String,String>();
		parameters.put("member_key",String.valueOf(_member_key));
		parameters.put("msgbody",message);
		
		_api.createSnapshot("GeneralFeedbackToSupport", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, parameters, null);
	}
	
	/**
	 * No request happens here; every later call sends this member key with its request through
	 * api.
	 */
	public Messages(int member_key, OpenApiReader api){
		_api = api;
		_member_key = member_key;
	}
	
	/**
	 * The one-letter code is what the API gets as folder_type; the name is a display label.
	 */
	public enum BOX_TYPE {
		INBOX("I","Inbox"),
		UNREAD("U","Unread"),
		SENT("S","Sent"),
		DRAFTS("D","Drafts");
		
		private final String type;
		private final String name;
		
		private BOX_TYPE(String type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public String getType() {
			return type;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * Null or an unknown code such as "X" falls back to INBOX.
		 */
		public static BOX_TYPE fromType(String str){

			if (str == null) return INBOX;

			if (str.equals(INBOX.type)) return INBOX;
			if (str.equals(UNREAD.type)) return UNREAD;
			if (str.equals(SENT.type)) return SENT;
			if (str.equals(DRAFTS.type)) return DRAFTS;

			return INBOX;
		}
	}
	
	public enum MESSAGE_ACTION {
		NEW("N"),
		REPLY("R"),
		FORWARD("F");
		
		private final String type;
		
		private MESSAGE_ACTION(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
		
		/**
		 * Null, "N" and any unknown code all give NEW.
		 */
		public static MESSAGE_ACTION fromType(String str) {

			if (str == null) return NEW;

			if (str.equals(REPLY.type)) return REPLY;
			if (str.equals(FORWARD.type)) return FORWARD;

			return NEW;
		}
	}
	
	/**
	 * Mutable holder that parseMessages fills for one JSON row. The "" defaults let the += appends
	 * yield just the JSON value, and read starts true.
	 */
	public class MessageBuilder {
		private int to_key;
		private int from_key;
		private int message_key;
		private int folder_key;
		private BOX_TYPE folder_type;
		private String from_name = "";
		private String to_name = "";
		private String subject = "";
		private String message = "";
		private String message_truncated = "";
		private boolean read = true;
		private Date date_sent;
		private int isWaynMessage;	
		private int thread_key;
		private int profile_photo_key;
		private String profile_photo_url = "";
		private String member_sex = "";
		private String member_country = "";
		private String member_town = "";
		private boolean sent_as_priority  = false;
		private String to_forename = "";
		private String to_surname = "";
		private String to_member_town = "";
	}
	
	/**
	 * Public fields let callers change an item after it is built. The no-arg constructor leaves
	 * every string and the date null, unlike items built from a MessageBuilder.
	 */
	public static final class MessageItem implements Serializable{
		public int _to_key;
		public int _from_key;
		public int _message_key;
		public int _folder_key;
		public String _from_name;
		public String _to_name;
		public String _subject;
		public String _message;
		public String _message_truncated;
		public boolean _read;
		public Date _date_sent;
		public int _isWaynMessage;
		public int _thread_key;
		public int _profile_photo_key;
		public String _profile_photo_url;
		public String _member_sex;
		public String _member_country;
		public String _member_town;
		public boolean _sent_as_priority;
		public BOX_TYPE _folder_type;
		public String _to_forename;
		public String _to_surname;
		public String _to_member_town;
		
		public int to_key(){ return _to_key;}
		public int from_key(){ return _from_key;}
		public int message_key(){ return _message_key;}
		public int folder_key(){ return _folder_key;}
		public String from_name(){ return _from_name;}
		public String to_name(){ return _to_name;}
		public String subject(){ return _subject;}
		public String message(){ return _message;}
		public String message_truncated(){ return _message_truncated;}
		public boolean read(){ return _read;}
		public Date date_sent () {return _date_sent;}
		public int isWaynMessage() {return _isWaynMessage;}
		public int thread_key() {return _thread_key;}
		public int profile_photo_key() {return _profile_photo_key;}
		public String profile_photo_url() { return _profile_photo_url;}
		public String member_sex() {return _member_sex;}
		public String member_country() {return _member_country;}
		public String member_town() {return _member_town;}
		public boolean sent_as_priority() {return _sent_as_priority;}
		public String to_forename() {return _to_forename;}
		public String to_surname() {return _to_surname;}
		public String to_member_town() {return _to_member_town;}
		
		public MessageItem(MessageBuilder messageBuilder){
			_to_key = messageBuilder.to_key;
			_from_key = messageBuilder.from_key;
			_message_key = messageBuilder.message_key;
			_folder_key = messageBuilder.folder_key;
			_from_name = messageBuilder.from_name;
			_to_name = messageBuilder.to_name;
			_subject = messageBuilder.subject;
			_message = messageBuilder.message.replace("<br>", "\n");
			_message_truncated = messageBuilder.message_truncated;
			_read = messageBuilder.read;
			_date_sent = messageBuilder.date_sent;
			_isWaynMessage = messageBuilder.isWaynMessage;
			_thread_key = messageBuilder.thread_key;
			_profile_photo_key = messageBuilder.profile_photo_key;
			_profile_photo_url = messageBuilder.profile_photo_url;
			_member_sex = messageBuilder.member_sex;
			_member_country = messageBuilder.member_country;
			_member_town = messageBuilder.member_town;
			_sent_as_priority = messageBuilder.sent_as_priority;
			_folder_type = messageBuilder.folder_type;
			_to_forename = messageBuilder.to_forename;
			_to_surname = messageBuilder.to_surname;
			_to_member_town = messageBuilder.to_member_town;
		}
		
		public MessageItem() {
			
		}
		
		public String getContextFixedFromName() {
			// For a Sent item the other party is the recipient, so SENT gives _to_name and every
			// other folder gives _from_name; the key method below follows the same rule.
			return (_folder_type == BOX_TYPE.SENT ? _to_name : _from_name);
		}
		
		public int getContextFixedFromKey() {
			return (_folder_type == BOX_TYPE.SENT ? _to_key : _from_key);
		}
	}
}
