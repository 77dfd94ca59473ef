/*
 * Main gas menu that opens the purchase, hiring, review, autogas and nu-b screens, and on creation
 * downloads the price list and caches selected prices as text. onCreate builds a date request with
 * getPricesUrl, passes it to WebServiceCliente.fetchList with this activity as listener, and then
 * checks the call permission. onResponse formats the Kbetr1 value of the items at fixed indexes as
 * euro strings. It stores them in the "MisPreferencias" preferences, which Contrataciones reads.
 */
package com.draderen.disa.Gas;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.WebServiceCliente.WebServiceCliente;
import com.draderen.disa.WebServiceCliente.WebServiceListener;
import com.draderen.library.activity.DraderenActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gas extends DraderenActivity implements WebServiceListener {
	private TextView titleView;
	private Button autogasButton;
	private Button compraButton;
	private Button revisionesButton;
	/**
	 * Holds the formatted date request sent for the price list; onCreate sets it once.
	 */
	private String pricesUrl;

	/**
	 * Logs the tap and the screen view before opening QueesNub.
	 */
	public void QueesClick(View v) {
		Utils.trackEvent("click", "nu-b", null, -1);
		Utils.trackScreen("nu-b_app");
		Intent intent = new Intent(this, QueesNub.class);
		startActivity(intent);
	}

	@Override
	public void onError() {
		SharedPreferences settings = this.getSharedPreferences(
				"MisPreferencias", MODE_PRIVATE);
		settings.edit().clear();
		Log.i("errorResponse", "");		
	}

	// Stores the prices found at fixed positions of the response
	@Override
	public void onResponse(Object json) {
		Log.i("Response", "");
		SharedPreferences settings = this.getSharedPreferences(
				"MisPreferencias", MODE_PRIVATE);
		// One editor collects all writes and each branch commits it at once, so prices stored
		// before a failing item are kept.
		SharedPreferences.Editor editor = settings.edit();

		// The response must be a JSONArray; the loop walks every index, but only 1 to 4, 7, 13,
		// 14, 20, 21, 26 and 27 are stored, each under its own key.
		JSONArray jsonArray = (JSONArray) json;
		for (int i = 0; i < jsonArray.length(); i++) {
			// The try sits inside the loop, so an item that is not an object or lacks Kbetr1 only
			// skips that index.
			try {
				JSONObject item = jsonArray.getJSONObject(i);
				if (i == 1) {
					double dou = item.getDouble("Kbetr1");
					// Two decimals, then a comma as separator and the euro sign: 12.5 gives
					// "12.50", then "12,50", then "12,50€". String.format uses the default locale,
					// so where it already writes a comma the replace changes nothing.
					String s = String.format("%1.2f", dou);
					s = s.replace(".", ",");
					String lab = s + "\u20ac";
					editor.putString("Propano11", lab);
					editor.commit();
				}
				if (i == 2) {
					double dou2 = item.getDouble("Kbetr1");
					String s2 = String.format("%1.2f", dou2);
					s2 = s2.replace(".", ",");
					String lab2 = s2 + "\u20ac";
					editor.putString("Propano35", lab2);
					editor.commit();
				}
				if (i == 3) {
					double dou3 = item.getDouble("Kbetr1");
					String s3 = String.format("%1.2f", dou3);
					s3 = s3.replace(".", ",");
					String lab3 = s3 + "\u20ac";
					editor.putString("Butano13", lab3);
					editor.commit();

				}
				if (i == 4) {
					double dou4 = item.getDouble("Kbetr1");
					String s4 = String.format("%1.2f", dou4);
					s4 = s4.replace(".", ",");
					String lab4 = s4 + "\u20ac";
					editor.putString("Butano40", lab4);
					editor.commit();

				}
				if (i == 7) {
					double dou5 = item.getDouble("Kbetr1");
					String s5 = String.format("%1.2f", dou5);
					s5 = s5.replace(".", ",");
					String lab5 = s5 + "\u20ac";
					editor.putString("Nube", lab5);
					editor.commit();

				}
				if (i == 13) {
					double dou6 = item.getDouble("Kbetr1");
					String s6 = String.format("%1.2f", dou6);
					s6 = s6.replace(".", ",");
					String lab6 = s6 + "\u20ac";
					editor.putString("DomesticoDerechoAlta", lab6);
					editor.commit();

				}
				if (i == 14) {
					double dou7 = item.getDouble("Kbetr1");
					String s7 = String.format("%1.2f", dou7);
					s7 = s7.replace(".", ",");
					String lab7 = s7 + "\u20ac";
					editor.putString("IndustrialDerechoAlta", lab7);
					editor.commit();

				}

				if (i == 26) {
					double dou8 = item.getDouble("Kbetr1");
					String s8 = String.format("%1.2f", dou8);
					s8 = s8.replace(".", ",");
					String lab8 = s8 + "\u20ac";
					editor.putString("DomesticoVisitaInspeccion", lab8);
					editor.commit();

				}
				if (i == 27) {
					double dou9 = item.getDouble("Kbetr1");
					String s9 = String.format("%1.2f", dou9);
					s9 = s9.replace(".", ",");
					String lab9 = s9 + "\u20ac";
					editor.putString("IndustrialVisitaInspeccion", lab9);
					editor.commit();

				}
				// Indexes 20 and 21 are checked after 26 and 27, which has no effect because each
				// index matches at most one branch.
				if (i == 20) {
					double dou8 = item.getDouble("Kbetr1");
					String s8 = String.format("%1.2f", dou8);
					s8 = s8.replace(".", ",");
					String lab8 = s8 + "\u20ac";
					editor.putString("ImpuestoINVdomestico", lab8);
					editor.commit();

				}
				if (i == 21) {
					double dou8 = item.getDouble("Kbetr1");
					String s8 = String.format("%1.2f", dou8);
					s8 = s8.replace(".", ",");
					String lab8 = s8 + "\u20ac";
					editor.putString("ImpuestoINVIndustrial", lab8);
					editor.commit();

				}


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for CALL_PHONE when it is missing and returns false; onCreate ignores the result, and
	 * the dialPhone methods of the call screens fall back to the dialer while it is not granted.
	 */
	public boolean checkCallPermission(Activity activity) {
		int permissionCheck = ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.CALL_PHONE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.CALL_PHONE }, 88);
			return false;
		}

		return true;
	}

	public void autogasClick(View v) {

		Intent intent = new Intent(this, PromoAutogasActivity.class);
		startActivity(intent);

	}

	public String getPricesUrl() {
		// Produces today's date as year-month-day and lets Utils.formatDateParameter turn it into
		// the request string that fetchList receives.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDateandTime = sdf.format(new Date());
		currentDateandTime = Utils.formatDateParameter(currentDateandTime);
		return currentDateandTime;
	}

	public void compraClick(View v) {
		Utils.trackEvent("click", "Compradebombonas", null, -1);
		Utils.trackScreen("compradebombonas_app");
		Intent intent = new Intent(this, Compra.class);
		startActivity(intent);
	}

	public void contratacionesClick(View v) {
		Utils.trackEvent("click", "Contratacionesyprecios", null, -1);
		Utils.trackScreen("contratacionyprecios_app");
		Intent intent = new Intent(this, Contrataciones.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle bundle) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(bundle);
		setContentView(R.layout.gas_layout);

		titleView = (TextView) findViewById(R.id.TitleGas);
		titleView.setTypeface(Utils.getTitleTypeface(this));

		autogasButton = (Button) findViewById(R.id.autogasBT);
		autogasButton.setTypeface(Utils.getButtonTypeface(this));

		compraButton = (Button) findViewById(R.id.compraBT);
		compraButton.setTypeface(Utils.getButtonTypeface(this));

		revisionesButton = (Button) findViewById(R.id.revisionesBT);
		revisionesButton.setTypeface(Utils.getButtonTypeface(this));

		pricesUrl = this.getPricesUrl();
		WebServiceCliente.fetchList(pricesUrl, this);
		// Raises the permission prompt on entry so that later calls from the call screens can use
		// ACTION_CALL once it is granted.
		checkCallPermission(this);
	}

	public void revisionesClick(View v) {
		Utils.trackEvent("click", "revisiones", null, -1);
		Utils.trackScreen("revisiones_app");
		Intent intent = new Intent(this, Revisiones.class);
		startActivity(intent);
	}
}
