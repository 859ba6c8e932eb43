// Stand-in for Google Play services location (a device, not to be had here): a plain stand-in.
package com.google.android.gms.common.api;

public final class Api {
    private final String nombre;

    public Api(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
