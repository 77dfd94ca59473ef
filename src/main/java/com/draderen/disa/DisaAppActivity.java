package com.draderen.disa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draderen.disa.Gas.Gas;
import com.draderen.disa.Promociones.ChequesList;
import com.draderen.disa.Promociones.PromocionesList;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.ofertas.OfertasList;
import com.draderen.library.activity.DraderenActivity;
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
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Called from a background thread; the inbox is shown again on the UI thread.
	 */
	public void onInboxUpdated() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showInbox();
			}
		});
	}

	void showInbox() {
		List<MMMCampaign> campaigns = MMMCampaign.getAllNotificationCampaigns();
		StringBuilder text = new StringBuilder(getString(R.string.inbox_title, campaigns.size()));
		for (MMMCampaign campaign : campaigns) {
			text.append("\n\u2022 ").append(campaign.shortMessage);
		}
		inboxView.setText(text);
	}

	public void gasClick(View v) {
		open(Gas.class, "gas");
	}

	public void infoClick(View v) {
		open(InfoHomeActivity.class, "info");
	}

	public void promocionesClick(View v) {
		open(PromocionesList.class, "promociones");
	}

	public void chequesClick(View v) {
		open(ChequesList.class, "cheques");
	}

	public void ofertasClick(View v) {
		open(OfertasList.class, "ofertas");
	}

	private void open(Class<?> screen, String name) {
		Utils.trackEvent("click", name, null, -1);
		startActivity(new Intent(this, screen));
	}
}
