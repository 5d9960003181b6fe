/*
 * Robolectric tests of the screen for adding a tip or question. The screen is opened from the news
 * screen's menu and driven through its views against the test server. One test asks a question,
 * then checks the toast, the stored entry and the wall row. The other checks the form's refusals,
 * the Facebook connect dialog, and how back closes the type selection before it would leave the
 * screen.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

public class AddTipQuestionTest extends TravelTestBase {

	static final String QUESTION = "Is the pier open on winter evenings, or only in the summer?";

	/** Types into the destination box and picks the first hint, after the box's one second wait. */
	static void pickDestination(AddTipQuestionFragment add, String letters, String hint) throws Exception {
		((EditText) add.getView().findViewById(R.id.tq_destination)).setText(letters);
		// Advances the main looper's clock by the full second, so the delayed hint lookup runs
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView hints = (ListView) add.getView().findViewById(R.id.tq_main_hint_list);
		// The hints come from a request, so the helper polls until the wanted one is listed before
		// clicking it.
		waitUntil(() -> find(hints, hint) >= 0);
		ExploreTest.clickRow(hints, find(hints, hint));
	}

	static void write(AddTipQuestionFragment add, String text) {
		((EditText) add.getView().findViewById(R.id.tq_content)).setText(text);
		// Sending runs the form's checks, and the callers read a refusal from the latest toast.
		add.getView().findViewById(R.id.tq_send).performClick();
	}

	@Test
	public void askAQuestionFromTheNewsAndSeeItOnTheWall() throws Exception {
		int me = logInNew("Ines");
		NewsFragment news = open(FragmentType.NEWS, null, NewsFragment.class);
		FragmentActivity main = news.getActivity();
		// The menu item at index 2 leads to the add screen, as the next wait checks.
		shadowOf(main).clickMenuItem(2);
		AddTipQuestionFragment add = waitForScreen(main, AddTipQuestionFragment.class);

		pickDestination(add, "Brig", "Brighton");
		// Picking a hint replaces the typed letters with the full town and country.
		assertEquals("Brighton, United Kingdom", ((EditText) add.getView().findViewById(R.id.tq_destination)).getText().toString());
		write(add, QUESTION);
		// The question type is picked after sending, in the selection that a valid send shows.
		add.getView().findViewById(R.id.tq_selection_question).performClick();

		ExploreFragment explore = waitForScreen(main, ExploreFragment.class);
		assertEquals("Question added", ShadowToast.getTextOfLatestToast());
		// The store is read under its lock, since the server can change it while requests run.
		synchronized (server.store) {
			assertTrue(server.store.entries.values().stream().anyMatch(e -> e.member == me && e.type.equals("Q")
					&& e.townKey == townKey("Brighton") && e.text.equals(QUESTION)));
		}
		ListView wall = ExploreTest.wall(explore);
		assertTrue(find(wall, QUESTION) > 0);
	}

	@Test
	public void checksTheFormAndOffersToConnectFacebook() throws Exception {
		logInNew("Bo");
		NewsFragment news = open(FragmentType.NEWS, null, NewsFragment.class);
		FragmentActivity main = news.getActivity();
		shadowOf(main).clickMenuItem(2);
		AddTipQuestionFragment add = waitForScreen(main, AddTipQuestionFragment.class);

		write(add, QUESTION);
		// The form checks in order: destination first, then empty text, then the 20 character
		// minimum. "Where to eat late?" has 18 characters.
		assertEquals("Please select destination", ShadowToast.getTextOfLatestToast());
		pickDestination(add, "Madr", "Madrid");
		write(add, "");
		assertEquals("Please write a tip or question", ShadowToast.getTextOfLatestToast());
		write(add, "Where to eat late?");
		assertEquals("Note must have at least 20 characters", ShadowToast.getTextOfLatestToast());

		// This member has no Facebook link, so ticking the box offers to connect.
		add.getView().findViewById(R.id.tq_facebook_checkbox).performClick();
		assertEquals("Your WAYN account is not connect with Facebook. Would you like to connect now?", latestDialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the looper so the dialog's start of the connect activity is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent connect = shadowOf(main).getNextStartedActivity();
		assertEquals(FBconnectActivity.class.getName(), connect.getComponent().getClassName());
		assertTrue(connect.getBooleanExtra("just_close_on_finish", false));

		write(add, "Where to eat late in Madrid on a Sunday?");
		assertEquals(View.VISIBLE, add.getView().findViewById(R.id.tq_selection).getVisibility());
		// The first back only hides the type selection, and the add screen stays shown.
		back(main);
		assertEquals(View.GONE, add.getView().findViewById(R.id.tq_selection).getVisibility());
		assertTrue(screen(main) == add);
	}
}
