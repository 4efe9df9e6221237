package de.calmenix.sph.utilities;

import android.content.Context;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.model.Device;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.House;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.io.soap.model.RoomProfile;
import de.calmenix.sph.io.soap.model.SwitchPoint;
import de.calmenix.sph.mobile.PritadexApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages data conversions of any kind 
 */
public class Utilities {
	
	
	/**
	 * The method reads a inputstream into the string. The inputstream is closed afterwards
	 * @param input inputstream to read the data 
	 * @return The string with the data from InputStream
	 * @throws IOException if the input stream cannot be read
	 */
	public static String readInputStream(InputStream input) throws IOException
    {
    	String st = null;
    	
    	BufferedReader in = new BufferedReader(new InputStreamReader(input));    	
    	
    	if(in != null)
    	{
	    	StringBuilder buf = new StringBuilder();
	    	
	    	String str;
	    	// Each line gets "\n" appended, including the last, so "a\r\nb" becomes "a\nb\n" and
	    	// an empty stream gives "". Bytes are decoded with the platform default charset.
	    	try {
		    	while  ((str = in.readLine()) != null)
		    	{
		    		buf.append(str + "\n");    		
		    	} 
	    	} finally {
	    		in.close();
	    	}
	       	st = buf.toString();
    	}
    	
    	return st;
    }
	
	/**
	 * The method transforms a date in string format from web service response in a date.
	 * @param dateString The Date in String format e.g. 1970-01-01T00:00:00+01:00
	 * @param isFirstDate Not used.
	 * @return The parsed date or null if the string cannot be parsed
	 */
	public static Date dateFromString(String dateString, boolean isFirstDate)
	{
		// Example: "1970-01-01T00:00:00+01:00" becomes "1970-01-01T000000+0100" here and
		// "1970-01-01T000000" after the cut. With fractional seconds, the cut at "." drops both
		// the fraction and the offset.
		String correctDateString = dateString.replace(":", "");
		
		if(correctDateString.contains(".") && dateString.contains("+") )		
		{
			int cutIndex = correctDateString.indexOf(".");
			correctDateString = correctDateString.substring(0, cutIndex);
		}
		else if (correctDateString.contains("+") == true)
		{
			int cutIndex = correctDateString.indexOf("+");
			correctDateString = correctDateString.substring(0, cutIndex);
		}
		
		Date result = null;
		
		// The pattern has no zone, so the time is read in the device's default time zone and the
		// offset in the input is ignored.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss");
		
		try {
        	result = format.parse(correctDateString);
        	
        } catch (ParseException e) {
            e.printStackTrace();
            
            // On failure the method returns null and records DATE_PARSING_ERROR, so callers must
            // check for null.
            ConnectionStatus.setErrorAccured(true);
            ConnectionStatus.setErrorType(ErrorType.DATE_PARSING_ERROR);
        } 
		
		return result;
	}
	
	public static boolean boolFromOkErrorString(String okErrorString)
	{
		
		// The result is inverted: "Ok" in any case gives false, and any other text gives true.
		return (okErrorString.equalsIgnoreCase("Ok")) ? false : true;
		
	}

	public static boolean boolFromString(String boolString)
	{
		
		// Only "true" in any case gives true. Everything else gives false.
		return (boolString.equalsIgnoreCase("true")) ? true : false;
		
	}
	
	/**
	 * Transforms String to float.
	 * @param floatText The float number in string format.
	 * @return The float number
	 */
	public static float floatFromString(String floatText)
	{
		float result;
		// Throws NumberFormatException for text that is not a number. The decimal separator must
		// be "." whatever the locale.
		result = Float.parseFloat(floatText);
		return result;
	}
	
	/**
	 * Transforms String to int.
	 * @param intText The int number in string format.
	 * @return The int.
	 */
	public static int intFromString(String intText)
	{
		int result;
		// Throws NumberFormatException for decimals such as "20.5".
		result = Integer.parseInt(intText);
		return result;
	}
	
