/*
 * Shows promotions on the shared push list layout, titled main_promociones. onCreate passes any
 * push extras to MMM and requests the promotions. onResponse fills the list with one text row per
 * promotion. The empty message covers both an empty answer and a failed request.
 */
package com.draderen.disa.Promociones;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.WebServiceCliente.WebServiceCliente;
import com.draderen.disa.WebServiceCliente.WebServiceListener;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.mmm.MMM;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Promotions (push screen 4), as the web services answer them.
 */
public class PromocionesList extends DraderenActivity implements WebServiceListener {

	private ListView listView;
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_list_layout);
		TextView titleView = (TextView) findViewById(R.id.listTitle);
		titleView.setText(R.string.main_promociones);
		titleView.setTypeface(Utils.getTitleTypeface(this));
		listView = (ListView) findViewById(R.id.pushList);
		emptyView = (TextView) findViewById(R.id.listEmpty);
		// The screen can be started from a push message, so MMM receives its extras before the
		// list is requested.
		MMM.getInstance().checkPushInIntentExtras(getIntent().getExtras());

		WebServiceCliente.fetchPromotions(Utils.getPromotionsPushUrl(), this);
	}

	@Override
	public void onResponse(Object result) {
		JSONArray promotions = (JSONArray) result;
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < promotions.length(); i++) {
			JSONObject promotion = promotions.optJSONObject(i);
			// Each row is the Titulo with the Texto on the next line; a missing field becomes an
			// empty string.
			items.add(promotion.optString("Titulo") + "\n" + promotion.optString("Texto"));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		// The empty message is visible only when no promotion arrived, and hidden otherwise.
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onError() {
		// On failure only the empty message changes; the list keeps whatever adapter it had.
		emptyView.setVisibility(View.VISIBLE);
	}
}
