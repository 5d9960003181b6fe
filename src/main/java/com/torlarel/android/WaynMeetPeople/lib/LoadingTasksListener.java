/*
 * Callback pair that lets code report a loading task starting and finishing.
 */
package com.torlarel.android.WaynMeetPeople.lib;

public interface LoadingTasksListener {
	public void addTask();
	public void removeTask();
}
