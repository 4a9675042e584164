// Stand-in for the Maps SDK's UiSettings (the plain map has no controls to switch).
package com.google.android.gms.maps;

public class UiSettings {

    public void setMapToolbarEnabled(boolean activo) {
    }

    public void setMyLocationButtonEnabled(boolean activo) {
    }

    public void setRotateGesturesEnabled(boolean activo) {
    }

    public void setCompassEnabled(boolean activo) {
    }
}
