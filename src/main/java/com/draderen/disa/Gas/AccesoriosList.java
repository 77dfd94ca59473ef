/*
 * Fetches the accessory list, stores the JSON array in ApplicationData.nubItems and shows one row
 * per item with its Nombre. Rows are built from that array in index order, so a tapped row's
 * position is the item's index. DetailNub receives only that position and reads the item from the
 * same shared array. Opening and closing both use the fade animations.
 */
package com.draderen.disa.Gas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draderen.disa.ApplicationData.ApplicationData;
import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.WebServiceCliente.WebServiceCliente;
import com.draderen.disa.WebServiceCliente.WebServiceListener;
import com.draderen.library.activity.DraderenActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lists the nu-b accessories, kept in ApplicationData.nubItems; a tap opens DetailNub at that
 * position.
 */
public class AccesoriosList extends DraderenActivity implements WebServiceListener,
		AdapterView.OnItemClickListener {
	private ListView accessoriesList;

	@Override
	public void onError() {
		// On failure only a toast appears, and the list stays empty.
		Toast.makeText(this, "Error de conexion", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResponse(Object json) {
		// Replacing the shared array here is what lets DetailNub look items up by position.
		ApplicationData.nubItems = (JSONArray) json;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ApplicationData.nubItems.length(); i++) {
			// optString gives an empty title for an item without Nombre.
			names.add(ApplicationData.nubItems.optJSONObject(i).optString("Nombre"));
		}
		accessoriesList.setAdapter(new ArrayAdapter<String>(this, R.layout.cell_gas, R.id.cellTitle, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, DetailNub.class);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		finish();
		// The fade is set after finish so that leaving the screen uses it too.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The transition is set before the screen is built so it applies to this activity's
		// opening.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accesorios_list_layout);

		((TextView) findViewById(R.id.TitleAccesorios)).setTypeface(Utils.getTitleTypeface(this));
		accessoriesList = (ListView) findViewById(R.id.accesoriosList);
		accessoriesList.setOnItemClickListener(this);
		WebServiceCliente.fetchAccessories(Utils.getAccessoriesUrl(), this);
	}
}
