/*
 * Lists gas stations from the shared ApplicationData.gasStations list, with behaviour that depends
 * on the static Venta.saleType. When saleType is 2, the subtitle reads as points of sale and
 * tapping a row opens PuntosVenta with the row position. For any other value, tapping a row offers
 * to call the station's first listed phone. callPhone dials directly when the CALL_PHONE
 * permission is granted and otherwise opens the dialer.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.disa.Adapters.AdapterListVentas;
import com.draderen.disa.ApplicationData.ApplicationData;
import com.draderen.disa.Entidades.EstacionesGas;
import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.utils.AlertUtils;

public class VentasList extends DraderenActivity implements AdapterView.OnItemClickListener {

	ListView stationsList;
	TextView titleView;
	TextView subtitleView;
	
	/**
	 * Without the CALL_PHONE permission, ACTION_DIAL only fills in the dialer so the user must
	 * press call. With the permission, ACTION_CALL places the call at once.
	 */
	public void callPhone(String _phone)
	{
		if(ActivityCompat.checkSelfPermission(VentasList.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		{

			Intent CallNumber1 = new Intent(Intent.ACTION_DIAL);
			CallNumber1.setData(Uri.parse("tel:"+_phone));
			startActivity(CallNumber1);
		}
		else
		{

			Intent CallNumber2 = new Intent(Intent.ACTION_CALL);
			CallNumber2.setData(Uri.parse("tel:"+_phone));
			startActivity(CallNumber2);
		}
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ventas_list_layout);
		
		subtitleView =(TextView) findViewById(R.id.subtitle);
		titleView =(TextView) findViewById(R.id.TitleVentasList);
		
		
		stationsList = (ListView) findViewById(R.id.listView1);
		stationsList.setOnItemClickListener(this);
		// The adapter and onItemClick both use ApplicationData.gasStations, so a row position
		// indexes the same list in both places.
		AdapterListVentas Ventas = new AdapterListVentas(this,ApplicationData.gasStations);
		stationsList.setAdapter(Ventas);

		titleView.setTypeface(Utils.getTitleTypeface(this));
		
		// The same saleType test is used in onItemClick, so the subtitle always matches what a tap
		// on a row does.
		if(Venta.saleType == 2)
		{
			subtitleView.setText("Puntos de venta :");
		}
		else
		{
			subtitleView.setText("Venta en almacén :");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if(Venta.saleType==2)
		{
			Intent intent = new Intent(this,PuntosVenta.class);
			// Only the row position is passed on, so PuntosVenta has to find the station itself,
			// which relies on the shared list keeping the same order.
			intent.putExtra("position", position);
			startActivity(intent);
		}
		else
		{
			EstacionesGas _station  = ApplicationData.gasStations.get(position);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The phones field may hold several numbers separated by "/". For example, "111/222"
			// yields "111", and an empty field yields a single empty string.
			String[] PotentialPhones = _station.phones.split("\\/"); //Tlfs
			final String phone;
			if(PotentialPhones instanceof String[])
			{
				phone = PotentialPhones[0];
			}
			else
			{
				phone = _station.phones;
			}

			// An empty first number leads to the noTelf toast instead of a dialog, because there
			// is nothing to dial.
			if(phone!= null && !phone.equals(""))
			{
				builder.setTitle(phone);
				builder.setMessage("¿Desea realizar la llamada?");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				// The phone variable is final so the anonymous listener can capture it, and
				// callPhone runs only after the user confirms.
				builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						callPhone(phone);
					}});

				// Both the NO button and cancelling the dialog just close it without calling.
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}});

				builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				builder.show();
			}
			else
			{
				AlertUtils.showToast(this, getResources().getString(R.string.noTelf));
			}
		}
	}
	}
