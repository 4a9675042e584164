// Stand-in for the Maps SDK's LatLngBounds and its Builder.
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        // Longitudes are simply averaged, unlike the Maps SDK, which handles bounds crossing the
        // 180th meridian.
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static class Builder {

        private double sur = Double.POSITIVE_INFINITY, oeste = Double.POSITIVE_INFINITY;
        private double norte = Double.NEGATIVE_INFINITY, este = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng punto) {
            sur = Math.min(sur, punto.latitude);
            norte = Math.max(norte, punto.latitude);
            oeste = Math.min(oeste, punto.longitude);
            este = Math.max(este, punto.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (sur > norte) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(sur, oeste), new LatLng(norte, este));
        }
    }
}
