/*
 * Holds process-wide connection and session flags in static fields, so every caller reads and
 * writes the same values through paired setters and getters without synchronization.
 */
package de.calmenix.sph.connection;

import de.calmenix.sph.io.soap.model.ErrorType;

public class ConnectionStatus {
	
	private static boolean ERROR_ACCURED;
	
	// der Procedurenschritt der den Fehler verursachte
	private static ErrorType ERROR_TYPE;
	
	private static boolean SESSION_VALID;
	
	/**
	 * Starts as true, so the connection counts as available until a caller records otherwise; the
	 * other flags start false and the error type null.
	 */
	private static boolean CONNECTION_AVAILABLE = true;
	
	public static void setSessionValidation(boolean afterLogin) {
		SESSION_VALID = afterLogin;
	}
	
	public static boolean getSessionValidation() {
		return SESSION_VALID;
	}
	
	public static void setConnectionAvailable(boolean afterError) {
		CONNECTION_AVAILABLE = afterError;
	}
	
	public static boolean getConnectionAvailable() {
		return CONNECTION_AVAILABLE;
	}
	
	public static void setErrorAccured(boolean afterError) {
		ERROR_ACCURED = afterError;
	}
	
	public static boolean getErrorAccured() {
		return ERROR_ACCURED;
	}
	public static void setErrorType(ErrorType eType) {
		ERROR_TYPE = eType;
	}
	
	public static ErrorType getErrorType() {
		return ERROR_TYPE;
	}
	
}
