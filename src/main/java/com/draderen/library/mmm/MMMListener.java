/*
 * Callback interface for MMM: an implementor must provide all seventeen methods, which pair
 * success and error for push registration, check-ins, anonymous position check-ins and inbox and
 * geofence updates, plus deliveries of pushes, geofences and analytics requests. Each error
 * callback carries an int code except gcmError, which carries a string.
 */
package com.draderen.library.mmm;

/**
 * Listener of MMM events: registration, check-ins, inbox updates, pushes and geofences.
 */
public interface MMMListener {

    void gcmError(String errorCode);

    void gcmRegistrationSuccess(String registrationID);

    void gcmUnregistrationSuccess(String registrationID);

    void mmmAnonymousUserPositionLoggingCheckinError(int errorCode);

    void mmmAnonymousUserPositionLoggingCheckinSuccess();

    /**
     * Takes the same parameters as the clicked-push callback; the duplicated-push callback has the
     * same list without expandable.
     */
    void mmmAppReceivedForegroundPushNotificationFromMMM(String normalMessage, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL, int expandable);

    /**
     * A silent push carries no message text or vibrate flag, but adds a priority.
     */
    void mmmAppReceivedSilentPushNotificationFromMMM(int screenID, String screenData, int campaignID, String callbackURL, int priority);

    void mmmCheckinError(int errorCode);

    void mmmCheckinSuccess();

    /**
     * Shares its whole parameter list with mmmGeofenceTriggered.
     */
    void mmmDidReceiveGeofenceFromMMM(String normalMessages, int screenID, String screenData, String categoryName, boolean vibrate, int campaignID, String url, long startTime, long endTime, long iBeaconNearDelay, long iBeaconImmediateDelay, long iBeaconFarDelay, boolean itsReportable, String geofenceID, double latitude, double longitude, int rangeInMeters, String regionID);

    void mmmDidReceiveSilentRequestToTrackAnalyticsEvent(String category, String action, String label);

    void mmmDidReceiveSilentRequestToTrackAnalyticsPageView(String name);

    void mmmDuplicatedPushMessageReceived(String normalMessage, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL);

    void mmmGeofenceTriggered(String normalMessages, int screenID, String screenData, String categoryName, boolean vibrate, int campaignID, String url, long startTime, long endTime, long iBeaconNearDelay, long iBeaconImmediateDelay, long iBeaconFarDelay, boolean itsReportable, String geofenceID, double latitude, double longitude, int rangeInMeters, String regionID);

    void mmmUpdateInboxAndGeofencesError(int errorCode);

    void mmmUpdateInboxAndGeofencesSuccess();

    void mmmUserClickedPushNotificationFromMMM(String normalMessage, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL, int expandable);
}
