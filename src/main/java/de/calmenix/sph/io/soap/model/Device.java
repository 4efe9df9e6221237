/*
 * Holds one device's name, type, serial number and flags for low battery, transmit error and open
 * window. The Zwischenstecker flag has no setter and is derived when the serial number is stored.
 */
package de.calmenix.sph.io.soap.model;

public class Device {
	
	private String serialNumber;
	private String name;
	private String deviceType;
	private boolean isZwischenstecker;
	private boolean batteryLow;
	private boolean transmitError;
	private boolean windowOpen;
	
	
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public Boolean getBatteryLow() {
		return batteryLow;
	}
	public void setBatteryLow(boolean batteryLow) {
		this.batteryLow = batteryLow;
	}
	public Boolean getTransmitError() {
		return transmitError;
	}
	public void setTransmitError(boolean transmitError) {
		this.transmitError = transmitError;
	}
	public boolean isWindowOpen() {
		return windowOpen;
	}
	public void setWindowOpen(boolean windowOpen) {
		this.windowOpen = windowOpen;
	}
	public Boolean getWindowOpen() {
		return windowOpen;
	}
	
	public boolean isZwischenstecker(){
		return isZwischenstecker;		
	}

	public void setSerialNumber(String sn) {
		serialNumber = sn;
		// The flag is set only for a serial of at least four characters whose fourth is '9', e.g.
		// "ABC9x". Null or shorter serials leave it as it was, and no later serial clears it.
		if (sn != null && sn.length()>=4 && (sn.charAt(3)=='9'))
			isZwischenstecker = true;
	}
	
	
}
