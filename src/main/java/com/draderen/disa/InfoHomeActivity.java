/*
 * Info screen that shows an HTML text, the app version and the device MID, lets the user copy the
 * MID by tapping it, and offers sharing by e-mail, Facebook or Twitter. onCreate sets the layout
 * and then calls bindViews followed by populateInfo. That order matters, because populateInfo
 * writes into the views that bindViews looks up and attaches the share listener to its button.
 * Facebook and Twitter sharing is delegated to the AppContext application object.
 */
package com.draderen.disa;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.draderen.disa.Utils.Utils;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.mmm.MMMSavedPreferences;
import com.draderen.library.sharing.FacebookLink;

import java.util.Vector;

public class InfoHomeActivity extends DraderenActivity {
	
	private TextView infoTextView;
	private TextView titleView;
    private TextView midView;
    private Button shareButton;
    private TextView newsTitleView;
	
	/**
	 * The views come from activity_info_home, so this must run after setContentView.
	 */
	private void bindViews() {
		titleView = (TextView) findViewById(R.id.titletop);
        titleView.setTypeface(Utils.getTitleTypeface(this));

		infoTextView = (TextView) findViewById(R.id.txtInfoText);
		infoTextView.setTypeface(Utils.getTextTypeface(this));
		
		midView = (TextView) findViewById(R.id.txtMID);
		
		shareButton = (Button) findViewById(R.id.btnShare);
		shareButton.setTypeface(Utils.getTitleTypeface(this));

        newsTitleView = (TextView) findViewById(R.id.TitleDetailNoticia);
        newsTitleView.setTypeface(Utils.getDetailTitleTypeface(this));
		
		midView.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Tapping the MID copies it to the clipboard. The deprecated text setter is the
				// reason for the suppression above.
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.setText(MMMSavedPreferences.getMID(InfoHomeActivity.this));
				
				Toast.makeText(InfoHomeActivity.this, R.string.MMM_MIDCopied, Toast.LENGTH_SHORT).show();
				
			}
		});
	}


	
	private void populateInfo() {
	    // Format Text
        String infoHtml = getString(R.string.info_text);
        // The info string may contain HTML tags, which are rendered rather than shown literally.
        infoTextView.setText(Html.fromHtml(infoHtml));
        
        // Write the MID
		String mid = MMMSavedPreferences.getMID(this);
		// The MID is appended after the text the layout gives txtMID, call it L, rather than
		// replacing it.
		midView.append(mid);
		
	
		// App version
		PackageManager manager = activity.getPackageManager();
		PackageInfo info;
        String version = "";
        
		try {
			info = manager.getPackageInfo(activity.getPackageName(), 0);
			// A fixed " (60207)" suffix follows the version name; if the lookup fails, version
			// stays an empty string.
			version = info.versionName + " (60207)";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 

		
		String appVersion = "Versión de la App: " + version + "\n";
		
		// The version line is prepended. For example, versionName "3.1" and MID "abc" give
		// "Versión de la App: 3.1 (60207)\n" + L + "abc".
		midView.setText(appVersion + midView.getText());
		
		shareButton.setOnClickListener(shareClickListener);


	}
	
    /**
     * Set in onCreate and used for the package lookup and as the dialog's context, so it is null
     * before onCreate runs.
     */
    Context activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the screen opens with a fade.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_home);
		
		activity = this;
		
		bindViews();
		populateInfo();
		

	}
	

	/**
	 * Opens a chooser dialog whose item index selects the share channel: 0 for e-mail, 1 for
	 * Facebook and 2 for Twitter.
	 */
	View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

            final CharSequence[] items = {"E-mail", "Facebook", "Twitter"};
            // The cast requires the application class to be AppContext.
            final AppContext appContext = (AppContext) getApplicationContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Compartir");
            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    switch (item)
                    {
                        case 0: //email

                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/html");
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Te recomiendo esta aplicación");
                            // The e-mail body is HTML with the shareFB text and a link to
                            // Utils.getDownloadLink().
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<p>" + getString(R.string.shareFB) + "</p><br><br><p>Puedes descargártela pinchando <a href='" + Utils.getDownloadLink() +"'\">aquí</a></p>"));
                            startActivity(Intent.createChooser(emailIntent, "Compartir usando"));

                            break;

                        case 1: //Facebook
                            // No extra links are attached to the Facebook post.
                            Vector<FacebookLink> linksList = new Vector<FacebookLink>(0);

                            String shareTitle = Utils.getShareTitle();
                            String shareLink = Utils.getShareLink();

                            String subTitle = "App Android";
                            // Passes this activity so AppContext's cast to Activity succeeds. The
                            // two final strings are the alerts shown on success and on failure.
                            appContext.shareOnFacebook(InfoHomeActivity.this,shareLink, subTitle, shareTitle , getResources().getString(R.string.shareFB), linksList ,"Compartido correctamente", "No se ha podido compartir, inténtelo de nuevo, más tarde"  );
                            break;

                        case 2: //Tweeter
                            String tweetText =  getString(R.string.shareTW);
                            // Twitter posts only the shareTW text.
                            appContext.shareOnTwitter(InfoHomeActivity.this,tweetText);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
		}
	};



}
