// Stand-in for the Maps SDK's CameraUpdate: a target, and the zoom and bearing when they are given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng objetivo;
    final Float zoom;
    final Float orientacion;

    CameraUpdate(LatLng objetivo, Float zoom, Float orientacion) {
        this.objetivo = objetivo;
        this.zoom = zoom;
        this.orientacion = orientacion;
    }
}
