/*
 * Turns a map marker toward its direction of travel: bearingBetweenLocations gives the compass
 * bearing from one point to another, and rotateMarker animates the marker to a target angle over
 * two seconds. The running animation sets markerRotating and clears it on finishing or failing, so
 * rotateMarker calls made meanwhile are ignored.
 */
package control;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class RotacionDeMarcador {
    private Activity activity;
    private boolean markerRotating;

    public RotacionDeMarcador(Activity activity) {
        this.activity = activity;
    }

    public double bearingBetweenLocations(LatLng latLng1, LatLng latLng2) {

        double PI = 3.14159;
        double lat1 = latLng1.latitude * PI / 180;
        double long1 = latLng1.longitude * PI / 180;
        double lat2 = latLng2.latitude * PI / 180;
        double long2 = latLng2.longitude * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // atan2 yields -180 to 180 degrees; adding 360 and taking the remainder maps it into 0 to
        // 360, so -90 becomes 270.
        brng = (brng + 360) % 360;

        return brng;
    }

    public void rotateMarker(final Marker marker, final float toRotation) {
        if (!markerRotating) {
            // new Handler() binds to the calling thread's Looper, so that thread needs one and the
            // later frames are posted to it.
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final long duration = 2000;

            final Interpolator interpolator = new LinearInterpolator();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        markerRotating = true;
                        long elapsed = SystemClock.uptimeMillis() - start;
                        float t = interpolator.getInterpolation((float) elapsed / duration);
                        // Linear blend: at 500 ms t is 0.25, so turning from 0 to 100 degrees
                        // gives 25.
                        float rot = t * toRotation + (1 - t) * startRotation;

                        // Angles below -180 are halved, e.g. -200 becomes -100; others pass
                        // through unchanged.
                        float bearing = -rot > 180 ? rot / 2 : rot;

                        marker.setRotation(bearing);

                        if (t < 1.0) {
                            // Post again 16ms later.
                            handler.postDelayed(this, 16);
                        } else {
                            markerRotating = false;
                        }
                    } catch (Exception e) {
                        // A failed turn ends this rotation, so the next rotateMarker call can start.
                        markerRotating = false;
                    }
                }
            });
        }
    }

    public boolean isMarkerRotating() {
        return markerRotating;
    }

    public void setMarkerRotating(boolean markerRotating) {
        this.markerRotating = markerRotating;
    }
}
