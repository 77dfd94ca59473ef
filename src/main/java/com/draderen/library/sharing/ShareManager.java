/*
 * Static helpers that build ACTION_SEND intents for plain text, HTML email and image files, then
 * launch them through the system, through a titled chooser, or pinned to one installed app.
 * App-specific sharing runs in two steps: a get…Intent method resolves the intent against
 * installed activities and either makes it explicit or returns null, then the matching
 * start…Intent method launches it or opens that app's store page as a fallback. The Facebook path
 * restores a saved session from preferences, authorizes when the session is invalid, opens a feed
 * dialog and reports the outcome asynchronously to a listener on the main thread.
 */
package com.draderen.library.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.draderen.library.data.SavedPreferences;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareManager {
	
	/**
	 * Store-page addresses used only by the start…Intent methods, opened with ACTION_VIEW when the
	 * target app cannot be reached and the caller asked for the fallback.
	 */
	public static final String TWITTER_GOOGLEPLAY_URL = "https://play.google.com/store/apps/details?id=com.twitter.android";
	public static final String WHATSAPP_GOOGLEPLAY_URL = "https://play.google.com/store/apps/details?id=com.whatsapp";
	public static final String GMAIL_GOOGLEPLAY_URL = "https://play.google.com/store/apps/details?id=com.google.android.gm";
	public static final String INSTAGRAM_GOOGLEPLAY_URL = "https://play.google.com/store/apps/details?id=com.instagram.android";

  /**
   * Preferences file from which shareByFacebook reads the saved access token and expiry; nothing
   * in this class writes them.
   */
  public static final String SHAREMANAGER_PREFS		          = "ShareManager";

	/**
	 * Results never come back as a return value; they arrive later through the listener, which may
	 * be null, in which case outcomes are silently dropped.
	 */
	public static void shareByFacebook( final Activity activity, final Facebook facebook, final FacebookShareManagerListener listener, String title, String titleLink, String description, String image, String imageLink, Vector<FacebookLink> extraLinks ) {
		
		// Bound to the main looper so every listener callback runs on the UI thread, whatever
		// thread the SDK callbacks arrive on.
		final Handler handler = new Handler( Looper.getMainLooper() );
		
    // A missing token reads as null and a missing expiry as 0, and each is applied only when
    // present, so an absent saved value never overwrites what the Facebook object already holds.
    String accessToken = SavedPreferences.getString( activity, SHAREMANAGER_PREFS, "fb_access_token", null );
    long expires = SavedPreferences.getLong( activity, SHAREMANAGER_PREFS, "fb_access_expires", 0 );
    if( accessToken != null) {
    	facebook.setAccessToken( accessToken );
    }
    if( expires != 0 ) {
    	facebook.setAccessExpires(expires);
    }

		// With no valid session the dialog opens only from the authorization completion callback;
		// with a valid one it opens immediately.
		if (!facebook.isSessionValid()) {
			
			// Asks for the one permission named in the array; the values returned are not saved to
			// preferences here.
			facebook.authorize( activity, new String[]{ "publish_stream" }, new DialogListener() {
				public void onComplete( Bundle values ) {
					// An empty result bundle ends the flow with no dialog and no listener call.
					if( !values.isEmpty() ) {
						shareByFacebookDialog( handler, activity, facebook, listener, title, titleLink, description, image, imageLink, extraLinks );
					}
				}
				// Authorization errors are posted to the main thread and handed to the listener as
				// the exception's localized message.
				public void onFacebookError( final FacebookError e ) {
					handler.post( new Runnable() {
						public void run() {
							if( listener != null ) {
								listener.shareManagerFacebookError( e.getLocalizedMessage() );
							}
						}
					});
				}
				public void onError( final DialogError e ) {
					handler.post( new Runnable() {
						public void run() {
							if( listener != null ) {
								listener.shareManagerFacebookError( e.getLocalizedMessage() );
							}
						}
					});
				}
				// Cancelling authorization ends the flow without any listener call.
				public void onCancel() {
				}
			});
		}
		else {
			shareByFacebookDialog( handler, activity, facebook, listener, title, titleLink, description, image, imageLink, extraLinks );
		}
    	
	}

	/**
	 * Package-private second stage of shareByFacebook: builds the attachment JSON from whichever
	 * arguments are non-null, opens the stream.publish dialog with it, and maps each dialog
	 * outcome to a listener call posted on the given handler.
	 */
	static void shareByFacebookDialog( final Handler handler, Activity activity, Facebook facebook, final FacebookShareManagerListener listener, String title, String titleLink, String description, String image, String imageLink, Vector<FacebookLink> extraLinks ){
    
		try {
		    
    	// Each top-level key is added only for a non-null argument, so passing all nulls still
    	// opens the dialog with the attachment "{}".
    	JSONObject attachment = new JSONObject();
    	if( title != null ) {
  	    attachment.put( "name", title );
      }
    	if( titleLink != null ) {
    	    attachment.put( "href", titleLink );
      }
    	if( description != null ) {
    	    attachment.put( "description", description );
      }
    	// Media is a one-element array; imageLink only becomes the image's href, so it is ignored
    	// when image is null.
    	if( image != null ) {
            JSONObject mediaImage = new JSONObject();
            mediaImage.put( "type", "image" );
            mediaImage.put( "src", image );
            if( imageLink != null ) {
                mediaImage.put( "href", imageLink );
            }
            JSONArray media = new JSONArray().put( mediaImage );
            attachment.put( "media", media );
      }
    	
    	// A null or empty vector leaves out the properties key. Each link becomes an entry keyed
    	// by its name with its value as text and its link as href; for [{name "A", value "x", link
    	// "u"}] the result is {"A":{"text":"x","href":"u"}}. A repeated name replaces the earlier
    	// entry because put overwrites, and a null name throws, which the catch below reports.
    	if( extraLinks != null && extraLinks.size() > 0 ) {
        	JSONObject properties = new JSONObject();        		
        	Enumeration<FacebookLink> links = extraLinks.elements();
        	while( links.hasMoreElements() ) {
        		FacebookLink link = links.nextElement();
            	JSONObject property = new JSONObject();
            	property.put( "text", link.value );
            	property.put( "href", link.link );
            	properties.put( link.name, property );
        	}
    	    attachment.put( "properties", properties );
    	}
    	
    	Bundle parameters = new Bundle();
    	// The whole attachment travels as one serialized JSON string parameter.
    	parameters.putString( "attachment", attachment.toString() );

    	facebook.dialog( activity, "stream.publish", parameters, new DialogListener() {
    		public void onComplete( Bundle values ) {
    			// Success is posted only for a result key equal to post_id ignoring case; a
    			// completed dialog without that key, or with an empty bundle, reports nothing.
    			if( !values.isEmpty() ) {
    	        	for( String key : values.keySet() ) {
    	        		if( "post_id".equalsIgnoreCase( key ) ) {
    	        			handler.post( new Runnable() {
    	        				public void run() {
    	        					if( listener != null ) {
    	        						listener.shareManagerFacebookSuccess();
    	        					}
    	        				}
    	        			});
    	        		}
    	        	}
    			}
    		}
    		// Dialog errors follow the same path as authorization errors: localized message, main
    		// thread, null listener skipped.
    		public void onFacebookError( final FacebookError e ) {
    			handler.post( new Runnable() {
    				public void run() {
    					if( listener != null ) {
    						listener.shareManagerFacebookError( e.getLocalizedMessage() );
    					}
  					}
  				});
    		}
    		public void onError( final DialogError e ) {
    			handler.post( new Runnable() {
    				public void run() {
    					if( listener != null ) {
    						listener.shareManagerFacebookError( e.getLocalizedMessage() );
    					}
  					}
  				});
    		}
    		// Cancelling the dialog reports nothing to the listener.
    		public void onCancel() {
    		}
    	});
		  
		} catch( final Throwable e ) {
      // Any throwable from building the JSON or opening the dialog is reported as an error on the
      // main thread rather than reaching the caller.
      handler.post( new Runnable() {
          public void run() {
              if( listener != null ) {
                  listener.shareManagerFacebookError( e.getLocalizedMessage() );
              }
          }
      });
		}
    
	}
	
	/**
	 * Hands an HTML email with a file attached straight to startActivity with no chooser. Returns
	 * true only if startActivity returned normally; any Exception, such as no matching activity,
	 * gives false.
	 */
	public static boolean shareHtmlTextAndImageEmailByAnyApp( Activity activity, String[] emails, String subject, String body, File attachment ){

    boolean shared = false;
	
    try {

    	Intent intent = getHtmlTextEmailIntent( emails, subject, body );
	    // The file goes in EXTRA_STREAM as a file URI while the intent type stays text/html.
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( attachment ) );
	    activity.startActivity( intent );
	    // Set only after startActivity returns, so a launch that throws leaves it false.
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Same as the overload above, but wrapped in a chooser titled with the given text, so the user
	 * picks the app each time.
	 */
	public static boolean shareHtmlTextAndImageEmailByAnyApp( Activity activity, String[] emails, String subject, String body, File attachment, CharSequence title ){

    boolean shared = false;
	
    try {

    	Intent intent = getHtmlTextEmailIntent( emails, subject, body );
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( attachment ) );
	    activity.startActivity( Intent.createChooser( intent, title ) );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Pins the HTML email with attachment to a mail app. Nothing here sits inside a try, so
	 * exceptions while building the intent reach the caller, and the result is whatever
	 * startGmailIntent returns.
	 */
	public static boolean shareHtmlTextEmailAndImageByGmail( Activity activity, String[] emails, String subject, String body, File attachment, boolean showGoogleplayIfFailed ){

  	Intent intent = getHtmlTextEmailIntent( emails, subject, body );
  	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( attachment ) );
    intent = getGmailIntent( activity, intent );
	    
    // startGmailIntent receives null when no mail activity matched, and then falls back or returns
    // false.
    return startGmailIntent( activity, intent, showGoogleplayIfFailed );
	
	}

	/**
	 * HTML email without attachment, launched without a chooser; false on any Exception.
	 */
	public static boolean shareHtmlTextEmailByAnyApp( Activity activity, String[] emails, String subject, String body ){

    boolean shared = false;
	
    try {

    	Intent intent = getHtmlTextEmailIntent( emails, subject, body );
	    activity.startActivity( intent );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Chooser version of the HTML email without attachment.
	 */
	public static boolean shareHtmlTextEmailByAnyApp( Activity activity, String[] emails, String subject, String body, CharSequence title ){

    boolean shared = false;
	
    try {

    	Intent intent = getHtmlTextEmailIntent( emails, subject, body );
	    activity.startActivity( Intent.createChooser( intent, title ) );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * HTML email without attachment, pinned to a mail app the same way as the attachment variant.
	 */
	public static boolean shareHtmlTextEmailByGmail( Activity activity, String[] emails, String subject, String body, boolean showGoogleplayIfFailed ){

	    Intent intent = getHtmlTextEmailIntent( emails, subject, body );
	    intent = getGmailIntent( activity, intent );
	    
	    return startGmailIntent( activity, intent, showGoogleplayIfFailed );
	
	}

	/**
	 * Sends an image file to whichever app the system resolves, without a chooser; false on any
	 * Exception.
	 */
	public static boolean shareImageByAnyApp( Activity activity, File attachment ){

    boolean shared = false;
	
    try {

    	Intent intent = getImageIntent( attachment );
	    activity.startActivity( intent );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }

    return shared;
    
	}

	/**
	 * Chooser version of the image share.
	 */
	public static boolean shareImageByAnyApp( Activity activity, File attachment, CharSequence title ){

    boolean shared = false;
	
    try {

    	Intent intent = getImageIntent( attachment );
	    activity.startActivity( Intent.createChooser( intent, title ) );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }

    return shared;
    
	}

	public static boolean shareImageByGmail( Activity activity, File attachment, boolean showGoogleplayIfFailed ){

  	Intent intent = getImageIntent( attachment );
    intent = getGmailIntent( activity, intent );
	    
    return startGmailIntent( activity, intent, showGoogleplayIfFailed );
	
	}

	/**
	 * The caption is added to EXTRA_TEXT before resolution, so it travels in the intent that is
	 * pinned and launched.
	 */
	public static boolean shareImageByInstagram( Activity activity, File attachment, String caption, boolean showGoogleplayIfFailed ){

    Intent intent = getImageIntent( attachment );
    intent.putExtra(Intent.EXTRA_TEXT, caption );
    intent = getInstagramIntent( activity, intent );
    
    return startInstagramIntent( activity, intent, showGoogleplayIfFailed );
    
	}

	/**
	 * Image-only Instagram share with no text extra.
	 */
	public static boolean shareImageByInstagram( Activity activity, File attachment, boolean showGoogleplayIfFailed ){

    Intent intent = getImageIntent( attachment );
    intent = getInstagramIntent( activity, intent );
    
    return startInstagramIntent( activity, intent, showGoogleplayIfFailed );
    
	}

	/**
	 * Tweet text joins the image intent before resolution; the target follows
	 * getTwitterTweetdeckTwidroidIntent's priority order.
	 */
	public static boolean shareImageByTwitter( Activity activity, File attachment, String tweet, boolean showGoogleplayIfFailed ){

    Intent intent = getImageIntent( attachment );
    intent.putExtra(Intent.EXTRA_TEXT, tweet );
    intent = getTwitterTweetdeckTwidroidIntent( activity, intent );

    return startTwitterIntent( activity, intent, showGoogleplayIfFailed );
    
	}

	/**
	 * Image-only variant with the same client priority and fallback.
	 */
	public static boolean shareImageByTwitter( Activity activity, File attachment, boolean showGoogleplayIfFailed ){

    Intent intent = getImageIntent( attachment );
    intent = getTwitterTweetdeckTwidroidIntent( activity, intent );

    return startTwitterIntent( activity, intent, showGoogleplayIfFailed );
    
	}

	/**
	 * Image share pinned to WhatsApp, with its store page as fallback.
	 */
	public static boolean shareImageByWhatsapp( Activity activity, File attachment, boolean showGoogleplayIfFailed ){

  	Intent intent = getImageIntent( attachment );
	  intent = getWhatsappIntent( activity, intent );
	    
	  return startWhatsappIntent( activity, intent, showGoogleplayIfFailed );
	
	}
	
	/**
	 * Plain-text email variants mirror the HTML ones, differing only in the text/plain type and
	 * passing the body string unparsed.
	 */
	public static boolean sharePlainTextAndImageEmailByAnyApp( Activity activity, String[] emails, String subject, String body, File attachment ){

    boolean shared = false;
	
    try {

    	Intent intent = getPlainTextEmailIntent( emails, subject, body );
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( attachment ) );
	    activity.startActivity( intent );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Chooser version of the plain-text email with attachment.
	 */
	public static boolean sharePlainTextAndImageEmailByAnyApp( Activity activity, String[] emails, String subject, String body, File attachment, CharSequence title ){

    boolean shared = false;
	
    try {

    	Intent intent = getPlainTextEmailIntent( emails, subject, body );
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( attachment ) );
	    activity.startActivity( Intent.createChooser( intent, title ) );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Plain-text email with attachment pinned to a mail app; as with the HTML variant, exceptions
	 * while building the intent are not caught.
	 */
	public static boolean sharePlainTextAndImageEmailByGmail( Activity activity, String[] emails, String subject, String body, File attachment, boolean showGoogleplayIfFailed ){

  	Intent intent = getPlainTextEmailIntent( emails, subject, body );
  	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( attachment ) );
    intent = getGmailIntent( activity, intent );
	    
    return startGmailIntent( activity, intent, showGoogleplayIfFailed );
	
	}

	/**
	 * Plain text to whichever app the system resolves, without a chooser; false on any Exception.
	 */
	public static boolean sharePlainTextByAnyApp( Activity activity, String message ){

    boolean shared = false;
	
    try {

    	Intent intent = getPlainTextIntent( message );
	    activity.startActivity( intent );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Chooser version of the plain-text share.
	 */
	public static boolean sharePlainTextByAnyApp( Activity activity, String message, CharSequence title ){

    boolean shared = false;
	
    try {

    	Intent intent = getPlainTextIntent( message );
	    activity.startActivity( Intent.createChooser( intent, title ) );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Text-only share to the first matching client by priority; with no match and no fallback
	 * requested it returns false.
	 */
	public static boolean sharePlainTextByTwitterOrTweetdeckOrTwidroid( Activity activity, String message, boolean showGoogleplayIfFailed ){

    Intent intent = getPlainTextIntent( message );
    intent = getTwitterTweetdeckTwidroidIntent( activity, intent );

    return startTwitterIntent( activity, intent, showGoogleplayIfFailed );
    
	}

	/**
	 * Text-only share pinned to WhatsApp, with its store page as fallback.
	 */
	public static boolean sharePlainTextByWhatsapp( Activity activity, String message, boolean showGoogleplayIfFailed ){

  	Intent intent = getPlainTextIntent( message );
	  intent = getWhatsappIntent( activity, intent );
	    
	  return startWhatsappIntent( activity, intent, showGoogleplayIfFailed );
	
	}

	/**
	 * Plain-text email without attachment, no chooser; false on any Exception.
	 */
	public static boolean sharePlainTextEmailByAnyApp( Activity activity, String[] emails, String subject, String body ){

    boolean shared = false;
	
    try {

    	Intent intent = getPlainTextEmailIntent( emails, subject, body );
	    activity.startActivity( intent );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Chooser version of the plain-text email without attachment.
	 */
	public static boolean sharePlainTextEmailByAnyApp( Activity activity, String[] emails, String subject, String body, CharSequence title ){

    boolean shared = false;
	
    try {

    	Intent intent = getPlainTextEmailIntent( emails, subject, body );
	    activity.startActivity( Intent.createChooser( intent, title ) );
	    shared = true;
	    
    }
    catch( Exception e ) {
    }
    
    return shared;
	
	}

	/**
	 * Plain-text email without attachment pinned to a mail app.
	 */
	public static boolean sharePlainTextEmailByGmail( Activity activity, String[] emails, String subject, String body, boolean showGoogleplayIfFailed ){

	    Intent intent = getPlainTextEmailIntent( emails, subject, body );
	    intent = getGmailIntent( activity, intent );
	    
	    return startGmailIntent( activity, intent, showGoogleplayIfFailed );
	
	}

	/**
	 * Base text intent; the message is put in EXTRA_TEXT even when null.
	 */
	private static Intent getPlainTextIntent( String message ){
	
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra(Intent.EXTRA_TEXT, message );

		return intent;
		
	}

	/**
	 * Recipients and subject are optional extras added only when non-null, while the body is
	 * always put, so a null body becomes a null extra.
	 */
	protected static Intent getPlainTextEmailIntent( String[] emails, String subject, String body ){
	
		Intent intent = new Intent( Intent.ACTION_SEND );
		if( emails != null ) {
			intent.putExtra(Intent.EXTRA_EMAIL, emails );
		}
		if( subject != null ) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject );
		}
		intent.setType( "text/plain" );
		intent.putExtra(Intent.EXTRA_TEXT, body );
		return intent;
		
	}

	/**
	 * Same shape as the plain-text builder but typed text/html, and the body goes through
	 * Html.fromHtml so the extra carries styled text rather than raw markup.
	 */
	protected static Intent getHtmlTextEmailIntent( String[] emails, String subject, String body ){
	
		Intent intent = new Intent( Intent.ACTION_SEND );
		if( emails != null ) {
			intent.putExtra(Intent.EXTRA_EMAIL, emails );
		}
		if( subject != null ) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject );
		}
		intent.setType( "text/html" );
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml( body ));
		return intent;
		
	}

	/**
	 * Wildcard image type with the file as a file URI in EXTRA_STREAM; text builders elsewhere add
	 * EXTRA_TEXT on top of this.
	 */
	protected static Intent getImageIntent( File attachment ){
	
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "image/*" );
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( attachment ) );

		return intent;
		
	}
	
	/**
	 * Queries activities that can handle the intent and pins it to the first one whose class name
	 * contains the fragment. The passed intent is changed in place and returned, and null is
	 * returned when nothing matches, which startWhatsappIntent treats as the app being absent.
	 */
	protected static Intent getWhatsappIntent( Activity activity, Intent intent ){
	
		boolean found = false;
	    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities( intent, 0 );
	    for( int i = 0; i < resInfo.size(); i++ ) {
	        ResolveInfo ri = resInfo.get(i);
	        // The match is on the activity's class name, not its package name.
	        if( ri.activityInfo.name.contains( "com.whatsapp" ) ){
	        	// setClassName makes the intent explicit, so startActivity goes straight to that
	        	// activity with no chooser.
	        	intent.setClassName( ri.activityInfo.packageName, ri.activityInfo.name );
	        	found = true;
	        	break;
	        }
	    }
	    if( !found ) {
	    	intent = null;
	    }
	    
	    return intent;
	    
	}

	/**
	 * Same resolution as getWhatsappIntent with a different class-name fragment.
	 */
	protected static Intent getInstagramIntent( Activity activity, Intent intent ){
	
		boolean found = false;
	    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities( intent, 0 );
	    for( int i = 0; i < resInfo.size(); i++ ) {
	        ResolveInfo ri = resInfo.get(i);
	        if( ri.activityInfo.name.contains( "com.instagram" ) ){
	        	intent.setClassName( ri.activityInfo.packageName, ri.activityInfo.name );
	        	found = true;
	        	break;
	        }
	    }
	    if( !found ) {
	    	intent = null;
	    }
	    
	    return intent;
	    
	}

	/**
	 * Three passes over one query result give strict priority: any twitter match beats tweetdeck,
	 * which beats the twidroid send activity, whatever the list order. For results [tweetdeck X,
	 * twitter Y], Y is pinned because the first pass scans the whole list before the second
	 * starts.
	 */
	protected static Intent getTwitterTweetdeckTwidroidIntent( Activity activity, Intent intent ){
	
		boolean found = false;
	    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities( intent, 0 );
	    
	    // priority to twitter
	    for( int i = 0; i < resInfo.size(); i++ ) {
	        ResolveInfo ri = resInfo.get(i);
	        if( ri.activityInfo.name.contains( "com.twitter" ) ){
	        	intent.setClassName( ri.activityInfo.packageName, ri.activityInfo.name );
	        	found = true;
	        	break;
	        }
	    }
	    if( !found ) {
	    	// then tweetdeck
		    for( int i = 0; i < resInfo.size(); i++ ) {
		        ResolveInfo ri = resInfo.get(i);
		        if( ri.activityInfo.name.contains( "tweetdeck" ) ){
		        	intent.setClassName( ri.activityInfo.packageName, ri.activityInfo.name );
		        	found = true;
		        	break;
		        }
		    }
	    }
	    if( !found ) {
	    	// then twidroid
		    for( int i = 0; i < resInfo.size(); i++ ) {
		        ResolveInfo ri = resInfo.get(i);
		        // This pass needs a longer class-path fragment than the broad substring checks in
		        // the earlier passes.
		        if( ri.activityInfo.name.contains( "twidroid.activity.SendTweet" ) ){
		        	intent.setClassName( ri.activityInfo.packageName, ri.activityInfo.name );
		        	found = true;
		        	break;
		        }
		    }
	    }
	    if( !found ) {
	    	intent = null;
	    }
	    
	    return intent;
	    
	}

	/**
	 * Two class-name fragments are accepted in a single pass, so whichever matching activity comes
	 * first in the query result wins.
	 */
	protected static Intent getGmailIntent( Activity activity, Intent intent ){
	
		boolean found = false;
		
	    // check for gmail
	    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities( intent, 0 );
	    for( int i = 0; i < resInfo.size(); i++ ) {
	        ResolveInfo ri = resInfo.get(i);
	        if( ri.activityInfo.name.contains( "com.google.android.gm" ) || ri.activityInfo.name.contains( "com.android.mail" ) ){
	        	intent.setClassName( ri.activityInfo.packageName, ri.activityInfo.name );
	        	found = true;
	        	break;
	        }
	    }

	    if( !found ){
	    	intent = null;
	    }
	    
	    return intent;
	    
	}

	/**
	 * Returns true when the pinned intent starts, and also when the store page is opened as the
	 * fallback; it returns false only when launching failed and no fallback was requested. Only
	 * ActivityNotFoundException from the share launch is caught; an exception from opening the
	 * store page reaches the caller.
	 */
	protected static boolean startInstagramIntent( Activity activity, Intent intent, boolean showGoogleplayIfFailed ){
	
		boolean shared = true;
	
		// Null means resolution found no matching activity.
		if( intent == null ){
	    	if( showGoogleplayIfFailed ) {
	            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.INSTAGRAM_GOOGLEPLAY_URL ) ) );
	    	}
	    	else {
	    		shared = false;
	    	}
		}
		else {
			// If the pinned activity cannot be started, the catch applies the same fallback choice
			// as the null case.
			try {
				activity.startActivity( intent );
			}
			catch( ActivityNotFoundException e ) {
		    	if( showGoogleplayIfFailed ) {
		            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.INSTAGRAM_GOOGLEPLAY_URL ) ) );
		    	}
		    	else {
		    		shared = false;
		    	}
			}
		}
		
		return shared;

	}

	/**
	 * Same control flow as startInstagramIntent, falling back to the WhatsApp store page.
	 */
	protected static boolean startWhatsappIntent( Activity activity, Intent intent, boolean showGoogleplayIfFailed ){
	
		boolean shared = true;
	
		if( intent == null ){
	    	if( showGoogleplayIfFailed ) {
	            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.WHATSAPP_GOOGLEPLAY_URL ) ) );
	    	}
	    	else {
	    		shared = false;
	    	}
		}
		else {
			try {
				activity.startActivity( intent );
			}
			catch( ActivityNotFoundException e ) {
		    	if( showGoogleplayIfFailed ) {
		            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.WHATSAPP_GOOGLEPLAY_URL ) ) );
		    	}
		    	else {
		    		shared = false;
		    	}
			}
		}
		
		return shared;

	}
	
	/**
	 * Same control flow as startInstagramIntent, falling back to the mail app's store page.
	 */
	protected static boolean startGmailIntent( Activity activity, Intent intent, boolean showGoogleplayIfFailed ){
	
		boolean shared = true;
	
		if( intent == null ){
	    	if( showGoogleplayIfFailed ) {
	            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.GMAIL_GOOGLEPLAY_URL ) ) );
	    	}
	    	else {
	    		shared = false;
	    	}
		}
		else {
			try {
				activity.startActivity( intent );
			}
			catch( ActivityNotFoundException e ) {
		    	if( showGoogleplayIfFailed ) {
		            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.GMAIL_GOOGLEPLAY_URL ) ) );
		    	}
		    	else {
		    		shared = false;
		    	}
			}
		}
		
		return shared;

	}
	
	/**
	 * Same control flow as startInstagramIntent, falling back to the Twitter store page even when
	 * the resolution step could have matched another client.
	 */
	protected static boolean startTwitterIntent( Activity activity, Intent intent, boolean showGoogleplayIfFailed ){
	
		boolean shared = true;
	
		if( intent == null ){
	    	if( showGoogleplayIfFailed ) {
	            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.TWITTER_GOOGLEPLAY_URL ) ) );
	    	}
	    	else {
	    		shared = false;
	    	}
		}
		else {
			try {
				activity.startActivity( intent );
			}
			catch( ActivityNotFoundException e ) {
		    	if( showGoogleplayIfFailed ) {
		            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( ShareManager.TWITTER_GOOGLEPLAY_URL ) ) );
		    	}
		    	else {
		    		shared = false;
		    	}
			}
		}
		
		return shared;

	}

}
