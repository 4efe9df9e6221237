/*
 * A singleton SAX content handler that takes the text of the "return" element from a smart room
 * reply and URL-decodes it into a JSON string. Once a "fault" element appears, nothing more is
 * collected and successful stays false until clear is called. Callers read the JSON from
 * getSmartRoomJson after parse and then call clear.
 */
package de.calmenix.sph.io.soap;

import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the smart room response.
 */
public class SmartRoomResponseParser extends AbstractResponseParser {

    /**
     * Shared by every caller of getInstance.
     */
    private static SmartRoomResponseParser instance;

    public static SmartRoomResponseParser getInstance() {
        if (instance == null) {
            instance = new SmartRoomResponseParser();
        }
        return instance;
    }

    private StringBuilder parsedText = new StringBuilder();
    private boolean parsingText;

    private String smartRoomJson;

    private SmartRoomResponseParser() {
        super();
        xmlReader.setContentHandler(this);
        parsingText = false;
    }


    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equalsIgnoreCase("fault")) {
            // After a fault, the return element is no longer collected, so smartRoomJson is not
            // updated by this document.
            successful = false;
        }
        if (successful) {
            if (localName.equalsIgnoreCase("return")) {
                parsingText = true;
            } 
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (successful) {
            if (localName.equalsIgnoreCase("return")) {
                // The one-argument decode uses the platform default charset and turns "%5B%7B"
                // into "[{" and "+" into a space.
                smartRoomJson = URLDecoder.decode(parsedText.toString());
            } 
        } 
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
            parsedText.append(new String(ch, start, length));
        }
    }

    @Override
    public void clear() {
        // smartRoomJson is not reset, so it keeps the previous reply's JSON until a later return
        // element replaces it.
        successful = true;
        parsedText = new StringBuilder();
        parsingText = false;
    }

    public String getSmartRoomJson() {
        return smartRoomJson;
    }
}
