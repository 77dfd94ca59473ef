/*
 * Shows one bottled gas sale point, picked from ApplicationData.gasStations by the "position"
 * extra, with its name, address, town, island and phones. The call button uses the first number in
 * the phones field.
 */
package com.draderen.disa.Gas;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.draderen.disa.ApplicationData.ApplicationData;
import com.draderen.disa.Entidades.EstacionesGas;
import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.utils.AlertUtils;

/**
 * The point of sale at the "position" extra of ApplicationData.gasStations, with its details and
 * a button that calls its first number.
 */
public class PuntosVenta extends DraderenActivity {
	EstacionesGas station;

	public void callClick(View v) {
		// Takes the text before the first "/": "111/222" gives "111". An empty field, or one
		// starting with "/", gives an empty string.
		String phone = station.phones.split("\\/")[0];
		// Without a number, a toast shows noTelf and no intent is sent.
		if (phone.equals("")) {
			AlertUtils.showToast(this, getResources().getString(R.string.noTelf));
			return;
		}
		// With CALL_PHONE granted, ACTION_CALL starts the call at once. Otherwise ACTION_DIAL
		// opens the dialer with the number filled in, which needs no permission.
		Intent callIntent = new Intent(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + phone));
		startActivity(callIntent);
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
		setContentView(R.layout.puntos_venta_layout);

		// The extra defaults to 0, so a missing one shows the first sale point. The shared list
		// must still hold what VentasList displayed.
		station = ApplicationData.gasStations.get(getIntent().getIntExtra("position", 0));
		((TextView) findViewById(R.id.TitlePuntosVenta)).setTypeface(Utils.getTitleTypeface(this));
		((TextView) findViewById(R.id.nameTV)).setText(station.name);
		((TextView) findViewById(R.id.addressTV)).setText(station.address);
		((TextView) findViewById(R.id.townTV)).setText(station.town + " (" + station.island + ")");
		((TextView) findViewById(R.id.phoneTV)).setText(station.phones);
	}
}