	/**
	 * Method to get the icon which shows the window status according to window status
	 * @param cxt The current Context.
	 * @param windowOpen Indicates whether the window is open.
	 * @param hasWindow Indicates whether the room has a window or not.
	 * @return Icon
	 */
	public static int getWindowStatusDrawable(Context cxt, boolean windowOpen, boolean hasWindow)
	{
		int icon;
		
		if (hasWindow)
			icon = 	(windowOpen) ? cxt.getResources().getIdentifier("window_open_icon", "drawable", cxt.getPackageName()) : cxt.getResources().getIdentifier("window_closed_icon", "drawable", cxt.getPackageName());
		else
			icon = 	 cxt.getResources().getIdentifier("no_window", "drawable", cxt.getPackageName());
		return icon;
	}
	
	/**
	 * Method to choose right temperature icon in relation to the current temperature
	 * @param cxt The current Context.
	 * @param temperature The temperature which needs a fitting icon.
	 * @param isAutoMode Indicates whether the temperature of said room is given by a profile (auto mode) or has a fixed value (manuel mode).
	 * @return Icon
	 */
	public static int getTemperatureDrawable(Context cxt, float temperature, boolean isAutoMode )
	{
		int icon;
		
		if(isAutoMode)
		{
			// The bands have gaps. 15.5 is dark blue and 16 is light blue, but 15.8, values below
			// 4.5 and values above 30.5 all get the "icon" drawable.
			if(temperature >= 4.5 && temperature <= 15.5)		
				icon = cxt.getResources().getIdentifier("temperature_icon_auto_dark_blue", "drawable", cxt.getPackageName());		
			else if(temperature >= 16 && temperature <= 20.5)
				icon = cxt.getResources().getIdentifier("temperature_icon_auto_light_blue", "drawable", cxt.getPackageName());
			else if(temperature >= 21 && temperature <= 25.5)
				 icon = cxt.getResources().getIdentifier("temperature_icon_auto_yellow", "drawable", cxt.getPackageName());
			else if(temperature >= 26 && temperature <= 30.5)
				icon = cxt.getResources().getIdentifier("temperature_icon_auto_orange2", "drawable", cxt.getPackageName());
			else
				icon = cxt.getResources().getIdentifier("icon", "drawable", cxt.getPackageName());	
		}
		else
		{
			if(temperature >= 4.5 && temperature <= 15.5)		
				icon = cxt.getResources().getIdentifier("temperature_icon_manuel_dark_blue", "drawable", cxt.getPackageName());		
			else if(temperature >= 16 && temperature <= 20.5)
				icon = cxt.getResources().getIdentifier("temperature_icon_manuel_light_blue", "drawable", cxt.getPackageName());
			else if(temperature >= 21 && temperature <= 25.5)
				icon = cxt.getResources().getIdentifier("temperature_icon_manuel_yellow", "drawable", cxt.getPackageName());
			else if(temperature >= 26 && temperature <= 30.5)
				 icon = cxt.getResources().getIdentifier("temperature_icon_manuel_orange2", "drawable", cxt.getPackageName());
			else
				icon = cxt.getResources().getIdentifier("icon", "drawable", cxt.getPackageName());	
		}			
		
		return icon;
	}
	
	
	public static int getDeviceIcon (Context cxt, Device d)
	{
		String deviceType = d.getDeviceType();
		// Stays 0 for an unknown device type.
		int icon = 0;
		
		if(deviceType.equalsIgnoreCase("ShutterContact"))
			icon = cxt.getResources().getIdentifier("window", "drawable", cxt.getPackageName());	
		else if(deviceType.equalsIgnoreCase("HeatingThermostat"))
		{
			if (d.isZwischenstecker())
				icon = cxt.getResources().getIdentifier("zwischenstecker", "drawable", cxt.getPackageName());	
			else 
				icon = cxt.getResources().getIdentifier("heizung", "drawable", cxt.getPackageName());	
		}	
		else if(deviceType.equalsIgnoreCase("WallMountedThermostat"))
			icon = cxt.getResources().getIdentifier("wandthermostat", "drawable", cxt.getPackageName());	
		
		
		return icon;
    }
	
	
	public static int getStatusIcon (Context cxt, Device d)
	{
		
		String deviceType = d.getDeviceType();
		int icon = 0;
		
		if(deviceType.equalsIgnoreCase("ShutterContact"))
		{
			// A transmit error takes precedence over window and battery state.
			if(d.getTransmitError())
				icon = cxt.getResources().getIdentifier("battery_empty", "drawable", cxt.getPackageName());
			else if(d.getWindowOpen())
				icon = cxt.getResources().getIdentifier("window_open_icon", "drawable", cxt.getPackageName());
			else
				icon = cxt.getResources().getIdentifier("window_closed_icon", "drawable", cxt.getPackageName());
		}
		else if(deviceType.equalsIgnoreCase("HeatingThermostat") || deviceType.equalsIgnoreCase("WallMountedThermostat"))
		{
			if(!d.isZwischenstecker())
			{
				if(d.getTransmitError())
					icon = cxt.getResources().getIdentifier("battery_empty", "drawable", cxt.getPackageName());
				else if(d.getBatteryLow())
					icon = cxt.getResources().getIdentifier("battery_half_full", "drawable", cxt.getPackageName());	
				else
					icon = cxt.getResources().getIdentifier("battery_full", "drawable", cxt.getPackageName());	 
			}
			else
			{
				if(d.getTransmitError())
					icon = cxt.getResources().getIdentifier("zwischenstecker_fehler", "drawable", cxt.getPackageName());	
				else
					icon = cxt.getResources().getIdentifier("zwischenstecker_ok", "drawable", cxt.getPackageName());	
				
			}
		}
		
		return icon;
    }

