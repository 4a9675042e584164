// Stand-in for the Maps SDK's BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int recurso) {
        return new BitmapDescriptor();
    }
}
