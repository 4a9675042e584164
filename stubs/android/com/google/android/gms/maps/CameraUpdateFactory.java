// Stand-in for the Maps SDK's CameraUpdateFactory (bounds: their centre, bearing 0, zoom kept).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition posicion) {
        return new CameraUpdate(posicion.target, posicion.zoom, posicion.bearing);
    }

    /**
     * Size and padding are ignored; the Maps SDK zooms to fit them.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds limites, int ancho, int alto, int margen) {
        return new CameraUpdate(limites.getCenter(), null, 0f);
    }
}