	/**
	 * Getting the german day string according to given day string. If day string is not found the string for Sunday will be returned.
	 * @param cxt The current context.
	 * @param day Indicates the day for which a german translation is needed according to its string representation 
	 * @return Transformed day name
	 */
	public static String getGermanDayString(Context cxt, String day)
	{	
		String dayString;
		
		// Any other text falls through to Sunday.
		if(day.equalsIgnoreCase("Monday"))
			dayString = cxt.getString(cxt.getResources().getIdentifier("Monday", "string",cxt.getPackageName()));
		else if(day.equalsIgnoreCase("Tuesday"))
			dayString =cxt.getString(cxt.getResources().getIdentifier("Tuesday", "string",cxt.getPackageName()));
		else if(day.equalsIgnoreCase("Wednesday"))
			dayString = cxt.getString(cxt.getResources().getIdentifier("Wednesday", "string",cxt.getPackageName()));
		else if(day.equalsIgnoreCase("Thursday"))
			dayString = cxt.getString(cxt.getResources().getIdentifier("Thursday", "string",cxt.getPackageName()));
		else if(day.equalsIgnoreCase("Friday"))
			dayString = cxt.getString(cxt.getResources().getIdentifier("Friday", "string",cxt.getPackageName()));
		else if(day.equalsIgnoreCase("Saturday"))
			dayString = cxt.getString(cxt.getResources().getIdentifier("Saturday", "string",cxt.getPackageName()));
		else 
			dayString = cxt.getString(cxt.getResources().getIdentifier("Sunday", "string",cxt.getPackageName()));
		
		return dayString;
	}
	

	/**
	 * Getting the string representation of a entered day number. The number is in the interval of 0..6.
	 * @param dayNumber Num from 0 to 6
	 * @return String representation of day number or null if this number is not supported
	 */
	public static String getDayString(int dayNumber)
	{
		String dayString;
		// Same numbering as Date.getDay(): 0 is Sunday.
		switch (dayNumber) 
		{
		case 0:
			dayString = "Sunday";
			break;
		case 1:
			dayString = "Monday";
			break;
		case 2:
			dayString = "Tuesday";
			break;
		case 3:
			dayString = "Wednesday";
			break;
		case 4:
			dayString = "Thursday";
			break;
		case 5:
			dayString = "Friday";
			break;
		case 6:
			dayString = "Saturday";
			break;

		default:
			dayString = null;
			break;
		}
		
		return dayString;
	}
	
