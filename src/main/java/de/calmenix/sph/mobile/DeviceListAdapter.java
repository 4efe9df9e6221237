/*
 * Turns a list of Device objects into list rows, each with a divider, device icon, status icon and
 * name, from a layout that is looked up by name. Each inflated row's views are found once and kept
 * in a ViewHolder stored as the row's tag, so a recycled row skips the lookups. getItem and
 * getItemId return null and 0, so users of the list must index their own device list by position.
 */
package de.calmenix.sph.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.calmenix.sph.io.soap.model.Device;
import de.calmenix.sph.utilities.Utilities;

import java.util.ArrayList;

/**
 * This class represents an adapter for the device list.
 * It describes a list item.
 */
public class DeviceListAdapter extends BaseAdapter {
	
	/* Member variables */
	private Activity context;
	/**
	 * Taken from the activity's system service once in the constructor and used for every row.
	 */
	public LayoutInflater inflater;
	/**
	 * Held by reference, so the row count and contents follow this list.
	 */
	private ArrayList<Device> devices;
	
	/**
	 * Display class for the view holder.
	 *
	 */
	public static class ViewHolder
	{
		private ImageView ivDeviceIcon;
		private ImageView ivStatusIcon;
		private TextView  tvDeviceName;
		private ImageView ivDivider;
	}
	
	/**
	 * This method initializes all activity specific components.
	 * @param context The context.
	 * @param devices The list of devices.
	 */
	public DeviceListAdapter(Activity context, ArrayList<Device> devices)
	{
	   super();
	   this.context = context;
	   this.devices = devices; 
	   this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder; 
	    // No row to recycle, so a new one is inflated with no parent and its views are cached in a
	    // new holder.
	    if (convertView == null) {
	        holder = new ViewHolder(); 
	        convertView = inflater.inflate(context.getApplicationContext().getResources().getIdentifier("devicelist_item", 
	        																							"layout", 
	        																							context.getPackageName()), null); 
	        
	        // Retrieving list item views
	        holder.ivDivider 	 = (ImageView) convertView.findViewById(context.getResources().getIdentifier("iv_devicelist_divider", 
	        																							   "id", 
	        																							   context.getPackageName()));
	        holder.ivDeviceIcon 	= (ImageView) convertView.findViewById(context.getResources().getIdentifier("iv_devicelist_device_icon", 
	        																									"id", 
	        																									context.getPackageName()));
	        holder.ivStatusIcon 	= (ImageView) convertView.findViewById(context.getResources().getIdentifier("iv_devicelist_status_icon", 
	        																									"id", 
	        																									context.getPackageName()));
	        holder.tvDeviceName     = (TextView) convertView.findViewById(context.getResources().getIdentifier("tv_devicelist_device_name", 
																										  	   "id", 
																										  	   context.getPackageName()));
	        convertView.setTag(holder); 
	    } 
	    else 
	    {
	    	// A recycled row already carries its holder as a tag, set when it was first inflated.
	    	holder = (ViewHolder)convertView.getTag(); 
	    }	    
	    
		// Setting the dividers of the list items
		if(position == 0) {
			holder.ivDivider.setImageDrawable(null);
		}
		else { 
			holder.ivDivider.setImageResource(context.getResources().getIdentifier("list_divider", 
																				   "drawable", 
																				   context.getPackageName()));			
		}
		holder.ivDeviceIcon.setImageResource(Utilities.getDeviceIcon(context.getApplicationContext(), 
				devices.get(position)));
	    holder.ivStatusIcon.setImageResource(Utilities.getStatusIcon(context.getApplicationContext(), 
	    		devices.get(position)));
	    // Names longer than 17 characters are cut to 14 plus "...", which again gives 17; for
	    // example, "Living room lamp 2" (18) becomes "Living room la...".
	    if(devices.get(position).getName().length() > 17) {
	    	holder.tvDeviceName.setText(new String(devices.get(position).getName().substring(0, 14) + "..."));
	    } else {
	    	holder.tvDeviceName.setText(devices.get(position).getName());
	    }
	    return convertView;
	}
}
