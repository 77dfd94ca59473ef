/*
 * Loading screen between Compra and VentasList. onCreate requests the sale points of the static
 * saleType with a "Descargando..." progress message. onResponse turns the JSON array into
 * EstacionesGas objects, replaces ApplicationData.gasStations, opens VentasList and closes itself.
 * A failed request only shows a toast, and the screen stays open.
 */
package com.draderen.disa.Gas;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.draderen.disa.ApplicationData.ApplicationData;
import com.draderen.disa.Entidades.EstacionesGas;
import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.WebServiceCliente.WebServiceCliente;
import com.draderen.disa.WebServiceCliente.WebServiceListener;
import com.draderen.library.activity.DraderenActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the sale points of the type chosen in Compra into ApplicationData.gasStations and opens
 * VentasList with them.
 */
public class Venta extends DraderenActivity implements WebServiceListener {

	/** 2: points of sale; any other value: warehouse sale. */
	public static int saleType;

	@Override
	public void onError() {
		Toast.makeText(this, "Error de conexion", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResponse(Object json) {
		JSONArray array = (JSONArray) json;
		List<EstacionesGas> stations = new ArrayList<EstacionesGas>();
		try {
			// A JSONException stops the loop but keeps what was already parsed. If the second of
			// three items is not an object, the list holds just the first.
			for (int i = 0; i < array.length(); i++) {
				stations.add(new EstacionesGas(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApplicationData.gasStations = stations;
		Intent intent = new Intent(this, VentasList.class);
		startActivity(intent);
		// Finishing here means Back from VentasList returns to Compra rather than to this loading
		// screen.
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venta_layout);

		((TextView) findViewById(R.id.TitleVenta)).setTypeface(Utils.getTitleTypeface(this));
		// saleType is appended to the sale points address: 2 asks for points of sale, any other
		// value for warehouse sale.
		WebServiceCliente.fetchWithMessage(Utils.getSalePointsUrl(saleType), this, "Descargando...");
	}
}