	/**
	 * Method to get a RoomProfile of related Room for specified day
	 * @param application PritadexApplication
	 * @param r Room object.
	 * @param day The date of the day you want the DayProfile for 
	 * @return RoomProfile or null if there is no profile for the day
	 */
	public static RoomProfile getDayProfile(PritadexApplication application, Room r, Date day)
	{
		String dayString;
		ArrayList<RoomProfile> dayProfiles;
		RoomProfile dayProfile = null;
		dayProfiles = r.getDayProfiles();
				
		// Date.getDay() always returns 0 to 6, so dayString is never null here. The day is taken
		// in the local time zone.
		dayString = Utilities.getDayString(day.getDay());
		
		for (RoomProfile aDayProfile : dayProfiles) 
		{
			// getting roomProfile for specified day
			if(dayString.equalsIgnoreCase(aDayProfile.getDayOfWeek()))
			{
				dayProfile = aDayProfile;
				break;
			}
		}

		return dayProfile;
	}
	
	/**
	 * Method to get a string which indicates the next profile period on selected day, for given room. 
	 * The string contains the start time of the next period e.g. "Zieltemp. ab 16:00"
	 * @param application PritadexApplication
	 * @param index The index of the room whose profile info is requested
	 * @return String with next profile period
	 */
	public static String getNextProfilePeriodFrom(PritadexApplication application, int index)
	{
		
		Date currentDate = new Date(System.currentTimeMillis());

		// getting the room for which info is needed
		Room aRoom = application.getHouse().getRooms().get(index);
		RoomProfile currentProfile =getDayProfile(application, aRoom, currentDate);
		
		ArrayList<RoomProfile> dayProfiles = aRoom.getDayProfiles();
		// The room needs a profile for today and a matching switch point, because a null from
		// either lookup throws on the next access.
		SwitchPoint currentPeriod =getSwitchPoint(currentProfile, currentDate);
		
		
		String profilePeriodString = "Zieltemp. ab ";
		
		if(currentPeriod.getStopDate().getHours() == 0)
		{
			int nextPlace = 0;
			if(dayProfiles.indexOf(currentProfile) >=6)  // last profile in the list
			{
				nextPlace = 0; // wrap around to the first profile
			}
			else
			{
				nextPlace = dayProfiles.indexOf(currentProfile) + 1;
				
			}
		RoomProfile nextProfile = dayProfiles.get(nextPlace);
			
		}
	
		// Example: a period ending at 16:00 gives "Zieltemp. ab 16:00".
		profilePeriodString += String.valueOf(currentPeriod.getStopDate().getHours()) + ":";
		profilePeriodString += ((currentPeriod.getStopDate().getMinutes() < 10) ? "0" : "") + String.valueOf(currentPeriod.getStopDate().getMinutes());
		
		
		return profilePeriodString;
		
	}
	
	/**
	 * The method searches for the profile period following the current profile period
	 * @param application PritadexApplication aktuelle Anwendungsinstanz
	 * @param aRoom Objekt des Raumes, für den die Perioden gesucht werden sollen
	 * @return String im Format ZEIT - ZEIT
	 */
	public static String getNextProfilePeriodFromTo(PritadexApplication application, Room aRoom)
	{
		Date currentDate = new Date(System.currentTimeMillis());	
		RoomProfile currentProfile =getDayProfile(application, aRoom, currentDate);
		ArrayList<RoomProfile> dayProfiles = aRoom.getDayProfiles();
		
		SwitchPoint currentPeriod =getSwitchPoint(currentProfile, currentDate);
		
		// A stop hour of 0 marks the last period of the day, so the following period is in the
		// next day's profile. An index of 6 or more wraps to 0, which assumes seven profiles in
		// weekday order.
		if(currentPeriod.getStopDate().getHours() == 0)
		{
			int nextPlace = 0;
			if(dayProfiles.indexOf(currentProfile) >=6)  // last profile in the list
			{
				nextPlace = 0; // wrap around to the first profile
			}
			else
			{
				nextPlace = dayProfiles.indexOf(currentProfile) + 1;
				
			}
			currentProfile = dayProfiles.get(nextPlace);	
		}
		
		// Looking up the current period's stop time finds the period that starts there, and its
		// stop date ends the range. Example: periods 6:00-9:00 and 9:00-16:00 at 7:30 give "9:00 -
		// 16:00".
		SwitchPoint nextPeriod = getSwitchPoint(currentProfile, currentPeriod.getStopDate());
		StringBuilder profilePeriodBuilder = new StringBuilder();
		getTimeString(currentPeriod.getStopDate(), profilePeriodBuilder);
		profilePeriodBuilder.append(" - ");
		getTimeString(nextPeriod.getStopDate(), profilePeriodBuilder);
		
		return profilePeriodBuilder.toString();
	}
	
