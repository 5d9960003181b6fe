/*
 * Holds the app's custom permission name strings, for push messages and for map receiving, as
 * constants.
 */
package com.torlarel.android.WaynMeetPeople;

/**
 * The Class Manifest. For Google C2DM
 */
public final class Manifest {
	
	public static final class permission {
		
		public static final String C2D_MESSAGE = "com.torlarel.android.WaynMeetPeople.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.torlarel.android.WaynMeetPeople.permission.MAPS_RECEIVE";
	}
}
