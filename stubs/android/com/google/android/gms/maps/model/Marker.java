// Stand-in for the Maps SDK's Marker: a position and title on the plain map's list of markers.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final LatLng position;
    private String title;
    private final List<Marker> marcadores;

    public Marker(MarkerOptions opciones, List<Marker> marcadores) {
        this.position = opciones.getPosition();
        this.title = opciones.getTitle();
        this.marcadores = marcadores;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void remove() {
        marcadores.remove(this);
    }
}
