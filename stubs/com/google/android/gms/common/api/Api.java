// Stand-in for Google Play services location (a device, not to be had here): a plain stand-in.
package com.google.android.gms.common.api;

public final class Api {
}
