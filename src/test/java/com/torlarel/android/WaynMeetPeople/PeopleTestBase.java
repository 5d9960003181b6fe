package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.Photos;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/** Members with profile photos, and the logged member made known to the app as the splash does. */
abstract class PeopleTestBase extends AppTestBase {

	/** Registers and logs in a member who then uploads a profile photo through the app's Photos class. */
	static int memberWithPhoto(String forename, String sex) throws Exception {
		int key = loginNewMember(forename, sex);
		File file = File.createTempFile("profile", ".jpg");
		Files.write(file.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		assertNotNull(new Photos(key, new WaynConnector(prefs(), "test").api).upload(file, key, 0, "", true, null));
		return key;
	}

	/** The logged member's session; running the result logs that member in again through the app's connector. */
	static Runnable keepSession() {
		int key = prefs().getInt("uid", 0);
		String token = prefs().getString("token", "");
		return () -> new WaynConnector(prefs(), "test").setPrefs(key, token);
	}

	/** Moves the logged member's home to the town, through the app's profile edit call. */
	static void moveHome(String town) {
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		int townKey;
		synchronized (server.store) {
			townKey = server.store.townByName(town, null).key;
		}
		assertNotNull(wayn.api.editProfile(wayn.member_key(), "", "", "", "", town, "", String.valueOf(townKey)));
	}

	/** Loads the logged member's data into the app, as SplashActivity does before the main activity starts. */
	static void loadLoggedMember() {
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		WCommon.setMember(new Member(wayn.member_key(), wayn.api, true).getMemberDataClone());
	}

	@After
	public void forgetLoggedMember() {
		WCommon.setMember(null);
	}

	/** The page of a pager whose view tagged with its position is the given one. */
	static View page(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewWithTag(position) != null)
				return pager.getChildAt(i);
		return null;
	}
}
