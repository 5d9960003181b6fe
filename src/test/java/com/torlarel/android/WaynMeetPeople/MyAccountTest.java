/*
 * Drives the My Account profile screen against the in-process test server. Each test logs in a
 * fresh member, opens the screen through the main activity's fragment extra, and waits for the
 * profile content to show before reading it. Server state is changed directly under the store's
 * lock. The test then leaves the screen and comes back, so My Account loads again and shows the
 * change. The tests cover what a plain member sees, the VIP-only anonymous setting and how it is
 * saved, and logging out with the push device removed.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;

public class MyAccountTest extends AppTestBase {

	/**
	 * One day in milliseconds, 86,400,000. The 1000L makes the product a long, matching the
	 * epoch-millisecond upgrade dates it is added to.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Starts the main activity asking for MY_PROFILE and returns the fragment only once its
	 * content is visible, so callers never read views before the load.
	 */
	private static ProfileFragment openMyAccount() throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MY_PROFILE);
		return shown(startMain(intent, ProfileFragment.class));
	}

	/**
	 * profile_content stays hidden until the member data has loaded, which is what this waits on.
	 * Returning the same fragment lets calls be chained.
	 */
	private static ProfileFragment shown(final ProfileFragment profile) throws Exception {
		waitUntil(() -> profile.getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
		return profile;
	}

	/**
	 * Clicks the positive button of the most recent dialog. Callers check that dialog's message
	 * first, so the click lands on the dialog they expect.
	 */
	private static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the view, waits for the screen it opens, goes back and waits for My Account again. */
	private static ProfileFragment openAndBack(ProfileFragment profile, int id, Class<? extends Fragment> screen) throws Exception {
		WaynAndroidActivity main = (WaynAndroidActivity) profile.getActivity();
		profile.getView().findViewById(id).performClick();
		waitForScreen(main, screen);
		main.onBackPressed();
		// Going back brings up My Account again, so the fragment is looked up afresh. Callers must
		// replace their reference with the returned one, since the one passed in may no longer be
		// shown.
		return shown(waitForScreen(main, ProfileFragment.class));
	}

	@Test
	public void showsTheMemberAndLinksToTheOtherScreens() throws Exception {
		loginNewMember("Greta", "F");
		ProfileFragment profile = openMyAccount();
		View root = profile.getView();
		// The expected age is computed from the birth date against today, so the test does not go
		// stale. A birthday not yet reached this year counts one year less.
		String age = String.valueOf(Period.between(LocalDate.of(1985, 6, 15), LocalDate.now()).getYears());
		// The shown strings are checked as a set: name, age, home town and the upgrade link must
		// all appear, in any order.
		assertTrue(texts(root).containsAll(Arrays.asList("Greta Tester", age, "London, United Kingdom", "Upgrade to VIP")));
		assertEquals(View.VISIBLE, root.findViewById(R.id.profile_gender_female).getVisibility());
		// For a member without an upgrade, the VIP info block is INVISIBLE, keeping its space,
		// rather than GONE.
		assertEquals(View.INVISIBLE, root.findViewById(R.id.profile_vip_info).getVisibility());

		// the edit link and its icon light up together while pressed
		root.findViewById(R.id.profile_edit_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Only the text received the DOWN, yet the icon's background takes the pressed colour too.
		// The CANCEL that follows releases the press before the same link is clicked further on.
		assertEquals(Color.parseColor("#585858"), ((ColorDrawable) root.findViewById(R.id.profile_edit_icon).getBackground()).getColor());
		root.findViewById(R.id.profile_edit_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));

		// MyDataFragment serves both the tips and the questions rows, so it is visited twice.
		profile = openAndBack(profile, R.id.profile_notifications_container, NotificationsSettingsFragment.class);
		profile = openAndBack(profile, R.id.profile_mytips_container, MyDataFragment.class);
		profile = openAndBack(profile, R.id.profile_myquestions_container, MyDataFragment.class);
		profile = openAndBack(profile, R.id.profile_vip_button, VipBenefitsFragment.class);
		profile = openAndBack(profile, R.id.profile_edit_text, EditProfileFragment.class);

		// The picture starts an activity rather than a fragment, so it is read from the shadow's
		// queue of started activities instead of being waited for.
		profile.getView().findViewById(R.id.profile_picture).performClick();
		Intent upload = shadowOf(profile.getActivity()).getNextStartedActivity();
		assertEquals(PhotoUploadActivity.class.getName(), upload.getComponent().getClassName());
		assertTrue(upload.getBooleanExtra("is_profile", false));
		// The default true makes this assertion fail if the extra is missing. It passes only when
		// the extra says the member has no profile photo yet.
		assertFalse(upload.getBooleanExtra("has_profile_photo", true));
	}

	@Test
	public void anonymousBrowsingIsForVipMembersOnly() throws Exception {
		// A fresh member is not VIP, so tapping the anonymous row shows the upgrade prompt instead
		// of toggling the checkbox.
		int key = loginNewMember("Hugo", "M");
		ProfileFragment profile = openMyAccount();
		profile.getView().findViewById(R.id.profile_anonymous_container).performClick();
		assertEquals("Upgrade your account to get access to this setting", latestDialogMessage());
		pressOk();
		WaynAndroidActivity main = (WaynAndroidActivity) profile.getActivity();
		waitForScreen(main, VipBenefitsFragment.class);

		// VIP for ten and a half more days: the days left are rounded up
		synchronized (server.store) {
			// 10 × 86,400,000 + 43,200,000 ms from now. Written under the store's lock because the
			// server reads members from its own thread.
			server.store.members.get(key).upgradeDate = System.currentTimeMillis() + 10 * DAY + DAY / 2;
		}
		// Coming back reloads My Account, which now finds the member upgraded.
		main.onBackPressed();
		View root = shown(waitForScreen(main, ProfileFragment.class)).getView();
		assertTrue(texts(root).contains("11 days"));
		// A VIP member has no upgrade button.
		assertEquals(View.INVISIBLE, root.findViewById(R.id.profile_vip_button).getVisibility());
		root.findViewById(R.id.profile_anonymous_container).performClick();
		assertTrue(((CheckBox) root.findViewById(R.id.profile_anonymous_checkbox)).isChecked());

		// the choice is saved when the screen is left, and read back on return
		profile = openAndBack((ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container),
				R.id.profile_notifications_container, NotificationsSettingsFragment.class);
		// After the round trip, the server's dontShowMe is set, and the reloaded checkbox shows it
		// as checked.
		synchronized (server.store) {
			assertTrue(server.store.members.get(key).dontShowMe);
		}
		assertTrue(((CheckBox) profile.getView().findViewById(R.id.profile_anonymous_checkbox)).isChecked());
	}

	@Test
	public void aVipsAnonymousBrowsingStaysOnWhenItsSettingCouldNotBeRead() throws Exception {
		// A VIP member who already has anonymous browsing on at the server.
		int key = loginNewMember("Vera", "F");
		synchronized (server.store) {
			server.store.members.get(key).upgradeDate = System.currentTimeMillis() + 10 * DAY;
			server.store.members.get(key).dontShowMe = true;
		}
		// The member data is read, but the privacy settings are refused.
		String token = prefs().getString("token", "");
		// The refused token is in place only while the screen opens. The saved token is restored
		// straight away so that the save on leaving uses a valid session.
		prefs().edit().putString("token", "expired").commit();
		ProfileFragment profile = openMyAccount();
		prefs().edit().putString("token", token).commit();

		// Leaving triggers the save. The flag must still be true, so a setting that could not be
		// read is not written back as off.
		profile = openAndBack(profile, R.id.profile_notifications_container, NotificationsSettingsFragment.class);
		synchronized (server.store) {
			assertTrue(server.store.members.get(key).dontShowMe);
		}
		assertTrue(((CheckBox) profile.getView().findViewById(R.id.profile_anonymous_checkbox)).isChecked());
	}

	@Test
	public void logOutRemovesTheDeviceAndOpensTheSplash() throws Exception {
		int key = loginNewMember("Ida", "F");
		// The push id includes the member key, so this member's device can be told apart in the
		// store.
		prefs().edit().putString("C2DM_ID", "push-" + key).commit();
		new WaynCommon(context()).addPushMobileDevice();
		// Registration completes in the background, so the test waits until the server holds a
		// device for this member before logging out.
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.devices.stream().anyMatch(d -> d.member == key);
			}
		});
		ProfileFragment profile = openMyAccount();
		WaynAndroidActivity main = (WaynAndroidActivity) profile.getActivity();

		shadowOf(main).clickMenuItem(ProfileFragment.MENU_LOGOUT);
		assertEquals("Are you sure, you want to log off?", latestDialogMessage());
		pressOk();
		// The activity finishing marks the end of the logout round trip. The toast, the started
		// splash and the cleared uid are checked only after it.
		waitUntil(() -> main.isFinishing());
		assertEquals("Logout successful", ShadowToast.getTextOfLatestToast());
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, prefs().getInt("uid", 0));
		// The device removal reaches the server in the background, hence a wait rather than an
		// assert.
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.devices.stream().noneMatch(d -> d.member == key);
			}
		});
	}
}
