/*
 * Decides when to show a rate dialog and keeps its counters in a private SharedPreferences file.
 * userLogged must run on each login. The first call seeds every key and the first-run time, and
 * later calls count launches. shouldDisplayRateDialog only reads these values. Each of the three
 * click handlers first logs a Stats event, then calls increaseDisplay, which raises the display
 * count, stamps the current time and sets or keeps the never-show flag.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class RateDialogManager {

    private static final String RATE_PREFERENCES_NAME   = "rate_preferences_name";

    private static final String prefsFirstRun           = "first_run";
    private static final String prefsLaunchesNumber     = "launches_number";
    private static final String prefsLastDisplayTime    = "last_display_time";
    private static final String prefsDisplaysNumber     = "displays_number";
    private static final String prefsForceNotDisplay    = "force_not_display";
    private static final String prefsFirstRunTime       = "first_run_time";

    /**
     * The first display needs at least 15 launches and at least 432,000,000 ms (5 days) since the
     * first run. Repeat displays need more than 259,200,000 ms (3 days) since the last display.
     */
    private static final int FIRST_TIME_DISPLAY_COUNTER_OFFSET = 15;
    private static final long FIRST_TIME_DISPLAY_TIME = 5*24*3600*1000L; // 5 days
    private static final long MAX_TIME_BETWEEN_DISPLAYS = 3*24*3600*1000L; // 3 days

    /*
     * To be called whenever the user log in
     */
    public static void userLogged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A first run is detected by the flag being absent, because the default passed here is
        // true.
        boolean firstRun = prefs.getBoolean(prefsFirstRun, true);
        SharedPreferences.Editor editor = prefs.edit();
        if (firstRun) {
            editor.putBoolean(prefsFirstRun, false);
            editor.putInt(prefsLaunchesNumber, 1);
            // -1 marks "never displayed"; the repeat branch of shouldDisplayRateDialog requires a
            // value above 0, so -1 never triggers it.
            editor.putLong(prefsLastDisplayTime, -1);
            editor.putInt(prefsDisplaysNumber, 0);
            editor.putBoolean(prefsForceNotDisplay, false);
            editor.putLong(prefsFirstRunTime, new Date().getTime());
        } else {
            boolean forceNotDisplay = prefs.getBoolean(prefsForceNotDisplay, false);
            // Once the never-show flag is set, launches stop being counted.
            if (!forceNotDisplay) {
                int launchesNumber = prefs.getInt(prefsLaunchesNumber, 0) + 1;
                editor.putInt(prefsLaunchesNumber, launchesNumber);
            }
        }
        editor.commit();
    }

    public static boolean shouldDisplayRateDialog(Context context) {
        // Get preferences data
        SharedPreferences prefs = context.getSharedPreferences(RATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean notDisplay = prefs.getBoolean(prefsForceNotDisplay, false);
        if (notDisplay) return false;
        int displaysNumber = prefs.getInt(prefsDisplaysNumber, 0);
        int launchesNumber = prefs.getInt(prefsLaunchesNumber, 0);
        // If userLogged never ran, this defaults to 0 so the elapsed time is huge. The launch
        // count also defaults to 0, though, so the first condition still fails.
        long firstDisplayTime = prefs.getLong(prefsFirstRunTime, 0);
        long currentTime = new Date().getTime();
        // See if we should display the rate popup
        if (displaysNumber==0 && launchesNumber>=FIRST_TIME_DISPLAY_COUNTER_OFFSET && currentTime-firstDisplayTime>=FIRST_TIME_DISPLAY_TIME) {
            return true;
        } else {
            // After the first display the count is above 0, so only this branch applies. For
            // example, "later" clicked 4 days ago returns true.
            long lastDisplayTime = prefs.getLong(prefsLastDisplayTime, 0);
            if (lastDisplayTime > 0 && currentTime-lastDisplayTime > MAX_TIME_BETWEEN_DISPLAYS) {
                return true;
            }
        }
        return false;
    }

    public static void rateClicked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        eventStats(context, prefs, "rate");
        increaseDisplay(prefs, true);
    }

    public static void remindLaterClicked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        eventStats(context, prefs, "later");
        boolean forceNotDisplay = prefs.getBoolean(prefsForceNotDisplay, false);
        // Keeps the stored flag instead of forcing true, so the dialog can come back after the
        // 3-day gap.
        increaseDisplay(prefs, forceNotDisplay);
    }

    public static void noRateClicked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        eventStats(context, prefs, "norate");
        increaseDisplay(prefs, true);
    }

    private static void increaseDisplay(SharedPreferences prefs, boolean forceNotDisplay) {
        int displayNumber = prefs.getInt(prefsDisplaysNumber, 0);
        long lastDisplayTime = new Date().getTime();
        SharedPreferences.Editor editor = prefs.edit();
        // Pre-increment stores the old value plus one; 0 becomes 1, which switches off the
        // first-display branch for good.
        editor.putInt(prefsDisplaysNumber, ++displayNumber);
        editor.putLong(prefsLastDisplayTime, lastDisplayTime);
        editor.putBoolean(prefsForceNotDisplay, forceNotDisplay);
        editor.commit();
    }

    private static void eventStats(Context context, SharedPreferences prefs, String eventPrefix) {
        // Read before increaseDisplay runs, so the first click logs, for example,
        // "later_popup_0_time". The value is -1 if the key was never written.
        int timesShown = prefs.getInt(prefsDisplaysNumber, -1);
        Stats.trackEvent(context, Stats.EventCategory.RATE_POPUP, Stats.EventAction.CLICK, eventPrefix+"_popup_"+String.valueOf(timesShown)+"_time");
    }

}
