/*
 * Supplies one ListView row per Room, showing the room name, a temperature text, a temperature
 * icon and a window status icon. getView inflates a row layout only when the list gives no
 * recycled view. It caches that row's child views in a ViewHolder stored as the view's tag, then
 * rebinds every child from the Room at that position. Layouts, view ids and drawables are all
 * looked up by resource name at run time.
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
 * Adapter for the data and view of the ROOMLIST activity ListView
 * 
 */
public class RoomListAdapter extends BaseAdapter {

	/**
	 * Obtained from the activity in the constructor and used only to inflate new rows.
	 */
	public LayoutInflater inflater;
    
    private Activity context;
    /**
     * Holds the caller's list itself, not a copy, so getCount and getView see later changes to it;
     * it must not be null.
     */
    private ArrayList<Room> rooms;
    
    
    public RoomListAdapter(Activity context, ArrayList<Room> roomList) {
		this.context = context;
		this.rooms = roomList;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
 
	/**
	 * One row per room; an empty list gives no rows.
	 */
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
	 * Rebinds every view on each call, recycled rows included, because a reused row still shows
	 * whatever the room it last displayed set.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// The lookups below run once per inflated row; getIdentifier returns 0 when no resource of
		// that name and type exists.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(context.getResources().getIdentifier(
					"roomlist_item_with_window", "layout", context.getPackageName()), null);
			
			holder.rlItemBox = (RelativeLayout) convertView.findViewById(context.getResources().getIdentifier(
					"rl_room_list_item", "id", context.getPackageName()));
			
			holder.ivDivider = (ImageView) convertView.findViewById(context.getResources().getIdentifier(
					"iv_roomlist_divider", "id", context.getPackageName()));
			
			holder.ivTemperatureIcon = (ImageView) convertView.findViewById(context.getResources().getIdentifier(
					"iv_roomlist_temperature_icon", "id", context.getPackageName()));
			
			holder.ivWindowStatusIcon = (ImageView) convertView.findViewById(context.getResources().getIdentifier(
					"iv_roomlist_window_icon", "id", context.getPackageName()));
			
			holder.tvRoomName = (TextView) convertView.findViewById(context.getResources().getIdentifier(
					"tv_roomlist_roomname", "id", context.getPackageName()));
			
			holder.tvRoomTemperature = (TextView) convertView.findViewById(context.getResources().getIdentifier(
					"tv_roomlist_roomtemperature", "id", context.getPackageName()));
			
			// Storing the holder as the tag lets the else branch recover these views from a
			// recycled row without searching the hierarchy again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String temperatureText = Utilities.getFormatedTemperatureString(rooms.get(position).getPointTemperature());
		
		// The drawable depends both on whether the room has a window and on whether it is open.
		int windowIcon = Utilities.getWindowStatusDrawable(context.getApplicationContext(),
				rooms.get(position).getWindowOpen(), rooms.get(position).getHasWindow());
		holder.ivWindowStatusIcon.setImageResource(windowIcon);
		
		// The background is chosen by row position: with three rooms, row 0 gets the top drawable,
		// row 1 the plain one and row 2 the bottom one, while a lone room gets the single
		// drawable.
		if (position == 0) {
			if (rooms.size() == 1) {
				holder.rlItemBox.setBackgroundResource(context.getResources().getIdentifier(
						"list_item_pressed_single", "drawable", context.getPackageName()));
			} else {
				holder.rlItemBox.setBackgroundResource(context.getResources().getIdentifier(
						"list_item_pressed_top", "drawable", context.getPackageName()));
			}
			// Cleared explicitly because a recycled row taken from a later position still has a
			// divider set.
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
		
		// The last argument is whether the control mode equals Auto, ignoring case.
		int tempIcon = Utilities.getTemperatureDrawable(context.getApplicationContext(),
				rooms.get(position).getPointTemperature(),
				rooms.get(position).getControlMode().equalsIgnoreCase("Auto"));
		holder.ivTemperatureIcon.setImageResource(tempIcon);
		
		// Names longer than 17 characters are cut to their first 14 plus three dots, so a
		// 20-character name shows as 17 characters.
		if (rooms.get(position).getName().length() > 17) {
			holder.tvRoomName.setText(new String(rooms.get(position).getName().substring(0, 14) + "..."));
		} else {
			holder.tvRoomName.setText(rooms.get(position).getName());
		}
		
		holder.tvRoomTemperature.setText(temperatureText);

		return convertView;
	}
	
	
	/**
	 * Caches one row's child views; a new one is created only together with a freshly inflated
	 * row.
	 */
	public static class ViewHolder {
		private ImageView ivDivider;
		private ImageView ivTemperatureIcon;
		private RelativeLayout rlItemBox;
		private ImageView ivWindowStatusIcon;
		private TextView tvRoomName;
		private TextView tvRoomTemperature;
	}
}
