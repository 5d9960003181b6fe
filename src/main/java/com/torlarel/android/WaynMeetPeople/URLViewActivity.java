/*
 * Opens web links inside the app by mapping message-page URLs to screens of WaynAndroidActivity. A
 * progress dialog is shown first. Without a connection or a stored member key, it hands off to
 * SplashActivity. Otherwise the intent's data string is tested in order for read-message, inbox
 * and new-message links, and each test runs only while no earlier one succeeded. A read-message
 * link starts MessageLoaderTask, which fetches the message and opens the read screen, or the
 * message list when none comes back. Inbox and compose links open their screens directly, and
 * anything else gets a toast. Each branch ends by calling closeThisActivity.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.MessagesTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLViewActivity extends Activity {

	/**
	 * Stays on screen from onCreate until closeThisActivity dismisses it, including while
	 * MessageLoaderTask runs.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onStart() {
		Stats.trackEvent(this, Stats.EventCategory.URL_REDIRECT,
				Stats.EventAction.IMPRESSION, "URLViewActivity");
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
		progressDialog.show();

		boolean functionSupported = false;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		WaynConnector connector = new WaynConnector(prefs, "URLViewActivity");

		ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connMgr.getActiveNetworkInfo();
		// A member_key of 0 means no stored login, so SplashActivity takes over the login flow
		// instead of opening a message screen.
		if (nInfo == null || (!nInfo.isConnected())
				|| connector.member_key() == 0) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			closeThisActivity();
		} else {
			getIntent().getData();

			String intentDataString = getIntent().getDataString();

			Log.v("URLViewActivity", intentDataString);

			// matches() must cover the whole string, which is why every pattern here is wrapped in
			// ".*".
			Pattern pattern = Pattern.compile(".*waynmessages.html.*");
			boolean isMessagePage = pattern.matcher(intentDataString)
					.matches();

			if (isMessagePage) {
				Log.v("URLViewActivity", "is message");

				// Pattern.quote makes the "." and "?" in the URL fragment match literally.
				pattern = Pattern.compile(".*"
						+ Pattern.quote("waynmessages.html?wci=readmessage")
						+ ".*");
				boolean isReadMessage = pattern.matcher(intentDataString)
						.matches();

				if (isReadMessage) {
					functionSupported = true;

					Log.v("URLViewActivity", "is read message");

					// find() takes the first occurrence: "...&message_key=12345&f_n=U" gives group
					// "12345", so messageKey is 12345. A value too large for int makes parseInt
					// throw, and messageKey stays 0.
					Pattern messageKeyPattern = Pattern.compile(Pattern
							.quote("message_key=") + "(-?\\d+)");

					Matcher matcher = messageKeyPattern.matcher(intentDataString);

					int messageKey = 0;
					if (matcher.find()) {
						try {
							messageKey = Integer.parseInt(matcher.group(1));
						} catch (Exception e) {
						}
						Log.v("URLViewActivity",
								"message key: " + matcher.group(1));
					} else {
						Log.v("URLViewActivity", "no message key");
					}

					pattern = Pattern.compile(".*" + Pattern.quote("&f_n=I")
							+ ".*");
					pattern.matcher(intentDataString).matches();

					pattern = Pattern.compile(".*" + Pattern.quote("&f_n=U")
							+ ".*");
					boolean isUnreadFolder = pattern.matcher(intentDataString)
							.matches();

					pattern = Pattern.compile(".*" + Pattern.quote("&f_n=S")
							+ ".*");
					boolean isSentFolder = pattern.matcher(intentDataString)
							.matches();

					// Unread is checked before sent: "&f_n=U" gives UNREAD, "&f_n=S" gives SENT,
					// and "&f_n=I" or no f_n gives INBOX.
					Messages.BOX_TYPE folderType = Messages.BOX_TYPE.INBOX;
					if (isUnreadFolder) {
						folderType = Messages.BOX_TYPE.UNREAD;
					} else if (isSentFolder) {
						folderType = Messages.BOX_TYPE.SENT;
					}

					Log.v("URLViewActivity",
							"message folder type: " + folderType.getName());

					MessageLoaderTask messageLoader = new MessageLoaderTask(
							this, messageKey, folderType);
					messageLoader.execute();
				}

				if (!functionSupported) {
					pattern = Pattern
							.compile(".*"
									+ Pattern
											.quote("waynmessages.html?wci=inbox")
									+ ".*");
					if (pattern.matcher(intentDataString).matches()) {
						pattern = Pattern.compile(".*"
								+ Pattern.quote("&m_t=") + ".*");
						// A link with no m_t counts as a messages inbox; one with m_t must contain
						// "&m_t=M", so "...wci=inbox&m_t=F" falls through to not supported.
						boolean isMessagesInbox = true;

						if (pattern.matcher(intentDataString).matches()) {
							pattern = Pattern.compile(".*"
									+ Pattern.quote("&m_t=M") + ".*");
							isMessagesInbox = pattern.matcher(intentDataString)
									.matches();
						}

						if (isMessagesInbox) {
							functionSupported = true;
							pattern = Pattern.compile(".*"
									+ Pattern.quote("&f_n=U") + ".*");
							boolean isUnreadFolder = pattern.matcher(
									intentDataString).matches();

							pattern = Pattern.compile(".*"
									+ Pattern.quote("&f_n=S") + ".*");
							boolean isSentFolder = pattern.matcher(
									intentDataString).matches();

							Intent intent = new Intent(this,
									WaynAndroidActivity.class);

							intent.putExtra(
									WaynAndroidActivity.FRAGMENT_TO_SET_KEY,
									WaynAndroidActivity.FragmentType.MESSAGES);

							if (isUnreadFolder) {
								intent.putExtra("show_unread", true);
								Stats.trackEvent(this,
										Stats.EventCategory.URL_REDIRECT,
										Stats.EventAction.IMPRESSION, "unread");
							} else if (isSentFolder) {
								intent.putExtra("show_sent", true);
								Stats.trackEvent(this,
										Stats.EventCategory.URL_REDIRECT,
										Stats.EventAction.IMPRESSION, "sent");
							} else {
								Stats.trackEvent(this,
										Stats.EventCategory.URL_REDIRECT,
										Stats.EventAction.IMPRESSION, "inbox");
							}
							startActivity(intent);
							closeThisActivity();
						}
					}
				}

				if (!functionSupported) {
					pattern = Pattern
							.compile(".*"
									+ Pattern
											.quote("waynmessages.html?wci=newmessage")
									+ ".*");
					boolean isNewMessagePage = pattern.matcher(
							intentDataString).matches();

					if (isNewMessagePage) {
						Stats.trackEvent(this,
								Stats.EventCategory.URL_REDIRECT,
								Stats.EventAction.IMPRESSION, "compose_message");
						functionSupported = true;

						// The compose extras come from MessagesTools for a NEW action, with zero
						// keys and empty strings.
						Bundle newMessageExtras = MessagesTools
								.getMessageComposeBundle(Messages.MESSAGE_ACTION.NEW, 0,
										0, "", "");

						Intent intent = new Intent(this,
								WaynAndroidActivity.class);

						intent.putExtra(
								WaynAndroidActivity.FRAGMENT_TO_SET_KEY,
								WaynAndroidActivity.FragmentType.MESSAGE_COMPOSE);
						intent.putExtras(newMessageExtras);

						startActivity(intent);
						closeThisActivity();
					}
				}
			} else {
				Log.v("URLViewActivity", "not message");
			}

			// Reached for non-message URLs and for message URLs that none of the three branches
			// handled; it shows a toast and closes.
			if (!functionSupported) {
				notSupportedFunctionClose();
			}
		}
	}

	public void notSupportedFunctionClose() {
		Stats.trackEvent(this, Stats.EventCategory.URL_REDIRECT,
				Stats.EventAction.IMPRESSION, "not_supported_function");
		Toast.makeText(
				this,
				"This WAYN functionality is not supported in application.",
				Toast.LENGTH_LONG).show();

		closeThisActivity();
	}

	public void closeThisActivity() {
		// A failure to dismiss is only printed, so finish() still runs.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		finish();
	}

	private class MessageLoaderTask extends
			AsyncTask<Void, Void, Messages.MessageItem> {

		private int messageKey = 0;
		private Context context;
		private Messages.BOX_TYPE folderType;

		/**
		 * context is the launching activity; it supplies preferences, toasts and startActivity for
		 * the task.
		 */
		public MessageLoaderTask(Context context, int messageKey,
				Messages.BOX_TYPE folderType) {
			this.context = context;
			this.messageKey = messageKey;
			this.folderType = folderType;
		}

		@Override
		protected Messages.MessageItem doInBackground(Void... params) {

			Messages.MessageItem message = null;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			WaynConnector connector = new WaynConnector(prefs,
					"URLViewActivity");

			// A key of 0, whether missing or unparseable, skips the request, so the result is null
			// and "Message not found" follows.
			if (messageKey != 0) {

				Messages messages = new Messages(connector.member_key(),
						connector.api);

				message = messages.getMessage(messageKey, folderType, true);
			}
			return message;
		}

		@Override
		protected void onPostExecute(Messages.MessageItem message) {
			super.onPostExecute(message);

			Intent intent = new Intent(context, WaynAndroidActivity.class);

			if (message != null) {
				Stats.trackEvent(context, Stats.EventCategory.URL_REDIRECT,
						Stats.EventAction.IMPRESSION, "read_message");

				// The read screen takes a list with a position, so the single message goes in a
				// one-item list at position 0, with all paging values at 0.
				ArrayList<Messages.MessageItem> list = new ArrayList<Messages.MessageItem>();
				list.add(message);

				Bundle extras = new Bundle();
				extras.putSerializable("folder", folderType.getType());
				extras.putSerializable("messages", list);
				extras.putInt("position", 0);
				extras.putInt("return_position", 0);
				extras.putInt("page_size", 0);
				extras.putInt("page_index", 0);
				extras.putInt("record_count", 0);
				
				intent.putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.MESSAGE_READ);
				intent.putExtras(extras);
			} else {
				Stats.trackEvent(context, Stats.EventCategory.URL_REDIRECT,
						Stats.EventAction.IMPRESSION, "read_message_not_found");

				Toast.makeText(context, "Message not found", Toast.LENGTH_LONG)
						.show();
				// When no message came back, the message list opens instead of the read screen.
				intent.putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.MESSAGES);
			}
			context.startActivity(intent);
			closeThisActivity();
		}
	}

}
