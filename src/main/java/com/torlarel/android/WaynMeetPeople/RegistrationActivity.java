/*
 * Hosts the registration screen and sends the back key to the splash screen instead of the
 * previous activity.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.torlarel.android.WaynMeetPeople.lib.CustomExceptionHandler;

public class RegistrationActivity extends SherlockFragmentActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomExceptionHandler customExceptionHandler = new CustomExceptionHandler();
        // As the default handler, it receives uncaught exceptions from every thread in the
        // process, not only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);
        // Set layout
        setContentView(R.layout.registration);

        getWindow().setFormat(PixelFormat.RGBA_8888);

    }

    @Override
    public void onBackPressed() {
        // Finishing first removes this activity from the back stack before the splash screen
        // starts.
        finish();
        Intent splash = new Intent(this, SplashActivity.class);
        startActivity(splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
