// Stand-in for the Maps SDK's BitmapDescriptor (the plain map draws every marker alike).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
