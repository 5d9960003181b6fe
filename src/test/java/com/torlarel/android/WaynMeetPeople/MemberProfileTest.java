/*
 * Tests of the member profile pager, where each page is one member from the list the pager was
 * opened with. Each page's friend, meet, message, photos and report buttons must act on that
 * page's own member. Results are checked in dialogs, toasts, started activities and the server's
 * store. A page counts as loaded once its buttons container is visible, which is what loadedPage
 * waits for. Several members are logged in one after another, and keepSession gives back a
 * Runnable that restores an earlier member's session.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.MembersList.ListType;

import server.Store;

public class MemberProfileTest extends PeopleTestBase {

	/**
	 * Reads a page's displayed name, which starts with "Forename Surname", so callers use
	 * startsWith.
	 */
	private static String name(View page) {
		return ((TextView) page.findViewById(R.id.member_name)).getText().toString();
	}

	@Test
	public void pagesThroughTheListAndActsOnTheMemberShown() throws Exception {
		int ben = memberWithPhoto("Ben", "M");
		int carl = memberWithPhoto("Carl", "M");
		int me = memberWithPhoto("Mia", "F");
		loadLoggedMember();

		HomeFragment home = startMain(new Intent(), HomeFragment.class);
		WaynAndroidActivity main = (WaynAndroidActivity) home.getActivity();
		// a list screen passes the position of the tapped row first
		main.showProfile(1, new ArrayList<Integer>(Arrays.asList(ben, carl)), ListType.WHOS_AROUND, FragmentType.WHOS_AROUND);
		MemberProfileFragment profile = waitForScreen(main, MemberProfileFragment.class);
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.people_pager);
		// The pager opens at the passed position 1, which is Carl's page.
		assertEquals(1, pager.getCurrentItem());
		waitUntil(() -> page(pager, 1) != null && name(page(pager, 1)).startsWith("Carl Tester")
				&& page(pager, 1).findViewById(R.id.member_buttons_container).getVisibility() == View.VISIBLE);
		// The title follows the FragmentType passed to showProfile, here WHOS_AROUND.
		assertEquals("Who's Around", profile.getFragmentTitle());

		page(pager, 1).findViewById(R.id.member_friend_btn_container).performClick();
		// The dialog appears before the server has the request, so the store is polled until a
		// request from me to Carl exists.
		assertTrue(latestDialogMessage().startsWith("You will see Carl in your Friends list"));
		waitUntil(() -> {
			synchronized (server.store) {
				for (Store.FriendRequest q : server.store.requests)
					if (q.from == me && q.to == carl) return true;
				return false;
			}
		});

		pager.setCurrentItem(0);
		waitUntil(() -> page(pager, 0) != null && name(page(pager, 0)).startsWith("Ben Tester")
				&& page(pager, 0).findViewById(R.id.member_buttons_container).getVisibility() == View.VISIBLE);
		page(pager, 0).findViewById(R.id.member_meet_btn_container).performClick();
		assertEquals("Ben has been added to your selection. Meet more people like Ben?", latestDialogMessage());
		// Only the first vote from me to Ben is examined, and the wait ends once it is a yes.
		waitUntil(() -> {
			synchronized (server.store) {
				for (Store.Vote v : server.store.votes)
					if (v.from == me && v.to == ben) return v.answer.equals("Y");
				return false;
			}
		});
	}

	@Test
	public void cancelledMeetLeavesOtherPagesAloneAndAnUnknownMemberGoesBack() throws Exception {
		int ben = memberWithPhoto("Ben", "M");
		memberWithPhoto("Mia", "F");
		loadLoggedMember();
		HomeFragment home = startMain(new Intent(), HomeFragment.class);
		WaynAndroidActivity main = (WaynAndroidActivity) home.getActivity();
		// Key 999999 belongs to no member, so loading page 1 fails and shows the error dialog the
		// wait below looks for.
		main.showProfile(0, new ArrayList<Integer>(Arrays.asList(ben, 999999)), ListType.MATCHES, FragmentType.SELECTIONS);
		MemberProfileFragment profile = waitForScreen(main, MemberProfileFragment.class);
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.people_pager);
		waitUntil(() -> page(pager, 0) != null && page(pager, 0).findViewById(R.id.member_buttons_container).getVisibility() == View.VISIBLE
				&& "Sorry, there was error processing your request. Please try again.".equals(latestDialogMessage()));
		// The error dialog is kept now, because the Meet click below replaces it as the latest
		// dialog.
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();

		page(pager, 0).findViewById(R.id.member_meet_btn_container).performClick();
		AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Ben has been added to your selection. Meet more people like Ben?", latestDialogMessage());
		// Declining "meet more" closes the dialog, and idling the main looper runs whatever that
		// click posted before page 1 is tried.
		added.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page(pager, 1).findViewById(R.id.member_meet_btn_container).performClick();
		// Page 1 never loaded a member, so its Meet opens nothing and the latest dialog is still
		// the declined one.
		assertSame(added, ShadowDialog.getLatestDialog());

		// Confirming the load error leaves the profile and returns to Home.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(main, HomeFragment.class);
	}

	@Test
	public void meetFollowsEachPagesOwnProfilePhoto() throws Exception {
		// Ann is created without a photo and Bruno with one; these are the two pages whose Meet
		// buttons must behave differently.
		int ann = loginNewMember("Ann", "F");
		int bruno = memberWithPhoto("Bruno", "M");
		memberWithPhoto("Maud", "F");
		loadLoggedMember();
		HomeFragment home = startMain(new Intent(), HomeFragment.class);
		WaynAndroidActivity main = (WaynAndroidActivity) home.getActivity();
		// both pages' members arrive before either page's buttons are set (the server waits until both have asked):
		// each page's Meet must follow its own member's photo, not the last one loaded
		ViewPager pager;
		synchronized (server.store) {
			main.showProfile(0, new ArrayList<Integer>(Arrays.asList(ann, bruno)), ListType.WHOS_AROUND, FragmentType.WHOS_AROUND);
			pager = (ViewPager) waitForScreen(main, MemberProfileFragment.class).getView().findViewById(R.id.people_pager);
			waitUntil(() -> page(pager, 0) != null && page(pager, 1) != null);
		}
		// The lock is released after both pages exist, and the pause gives both held responses
		// time to reach their pages before they are inspected.
		Thread.sleep(500);
		View annPage = loadedPage(pager, 0), brunoPage = loadedPage(pager, 1);

		android.app.Dialog before = ShadowDialog.getLatestDialog();
		annPage.findViewById(R.id.member_meet_btn_container).performClick();
		// Ann's page has no photo, so Meet there opens no dialog, which shows as the latest dialog
		// staying the same object.
		assertSame(before, ShadowDialog.getLatestDialog());
		brunoPage.findViewById(R.id.member_meet_btn_container).performClick();
		assertEquals("Bruno has been added to your selection. Meet more people like Bruno?", latestDialogMessage());
	}

	/** Waits until the pager's page at the position shows its buttons. */
	static View loadedPage(ViewPager pager, int position) throws Exception {
		// Polls until the page at the position exists and shows its buttons, then returns that
		// page's view.
		waitUntil(() -> page(pager, position) != null
				&& page(pager, position).findViewById(R.id.member_buttons_container).getVisibility() == View.VISIBLE);
		return page(pager, position);
	}

	@Test
	public void friendButtonRemovesAFriendShowsAPendingRequestAndAsksForAnOwnPhoto() throws Exception {
		int me = loginNewMember("Nia", "F");
		// The sequence leaves Ben and Nia asking each other, so Ben is a friend (the "Friend"
		// label is asserted below). Carl is only asked by Nia, so his request is pending. Dan is
		// not linked to Nia at all.
		Runnable asMe = keepSession();
		int ben = loginNewMember("Ben", "M");
		FriendsTest.askFriend(me);
		int carl = loginNewMember("Carl", "M");
		int dan = memberWithPhoto("Dan", "M");
		asMe.run();
		FriendsTest.askFriend(ben);
		FriendsTest.askFriend(carl);
		loadLoggedMember();

		WaynAndroidActivity main = (WaynAndroidActivity) startMain(new Intent(), HomeFragment.class).getActivity();
		main.showProfile(0, new ArrayList<Integer>(Arrays.asList(ben, carl, dan)), ListType.FRIENDS, FragmentType.FRIENDS);
		ViewPager pager = (ViewPager) waitForScreen(main, MemberProfileFragment.class).getView().findViewById(R.id.people_pager);
		View benPage = loadedPage(pager, 0);
		assertEquals("Friend", ((TextView) benPage.findViewById(R.id.member_friend_text)).getText().toString());
		benPage.findViewById(R.id.member_friend_btn_container).performClick();
		assertEquals("Would you like to remove Ben from your friends list?", latestDialogMessage());
		confirm();
		assertEquals("Ben has been removed from your friends list", ShadowToast.getTextOfLatestToast());
		// The removal reaches the server after the toast, so the friendship is polled until it is
		// gone.
		waitUntil(() -> !FriendsTest.friends(me, ben));

		loadedPage(pager, 1).findViewById(R.id.member_friend_btn_container).performClick();
		assertEquals("You will see Carl in your Friends list once he approves your request", latestDialogMessage());

		pager.setCurrentItem(2);
		View danPage = loadedPage(pager, 2);
		// Nia was made without a photo, so Meet and Friend on Dan's page both ask for one.
		// Confirming starts PhotoUploadActivity, and no request to Dan is stored.
		danPage.findViewById(R.id.member_meet_btn_container).performClick();
		assertEquals("You must add a profile photo before you can use the Meet People service", latestDialogMessage());
		danPage.findViewById(R.id.member_friend_btn_container).performClick();
		assertEquals("You must add a profile photo before you can add Friend", latestDialogMessage());
		confirm();
		assertEquals(PhotoUploadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, FriendsTest.requestStatus(me, dan));
	}

	@Test
	public void friendRequestModeAcceptsOrIgnoresAndTheFriendsScreenReloads() throws Exception {
		int me = loginNewMember("Fay", "F");
		Runnable asMe = keepSession();
		int fred = loginNewMember("Fred", "M");
		// Fred asks first and Felix second. Fay's session is then restored, so the Requests list
		// shows both requests.
		FriendsTest.askFriend(me);
		int felix = loginNewMember("Felix", "M");
		FriendsTest.askFriend(me);
		asMe.run();

		FriendsFragment friends = FriendsTest.openFriends(true);
		ListView requests = loadedList(friends, "Requests");
		// The first request row is Felix's, as the page text check below confirms.
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		MemberProfileFragment profile = waitForScreen(friends.getActivity(), MemberProfileFragment.class);
		assertEquals("Friend requests", profile.getFragmentTitle());
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.people_pager);
		waitUntil(() -> page(pager, 0) != null && page(pager, 0).findViewById(R.id.request_buttons_container).getVisibility() == View.VISIBLE);
		assertTrue(texts(page(pager, 0)).toString(), texts(page(pager, 0)).toString().contains("Felix Tester, "));
		page(pager, 0).findViewById(R.id.accept_request).performClick();
		assertEquals("Felix has been added to your friends list", ShadowToast.getTextOfLatestToast());

		// Accepting closes the profile and returns to a reloaded Friends screen, where Felix now
		// shows under Friends.
		FriendsFragment back = waitForScreen(friends.getActivity(), FriendsFragment.class);
		assertTrue(FriendsTest.friends(me, felix));
		assertEquals("[Felix Tester, London, United Kingdom]", texts(loadedList(back, "Friends")).toString());
		((TabHost) back.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		requests = loadedList(back, "Requests");
		// Each remaining request row carries its Accept and Ignore texts before the member's
		// details, and only Fred's request is left.
		assertEquals("[Accept, Ignore, Fred Tester, London, United Kingdom]", texts(requests).toString());

		requests.performItemClick(requests.getChildAt(0), 0, 0);
		ViewPager fredPager = (ViewPager) waitForScreen(friends.getActivity(), MemberProfileFragment.class).getView().findViewById(R.id.people_pager);
		waitUntil(() -> page(fredPager, 0) != null && page(fredPager, 0).findViewById(R.id.request_buttons_container).getVisibility() == View.VISIBLE);
		page(fredPager, 0).findViewById(R.id.ignore_request).performClick();
		assertEquals("Friend request from Fred has been removed", ShadowToast.getTextOfLatestToast());
		waitForScreen(friends.getActivity(), FriendsFragment.class);
		// Ignoring stores the status "I" on Fred's request to Fay rather than deleting the
		// request.
		assertEquals("I", FriendsTest.requestStatus(fred, me));
	}

	@Test
	public void messagePhotosAndReportButtonsOfAProfile() throws Exception {
		int ben = memberWithPhoto("Ben", "M");
		int me = loginNewMember("Ivy", "F");
		WaynAndroidActivity main = (WaynAndroidActivity) startMain(new Intent(), HomeFragment.class).getActivity();
		// The single-key overload opens a one-page pager titled "Member's Profile".
		main.showProfile(ben);
		MemberProfileFragment profile = waitForScreen(main, MemberProfileFragment.class);
		assertEquals("Member's Profile", profile.getFragmentTitle());
		View benPage = loadedPage((ViewPager) profile.getView().findViewById(R.id.people_pager), 0);

		benPage.findViewById(R.id.member_message_btn_container).performClick();
		MessageComposeFragment compose = waitForScreen(main, MessageComposeFragment.class);
		waitUntil(() -> compose.getView().findViewById(R.id.message_compose_content).getVisibility() == View.VISIBLE);
		assertEquals("Ben, ", ((TextView) compose.getView().findViewById(R.id.recipients)).getText().toString());
		main.onBackPressed();
		// After each back, Ben's page is looked up again and its buttons are awaited before the
		// next button is pressed.
		benPage = loadedPage((ViewPager) waitForScreen(main, MemberProfileFragment.class).getView().findViewById(R.id.people_pager), 0);

		benPage.findViewById(R.id.member_photos_btn_container).performClick();
		PhotoAlbumFragment album = waitForScreen(main, PhotoAlbumFragment.class);
		// Photos opens Ben's "All photos" album, with his key passed as owner_key.
		assertEquals(ben, album.getArguments().getInt("owner_key"));
		assertEquals("All photos", album.getArguments().getString("album_name"));
		main.onBackPressed();
		benPage = loadedPage((ViewPager) waitForScreen(main, MemberProfileFragment.class).getView().findViewById(R.id.people_pager), 0);

		benPage.findViewById(R.id.abuse_container).performClick();
		assertTrue(latestDialogMessage().startsWith("Are you sure?"));
		confirm();
		assertEquals("Report has been sent", ShadowToast.getTextOfLatestToast());
		// The report is recorded against Ben's profile photo, so that photo's reportedBy set is
		// polled for Ivy's key.
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.photos.get(server.store.member(ben).profilePhotoKey).reportedBy.contains(me);
			}
		});
	}
}
