/*
 * Shows an information screen whose body text includes a clickable telephone link, and fades in on
 * open and fades out on back.
 */
package com.draderen.disa.Gas;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;

public class Obligaciones extends DraderenActivity {

	TextView titleView;
	TextView infoText; 
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The fade transition is applied before super.onCreate and again in onBackPressed, so the
		// screen fades both when it opens and when it closes.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obligaciones_layout);

		titleView =(TextView) findViewById(R.id.TitleObligaciones);
		titleView.setTypeface(Utils.getTitleTypeface(this));
		
		infoText = (TextView) findViewById(R.id.textView5);
		// LinkMovementMethod is what makes the anchor produced by Html.fromHtml respond to taps,
		// so the tel: link opens the dialer; without it the link would render but do nothing.
		infoText.setMovementMethod(LinkMovementMethod.getInstance());
		infoText.setText(Html.fromHtml("EXEMPLA pone a su disposición el servicio oficial EXEMPLA ENERGÍA al que usted puede dirigirse " +
				" enviado la solicitud que figura en la parte superior por correo electrónico " +
				"bien por telófono" +
				" ( Atención al Cliente de EXEMPLA ENERGÍA: " +
				"<a href=\"tel:900 000 000\">900 000 000</a>)"));
	}
}
