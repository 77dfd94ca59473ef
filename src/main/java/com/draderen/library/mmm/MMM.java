package com.draderen.library.mmm;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.lottusse.LottusseListener;
import com.draderen.library.lottusse.LottusseStructuredContent;
import com.draderen.library.lottusse.LottusseUpdateResult;
import com.draderen.library.lottusse.LottusseUpdateStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps and manages Firebase Cloud Messaging and all its callbacks, as well as maintenance of
 * push enabled/disabled status and registrations/unregistrations to receive push notifications.
 *
 */
public class MMM implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LottusseListener {

    final static String TAG = "MMM_LIBRARY"; // Log tag
    final static long DEFAULT_INBOX_VALIDITY_OFFSET = 604800; // in seconds (604800 == 7 days)
    final static long DEFAULT_GEOFENCE_WAITING_TO_REPEAT = 300; // in seconds (300 seconds == 5 minutes)
    /**
     * Constant that indicates that everything went OK
     */
    public final static int R_OK = 0;
    /**
     * Constant that indicates an invalid entry in the request
     */
    public final static int R_ERROR_INVALID_ENTRY = -1;
    /**
     * Constant that indicates that the API key was not valid
     */
    public final static int R_ERROR_INVALID_KEY = -2;
    /**
     * Constant that indicates that the HTTP request did not succeed
     */
    public final static int R_ERROR_HTTP_REQUEST = -3;
    /**
     * Constant that indicates that the server response could not be parsed
     */
    public final static int R_ERROR_PARSING = -4;
    /**
     * Constant that indicates that the response could not be received on due time
     */
    public final static int R_ERROR_TIMEOUT = -5;
    /**
     * Constant that indicates that the connection to the server could not be done
     */
    public final static int R_ERROR_CONNECTIVITY = -6;
    /**
     * Constant that indicates that an exception was raised during the update process
     */
    public final static int R_ERROR_EXCEPTION = -7;
    /**
     * Constant that indicates that the checking process did not occur due to a very recent checkin time
     */
    public final static int R_DUPLICATED_CHECKIN = -101;
    /**
     * Trigger source of a campaign received through a push notification
     */
    public final static int TRIGGER_SOURCE_PUSH = 0;
    /**
     * Trigger source of a campaign triggered by a BLE beacon geofence
     */
    public final static int TRIGGER_SOURCE_BLE_GEOFENCE = 1;
    /**
     * Trigger source of a campaign triggered by a GPS geofence
     */
    public final static int TRIGGER_SOURCE_GPS_GEOFENCE = 2;
    /**
     * This is the current version of the <code>MMM Android</code> library
     */
    public final static String MMM_VERSION = "1.9";
    /**
     * This is the current version of the <code>MMM Server</code> that this library supports
     */
    public final static float SERVER_VERSION = 1.9f;
    /**
     * Library preferences.
     */
    private final static String MMM_CUSTOM_TAGS_PREFS = "MMMCustomTags"; // Preferences to store custom tags.
    /**
     * Seconds, compared against pushTime values in epoch seconds.
     */
    final static long DUPLICATE_MESSAGE_LIFETIME = 24 * 60 * 60; // in seconds (86400 == 24 hours)
    /**
     * Milliseconds. The product is computed in int arithmetic, which holds up to 2,147,483,647 ms,
     * about 24.8 days; a longer lifetime needs a long literal.
     */
    final static long DUPLICATE_CHECKIN_LIFETIME = 7 * 24 * 60 * 60 * 1000; // in milliseconds (604800000 == 7 days)
    /**
     * Constant with the value reserved to open the URL given in the screen data
     */
    public final static int SCREENID_SPECIAL_OPENURL = 1001;
    /**
     * Constant with the value reserved to delete campaigns when received silently
     */
    public final static int SCREENID_SPECIAL_DELETECAMPAIGN = 1002;
    /**
     * Constant with the value reserved for geofence deletion.
     */
    public final static int SCREENID_SPECIAL_DELETEGEOFENCECAMPAIGN = 1003;
    /**
     * Constant with the value reserved to delete pull campaigns.
     */
    public final static int SCREENID_SPECIAL_DELETEPULLMESSAGE = 1005;
    /**
     * Constant with the value reserved to order the update of Lottusse files.
     */
    public final static int SCREENID_SPECIAL_UPDATELOTTUSSE = 1004;
    /**
     * Constant with the value reserved for tracking a page view.
     */
    public final static int SCREENID_SPECIAL_TRACKPAGEVIEW = 1006;
    /**
     * Constant with the value reserved for tracking an event.
     */
    public final static int SCREENID_SPECIAL_TRACKEVENT = 1007;
    /**
     * Extra key related to StringExtra SHORTMESSAGE so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_SHORTMESSAGE = "mmm.shortmessage";
    /**
     * Extra key related to StringExtra CAMPAIGNTITLE so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_CAMPAIGNTITLE = "mmm.campaigntitle";
    /**
     * Extra key related to IntExtra TRIGGERSOURCE so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_TRIGGERSOURCE = "mmm.triggersource";
    /**
     * Extra key related to IntExtra SCREENID so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_SCREENID = "mmm.screenid";
    /**
     * Extra key related to StringExtra SCREENDATA so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_SCREENDATA = "mmm.screendata";
    /**
     * Extra key related to StringExtra THUMBNAIL so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_THUMBNAIL = "mmm.thumbnail";
    /**
     * Extra key related to BooleanExtra SHOWBIGPIC so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_SHOWBIGPIC = "mmm.showbigpic";
    /**
     * Extra key related to IntExtra CAMPAIGNID so that we can use intents to launch activity.
     */
    public final static String INTENT_EXTRA_CAMPAIGNID = "mmm.campaignid";
    /**
     * Internal "singleton" held in static context
     */
    private static MMM sharedInstance = null;
    /**
     * The context provided when initializing MMM
     */
    Context mContext;
    /**
     * Listeners responsible for listening to MMM events
     */
    List<MMMListener> mmmListener = new ArrayList<MMMListener>();
    /**
     * Pull listeners are called on the BackgroundExecutor thread, not the main thread; see
     * updatePullMessages.
     */
    List<MMMPullMessagesListener> mmmPullMessagesListener = new ArrayList<MMMPullMessagesListener>();
    /**
     * Map of integer ids <-> activities to be launched when a given screen id is received in a push notification.
     */
    private SparseArray<Class<?>> activitiesToLaunch;
    /**
     * User defined custom tags
     */
    private Map<String, String> customTags = new HashMap<String, String>();
    /**
     * For testing purposes.
     */
    private boolean stagingEnabled = false;
    private boolean geofencingEnabled = false;
    /**
     * Carries the verbose choice from updateLottusseAndRegions to lottusseUpdateFinished; reset
     * after each group update.
     */
    private boolean flagForceUpdating = false;
    /**
     * Wall-clock millis of the last processed fix; 0 lets the first one through.
     */
    private long latestLocationUpdateProcessed = 0;
    private LocationRequest mLocationRequest;
    private final static long FASTEST_LOCATION_UPDATE_INTERVAL = 5 * 60 * 1000; // in milliseconds (300000 = 5 minutes)
    private final static long FURTHER_LOCATION_UPDATE_INTERVAL = 500; // in milliseconds
    private final static long RECENT_GEOFENCE_TIME_WINDOW = 60 * 1000; // in milliseconds (60000 == 60 seconds)
    boolean checkinUser = false;
    boolean updatingInbox = false;
    boolean callUpdateInboxAfterCheckin = false;
    private boolean appIsInForeground = false;
    private enum GEOFENCE_REQUEST_TYPE { ADD, REMOVE, REMOVE_THEN_ADD, NONE }; // This is used to remember the last type
    // of request so that the callback is aware of how to deal with it
    private GoogleApiClient mGoogleApiClient; // This is the handle to the Google API Client
    private PendingIntent mGeofencePendingIntent; // This is the handle to the Pending Intent that is configured to
    // deliver geofence transitions to GeofenceBroadcastReceiver
    private Lottusse lottusse; // Reference to a Lottusse instance. This is internally used to fetch the Geofence
    // regions groups from Lottusse.
    private ArrayList<String> geofenceIdsToRemove;
    /**
     * Rebuilt by every reassignRegions pass and read later by addGeofences, possibly from
     * onConnected.
     */
    private ArrayList<Geofence> geofencesToAdd;
    /**
     * Receivers for location provider changes and boot completion
     */
    private LocationProviderBroadcastReceiver locationProviderBroadcastReceiver = new
            LocationProviderBroadcastReceiver();
    private BootCompleteBroadcastReceiver bootCompleteBroadcastReceiver = new BootCompleteBroadcastReceiver();
    /**
     * Guards reassignRegions against overlapping passes; see setReassigningGeofencesFinished.
     */
    private boolean reassigningRegionsGeofences = false;
    /**
     * Goes from NONE to a value set by reassignRegions, is advanced by
     * checkIfFinishedAfterRemovingGeofences, and returns to NONE in
     * setReassigningGeofencesFinished.
     */
    private GEOFENCE_REQUEST_TYPE mGeofenceRequestType = GEOFENCE_REQUEST_TYPE.NONE;

    /**
     * Avoid class initialization
     */
    private MMM() {
    }

    /**
     * Use getInstance to obtain a handle to the MMM object
     *
     * @return A constant handle to be used by clients to interact with MMM functions
     */
    public static MMM getInstance() {
        // Lazy creation without locking, so the first call must not race another thread. The
        // instance keeps mContext for the life of the process, so init should get the application
        // context rather than an Activity.
        if (sharedInstance == null) {
            sharedInstance = new MMM();
        }

        return sharedInstance;
    }

