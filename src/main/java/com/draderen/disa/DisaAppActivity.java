/*
 * Main screen. It publishes itself in the static instance so background code can ask it to redraw,
 * and it shows MMM's notification campaigns as a counted, bulleted list. It also requests the
 * location permission when it is missing and starts one section activity per click handler.
 * onInboxUpdated moves to the UI thread before showInbox touches the TextView.
 */
package com.draderen.disa;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.ActivityCompat;

import com.draderen.disa.Gas.Gas;
import com.draderen.disa.Promociones.ChequesList;
import com.draderen.disa.Promociones.PromocionesList;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.ofertas.OfertasList;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.mmm.MMM;
import com.draderen.library.mmm.MMMCampaign;

import java.util.List;

/**
 * Main screen: opens each section and shows MMM's inbox.
 */
public class DisaAppActivity extends DraderenActivity {

	/**
	 * The running main screen, told by AppContext when the inbox changes; null when none runs.
	 */
	public static DisaAppActivity instance;

	private TextView inboxView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disa_app);
		inboxView = (TextView) findViewById(R.id.txtInbox);
		inboxView.setTypeface(Utils.getTextTypeface(this));
		instance = this;
		showInbox();
		// MMM's geofences need the location permission
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1 identifies this request when the permission result comes back.
			MMM.getInstance().requestLocationPermissions(this, 1);
		}
	}

	@Override
	protected void onDestroy() {
		// The reference is cleared only while it still points here, so a newer main screen created
		// before this one is destroyed stays registered.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Called from a background thread; the inbox is shown again on the UI thread.
	 */
	public void onInboxUpdated() {
		// The TextView may only be changed on the UI thread, so the redraw is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showInbox();
			}
		});
	}

	void showInbox() {
		List<MMMCampaign> campaigns = MMMCampaign.getAllNotificationCampaigns();
		// inbox_title receives the campaign count as its format argument. With two campaigns, the
		// title is followed by two lines, each a bullet and that campaign's shortMessage.
		StringBuilder text = new StringBuilder(getString(R.string.inbox_title, campaigns.size()));
		for (MMMCampaign campaign : campaigns) {
			text.append("\n\u2022 ").append(campaign.shortMessage);
		}
		inboxView.setText(text);
	}

	/**
	 * Each click handler opens one section as a new activity on top of this screen.
	 */
	public void gasClick(View v) {
		startActivity(new Intent(this, Gas.class));
	}

	public void infoClick(View v) {
		startActivity(new Intent(this, InfoHomeActivity.class));
	}

	public void promocionesClick(View v) {
		startActivity(new Intent(this, PromocionesList.class));
	}

	public void chequesClick(View v) {
		startActivity(new Intent(this, ChequesList.class));
	}

	public void ofertasClick(View v) {
		startActivity(new Intent(this, OfertasList.class));
	}
}
