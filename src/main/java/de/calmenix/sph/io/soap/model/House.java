/*
 * Holds one house as a list of rooms and a separate list of smart rooms, along with an id, the
 * last ping date and an outdated-data flag.
 */
package de.calmenix.sph.io.soap.model;

import java.util.ArrayList;
import java.util.Date;

public class House {

	private Date lastPingDate;
	private int id;
	private boolean dataOutDated;
	private ArrayList<Room> rooms;
	private ArrayList<Room> smartRooms;
	/**
	 * Both lists start empty, so the add methods work without calling a setter first.
	 */
	public House(){
		rooms = new ArrayList<Room>();
		smartRooms = new ArrayList<Room>();
	}
	public Date getLastPingDate() {
		return lastPingDate;
	}
	public void setLastPingDate(Date lastPingDate) {
		this.lastPingDate = lastPingDate;
	}
	public boolean getDataOutDated() {
		return dataOutDated;
	}
	public void setDataOutDated(boolean dataOutDated) {
		this.dataOutDated = dataOutDated;
	}
	public ArrayList<Room> getRooms() {
		return rooms;
	}
	public ArrayList<Room> getSmartRooms(){
		return smartRooms;
	}
	/**
	 * Replaces the list itself, so later addRoom calls append to the given list and fail if it is
	 * null.
	 */
	public void setRooms(ArrayList<Room> rooms) {
		this.rooms = rooms;
	}
	public void addRoom(Room room){
		this.rooms.add(room);
	}
	public void addSmartRoom(Room room){
		this.smartRooms.add(room);
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId(){
		return id;
	}
	
}
