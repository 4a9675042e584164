// Stand-in for Google Play services' LocationRequest (the settings are not used: every GPS fix is handed on).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int prioridad) {
        return this;
    }

    public LocationRequest setInterval(long milisegundos) {
        return this;
    }

    public LocationRequest setFastestInterval(long milisegundos) {
        return this;
    }
}