	private static void getTimeString(Date date, StringBuilder builder)
	{
		// Hours are not zero-padded. Minutes always print with two digits, e.g. "9:05".
		builder.append(date.getHours());
		builder.append(":");
		int minutes = date.getMinutes();
		if(minutes < 10)
		{
			builder.append("0" + minutes);
		}
		else
		{
			builder.append(minutes);
		}
	}
	
	
	/**
	 * It can get a switchpoint for specified day. It is necessary to enter a date for which the switchpoint is required. The switchpoint will be chosen if current
	 * day hours and minutes are smaller than stop hours and minutes of a switch point of the entered DayProfile, or if its stop hour is 0.
	 * @param dayProfile The daily room profile for which a switchpoint is demanded.
	 * @param currentDate The current date as a Date object.
	 * @return SwitchPoint or null if no switch point suits requirements.
	 */
	public static SwitchPoint getSwitchPoint(RoomProfile dayProfile, Date currentDate)
	{
		// current hour and minute
		int currentHourInt = currentDate.getHours();
		int currentMinuteInt = currentDate.getMinutes();

		ArrayList<SwitchPoint> switchPoints = dayProfile.getSwitchPoints();
		
		SwitchPoint switchPoint = null;
		
		// Switch points must be in day order. The first one whose stop time is later than the
		// given hour and minute is the active period. At exactly 6:00, a period ending at 6:00 is
		// already past.
		for (SwitchPoint aSwitchPoint: switchPoints) 
		{
			if(currentHourInt < aSwitchPoint.getStopDate().getHours())
			{
					switchPoint = aSwitchPoint;
					break;
			}
			else if(currentHourInt == aSwitchPoint.getStopDate().getHours())
			{
				if(currentMinuteInt < aSwitchPoint.getStopDate().getMinutes())
				{
					switchPoint = aSwitchPoint;
					break;
				}
			}
			// A stop hour of 0 (midnight) matches at any time. The check comes after the time
			// comparison, so it also catches points that have already been passed. Example: stops
			// at 6:00, 22:00 and 0:00 at 23:10 return the 0:00 point. If no point matches and none
			// stops at hour 0, the result is null.
			if(aSwitchPoint.getStopDate().getHours() == 0)
			{
				switchPoint = aSwitchPoint;
				break;
			}
		}

		return switchPoint;
	}
	
	/**
	 * Method to get the current temperature of a profile for a room. E.g. if a room has a profile
	 * , and a user starts the app at 3:00. The profile for this time has a temperature of 23 °C.
	 * @param application PritadexApplication
	 * @param index The index of the room whose profile info is requested
	 * @return Temperature as float value
	 */
	public static float getCurrentProfileTemperature(PritadexApplication application, int index)
	{
		Date currentDate = new Date(System.currentTimeMillis());
		

		// getting the room for which info is needed
		Room aRoom = application.getHouse().getRooms().get(index);
		RoomProfile currentProfile =getDayProfile(application, aRoom, currentDate);
		
		SwitchPoint currentPeriod =getSwitchPoint(currentProfile, currentDate);
		// Throws when no switch point fits the current time.
		return currentPeriod.getTemperature();
	} 
	
