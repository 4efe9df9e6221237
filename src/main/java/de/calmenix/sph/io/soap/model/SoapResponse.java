/*
 * Carries a SOAP call's result, which is a message, a house or two data intervals, depending on
 * the constructor used. Unset fields stay null or zero.
 */
package de.calmenix.sph.io.soap.model;

public class SoapResponse {
	private String responseMessage;
	private String errorMessage;
	private House house;
	private int getDataInterval;
	private int sendDataInterval;

	/**
	 * On success the text goes to responseMessage, otherwise to errorMessage; the other stays
	 * null.
	 */
	public SoapResponse(String message, boolean successful){
		if (successful){
			responseMessage =  message;
		} else {
			errorMessage = message;
		}
	}
	
	/**
	 * On failure the house stays null.
	 */
	public SoapResponse(House house, boolean successful){
		if (successful){
			this.house = house;
		}	
	}
	
	public SoapResponse(int getDataInterval, int sendDataInterval, boolean successful){
		if (successful){
			this.getDataInterval = getDataInterval;
			this.sendDataInterval = sendDataInterval;
		}
	}
	
	public SoapResponse(House house){
		this.house = house;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public House getHouse() {
		return house;
	}

	public int getGetDataInterval() {
		return getDataInterval;
	}

	public int getSendDataInterval() {
		return sendDataInterval;
	}
}
