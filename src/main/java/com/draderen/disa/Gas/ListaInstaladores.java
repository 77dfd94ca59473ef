/*
 * Lists the installers for the island code passed in the "codIsla" extra and offers to call one.
 * onCreate requests the list through WebServiceCliente.fetchSync with this activity as listener
 * and slides the list view in. onResponse stores the array in ApplicationData.installers and shows
 * one name-and-phone row per entry. A row tap reads the same shared array at the tapped index,
 * asks for confirmation and hands the first phone number to dialPhone.
 */
package com.draderen.disa.Gas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ListaInstaladores extends DraderenActivity implements
		AdapterView.OnItemClickListener, WebServiceListener {
	private ListView installersList;
	private TextView titleView;

	@Override
	public void onError() {
		// A long toast is the only report of the failure, and the list stays empty.
		Toast.makeText(this, "Error de conexion", Toast.LENGTH_LONG).show();
	}

	// Keeps the island's installers for the taps and lists them in the same order
	@Override
	public void onResponse(Object json) {
		ApplicationData.installers = (JSONArray) json;
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ApplicationData.installers.length(); i++) {
			JSONObject installer = ApplicationData.installers.optJSONObject(i);
			// Each row shows the name and the Telf1 text on two lines; optString gives an empty
			// string for a missing field.
			rows.add(installer.optString("Nombre") + "\n" + installer.optString("Telf1"));
		}
		installersList.setAdapter(new ArrayAdapter<String>(this, R.layout.cell_gas, R.id.cellTitle, rows));
	}

	// Slides the list in from below
	public void showList() {
		installersList.setVisibility(View.VISIBLE);
		// The list starts one and a half of its own heights below its final place and moves to
		// zero offset over 250 ms.
		Animation currentAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0);
		currentAnimation.setDuration(250);
		installersList.startAnimation(currentAnimation);
	}
	
	// Calls directly when the permission is granted, otherwise opens the dialer
	public void dialPhone(String phone){
		int permissionCheck = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CALL_PHONE);
		// With the permission granted the call is placed at once; otherwise ACTION_DIAL, which
		// needs no permission, leaves the user to press call.
		if (!(permissionCheck != PackageManager.PERMISSION_GRANTED)) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phone));
			startActivity(callIntent);
		} else {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phone));
			startActivity(callIntent);
		}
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
		setContentView(R.layout.lista_instaladores_layout);
		String idIsla = getIntent().getStringExtra("codIsla");
		installersList = (ListView) findViewById(R.id.listView1);
		installersList.setOnItemClickListener(this);
		// Stays hidden until showList makes it visible and animates it.
		installersList.setVisibility(View.INVISIBLE);

		titleView = (TextView) findViewById(R.id.TitleRevisionesLista);
		titleView.setTypeface(Utils.getTitleTypeface(this));
		
		titleView.setText(this.getResources().getString(R.string.companiesList));
		
		// Utils.formatIslandParameter turns the island code into the request.
		WebServiceCliente.fetchSync(Utils.formatIslandParameter(idIsla), this);

		// Runs right after the request starts, so the list may slide in before rows arrive and
		// fill once onResponse sets the adapter.
		this.showList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			final long id) {
		JSONObject installer;
		try {
			// The tapped row index is used directly on the shared array, which onResponse listed
			// in the same order.
			installer = ApplicationData.installers.getJSONObject(index);
			AlertDialog.Builder alertDialogBuilder;
			alertDialogBuilder = new AlertDialog.Builder(this);
			// Only the first of several numbers separated by "/" is used
			String[] myTokens = installer.getString("Telf1").split("\\/");
			// For "A/B" only "A" is kept; a value without "/" is kept whole, because split then
			// returns a single element.
			String phone = "";
			if (myTokens instanceof String[]) {
				phone = myTokens[0];
			} else {
				phone = installer.getString("Telf1");
			}
			// A final copy is needed because the anonymous listener below captures it.
			final String phone2 = phone;
			alertDialogBuilder.setTitle(phone);
			alertDialogBuilder.setMessage("\u00bfDesea realizar la llamada?");
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setPositiveButton("SI",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							dialPhone(phone2);
						}
					});

			// No and cancel just close the dialog.
			alertDialogBuilder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
			alertDialogBuilder
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface arg0) {
						}
					});

			alertDialogBuilder.show();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
