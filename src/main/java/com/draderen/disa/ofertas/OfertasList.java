/*
 * Shows the active offers of MMM screen 12 in a list. onCreate builds the views, hands the
 * launching intent's extras to MMM, registers this activity as a pull message listener and then
 * requests an update for screen 12, so an answer that arrives quickly still finds the listener.
 * MMM's callbacks arrive off the UI thread and are posted back to it, where the list is rebuilt.
 * onDestroy removes the listener so MMM stops calling this activity.
 */
package com.draderen.disa.ofertas;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.mmm.MMM;
import com.draderen.library.mmm.MMMPullMessage;
import com.draderen.library.mmm.MMMPullMessagesListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers (push screen 12): MMM's pull messages for this screen, updated from the server, then the
 * active ones listed.
 */
public class OfertasList extends DraderenActivity implements MMMPullMessagesListener {

	public static final int SCREEN_ID = 12;

	private ListView listView;
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_list_layout);
		TextView titleView = (TextView) findViewById(R.id.listTitle);
		titleView.setText(R.string.main_ofertas);
		titleView.setTypeface(Utils.getTitleTypeface(this));
		listView = (ListView) findViewById(R.id.pushList);
		emptyView = (TextView) findViewById(R.id.listEmpty);
		MMM.getInstance().checkPushInIntentExtras(getIntent().getExtras());

		MMM.getInstance().addMMMPullMessagesListener(this);
		MMM.getInstance().updatePullMessages(SCREEN_ID);
	}

	@Override
	protected void onDestroy() {
		MMM.getInstance().removeMMMPullMessagesListener(this);
		super.onDestroy();
	}

	// Both run on MMM's background thread.
	@Override
	public void mmmPullMessagesUpdateSuccess(int screenID) {
		// MMM reports updates for any screen, so only a success for screen 12 redraws; a failure
		// carries no screen id and redraws from whatever messages are active.
		if (screenID == SCREEN_ID) {
			showMessagesOnUiThread();
		}
	}

	@Override
	public void mmmPullMessagesUpdateFailure() {
		showMessagesOnUiThread();
	}

	private void showMessagesOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMessages();
			}
		});
	}

	void showMessages() {
		List<String> items = new ArrayList<String>();
		for (MMMPullMessage message : MMMPullMessage.getPullMessagesCurrentlyActiveForScreenId(SCREEN_ID)) {
			// Falls back to the campaign title when the message has none; the body goes on a
			// second line only when non-empty, e.g. title null, campaignTitle "Spring" and body ""
			// give just "Spring".
			String title = message.title != null ? message.title : message.campaignTitle;
			items.add(message.body != null && message.body.length() > 0 ? title + "\n" + message.body : title);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
