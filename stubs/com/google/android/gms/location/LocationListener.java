// Stand-in for Google Play services location (a device, not to be had here): a plain stand-in.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
