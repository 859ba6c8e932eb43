// Stand-in for the Google Places API (a server, not to be had here): it answers from the small place list of stubs/lugares.json.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api GEO_DATA_API = new Api();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
