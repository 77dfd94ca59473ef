/*
 * Shows the hiring information and the gas cylinder prices, and lets the user phone customer
 * service. onCreate inflates the layout, applies the shared typefaces, turns the header into a
 * tappable HTML link and fills the price views from the "MisPreferencias" preferences, which
 * Gas.onResponse writes. A tap on the phone view goes through onClick to showCallConfirmation,
 * which logs analytics and asks for confirmation, and only the yes button reaches dialPhone.
 */
package com.draderen.disa.Gas;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.utils.AlertUtils;

public class Contrataciones extends DraderenActivity implements View.OnClickListener {
	private TextView titleContrataciones;
	private TextView headerText;
	private TextView domesticGasPrice;
	private TextView industrialGasPrice; 
	private TextView propano11Price;
	private TextView butano11Price;
	private TextView nubPrice;
	private TextView propano35Price;
	private TextView butano40Price;
	private TextView phoneText;

	/**
	 * Records the tap and the screen before showing the dialog; the no button has a null listener,
	 * so declining just closes it.
	 */
	public void showCallConfirmation() {
		Utils.trackEvent("click", "Telefono", null, -1);
		Utils.trackScreen("telefono_app");
		AlertUtils.showAlert(this, "900 000 000",
				this.getResources().getString(R.string.wantCall),
				this.getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialPhone("900 000 000");
					}
				}, this.getResources().getString(R.string.no), null);
	}

	// Calls directly when the permission is granted, otherwise opens the dialer
	public void dialPhone(String phone){
		// ACTION_CALL needs the CALL_PHONE permission at run time, while ACTION_DIAL only opens
		// the dialer with the number filled in, so the check picks the intent that can start.
		int permissionCheck = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CALL_PHONE);
		// The double negation reads as "permission granted".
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
		// Runs after finish so the fade plays as this screen closes.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
		showCallConfirmation(); 
	}

	@Override
	public void onCreate(Bundle bundle) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(bundle);
		setContentView(R.layout.contrataciones_layout);

		titleContrataciones = (TextView) findViewById(R.id.TitleContrataciones);
		titleContrataciones.setTypeface(Utils.getTitleTypeface(this));

		headerText = (TextView) findViewById(R.id.headerTV);
		// Without this movement method the anchor in the header text would show but not respond to
		// taps.
		headerText.setMovementMethod(LinkMovementMethod.getInstance());

		// The anchor's target comes from Utils.getContractRequestUrl, and Html.fromHtml turns the
		// markup into styled text with a clickable span.
		String hiringHtml = "La contrataci\u00f3n puede realizarse enviando por correo electr\u00f3nico la Solicitud de Contrataci\u00f3n que figura en la <a href='"
				+ Utils.getContractRequestUrl()
				+ "'> p\u00e1gina web de ACME </a > , o bien por tel\u00f3fono llamando al n\u00famero de Atenci\u00f3n al Cliente.";
		headerText.setText(Html.fromHtml(hiringHtml));
		headerText.setTypeface(Utils.getTextTypeface(this));

		phoneText = (TextView) findViewById(R.id.phone);
		phoneText.setTypeface(Utils.getTextTypeface(this));

		domesticGasPrice = (TextView)findViewById(R.id.priceDomesticGas);
		domesticGasPrice.setTypeface(Utils.getTextTypeface(this));

		industrialGasPrice = (TextView)findViewById(R.id.priceIndustrialGas);
		industrialGasPrice.setTypeface(Utils.getTextTypeface(this));
		
		((TextView)findViewById(R.id.Propano11Title)).setTypeface(Utils.getTextTypeface(this));
		((TextView)findViewById(R.id.Butano11Title)).setTypeface(Utils.getTextTypeface(this));
		((TextView)findViewById(R.id.nuBTitle)).setTypeface(Utils.getTextTypeface(this));
		((TextView)findViewById(R.id.euroDiscount)).setTypeface(Utils.getTextTypeface(this));

		propano11Price = (TextView) findViewById(R.id.Propano11TV);
		propano11Price.setTypeface(Utils.getTextTypeface(this));
		
		butano11Price = (TextView) findViewById(R.id.Butano11TV);
		butano11Price.setTypeface(Utils.getTextTypeface(this));
		
		nubPrice = (TextView) findViewById(R.id.nub);
		nubPrice.setTypeface(Utils.getTextTypeface(this));
		
		((TextView) findViewById(R.id.Propano35Title)).setTypeface(Utils.getTextTypeface(this));
		((TextView) findViewById(R.id.Butano40Title)).setTypeface(Utils.getTextTypeface(this));
		
		propano35Price = (TextView) findViewById(R.id.Propano35TV);
		propano35Price.setTypeface(Utils.getTextTypeface(this));
		
		butano40Price = (TextView) findViewById(R.id.Butano40TV);
		butano40Price.setTypeface(Utils.getTextTypeface(this));
		
		// Tapping the phone number is the only way into the call flow here, and onClick ignores
		// which view was tapped.
		phoneText.setOnClickListener(this);
		
		// Each price defaults to an empty string, so the views stay blank until Gas has received
		// and stored a price response.
		SharedPreferences settings = this.getSharedPreferences("MisPreferencias", MODE_PRIVATE);
		String Propano11 = settings.getString("Propano11","");
		String Propano35 = settings.getString("Propano35","");
		// The Butano 11 view reads the "Butano13" key, which Gas stores from the item at index 3
		// of its price response.
		String Butano11 = settings.getString("Butano13","");
		String Butano40 = settings.getString("Butano40","");
		String Nub = settings.getString("Nube","");
		
		propano11Price.setText(Propano11);
		butano11Price.setText(Butano11);
		nubPrice.setText(Nub);
		propano35Price.setText(Propano35);
		butano40Price.setText(Butano40);	
	}
}
