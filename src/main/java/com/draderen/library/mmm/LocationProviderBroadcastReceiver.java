package com.draderen.library.mmm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * When location providers change, the new state is saved and updateRegions checks in (with the new
 * loc_enabled tag) and registers the regions again.
 */
public class LocationProviderBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            MMMSavedPreferences.setLastLocationServicesEnabled(context, MMM.isLocationEnabled(context));
            MMM.getInstance().updateRegions();
        }
    }
}
