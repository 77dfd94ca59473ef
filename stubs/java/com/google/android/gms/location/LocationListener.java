package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' LocationListener: hears the locations the fused provider passes on.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
