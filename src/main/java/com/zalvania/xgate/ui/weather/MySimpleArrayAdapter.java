/*
 * Adapter that draws each LocationsShort as a location_row with its name, latitude and longitude;
 * GeoMath formats the coordinates as degrees and minutes. The row count and row contents come from
 * the list passed to the constructor.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvania.xgate.R;

import java.util.List;

public class MySimpleArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List<LocationsShort> locationsShort;

	public MySimpleArrayAdapter(Context context, List<LocationsShort> locationsShort) {
		// The superclass is given no items. Rows and their count are read from locationsShort.
		super(context, R.layout.location_row);
		this.context = context;
		// The caller's list reference is kept, so later changes the caller makes to that list show
		// up in getCount and getView.
		this.locationsShort= locationsShort;
	}

	@Override
	public int getCount() {
		return locationsShort.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not used, so each visible row is
		// built from the layout again.
		View rowView = inflater.inflate(R.layout.location_row, parent, false);
        TextView textViewName = (TextView) rowView.findViewById(R.id.name);
        TextView textViewLatitude = (TextView) rowView.findViewById(R.id.latitude);
        TextView textViewLongitude = (TextView) rowView.findViewById(R.id.longitude);
		textViewName.setText(locationsShort.get(position).getName());
		textViewLatitude.setText(GeoMath.convertLatitudeDectoDegMin(locationsShort.get(position).getLatitude()));
		textViewLongitude.setText(GeoMath.convertLongitudeDectoDegMin(locationsShort.get(position).getLongitude()));
		
		return rowView;
	}
}
