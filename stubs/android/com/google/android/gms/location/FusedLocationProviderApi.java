// Stand-in for Google Play services' fused location provider: hands on the device's own GPS fixes (LocationManager).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public void requestLocationUpdates(GoogleApiClient cliente, LocationRequest pedido, final LocationListener listener) {
        final LocationManager lm = (LocationManager) cliente.getContexto().getSystemService(Context.LOCATION_SERVICE);
        final android.location.LocationListener gps = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // The LocationRequest is ignored: every GPS fix is passed on, with no interval or priority
        // applied.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps, Looper.getMainLooper());
        cliente.alDesconectar(new Runnable() {
            @Override
            public void run() {
                lm.removeUpdates(gps);
            }
        });
    }
}
