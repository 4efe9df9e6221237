/*
 * Holds the SAX machinery that every response parser shares. The constructor builds one XMLReader,
 * subclasses attach themselves as its handler and set successful while reading, and parse feeds a
 * whole response string through it. Callers then read isSuccessful and the subclass results, and
 * call clear before they reuse the parser.
 */
package de.calmenix.sph.io.soap;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX base of the response parsers. Each subclass registers itself as the content handler of
 * xmlReader and reads the elements by their local name.
 */
public abstract class AbstractResponseParser extends DefaultHandler {

	protected XMLReader xmlReader;
	protected boolean successful = true;

	protected AbstractResponseParser() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness is needed so that the local name is filled in for prefixed
			// elements such as S:Fault.
			factory.setNamespaceAware(true);
			xmlReader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses a response text. A text that is no XML is reported as an IOException.
	 */
	public void parse(String response) throws IOException {
		if (response == null) {
			throw new IOException("no response");
		}
		try {
			xmlReader.parse(new InputSource(new StringReader(response)));
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	public boolean isSuccessful() {
		return successful;
	}

	public abstract void clear();
}
