/*
 * A singleton SAX content handler that takes the session token from the "return" element of a
 * login reply, or the exceptionMessage text when a fault appears. It uses the same
 * collect-on-start, append-on-characters, store-and-empty-on-end pattern as the other response
 * parsers. clear must run between logins.
 */
package de.calmenix.sph.io.soap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoginResponseParser extends AbstractResponseParser {


	/**
	 * Shared by every caller of getInstance, so one login's results stay readable until clear or
	 * the next parse.
	 */
	private static LoginResponseParser instance;
	private String sessionToken;
	private StringBuilder parsedText = new StringBuilder();

	private String responseMessage;

	private boolean parsingText;
	
	public static LoginResponseParser getInstance() {
		if (instance == null) {
			instance = new LoginResponseParser();
		}
		return instance;
	}

	private LoginResponseParser() {
		super();
		xmlReader.setContentHandler(this);
		parsingText = false;
	}
	
	public String getSessionToken() {
		return sessionToken;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// A fault element puts the parser into failure mode for the rest of the document.
		if (localName.equalsIgnoreCase("fault")) {
			successful = false;
		}
		if (successful) {
			if (localName.equalsIgnoreCase("return")) {
				parsingText = true;
			} 
		} else {
			if (localName.equalsIgnoreCase("exceptionMessage")) {
				parsingText = true;
			} 
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (successful) {
			if (localName.equalsIgnoreCase("return")) {
				// The token is the full text of the return element, stored without trimming.
				sessionToken = parsedText.toString();
			} 
		} else {
			if (localName.equalsIgnoreCase("exceptionMessage")) {
				responseMessage = parsedText.toString();
			} 
		}
		// Emptying the buffer here keeps text from one element out of the next element's value.
		parsingText = false;
		if (parsedText != null) {
			parsedText.delete(0, parsedText.length());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text outside the armed elements is ignored, and chunks of the same element are joined in
		// order.
		if (parsingText) {
			if (parsedText == null) {
				parsedText = new StringBuilder();
			}
			parsedText.append(new String(ch, start, length));
		}
	}
	
	@Override
	public void clear() {
		// sessionToken is reset too, so a reply without a return element gives no earlier token.
		successful = true;
		sessionToken = null;
		parsedText = new StringBuilder();
		responseMessage = null;
		parsingText = false;
	}

}
