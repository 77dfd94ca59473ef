/*
 * Shows a promotional image and a button that opens the Autogas screen. The image URL is read from
 * the "config" global structured content under "gasPromoImage" and "imageAndroid". The image is
 * then loaded asynchronously into the view by the shared ImageLoader instance.
 */
package com.draderen.disa.Gas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.draderen.disa.R;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.lottusse.Lottusse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class PromoAutogasActivity extends DraderenActivity {


	ImageButton goButton;
	ImageView promoImage;

	private DisplayImageOptions displayOptions;

	/**
	 * This is the process-wide ImageLoader instance, so its caches are shared with every other
	 * screen that uses it.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo_autogas);

		goButton = (ImageButton) findViewById(R.id.btnGo);
		promoImage = (ImageView) findViewById(R.id.autogasPromoImg);

		// These options cache the decoded bitmap in memory and on disc, so returning to this
		// screen does not download the promo image again.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.displayer(new SimpleBitmapDisplayer())
				.build();

		imageLoader.displayImage(
				Lottusse.getInstance().getGlobalStructuredContent("config")
						.getString("gasPromoImage", "imageAndroid"),
				promoImage,
				displayOptions);
	}

	@Override
	protected void onResume () {
		super.onResume();
		// The click listener is set again on each onResume, and each call replaces the previous
		// listener on the same button.
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), Autogas.class);
				startActivity(intent);
			}
		});
	}

}
