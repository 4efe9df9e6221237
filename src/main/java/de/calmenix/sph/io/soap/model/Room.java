/*
 * Holds one room's id and name, its comfort, eco and point temperatures, control mode, window
 * state and whether it has a window, plus its devices and day profiles. The constructor creates
 * both lists empty, so the add methods can append to them at once; the setters replace them
 * outright.
 */
package de.calmenix.sph.io.soap.model;

import java.util.ArrayList;

public class Room {
	
	private int id;
	private String name;
	private float comfortTemperature;
	private String controlMode;
	private float ecoTemperature;
	private float pointTemperature;
	private boolean windowOpen;
	private boolean hasWindow;
	private ArrayList<Device> devices;
	private ArrayList<RoomProfile> dayProfiles;
	
	public Room(){
		devices = new ArrayList<Device>();
		dayProfiles = new ArrayList<RoomProfile>();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getComfortTemperature() {
		return comfortTemperature;
	}
	public void setComfortTemperature(float comfortTemperature) {
		this.comfortTemperature = comfortTemperature;
	}
	public String getControlMode() {
		return controlMode;
	}
	public void setControlMode(String controlMode) {
		// "Temporary" is stored as "Permanently", so the getter never returns "Temporary". Any
		// other value is kept as given, including null, because equals is called on the literal.
		this.controlMode =(  "Temporary".equals(controlMode) ?  "Permanently" : controlMode);
	}
	public float getEcoTemperature() {
		return ecoTemperature;
	}
	public void setEcoTemperature(float ecoTemperature) {
		this.ecoTemperature = ecoTemperature;
	}
	public float getPointTemperature() {
		return pointTemperature;
	}

	public void setWindowOpen(boolean status)
	{
		windowOpen = status;
	}
	public boolean getWindowOpen()
	{
		return windowOpen;
	}

	public boolean getHasWindow()
	{
		return hasWindow;
	}
	public void setHasWindow(boolean hasWindow)
	{
		this.hasWindow = hasWindow;
	}

	public void setPointTemperature(float pointTemperature) {
		this.pointTemperature = pointTemperature;
	}
	public ArrayList<Device> getDevices() {
		return devices;
	}
	/**
	 * After this, addDevice appends to the passed list, so passing null makes it throw.
	 */
	public void setDevices(ArrayList<Device> devices) {
		this.devices = devices;
	}
	public void addDevice(Device device){
		this.devices.add(device);
	}
	public ArrayList<RoomProfile> getDayProfiles() {
		return dayProfiles;
	}
	/**
	 * After this, addDayProfile appends to the passed list, so passing null makes it throw.
	 */
	public void setDayProfiles(ArrayList<RoomProfile> dayProfiles) {
		this.dayProfiles = dayProfiles;
	}
	
	public void addDayProfile(RoomProfile dayProfile){
		this.dayProfiles.add(dayProfile);
	}
	
}
