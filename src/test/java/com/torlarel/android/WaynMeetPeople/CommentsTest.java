package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

public class CommentsTest extends TravelTestBase {

	static ListView comments(Fragment screen, int atLeast) throws Exception {
		ListView list = (ListView) screen.getView().findViewById(R.id.comments_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
		return list;
	}

	static void send(Fragment screen, String text) {
		((EditText) screen.getView().findViewById(R.id.new_comment_text)).setText(text);
		screen.getView().findViewById(R.id.comments_button_send).performClick();
	}

	@Test
	public void commentOnATipFromTheWall() throws Exception {
		logInNew("Cleo");
		int tip = addEntry("T", townKey("Manchester"), "GB", TipsQuestionsTest.TIP);
		call("ExploreCommentAdd", "item_key", String.valueOf(tip), "comment", "Booked it, worked well.", "type", "TQ");
		int me = logInNew("Rita");
		ExploreFragment explore = ExploreTest.openTown("Manchester", "GB");
		ListView wall = ExploreTest.wall(explore);
		row(wall, find(wall, TipsQuestionsTest.TIP)).findViewById(R.id.button_right).performClick();
		ExploreCommentsFragment screen = waitForScreen(explore.getActivity(), ExploreCommentsFragment.class);
		assertTrue(rowTexts(comments(screen, 2)).contains("Booked it, worked well."));

		send(screen, "Go before ten, it gets busy.");
		ListView list = comments(screen, 3);
		assertTrue(rowTexts(list).contains("Go before ten, it gets busy."));
		synchronized (server.store) {
			assertTrue(server.store.exploreComments.stream().anyMatch(c -> c.member == me && c.item == tip && c.type.equals("TQ")
					&& c.text.equals("Go before ten, it gets busy.")));
		}
	}

	@Test
	public void commentOnAFriendsPhotoFromTheNews() throws Exception {
		int me = NewsTest.memberWithBusyFriend()[0];
		NewsFragment news = open(WaynAndroidActivity.FragmentType.NEWS, null, NewsFragment.class);
		FragmentActivity main = news.getActivity();
		ListView list = NewsTest.newsList(news, 4);
		row(list, find(list, "has added 1 photo")).findViewById(R.id.news_comment_button).performClick();
		CommentsFragment screen = waitForScreen(main, CommentsFragment.class);
		waitUntil(() -> screen.getView().findViewById(R.id.no_comments).getVisibility() == View.VISIBLE);

		send(screen, "Lovely light on the pier.");
		assertTrue(rowTexts(comments(screen, 2)).contains("Lovely light on the pier."));
		synchronized (server.store) {
			assertTrue(server.store.photoComments.stream().anyMatch(c -> c.member == me && c.text.equals("Lovely light on the pier.")));
		}

		back(main);
		ListView again = NewsTest.newsList(waitForScreen(main, NewsFragment.class), 4);
		assertEquals("[1]", texts(row(again, find(again, "has added 1 photo")).findViewById(R.id.news_comment_button)).toString());
	}
}
