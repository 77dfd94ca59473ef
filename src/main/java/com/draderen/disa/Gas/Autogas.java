/*
 * Autogas section listing the island names of R.array.empresas. A tap looks up the code at the
 * same index of R.array.codigosIsla and passes it to ListaInstaladores as the "codIsla" extra. The
 * FAQ button opens the FAQ screen.
 */
package com.draderen.disa.Gas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;

/**
 * Autogas section: opens the FAQ, and the installers of the island tapped in the list.
 */
public class Autogas extends DraderenActivity implements AdapterView.OnItemClickListener {

	public void faqClick(View v) {
		Intent intent = new Intent(this, FAQ.class);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ListaInstaladores.class);
		// Both arrays must list the islands in the same order, with at least as many codes as
		// names. Row 0 sends codigosIsla[0], row 1 sends codigosIsla[1], and so on.
		intent.putExtra("codIsla", getResources().getStringArray(R.array.codigosIsla)[position]);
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
		setContentView(R.layout.autogas_layout);

		((TextView) findViewById(R.id.TitleAutogasSection)).setTypeface(Utils.getTitleTypeface(this));
		((TextView) findViewById(R.id.autogasTV)).setTypeface(Utils.getTextTypeface(this));
		ListView islandsList = (ListView) findViewById(R.id.islandsList);
		// Rows use the cell_gas layout, with the island name in its cellTitle view.
		islandsList.setAdapter(new ArrayAdapter<String>(this, R.layout.cell_gas, R.id.cellTitle,
				getResources().getStringArray(R.array.empresas)));
		islandsList.setOnItemClickListener(this);
	}
}
