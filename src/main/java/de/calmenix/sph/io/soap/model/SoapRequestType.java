/*
 * Names the four SOAP request kinds: login, cube, client command and global parameters.
 */
package de.calmenix.sph.io.soap.model;

public enum SoapRequestType {

	LOGIN_SOAP_REQUEST, CUBE_SOAP_REQUEST, CLIENT_COMMAND_REQUEST, GLOBAL_PARAM_REQUEST

}
