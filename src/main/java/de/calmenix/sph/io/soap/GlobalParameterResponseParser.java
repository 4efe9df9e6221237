/*
 * A singleton SAX content handler that reads two integer intervals from a global-parameter reply,
 * or the exceptionType text from a fault. startElement switches to fault mode when it sees a
 * "fault" element and turns on text collection for the wanted elements. characters appends text
 * only while collection is on. endElement converts or stores the collected text and then empties
 * the buffer. clear has to run between documents because nothing else sets successful back to
 * true.
 */
package de.calmenix.sph.io.soap;

import de.calmenix.sph.utilities.Utilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GlobalParameterResponseParser extends AbstractResponseParser{
	
	/**
	 * One shared instance, so values from the last parse stay visible to every caller until they
	 * are overwritten.
	 */
	private static GlobalParameterResponseParser instance;
	private int cubeRequestInterval;
	private int sendChangesInterval;
	private StringBuilder parsedText = new StringBuilder();

	private String responseMessage;
	
	private boolean parsingText;
	
	public static GlobalParameterResponseParser getInstance() {
		if (instance == null) {
			instance = new GlobalParameterResponseParser();
		}
		return instance;
	}
	
	private GlobalParameterResponseParser() {
		super();
		// Registers this object with the inherited reader so that parse events arrive in the
		// overridden callbacks.
		xmlReader.setContentHandler(this);
		parsingText = false;
	}
	
	public int getCubeRequestInterval() {
		return cubeRequestInterval;
	}
	
	public int getSendChangesInterval() {
		return sendChangesInterval;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Once a fault element has been seen, every later element in the document is handled in
		// failure mode.
		if (localName.equalsIgnoreCase("fault")) {
			successful = false;
		}
		if (successful) {
			if (localName.equalsIgnoreCase("getCubeStateInterval")) {
				parsingText = true;
			} else if (localName.equalsIgnoreCase("sendLocalChangesInterval")) {
				parsingText = true;
			}
		} else {
			if (localName.equalsIgnoreCase("exceptionType")) {
				parsingText = true;
			} 
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (successful) {
			if (localName.equalsIgnoreCase("getCubeStateInterval")) {
				// The collected text is converted with Utilities.intFromString, so "30" becomes
				// 30.
				cubeRequestInterval = Utilities.intFromString(parsedText.toString());
			} else if (localName.equalsIgnoreCase("sendLocalChangesInterval")) {
				sendChangesInterval = Utilities.intFromString(parsedText.toString());
			} 
		} else {
			if (localName.equalsIgnoreCase("exceptionType")) {
				responseMessage = parsedText.toString();
			} 
		}
		// Collection stops and the buffer is emptied at every end tag, so the stored text comes
		// only from the element that just closed.
		parsingText = false;
		if (parsedText != null) {
			parsedText.delete(0, parsedText.length());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (parsingText) {
			if (parsedText == null) {
				parsedText = new StringBuilder();
			}
			// SAX may deliver one element's text in several chunks, so the chunks are appended
			// rather than replacing each other.
			parsedText.append(new String(ch, start, length));
		}
	}
	
	@Override
	public void clear() {
		
		// Only the flags and scratch state are reset; cubeRequestInterval and sendChangesInterval
		// keep their last values.
		successful = true;
		parsedText = new StringBuilder();
		responseMessage = null;
		parsingText = false;
	}

}