    /**
     * Registers the geofences built by the last reassignRegions pass through the shared
     * PendingIntent. An empty list ends the reassignment at once.
     */
    void addGeofences() {

        // Check that the correct permissions are set; without them the pass ends here, so a
        // later one can register the zones once the user grants them.
        if (!checkPermission()) {
            setReassigningGeofencesFinished();
            return;
        }

        // Execute request type
        if(!geofencesToAdd.isEmpty()) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.setInitialTrigger(0);
            builder.addGeofences(geofencesToAdd);
            LocationServices.GeofencingApi.addGeofences(getGoogleApiClient(), builder.build(), createGeofencePendingIntent())
                    .setResultCallback(addGeofencesCallback);
        } else {
            setReassigningGeofencesFinished();
        }

    }

    /**
     * Listen for inbox related events
     *
     * @param mmmListener The callback listener for inbox related events
     */
    public void addMMMListener(MMMListener mmmListener) {
        // A plain ArrayList iterated with for-each: adding or removing a listener from inside a
        // callback throws ConcurrentModificationException. Most callbacks are posted to the main
        // thread, so register there.
        if (!this.mmmListener.contains(mmmListener)) {
            this.mmmListener.add(mmmListener);
        }
    }

    /**
     * Listen to pull messages related events.
     *
     * @param listener The callback listener for pull messages related events
     */
    public void addMMMPullMessagesListener(MMMPullMessagesListener listener) {
        if (!this.mmmPullMessagesListener.contains(listener)) {
            mmmPullMessagesListener.add(listener);
        }
    }

    /**
     * Persists a geofence campaign to the database.
     *
     * @param receivedTime The time stamp of reception on device
     * @param message The message body used as notification text (It's required in case the push is silent)
     * @param screenID The screen ID that identifies where this campaign belongs
     * @param screenData Extra information to be passed to the screen callback
     * @param image Thumbnail object to be used in the notification (It's required in case the push is silent)
     * @param mainImage Whether the image is shown as a big picture
     * @param campaignID The campaign ID that identifies this push
     * @param campaignTitle The campaign title that identifies this push
     */
    void addNewGeofenceCampaign(boolean notify,
                        long receivedTime,
                        String message,
                        int screenID,
                        String screenData,
                        String image,
                        boolean mainImage,
                        int campaignID,
                        String campaignTitle,
                        boolean isGeofenced,
                        int geofencingVersion,
                        final long geofenceFromDate,
                        final long geofenceToDate,
                        long geofenceRecallInterval,
                        final long geofenceMaxTriggers,
                        long geofenceMaxTriggersPerRecall,
                        boolean geofenceSlots,
                        String geofenceGroup,
                        final double lat,
                        final double lng,
                        final int rad,
                        final String beaconID) {

        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        // A reception time of 0 means "now"; it is stored below in epoch seconds.
        if(receivedTime==0) {
            receivedTime = System.currentTimeMillis();
        }

        // Listeners are notified on the main thread before the database write, so the row may not
        // exist yet when they run.
        if(notify) {
            // Notify user through main thread
            final int fCampaignID = campaignID;
            final String fMessage = message;
            final int fScreenID = screenID;
            final String fScreenData = screenData;
            final String fImage = image;
            final boolean fMainImage = mainImage;
            final String fCampaignTitle = campaignTitle;
            final long fGeofenceFromDate = geofenceFromDate;
            final long fGeofenceToDate = geofenceToDate;
            final long fGeofenceRecallInterval = geofenceRecallInterval;
            final long fGeofenceMaxTriggers = geofenceMaxTriggers;
            final long fGeofenceMaxTriggersPerRecall = geofenceMaxTriggersPerRecall;
            final boolean fGeofenceSlots = geofenceSlots;
            // The copies keep the values as passed. geofenceGroup is rewritten below, so listeners
            // receive the original, possibly empty, group name.
            final String fGeofenceGroup = geofenceGroup;
            final int fRad = rad;
            final String fBeaconID = beaconID;
            final double fLat = lat;
            final double fLng = lng;
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    for (MMMListener listener : mmmListener) {
                        listener.mmmDidReceiveGeofenceFromMMM(fMessage,
                                                                        fScreenID,
                                                                        fScreenData,
                                                                        fImage,
                                                                        fMainImage,
                                                                        fCampaignID,
                                                                        fCampaignTitle,
                                                                        fGeofenceFromDate,
                                                                        fGeofenceToDate,
                                                                        fGeofenceRecallInterval,
                                                                        fGeofenceMaxTriggers,
                                                                        fGeofenceMaxTriggersPerRecall,
                                                                        fGeofenceSlots,
                                                                        fGeofenceGroup,
                                                                        fLat,
                                                                        fLng,
                                                                        fRad,
                                                                        fBeaconID);
                    }
                }
            });
        }

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            long geofenceGroupId = 0;
            // A campaign without a group gets a private single-zone group named sgf_<campaignID>,
            // e.g. sgf_42. Named groups get their zones from Lottusse.
            boolean isDefaultGroupName = geofenceGroup == null || geofenceGroup.length() == 0;
            if (isDefaultGroupName) {
                geofenceGroup = "sgf_" + campaignID;
            }

            // ... is the geofence group in db?
            Cursor cursor = db.query("geofencegroups",
                    new String[]{"gg_id"},
                    "gg = ?",
                    new String[]{geofenceGroup}, null, null, null);
            // Looking the name up first makes campaigns of one group share one gg_id.
            if (cursor.moveToFirst()) {
                geofenceGroupId = cursor.getLong(0);
            }
            closeSilentlyCursor(cursor);
            if (geofenceGroupId == 0) {
                // No... Insert geofencegroup in db and obtain the _id
                ContentValues values = new ContentValues(1);
                values.put("gg", geofenceGroup);
                // SQLiteDatabase.insert returns the new row ID, or -1 on failure. The campaign
                // below is stored only when the ID is above 0.
                geofenceGroupId = db.insert("geofencegroups", null, values);
                if (geofenceGroupId <= 0) {
                    Log.e(TAG, "Error inserting geofencegroup");
                }
            }

            // If no group name was given we have to associate the given lat, lng & rad to the group regions
            if(isDefaultGroupName) {
                // For a private group the single zone from the push is written now, replacing any
                // earlier zone of that group. A missing beacon ID is stored as empty, which marks
                // a GPS zone.
                JSONObject zone = new JSONObject();
                zone.put("lat", lat);
                zone.put("lng", lng);
                zone.put("rad", rad);
                zone.put("name", "");
                zone.put("ib", beaconID == null?"":beaconID);
                JSONArray regionsArray = new JSONArray();
                regionsArray.put(zone);
                // Uses the same open transaction, so it sees the group inserted just above.
                updateGeofenceGroupInDB(geofenceGroup,
                        regionsArray,
                        db);
            }

            // Save campaign in database
            if(geofenceGroupId>0) {
                ContentValues values = new ContentValues();
                values.put("c_id", campaignID);
                values.put("ct", (campaignTitle == null) ? "" : campaignTitle);
                values.put("sm", (message == null) ? "" : message);
                values.put("si", screenID);
                values.put("sd", (screenData == null) ? "" : screenData);
                values.put("iu", (image == null) ? "" : image);
                values.put("sbp", mainImage ? 1 : 0);
                values.put("gv", geofencingVersion);
                values.put("gg_id", geofenceGroupId);
                // Millisecond dates are stored as truncated epoch seconds, the unit checkRegion
                // compares against, e.g. 1,234,567 ms → 1234.
                values.put("gf", (long)(geofenceFromDate / 1000.0)); // epoch time
                // as an int
                values.put("gt", (long)(geofenceToDate / 1000.0)); // epoch time
                // as an int
                values.put("gr", geofenceRecallInterval); // in seconds!
                // gs and mt are stored untouched. checkRegion reads gs as the silence time in
                // seconds and mt as the trigger cap per recall window.
                values.put("gs", geofenceMaxTriggers);
                values.put("mt", geofenceMaxTriggersPerRecall);
                values.put("bh", geofenceSlots ? 1 : 0);
                values.put("rd",
                        (long)(receivedTime/ 1000.0)); // epoch time as an int

                // CONFLICT_REPLACE overwrites any row that clashes on a unique column, so sending
                // a campaign again updates it instead of failing.
                long cid = db.insertWithOnConflict("geofencecampaigns", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (!(cid > 0)) {
                    Log.e(TAG, "Error inserting geofence campaign");
                }
            }

            // Group, zone and campaign commit together; an exception above rolls all three back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Enables geofencing services without Lottusse.
     */
    public void enableGeofencesWithoutLottusse() {
        enableGeofencesWithLottusseInstance(null);
    }

    /**
     * Enables geofencing services and starts connecting to the Google API Client.
     * If you provide a valid lottusse instance, regions information for the geofence groups (gf_*) will be
     * fetched from Lottusse.
     * This method can be safely called anytime, no matter the current state of user device.
     */
    public void enableGeofencesWithLottusseInstance(Lottusse lottusse) {
        this.geofencingEnabled = true;
        this.lottusse = lottusse;
        // Registering makes lottusseUpdateFinished refresh geofence groups after every Lottusse
        // update. With null, zones come only from private sgf_ groups.
        if (lottusse != null) {
            lottusse.addLottusseListener(this);
        }

        // Update geofence groups : Force the update of the geofences in the database for the first time using all
        // gf_* tags in lottusse.json (if present).
        forceUpdatingGeofenceGroupsInDB();

        // The groups and regions above are refreshed synchronously even without Play services;
        // only the client connection depends on it.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) ==
                ConnectionResult.SUCCESS) {
            if (!getGoogleApiClient().isConnected()) {
                getGoogleApiClient().connect(); // Called asynchronously
            }
        }
    }

    /**
     * Private implementation of addGeofences callback
     */
    private ResultCallback<Status> addGeofencesCallback =
            new ResultCallback<Status>() {
                // The Status is not inspected: a failed add still ends the reassignment.
                @Override
                public void onResult(Status status) {
                    checkIfFinishedAfterRemovingGeofences();
                }
            };

    /**
     * Private implementation of removeGeofences callback
     */
    private ResultCallback<Status> removeGeofencesCallback =
            new ResultCallback<Status>() {
                // A failed removal still moves on to the add step when one is pending.
                @Override
                public void onResult(Status removeResult) {
                    checkIfFinishedAfterRemovingGeofences();
                }
            };

    /**
     * Call this method when the app enters the foreground. It reconnects geofencing services if needed and
     * performs a check-in to the MMM server.
     */
    public void appDidEnterForeground() {
        // Set before the check-in, so the request carries active=1. That also makes it differ from
        // a background check-in, so it escapes duplicate suppression.
        appIsInForeground = true;
        if(geofencingEnabled) {
            if ((GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) ==
                    ConnectionResult.SUCCESS) && !getGoogleApiClient().isConnected()) {
                getGoogleApiClient().connect(); // Called asynchronously
            }
        }

        callUpdateInboxAfterCheckin = true;

        // Call MMM checkin now
        updateUserInfoInMMMServer();

    }

    /**
     * Call this method when the app goes to the background.
     */
    public void appWillEnterBackground() {
        // Only flips the flag and sends no check-in, so the server keeps the last active value
        // until the next check-in.
        appIsInForeground = false;
    }

    /**
     * Queues the blocking mmmCheckin on BackgroundExecutor and reports its result on the main
     * thread. A foreground check-in is followed by the inbox and geofences update.
     */
    void asyncMMMCheckin(final String deviceToken, final boolean isEnabled) {

        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {

                // Execute request in the background
                final int result = mmmCheckin(deviceToken, isEnabled);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        for (MMMListener listener : mmmListener) {
                            if (result == R_OK) {
                                listener.mmmCheckinSuccess();
                            } else {
                                listener.mmmCheckinError(result);
                            }
                        }
                    }
                });

                if (callUpdateInboxAfterCheckin) {
                    callUpdateInboxAfterCheckin = false;
                    asyncUpdateInboxAndGeofences();
                }

            }

        });
    }

    /**
     * Queues the blocking sync on BackgroundExecutor and reports its status on the main thread.
     */
    void asyncUpdateInboxAndGeofences() {

        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final int result = updateInboxAndGeofences();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        for (MMMListener listener : mmmListener) {
                            if (result == R_OK) {
                                listener.mmmUpdateInboxAndGeofencesSuccess();
                            } else {
                                listener.mmmUpdateInboxAndGeofencesError(result);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * bhJson maps "mon".."sun" to slots like "09:00-14:00,16:30-20:00". Returns true when the
     * current local time falls in any slot. A missing or empty day means closed all day. A
     * malformed slot throws inside the try, and the method then returns true.
     */
    boolean checkBusinessHours(JSONObject bhJson) throws JSONException {
        boolean result = true;
        try {
            long now = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            // Minutes since local midnight in the device time zone, e.g. 16:45 → 1005.
            int minutes = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            String dayOfWeekStr = null;
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    dayOfWeekStr = "mon";
                    break;
                case Calendar.TUESDAY:
                    dayOfWeekStr = "tue";
                    break;
                case Calendar.WEDNESDAY:
                    dayOfWeekStr = "wed";
                    break;
                case Calendar.THURSDAY:
                    dayOfWeekStr = "thu";
                    break;
                case Calendar.FRIDAY:
                    dayOfWeekStr = "fri";
                    break;
                case Calendar.SATURDAY:
                    dayOfWeekStr = "sat";
                    break;
                case Calendar.SUNDAY:
                    dayOfWeekStr = "sun";
                    break;
            }

            // optString gives "" for a missing day, so the null test is only a guard.
            String bhText = bhJson.optString(dayOfWeekStr);
            if (bhText == null || bhText.length() == 0) {
                //Not allowed today
                result = false;
            } else {
                String[] bhSlots = bhText.split(",");
                boolean bhTimeAllowed = false;
                for (int i = 0; i < bhSlots.length; i++) {
                    String bhSlotsString = bhSlots[i];

                    // A slot must read HH:MM-HH:MM; spaces around the times are trimmed, but a
                    // slot without '-' or ':' throws.
                    String[] bhSlotTimes = bhSlotsString.split("-");
                    String bhSlotTime1stString = bhSlotTimes[0].trim();
                    String bhSlotTime2ndString = bhSlotTimes[1].trim();

                    //Process 1st time
                    String[] bhSlotTime1stArray = bhSlotTime1stString.split(":");
                    int hours1 = Integer.parseInt(bhSlotTime1stArray[0]);
                    hours1 *= 60;
                    int min1 = Integer.parseInt(bhSlotTime1stArray[1]);
                    min1 = hours1 + min1;

                    //Process 2nd time
                    String[] bhSlotTime2ndArray = bhSlotTime2ndString.split(":");
                    int hours2 = Integer.parseInt(bhSlotTime2ndArray[0]);
                    hours2 *= 60;
                    int min2 = Integer.parseInt(bhSlotTime2ndArray[1]);
                    min2 = hours2 + min2;

                    // Both ends are inclusive, in whole minutes: for 09:00-14:00 (540-840), 14:00
                    // passes and 14:01 does not. A slot that crosses midnight, such as 22:00-02:00
                    // (1320-120), never matches.
                    if (min1 <= minutes && minutes <= min2) {
                        bhTimeAllowed = true;
                        break;
                    }

                }

                if (!bhTimeAllowed) {
                    //not allowed now
                    result = false;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Runs after every remove and add result, whatever its Status. Only REMOVE_THEN_ADD moves on
     * to the add step; REMOVE and ADD end the reassignment. Switching to ADD first makes
     * onConnected add instead of removing again.
     */
    void checkIfFinishedAfterRemovingGeofences() {

        if (mGeofenceRequestType == GEOFENCE_REQUEST_TYPE.REMOVE_THEN_ADD) {
            mGeofenceRequestType = GEOFENCE_REQUEST_TYPE.ADD;

            // Connect first if needed; onConnected will then add the geofences
            if (!getGoogleApiClient().isConnected()) {
                getGoogleApiClient().connect();
            } else {
                addGeofences();
            }
        } else {
            setReassigningGeofencesFinished();
        }
    }

    /**
     * In your Activity you can call this method when it gets focused to check if it was invoked by a push that the
     * user just opened. <p>
     * Use the extras of the intent obtained by invoking {@link Activity#getIntent()}. This method will leave AS-IS
     * the contents of the intent so make sure you either clean the extras info from it (or the intent) to deal with
     * subsequents resumes. <p></p>
     *
     * @param extras The extras to be processed to identify if the activity was opened by an MMM intent.
     * @return <code>true</code> if <code>extras</code> was populated by the MMM SDK upon receiving a push and this
     * call dispatched <code>mmmUserClickedPushNotificationFromMMM()</code>.
     * <code>false</code> if no data found in the extras related to MMMPushNotifications.
     */
    public boolean checkPushInIntentExtras(Bundle extras) {

        boolean foundPushData = false;
        if (extras != null) {
            String shortMessage = extras.getString(INTENT_EXTRA_SHORTMESSAGE);
            String campaignTitle = extras.getString(INTENT_EXTRA_CAMPAIGNTITLE);
            int triggerSource = extras.getInt(INTENT_EXTRA_TRIGGERSOURCE, 0);
            int screenID = extras.getInt(INTENT_EXTRA_SCREENID, 0);
            String screenData = extras.getString(INTENT_EXTRA_SCREENDATA);
            String thumbnail = extras.getString(INTENT_EXTRA_THUMBNAIL);
            boolean showBigPic = extras.getBoolean(INTENT_EXTRA_SHOWBIGPIC);
            int campaignID = extras.getInt(INTENT_EXTRA_CAMPAIGNID, 0);

            // campaignID 0 means the extras did not come from an MMM notification. The extras are
            // not cleared, so calling this again with the same intent marks the campaign and
            // dispatches again.
            if (campaignID != 0) {
                foundPushData = true;

                // Mark campaign as read
                MMMCampaign.markCampaignAsRead(campaignID);

                // Notify the library user that there's new user data
                for (MMMListener listener : mmmListener) {
                    Log.d(TAG, "mmmUserClickedPushNotificationFromMMM: " +
                            campaignID +
                            " Message: " + shortMessage);
                    listener.mmmUserClickedPushNotificationFromMMM(shortMessage,
                            screenID,
                            screenData,
                            thumbnail,
                            showBigPic,
                            campaignID,
                            campaignTitle,
                            triggerSource);

                }

            }
        }

        return foundPushData;
    }

    void checkRegion(Geofence triggeredGeofence) {

        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            int regionID = 0;
            if (triggeredGeofence != null) {
                // The region numbers 1..20 are the geofence request IDs set in reassignRegions and
                // match geofencezones.ri. A non-numeric value throws, and the catch below abandons
                // the whole check. With a null geofence regionID stays 0, which selects zones that
                // currently hold no region.
                regionID = Integer.parseInt(triggeredGeofence.getRequestId());
            }
            long now = (long)(System.currentTimeMillis()/1000.0);
            // Returns one row per campaign attached to the triggered zone. Campaigns, groups and
            // zones are joined on gg_id, and the zone must hold the region number ri given by
            // reassignRegions. The campaign must be strictly inside its gf..gt window, both in
            // epoch seconds. Rows come soonest-ending first, and each row that passes the checks
            // below notifies on its own, so one zone entry can raise several notifications.
            Cursor cursor = db.rawQuery(
                    "SELECT c.`c_id` as ci," +
                        " c.`ct` as ct," +
                        " c.`sm` as sm," +
                        " c.`si` as si," +
                        " c.`sd` as sd," +
                        " c.`iu` as iu," +
                        " c.`sbp` as sbp," +
                        " c.`gv` as gv," +
                        " g.`gg` as gg," +
                        " c.`gf` as gf," +
                        " c.`gt` as gt," +
                        " c.`gr` as gr," +
                        " c.`gs` as gs," +
                        " c.`mt` as mt," +
                        " c.`bh` as bhb," +
                        " f.`lat` as lat," +
                        " f.`lng` as lng," +
                        " f.`rad` as rad," +
                        " f.`ib` as ib," +
                        " f.`bh` as bhs" +
                    " FROM geofencecampaigns as c, geofencegroups as g, geofencezones as f" +
                    " WHERE c.`gg_id` = g.`gg_id` AND c.`gg_id` = f.`gg_id`" +
                        " AND f.`ri` = ?" +
                        " AND c.`gf` < ?" +
                        " AND c.`gt` > ?" +
                    " ORDER BY c.`gt` ASC",
                new String[] { String.valueOf(regionID), String.valueOf(now), String.valueOf(now)});
            while(cursor.moveToNext()) {

                final boolean geofenceHasBusinessHours =
                        cursor.getInt(cursor.getColumnIndex("bhb"))==1;

                //Check business hours
                boolean allow = true;
                // The business-hours flag belongs to the campaign, but the hours JSON belongs to
                // the zone. A flagged campaign on a zone with no hours, or with hours that fail to
                // parse as JSON, is allowed at any time.
                if (geofenceHasBusinessHours) {
                    String businessHoursSTR = cursor.getString(cursor.getColumnIndex("bhs"));
                    if (businessHoursSTR != null && businessHoursSTR.length() > 0) {
                        try {
                            JSONObject bhJson = new JSONObject(businessHoursSTR);
                            if (bhJson != null) {
                                allow = checkBusinessHours(bhJson);
                            }
                        } catch (JSONException e) {
                            allow = true;
                        }
                    }
                }

                if(allow) {
                    final int campaignID = cursor.getInt(cursor.getColumnIndex("ci"));
                    final String campaignTitle = cursor.getString(cursor.getColumnIndex("ct"));
                    final String message = cursor.getString(cursor.getColumnIndex("sm"));
                    // A campaign without message text is handled as silent: no visible
                    // notification, only postSilentNotification with its special screen IDs.
                    boolean silent = !(message!=null && message.length()!=0);
                    final int screenID = cursor.getInt(cursor.getColumnIndex("si"));
                    final String screenData = cursor.getString(cursor.getColumnIndex("sd"));
                    final String image = cursor.getString(cursor.getColumnIndex("iu"));
                    final boolean mainImage =
                            cursor.getInt(cursor.getColumnIndex("sbp"))==1;
                    final long geofenceRecallInterval = cursor.getInt(cursor.getColumnIndex("gr"));
                    final long geofenceSilenceTime = cursor.getInt(cursor.getColumnIndex("gs"));
                    //Maximum number of times this push can be notified per recall interval
                    final long geofenceMaxTriggersPerRecall =
                            cursor.getInt(cursor.getColumnIndex("mt"));
                    final String geofenceGroup =
                            cursor.getString(cursor.getColumnIndex("gg"));
                    // Stored seconds are turned back into milliseconds for listeners, the unit
                    // addNewGeofenceCampaign received.
                    final long geofenceFromDate =
                            cursor.getLong(cursor.getColumnIndex("gf")) * 1000; // epoch time in milliseconds
                    // as an long
                    final long geofenceToDate =
                            cursor.getLong(cursor.getColumnIndex("gt")) * 1000; // epoch time in milliseconds as
                    // an long
                    final double lat = coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lat")));
                    final double lng = coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lng")));
                    final int rad = cursor.getInt(cursor.getColumnIndex("rad"));
                    final String beaconID = cursor.getString(cursor.getColumnIndex("ib"));
                    final int triggerSource;
                    // A zone with a beacon ID counts as a BLE trigger; every other zone counts as
                    // GPS.
                    if(beaconID!=null && beaconID.length()>0) { // Beacon
                        triggerSource = TRIGGER_SOURCE_BLE_GEOFENCE;
                    } else {
                        triggerSource = TRIGGER_SOURCE_GPS_GEOFENCE;
                    }

                    //Minimum time between pushes (in seconds)
                    long waitingTime =
                            MMMSavedPreferences.getGeofenceWaitingTimeToRepeatCampaign(getContext());
                    // The campaign's gs value is read here as a silence time in seconds. It
                    // replaces the stored default only when positive; 0 keeps the preference
                    // value.
                    if (geofenceSilenceTime > 0) {
                        waitingTime = geofenceSilenceTime;
                    }
                    // Without gr the window is as long as the silence time, so the test reduces to
                    // elapsed > waitingTime and every passing trigger opens a new window. That
                    // gives one notification per silence period.
                    long recallInterval = geofenceRecallInterval > 0 ? geofenceRecallInterval : waitingTime;

                    // Trigger counters and window starts live in saved preferences, keyed by
                    // campaign ID alone. They therefore survive updateInboxAndGeofences emptying
                    // geofencecampaigns and apply again when the same campaign ID returns.
                    long triggerCount = MMMSavedPreferences
                            .getLastGeofenceTriggerCountForCampaignId(getContext(), campaignID);
                    long lastCampaignGeofenceExecution = MMMSavedPreferences
                            .getLastGeofenceTriggeredPushTimestampForCampaignId(getContext(), campaignID);
                    // Everything in this test is in seconds: now, the stored window start (written
                    // with this same now) and gr. Math.abs means a clock moved backwards still
                    // yields a positive gap and cannot block the campaign.
                    long elapsed = Math.abs(now - lastCampaignGeofenceExecution);
                    // A trigger passes only when more than waitingTime seconds have passed since
                    // the start of the current recall window, and either that window has ended or
                    // fewer than mt triggers were counted in it. The stored timestamp marks the
                    // start of the window and later triggers inside the window do not move it.
                    // Example with waitingTime 300, recall 3600 and mt 3: the first trigger opens
                    // a window with count 1. Triggers at +400 and +800 raise the count to 2 and
                    // then 3. A trigger at +1200 is silenced because 3 > 3 is false. The first
                    // trigger after +3600 opens a new window. With mt 0 only a new window can
                    // pass, so there is at most one notification per recall interval.
                    if (elapsed > waitingTime
                            && (elapsed > recallInterval || geofenceMaxTriggersPerRecall > triggerCount)) {
                        //Check if maximum number of triggers for silence session has been reached
                        if (elapsed > recallInterval) {
                            //Reset geofence information for this campaign on local storage and proceed
                            MMMSavedPreferences
                                    .setLastGeofenceTriggeredPushTimestampForCampaignId(getContext(), campaignID, now);
                            // A new window starts at count 1 because this trigger is its first.
                            MMMSavedPreferences
                                    .setLastGeofenceTriggerCountForCampaignId(getContext(), campaignID, 1);
                        } else {
                            //Increase counter and proceed
                            MMMSavedPreferences
                                    .setLastGeofenceTriggerCountForCampaignId(getContext(), campaignID, triggerCount + 1);
                        }

                        // Notify user through main thread
                        Handler h = new Handler(Looper.getMainLooper());
                        // Listeners hear of every passing trigger. This happens regardless of
                        // whether a notification is then posted, shown as a callback or handled as
                        // silent.
                        h.post(new Runnable() {
                            public void run() {
                                for (MMMListener listener : mmmListener) {
                                    listener.mmmGeofenceTriggered(message,
                                                                                    screenID,
                                                                                    screenData,
                                                                                    image,
                                                                                    mainImage,
                                                                                    campaignID,
                                                                                    campaignTitle,
                                                                                    geofenceFromDate,
                                                                                    geofenceToDate,
                                                                                    geofenceRecallInterval,
                                                                                    geofenceSilenceTime,
                                                                                    geofenceMaxTriggersPerRecall,
                                                                                    geofenceHasBusinessHours,
                                                                                    geofenceGroup,
                                                                                    lat,
                                                                                    lng,
                                                                                    rad,
                                                                                    beaconID);
                                }
                            }
                        });

                        // Silent geofence campaigns go through the same special screen ID handling
                        // as silent pushes, tagged with the BLE or GPS trigger source.
                        if (silent) {
                            postSilentNotification(screenID,
                                    screenData,
                                    campaignID,
                                    campaignTitle,
                                    triggerSource);
                        } else {
                            // Depending on the application state we must evaluate whether or not we should fire a
                            // notification to the user.
                            if (appIsInForeground && !MMMSavedPreferences
                                                                .getPostLocalNotificationWhenPushReceivedInForeground(mContext)) {
                                // Don't post local notification when push is received but instead notify library
                                // user about it so that app can decide what they want to do.
                                Handler h1 = new Handler(Looper.getMainLooper());
                                h1.post(new Runnable() {

                                    public void run() {
                                        for (MMMListener listener : mmmListener) {
                                            listener.mmmAppReceivedForegroundPushNotificationFromMMM(message,
                                                    screenID,
                                                    screenData,
                                                    image,
                                                    mainImage,
                                                    campaignID,
                                                    campaignTitle,
                                                    triggerSource);
                                        }
                                    }

                                });

                            } else {
                                // Post notification
                                if (image != null && image.length() > 0) {
                                    // The thumbnail download blocks on the network, so it runs on
                                    // BackgroundExecutor. The notification is posted from that
                                    // thread once the download ends or fails.
                                    BackgroundExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadThumbnailThenPostNotification(message,
                                                    screenID,
                                                    screenData,
                                                    image,
                                                    mainImage,
                                                    campaignID,
                                                    campaignTitle,
                                                    triggerSource);
                                        }
                                    });
                                } else {
                                    postNotification(message,
                                            screenID,
                                            screenData,
                                            null,
                                            null,
                                            mainImage,
                                            campaignID,
                                            campaignTitle,
                                            triggerSource);
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "Geofence triggered during silence time: " + campaignID);
                    }
                }
            }
            // Trigger counters written to preferences above are not part of this transaction. They
            // stay changed even if a later row throws and the database work is rolled back.
            closeSilentlyCursor(cursor);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Clears the table of already seen push messages used to detect duplicates.
     * @return <b>true</b> if the table was cleared successfully. <b>false</b> if something went wrong.
     */
    public boolean clearSanityCheckDatabase() {
        return deleteDuplicatesTable();
    }

    /**
     * Use this method to set your configuration for notifications, previously to start listening for push.
     * Call once for app registrations.
     *
     * @param enableSound   Configures whether sound should be used for notifications
     * @param enableVibrate Configures whether vibration should be used for notifications
     * @param enableLights  Configures whether LEDs should be used for notifications
     * @param ledColor      The color of the notification LED
     */
    public void configureNotifications(boolean enableSound, boolean enableVibrate, boolean enableLights,
                                       int ledColor) {
        // Read when each notification is built, so changes apply from the next one.
        MMMSavedPreferences.setSoundEnabled(mContext, enableSound);
        MMMSavedPreferences.setVibrationEnabled(mContext, enableVibrate);
        MMMSavedPreferences.setLightEnabled(mContext, enableLights);
        MMMSavedPreferences.setLedColor(mContext, ledColor);
    }

    /**
     * Configure the MMM service when you know your user's country and timezone.
     * Call once for app registration, in order to register DeviceTokens appropriately in MMM Server.
     *
     * @param countryCode  ISO 3166 alpha-2 country code. If not used, set to <i>null</i>. You can obtain
     * <code>getDefaultCountryCode()</code> to obtain the current ISO country code for user default locale.
     * @param language  ISO 639-1 lang code. If not used, set to <i>null</i>. You can obtain
     * <code>getDefaultLanguageCode()</code> to obtain the current ISO language code for user default locale.
     * @param timezoneOffset Timezone UTC offset in minutes (ex: -180 = UTC-3). If not used, set to <i>0</i>. You can
     * obtain <code>getDefaultTimezoneOffset()</code> to obtain the default timezone in minutes related to UTC.
     */
    public void configureZone(String countryCode, String language, int timezoneOffset) {
        // Sent with the next check-in. A change makes that request differ from the last one, so it
        // is not skipped as a duplicate.
        MMMSavedPreferences.setCountryCode(mContext, countryCode);
        MMMSavedPreferences.setLanguageCode(mContext, language);
        MMMSavedPreferences.setTimezoneOffset(mContext, timezoneOffset);
    }

    /**
     * Built once and reused, so every geofence added reports to GeofenceBroadcastReceiver through
     * the same PendingIntent.
     */
    PendingIntent createGeofencePendingIntent() {
        if (mGeofencePendingIntent == null) {
            Intent intent = new Intent(mContext, GeofenceBroadcastReceiver.class);
            mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent
                    .FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

    /**
     * Cached after the first call. PRIORITY_NO_POWER asks for no fixes of its own, so updates
     * arrive only when another client obtains a location, and only after moves of at least 500 m.
     */
    LocationRequest createLocationRequest() {
        if(mLocationRequest==null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
            mLocationRequest.setSmallestDisplacement(500.0F); // Smallest displacement in meters
            mLocationRequest.setFastestInterval(FASTEST_LOCATION_UPDATE_INTERVAL);
        }
        return mLocationRequest;
    }

    boolean deleteDuplicatesTable() {
        boolean success;
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            // Removes every stored hash, so the next copy of any push is treated as new.
            db.delete("duplicates", null, null);
            success = true;
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
            success = false;
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }

        return success;
    }

    /**
     * Dispose the MMM global object
     */
    public void onTerminate() {

        // Update app state
        appIsInForeground = false;

        // Stops connection to the Client
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        // Removes broadcast receivers
        mContext.unregisterReceiver(locationProviderBroadcastReceiver);
        // Throws IllegalArgumentException if init has not registered these receivers or if
        // onTerminate already ran.
        mContext.unregisterReceiver(bootCompleteBroadcastReceiver);
    }

    /**
     * Blocking, so callers run it on BackgroundExecutor. A failed or non-200 download still posts
     * the notification without a picture, and the image URL still goes into the extras.
     */
    void downloadThumbnailThenPostNotification(String message,
                                               int screenID,
                                               String screenData,
                                               String image,
                                               boolean mainImage,
                                               int campaignID,
                                               String campaignTitle,
                                               int triggerSource) {

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        Bitmap thumbnailBitmap = null;

        try {
            URL url = new URL(image);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
                bos = new ByteArrayOutputStream();
                copy(is, bos);
                byte[] imageAsBytes = bos.toByteArray();
                thumbnailBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            }
        } catch (Exception e) {
            Log.e(TAG, "downloadThumbnail", e);
        } finally {
            closeSilently(is);
            closeSilently(bos);
            disconnectSilently(urlConnection);
        }

        postNotification(message,
                screenID,
                screenData,
                image,
                thumbnailBitmap,
                mainImage,
                campaignID,
                campaignTitle,
                triggerSource);
    }

    void forceUpdatingGeofenceGroupsInDB() {
        updateGeofenceGroupsAndRegions(null,true);
    }

    /**
     * Hashes a request using SHA-1 digest.
     * The hashed string is composed as:
     * prefix + "&" + key_1=value_1 + "&" + key_2=value_2 + "&" + ... + "&" + apikey
     *
     * @param prefix Typically v1/endpoints/<endpoint>. Its case-sensitive.
     * @param params JSON object containing the values of the keys included in the hash.
     * @param keys List of keys to be used during hashing method, in order.
     * @param apikey Application apiKey string.
     * @return The SHA-1 hex hash of the composed string.
     * @throws JSONException if the method cannot finish due to some JSONObject issue.
     */
    public String generateRequestHash(final String prefix,
                             final JSONObject params,
                             final List<String> keys,
                             final String apikey)
            throws JSONException {
        // Keys are appended in list order, each as key=value followed by '&', then the API key.
        // Example: prefix "p", keys [a, b] with values 1 and 2 and API key "K" give "p&a=1&b=2&K".
        // params.getString throws JSONException when a listed key is absent.
        StringBuilder builder = new StringBuilder(prefix);

        builder.append("&"); // Compositing the final string
        for (int i = 0, count = keys.size(); i < count; i++) {
            builder.append(keys.get(i));
            builder.append("=");
            builder.append(params.getString(keys.get(i)));
            builder.append("&");
        }

        builder.append(apikey);

        return hashSHA1(builder.toString());
    }

    /**
     * Example: "Shop Zone" → "gf_shop_zone". Only spaces are replaced, and lowercasing follows the
     * device locale.
     */
    String geofenceGroupNameToLottusseFilename(String geofenceGroupName) {
        return "gf_" + geofenceGroupName.replace(' ', '_').toLowerCase(Locale.getDefault());
    }

    SparseArray<Class<?>> getActivitiesToLaunch() {
        if (activitiesToLaunch == null) {
            activitiesToLaunch = new SparseArray<Class<?>>();
        }
        return activitiesToLaunch;
    }

    Class<?> getActivityToLaunch(int screenIDIdentifier) {

        // Lookup the Activity to be launched depending on screenIDIdentifier passed
        return getActivitiesToLaunch().get(screenIDIdentifier);
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Returns the value previously assigned to the given tag.
     *
     * @param tag a string containing the name of the custom tag to look for.
     * @return the value of the tag, <i>null</i> if no value has been defined.
     * @throws IllegalArgumentException if <code>tag</code> is null.
     */
    public String getCustomTag(String tag) {
        // Check for non null tag value
        if (tag == null) {
            throw new IllegalArgumentException("Custom tag key must be a String");
        }

        // Get custom tag for the given tag key as string
        String tagValue = customTags.get(tag);
        // Custom tags shadow predefined ones: a custom "build" is returned instead of the package
        // versionCode.
        if (tagValue == null) {
            // Not a custom tag, let's check for predefined ones
            if (tag.equals("app_version")) {
                // Application version of the user device
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    tagValue = MMMSavedPreferences.getFakeAppVersion(mContext);
                    // The fake value is used only when faking is enabled and a fake value exists;
                    // otherwise the real one is used.
                    if (!MMMSavedPreferences.isFakingEnabled(mContext) || tagValue == null) {
                        tagValue = pInfo.versionName;
                    }
                } catch (Exception e) {
                    tagValue = null;
                }
            } else if (tag.equals("build")) {
                // Build number of the user device
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    tagValue = MMMSavedPreferences.getFakeBuild(mContext);
                    if (!MMMSavedPreferences.isFakingEnabled(mContext) || tagValue == null) {
                        tagValue = String.valueOf(pInfo.versionCode);
                    }
                } catch (Exception e) {
                    tagValue = null;
                }
            } else if (tag.equals("mmm_version")) {
                // MMM version supported by this library
                tagValue = MMMSavedPreferences.getFakeMMMVersion(mContext);
                if (!MMMSavedPreferences.isFakingEnabled(mContext) || tagValue == null) {
                    // SERVER_VERSION is a float, so this yields "1.9".
                    tagValue = String.valueOf(MMM.SERVER_VERSION);
                }
            } else if (tag.equals("os_version")) {
                // Operating system version of the user device
                tagValue = MMMSavedPreferences.getFakeOSVersion(mContext);
                if (!MMMSavedPreferences.isFakingEnabled(mContext) || tagValue == null) {
                    tagValue = "android_" + android.os.Build.VERSION.RELEASE;
                }
            } else if (tag.equals("loc_enabled")) {
                // Whether location is enabled or not on the user device
                boolean locationEnabled = isLocationEnabled(mContext);
                tagValue = locationEnabled ? "yes" : "no";
            }
        }

        // return custom tag requested
        return tagValue;
    }

    /**
     * Copies all custom tags set and the predefined ones to a new map.
     *
     * @return A new map with all the tags and their values.
     */
    public Map<String, String> getCustomTagsAsMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.putAll(customTags);
        // Predefined keys are written after the custom ones, but getCustomTag returns a custom
        // value first, so a custom tag with a predefined name keeps its value. Values can be null,
        // e.g. app_version when the package lookup fails.
        result.put("app_version", getCustomTag("app_version"));
        result.put("build", getCustomTag("build"));
        result.put("mmm_version", getCustomTag("mmm_version"));
        result.put("os_version", getCustomTag("os_version"));
        result.put("loc_enabled", getCustomTag("loc_enabled"));
        return result;
    }

    /**
     * Returns the Google API Client, creating it on first use.
     *
     * @return The Google API Client configured with Location services
     */
    GoogleApiClient getGoogleApiClient() { // package
        // Created once with this object as connection and failure callback, so onConnected drives
        // any pending geofence work.
        if (mGoogleApiClient == null) {
            // Initialize/configure GoogleApiClient to start Geofencing services
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
        }
        return mGoogleApiClient;
    }

    /**
     * Get the timestamp of the latest message seen in seconds
     *
     * @param pushHash Push Hash
     * @return The timestamp of the seen campaign if it exists. 0L if not.
     */
    long getLastMessageTimestamp(String pushHash) {
        // 0 means not seen. It is returned both for a missing row and when the query fails.
        long pushTime = 0;
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("duplicates",
                    new String[]{"pushTime"},
                    "pushHash = ?",
                    new String[]{pushHash}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pushTime = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }

        return pushTime;
    }

    /**
     * Returns the MMM library version.
     * @return A String with MMM library version. If the library is running with Staging enabled you'll get a
     * Staging notice.
     */
    public String getMMMVersion() {
        String result = MMM_VERSION;
        if(this.stagingEnabled) {
            // E.g. "1.9 Staging".
            result += " Staging";
        }
        return result;
    }

    /**
     * Hash a string using SHA-1 Hex algorithm. It's needed to send identified requests to MMM server
     * @param text String to be hashed
     * @return SHA-1 Hex string
     */
    static String hashSHA1(final String text) { // package
        String hashed = null;
        if (text != null) {
            // getBytes() uses the platform default charset, UTF-8 on Android, and the server must
            // hash the same bytes. A null input or a digest failure returns null.
            byte[] buffer = text.getBytes();
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.reset();
                md.update(buffer);
                byte[] digest = md.digest();

                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    // Pad with a leading zero when the high nibble is zero
                    if (Integer.toHexString(0xF0 & digest[i]).equals("0")) {
                        hexString.append("0");
                    }
                    hexString.append(Integer.toHexString(0xFF & digest[i]));
                }
                hashed = hexString.toString();
            } catch (Exception e) {
            }
        }

        return hashed;
    }

    /**
     * Invoke this method to initialize MMM global object and perform the following tasks:
     * - Initialize Firebase
     * - Initialize instance attributes
     * - Stores initialization parameters into MMMSavedPreferences
     * - Loads custom tags
     *
     * @param applicationContext Reference to the caller context, which will be used underneath to launch the Activity
     * associated with the push notification.
     * @param notificationIconResourceID The resource icon identifier that should be used on the notifications
     * @param defaultActivityToLoad The Activity to be launched when push notification is received but no Activity is
     * defined for its associated screen ID.
     * @param apiKey The API KEY generated in MMM Control Panel
     * @param appName The application name used as notification title and channel name
     */
    public void init(Context applicationContext,
                     int notificationIconResourceID,
                     Class<?> defaultActivityToLoad,
                     String apiKey,
                     String appName) {
        // Store application context
        mContext = applicationContext;

        // Initialize reference to Firebase services
        FirebaseApp.initializeApp(mContext);

        // Store API key & app name
        MMMSavedPreferences.setApiKey(applicationContext, apiKey); // We inject the apiKey in the preferences here
        // as we can later access it from other places
        MMMSavedPreferences.setAppName(applicationContext, appName);

        // Store the name of the default Activity to launch
        MMMSavedPreferences.setDefaultActivityToLoad(applicationContext, defaultActivityToLoad.getName());

        // Store the notification icon resource ID in the preferences
        MMMSavedPreferences.setIconResourceId(applicationContext, notificationIconResourceID);

        // Cache MID if not already present in preferences
        MMMSavedPreferences.getMID(applicationContext);

        // Cache location services status
        MMMSavedPreferences.setLastLocationServicesEnabled(mContext, isLocationEnabled(mContext));

        // Loads custom tags
        SharedPreferences preferences = applicationContext.getSharedPreferences(MMM_CUSTOM_TAGS_PREFS, Context.MODE_PRIVATE);
        // setCustomTag only writes strings to this file, which this unchecked cast relies on.
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) preferences.getAll();
        customTags.putAll(map);

        // Starts as background; appDidEnterForeground must be called for check-ins to send
        // active=1 and for foreground pushes to arrive as callbacks.
        appIsInForeground = false;

        // Create Notification Channels
        initChannels(applicationContext);

        // Register for Location Services broadcast receivers
        this.mContext.registerReceiver(locationProviderBroadcastReceiver, new
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        this.mContext.registerReceiver(bootCompleteBroadcastReceiver, new
                IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    private void initChannels(final Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel ID is the API key, so postNotification must use the same key. Creating a
            // channel with an existing ID only updates its name and description; the importance
            // set at first creation stays.
            NotificationChannel channel = new NotificationChannel(MMMSavedPreferences.getApiKey(context),
                                                                  MMMSavedPreferences.getAppName(context),
                                                                  NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(MMMSavedPreferences.getAppName(context));
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * From Android 6, location counts as on only when the mode is not off and either location
     * permission is granted. On 4.4 to 5.1 the mode alone decides, and earlier versions need a
     * non-empty allowed-providers list. A missing mode setting keeps 0, which is
     * LOCATION_MODE_OFF, so the result is false.
     */
    static boolean isLocationEnabled(Context context) {
        boolean locationEnabled = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int finePermission = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            int coarsePermission = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
            boolean hasLocationPermissions = false;
            // Either permission is enough.
            if (finePermission == PackageManager.PERMISSION_GRANTED || coarsePermission == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermissions = true;
            }

            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF && hasLocationPermissions) {
                locationEnabled = true;
            } else {
                locationEnabled = false;
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationEnabled = true;
            } else {
                locationEnabled = false;
            }

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                locationEnabled = false;
            } else {
                locationEnabled = true;
            }
        }
        return locationEnabled;
    }

    /**
     * pushTime is epoch seconds, the unit refreshDuplicatesTable expires by.
     */
    void insertMessageHash(String pushHash, long pushTime) {
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("pushHash", pushHash);
            values.put("pushTime", pushTime);
            db.insert("duplicates", null, values);
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean isStagingEnabled() {
        return stagingEnabled;
    }

    @Override
    public void lottusseGlobalContentUpdateResult(LottusseUpdateStatus status, String contentName) {

    }

    @Override
    public void lottusseGlobalUpdateResult(LottusseUpdateStatus status) {

    }

    @Override
    public void lottusseSiteContentUpdateResult(LottusseUpdateStatus status, String contentName) {
    }

    /**
     * Also fires for Lottusse updates started elsewhere, which use whatever flagForceUpdating
     * holds, normally false.
     */
    @Override
    public void lottusseUpdateFinished(LottusseUpdateResult result) {
        // Update the geofence groups internal database
        updateGeofenceGroupsAndRegions(result, flagForceUpdating);
    }

    /**
     * Performs the check-in synchronously on the calling thread; asyncMMMCheckin is the background
     * wrapper. Returns R_OK, the server's response_status, R_DUPLICATED_CHECKIN or one of the
     * R_ERROR codes.
     */
    int mmmCheckin(String deviceToken, boolean isMMMEnabled) {

        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        InputStream is = null;
        int result = R_ERROR_CONNECTIVITY;
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;

        try {

            // Compute SHA-1 hashes
            List<String> hashKeys = new ArrayList<String>();
            JSONObject requestDictionary = new JSONObject();

            // Compute required values
            String packageName = MMMSavedPreferences.getFakePackageName(mContext);
            if (!MMMSavedPreferences.isFakingEnabled(mContext) || packageName == null) {
                packageName = mContext.getPackageName();
            }

            // Only app, mid, token, lat, long and os are signed, in this order, and the server
            // must rebuild the same text. Fields added after the key (timezone, country, language,
            // user_id, service, active, logging, tags) are not covered by the hash.
            hashKeys.add("app");
            requestDictionary.put("app", packageName);
            hashKeys.add("mid");
            requestDictionary.put("mid", MMMSavedPreferences.getMID(mContext));
            hashKeys.add("token");
            requestDictionary.put("token", (isMMMEnabled) ? (deviceToken) : ("")); // When unregistered for push,
            // FCM token should be informed as empty string
            hashKeys.add("lat");
            requestDictionary.put("lat", String.valueOf(MMMSavedPreferences.getLocationLatitude(mContext)));
            hashKeys.add("long");
            requestDictionary.put("long", String.valueOf(MMMSavedPreferences.getLocationLongitude(mContext)));
            hashKeys.add("os");
            requestDictionary.put("os", "android");
            String apiKey = MMMSavedPreferences.getFakeApiKey(mContext);
            if (!MMMSavedPreferences.isFakingEnabled(mContext) || apiKey == null) {
                apiKey = MMMSavedPreferences.getApiKey(mContext);
            }
            // The key is computed before it is added, so it never signs itself. With only app "a"
            // and mid "m" and API key "K", the signed text would be
            // v1/endpoints/checkin&app=a&mid=m&K.
            requestDictionary.put("key", generateRequestHash(
                    "v1/endpoints/checkin",
                    requestDictionary,
                    hashKeys,
                    apiKey));

            // Include other parameters
            requestDictionary.put("timezone", String.valueOf(MMMSavedPreferences.getTimezoneOffset(mContext)));
            requestDictionary.put("country", MMMSavedPreferences.getCountryCode(mContext));
            requestDictionary.put("language", MMMSavedPreferences.getLanguageCode(mContext));
            requestDictionary.put("user_id", MMMSavedPreferences.getUserId(mContext));
            requestDictionary.put("service", "firebase");
            // The foreground state is part of the request. A foreground check-in and a background
            // check-in therefore produce different strings, and neither is skipped as a duplicate
            // of the other.
            requestDictionary.put("active", appIsInForeground ? "1" : "0"); // User presence

            // Check if the user has enabled tracking by MID
            boolean logUserPositionUpdates = MMMSavedPreferences.getLogUserPositionUpdates(mContext);
            boolean anonymousLogUserPositionUpdates = MMMSavedPreferences.getAnonymousLogUserPositionUpdates(mContext);
            requestDictionary.put("logging", (logUserPositionUpdates ? String.valueOf(MMM.USER_POSITION_LOG_ENABLED) :
                                              String.valueOf(MMM.USER_POSITION_LOG_DISABLED)));

            // Custom tags
            JSONObject tagsDic = new JSONObject();
            // tagsDic is attached before it is filled. The request holds the same object, so the
            // tags put below still appear in the serialised JSON.
            requestDictionary.put("tags", tagsDic);
            Map<String, String> tags = getCustomTagsAsMap();
            for (String tagName : tags.keySet()) {
                // org.json removes a key whose value is null, so predefined tags that resolve to
                // null are left out of the request.
                tagsDic.put(tagName, tags.get(tagName));
            }

            // Create JSON string
            String requestString = requestDictionary.toString();

            // Check if new check-in needs to be performed
            String previousCheckinString = MMMSavedPreferences.getLastCheckinJsonString(mContext);
            long lastCheckinTime = MMMSavedPreferences.getLastCheckinTimestamp(mContext);
            long currentTime = System.currentTimeMillis();
            // A check-in whose full JSON equals the last successful one, within
            // DUPLICATE_CHECKIN_LIFETIME, is skipped entirely, including the anonymous logging
            // request. Both times here are in milliseconds. Any change in location, tags, token,
            // zone settings or foreground state produces a new string, so the check-in is sent.
            if (previousCheckinString != null && previousCheckinString.equals(requestString) && ((currentTime -
                    lastCheckinTime) < MMM.DUPLICATE_CHECKIN_LIFETIME)) {
                result = R_DUPLICATED_CHECKIN;
                return result;
            }

            // Send user position logging data
            if (anonymousLogUserPositionUpdates) {
                OutputStream anonymousCheckinOS = null;
                HttpURLConnection anonymousURLConnection = null;
                ByteArrayInputStream anonymousRequestBIS = null;
                InputStream anonymousResponseIS = null;
                ByteArrayOutputStream anonymousResponseBOS = null;
                try {
                    // Copied through its JSON text, so the edits below leave the main request
                    // untouched.
                    JSONObject anonymousRequestDictionary = new JSONObject(requestDictionary.toString());
                    anonymousRequestDictionary.put("mid",
                                                   MMMSavedPreferences.getAnonymousUserPositionLoggingMID(mContext));
                    // mid is a signed field, so the key is recomputed after swapping in the
                    // anonymous MID. user_id and logging are not signed and can be changed
                    // afterwards.
                    anonymousRequestDictionary.put("key", generateRequestHash(
                            "v1/endpoints/checkin",
                            anonymousRequestDictionary,
                            hashKeys,
                            apiKey));
                    anonymousRequestDictionary.put("user_id", "");
                    anonymousRequestDictionary.put("logging",
                                                   String.valueOf(MMM.USER_POSITION_LOG_ENABLED_ANONYMOUS));

                    String anonymousRequestString = anonymousRequestDictionary.toString();

                    anonymousURLConnection = (HttpURLConnection)
                            new URL(serverUrl((stagingEnabled) ?
                                    (URL_LOGGING_CHECKIN_STAGING) :
                                    (URL_LOGGING_CHECKIN))).openConnection();
                    anonymousURLConnection.setInstanceFollowRedirects(true);
                    anonymousURLConnection.setConnectTimeout(TIMEOUT_CONNECTION);
                    anonymousURLConnection.setDoInput(true);
                    anonymousURLConnection.setDoOutput(true);
                    anonymousURLConnection.setUseCaches(false);
                    anonymousURLConnection.setRequestMethod("POST");
                    anonymousURLConnection.addRequestProperty("Content-Type", "application/json; " +
                            "charset=utf-8");
                    anonymousURLConnection.setRequestProperty("Connection", "Keep-Alive");

                    anonymousRequestBIS = new ByteArrayInputStream(anonymousRequestString.getBytes());
                    anonymousCheckinOS = anonymousURLConnection.getOutputStream();
                    copy(anonymousRequestBIS, anonymousCheckinOS);
                    anonymousCheckinOS.flush();

                    // As with the main request, the body is written before this call, which has no
                    // further effect.
                    anonymousURLConnection.connect();
                    if (anonymousURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        anonymousResponseIS = anonymousURLConnection.getInputStream();
                        anonymousResponseBOS = new ByteArrayOutputStream();
                        copy(anonymousResponseIS, anonymousResponseBOS);
                        String checkinResponse = new String(anonymousResponseBOS.toByteArray());

                        try {
                            JSONObject checkinDic = new JSONObject(checkinResponse);

                            int rsp = checkinDic.getInt("response_status");

                            // The anonymous request reports only through listeners. Its outcome
                            // never changes this method's return value, and the main check-in
                            // below runs whatever happens here.
                            if (rsp == 0) {

                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    public void run() {
                                        for (MMMListener listener : mmmListener) {
                                            listener.mmmAnonymousUserPositionLoggingCheckinSuccess();
                                        }
                                    }
                                });

                            } else {

                                final int frsp = rsp;
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    public void run() {
                                        for (MMMListener listener : mmmListener) {
                                            listener.mmmAnonymousUserPositionLoggingCheckinError(frsp);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {

                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(new Runnable() {
                                public void run() {
                                    for (MMMListener listener : mmmListener) {
                                        listener.mmmAnonymousUserPositionLoggingCheckinError(R_ERROR_PARSING);
                                    }
                                }
                            });

                        }

                    } else {

                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            public void run() {
                                for (MMMListener listener : mmmListener) {
                                    listener.mmmAnonymousUserPositionLoggingCheckinError(R_ERROR_HTTP_REQUEST);
                                }
                            }
                        });

                    }

                } catch (SocketTimeoutException e) {

                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmAnonymousUserPositionLoggingCheckinError(R_ERROR_TIMEOUT);
                            }
                        }
                    });

                } catch (UnknownHostException e) {

                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmAnonymousUserPositionLoggingCheckinError(R_ERROR_CONNECTIVITY);
                            }
                        }
                    });

                } catch (SocketException e) {

                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmAnonymousUserPositionLoggingCheckinError(R_ERROR_CONNECTIVITY);
                            }
                        }
                    });

                } catch (Exception e) {

                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmAnonymousUserPositionLoggingCheckinError(R_ERROR_EXCEPTION);
                            }
                        }
                    });

                } finally {
                    closeSilently(anonymousRequestBIS);
                    closeSilently(anonymousCheckinOS);
                    closeSilently(anonymousResponseIS);
                    closeSilently(anonymousResponseBOS);
                    disconnectSilently(anonymousURLConnection);
                }
            }

            urlConnection = (HttpURLConnection)
                    new URL(serverUrl((stagingEnabled) ? (URL_CHECKIN_STAGING) :
                            (URL_CHECKIN))).openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");

            bis = new ByteArrayInputStream(requestString.getBytes());
            os = urlConnection.getOutputStream();
            copy(bis, os);
            os.flush();

            // The body has already been written; getOutputStream opens the connection, so this
            // connect() has no further effect.
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                is = urlConnection.getInputStream();
                bos = new ByteArrayOutputStream();
                copy(is, bos);
                try {
                    JSONObject checkinDic = new JSONObject(new String(bos.toByteArray()));

                    int rsp = checkinDic.getInt("response_status");

                    // Only a response_status of 0 is remembered for duplicate suppression, so a
                    // failed check-in is retried on the next call.
                    if (rsp == 0) {

                        // Save the request just in case the check-in finished OK
                        MMMSavedPreferences.setLastCheckinJsonString(mContext, requestString);
                        MMMSavedPreferences.setLastCheckinTimestamp(mContext, currentTime);

                    }

                    // The server status is returned as is, so callers may see values other than
                    // the R_ constants; 0 equals R_OK.
                    result = rsp;

                } catch (Exception e) {

                    result = R_ERROR_PARSING;

                }

            } else {

                result = R_ERROR_HTTP_REQUEST;

            }

        } catch (SocketTimeoutException e) {

            result = R_ERROR_TIMEOUT;

        } catch (UnknownHostException e) {

            result = R_ERROR_CONNECTIVITY;

        } catch (SocketException e) {

            result = R_ERROR_CONNECTIVITY;

        } catch (Exception e) {

            Log.e(TAG, "mmmCheckin", e);

            result = R_ERROR_EXCEPTION;

        } finally {
            closeSilently(bis);
            closeSilently(os);
            closeSilently(is);
            closeSilently(bos);
            disconnectSilently(urlConnection);
        }

        return result;

    }

    @Override
    public void onConnected(Bundle bundle) {
        if (geofencingEnabled) {
            // Location updates are requested on every connection, but only when tracking is
            // enabled and a location permission is granted.
            if (MMMSavedPreferences.getTrackSignificantLocationUpdates(mContext) && checkPermission()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), createLocationRequest(), this);
            }

            // Runs the step recorded by reassignRegions or checkIfFinishedAfterRemovingGeofences.
            // NONE does nothing, so a reconnect with no pending request only restarts location
            // updates.
            if (mGeofenceRequestType == GEOFENCE_REQUEST_TYPE.REMOVE
                    || mGeofenceRequestType == GEOFENCE_REQUEST_TYPE.REMOVE_THEN_ADD) {
                removeGeofences();
            } else if (mGeofenceRequestType == GEOFENCE_REQUEST_TYPE.ADD) {
                addGeofences();
            }
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The pending add or remove cannot run; end the pass so a later one connects again
        setReassigningGeofencesFinished();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    void onDidEnterRegions(List<Geofence> enterRegions) {
        // For each zone the stored location is first moved into the zone, then the zone's
        // campaigns are checked. The update after the loop then checks in and ranks the nearest
        // zones from a position inside the entered zone.
        for (Geofence triggeredGeofence : enterRegions) {
            Log.d(TAG, "Did enter in geofence with id: " + triggeredGeofence.getRequestId());
            setMMMUserLocationToGeofence(triggeredGeofence); // This happens when a geofence is entered
            checkRegion(triggeredGeofence);
        }

        // Perform an update of lottusse contents without forcing the update of the geofence groups.
        updateLottusseAndRegions(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        MMMSavedPreferences.setLocationLatitude(mContext, location.getLatitude());
        MMMSavedPreferences.setLocationLongitude(mContext, location.getLongitude());
        // Check time since last updates
        long nowMillis = System.currentTimeMillis();
        // The fix is always saved, but the heavier work runs at most once per
        // FASTEST_LOCATION_UPDATE_INTERVAL (5 minutes). The first fix after start passes because
        // the last processed time starts at 0.
        if ((nowMillis - latestLocationUpdateProcessed) >= FASTEST_LOCATION_UPDATE_INTERVAL) {

            if (geofencingEnabled) {
                // We're with geofences on, so we can proceed in the normal way
                updateRegions();
            } else {
                // Even if we're not using geofences, we need
                // to update server info with new location
                updateUserInfoInMMMServer();
            }

            latestLocationUpdateProcessed = nowMillis;
        }
    }

    /**
     * Processes an incoming push message from MMM.
     */
    public void onMessage(RemoteMessage message) {
        if (message != null && message.getData() != null) {
            Map<String, String> messageMap = message.getData();

            // Get push data
            String shortMessage = messageMap.get("sm");
            String campaignTitle = messageMap.get("ct");
            if (campaignTitle == null) {
                campaignTitle = "";
            }
            int screenId = 0;
            try {

                // Missing or non-numeric fields fall back to 0 or false. A missing key makes
                // parseInt(null) throw NumberFormatException, which is swallowed.
                screenId = Integer.parseInt(messageMap.get("si"));

            } catch (Exception e) {
            }
            String screenData = "";
            // Screen data is kept only for positive screen IDs; zero or negative IDs become 0 with
            // empty data.
            if (screenId > 0) {

                screenData = messageMap.get("sd");
                if (screenData == null) {
                    screenData = "";
                }

            } else {
                screenId = 0;
            }
            String thumbnail = messageMap.get("thumb");
            boolean showBigPic = false;
            try {

                showBigPic = Integer.parseInt(messageMap.get("sbp")) == 1;

            } catch (Exception e) {
            }
            int campaignID = 0;
            try {

                campaignID = Integer.parseInt(messageMap.get("ci"));

            } catch (Exception e) {
            }
            boolean silent = false;
            try {

                silent = (Integer.parseInt(messageMap.get("ca")) == 1);

            } catch (Exception e) {
            }

            //Geofencing data
            int geofencingVersion = 0;
            try {
                geofencingVersion = Integer.parseInt(messageMap.get("gv"));
            } catch (Exception e) {
            }
            // gv > 0 marks a geofence campaign, but only silent pushes act on it. A visible push
            // with gv set is shown at once like any other push.
            final boolean isGeofenced = geofencingVersion > 0;
            long triggerTime = 0;
            try {
                // Push dates arrive in epoch seconds and are kept in milliseconds from here on,
                // e.g. 1000 → 1000000. Recall and silence values below stay in seconds.
                triggerTime = 1000 * Long.parseLong(messageMap.get("ts"));
            } catch (Exception e) {
            }
            long geofenceFromDate = 0;
            try {
                geofenceFromDate = 1000 * Long.parseLong(messageMap.get("gf"));
            } catch (Exception e) {
            }
            long geofenceToDate = 0;
            try {
                geofenceToDate = 1000 * Long.parseLong(messageMap.get("gt"));
            } catch (Exception e) {
            }

            long geofenceRecallInterval = 0;
            try {
                geofenceRecallInterval = Integer.parseInt(messageMap.get("gr"));
            } catch (Exception e) {
            }
            long geofenceMaxTriggers = 0;
            try {
                geofenceMaxTriggers = Integer.parseInt(messageMap.get("gs"));
            } catch (Exception e) {
            }
            long geofenceMaxTriggersPerRecall = 0;
            try {
                geofenceMaxTriggersPerRecall = Integer.parseInt(messageMap.get("mt"));
            } catch (Exception e) {
            }
            boolean geofenceSlots = false;
            try {
                geofenceSlots = Integer.parseInt(messageMap.get("bh")) == 1;
            } catch (Exception e) {
            }
            String geofenceGroup = messageMap.get("gg");
            if (geofenceGroup == null) {
                geofenceGroup = "";
            }

            double lat = 0;
            try {
                lat = Double.parseDouble(messageMap.get("glat"));
            } catch (Exception e) {
            }
            double lng = 0;
            try {
                lng = Double.parseDouble(messageMap.get("glng"));
            } catch (Exception e) {
            }
            int rad = 0;
            try {
                rad = Integer.parseInt(messageMap.get("grad"));
            } catch (Exception e) {
            }
            String beaconID = messageMap.get("ib");
            if (beaconID == null) {
                beaconID = "";
            }

            Log.d(TAG, "MMM SHORTMESSAGE: " + shortMessage);
            Log.d(TAG, "MMM SCREEN ID: " + screenId);
            Log.d(TAG, "MMM SCREEN DATA: " + screenData);
            Log.d(TAG, "MMM THUMBNAIL: " + thumbnail);
            Log.d(TAG, "MMM CAMPAIGN ID: " + campaignID);
            Log.d(TAG, "MMM IS SILENT: " + silent);
            Log.d(TAG, "MMM IS GEOFENCED: " + isGeofenced);
            Log.d(TAG, "MMM GEOFENCING VERSION:  " + geofencingVersion);
            Log.d(TAG, "MMM GEOFENCE FROM DATE:  " + geofenceFromDate);
            Log.d(TAG, "MMM GEOFENCE TO DATE:  " + geofenceToDate);
            Log.d(TAG, "MMM GEOFENCE RETRIGGER INTERVAL:  " + geofenceRecallInterval);
            Log.d(TAG, "MMM GEOFENCE SILENCE TIME:  " + geofenceMaxTriggers);
            Log.d(TAG, "MMM GEOFENCE MAX TRIGGERS PER INTERVAL:  " + geofenceMaxTriggersPerRecall);
            Log.d(TAG, "MMM GEOFENCE BUSINESS HOURS:  " + geofenceSlots);
            Log.d(TAG, "MMM GEOFENCE GROUP:  " + geofenceGroup);
            Log.d(TAG, "MMM SINGLE GEOFENCE LAT:  " + lat);
            Log.d(TAG, "MMM SINGLE GEOFENCE LNG:  " + lng);
            Log.d(TAG, "MMM SINGLE GEOFENCE RAD:  " + rad);
            Log.d(TAG, "MMM SINGLE GEOFENCE BEACON:  " + beaconID);

            // We need to check if this is a duplicate or not
            refreshDuplicatesTable(); // removes expired items from the table
            // The duplicate key covers message text, screen, campaign and geofence fields joined
            // with '#', with dates in milliseconds. Title, thumbnail, big-picture flag, silent
            // flag, send time and geofencing version are left out, so two pushes that differ only
            // in those count as the same message.
            String pushHash = hashSHA1("#" +
                    shortMessage +
                    "#" +
                    screenId +
                    "#" +
                    screenData +
                    "#" +
                    campaignID +
                    "#" +
                    isGeofenced +
                    "#" +
                    geofenceFromDate +
                    "#" +
                    geofenceToDate +
                    "#" +
                    geofenceRecallInterval +
                    "#" +
                    geofenceMaxTriggers +
                    "#" +
                    geofenceMaxTriggersPerRecall +
                    "#" +
                    geofenceSlots +
                    "#" +
                    geofenceGroup +
                    "#" +
                    lat +
                    "#" +
                    lng +
                    "#" +
                    rad +
                    "#" +
                    beaconID);

            // Epoch seconds, the unit of pushTime and DUPLICATE_MESSAGE_LIFETIME.
            final long now = (long)(System.currentTimeMillis()/1000.0);
            final long lastSeen = getLastMessageTimestamp(pushHash); // in epoch time as long
            // refreshDuplicatesTable has just removed rows older than 24 hours, so any row found
            // here is normally a repeat. The time of the first copy is kept, so the 24-hour window
            // does not slide with each repeat. A row that survived because that delete failed
            // falls through both branches: the message is handled again and its time is not
            // refreshed. A failed lookup also yields 0, so the message is treated as new.
            if (lastSeen == 0) {
                // Means we haven't seen this message ever
                insertMessageHash(pushHash, now);
            } else if (lastSeen > now - DUPLICATE_MESSAGE_LIFETIME) {
                // This message has been posted before within the last 24 hours, so it is ignored
                // Notify update through main thread
                final String fShortMessage = shortMessage;
                final int fScreenId = screenId;
                final String fScreenData = screenData;
                final String fThumbnail = thumbnail;
                final boolean fShowBigPic = showBigPic;
                final int fCampaignId = campaignID;
                final String fCampaignTitle = campaignTitle;
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {

                    public void run() {
                        for (MMMListener listener : mmmListener) {
                            listener.mmmDuplicatedPushMessageReceived(fShortMessage,
                                    fScreenId,
                                    fScreenData,
                                    fThumbnail,
                                    fShowBigPic,
                                    fCampaignId,
                                    fCampaignTitle);
                        }
                    }
                });

                // Duplicates stop here, before silent actions run. A repeated silent command, such
                // as a campaign deletion, arriving within 24 hours is ignored as well.
                return;
            }

            // Foreground delivery without local notifications skips postNotification, so nothing
            // is saved to the inbox on that path. The app gets the foreground callback directly,
            // with trigger source 0, which is TRIGGER_SOURCE_PUSH.
            if (!silent) {
                // We must evaluate whether or not we should fire a notification to the user.
                if (appIsInForeground &&
                        !MMMSavedPreferences.getPostLocalNotificationWhenPushReceivedInForeground(mContext)) {
                    // Don't post local notification when push is received but instead notify library user about it
                    // so that app can decide what they want to do.
                    final String fShortMessage = shortMessage;
                    final int fScreenId = screenId;
                    final String fScreenData = screenData;
                    final String fThumbnail = thumbnail;
                    final boolean fShowBigPic = showBigPic;
                    final int fCampaignID = campaignID;
                    final String fCampaignTitle = campaignTitle;
                    Handler h1 = new Handler(Looper.getMainLooper());

                    h1.post(new Runnable() {

                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmAppReceivedForegroundPushNotificationFromMMM(fShortMessage,
                                        fScreenId,
                                        fScreenData,
                                        fThumbnail,
                                        fShowBigPic,
                                        fCampaignID,
                                        fCampaignTitle,
                                        TRIGGER_SOURCE_PUSH);
                            }
                        }

                    });

                } else {

                    if (thumbnail != null && thumbnail.length() > 0) {
                        final String fShortMessage = shortMessage;
                        final int fScreenId = screenId;
                        final String fScreenData = screenData;
                        final String fThumbnail = thumbnail;
                        final boolean fShowBigPic = showBigPic;
                        final int fCampaignID = campaignID;
                        final String fCampaignTitle = campaignTitle;
                        // The fields are copied into finals for the runnable, and the blocking
                        // download is kept off the thread that delivered the push.
                        BackgroundExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                downloadThumbnailThenPostNotification(fShortMessage,
                                        fScreenId,
                                        fScreenData,
                                        fThumbnail,
                                        fShowBigPic,
                                        fCampaignID,
                                        fCampaignTitle,
                                        TRIGGER_SOURCE_PUSH);
                            }
                        });
                    } else {
                        postNotification(shortMessage,
                                screenId,
                                screenData,
                                null,
                                null,
                                showBigPic,
                                campaignID,
                                campaignTitle,
                                TRIGGER_SOURCE_PUSH);
                    }

                }
            } else {

                // Silent actions
                if (isGeofenced) {

                    // Silent geofenced pushes are stored for later zone entries rather than shown
                    // now; the listener callback comes from addNewGeofenceCampaign.
                    processReceivedGeofence(triggerTime,
                        shortMessage,
                        screenId,
                        screenData,
                        thumbnail,
                        showBigPic,
                        campaignID,
                        campaignTitle,
                        isGeofenced,
                        geofencingVersion,
                        geofenceFromDate,
                        geofenceToDate,
                        geofenceRecallInterval,
                        geofenceMaxTriggers,
                        geofenceMaxTriggersPerRecall,
                        geofenceSlots,
                        geofenceGroup,
                        lat,
                        lng,
                        rad,
                        beaconID);

                } else {
                    // Silent pushes without geofence data are dispatched at once, with push as the
                    // trigger source.
                    postSilentNotification(screenId, screenData, campaignID, campaignTitle, TRIGGER_SOURCE_PUSH);
                }
            }
        }

    }

    /**
     * Refreshes a FCM token and performs a checkin request to the server.
     * @param newToken The new token status.
     */
    public void onTokenUpdated(String newToken) {
        Log.d(TAG, "FCM token updated: " + newToken);
        MMMSavedPreferences.setToken(mContext, newToken);

        boolean isMMMEnabled = MMMSavedPreferences.isMMMEnabled(mContext);
        // With push enabled, an empty token sends nothing. With push disabled, a check-in with an
        // empty token is sent whatever the new token is.
        if (isMMMEnabled) {
            if (newToken != null && newToken.length() > 0) {
                // Checkin MMM
                asyncMMMCheckin(newToken, isMMMEnabled);
            }
        } else {
            // Checkin MMM
            asyncMMMCheckin("", false);
        }

    }

    void postNotification(String message,
                          int screenID,
                          String screenData,
                          String image,
                          Bitmap bigImageBitmap,
                          boolean mainImage,
                          int campaignID,
                          String campaignTitle,
                          int triggerSource) {

        Log.d(TAG, "postNotification: " +
                campaignID +
                " Message: " + message);

        // Saves campaign to inbox so the user can view it
        saveCampaignToInbox(message, screenID, screenData, image, mainImage, campaignID, campaignTitle, false);

        // The inbox row has already been written at this point, so it exists even when no
        // notification can be posted.
        long now = System.currentTimeMillis();
        String appName = MMMSavedPreferences.getAppName(mContext);
        String defaultActivityToLoad = MMMSavedPreferences.getDefaultActivityToLoad(mContext);

        Class<?> actClass = null;
        // An Activity registered with setScreenToLauchForID wins. Otherwise the default Activity
        // named in init is loaded by reflection. If that class cannot be found, actClass stays
        // null and no notification is shown.
        if (screenID != 0) { // We'll send to another screen
            actClass = getActivityToLaunch(screenID);
        }
        if (actClass == null && defaultActivityToLoad != null) {
            // We'll use the default activity now, if we have one for sure
            try {
                actClass = Class.forName(defaultActivityToLoad);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Unable to find class " + defaultActivityToLoad + " to launch for push message"
                        , e);
            }
        }

        if (actClass != null) {

            Intent intent;
            // OPENURL (1001) with data opens the URL through ACTION_VIEW instead of an Activity
            // and without MMM extras, so checkPushInIntentExtras will not see it. An Activity must
            // still resolve above for this branch to run.
            if (screenID == SCREENID_SPECIAL_OPENURL && screenData != null && screenData.length() > 0) {
                String finalUrl = screenData;
                if (!finalUrl.contains("://")) { // If it doesn't have stipulated protocol, then we add a http://
                    finalUrl = "http://" + finalUrl;
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
            } else {
                intent = new Intent(mContext, actClass);
                intent.putExtra(INTENT_EXTRA_SHORTMESSAGE, message);
                intent.putExtra(INTENT_EXTRA_CAMPAIGNTITLE, campaignTitle);
                intent.putExtra(INTENT_EXTRA_TRIGGERSOURCE, triggerSource);
                intent.putExtra(INTENT_EXTRA_SCREENID, screenID);
                intent.putExtra(INTENT_EXTRA_SCREENDATA, screenData);
                intent.putExtra(INTENT_EXTRA_THUMBNAIL, image);
                intent.putExtra(INTENT_EXTRA_SHOWBIGPIC, mainImage);
                intent.putExtra(INTENT_EXTRA_CAMPAIGNID, campaignID);

                // If the target Activity is already in the task, the Activities above it are
                // closed and it receives this intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // The campaign ID as request code gives each notification its own PendingIntent, so
            // each keeps its own extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext,

                    campaignID, // Request code
                    intent, // Intent to be launched.
                    PendingIntent.FLAG_UPDATE_CURRENT // Automatically updates the extras if the PendingIntent
                    // already exists.
            );

            int defaultNotificationFlags = 0;

            if (MMMSavedPreferences.isSoundEnabled(mContext)) {
                defaultNotificationFlags = defaultNotificationFlags | Notification.DEFAULT_SOUND;
            }

            if (MMMSavedPreferences.isVibrationEnabled(mContext)) {
                defaultNotificationFlags = defaultNotificationFlags | Notification.DEFAULT_VIBRATE;
            }

            // The channel ID is the API key, matching the channel made in initChannels. On Android
            // 8 and later that channel's settings decide sound, vibration and lights rather than
            // these defaults.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext,
                    MMMSavedPreferences.getApiKey(mContext))
                    .setSmallIcon(MMMSavedPreferences.getIconResourceId(mContext)) // Small icon
                    .setContentTitle(appName) // Content title
                    .setContentText(message) // Content text
                    .setTicker(message) // Ticker
                    .setDefaults(defaultNotificationFlags) // Defaults
                    .setLights(MMMSavedPreferences.getLedColor(mContext), DEFAULT_LED_ON_MS, DEFAULT_LED_OFF_MS) // Lights
                    .setWhen(now) // When
                    .setContentIntent(pendingIntent); // Content intent
            Bitmap iconThumbnail = null;
            if (bigImageBitmap != null) {

                // The large icon is a 160x160 center crop of the downloaded image.
                iconThumbnail = scaleCropToFit(bigImageBitmap, 160, 160);
                notificationBuilder.setLargeIcon(iconThumbnail); // Large icon
            }

            // Create a notification
            Notification publicNotification;
            // The big-picture style needs both a downloaded bitmap and the mainImage flag.
            // Otherwise BigTextStyle lets long messages expand.
            if (bigImageBitmap != null && mainImage) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(notificationBuilder);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.setBigContentTitle(appName);
                bigPictureStyle.bigLargeIcon(iconThumbnail);
                bigPictureStyle.bigPicture(bigImageBitmap);
                publicNotification = bigPictureStyle.build();
            } else {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                bigTextStyle.bigText(message);
                bigTextStyle.setBigContentTitle(appName);
                publicNotification = bigTextStyle.build();
            }

            publicNotification.flags |= (MMMSavedPreferences.isLightEnabled(mContext) ? Notification.FLAG_SHOW_LIGHTS : 0);
            // Cancel the notification automatically when the user taps it
            publicNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // campaignID is the notification ID, so a later notification of the same campaign
            // replaces the one shown. Campaign 0 pushes share one slot.
            nm.notify(campaignID, publicNotification);

        } else {
            Log.w(TAG, "Push received but no Activity was configured to be launched with it");
        }

    }

    void postSilentNotification(int screenID,
                                String screenData,
                                int campaignID,
                                String campaignTitle,
                                int triggerSource) {
        Log.d(TAG, "postSilentNotification: " +
                campaignID);

        int deleteCampaignID;

        // Saves silent campaign to inbox so the user can reference it
        String message = "";
        String image = null;
        boolean mainImage = false;
        // Every silent push, special commands included, is stored in campaignsinbox with an empty
        // message and no image before its command runs.
        saveCampaignToInbox(message, screenID, screenData, image, mainImage, campaignID, campaignTitle, true);

        // Process of possible special screen ids in silent mode
        if (screenID == SCREENID_SPECIAL_DELETECAMPAIGN) { // A special action has been requested

            // Must delete a campaign
            deleteCampaignID = 0;
            try {

                // Delete commands carry the target ID in screenData; a non-numeric or non-positive
                // value is ignored.
                deleteCampaignID = Integer.parseInt(screenData);

            } catch (Exception e) {
            }
            if (deleteCampaignID > 0) {

                // Mark campaign as deleted
                MMMCampaign.deleteCampaign(deleteCampaignID);

            }

        } else if (screenID == SCREENID_SPECIAL_DELETEGEOFENCECAMPAIGN) {

            // Must delete a geofence campaign
            deleteCampaignID = 0;
            try {

                deleteCampaignID = Integer.parseInt(screenData);

            } catch (Exception e) {
            }
            if (deleteCampaignID > 0) {

                // Mark geofence campaign as deleted
                MMMGeofenceCampaign.deleteCampaign(deleteCampaignID);

            }
        } else if (screenID == SCREENID_SPECIAL_UPDATELOTTUSSE) {

            // Must update lottusse and geofence information
            updateLottusseAndRegions(true);

        } else if (screenID == SCREENID_SPECIAL_DELETEPULLMESSAGE) { // Means we must delete a pull campaign message

            // Must delete a pull campaign message
            deleteCampaignID = 0;
            try {

                deleteCampaignID = Integer.parseInt(screenData);

            } catch (Exception e) {
            }

            if (deleteCampaignID > 0) {

                // Mark campaign as deleted
                MMMPullMessage.deleteMessage(deleteCampaignID);

            }
        } else if (screenID == SCREENID_SPECIAL_TRACKPAGEVIEW) {
            // The page view is forwarded as is; only null data is dropped.
            if (screenData != null) {
                // Must track page view
                final String fScreenData = screenData;
                Handler h1 = new Handler(Looper.getMainLooper());
                h1.post(new Runnable() {

                    public void run() {
                        for (MMMListener listener : mmmListener) {
                            listener.mmmDidReceiveSilentRequestToTrackAnalyticsPageView(fScreenData);
                        }
                    }

                });
            }
        } else if (screenID == SCREENID_SPECIAL_TRACKEVENT) {
            if (screenData != null) {
                // Event data is split on the bullet character U+2022, and the tokens fill the
                // listener arguments in order, with unused ones null. Example: "a•b" gives
                // ("a", "b", null). StringTokenizer skips empty pieces, so
                // "a••c" yields two tokens. Zero tokens, or more than three, dispatch nothing.
                StringTokenizer st = new StringTokenizer(screenData, "\u2022");
                int count = st.countTokens();
                String[] tokensArray = new String[count];
                int i = 0;
                while (st.hasMoreTokens()) {
                    tokensArray[i] = st.nextToken();
                    i++;
                }
                // Must track event
                if (tokensArray.length == 3) {
                    final String[] fScreenData = tokensArray;
                    Handler h1 = new Handler(Looper.getMainLooper());

                    h1.post(new Runnable() {

                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmDidReceiveSilentRequestToTrackAnalyticsEvent(fScreenData[0],
                                        fScreenData[1],
                                        fScreenData[2]);
                            }
                        }

                    });
                } else if (tokensArray.length == 2) {
                    final String[] fScreenData = tokensArray;
                    Handler h1 = new Handler(Looper.getMainLooper());

                    h1.post(new Runnable() {

                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmDidReceiveSilentRequestToTrackAnalyticsEvent(fScreenData[0],
                                        fScreenData[1],
                                        null);
                            }
                        }

                    });
                } else if (tokensArray.length == 1) {
                    final String[] fScreenData = tokensArray;
                    Handler h1 = new Handler(Looper.getMainLooper());

                    h1.post(new Runnable() {

                        public void run() {
                            for (MMMListener listener : mmmListener) {
                                listener.mmmDidReceiveSilentRequestToTrackAnalyticsEvent(fScreenData[0],
                                        null,
                                        null);
                            }
                        }

                    });
                }
            }
        } else {

            // Send back silent notification information
            final int fCampaignID = campaignID;
            // Any other screen ID reaches the app as an ordinary silent push, with its trigger
            // source.
            final int fScreenID = screenID;
            final String fScreenData = screenData;
            final String fCampaignTitle = campaignTitle;
            final int fTriggerSource = triggerSource;
            Handler h1 = new Handler(Looper.getMainLooper());

            h1.post(new Runnable() {

                public void run() {

                    for (MMMListener listener : mmmListener) {
                        listener.mmmAppReceivedSilentPushNotificationFromMMM(fScreenID,
                                fScreenData,
                                fCampaignID,
                                fCampaignTitle,
                                fTriggerSource);
                    }

                }

            });

        }

    }

    /**
     * Stores the campaign first, then asks for a verbose Lottusse update, so a named group's zones
     * can be loaded before regions are reassigned. Without Lottusse, the private sgf_ zone written
     * by addNewGeofenceCampaign is used directly.
     */
    void processReceivedGeofence(long triggerTime,
                                 String shortMessage,
                                 int screenID,
                                 String screenData,
                                 String thumbnail,
                                 boolean showBigPic,
                                 int campaignID,
                                 String campaignTitle,
                                 boolean isGeofenced,
                                 int geofencingVersion,
                                 long geofenceFromDate,
                                 long geofenceToDate,
                                 long geofenceRecallInterval,
                                 long geofenceMaxTriggers,
                                 long geofenceMaxTriggersPerRecall,
                                 boolean geofenceSlots,
                                 String geofenceGroup,
                                 double lat,
                                 double lng,
                                 int rad,
                                 String beaconID) {

        // Creating a new geofence and updating the geofencing table with a new campaign
        addNewGeofenceCampaign(true,
                               triggerTime,
                               shortMessage,
                               screenID,
                               screenData,
                               thumbnail,
                               showBigPic,
                               campaignID,
                               campaignTitle,
                               isGeofenced,
                               geofencingVersion,
                               geofenceFromDate,
                               geofenceToDate,
                               geofenceRecallInterval,
                               geofenceMaxTriggers,
                               geofenceMaxTriggersPerRecall,
                               geofenceSlots,
                               geofenceGroup,
                               lat,
                               lng,
                               rad,
                               beaconID);

        // Finally, after new geofences are added, we proceed to call lottusse to update the geofence regions
        updateLottusseAndRegions(true);
    }

    /**
     * Executes a HTTP request to MMM services to pull campaigns/messages for a given screen id.
     *
     * @param screenID The ID of the screen that needs to be filled.
     */
    int pullMessages(int screenID) {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        int result = R_OK;

        try {
            // Compose string and retrieve data
            String uString = "" +
                    serverUrl((stagingEnabled) ? (URL_PULL_STAGING) : (URL_PULL)) +
                    "?mid=" +
                    MMMSavedPreferences.getMID(mContext) +
                    "&screen_id=" +
                    screenID + "&last_timestamp=" + 0;
            // last_timestamp is always 0, so the server returns the full list for the screen, and
            // the rows for that screen ID are replaced as a whole below.
            URL url = new URL(uString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection
                    .HTTP_OK) {

                is = urlConnection.getInputStream();
                bos = new ByteArrayOutputStream();
                copy(is, bos);
                String campaignsString = new String(bos.toByteArray());

                try {
                    // Parse JSON
                    JSONArray arrayCampaigns = new JSONArray(campaignsString);
                    int totalAvailableCampaigns = arrayCampaigns.length();
                    List<MMMPullMessage> messages = new ArrayList<MMMPullMessage>();
                    int objectIndex = 0;
                    while (objectIndex < totalAvailableCampaigns) {

                        JSONObject auxJSONCampaignObject = arrayCampaigns.getJSONObject(objectIndex);
                        MMMPullMessage message = new MMMPullMessage();

                        if (auxJSONCampaignObject.has("id")) {
                            // A non-numeric id or screen_id throws, and the whole response then
                            // reports R_ERROR_PARSING with nothing stored.
                            message.messageId = Integer.parseInt(auxJSONCampaignObject
                                    .getString("id"));
                        }

                        if (auxJSONCampaignObject.has("campaign_title")) {
                            message.campaignTitle = auxJSONCampaignObject
                                    .getString("campaign_title");
                        }

                        if (auxJSONCampaignObject.has("title")) {
                            message.title = auxJSONCampaignObject
                                    .getString("title");
                        }

                        if (auxJSONCampaignObject.has("text_content")) {
                            message.body = auxJSONCampaignObject
                                    .getString("text_content");
                        }

                        if (auxJSONCampaignObject.has("image_url")) {
                            message.imageUrl = auxJSONCampaignObject
                                    .getString("image_url");
                        }

                        if (auxJSONCampaignObject.has("show_big_pic")) {
                            message.showBigPic = auxJSONCampaignObject
                                    .getInt("show_big_pic") == 1;
                        }

                        if (auxJSONCampaignObject.has("coupon")) {
                            message.coupon = auxJSONCampaignObject
                                    .getString("coupon");
                        }

                        if (auxJSONCampaignObject.has("screen_id")) {
                            message.screenId = Integer
                                    .parseInt(auxJSONCampaignObject
                                            .getString("screen_id"));
                        }

                        if (auxJSONCampaignObject.has("screen_data")) {
                            message.screenData = auxJSONCampaignObject.getString("screen_data");
                        }

                        if (auxJSONCampaignObject.has("timestamp")) {
                            // Dates arrive as epoch seconds, possibly fractional, and are kept in
                            // milliseconds, e.g. "12.5" → 12500. They return to whole seconds when
                            // stored.
                            message.sentTimestamp = (long) (1000.0 * Double.parseDouble(auxJSONCampaignObject
                                    .getString("timestamp")));
                        }

                        if (auxJSONCampaignObject.has("start_date")) {
                            message.startDateTimestamp = (long) (1000.0 * Double.parseDouble(auxJSONCampaignObject
                                    .getString("start_date")));
                        }

                        if (auxJSONCampaignObject.has("validity_date")) {
                            message.validityDateTimestamp = (long) (1000.0 * Double.parseDouble
                                    (auxJSONCampaignObject.getString("validity_date")));
                        }

                        message.idYoutubeVideo = auxJSONCampaignObject.optString("youtube_video");
                        message.phoneNumber = auxJSONCampaignObject.optString("call_number");
                        message.shareEmail = auxJSONCampaignObject.optString("share_email");
                        message.thumbnailSD = auxJSONCampaignObject.optString("thumbnail_sd");
                        message.thumbnailHD = auxJSONCampaignObject.optString("thumbnail_hd");
                        message.mainImageSD = auxJSONCampaignObject.optString("mainimage_sd");
                        message.mainImageHD = auxJSONCampaignObject.optString("mainimage_hd");
                        message.promotionsTileSD = auxJSONCampaignObject.optString("promotions_tile_sd");
                        message.promotionsTileHD = auxJSONCampaignObject.optString("promotions_tile_hd");
                        message.setDeviceTagsFromJSON(auxJSONCampaignObject.optJSONArray("device_tags"));
                        message.setLoyaltyTagsFromJSON(auxJSONCampaignObject.optJSONArray("loyalty_tags"));


                        messages.add(message);
                        objectIndex++;
                    }

                    // Update DB
                    MMMDatabaseHelper dbHelper = null;
                    SQLiteDatabase db = null;
                    try {
                        dbHelper = new MMMDatabaseHelper(mContext);
                        db = dbHelper.getWritableDatabase();
                        db.beginTransaction();

                        // Delete previous pull campaigns for the given screen id.
                        db.delete("pullcampaignsinbox", "si = ?", new String[]{String.valueOf(screenID)});

                        // Cycle through messages
                        for (MMMPullMessage message : messages) {
                            ContentValues values = new ContentValues();
                            values.put("p_id", message.messageId);
                            values.put("ct", (message.campaignTitle == null) ?
                                    ("") : (message.campaignTitle));
                            values.put("ts", (long)(message.sentTimestamp /
                                    1000.0)); // epoch time
                            // as an int
                            values.put("sd", (long)(message.startDateTimestamp /
                                    1000.0)); // epoch time as long
                            values.put("vd", (long)(message.validityDateTimestamp /
                                    1000.0)); // epoch time as long
                            values.put("iu", (message.imageUrl == null) ?
                                    ("") : (message.imageUrl));
                            values.put("tit", (message.title == null) ?
                                    ("") : (message.title));
                            values.put("txt", (message.body == null) ?
                                    ("") : (message.body));
                            values.put("si", message.screenId);
                            values.put("yv", (message.idYoutubeVideo == null) ?
                                    ("") : (message.idYoutubeVideo));
                            values.put("cn", (message.phoneNumber == null) ?
                                    ("") : (message.phoneNumber));
                            values.put("se", (message.shareEmail == null) ?
                                    ("") : (message.shareEmail));
                            values.put("tsd", (message.thumbnailSD == null) ?
                                    ("") : (message.thumbnailSD));
                            values.put("thd", (message.thumbnailHD == null) ?
                                    ("") : (message.thumbnailHD));
                            values.put("msd", (message.mainImageSD == null) ?
                                    ("") : (message.mainImageSD));
                            values.put("mhd", (message.mainImageHD == null) ?
                                    ("") : (message.mainImageHD));
                            values.put("psd", (message.promotionsTileSD == null) ?
                                    ("") : (message.promotionsTileSD));
                            values.put("phd", (message.promotionsTileHD == null) ?
                                    ("") : (message.promotionsTileHD));
                            values.put("co", (message.coupon == null) ?
                                    ("") : (message.coupon));
                            values.put("dt", (message.deviceTags == null) ?
                                    ("") : (message.deviceTagsToString()));
                            values.put("lt", (message.loyaltyTags == null) ?
                                    ("") : (message.loyaltyTagsToString()));

                            long cid = db.insertWithOnConflict("pullcampaignsinbox", null,
                                    values, SQLiteDatabase.CONFLICT_REPLACE);
                            if (!(cid > 0)) {
                                Log.e(TAG, "Error inserting campaign");
                            }
                        }

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
                    } finally {
                        if (db != null) {
                            try {
                                db.endTransaction();
                            } catch (Exception e) {
                            }
                        }
                        if (dbHelper != null) {
                            try {
                                dbHelper.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Update reception time
                    long maxTimeReceived = MMMPullMessage.getMaxReceptionTimestampForScreenId(screenID);
                    // Re-saves the highest reception time now present for this screen after the
                    // replacement.
                    MMMPullMessage.saveMaxReceptionTimestampForScreenId(maxTimeReceived, screenID);

                    result = R_OK;

                } catch (Exception e) {

                    result = R_ERROR_PARSING;

                }
            } else {

                result = R_ERROR_HTTP_REQUEST;

            }

        } catch (SocketTimeoutException ste) {

            result = R_ERROR_TIMEOUT;

        } catch (UnknownHostException uhe) {

            result = R_ERROR_CONNECTIVITY;

        } catch (SocketException se) {

            result = R_ERROR_CONNECTIVITY;

        } catch (Exception e) {

            Log.e(TAG, "updatePullMessages", e);

            result = R_ERROR_EXCEPTION;

        } finally {
            closeSilently(is);
            closeSilently(bos);
            disconnectSilently(urlConnection);
        }

        return result;
    }

    void reassignRegions() {
        // The busy flag is cleared only by setReassigningGeofencesFinished, after the last add or
        // remove result or when the pass cannot go on. Calls made meanwhile return at once and are
        // not queued.
        if(!reassigningRegionsGeofences) {
            reassigningRegionsGeofences = true;
            MMMDatabaseHelper dbHelper = null;
            SQLiteDatabase db;
            geofenceIdsToRemove = new ArrayList<String>();

            try {
                dbHelper = new MMMDatabaseHelper(mContext);
                db = dbHelper.getWritableDatabase();
                // Step 1 collects the region numbers of zones without a beacon ID so they can be
                // removed from location services. It then frees every zone by setting ri to 0,
                // which means the zone holds no region.
                Cursor cursor = db.query("geofencezones",
                        new String[]{"ri", "ib"},
                        "ri > 0", null, null, null, null);
                while (cursor.moveToNext()) {
                    String beaconID = cursor.getString(1);
                    if (beaconID == null || beaconID.length() == 0) { // GEO
                        geofenceIdsToRemove.add(
                                String.valueOf(cursor.getInt(0))
                        );
                    }
                }
                closeSilentlyCursor(cursor);

                // Remove region assignations for those
                ContentValues values = new ContentValues();
                values.put("ri", 0);
                db.update("geofencezones", values, null, null);
            } catch (Exception e) {
                Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                    }
                }
            }

            geofencesToAdd = new ArrayList<Geofence>();
            db = null;
            dbHelper = null;
            try {
                dbHelper = new MMMDatabaseHelper(mContext);
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();

                // Ranking uses |Δlat| + |Δlng| in micro-degrees, not ground distance. A zone 0.01°
                // north (10000 units) ranks the same as one 0.01° east, although east-west degrees
                // shrink away from the equator. Only zones whose group has a campaign are
                // candidates, measured from the stored location.
                int lat = coordinateToInteger(MMMSavedPreferences.getLocationLatitude(mContext));
                int lng = coordinateToInteger(MMMSavedPreferences.getLocationLongitude(mContext));

                // Nearest 20 zones with campaigns
                Cursor cursor = db.rawQuery(
                        "SELECT DISTINCT f.`g_id` as g_id," +
                                " f.`lat` as lat," +
                                " f.`lng` as lng," +
                                " f.`rad` as rad," +
                                " f.`n` as n," +
                                " f.`ib` as ib" +
                            " FROM geofencezones as f, geofencecampaigns as c" +
                            " WHERE c.`gg_id` = f.`gg_id`" +
                            " ORDER BY (ABS(lat - ?) + ABS(lng - ?)) LIMIT 20",
                        new String[] { String.valueOf(lat), String.valueOf(lng)}
                );
                // Region numbers restart at 1 on every pass, so the adds reuse the IDs removed in
                // step 1. Removal must therefore finish before adding, and the REMOVE_THEN_ADD
                // state orders that.
                int assignedRegionID = 1;
                while (cursor.moveToNext()) {
                    int g_id = cursor.getInt(cursor.getColumnIndex("g_id"));
                    final double geofLat = coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lat")));
                    final double geofLng = coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lng")));
                    final float geofRad =cursor.getInt(cursor.getColumnIndex("rad"));
                    cursor.getString(cursor.getColumnIndex("ib"));
                    // The query already returns at most 20 rows; this check keeps region numbers
                    // within 1..20 regardless.
                    if (assignedRegionID <= 20) {
                        // Assign a region to this zone
                        ContentValues values = new ContentValues();
                        values.put("ri", assignedRegionID);
                        // checkRegion and setMMMUserLocationToGeofence find the zone by this
                        // number when its geofence fires.
                        db.update("geofencezones", values, "g_id = ?", new String[]{String.valueOf(g_id)});
                        // Add to list of geofences
                        Geofence geofenceToAdd = new Geofence.Builder()
                                // Set the request ID of the geofence. This is a string to identify this
                                // geofence.
                                .setRequestId(String.valueOf(assignedRegionID))
                                // Set the transition type
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                // Set the circular region of this geofence
                                .setCircularRegion(geofLat, geofLng, geofRad)
                                // Set the expiration duration of the geofence
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                // Finally, create the geofence from the Builder object
                                .build();
                        geofencesToAdd.add(geofenceToAdd);

                        assignedRegionID++;
                    } else {
                        break;
                    }
                }
                closeSilentlyCursor(cursor);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                    }
                }
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Update for the remaining geofences if there's any
            boolean remove = !geofenceIdsToRemove.isEmpty();
            // When there is nothing to add or remove, the busy flag is cleared here. Otherwise the
            // last geofence result clears it.
            boolean add = !geofencesToAdd.isEmpty();
            if(!add && !remove) {
                setReassigningGeofencesFinished();
            } else {
                if(remove) {
                    if(!add) {
                        mGeofenceRequestType = GEOFENCE_REQUEST_TYPE.REMOVE;
                    } else {
                        mGeofenceRequestType = GEOFENCE_REQUEST_TYPE.REMOVE_THEN_ADD;
                    }

                    // The request continues from mGeofenceRequestType, either directly in the else
                    // branch or from onConnected once connect() has run.
                    if (!getGoogleApiClient().isConnected()) {
                        // Execute asynchronously
                        getGoogleApiClient().connect();
                    } else {
                        // Google client already present, let's continue
                        removeGeofences();
                    }
                } else {
                    mGeofenceRequestType = GEOFENCE_REQUEST_TYPE.ADD;
                    if (!getGoogleApiClient().isConnected()) {
                        getGoogleApiClient().connect(); // Called asynchronously
                    } else {
                        addGeofences();
                    }
                }
            }
        }
    }

    void refreshDuplicatesTable() {
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            // pushTime is in epoch seconds, and rows older than 86,400 s are removed. With now =
            // 1,000,000 every row below 913,600 goes.
            db.delete("duplicates",
                    "pushTime < " + (((long)(System
                            .currentTimeMillis()/ 1000.0)) - DUPLICATE_MESSAGE_LIFETIME),
                    null);
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Register the device for push notifications. MMM is marked as enabled and a Firebase token is requested,
     * which is then sent to the MMM server in a check-in.
     */
    public void registerForPushNotifications() {
        // Set flags to register
        MMMSavedPreferences.setMMMEnabled(mContext, true);

        // Register with FCM
        MMMSavedPreferences.getMID(mContext);
        registerGCM();
    }

    void registerGCM() {

        // Get a Firebase Cloud Messaging token for this Android client.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();

                // Store submitted token and proceed to check-in
                onTokenUpdated(newToken);

                // Notify library user about successful token registration
                for (MMMListener listener : mmmListener) {
                    listener.gcmRegistrationSuccess(newToken);
                }
            }
        });

    }

    /**
     * Removes all the listeners attached to receive inbox related events.
     */
    public void removeAllMMMListener() {
        mmmListener.clear();
    }

    /**
     * Removes all the listeners attached to receive pull events.
     */
    public void removeAllMMMPullMessagesListener() {
        mmmPullMessagesListener.clear();
    }

    /**
     * Removes by the region-number IDs collected in reassignRegions. With none to remove it moves
     * to the next step as if removal had finished.
     */
    void removeGeofences() {

        // Check permissions; without them the pass ends here, as in addGeofences
        if (!checkPermission()) {
            setReassigningGeofencesFinished();
            return;
        }

        if (!geofenceIdsToRemove.isEmpty()) {
            LocationServices.GeofencingApi.removeGeofences(getGoogleApiClient(), geofenceIdsToRemove)
                    .setResultCallback(removeGeofencesCallback);
        } else {
            checkIfFinishedAfterRemovingGeofences();
        }
    }

    /**
     * Remove the listener responsible for listening to inbox related events
     *
     * @param mmmListener The callback listener for inbox related events
     */
    public void removeMMMListener(MMMListener mmmListener) {
        if (this.mmmListener.contains(mmmListener)) {
            this.mmmListener.remove(mmmListener);
        }
    }

    /**
     * Removes a Pull Listener added with <code>addMMMPullMessagesListener()</code> method.
     *
     * @param listener The listener to be removed.
     */
    public void removeMMMPullMessagesListener(MMMPullMessagesListener listener) {
        if (this.mmmPullMessagesListener.contains(listener)) {
            mmmPullMessagesListener.remove(listener);
        }
    }

    public void requestLocationPermissions(Activity activity, int id) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, id);
    }

    void saveCampaignToInbox(final String message,
                             final int screenID,
                             final String screenData,
                             final String image,
                             final boolean mainImage,
                             final int campaignID,
                             final String campaignTitle,
                             final boolean isSilent) {
        long receivedTime = System.currentTimeMillis();
        long maxValidity = MMMCampaign.getMaxValidityOffset();
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db;
        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            // Save campaign in Inbox
            ContentValues values = new ContentValues();
            values.put("c_id", campaignID);
            values.put("ct", (campaignTitle == null) ?
                    "" : campaignTitle);
            values.put("sm", (message == null) ? "" : message);
            values.put("si", screenID);
            values.put("sd", (screenData == null) ?
                    "" : screenData);
            values.put("iu", (image == null) ?
                    "" : image);
            values.put("sbp", mainImage ? 1 : 0);
            values.put("rd", (long)(receivedTime /
                    1000.0)); // epoch time as an int

            // maxValidity is added to a millisecond time before dividing, so it must be in
            // milliseconds. Example: received at 10,000 ms plus 5,000 ms gives vd 15.
            values.put("vd", (long)((receivedTime +
                    maxValidity) / 1000.0)); // epoch time as an int

            // Silent campaigns go to the main inbox table, the rest to the push inbox table
            String tableName = isSilent ? "campaignsinbox" :
                    "pushcampaignsinbox";
            // CONFLICT_REPLACE means storing a campaign again overwrites the clashing row, which
            // refreshes its reception and validity times.
            long cid = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (!(cid > 0)) {
                Log.e(TAG, "Error inserting read campaign");
            }
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Center crop: scales so both sides cover the target, then cuts out the middle.
     * postNotification uses it for the 160x160 large icon.
     */
    Bitmap scaleCropToFit(Bitmap original, int targetWidth, int targetHeight) {
        // Source image size
        int width = original.getWidth();
        int height = original.getHeight();

        // Compute the scaling factors
        float scaleX = (float) targetWidth / width;
        float scaleY = (float) targetHeight / height;

        // Scale by the larger factor so the target is covered, then crop the centered excess
        float scaledWidth, scaledHeight;
        int dx, dy;
        // Example: 320x200 into 160x160 gives scaleX 0.5 and scaleY 0.8, so the else branch scales
        // to 256x160 and crops from x = 48. A 200x400 image gives 0.8 and 0.4, scales to 160x320
        // and crops from y = 80.
        if (scaleX > scaleY) {

            scaledWidth = targetWidth;
            scaledHeight = scaleX * height;
            dy = (int) ((scaledHeight - targetHeight) / 2.0F);
            dx = 0;

        } else {

            scaledHeight = targetHeight;
            scaledWidth = scaleY * width;
            dx = (int) ((scaledWidth - targetWidth) / 2.0F);
            dy = 0;

        }

        Bitmap scaled = Bitmap.createScaledBitmap(original, (int) scaledWidth, (int) scaledHeight, true);
        Bitmap dest = Bitmap.createBitmap(scaled, dx, dy, targetWidth, targetHeight);

        // Release the intermediate scaled bitmap, unless it is the original or the result itself
        if (scaled != dest && scaled != original) {
            // createScaledBitmap can return the original when the size is unchanged, and
            // createBitmap can return its source when the crop covers it entirely. Recycling
            // either would destroy the caller's bitmap or the result.
            scaled.recycle();
        }

        return dest;
    }

    /**
     * Add custom tags to be delivered to MMM core from the application, and be used to create segmentation of users
     * for the sending of campaigns.
     *
     * @param tag   a string containing the name of the custom tag to define.
     * @param value a string containing the value of the tag to be set, or <i>null</i> to remove it.
     * @throws IllegalArgumentException if <code>tag</code> is null.
     */
    public void setCustomTag(String tag, String value) {

        // Check for non null tag value
        if (tag == null) {
            throw new IllegalArgumentException("Custom tag key must be a String");
        }

        // Do we have to remove?
        if (value == null) {

            // Remove in memory
            customTags.remove(tag);

            // Remove from SharedPreferences
            SharedPreferences preferences = mContext.getSharedPreferences(MMM_CUSTOM_TAGS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(tag);
            // commit() writes synchronously on the calling thread. The in-memory map is already
            // changed, so getCustomTag sees the new value even if the write fails.
            editor.commit();

        } else {

            // Add in memory
            customTags.put(tag, value);

            // Store in SharedPreferences
            SharedPreferences preferences = mContext.getSharedPreferences(MMM_CUSTOM_TAGS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(tag, value);
            editor.commit();

        }

    }

    void setMMMUserLocationToGeofence(Geofence geofence) {
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getReadableDatabase();
            int regionID = Integer.parseInt(geofence.getRequestId());

            Cursor cursor = db.query("geofencezones",
                    new String[]{"lat", "lng", "rad"},
                    "ri = ?",
                    new String[]{String.valueOf(regionID)},
                    null, null, null);

            if (cursor.moveToFirst()) {
                final double lat = coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lat")));
                final double lng = coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lng")));
                final int rad = cursor.getInt(cursor.getColumnIndex("rad"));
                Location bestZone = new Location("");
                bestZone.setLatitude(lat);
                bestZone.setLongitude(lng);
                Location currentPos = new Location("");
                currentPos.setLatitude(MMMSavedPreferences.getLocationLatitude(mContext));
                currentPos.setLongitude(MMMSavedPreferences.getLocationLongitude(mContext));

                // distanceTo returns meters, compared with the zone radius in meters. Example:
                // with radius 200, a stored position 350 m away is moved to the center, while one
                // 150 m away is kept.
                double distance = bestZone.distanceTo(currentPos);
                if (distance > rad) {
                    // The stored location is out of the geofence, move it to the geofence center
                    MMMSavedPreferences.setLocationLatitude(mContext, lat);
                    MMMSavedPreferences.setLocationLongitude(mContext, lng);
                }
            }
            closeSilentlyCursor(cursor);

        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Ends a reassignment: clears the pending request type and lets reassignRegions run again.
     */
    void setReassigningGeofencesFinished() {
        mGeofenceRequestType = GEOFENCE_REQUEST_TYPE.NONE;
        reassigningRegionsGeofences = false;
    }

    /**
     * Sets the <code>Activity</code> to be launched when a push message is tapped with the given <code>screenID</code>
     * identifier.
     *
     * @param screenIDIdentifier Screen ID identifier that will differentiate the target screen to be associated to this
     *                           Activity and the push received with this id.
     * @param activityToLaunch   The Activity to be launched via its class
     * @throws IllegalArgumentException if <code>screenIDIdentifier</code> is a reserved screen ID.
     */
    public void setScreenToLauchForID(int screenIDIdentifier,
                                      Class<?> activityToLaunch) {
        if (screenIDIdentifier == SCREENID_SPECIAL_OPENURL ||
                screenIDIdentifier == SCREENID_SPECIAL_DELETECAMPAIGN ||
                screenIDIdentifier == SCREENID_SPECIAL_DELETEGEOFENCECAMPAIGN ||
                screenIDIdentifier == SCREENID_SPECIAL_UPDATELOTTUSSE ||
                screenIDIdentifier == SCREENID_SPECIAL_DELETEPULLMESSAGE ||
                screenIDIdentifier == SCREENID_SPECIAL_TRACKPAGEVIEW ||
                screenIDIdentifier == SCREENID_SPECIAL_TRACKEVENT) {
            throw new IllegalArgumentException("Can't use reserved screen ID");
        }
        // Registering the same ID again replaces the earlier Activity. Reserved IDs 1001-1007 are
        // rejected above because they carry commands, not screens.
        getActivitiesToLaunch().put(screenIDIdentifier, activityToLaunch);
    }

    /**
     * Set to point to staging or production servers
     *
     * @param enable true for staging, false for production servers
     */
    public void setStagingEnabled(boolean enable) {

        // Read when each request URL is built, so the switch affects later requests only.
        stagingEnabled = enable;

    }

    /**
     * Utility method to simulate geofence triggers in development time.
     */
    public void simulateGeofenceReceived(String message,
                                  int screenID,
                                  String screenData,
                                  String image,
                                  boolean mainImage,
                                  int campaignID,
                                  String campaignTitle,
                                  boolean isGeofenced,
                                  long geofenceFromDate,
                                  long geofenceToDate,
                                  long geofenceRecallInterval,
                                  long geofenceMaxTriggers,
                                  long geofenceMaxTriggersPerRecall,
                                  boolean geofenceSlots,
                                  String geofenceGroup,
                                  double lat,
                                  double lng,
                                  int rad,
                                  String beaconID) {
        // A reception time of 0 becomes now, and the geofencing version is forced to 1. As with a
        // real silent geofence push, the campaign is stored and listeners are told. A notification
        // appears only later, when checkRegion runs for an entered zone.
        processReceivedGeofence(0,
                message,
                screenID,
                screenData,
                image,
                mainImage,
                campaignID,
                campaignTitle,
                isGeofenced,
                GEOFENCING_VERSION,
                geofenceFromDate,
                geofenceToDate,
                geofenceRecallInterval,
                geofenceMaxTriggers,
                geofenceMaxTriggersPerRecall,
                geofenceSlots,
                geofenceGroup,
                lat,
                lng,
                rad,
                beaconID);
    }

    /**
     * Invoke this method when your user wants to deregister from push notifications.
     */
    public void unregisterForPushNotifications() {
        // Set flags to unregister
        MMMSavedPreferences.setMMMEnabled(mContext, false);
        unregisterGCM();
    }

    void unregisterGCM() {

        Log.d(TAG, "Unregistering from FCM");

        // Listeners are called synchronously on the caller's thread, with the stored token, before
        // the check-in is queued. The Firebase token itself is not deleted; the server just
        // receives an empty token.
        for (MMMListener listener : mmmListener) {

            listener.gcmUnregistrationSuccess(MMMSavedPreferences.getToken(mContext));

        }

        // Checkin MMM
        asyncMMMCheckin("", false);

    }

    void updateGeofenceGroupInDB(String gid, JSONArray geofencesInGroup, SQLiteDatabase db) throws JSONException {
        if(geofencesInGroup != null) {

            // ... is the geofence group in db?
            Cursor cursor = db.query("geofencegroups",
                    new String[]{"gg_id"},
                    "gg = ?",
                    new String[]{gid}, null, null, null);
            if (cursor.moveToFirst()) {
                // The group's zones are replaced as a whole: every existing zone of the group is
                // deleted, then each array entry is inserted. A group name missing from the table
                // changes nothing, and a null array leaves the zones untouched.
                long geofenceGroupId = cursor.getLong(0);

                // We clean the current regions of this group from the DB
                db.delete("geofencezones",
                        "gg_id = ?",
                        new String[]{String.valueOf(geofenceGroupId)});

                // Proceed to parse geofences and insert into database geofence info
                for(int i = 0; i<geofencesInGroup.length(); i++) {
                    JSONObject geofence = geofencesInGroup.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    // lat, lng and rad default to 0 when missing. rad is truncated to whole
                    // meters, e.g. 150.9 → 150.
                    values.put("lat",
                            coordinateToInteger(geofence.optDouble("lat",0.0)));
                    values.put("lng",
                            coordinateToInteger(geofence.optDouble("lng",0.0)));
                    values.put("rad",
                            (int)geofence.optDouble("rad",0.0));
                    values.put("gg_id", geofenceGroupId);
                    // optString gives "" for a missing key, so a missing name or ib is stored as
                    // empty; an empty ib marks a GPS zone.
                    values.put("n", ((geofence.optString("name") != null) ?
                            geofence.optString("name") : ""));
                    values.put("ib", ((geofence.optString("ib") != null) ?
                            geofence.optString("ib") : ""));
                    String bushnessHoursStr = null;
                    // Business hours are stored as the JSON text of the bh object, and checkRegion
                    // parses it again. A missing or non-object bh is stored as "".
                    if(geofence.optJSONObject("bh")!=null){
                        bushnessHoursStr = geofence.optJSONObject("bh").toString();
                    }
                    values.put("bh",
                            ((bushnessHoursStr!=null) ? bushnessHoursStr : ""));
                    long cid = db.insertWithOnConflict("geofencezones",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if(!(cid>0)) {
                        Log.e(TAG, "Error inserting geofence");
                    }
                }
            }
            closeSilentlyCursor(cursor);
        }
    }

    /**
     * Updates the geofence groups stored on the app and re-assign closest regions.
     * @param result The result of the Lottusse update, or <i>null</i>
     * @param verbose Whether to update every group with known Lottusse contents, not only the updated ones
     */
    void updateGeofenceGroupsAndRegions(LottusseUpdateResult result, boolean verbose) {
        updateGeofenceGroupsInDB(result, verbose);
        updateRegions();
    }

    void updateGeofenceGroupsInDB(LottusseUpdateResult result, boolean verbose) {
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Get all the stored geofence group names
            List<String> gids = new ArrayList<String>();
            // Names are collected, and the cursor closed, before any zone is rewritten. Without a
            // Lottusse instance nothing more happens and the stored zones stay.
            Cursor cursor = db.query("geofencegroups",
                    new String[]{"gg"},
                    null, null, null, null, null);
            while(cursor.moveToNext()) {
                String gid = cursor.getString(0);
                if(gid!=null && gid.length()>0) {
                    gids.add(gid);
                }
            }
            closeSilentlyCursor(cursor);

            // Proceed the info regarding regions in each gid
            if (lottusse != null) {
                for (String gid : gids) {

                    LottusseUpdateStatus status = LottusseUpdateStatus.UPDATED;
                    if(result!=null) {
                        status = result.globalContentUpdateResult(geofenceGroupNameToLottusseFilename(gid));
                    }
                    // Reads as (verbose && status != UNKNOWN_CONTENT_NAME_ERROR) || status ==
                    // UPDATED. With no result every status is UPDATED, so every group is
                    // refreshed. With a result, verbose refreshes every group Lottusse knows,
                    // while non-verbose refreshes only those reported UPDATED.
                    if(verbose && status!=LottusseUpdateStatus.UNKNOWN_CONTENT_NAME_ERROR || status==LottusseUpdateStatus.UPDATED) {
                        LottusseStructuredContent geofencesUpdate =
                                lottusse.getGlobalStructuredContent(geofenceGroupNameToLottusseFilename(gid));

                        // Proceed to update Geofence Group and populate with its regions
                        if(geofencesUpdate!=null) {
                            updateGeofenceGroupInDB(gid,
                                                    geofencesUpdate.getContent().optJSONArray("geofences"),
                                                    db);
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
            // The force flag is one-shot and is cleared after every run, success or not. The next
            // Lottusse callback is therefore non-verbose unless updateLottusseAndRegions sets the
            // flag again.
            flagForceUpdating = false;
        }
    }

    int updateInboxAndGeofences() {

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;

        int result;

        try {
            // Compose string and retrieve data
            String uString = "" +
                    serverUrl((stagingEnabled) ? (URL_INBOXANDGEOFENCES_STAGING) : (URL_INBOXANDGEOFENCES)) +
                    "?mid=" +
                    MMMSavedPreferences.getMID(mContext) +
                    "&last_inbox_timestamp=" +
                    ((long)(MMMCampaign.getMaxReceptionTimestamp()/1000.0)) +
                    "&last_geofences_timestamp=" +
                    0;
            // last_inbox_timestamp sends the newest stored inbox time in seconds, so only newer
            // inbox items come back. last_geofences_timestamp is always 0, so every geofence
            // campaign is sent again; that is why the table is emptied before reinserting.
            URL url = new URL(uString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection
                    .HTTP_OK) {

                is = urlConnection.getInputStream();
                bos = new ByteArrayOutputStream();
                copy(is, bos);
                String inboxString = new String(bos.toByteArray());

                // Parse JSON
                try {
                    JSONObject pullDict = new JSONObject(inboxString);
                    JSONArray arrayPull = pullDict.optJSONArray("inbox");
                    // A response without an inbox array throws here and reports R_ERROR_PARSING,
                    // and nothing from it is stored.
                    int totalAvailableItems = arrayPull.length();
                    List<MMMPullMessage> pulledMessages = new ArrayList<MMMPullMessage>();
                    int objectIndex = 0;
                    while (objectIndex < totalAvailableItems) {

                        JSONObject auxJSONCampaignObject = arrayPull.getJSONObject(objectIndex);
                        MMMPullMessage message = new MMMPullMessage();

                        if (auxJSONCampaignObject.has("id")) {
                            message.messageId = Integer.parseInt(auxJSONCampaignObject
                                    .getString("id"));
                        }

                        if (auxJSONCampaignObject.has("campaign_title")) {
                            message.campaignTitle = auxJSONCampaignObject
                                    .getString("campaign_title");
                        }

                        if (auxJSONCampaignObject.has("title")) {
                            message.title = auxJSONCampaignObject
                                    .getString("title");
                        }

                        if (auxJSONCampaignObject.has("text_content")) {
                            message.body = auxJSONCampaignObject
                                    .getString("text_content");
                        }

                        if (auxJSONCampaignObject.has("image_url")) {
                            message.imageUrl = auxJSONCampaignObject
                                    .getString("image_url");
                        }

                        if (auxJSONCampaignObject.has("show_big_pic")) {
                            message.showBigPic = auxJSONCampaignObject
                                    .getInt("show_big_pic") == 1;
                        }

                        if (auxJSONCampaignObject.has("coupon")) {
                            message.coupon = auxJSONCampaignObject
                                    .getString("coupon");
                        }

                        if (auxJSONCampaignObject.has("screen_id")) {
                            message.screenId = Integer
                                    .parseInt(auxJSONCampaignObject
                                            .getString("screen_id"));
                        }

                        if (auxJSONCampaignObject.has("screen_data")) {
                            message.screenData = auxJSONCampaignObject.getString("screen_data");
                        }

                        if (auxJSONCampaignObject.has("timestamp")) {
                            message.sentTimestamp = (long) (1000.0 * Double.parseDouble(auxJSONCampaignObject
                                    .getString("timestamp")));
                        }

                        if (auxJSONCampaignObject.has("start_date")) {
                            message.startDateTimestamp = (long) (1000.0 * Double.parseDouble(auxJSONCampaignObject
                                    .getString("start_date")));
                        }

                        if (auxJSONCampaignObject.has("validity_date")) {
                            message.validityDateTimestamp = (long) (1000.0 * Double.parseDouble
                                    (auxJSONCampaignObject.getString("validity_date")));
                        }

                        pulledMessages.add(message);
                        objectIndex++;

                    }

                    // Sort messages
                    Collections.sort(pulledMessages, new Comparator<MMMPullMessage>() {
                        @Override
                        public int compare(MMMPullMessage lhs, MMMPullMessage rhs) {
                            // Order by campaign ID
                            return (lhs.messageId - rhs.messageId);
                        }
                    });

                    // Check if it's first inbox request
                    boolean isFirstInboxRequest = MMMSavedPreferences.isFirstInboxRequest(mContext);

                    // Ordered campaigns, so populate database
                    MMMDatabaseHelper dbHelper = null;
                    SQLiteDatabase db = null;
                    try {
                        dbHelper = new MMMDatabaseHelper(mContext);
                        db = dbHelper.getWritableDatabase();
                        db.beginTransaction();

                        // Cycle through messages
                        for (MMMPullMessage message : pulledMessages) {
                            ContentValues values = new ContentValues();
                            values.put("c_id", message.messageId);
                            values.put("ct", (message.campaignTitle == null) ? ("") : (message.campaignTitle));
                            values.put("sm", (message.body == null) ?
                                    ("") : (message.body));
                            values.put("si", message.screenId);
                            values.put("sd", (message.screenData == null) ? ("") : (message.screenData));
                            values.put("iu", (message.imageUrl ==
                                    null) ? ("") : (message.imageUrl));
                            values.put("sbp", message.showBigPic ? 1 :
                                    0);
                            values.put("rd", (long)(message.sentTimestamp / 1000.0)); // epoch time
                            // as an int
                            values.put("vd", (long)(message.validityDateTimestamp / 1000.0)); // epoch time as an int

                            // The first inbox request goes to the main inbox table, later ones to the push inbox
                            // table
                            String tableName =  isFirstInboxRequest ?
                                    "campaignsinbox" :
                                    "pushcampaignsinbox";
                            long cid = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                            if (!(cid > 0)) {
                                Log.e(TAG, "Error inserting campaign");
                            }
                        }

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
                    } finally {
                        if (db != null) {
                            try {
                                db.endTransaction();
                            } catch (Exception e) {
                            }
                        }
                        if (dbHelper != null) {
                            try {
                                dbHelper.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Set first inbox request to false no matter the previous state of this flag.
                    MMMSavedPreferences.setFirstInboxRequest(mContext, false);

                    // Update reception time
                    long maxTimeReceived = MMMCampaign.getMaxReceptionTimestamp();
                    MMMCampaign.saveMaxReceptionTimestamp(maxTimeReceived);

                    // Parse geofence campaigns
                    // Erase geofence campaigns database
                    dbHelper = null;
                    db = null;
                    try {
                        dbHelper = new MMMDatabaseHelper(mContext);
                        db = dbHelper.getWritableDatabase();
                        db.beginTransaction();

                        // All geofence campaigns are dropped and rebuilt from this response.
                        // Trigger counters are kept because they live in preferences.
                        db.delete("geofencecampaigns", null, null);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
                    } finally {
                        if (db != null) {
                            try {
                                db.endTransaction();
                            } catch (Exception e) {
                            }
                        }
                        if (dbHelper != null) {
                            try {
                                dbHelper.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // A missing geofences array throws here after the inbox is written and the
                    // geofence table emptied; the result is R_ERROR_PARSING.
                    JSONArray arrayGeofences = pullDict.optJSONArray("geofences");
                    int totalAvailableGeofences = arrayGeofences.length();
                    // Each campaign is stored with notify false, so listeners hear nothing during
                    // a sync. Groups and zones are created as they are for a push.
                    for (int i = 0; i < totalAvailableGeofences; i++) {
                        JSONObject messageDict = arrayGeofences.getJSONObject(i);

                        String geofenceMessage = "";
                        if (messageDict.has("sm")) {
                            geofenceMessage = messageDict.getString("sm");
                        }

                        String geofenceCampaignTitle = "";
                        if (messageDict.has("ct")) {
                            geofenceCampaignTitle = messageDict.getString("ct");
                        }

                        int geofenceScreenID;
                        try {

                            geofenceScreenID = Integer.parseInt(messageDict.getString("si"));

                        } catch (Exception e) {
                            geofenceScreenID = 0;
                        }

                        String geofenceScreenData = "";
                        if (messageDict.has("sd")) {
                            geofenceScreenData = messageDict.getString("sd");
                        }

                        String geofenceImage = "";
                        if (messageDict.has("thumb")) {
                            geofenceImage = messageDict.getString("thumb");
                        }

                        boolean geofenceBigPic = false;
                        try {

                            geofenceBigPic = messageDict.getInt("sbp") == 1;

                        } catch (Exception e) {
                        }

                        int geofenceCampaignID;
                        try {

                            geofenceCampaignID = Integer.parseInt(messageDict.getString("ci"));

                        } catch (Exception e) {
                            geofenceCampaignID = 0;
                        }

                        int geofencingVersion = 0;
                        boolean isGeofenced;
                        try {
                            geofencingVersion = Integer.parseInt(messageDict.getString("gv"));
                            // geofencingVersion stays 0 when gv is missing or non-numeric.
                            isGeofenced = geofencingVersion > 0;
                        } catch (Exception e) {
                            isGeofenced = false;
                        }

                        long triggerTime = 0;
                        try {
                            triggerTime = 1000 * Long.parseLong(messageDict.getString("ts"));
                        } catch (Exception e) {
                        }
                        long geofenceFromDate = 0;
                        try {
                            geofenceFromDate = 1000 * Long.parseLong(messageDict.getString("gf"));
                        } catch (Exception e) {
                        }
                        long geofenceToDate = 0;
                        try {
                            geofenceToDate = 1000 * Long.parseLong(messageDict.getString("gt"));
                        } catch (Exception e) {
                        }
                        long geofenceRecallInterval = 0;
                        try {
                            geofenceRecallInterval = Integer.parseInt(messageDict.getString("gr"));
                        } catch (Exception e) {
                        }
                        long geofenceMaxTriggers = 0;
                        try {
                            geofenceMaxTriggers = Integer.parseInt(messageDict.getString("gs"));
                        } catch (Exception e) {
                        }
                        long geofenceMaxTriggersPerRecall = 0;
                        try {
                            geofenceMaxTriggersPerRecall = Integer.parseInt(messageDict.getString("mt"));
                        } catch (Exception e) {
                        }
                        boolean geofenceSlots = false;
                        try {
                            geofenceSlots = Integer.parseInt(messageDict.getString("bh")) == 1;
                        } catch (Exception e) {
                        }
                        String geofenceGroup = "";
                        if (messageDict.has("gg")) {
                            geofenceGroup = messageDict.getString("gg");
                        }

                        double lat = 0;
                        try {
                            lat = Double.parseDouble(messageDict.getString("glat"));
                        } catch (Exception e) {
                        }
                        double lng = 0;
                        try {
                            lng = Double.parseDouble(messageDict.getString("glng"));
                        } catch (Exception e) {
                        }
                        int rad = 0;
                        try {
                            rad = Integer.parseInt(messageDict.getString("grad"));
                        } catch (Exception e) {
                        }
                        String beaconID = "";
                        if (messageDict.has("ib")) {
                            beaconID = messageDict.getString("ib");
                        }

                        // Creating a new geofence and/or updating the geofencing table with the campaign
                        addNewGeofenceCampaign(false,
                                               triggerTime,
                                geofenceMessage,
                                geofenceScreenID,
                                geofenceScreenData,
                                geofenceImage,
                                geofenceBigPic,
                                geofenceCampaignID,
                                geofenceCampaignTitle,
                                isGeofenced,
                                geofencingVersion,
                                geofenceFromDate,
                                geofenceToDate,
                                geofenceRecallInterval,
                                geofenceMaxTriggers,
                                geofenceMaxTriggersPerRecall,
                                geofenceSlots,
                                geofenceGroup,
                                lat,
                                lng,
                                rad,
                                beaconID);
                    }
                    // Update reception time for geofences
                    MMMGeofenceCampaign.saveMaxReceptionTimestamp(MMMGeofenceCampaign.getMaxReceptionTimestamp());
                    // Register the zones of the geofence campaigns received, as a geofence push does
                    updateLottusseAndRegions(true);

                    result = R_OK;

                } catch (Exception e) {

                    result = R_ERROR_PARSING;

                }

            } else {

                result = R_ERROR_HTTP_REQUEST;

            }

        } catch (SocketTimeoutException ste) {

            result = R_ERROR_TIMEOUT;

        } catch (UnknownHostException uhe) {

            result = R_ERROR_CONNECTIVITY;

        } catch (SocketException se) {

            result = R_ERROR_CONNECTIVITY;

        } catch (Exception e) {

            Log.e(TAG, "updatePullMessages", e);

            result = R_ERROR_EXCEPTION;

        } finally {
            closeSilently(is);
            closeSilently(bos);
            disconnectSilently(urlConnection);
        }

        return result;

    }

    void updateLottusseAndRegions(boolean verbose) {
        Log.d(TAG, "Updating Lottusse and Regions");
        if(lottusse != null) {
            // flagForceUpdating carries verbose to lottusseUpdateFinished. A second call before
            // that callback overwrites it.
            flagForceUpdating = verbose;
            lottusse.updateLottusseContents();
        } else {
            // Without Lottusse there is nothing to fetch, so regions are recomputed from what is
            // stored.
            flagForceUpdating = false;
            updateRegions();
        }
    }

    /**
     * Individual registration of the app for MMM push notifications.
     * This method is useful if you are handling during the Activity life cycle, whether the app has or not
     * registered for push.
     */
    public void updateMMMRegistrationStatus() {
        boolean enabled = MMMSavedPreferences.isMMMEnabled(mContext);
        // Re-applies the stored choice: enabled asks Firebase for a token again and checks in,
        // while disabled sends an empty-token check-in.
        if (enabled) {
            registerForPushNotifications();
        } else {
            unregisterForPushNotifications();
        }
    }

    /**
     * Asynchronously executes a pull request to MMM services to update an internal database with the campaigns for
     * a given screen id.
     *
     * @param screenID The id of the screen to be updated.
     */
    public void updatePullMessages(final int screenID) {

        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {

                int status = pullMessages(screenID);

                if (status == R_OK) {

                    // These callbacks run on this background thread, so listeners must switch
                    // threads before touching UI.
                    for (MMMPullMessagesListener listener : mmmPullMessagesListener) {
                        listener.mmmPullMessagesUpdateSuccess(screenID);
                    }

                } else {

                    // Updating pull messages has failed for some reason, so listeners should be notified
                    for (MMMPullMessagesListener listener : mmmPullMessagesListener) {
                        listener.mmmPullMessagesUpdateFailure();
                    }

                }

            }

        });

    }

    /**
     * Removes expired geofence campaigns and the groups and zones left without campaigns, performs a check-in
     * and re-assigns the closest regions.
     */
    void updateRegions() {
        long nowSeconds = (long)(System.currentTimeMillis() / 1000.0);
        MMMDatabaseHelper dbHelper = null;
        SQLiteDatabase db;

        try {
            dbHelper = new MMMDatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            // Campaigns whose gt, in epoch seconds, has passed are dropped first, so groups left
            // without campaigns are caught by the count below.
            db.delete("geofencecampaigns",
                    "gt < ?",
                    new String[]{String.valueOf(nowSeconds)});
            // The LEFT JOIN keeps groups without campaigns and gives them camp_count 0. Those
            // groups and their zones are then deleted, so zones never outlive their last campaign.
            Cursor cursor = db.rawQuery("" +
                    "SELECT g.`gg_id` as gg_id," +
                      " count(c.`c_id`) as camp_count" +
                    " FROM geofencegroups as g" +
                    " left join geofencecampaigns as c on (c.`gg_id` = g.`gg_id`)" +
                    " group by g.`gg_id`", null);
            while(cursor.moveToNext()) {
                int gg_id = cursor.getInt(cursor.getColumnIndex("gg_id"));
                int camp_count = cursor.getInt(cursor.getColumnIndex("camp_count"));
                if(camp_count==0) {
                    // Delete from zones and groups
                    db.delete("geofencezones",
                            "gg_id = ?",
                            new String[]{String.valueOf(gg_id)});
                    db.delete("geofencegroups",
                            "gg_id = ?",
                            new String[]{String.valueOf(gg_id)});
                }
            }
            closeSilentlyCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, MMMDatabaseHelper.class.getSimpleName(), e);
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }

        // The check-in is queued on BackgroundExecutor, and the reassignment then runs on this
        // thread over the cleaned tables.
        updateUserInfoInMMMServer();
        reassignRegions();
    }

    /**
     * This method unregisters or registers the user from the MMM services depending on user MMM enabled status.
     */
    public void updateUserInfoInMMMServer() {
        // Same rules as onTokenUpdated, using the stored token; mmmCheckin can still skip the
        // request as a duplicate.
        String deviceToken = MMMSavedPreferences.getToken(mContext);
        boolean isMMMEnabled = MMMSavedPreferences.isMMMEnabled(mContext);
        if (isMMMEnabled) {
            // Token will be null or empty when user hasn't got a token yet
            if (deviceToken != null && deviceToken.length() > 0) {
                // Checkin MMM
                asyncMMMCheckin(deviceToken, isMMMEnabled);
            }
        } else {
            // Checkin MMM
            asyncMMMCheckin("", false);
        }
    }

    private boolean checkPermission() {
        // Check that the correct permissions are set
        int permissionCheckCoarseLocation =
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheckFineLocation =
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        // Either coarse or fine location counts as enough.
        return permissionCheckCoarseLocation == PackageManager.PERMISSION_GRANTED ||
                permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The system property mmm.url, when set, replaces the scheme and host of a server URL.
     */
    static String serverUrl(String url) {
        String base = System.getProperty("mmm.url");
        return (base == null) ? url : base + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    static void disconnectSilently(HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Close errors are swallowed, so cleanup in finally blocks cannot replace the result already
     * computed.
     */
    static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    static void closeSilentlyCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Converts degrees to micro-degrees, truncated toward zero: 12.25 → 12250000, -3.5 → -3500000.
     * ±180° is 180,000,000, well inside int range. One unit is about 0.11 m of latitude, and an
     * inexact product can lose one unit.
     */
    static int coordinateToInteger(double coordinate) {
        return (int)((1e6) * (coordinate));
    }

    /**
     * The inverse of coordinateToInteger: 12250000 → 12.25.
     */
    static double coordinateToDouble(int coordinate) {
        return ((double)coordinate)/1e6;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream in 4096-byte chunks; neither stream is closed here.
        byte[] buf = new byte[BUFFER_SIZE];
        while (true) {
            int count = in.read(buf);
            if (count == -1)
                break;
            out.write(buf, 0, count);
        }
    }

    /**
     * Generates campaign tracking parameters from a given campaign id.
     *
     * @param campaignId The campaign id
     * @return The tracking query parameters for the campaign
     */
    public static String generateCampaignUrlFromCampaignId(final String campaignId) {
        // The ID is not URL-encoded and no leading '?' or '&' is added: "42" gives
        // utm_campaign=42&utm_source=MMM&utm_medium=Android.
        return "utm_campaign=" + campaignId + "&utm_source=MMM&utm_medium=Android";
    }

    /**
     * Get the country code related to the current locale of the smartphone
     *
     * @return ISO 3166 alpha-2 country code string related to the current smartphone locale
     */
    public static String getDefaultCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Get the (ISO 639-1) language code related to the current locale of the smartphone
     *
     * @return ISO 639-1 lang code string related to the current smartphone locale
     */
    public static String getDefaultLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Get the TimeZone for the default Locale
     *
     * @return The Timezone offset from UTC in MINUTES
     */
    public static int getDefaultTimezoneOffset() {
        long milliseconds = new Date().getTime();
        // getOffset includes daylight saving at this instant: UTC-3 gives -10,800,000 ms → -180,
        // the unit configureZone expects.
        return (int) (TimeZone.getDefault().getOffset(milliseconds) / 60000.0);
    }

    private static final String URL_CHECKIN = "https://api.platform.example/v1/endpoints/checkin";
    private static final String URL_CHECKIN_STAGING = "https://staging.platform.example/v1/endpoints/checkin";
    private static final String URL_PULL = "https://api.platform.example/v1/endpoints/pullmessage";
    private static final String URL_PULL_STAGING = "https://staging.platform.example/v1/endpoints/pullmessage";
    private static final String URL_INBOXANDGEOFENCES = "https://api.platform.example/v1/endpoints/inboxandgeofences";
    private static final String URL_INBOXANDGEOFENCES_STAGING = "https://staging.platform.example/v1/endpoints/inboxandgeofences";

    // USER LOGGING DISABLED
    private static final int USER_POSITION_LOG_DISABLED = 0;
    // USER LOGGING ENABLED
    private static final int USER_POSITION_LOG_ENABLED = 1;
    // USER LOGGING ENABLED BUT ANONYMOUS TO THE USER
    private static final int USER_POSITION_LOG_ENABLED_ANONYMOUS = 2;
    // GCM config
    private static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
    /**
     * BufferSize used during I/O operations
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Max time for connection establishment or response
     */
    private static final int TIMEOUT_CONNECTION = 30000;
    private static final String URL_LOGGING_CHECKIN = "https://logging.platform.example/v1/endpoints/checkin";
    private static final String URL_LOGGING_CHECKIN_STAGING = "https://staging.platform.example/v1/endpoints/checkin";
    private static final int GEOFENCING_VERSION = 1;
    private static final int DEFAULT_LED_ON_MS = 1000;
    private static final int DEFAULT_LED_OFF_MS = 4000;
    private static final int PERMISSION_REQUEST_CODE = 13435;

    /**
     * The library's database: seen pushes, inbox, pull messages and geofence groups, zones and
     * campaigns. Dates are stored in epoch seconds, coordinates in micro-degrees. Every instance
     * hands out the one connection of a shared helper, so threads take turns and work nested in a
     * transaction (checkRegion posting a notification) runs on it instead of waiting on its lock;
     * close() of an instance leaves that connection open.
     */
    static class MMMDatabaseHelper extends SQLiteOpenHelper {

        private static MMMDatabaseHelper shared;
        private final Context appContext;
        private final boolean isShared;

        MMMDatabaseHelper(Context context) {
            this(context, false);
        }

        private MMMDatabaseHelper(Context context, boolean isShared) {
            super(context.getApplicationContext(), "mmm.db", null, 1);
            this.appContext = context.getApplicationContext();
            this.isShared = isShared;
        }

        private static synchronized MMMDatabaseHelper shared(Context appContext) {
            if (shared == null || shared.appContext != appContext) {
                shared = new MMMDatabaseHelper(appContext, true);
            }
            return shared;
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            return isShared ? super.getWritableDatabase() : shared(appContext).getWritableDatabase();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            return isShared ? super.getReadableDatabase() : shared(appContext).getReadableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE duplicates (pushHash TEXT, pushTime INTEGER)");
            db.execSQL("CREATE TABLE geofencegroups (gg_id INTEGER PRIMARY KEY AUTOINCREMENT, gg TEXT)");
            db.execSQL("CREATE TABLE geofencezones (g_id INTEGER PRIMARY KEY AUTOINCREMENT, gg_id INTEGER,"
                    + " lat INTEGER, lng INTEGER, rad INTEGER, n TEXT, ib TEXT, bh TEXT, ri INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE geofencecampaigns (c_id INTEGER UNIQUE, ct TEXT, sm TEXT, si INTEGER,"
                    + " sd TEXT, iu TEXT, sbp INTEGER, gv INTEGER, gg_id INTEGER, gf INTEGER, gt INTEGER,"
                    + " gr INTEGER, gs INTEGER, mt INTEGER, bh INTEGER, rd INTEGER, go INTEGER DEFAULT 0)");
            for (String table : new String[]{"pushcampaignsinbox", "campaignsinbox"}) {
                db.execSQL("CREATE TABLE " + table + " (c_id INTEGER UNIQUE, ct TEXT, sm TEXT, si INTEGER,"
                        + " sd TEXT, iu TEXT, sbp INTEGER, rd INTEGER, vd INTEGER)");
            }
            db.execSQL("CREATE TABLE pullcampaignsinbox (p_id INTEGER UNIQUE, ct TEXT, ts INTEGER, sd INTEGER,"
                    + " vd INTEGER, iu TEXT, tit TEXT, txt TEXT, si INTEGER, yv TEXT, cn TEXT, se TEXT, tsd TEXT,"
                    + " thd TEXT, msd TEXT, mhd TEXT, psd TEXT, phd TEXT, co TEXT, dt TEXT, lt TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
