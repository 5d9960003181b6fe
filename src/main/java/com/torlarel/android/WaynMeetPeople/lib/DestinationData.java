/*
 * Holds one public string, set by the constructor.
 */
package com.torlarel.android.WaynMeetPeople.lib;

public class DestinationData {
	
	public String s;
	
	public DestinationData(String s){
		this.s = s;
	}
}
