/*
 * Plain mutable value: switch points are only ever appended, so their order is the order of the
 * addSwitchPoint calls.
 */
package de.calmenix.sph.io.soap.model;

import java.util.ArrayList;

/**
 * The profile of one day: the day's name and its switch points in day order.
 */
public class RoomProfile {

	private String dayOfWeek;
	private ArrayList<SwitchPoint> switchPoints;

	public RoomProfile() {
		// Created here so that getSwitchPoints never returns null; the getter hands out this live
		// list, not a copy.
		switchPoints = new ArrayList<SwitchPoint>();
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public ArrayList<SwitchPoint> getSwitchPoints() {
		return switchPoints;
	}

	public void addSwitchPoint(SwitchPoint switchPoint) {
		this.switchPoints.add(switchPoint);
	}
}
