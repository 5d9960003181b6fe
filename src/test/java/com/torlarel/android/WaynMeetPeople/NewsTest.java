package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

public class NewsTest extends TravelTestBase {

	/** A member, and a friend of theirs who added a photo, a tip and a trip; leaves the member logged in. */
	static int[] memberWithBusyFriend() throws Exception {
		String friend = register("Bea"), me = register("Ann");
		int friendKey = logIn(friend);
		assertTrue(api().photoUploadFromURL(friendKey, server.apiUrl() + "img/x.jpg", "pier.jpg", false));
		int tip = addEntry("T", townKey("Brighton"), "GB", "Walk the whole pier at sunset and get chips at the end.");
		call("ExploreBeenOrWantToGoAdd", "action", "BEEN", "town_key", String.valueOf(townKey("Paris")), "city_key", "0",
				"country_code", "FR", "place_key", "0");
		int meKey = logIn(me);
		call("FriendsAddContact", "contact_member_key", String.valueOf(friendKey));
		logIn(friend);
		call("FriendsAcceptAllRequests");
		logIn(me);
		return new int[] { meKey, friendKey, tip };
	}

	static ListView newsList(NewsFragment news) throws Exception {
		ListView list = (ListView) news.getView().findViewById(R.id.news_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
		return list;
	}

	@Test
	public void showsFriendsActivityAndLikesAPhoto() throws Exception {
		int[] keys = memberWithBusyFriend();
		NewsFragment news = open(FragmentType.NEWS, null, NewsFragment.class);
		ListView list = newsList(news);

		assertTrue(find(list, "has added 1 photo") >= 0);
		assertTrue(find(list, "added a tip about Brighton, United Kingdom") >= 0);
		assertTrue(find(list, "has been to Paris, France") >= 0);
		assertTrue(find(list, "to her friends list") >= 0);

		View photoRow = row(list, find(list, "has added 1 photo"));
		photoRow.findViewById(R.id.news_rate_button).performClick();
		assertEquals("[1]", texts(photoRow.findViewById(R.id.news_rate_button)).toString());
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.rates.stream().anyMatch(r -> r.member == keys[0] && r.value == 5);
			}
		});
	}
}
