/*
 * Lists the error kinds for login, network, server, authentication, room lookup and date parsing.
 */
package de.calmenix.sph.io.soap.model;

public enum ErrorType {

	LOGIN_ERROR,
	NO_NETWORK_AVAILABLE,
	SERVER_NOT_AVAILABLE,
	FILE_NOT_ON_SERVER,
	NOT_AUTHENTICATED,
	LOGIN_UNKNOWN_USER,
	LOGIN_WRONG_PASSWORD,	
	ROOM_HAS_NO_THERMOSTAT,
	NO_ROOM_WITH_GIVEN_ID,
	DATE_PARSING_ERROR
	
}
