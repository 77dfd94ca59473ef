/*
 * Lets the customer choose between warehouse sale (type 1) and points of sale (type 2). Each
 * choice stores its type in the static Venta.saleType and then starts Venta, which reads it while
 * loading.
 */
package com.draderen.disa.Gas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;

/**
 * Bottle purchase: the customer chooses warehouse sale or points of sale, and Venta loads them.
 */
public class Compra extends DraderenActivity {

	public void almacenClick(View v) {
		openVenta(1);
	}

	public void puntosVentaClick(View v) {
		openVenta(2);
	}

	private void openVenta(int saleType) {
		// The type must be set before startActivity because Venta reads it in onCreate. Being
		// static, it keeps the last choice until another is made.
		Venta.saleType = saleType;
		Intent intent = new Intent(this, Venta.class);
		startActivity(intent);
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
		setContentView(R.layout.compra_layout);

		((TextView) findViewById(R.id.TitleCompra)).setTypeface(Utils.getTitleTypeface(this));
		((TextView) findViewById(R.id.compraTV)).setTypeface(Utils.getTextTypeface(this));
	}
}