	/**
	 * Method to get the temperature of the next profile period for a room.
	 * @param application PritadexApplication
	 * @param room A room object
	 * @return Temperature as float value
	 */
	public static float getNextProfileTemperature(PritadexApplication application, Room room)
	{
		Date currentDate = new Date(System.currentTimeMillis());
		
		RoomProfile currentProfile = getDayProfile(application, room, currentDate);
		ArrayList<RoomProfile> dayProfiles = room.getDayProfiles();
        SwitchPoint currentSwitchPoint = getSwitchPoint(currentProfile, currentDate);
        
        // check if we are at the last switch point of the day
		if(currentSwitchPoint.getStopDate().getHours() == 0)
		{
			int nextDayProfileIndex = 0;
			if(dayProfiles.indexOf(currentProfile) >= 6)  // last profile in the list
				nextDayProfileIndex = 0;
			else
				nextDayProfileIndex = dayProfiles.indexOf(currentProfile) + 1;
			
			currentProfile = dayProfiles.get(nextDayProfileIndex);
			      
			
		}
		// get the next switch point	
		SwitchPoint switchPoint = getSwitchPoint(currentProfile, currentSwitchPoint.getStopDate());
		
		return switchPoint.getTemperature();
	} 
	
	/**
	 * Method to format a temperature for display, e.g. 20.0 becomes "20° C".
	 * Temperatures outside of the range above 4.5 up to 30 are shown as "Aus" or "An".
	 * @param temperature The temperature which needs to be formatted.
	 * @return The formatted temperature string.
	 */
	public static String getFormatedTemperatureString(float temperature)
	{
		String formatString = String.valueOf(temperature);
		
		// Example: 20.0 gives "20° C" and 21.5 gives "21.5° C". Only values in (4.5, 30] get a
		// number.
		if(temperature > 4.5 && temperature <= 30)
		{
			if(formatString.contains(".0"))
			{
				formatString = formatString.replace(".0", "");
				formatString = formatString + "\u00b0 C";
			}
			else
			{
				formatString = formatString + "\u00b0 C";
			}
		}
		else
		{
			// Here the value is either at most 4.5, giving "Aus", or above 30, giving "An".
			formatString = (temperature < 5) ? "Aus" : "An";
		}
		
		return formatString;
	}
	
	public static String getFormatedSmartroomStateByTemperature(float temperature)
	{
		// The threshold of 20 matches getConvertedTemperatureForSmartroom, so "An" corresponds to
		// 30.5 and "Aus" to 4.5. Keep both thresholds in step.
		return ((temperature < 20) ? "Aus" : "An");
	}
	
	/**
	 * Method to get converted Temperature for SmartRoom request
	 * @param temperature TEMPERATURE VALUE
	 * @return 4.5 for temperatures below 20, otherwise 30.5
	 */
	public static float getConvertedTemperatureForSmartroom(float temperature)
	{
		// Both results lie outside the numeric display range, so getFormatedTemperatureString
		// shows 4.5 as "Aus" and 30.5 as "An".
		return ((temperature < 20) ? 4.5f : 30.5f);
	}
	
	/**
	 * The method moves the found Smartrooms by identifier from array of all rooms into smartrooms array.
	 * @param smartRoomIds Contains the identifiers to find the needed rooms
	 * @param aHouse the entire house object 
	 */
	public static void setSmartRoomsInHouse(List<Integer> smartRoomIds, House aHouse)
	{
		// rooms and allRooms are the same list. The break directly after remove leaves the loop
		// before the iterator advances, which keeps the removal from failing. An id with no
		// matching room is skipped, and a repeated id finds nothing the second time.
		ArrayList<Room> rooms = aHouse.getRooms();
		
		ArrayList<Room> allRooms = aHouse.getRooms();
		for (Integer smartRoomID : smartRoomIds) 
		{
			
			for (Room room : allRooms) 
			{
				if(smartRoomID.intValue() == room.getId())
				{
					aHouse.addSmartRoom(room);
					rooms.remove(room);
					break;
				}
			}
		}	
	}
	}
