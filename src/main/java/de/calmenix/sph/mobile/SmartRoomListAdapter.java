/*
 * Supplies one ListView row per Room for the smart room list, showing the room name, a state text
 * derived from its temperature and a temperature icon. getView inflates a row layout only when no
 * recycled view is given. It caches the child views in a ViewHolder kept as the view's tag, then
 * rebinds all of them from the Room at that position. Unlike RoomListAdapter there is no window
 * icon, and both the text and the icon pass the temperature through smart room conversions in
 * Utilities first.
 */
package de.calmenix.sph.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.utilities.Utilities;

import java.util.ArrayList;

/**
 * Adapter for the data and view of the SMARTROOMLIST activity ListView
 * 
 */
public class SmartRoomListAdapter extends BaseAdapter {

	public LayoutInflater inflater;
    
    private Activity context;
    /**
     * The caller's list itself, not a copy; getCount and getView read it on every call.
     */
    private ArrayList<Room> rooms;
    
    
    public SmartRoomListAdapter(Activity context, ArrayList<Room> roomList) {
		this.context = context;
		this.rooms = roomList;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
 
	public int getCount() {
		return rooms.size();
	}

	
	public Object getItem(int position) {
		return null;
	}

	
	public long getItemId(int position) {
		return 0;
	}
	
    
	/**
	 * Every position branch below sets both background and divider, because recycled rows keep
	 * what their previous position set.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Read once and reused; ArrayList.get throws IndexOutOfBoundsException for a position
		// beyond the list.
		Room room = rooms.get(position);
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			// Resource names are resolved at run time; getIdentifier returns 0 when no resource of
			// that name and type exists.
			convertView = inflater.inflate(context.getResources().getIdentifier(
					"smart_room_list_item", "layout", context.getPackageName()), null);
			
			holder.rlItemBox = (RelativeLayout) convertView.findViewById(context.getResources().getIdentifier(
					"rl_room_list_item", "id", context.getPackageName()));
			
			holder.ivDivider = (ImageView) convertView.findViewById(context.getResources().getIdentifier(
					"iv_roomlist_divider", "id", context.getPackageName()));
			
			holder.ivTemperatureIcon = (ImageView) convertView.findViewById(context.getResources().getIdentifier(
					"iv_roomlist_temperature_icon", "id", context.getPackageName()));
			
			holder.tvRoomName = (TextView) convertView.findViewById(context.getResources().getIdentifier(
					"tv_roomlist_roomname", "id", context.getPackageName()));
			
			holder.tvRoomTemperature = (TextView) convertView.findViewById(context.getResources().getIdentifier(
					"tv_roomlist_roomtemperature", "id", context.getPackageName()));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The text comes from the temperature alone, through a smart room formatter rather than
		// the plain temperature formatter.
		String temperatureText = Utilities.getFormatedSmartroomStateByTemperature(room.getPointTemperature());
		
		// With two rooms, row 0 gets the top background and no divider, and row 1 the bottom
		// background with a divider; a lone room gets the single background.
		if (position == 0) {
			if (rooms.size() == 1) {
				holder.rlItemBox.setBackgroundResource(context.getResources().getIdentifier(
						"list_item_pressed_single", "drawable", context.getPackageName()));
			} else {
				holder.rlItemBox.setBackgroundResource(context.getResources().getIdentifier(
						"list_item_pressed_top", "drawable", context.getPackageName()));
			}
			holder.ivDivider.setImageDrawable(null);
		} else if (position == this.getCount()-1) {
			holder.rlItemBox.setBackgroundResource(context.getResources().getIdentifier(
					"list_item_pressed_bottom", "drawable", context.getPackageName()));
			holder.ivDivider.setImageResource(context.getResources().getIdentifier(
					"list_divider", "drawable", context.getPackageName()));
		} else {
			holder.rlItemBox.setBackgroundResource(context.getResources().getIdentifier(
					"list_item_pressed", "drawable", context.getPackageName()));
			holder.ivDivider.setImageResource(context.getResources().getIdentifier(
					"list_divider", "drawable", context.getPackageName()));
		}
		
		// The icon is chosen from the converted temperature, not the raw one, plus whether the
		// control mode equals Auto, ignoring case.
		int tempIcon = Utilities.getTemperatureDrawable(context.getApplicationContext(),
				Utilities.getConvertedTemperatureForSmartroom(room.getPointTemperature()),
				room.getControlMode().equalsIgnoreCase("Auto"));
		holder.ivTemperatureIcon.setImageResource(tempIcon);
		
		// Same cut as the room list: a name over 17 characters becomes its first 14 plus three
		// dots, 17 in all.
		if (room.getName().length() > 17) {
			holder.tvRoomName.setText(new String(room.getName().substring(0, 14) + "..."));
		} else {
			holder.tvRoomName.setText(room.getName());
		}
		
		holder.tvRoomTemperature.setText(temperatureText);

		return convertView;
	}
	
	
	/**
	 * Holds one row's child views; unlike RoomListAdapter.ViewHolder it caches no window icon
	 * view.
	 */
	public static class ViewHolder {
		private ImageView ivDivider;
		private ImageView ivTemperatureIcon;
		private RelativeLayout rlItemBox;
		private TextView tvRoomName;
		private TextView tvRoomTemperature;
	}
}
