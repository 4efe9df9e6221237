/*
 * SAX handler that turns a SOAP reply about the heating installation into a House graph of rooms,
 * devices, day profiles and switch points. startElement creates container objects and marks which
 * leaf tags carry text, characters buffers that text, and endElement assigns it to the innermost
 * open object and attaches finished objects to their parent. The parsingHouse, parsingRoom and
 * parsingDevice flags decide whether shared tags such as id and name belong to the house, a room
 * or a device. After a Fault, only exceptionMessage text is kept. The single shared instance must
 * be reset with clear() between documents.
 */
package de.calmenix.sph.io.soap;

import de.calmenix.sph.io.soap.model.Device;
import de.calmenix.sph.io.soap.model.House;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.io.soap.model.RoomProfile;
import de.calmenix.sph.io.soap.model.SwitchPoint;
import de.calmenix.sph.utilities.Utilities;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CubeResponseParser extends AbstractResponseParser {

	private static CubeResponseParser instance;

	/**
	 * Leaf tags whose text gets buffered; contains() matches case-sensitively while endElement
	 * compares ignoring case, so a tag carries text only when written with exactly this case.
	 */
	private ArrayList<String> usefulElementsTags;

	private boolean parsingText;
	private boolean parsingHouse;
	private boolean parsingRoom;
	private boolean parsingDevice;
	boolean windowInRoom = false;
	private StringBuilder parsedText = new StringBuilder();

	private House house;
	private Room room;
	private Device device;
	private RoomProfile roomProfile;
	private SwitchPoint switchPoint;

	private String responseMessage;

	private int testCounter = 0;

	public static CubeResponseParser getInstance() {
		if (instance == null) {
			instance = new CubeResponseParser();
		}
		return instance;
	}

	private CubeResponseParser() {

		xmlReader.setContentHandler(this);
		parsingText = false;
		parsingHouse = false;
		parsingRoom = false;
		parsingDevice = false;
		usefulElementsTags = new ArrayList<String>();
		usefulElementsTags.add("date");
		usefulElementsTags.add("outdated");
		usefulElementsTags.add("comfortTemperature");
		usefulElementsTags.add("controlMode");
		usefulElementsTags.add("deviceType");
		usefulElementsTags.add("name");
		usefulElementsTags.add("batteryLow");
		usefulElementsTags.add("radioState");
		usefulElementsTags.add("windowOpen");
		usefulElementsTags.add("ecoTemperature");
		usefulElementsTags.add("id");
		usefulElementsTags.add("setPointTemperature");
		usefulElementsTags.add("temperatureControllable");
		usefulElementsTags.add("dayOfWeek");
		usefulElementsTags.add("stop");
		usefulElementsTags.add("temperature");
		usefulElementsTags.add("serialNumber");
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("fault")) {
			successful = false;
		}
		if (successful) {
			// A return element opens the house, and the first Room clears house scope; a second
			// return would replace the house built so far.
			if (localName.equalsIgnoreCase("return")) {
				house = new House();
				parsingHouse = true;
			} else if (localName.equalsIgnoreCase("Room")) {
				room = new Room();
				parsingHouse = false;
				parsingRoom = true;
			} else if (localName.equalsIgnoreCase("Device")) {
				device = new Device();
				parsingDevice = true;
			} else if (localName.equalsIgnoreCase("DayTemperatureProfile")) {
				roomProfile = new RoomProfile();
			} else if (localName.equalsIgnoreCase("TemperatureProfileSwitchPoint")) {
				switchPoint = new SwitchPoint();
			} else if (usefulElementsTags.contains(localName)) {
				parsingText = true;
			}
		} else if (localName.equalsIgnoreCase("exceptionMessage")) {
			parsingText = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		if (successful) {
			if (localName.equalsIgnoreCase("Room")) {
				// A room cleared by temperatureControllable false never reaches the house, and its
				// devices are lost with it.
				if (room != null) {
					if (house != null) {
						room.setHasWindow(windowInRoom);
						house.addRoom(room);
					}
					room = null;
				}
				// Reset per room so a window device in one room does not mark the next.
				windowInRoom = false;
				parsingRoom = false;
			} else if (localName.equalsIgnoreCase("Device")) {
				if (device != null) {
					// Devices are only kept while inside a Room; a device outside any room is
					// discarded.
					if (room != null && parsingRoom) {
						room.addDevice(device);
					}
					device = null;
				}
				parsingDevice = false;
			} else if (localName.equalsIgnoreCase("DayTemperatureProfile")) {
				if (roomProfile != null) {
					if (room != null) {
						room.addDayProfile(roomProfile);
					}
					roomProfile = null;
				}
			} else if (localName.equalsIgnoreCase("TemperatureProfileSwitchPoint")) {
				if (switchPoint != null) {
					if (roomProfile != null) {
						roomProfile.addSwitchPoint(switchPoint);
					}
					switchPoint = null;
				}
			} else if (localName.equalsIgnoreCase("id")) {
				// Example: return, id 7, Room, id 3 gives the house id 7 and the room id 3,
				// because parsingHouse is cleared when the first Room starts.
				if (parsingHouse) {
					if (house != null) {
						house.setId(Utilities.intFromString(parsedText
								.toString()));
					}
				} else if (parsingRoom) {
					if (room != null) {
						room.setId(Utilities.intFromString(parsedText
								.toString()));
					}
				}
			} else if (localName.equalsIgnoreCase("name")) {
				// Inside a Device the name belongs to the device, otherwise to the room; a name
				// outside any room is ignored.
				if (parsingRoom && !parsingDevice) {
					if (room != null) {
						room.setName(parsedText.toString());
					}
				} else if (parsingRoom && parsingDevice) {
					if (device != null) {
						device.setName(parsedText.toString());
					}
				}
			} else if (localName.equalsIgnoreCase("temperatureControllable")) {
				if (parsedText.toString().equalsIgnoreCase("false")) {
					// Clearing room drops it: later room fields are skipped and the Room end tag
					// adds nothing to the house.
					room = null;
				}
			} else if (localName.equalsIgnoreCase("date")) {
				if (house != null) {
					house.setLastPingDate(Utilities.dateFromString(parsedText.toString(), false));
				}
			} else if (localName.equalsIgnoreCase("outdated")) {
				if (house != null) {
					house.setDataOutDated(Utilities.boolFromString(parsedText.toString()));
				}
			} else if (localName.equalsIgnoreCase("comfortTemperature")) {
				if (room != null) {
					room.setComfortTemperature(Utilities.floatFromString(parsedText.toString()));
				}
			} else if (localName.equalsIgnoreCase("controlMode")) {
				if (room != null) {
					room.setControlMode(parsedText.toString());
				}
			} else if (localName.equalsIgnoreCase("ecoTemperature")) {
				if (room != null) {
					room.setEcoTemperature(Utilities.floatFromString(parsedText.toString()));
				}
			} else if (localName.equalsIgnoreCase("setPointTemperature")) {
				if (room != null) {
					room.setPointTemperature(Utilities.floatFromString(parsedText.toString()));
				}
			} else if (localName.equalsIgnoreCase("deviceType")) {
				if (device != null) {
					device.setDeviceType(parsedText.toString());
				}
			} else if (localName.equalsIgnoreCase("batteryLow")) {
				if (device != null) {
					device.setBatteryLow(Utilities.boolFromString(parsedText.toString()));
				}
			} else if (localName.equalsIgnoreCase("radioState")) {
				if (device != null) {
					device.setTransmitError(Utilities.boolFromOkErrorString(parsedText.toString()));
				}
			} else if (localName.equalsIgnoreCase("windowOpen")) {
				if (device != null) {
					device.setWindowOpen(Utilities.boolFromString(parsedText.toString()));
					// Any windowOpen value marks the room as having a window, while the room's
					// open state is only ever set to true, so one open window among several keeps
					// the room open.
					windowInRoom = true;
					if (room != null && Utilities.boolFromString(parsedText.toString())) {
						room.setWindowOpen(Utilities.boolFromString(parsedText.toString()));
					}
				}
			} else if (localName.equalsIgnoreCase("dayOfWeek")) {
				if (roomProfile != null) {
					roomProfile.setDayOfWeek(parsedText.toString());
				}
			} else if (localName.equalsIgnoreCase("stop")) {
				if (switchPoint != null) {
					testCounter++;
					// The true flag selects a different date format in Utilities than the house
					// date above, which passes false.
					switchPoint.setStopDate(Utilities.dateFromString(parsedText.toString(), true));
				}
			} else if (localName.equalsIgnoreCase("temperature")) {
				if (switchPoint != null) {
					switchPoint.setTemperature(Utilities.floatFromString(parsedText.toString()));
				}
			} else if (localName.equalsIgnoreCase("serialNumber")) {
				if (device != null) {
					device.setSerialNumber(parsedText.toString());
				}
			}
		} else if (localName.equalsIgnoreCase("exceptionMessage")) {
			// In a fault reply this message becomes the text passed on to the listener by the
			// request classes.
			responseMessage = parsedText.toString();
		}

		parsingText = false;

		// Because the buffer is emptied at every end tag, only leaf elements deliver text; an
		// element with children would lose what came before them.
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
		// Restores the success default so the next document starts fresh; the House is dropped
		// too, so callers must fetch it with getHouse before clearing.
		successful = true;
		parsedText = new StringBuilder();
		responseMessage = null;
		parsingText = false;
		parsingRoom = false;
		parsingHouse = false;
		parsingDevice = false;
		windowInRoom = false;
		house = null;
		room = null;
		device = null;
		roomProfile = null;
		switchPoint = null;
	}

	/**
	 * Returns null if no return element was seen or after clear().
	 */
	public House getHouse() {
		return house;
	}
}
