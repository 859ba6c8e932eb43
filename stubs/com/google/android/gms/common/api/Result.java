// Stand-in for Google Play services (not to be had here): a result that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
