/*
 * Pairs a temperature with the date at which it stops applying.
 */
package de.calmenix.sph.io.soap.model;

import java.util.Date;

public class SwitchPoint {
	private Date stopDate;
	private float temperature;
	public Date getStopDate() {
		return stopDate;
	}
	public void setStopDate(Date stopDate) {
		this.stopDate = stopDate;
	}
	public float getTemperature() {
		return temperature;
	}
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
	
	
}
