/*
 * Application object that sets up the app's services and receives callbacks from the Lottusse
 * content library, the MMM push and geofence library, and app foreground/background changes.
 * onCreate stores the singleton and static context, then sets up the image loader, the Facebook
 * client and the default activity listeners. It then initialises Lottusse before MMM, requests a
 * content update and runs the foreground handler once by hand. Most library callbacks only log.
 * Silent pushes go to handleSilentPush, and campaign clicks and geofence events are tracked
 * through Utils. A successful inbox update sets inboxUpdated and notifies the running
 * DisaAppActivity.
 */
package com.draderen.disa;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.android.Facebook;
import com.draderen.disa.Promociones.ChequesList;
import com.draderen.disa.Promociones.PromocionesList;
import com.draderen.disa.SplashScreen.SplashScreen;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.constantes.Constantes;
import com.draderen.disa.ofertas.OfertasList;
import com.draderen.library.activity.DraderenActivityListener;
import com.draderen.library.activity.DraderenApplicationContext;
import com.draderen.library.activity.listeners.FacebookSupport;
import com.draderen.library.activity.listeners.ForegroundBackgroundSupport;
import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.lottusse.LottusseListener;
import com.draderen.library.lottusse.LottusseUpdateResult;
import com.draderen.library.lottusse.LottusseUpdateStatus;
import com.draderen.library.mmm.MMM;
import com.draderen.library.mmm.MMMListener;
import com.draderen.library.mmm.MMMSavedPreferences;
import com.draderen.library.sharing.FacebookLink;
import com.draderen.library.sharing.FacebookShareManagerListener;
import com.draderen.library.sharing.ShareManager;
import com.draderen.library.utils.AlertUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AppContext extends DraderenApplicationContext implements LottusseListener, MMMListener, ForegroundBackgroundSupport.ForegroundBackgroundListener {
	/**
	 * Assigned in onCreate, so it is null until the Application has been created; initMMM reads it
	 * and so relies on that order.
	 */
	public static Context appContext ;
	public static final String LOG_TAG = DraderenApplicationContext.class.getName();

	/**
	 * Built by initServices; until then getDefaultListeners returns null.
	 */
	private List<DraderenActivityListener> defaultListeners;
	/**
	 * Set to true by mmmUpdateInboxAndGeofencesSuccess and never reset in this class, so it
	 * records that at least one inbox update succeeded since process start.
	 */
	public boolean inboxUpdated = false;
	/**
	 * Assigned at the start of onCreate; getInstance returns null before that.
	 */
	private static AppContext instance;
	public static AppContext getInstance(){
	  return instance;
	}
	Facebook facebook ;

	/**
	 * Only screen ids 102 and 103 are handled, and only when screenData is non-empty. Other ids,
	 * and null or empty data, are ignored. For example, id 102 with data "x" and campaign 57 calls
	 * trackEventWithValue("x", "57", MID, -1), while id 103 passes the data to
	 * Utils.handlePushScreenData.
	 */
	void handleSilentPush(int screenId, String screenData, int campaignID) {
		switch (screenId) {
			case 102: {
				if(screenData != null && screenData.length() > 0 )
					Utils.trackEventWithValue(screenData, String.valueOf(campaignID), MMMSavedPreferences.getMID(this), -1);
				break;
			}
			case 103: {
				if(screenData != null && screenData.length() > 0 )
					Utils.handlePushScreenData(screenData);
				break;
			}
		}

	}


public void shareOnTwitter(Activity parentActivity, String message) {
	// Any failure, including a missing Twitter client, is caught and only printed, so the caller
	// gets no signal that sharing failed.
	try {
		
		ShareManager.sharePlainTextByTwitterOrTweetdeckOrTwidroid(parentActivity, message, true);
	
	}
	catch (Throwable e) {
		e.printStackTrace();
	}
}


/**
 * Called from onCreate with the application itself as context. The ImageLoader singleton is
 * initialised here, with a weak memory cache, MD5-named disk cache files and first-in-first-out
 * task order.
 */
@SuppressWarnings("null")
public void initServices(Context context) {
	
	// Initializing the ImageLoader
	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	.memoryCache(new WeakMemoryCache())
	.discCacheFileNameGenerator(new Md5FileNameGenerator())
	.imageDownloader(new BaseImageDownloader(context))
	.tasksProcessingOrder(QueueProcessingType.FIFO)
	.build();
	ImageLoader.getInstance().init(config);
	
	// Initializing Facebook API
	facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	// Defining the default listeners (Foreground/Background and Facebook support)
	defaultListeners = new ArrayList<DraderenActivityListener>();
	// Passing this as the listener is what makes onAppToBackground and onAppToForeground get
	// called.
	defaultListeners.add(new ForegroundBackgroundSupport(this));
	// Shares the same Facebook object that shareOnFacebook later uses, so both work with one
	// client.
	defaultListeners.add(new FacebookSupport(facebook));
}


/**
 * The context is cast to Activity. If a non-Activity context is passed, the ClassCastException is
 * caught below and only printed. The link is passed twice to shareByFacebook, and the success
 * alert has an empty title while the error alert uses "TITULO".
 */
public void shareOnFacebook(Context parentActivity, final String link,String subTitle, final String comment, final  String imageUrl, final Vector<FacebookLink> linksDescription, final String successMessage, final String errorMessage) {
	// The final copy lets the anonymous listener show its alerts on the caller's context.
	final Context con = parentActivity;
	try 
	{
		ShareManager.shareByFacebook((Activity) parentActivity, facebook, new FacebookShareManagerListener() {
			
			@Override
			public void shareManagerFacebookSuccess() {
                    AlertUtils.showAlert(con, "", successMessage, "Ok", null);
			}
			
			@Override
			public void shareManagerFacebookError(String error) {
                    AlertUtils.showAlert(con, "TITULO", errorMessage, "Ok", null);
			}
		     
		}, subTitle, comment, imageUrl, link, link, linksDescription);
	} 
	catch (Throwable e) {

		e.printStackTrace();
	}

}
@Override
public void onCreate() {
	super.onCreate();
	  // Set before anything else, so services initialised below can already reach getInstance.
	  instance = this;
	Log.i("SampleApp", "#### Sample APP CONTEXT INITIALIZED ####");
	AppContext.appContext = this;
        
        initOptionalServices();
        // Runs after appContext is assigned and receives it as the context for the image
        // downloader.
        initServices(AppContext.appContext);
        
        // We initialize Lottusse before MMM
		initLottusse();
		// initMMM hands Lottusse.getInstance() to MMM for geofences, so Lottusse must already be
		// initialised at this point.
		initMMM();

	updateLottusseContent();

	// No background-to-foreground transition is reported at launch, so the handler is called
	// directly. It also calls updateLottusseContent, so startup requests contents twice in a row.
	onAppToForeground();

}

void initOptionalServices() {
        
}

public void initLottusse() {
	Lottusse.getInstance().init(this, "disa", "disa", "4.1", Constantes.LOTTUSSE_ENVIRONMENT, 1587116302L, false, Constantes.LOTTUSSE_ASSERT_BUNDLE_CONTENT, Constantes.LOTTUSSE_AUTOSELECT_SITE);
	// Registering this class as a listener makes the lottusse* callbacks below receive update
	// results.
	Lottusse.getInstance().addLottusseListener(this);
	Log.d(LOG_TAG, "LOTTUSSE initLottusse");

}




public void initMMM() {
	// Uses the static appContext, so it must run after onCreate assigns it.
	MMM.getInstance().init(appContext,R.drawable.ic_imagotipo_disa, SplashScreen.class,"YOUR_MMM_SECRET",getString(R.string.app_name));
	MMM.getInstance().addMMMListener(this);

	MMM.getInstance().enableGeofencesWithLottusseInstance(Lottusse.getInstance());
	MMM.getInstance().configureNotifications(true, true, true, getResources().getColor(android.R.color.white));
	
	// Screens to be opened for each push screen ID
 	MMM.getInstance().setScreenToLauchForID(4, PromocionesList.class);
 	MMM.getInstance().setScreenToLauchForID(5, ChequesList.class);
 	// A push carrying screen id 4, 5 or OfertasList.SCREEN_ID opens the matching list screen.
 	MMM.getInstance().setScreenToLauchForID(OfertasList.SCREEN_ID, OfertasList.class);

	MMM.getInstance().updateMMMRegistrationStatus();


}




public void updateLottusseContent() {
Lottusse.getInstance().updateLottusseContents();
	Log.d(LOG_TAG, "LOTTUSSE updateLottusseContents");

}



@Override
public List<DraderenActivityListener> getDefaultListeners() {
	// Returns the live list built in initServices, not a copy.
	return defaultListeners;
}


//*******************************************************LISTENERS******************************************************************//
@Override
public void gcmError(String errorCode) {
    // The GCM callbacks only log their code or registration id.
    Log.i(LOG_TAG, "gcmError: " + errorCode);
    
}

@Override
public void gcmRegistrationSuccess(String registrationID) {
    Log.i(LOG_TAG, "gcmRegistrationSuccess: " + registrationID);
    
}

@Override
public void gcmUnregistrationSuccess(String registrationID) {
     Log.i(LOG_TAG, "gcmUnregistrationSuccess: " + registrationID);
}


@Override
public void lottusseGlobalContentUpdateResult(LottusseUpdateStatus globalUpdateResult, String contentName) {
    // The Lottusse result callbacks only log, so content updates need no follow-up here.
    Log.i(LOG_TAG, "lottusseGlobalContentUpdateResult: Update status " + globalUpdateResult.getName() + " ContentName: " +  contentName);
    
}
@Override
public void lottusseGlobalUpdateResult(LottusseUpdateStatus updateStatus) {
	Log.i(LOG_TAG, "lottusseGlobalUpdateResult: Update status " + updateStatus.getName());
	
}



@Override
public void lottusseSiteContentUpdateResult(LottusseUpdateStatus globalUpdateResult, String contentName) {
	Log.i(LOG_TAG, "lottusseSiteContentUpdateResult: Update status " + globalUpdateResult.getName() + " ContentName: " + contentName);
	
}
@Override
public void lottusseUpdateFinished(LottusseUpdateResult updateResult) {
	Log.i(LOG_TAG, "lottusseUpdateFinished: Global update status " + updateResult.globalUpdateResult().getName());
	
}

@Override
public void mmmAnonymousUserPositionLoggingCheckinError(int errorCode) {
}

@Override
public void mmmAnonymousUserPositionLoggingCheckinSuccess() {
	
}

@Override
public void mmmAppReceivedForegroundPushNotificationFromMMM(String normalMessage, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL, int expandable) {
}
@Override
public void mmmAppReceivedSilentPushNotificationFromMMM(int screenID, String screenData, int campaignID, String callbackURL, int priority) {
	Log.i(LOG_TAG, "mmmAppReceivedSilentPushNotificationFromMMM: screenId: " + screenID + " screenData: " + screenData + " campaignId: " + campaignID);
	// Logged first, then dispatched by screen id.
	handleSilentPush(screenID, screenData, campaignID);
}

@Override
public void mmmCheckinError(int errorCode) {
     Log.i(LOG_TAG, "mmmCheckinError: " + errorCode);
}




@Override
public void mmmCheckinSuccess() {
     Log.i(LOG_TAG, "mmmCheckinSuccess: MID: " + MMMSavedPreferences.getMID(this));
}

@Override
public void mmmDidReceiveGeofenceFromMMM(String normalMessages, int screenID, String screenData, String categoryName, boolean vibrate, int campaignID, String url, long startTime, long endTime, long iBeaconNearDelay, long iBeaconImmediateDelay, long iBeaconFarDelay, boolean itsReportable, String geofenceID, double latitude, double longitude, int rangeInMeters, String regionID) {
	// A campaign id of 0 is not tracked. Any other id is tracked as an "MMMGeofenceReceived" event
	// with the id as a string and the device MID.
	if(campaignID != 0){
        Utils.trackEvent("MMMGeofenceReceived",String.valueOf(campaignID), MMMSavedPreferences.getMID(this));
    }
}

@Override
public void mmmDidReceiveSilentRequestToTrackAnalyticsEvent(String category, String action, String label) {
	//Nothing to do here...
	
}
@Override
public void mmmDidReceiveSilentRequestToTrackAnalyticsPageView(String name) {
	//Nothing to do here...
	
}


@Override
public void mmmDuplicatedPushMessageReceived(String normalMessage, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL) {
	Log.i(LOG_TAG, "mmmDuplicatedPushMessageReceived: shortMessage: \"" + normalMessage + "\" screenId: " + screenID + " screenData: " + screenData + " campaignId: " + campaignID);
	
}

@Override
public void mmmGeofenceTriggered(String normalMessages, int screenID, String screenData, String categoryName, boolean vibrate, int campaignID, String url, long startTime, long endTime, long iBeaconNearDelay, long iBeaconImmediateDelay, long iBeaconFarDelay, boolean itsReportable, String geofenceID, double latitude, double longitude, int rangeInMeters, String regionID) {
	if(campaignID != 0){
        // The same rule applies as for received geofences, but the event name is
        // "MMMGeofenceTriggered".
        Utils.trackEvent("MMMGeofenceTriggered",String.valueOf(campaignID), MMMSavedPreferences.getMID(this));
    }
}

@Override
public void mmmUpdateInboxAndGeofencesError(int errorCode) {
	Log.i(LOG_TAG, "mmmInboxError: " + errorCode);
	
}


@Override
public void mmmUpdateInboxAndGeofencesSuccess() {
     // The flag is set even when no activity is running, so a screen created later can still see
     // that the inbox has fresh data.
     inboxUpdated = true;

     // Let the running main activity refresh with the new inbox
    if( DisaAppActivity.instance!=null){
        DisaAppActivity.instance.onInboxUpdated();
    }
}


@Override
public void mmmUserClickedPushNotificationFromMMM(String normalMessage, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL, int expandable) {
	Log.i(LOG_TAG, "mmmUserClickedPushNotificationFromMMM: shortMessage: \"" + normalMessage + "\" screenId: " + screenID + " screenData: " + screenData + " campaignId: " + campaignID);
	// Clicks with campaign id 0 are only logged. Other clicks record both the campaign and an
	// "MMMCampaignClicked" event.
	if(campaignID != 0){
            Utils.trackCampaign(String.valueOf(campaignID),"MMM","Android");
            Utils.trackEvent("MMMCampaignClicked",String.valueOf(campaignID), MMMSavedPreferences.getMID(this));
        }
}


//************************************************BACKGROUND-FOREGROUND*************************************************************//
public void onTerminate() {
	super.onTerminate();
	// MMM is told the process is ending after the base class has handled onTerminate.
	MMM.getInstance().onTerminate();
}
@Override
public void onAppToBackground() {
	Log.i(LOG_TAG, "#### onAppToBackground");	
	// Notifies MMM whenever ForegroundBackgroundSupport reports that the app went to the
	// background.
	MMM.getInstance().appWillEnterBackground();
}

@Override
public void onAppToForeground() {
	Log.i(LOG_TAG, "#### onAppToForeground");	
	MMM.getInstance().appDidEnterForeground();
	// Every return to the foreground refreshes Lottusse contents as well as informing MMM.
	updateLottusseContent();
}


}
