/*
 * Shows a descriptive screen whose title and six feature labels all use the app's title typeface.
 * It also offers an accessories entry point that logs analytics and then opens the accessories
 * list. Every view lookup happens in onCreate after setContentView, because findViewById needs the
 * inflated layout.
 */
package com.draderen.disa.Gas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;

public class QueesNub extends DraderenActivity {

	TextView titleView, ligeraText, seguraText, disenoText, facilmenteText, oxidaText, totalmenteText;
	
	/**
	 * This method is public, returns void and takes a single View, which is the shape of a click
	 * handler a layout can reference by name.
	 */
	public void accesoriosClick(View v) 
	{
		// The event is logged first and the screen view is recorded next, both before the
		// accessories list starts, so each tap is counted once per navigation.
		Utils.trackEvent("click","Accesorios",null,-1);
		Utils.trackView("accesorios_app");

		Intent intent = new Intent(this,AccesoriosList.class);
		startActivity(intent);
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
		setContentView(R.layout.quees_layout);
		
		titleView =(TextView) findViewById(R.id.TitleQuees);
		
		ligeraText =(TextView) findViewById(R.id.LigeraTV);
		seguraText =(TextView) findViewById(R.id.SeguraTV);
		disenoText =(TextView) findViewById(R.id.disenoTV);
		facilmenteText =(TextView) findViewById(R.id.facilmenteTV);
		oxidaText =(TextView) findViewById(R.id.oxidaTV);
		totalmenteText =(TextView) findViewById(R.id.totalmenteTV);
		
		// Utils.getTitleTypeface is called once per label, so each of the seven TextViews gets
		// whatever typeface that helper returns for this context.
		titleView.setTypeface(Utils.getTitleTypeface(this));
		
		ligeraText.setTypeface(Utils.getTitleTypeface(this));
		seguraText.setTypeface(Utils.getTitleTypeface(this));
		disenoText.setTypeface(Utils.getTitleTypeface(this));
		facilmenteText.setTypeface(Utils.getTitleTypeface(this));
		oxidaText.setTypeface(Utils.getTitleTypeface(this));
		totalmenteText.setTypeface(Utils.getTitleTypeface(this));
		
	}
}
