/*
 * Holds the login screen: it installs the app-wide crash handler, shows the login layout with a
 * 32-bit pixel format, and on back closes itself and opens the splash screen.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.torlarel.android.WaynMeetPeople.lib.CustomExceptionHandler;

public class LoginActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for crashes in the app.
		CustomExceptionHandler customExceptionHandler = new CustomExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);

		// Set screen layout
		setContentView(R.layout.login);

		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onBackPressed() {

		// Closing first keeps this screen out of the stack beneath the splash screen.
		finish();

		Intent splash = new Intent(this, SplashActivity.class);
		startActivity(splash);

	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

}
