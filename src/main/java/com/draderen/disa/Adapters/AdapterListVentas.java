/*
 * Turns the list of sale points into cell_gas rows, in the list's order. It reuses a recycled row
 * when the list offers one, puts the name in the title and puts the address and town in the text.
 */
package com.draderen.disa.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draderen.disa.Entidades.EstacionesGas;
import com.draderen.disa.R;

import java.util.List;

/**
 * Rows of VentasList: name, address and town of each point of sale, in the order of the list.
 */
public class AdapterListVentas extends ArrayAdapter<EstacionesGas> {
	Activity activity;

	public AdapterListVentas(Activity activity, List<EstacionesGas> stations) {
		super(activity, R.layout.cell_gas, stations);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The activity's inflater is used only to build rows that cannot be recycled.
			convertView = activity.getLayoutInflater().inflate(R.layout.cell_gas, parent, false);
		}
		EstacionesGas station = getItem(position);
		((TextView) convertView.findViewById(R.id.cellTitle)).setText(station.name);
		((TextView) convertView.findViewById(R.id.cellText)).setText(station.address + ", " + station.town);
		return convertView;
	}
}
