/*
 * Shows one entry of the shared ApplicationData.nubItems array at a time, with arrows to step back
 * and forth. onCreate takes the starting position from the "position" extra, hides any arrow that
 * points past an end, and calls showCurrentItem. showCurrentItem fills the title, description and
 * image from the entry at currentIndex. derechaClick and izquierdaClick move the index by one and
 * render again.
 */
package com.draderen.disa.Gas;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draderen.disa.ApplicationData.ApplicationData;
import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailNub extends DraderenActivity {
	ImageView imageView;
	TextView titleView;
	TextView descriptionView;
	TextView detailTitleView;
	ImageView leftArrow;
	ImageView rightArrow;
	/**
	 * Index into items; it is -1 when the launching intent carries no "position" extra, and then
	 * nothing is rendered.
	 */
	int currentIndex;
	ScrollView scrollView;
	JSONArray items;
	DisplayImageOptions displayOptions;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public void showCurrentItem() {
		// Returns to the top so a long description from the previous item does not leave the new
		// one scrolled down.
		scrollView.smoothScrollTo(0, 0);
		if (currentIndex != -1)
			try {
				JSONObject json = items.getJSONObject(currentIndex);
				titleView.setText(json.getString("Nombre"));
				descriptionView.setText(json.getString("Descripcion"));
				String url = Utils.getImageUrl(json);
				// When Utils.getImageUrl yields null, the default image URL is loaded instead.
				if(url == null){
					url = Utils.getDefaultImageUrl();
				}
				imageLoader.displayImage(url, imageView, displayOptions);

			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	public void derechaClick(View v) {
		// Both arrows are shown first, and then the one at the end just reached is hidden again;
		// with three items, moving from index 1 to 2 hides the right arrow.
		rightArrow.setVisibility(View.VISIBLE);
		leftArrow.setVisibility(View.VISIBLE);
		currentIndex++;
		if (currentIndex <= items.length() - 1) {
			showCurrentItem();
			if (currentIndex == items.length() - 1) {
				rightArrow.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void izquierdaClick(View v) {
		rightArrow.setVisibility(View.VISIBLE);
		leftArrow.setVisibility(View.VISIBLE);
		currentIndex--;
		if (currentIndex >= 0) {
			showCurrentItem();
			if (currentIndex == 0) {
				leftArrow.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle bundle) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(bundle);
		setContentView(R.layout.accesorios_detail_layout);

		imageView = (ImageView) findViewById(R.id.imageNT);
		titleView = (TextView) findViewById(R.id.titleNT);
		titleView.setTypeface(Utils.getTitleTypeface(this));
		descriptionView = (TextView) findViewById(R.id.textNT);
		leftArrow = (ImageView) findViewById(R.id.imageView3);
		rightArrow = (ImageView) findViewById(R.id.imageView4);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		detailTitleView = (TextView) findViewById(R.id.TitleDetailNoticia);
		items = ApplicationData.nubItems;
		// Images are cached in memory and on disk, so stepping back to an item can be served from
		// the cache.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();
		currentIndex = getIntent().getIntExtra("position", -1);
		if (currentIndex == items.length() - 1)
			rightArrow.setVisibility(View.INVISIBLE);
		if (currentIndex == 0) {
			leftArrow.setVisibility(View.INVISIBLE);
		}
		detailTitleView.setTypeface(Utils.getTitleTypeface(this));
		showCurrentItem();
	}
}
