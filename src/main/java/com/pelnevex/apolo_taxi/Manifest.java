/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.pelnevex.apolo_taxi;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelnevex.apolo_taxi.permission.C2D_MESSAGE";
    }
}
