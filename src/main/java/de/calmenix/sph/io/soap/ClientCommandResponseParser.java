/*
 * SAX handler that reads the SOAP reply to a client command and captures the fault text when the
 * server reports an error. A Fault element turns the inherited successful flag off, after which
 * exceptionMessage text is buffered and stored as responseMessage at its end tag. One shared
 * instance is reused, so callers must call clear() after each parse.
 */
package de.calmenix.sph.io.soap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ClientCommandResponseParser extends AbstractResponseParser {

	private static ClientCommandResponseParser instance;

	private boolean parsingText;
	private StringBuilder parsedText = new StringBuilder();

	private String responseMessage;

	public static ClientCommandResponseParser getInstance() {
		if (instance == null) {
			instance = new ClientCommandResponseParser();
		}
		return instance;
	}

	private ClientCommandResponseParser() {
		xmlReader.setContentHandler(this);
		parsingText = false;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {

		if (localName.equalsIgnoreCase("Fault")) {
			// Once any Fault starts, successful stays false for the rest of the document; only
			// clear() sets it back.
			successful = false;
		}
		if (!successful && localName.equalsIgnoreCase("exceptionMessage")) {
			parsingText = true;
			// die Exception bei der der Text interessiert
		}

	}

	@Override
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {

		if (!successful && localName.equalsIgnoreCase("exceptionMessage")) {
			responseMessage = parsedText.toString();
		}

		// Every end tag empties the buffer, so text never carries over from one element to the
		// next.
		parsingText = false;

		if (parsedText != null) {
			parsedText.delete(0, parsedText.length());
		}
	}

	@Override
	public void characters(char[] chars, int start, int length)
			throws SAXException {

		if (parsingText) {

			if (parsedText == null) {
				parsedText = new StringBuilder();
			}
			parsedText.append(new String(chars, start, length));
		}
	}

	@Override
	public void clear() {
		successful = true;
		parsedText = new StringBuilder();
		responseMessage = null;
		parsingText = false;
	}
}
